/*
 * Shows the chauffeur-drive maintenance screen with a back button and a title, and reports page
 * views and time spent on the page to Umeng analytics.
 */
package com.lanmero.zsac.pickcar;

import android.os.Bundle;

import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.umeng.analytics.MobclickAgent;

public class PickUpCarActivity extends BaseActivity {

	private final String mPageName = "PickUpCarActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_up_car);
		
		super.showBackButton();
		super.setTitleText(getString(R.string.chauffeur_drive_maintenance));
	}

	@Override
	public void onResume() {
		
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		
		super.onPause();
		// Closes the page and session opened in onResume, using the same page name so the two
		// calls pair up.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
}
