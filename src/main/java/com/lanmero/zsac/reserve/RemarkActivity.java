/*
 * Lets the user edit a remark passed in the "key_remark" extra and returns the edited text to the
 * caller. onCreate fills the editor from the extra, and the save button either finishes or returns
 * IntentResult.SUBMIT. onResume and onPause report the page to MobclickAgent.
 */
package com.lanmero.zsac.reserve;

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
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_modify_summary)
public class RemarkActivity extends BaseActivity {
	
	@ViewInject(R.id.tv_title_right)
	private TextView mSaveView;
	
	@ViewInject(R.id.edit_summary)
	private EditText mRemarkEdit;
	
	private String mRemark;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields marked with ViewInject stay null until this call, so it must come before any use
		// of mSaveView or mRemarkEdit.
		ViewUtils.inject(this);

		showBackButton();
		setTitleText(R.string.remark);
		mSaveView.setVisibility(View.VISIBLE);
		mSaveView.setText(R.string.save);

		// This is null when the extra is absent. TextUtils.equals("", null) is false, so saving an
		// empty box then counts as a change and returns "".
		mRemark = getIntent().getStringExtra("key_remark");
		mRemarkEdit.setText(mRemark);
		// Places the cursor after the prefilled text.
		mRemarkEdit.setSelection(mRemarkEdit.length());

	}
	
	@OnClick(R.id.tv_title_right)
	public void saveClick(View v){
		// An unchanged remark finishes without setting a result, so the caller receives its
		// default canceled result rather than IntentResult.SUBMIT.
		if(TextUtils.equals(mRemarkEdit.getText().toString(), mRemark)){
			finish();
			return;
		}
		
		String remark = mRemarkEdit.getText().toString();
		// The launching intent is reused, so its other extras go back too, with key_remark
		// overwritten.
		Intent data = getIntent();
		data.putExtra("key_remark", remark);
		setResult(IntentResult.SUBMIT, data);
		finish();
	}
	
	

	/**
	 * The same name is passed to onPageStart and onPageEnd so the two calls pair up.
	 */
	private final String mPageName = "RemarkActivity";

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
