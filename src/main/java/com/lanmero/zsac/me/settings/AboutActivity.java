/*
 * About screen that injects its views, sets the title, shows a back button and displays "version:"
 * followed by AppLoader.versionName. It also reports page start and end to MobclickAgent under a
 * fixed page name.
 */
package com.lanmero.zsac.me.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于：应用名称和版本
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

	/**
	 * Same string passed to both onPageStart and onPageEnd, so each start is paired with a
	 * matching end.
	 */
	private final String mPageName = "AboutActivity";

	@ViewInject(R.id.tv_version)
	private TextView mVersionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before mVersionView is used, because the field is filled in by this
		// injection.
		ViewUtils.inject(this);
		setTitleText(R.string.about_app);
		showBackButton();
		mVersionView.setText(getText(R.string.version) + ":" + AppLoader.versionName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
