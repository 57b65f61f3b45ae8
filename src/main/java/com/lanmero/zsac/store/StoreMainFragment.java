/*
 * Hosts a two-page ViewPager with nearby stores on page 0 and the user's stores on page 1, plus a
 * row of tab views above it and an underline indicator. Tab clicks and page swipes both go through
 * setSelectTab, which calls init on the page's fragment and marks only the matching tab as
 * selected. Activity results are passed on to both child fragments. The title bar opens city
 * selection and store search, and page start and end are reported to MobclickAgent.
 */
package com.lanmero.zsac.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.R;
import com.lanmero.zsac.location.SelectCityActivity;
import com.lanmero.zsac.me.adapter.FragmentAdapter;
import com.lanmero.zsac.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class StoreMainFragment extends Fragment {

    /** 集类，里面包含Fragment */
    private List<Fragment> mFragments;
    
    /** Fragment的适配器 */
    private FragmentAdapter mAdapter;

    /** 附近店铺列表 */
    private NearStoreListFragment mNearStoreListFragment;
    
    private MyStoreListFragment myStoreListFragment;

    /** 顶部导航按钮的父容器View */
    @ViewInject(R.id.layout_tabs)
    private LinearLayout mTabGroupLayout;

    /** 下滑线 */
    @ViewInject(R.id.indicator)
    private UnderlinePageIndicator mIndicator;
    
    /** 跨度的ViewPager控件 */
    @ViewInject(R.id.pager)
    public ViewPager mPager;

    /** 搜索按钮对象引用 */
    @ViewInject(R.id.imgBtn_title_right)
    private ImageButton mSearch;
    
    /** 标题textview对象 */
    @ViewInject(R.id.tv_title)
    private TextView mTitle;
    
    /**
     * Name reported to MobclickAgent; onResume and onPause use the same value so that start and
     * end match.
     */
    private String mPageName = "StoreMainFragment";

    /**
     * 构造方法
     */
    public StoreMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_main, container, false);
        // Fills the @ViewInject fields and binds the @OnClick methods; onViewCreated relies on
        // those fields already being set.
        ViewUtils.inject(this, view);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mTitle.setText(R.string.store);
        mSearch.setVisibility(View.VISIBLE);
        mSearch.setImageResource(R.drawable.search_03);
        
        // 初始化导航条
        initTabs();
        
        // 存有所有Fragment的集合
        mFragments = new ArrayList<Fragment>();
        
        // 附近店铺界面
        mNearStoreListFragment = new NearStoreListFragment();
        
        myStoreListFragment = new MyStoreListFragment();
        
        // The order of this list fixes the page index, which must match the order of the tab
        // children and the index branches in setSelectTab.
        mFragments.add(mNearStoreListFragment);
        mFragments.add(myStoreListFragment);
        
        mAdapter = new FragmentAdapter(getFragmentManager(), mFragments);
        mPager.setAdapter(mAdapter);
        
        // 关联ViewPager与指示器
        mIndicator.setViewPager(mPager);

        // 页面切换监听事件
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }

            @Override
            public void onPageSelected(int page) {
                setSelectTab(page);
            }
            
        });
        
        // Starts on the first page, loading the nearby list and highlighting its tab.
        setSelectTab(0);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
    }
    
    /**
     * 导航栏初始化.
     */
    private void initTabs() {
        // A tab's index is its position in mTabGroupLayout, so the children must be in the same
        // order as the pages.
        int count = mTabGroupLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            mTabGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int index = mTabGroupLayout.indexOfChild(view);
                    setSelectTab(index);
                    
                    //  设置当前选择的Fragment
                    mPager.setCurrentItem(index, true);
                }

            });
        }
    }

    /**
     * 设置顶部选择项.
     * @param index
     */
    public void setSelectTab(int index) {
        // Only indices 0 and 1 call init; any other index inits nothing and leaves every tab
        // unselected.
        if (index == 0) {
            if (mNearStoreListFragment != null) {
                mNearStoreListFragment.init();
            }
        } else if (index == 1) {
            if (myStoreListFragment != null) {
                myStoreListFragment.init();
            }
        }
        
        int count = mTabGroupLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i == index) {
                mTabGroupLayout.getChildAt(i).setSelected(true);
            } else {
                mTabGroupLayout.getChildAt(i).setSelected(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to both child fragments, so each one checks the request code for
        // itself.
        if (mNearStoreListFragment != null) {
            mNearStoreListFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (myStoreListFragment != null) {
            myStoreListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 跳转到选择省份界面.
     */
    @OnClick(R.id.tv_city_select)
    public void selectProvince(View v) {
        Intent intent = new Intent(getActivity(), SelectCityActivity.class);
        // The chosen city comes back through onActivityResult, which forwards it to both store
        // lists.
        startActivityForResult(intent, 261);
    }

    @OnClick(R.id.imgBtn_title_right)
    public void search(View v) {
        Intent intent = new Intent(getActivity(), SearchStoreActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }
    
}
