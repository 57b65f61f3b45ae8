/*
 * Shows a web page in CustomWebView with a title and URL taken from the launching intent, and
 * reports page start and end to MobclickAgent for analytics.
 */
package com.lanmero.zsac;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.common.IntentKeys;
import com.lanmero.zsac.widget.CustomWebView;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_webview)
public class CustomWebViewActivity extends BaseActivity{
	
	/**
	 * 页面统计代码
	 */
	private final String mPageName = CustomWebViewActivity.class.getSimpleName();
	
	@ViewInject(R.id.webView)
	private CustomWebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWebView is assigned nowhere else in this class, so inject has to run before loadUrl.
		ViewUtils.inject(this);
		showBackButton();

		String titleString = getIntent().getStringExtra(IntentKeys.TITLE);
		String urlString = getIntent().getStringExtra(IntentKeys.URL);

		// A missing or empty title falls back to the app name.
		if(TextUtils.isEmpty(titleString)){
			titleString = getString(R.string.app_name);
		}

		setTitleText(titleString);

		mWebView.loadUrl(urlString);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause, both keyed by the simple class name.
		MobclickAgent.onPageStart(mPageName); // 手动统计页面("CustomWebViewActivity"为页面名称，可自定义)
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
