/*
 * Hosts MyOrderAllListFragment, MyOrderForserviceListFragment and MyOrderToevaluateListFragment in
 * a ViewPager, under a row of tab views and an underline indicator. A tab's child index equals its
 * page index: clicking a tab moves the pager, and a page change reselects the matching tab. setNum
 * is public so that a fragment, such as MyOrderForserviceListFragment after each successful load,
 * can show or hide the count badge on each tab.
 */
package com.lanmero.zsac.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseFragmentActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.me.adapter.FragmentAdapter;
import com.lanmero.zsac.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_my_order_list)
public class MyOrderListActivity extends BaseFragmentActivity {
	
	@ViewInject(R.id.layout_tabs)
	private LinearLayout mTabGroupLayout;
	
	@ViewInject(R.id.pager)
	private ViewPager mPager;
	
	@ViewInject(R.id.indicator)
	private UnderlinePageIndicator mIndicator;
	
	@ViewInject(R.id.tv_all_num)
	private TextView mTvAllNum;
	
	@ViewInject(R.id.tv_forservice_num)
	private TextView mTvForserviceNum;
	
	@ViewInject(R.id.tv_toevaluate_num)
	private TextView mTvToevaluateNum;
	
	private List<Fragment> mFragments;
	private FragmentAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.my_appointments);
		// initTabs uses the injected tab layout, so it runs after inject. Tab order must match the
		// order of the fragments added below.
		initTabs();
		mFragments = new ArrayList<Fragment>();
		mFragments.add(new MyOrderAllListFragment());
		mFragments.add(new MyOrderForserviceListFragment());
		mFragments.add(new MyOrderToevaluateListFragment());
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
	    mPager.setAdapter(mAdapter);
	    mIndicator.setViewPager(mPager);
		// Page changes are observed through the indicator, which was attached to the pager on the
		// line above.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setSelectTab(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// Marks the first tab as selected at start, matching the pager's first page.
		setSelectTab(0);
	}
	
	/**
	 * Each count above 0 is shown as text, e.g. 3 becomes "3". A count of 0 or less hides that
	 * badge.
	 */
	public void setNum(int allNum,int forserviceNum,int toevaluateNum) {
		if (allNum > 0) {
			mTvAllNum.setVisibility(View.VISIBLE);
			mTvAllNum.setText(allNum+"");
		} else {
			mTvAllNum.setVisibility(View.GONE);
		}
		if (forserviceNum > 0) {
			mTvForserviceNum.setVisibility(View.VISIBLE);
			mTvForserviceNum.setText(forserviceNum+"");
		} else {
			mTvForserviceNum.setVisibility(View.GONE);
		}
		if (toevaluateNum > 0) {
			mTvToevaluateNum.setVisibility(View.VISIBLE);
			mTvToevaluateNum.setText(toevaluateNum+"");
		} else {
			mTvToevaluateNum.setVisibility(View.GONE);
		}
	}
	
	private void initTabs() {
		int count = mTabGroupLayout.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View tabView = mTabGroupLayout.getChildAt(i);
			tabView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The index is looked up from the clicked view at click time rather than
					// captured from the loop variable.
					int index = mTabGroupLayout.indexOfChild(view);
					setSelectTab(index);
					mPager.setCurrentItem(index,true);
				}
			});
		}
	}
	
	/**
	 * Selects exactly one child when index is in range; an index outside the range clears every
	 * tab.
	 */
	private void setSelectTab(int index) {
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
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
