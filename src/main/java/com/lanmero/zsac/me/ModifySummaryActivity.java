package com.lanmero.zsac.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.User;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_modify_summary)
public class ModifySummaryActivity extends BaseActivity
{
	@ViewInject(R.id.edit_summary)
	private EditText mSummaryEdit;
	@ViewInject(R.id.tv_title_right)
	private TextView mSaveView;
	private User mUser;
	private final String mPageName = "ModifySummaryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ViewUtils.inject(this);

		showBackButton();
		setTitleText(R.string.modify_summary);

		mSaveView.setVisibility(View.VISIBLE);
		mSaveView.setText(R.string.save);

		mUser = AppLoader.getInstance().getCurrentUser();

		// The text starts as the stored summary, and saveClick compares against it to decide
		// whether anything changed.
		mSummaryEdit.setText(mUser.getSummary());
		// 默认光标在最后
		mSummaryEdit.setSelection(mSummaryEdit.length());
	}

	@OnClick(R.id.tv_title_right)
	public void saveClick(View view)
	{
		// An unchanged summary closes the screen without setting a result, so the caller sees no
		// SUBMIT and keeps its current value.
		if (TextUtils.equals(mSummaryEdit.getText().toString(), mUser.getSummary()))
		{
			finish();
			return;
		}
		// 简介有改动时返回新简介
		String summary = mSummaryEdit.getText().toString();
		// The launching intent is reused to carry the new summary back under "key_value" with
		// result code SUBMIT, which the caller must check for.
		Intent intent = getIntent();
		intent.putExtra("key_value", summary);
		setResult(IntentResult.SUBMIT, intent);
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// 加载页面后方便友盟接口统计访问频率
		MobclickAgent.onPageStart(mPageName);
		// 加载页面后方便友盟后台统计访问时间
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// 停止页面后方便友盟接口统计访问频率
		MobclickAgent.onPageEnd(mPageName);
		// 停止页面后方便友盟后台统计访问时间
		MobclickAgent.onPause(this);
	}
}
