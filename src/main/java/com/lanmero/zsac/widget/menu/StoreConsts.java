/*
 * Holds fixed label arrays for the store filter menus and turns them into group lists and child
 * lists keyed by group position. getIntelParentData and getServiceParentData return the group
 * labels. getIntelChildData and getServiceChilddata return a SparseArray whose key is a group's
 * position in the matching parent list. Every call builds new collections, so a caller can change
 * a result without affecting the arrays or later calls.
 */
package com.lanmero.zsac.widget.menu;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;

public class StoreConsts {
    public static final String[] mIntel_selector = {"离我最近", "口碑最好"};
    public static final String[] store_type = {
        "全部商家", "4S店", "快修店", "美容店", "洗车店"
    };
    
    public static final String[] mApointService ={
        "全部","大保养","小保养"
    };
    
    /**
     * Private, so it is read only through getServiceParentData; its five entries line up with keys
     * 0 to 4 in getServiceChilddata.
     */
    private static final String[] mStoreService = {
        "全部类型", "常规保养", "深度养护",
        "轮胎养护", "美容装潢"
    };

    public static final String[] mNormolService = {
        "大保养", "小保养"
    };
    public static final String[] mDepthService = {
        "清洗节气门", "更换易损件"
    };
    public static final String[] mWheelService = {
        "换轮胎", "四轮定位"
    };
    public static final String[] mBeautyService = {
        "漆面修复", "车辆精洗", "内清洗"
    };

    public static ArrayList<String> getIntelParentData() {
        ArrayList<String> groups = new ArrayList<String>();
        for (int i = 0; i < mIntel_selector.length; i++) {
            groups.add(mIntel_selector[i]);
        }
        return groups;
    }
    
    /**
     * Only key 0 gets a child list, and it holds the five store_type labels. The second intel
     * group has no entry, so get(1) on the result returns null.
     */
    public static SparseArray<LinkedList<String>> getIntelChildData() {
        SparseArray<LinkedList<String>> mIntelChild = new SparseArray<LinkedList<String>>();
        LinkedList<String> item = new LinkedList<String>();
        for (int i = 0; i < store_type.length; i++) {
            item.add(store_type[i]);
        }
        mIntelChild.put(0, item);
        return mIntelChild;
    }
    
    public static ArrayList<String> getServiceParentData() {
        ArrayList<String> groups = new ArrayList<String>();
        for (int i = 0; i < mStoreService.length; i++) {
            groups.add(mStoreService[i]);
        }
        return groups;
    }
    
    /**
     * Key 0, the first service group, gets an empty list rather than no entry, so looking it up
     * returns an empty list, not null. Keys 1 to 4 copy the four service arrays in the order of
     * mStoreService, so get(3) gives the two mWheelService entries.
     */
    public static SparseArray<LinkedList<String>> getServiceChilddata() {
        SparseArray<LinkedList<String>> mStoreChild = new SparseArray<LinkedList<String>>();
        LinkedList<String> item = new LinkedList<String>();
        mStoreChild.put(0, item);
        
        LinkedList<String> item1 = new LinkedList<String>();
        for (int i = 0; i < mNormolService.length; i++) {
            item1.add(mNormolService[i]);
        }
        mStoreChild.put(1, item1);
        
        LinkedList<String> item2 = new LinkedList<String>();
        for (int i = 0; i < mDepthService.length; i++) {
            item2.add(mDepthService[i]);
        }
        mStoreChild.put(2, item2);
        
        LinkedList<String> item3 = new LinkedList<String>();
        for (int i = 0; i < mWheelService.length; i++) {
            item3.add(mWheelService[i]);
        }
        mStoreChild.put(3, item3);
        
        LinkedList<String> item4 = new LinkedList<String>();
        for (int i = 0; i < mBeautyService.length; i++) {
            item4.add(mBeautyService[i]);
        }
        mStoreChild.put(4, item4);

        return mStoreChild;
    }

}
