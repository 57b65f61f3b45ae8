/*
 * Hosts a two-page store picker: a pager with the nearby-store list on page 0 and the my-store
 * list on page 1, under a row of tab views and an underline indicator. The reservation type from
 * the starting intent is given to both fragments before they are paged. Tab clicks, page changes
 * and the first selection all go through setSelectTab. It calls init on the matching fragment and
 * marks only the matching tab child as selected, so tab child i must correspond to page i.
 */
package com.lanmero.zsac.reserve;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.BaseFragmentActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.me.adapter.FragmentAdapter;
import com.lanmero.zsac.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_select_store)
public class SelectStoreActivity extends BaseFragmentActivity {
	
	 @ViewInject(R.id.indicator)
	private UnderlinePageIndicator mIndicator;
	 
	 @ViewInject(R.id.pager)
	public ViewPager mPager;
	
	@ViewInject(R.id.btn_back)
	private Button mBack;

	@ViewInject(R.id.tv_title)
	private TextView mTitle;
	
	@ViewInject(R.id.layout_tabs)
	private LinearLayout mTabGroupLayout;
	
	private List<Fragment> mFragments;
	private FragmentAdapter mAdapter;
	
	private ReserveMyStoreListFragment myStoreListFragment;
	private ReserveNearStoreListFragment mNearStoreListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any annotated view field is read, since the lines below use those fields
		// at once.
		ViewUtils.inject(this);
		
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.select_store));
		
		// Only attaches click listeners here; setSelectTab checks the fragment fields for null
		// because they are not built until the lines below.
		initTabs();
		
		
		// Falls back to 1 when the intent carries no type.
		int type = getIntent().getIntExtra("key_reserve_type", 1);
		
		mFragments  = new ArrayList<Fragment>();
		//init nearly store list
		mNearStoreListFragment = new ReserveNearStoreListFragment();
		myStoreListFragment = new ReserveMyStoreListFragment();
		
		//let the fragment know the type
		mNearStoreListFragment.setType(type);
		myStoreListFragment.setType(type);
		
		
		// Insertion order fixes the page indexes (near list on page 0, my list on page 1), which
		// must match the tab children and the index checks in setSelectTab.
		mFragments.add(mNearStoreListFragment);
		mFragments.add(myStoreListFragment);
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager(),mFragments);
		mPager.setAdapter(mAdapter);
		
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				setSelectTab(index);
			    if(index ==  0){
			    	myStoreListFragment.refresh();
			    }
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
		
			}
		});
		// Selects the first tab at start, because the pager reports no page-selected event for its
		// initial page.
		setSelectTab(0);
	
	}
	
	@OnClick(R.id.btn_back)
	@Override
	public void doBack(View v){
		finish();
	}
	
	private void initTabs(){
		int c = mTabGroupLayout.getChildCount();
		for (int i = 0; i <c; i++) {
			mTabGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the clicked view's position among its siblings, so clicking the second
					// child selects tab 1 and scrolls to page 1.
					int index = mTabGroupLayout.indexOfChild(v);
					setSelectTab(index);
					mPager.setCurrentItem(index, true);
				}
			});
		}
	}
	
	public void setSelectTab(int index){

		if(index == 0 ){
			if(mNearStoreListFragment !=  null ){
				mNearStoreListFragment.init();
			}
		}else if(index ==  1){
			if(myStoreListFragment != null){
				myStoreListFragment.init();
			}
		}
		
	    // An index other than 0 or 1 inits no fragment and leaves every tab deselected, since no
	    // child matches it.
	    int c = mTabGroupLayout.getChildCount();
		for (int i = 0; i < c; i++) {
			if(i == index){
				mTabGroupLayout.getChildAt(i).setSelected(true);
			}else {
				mTabGroupLayout.getChildAt(i).setSelected(false);
			}
		}
		
	}
	
    @Override
    public void onResume()
    {
		super.onResume();
		// Pairs with the onPause report below so the analytics agent can track this screen's
		// session.
		MobclickAgent.onResume(this);
		
    }
    
    @Override
    public void onPause()
    { 
         super.onPause(); 
         MobclickAgent.onPause(this);

    }
	
}
