/*
 * Lets the user choose a new password, using the mobile number and verification code passed in the
 * intent extras. The confirm button is enabled only while the field holds at least six characters,
 * and a click checks the length again before posting mobile, password and code to the "findPwd"
 * endpoint. A progress dialog shows until a callback arrives. A response code of 0 shows a success
 * toast and closes the screen; any other code shows the server's message. A checkbox switches the
 * password between masked and plain text, and onResume/onPause report this page to analytics.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 类描述：
 * 重置密码
 */
@ContentView(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity{
	@ViewInject(R.id.edit_newPwd)
	private EditText mNewPwdEdit;
	@ViewInject(R.id.chk_newPwdIptType)
	private CheckBox mNewPwdIptTypeCheck;
	@ViewInject(R.id.btn_certain)
	private Button mCertainlyButton;
	/**
	 * Created once in onCreate and reused for each submission; every callback except onStart
	 * dismisses it if it is showing.
	 */
	private ProgressDialog mPrgDialog;
	/**
	 * Must hold only digits, because certainlyClick parses it with Long.parseLong; a missing or
	 * non-numeric extra throws NumberFormatException on submit.
	 */
	private String mMobile;
	private String mVerificationCode;
	
	private final String mPageName = "ResetPasswordActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.reset_password);
		showBackButton();
		mMobile = getIntent().getStringExtra("key_mobile");
		mVerificationCode = getIntent().getStringExtra("key_verification_code");
		
		mPrgDialog = new CustomProgressDialog(this);
		// Keeps the button state in step with the text; until the first edit, the button keeps
		// whatever state the layout gives it.
		mNewPwdEdit.addTextChangedListener(new CertainlyButtonEnableListener());
	}
	
	@OnClick(R.id.btn_certain)
	public void certainlyClick(View v) {
		if (verifyPassword()) {
			ParamUtils params = new ParamUtils();
			// The mobile number is sent as a long, not as the string taken from the extras.
			params.addBizParam("mt", Long.parseLong(mMobile));
			params.addBizParam("psw", mNewPwdEdit.getText().toString());
			params.addBizParam("auth_code", mVerificationCode);
			params.setSecret(true);
			
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("findPwd"),
					params.getRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							mPrgDialog.setMessage(ResetPasswordActivity.this.getText(R.string.submit_your_info));
							mPrgDialog.show();
						}

						@Override
						public void onCancelled() {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
							
							RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
							// Only code 0 counts as success; any other code leaves the screen open
							// so the user can try again.
							if(resp.getCode() == 0){
								modifyPasswordSuccess();
							}else{
								ToastUtils.show(ResetPasswordActivity.this, resp.getMsg());
							}
						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
							
							Log.e("modifyPwd", msg, error);
							showNetworkErrorDialog();
						}
					});
		} else {
			ToastUtils.show(ResetPasswordActivity.this, R.string.error_password_length);
		}
	}
	
	private void modifyPasswordSuccess(){
		ToastUtils.showCenter(this, R.string.modify_success, R.drawable.info_ico_success);
		finish();
	}
	
	/**
	 * Checked shows the text as typed, unchecked masks it; the cursor is then put back at the end
	 * of the text.
	 */
	@OnCompoundButtonCheckedChange(R.id.chk_newPwdIptType)
	public void onNewPasswordTypeCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		if (isChecked) {
			mNewPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mNewPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		mNewPwdEdit.setSelection(mNewPwdEdit.length());
	}
	
	/**
	 * Same six-character minimum as the text watcher: a 5-character entry returns false and shows
	 * the length error.
	 */
	private boolean verifyPassword(){
		boolean isCanGo = true;
		if (mNewPwdEdit.length() < 6) {
			isCanGo = false;
			ToastUtils.show(this, R.string.error_password_length);
		}
		
		return isCanGo;
	}
	
	/**
	 * Only onTextChanged acts. It reads the length from mNewPwdEdit rather than from s, which
	 * holds the same text.
	 */
	class CertainlyButtonEnableListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (mNewPwdEdit.length() < 6) {
				mCertainlyButton.setEnabled(false);
			} else {
					mCertainlyButton.setEnabled(true);
			}
		}
		
	}
	
	/**
	 * Page start is reported in onResume and page end in onPause under the same mPageName, so each
	 * visit is recorded as one start/end pair.
	 */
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
