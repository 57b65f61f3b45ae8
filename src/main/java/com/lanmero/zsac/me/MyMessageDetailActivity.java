/*
 * Shows the text of a single message, taken from the "key_content" extra of the launching intent,
 * on a titled screen with a back button. Page views and time on screen are reported to analytics
 * on resume and pause.
 */
package com.lanmero.zsac.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_my_message_detail)
public class MyMessageDetailActivity extends BaseActivity {

	@ViewInject(R.id.tv_messageContent)
	private TextView mMsgContentView;
	
	private final String mPageName="MyMessageDetailActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.message_detail);
		showBackButton();
		
		String content = getIntent().getStringExtra("key_content");
		// A null or empty extra leaves the text view showing whatever the layout gives it.
		if (!TextUtils.isEmpty(content)) {
			mMsgContentView.setText(content);
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The page start recorded here is paired with the page end in onPause under the same page
		// name.
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
}
