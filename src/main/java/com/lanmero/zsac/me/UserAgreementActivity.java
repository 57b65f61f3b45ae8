/*
 * Shows the user agreement: onCreate reads the bundled userAgreement.html asset and renders it
 * into a TextView with Html.fromHtml, and onResume/onPause report the page to analytics.
 */
package com.lanmero.zsac.me;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.utils.AssetUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 类描述：
 * 用户协议
 */
@ContentView(R.layout.activity_user_agreement)
public class UserAgreementActivity extends BaseActivity {
	@ViewInject(R.id.tv_userAgreementContent)
	private TextView mContentView;
	
	private final String mPageName = "UserAgreementActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.user_agreement);
		
		// The file is read and converted once, on the main thread. Html.fromHtml supports only
		// basic text tags, so scripts and stylesheets in the file have no effect.
		mContentView.setText(Html.fromHtml(AssetUtils.readFile(this, "userAgreement.html").toString()));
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
