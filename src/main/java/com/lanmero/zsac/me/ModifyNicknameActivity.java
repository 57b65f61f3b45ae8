/*
 * Lets the user edit the nickname and hands the new value back to the caller instead of saving it.
 * The field starts with the nickname, or the mobile when the nickname is empty, and saveClick
 * returns the trimmed text with result SUBMIT.
 */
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
import com.lanmero.zsac.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_modify_nickname)
public class ModifyNicknameActivity extends BaseActivity {

	@ViewInject(R.id.edit_nickName)
	private EditText mNicknameEdit;
	@ViewInject(R.id.tv_title_right)
	private TextView mSaveView;
	private User mUser;
	private final String mPageName = "ModifyNicknameActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		showBackButton();
		setTitleText(R.string.modify_nickname);
		mSaveView.setVisibility(View.VISIBLE);
		mSaveView.setText(R.string.save);
		mUser = AppLoader.getInstance().getCurrentUser();
		// With an empty nickname the mobile becomes the starting text. Saving it unchanged still
		// returns it, because it differs from the empty nickname.
		mNicknameEdit.setText(TextUtils.isEmpty(mUser.getNickname()) ? mUser.getMobile() : mUser.getNickname());
		// Places the cursor after the prefilled text.
		mNicknameEdit.setSelection(mNicknameEdit.length());
	}
	
	@OnClick(R.id.tv_title_right)
	public void saveClick(View v) {
		String nickname = mNicknameEdit.getText().toString();
		nickname = nickname.trim();
		// Input of only whitespace counts as empty and keeps the screen open.
		if (TextUtils.isEmpty(nickname)) {
			ToastUtils.show(this, R.string.empty_nickname);
		}else if (TextUtils.equals(nickname, mUser.getNickname())) {
			// An unchanged nickname closes without setting a result, so the caller gets the
			// default canceled result.
			finish();
		}else {
			// The starting intent is reused as the result carrier. The trimmed nickname goes under
			// "key_value" with result SUBMIT.
			Intent data = getIntent();
			data.putExtra("key_value", nickname);
			setResult(IntentResult.SUBMIT,data);
			finish();
		}
		
		
		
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
