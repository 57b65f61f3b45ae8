/*
 * Pager adapter that returns fragments from a caller-supplied list. It keeps the list reference,
 * so getCount follows that list's current size.
 */
package com.lanmero.zsac.me.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的页面适配器，每页一个Fragment
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// position has to lie within the list, or get throws.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
