/*
 * Shows the first-launch guide as swipeable pages, one per entry of the guide_texts string array,
 * and leaves it through the start button. onCreate injects the annotated views, loads the texts
 * and gives the pager an adapter that inflates one TextView per page. start saves the preference
 * flag, opens the main screen and finishes this activity.
 */
package com.lanmero.zsac.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.PreferenceKeys;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.utils.PreferenceUtils;

/**
 * 首次启动的引导页，点“开始使用”后记下已看过引导并进入首页
 */
@ContentView(R.layout.activity_navigation)
public class NavigationActivity extends Activity {

	@ViewInject(R.id.pager)
	private ViewPager mPager;

	private String[] mGuideTexts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before mPager is touched, because this call is what fills the field marked with
		// ViewInject.
		ViewUtils.inject(this);
		mGuideTexts = getResources().getStringArray(R.array.guide_texts);
		mPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return mGuideTexts.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// An identity test is enough because instantiateItem returns the page view itself
				// as the key object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = (TextView) getLayoutInflater().inflate(R.layout.item_guide, container, false);
				page.setText(mGuideTexts[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@OnClick(R.id.start)
	public void start(View v) {
		// LaunchActivity读这个值，为true时不再显示引导页
		PreferenceUtils.put(PreferenceKeys.IS_FIRST, true);
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the guide from the back stack, so pressing Back on the main screen
		// does not return here.
		finish();
	}
}
