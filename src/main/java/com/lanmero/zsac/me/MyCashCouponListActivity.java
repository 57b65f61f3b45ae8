/*
 * Shows two coupon lists, one fragment per CashCouponStatus (COMMON first, then SHOP), in a
 * swipeable pager with a row of tab views above it. Tabs are the children of the tab layout and
 * are matched to pages by index, so child 0 opens the COMMON page and child 1 the SHOP page. The
 * two stay in sync both ways: tapping a tab moves the pager, and a page change reported through
 * the underline indicator re-marks the selected tab. Analytics sessions are opened in onResume and
 * closed in onPause.
 */
package com.lanmero.zsac.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseFragmentActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.me.adapter.FragmentAdapter;
import com.lanmero.zsac.me.e.CashCouponStatus;
import com.lanmero.zsac.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_my_cash_coupon_list)
public class MyCashCouponListActivity extends BaseFragmentActivity {

	@ViewInject(R.id.layout_tabs)
	private LinearLayout mTabGroupLayout;
	@ViewInject(R.id.pager)
	private ViewPager mPager;
	@ViewInject(R.id.indicator)
	private UnderlinePageIndicator mIndicator;

	private FragmentAdapter mAdapter;
	private List<Fragment> mFragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.my_cash_coupon);
		initTabs();

		// Fragment order fixes the page indices and must match the order of the tab views in the
		// layout.
		mFragments = new ArrayList<Fragment>();
		mFragments.add(new MyCashCouponFragment(CashCouponStatus.COMMON));
		mFragments.add(new MyCashCouponFragment(CashCouponStatus.SHOP));

		mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);

		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);

		// The listener is registered on the indicator, which was handed the pager just above. Only
		// onPageSelected acts, and it marks the tab at the new index.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				setSelectTab(position);
			}
		});

		// Marks the first tab so the tabs match the page the pager starts on.
		setSelectTab(0);
	}

	private void initTabs() {
		int tabCounts = mTabGroupLayout.getChildCount();
		for (int i = 0; i < tabCounts; i++) {
			mTabGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tab's own position among its siblings is used as the page index, so
					// adding or reordering tab views changes which page each tab opens.
					int clickIndex = mTabGroupLayout.indexOfChild(v);
					setSelectTab(clickIndex);
					mPager.setCurrentItem(clickIndex, true);
				}
			});
		}
	}

	/**
	 * Selects exactly one child, the one at curIndex; an index outside the children clears them
	 * all.
	 */
	private void setSelectTab(int curIndex) {
		int tabCounts = mTabGroupLayout.getChildCount();
		for (int i = 0; i < tabCounts; i++) {
			if (i == curIndex) {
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

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
