/*
 * Resets a forgotten password by mobile number: the user enters an 11-digit number and asks the
 * server to text a code, then submits the six-digit code with a new password of at least six
 * characters. Sending a code posts the number and starts a background countdown thread. That
 * thread reports each remaining second to a main-looper Handler, which locks the send button and
 * shows the count, then re-enables it as resend. The countdown thread and the network failure
 * callback share the volatile currentRestTime field. Three text watchers keep the confirm button
 * enabled only while the fields hold enough input, and a successful reset sets a close result and
 * finishes.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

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
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 找回密码
 */
@ContentView(R.layout.activity_find_pwd_verify)
public class VerifyMobileActivity extends BaseActivity{

	/**
	 * Fields marked ViewInject are filled by ViewUtils.inject in onCreate and stay null until that
	 * call.
	 */
	@ViewInject(R.id.edit_mobilePhone)
	private EditText mMobileEdit;
	@ViewInject(R.id.edit_verifyCode)
	private EditText mVerifyCodeEdit;
	@ViewInject(R.id.edit_newPwd)
	private EditText mNewPwdEdit;
	@ViewInject(R.id.btn_sendVerifyCode)
	private Button mSendVerifyCodeButton;
	@ViewInject(R.id.btn_certain)
	private Button mCertainlyButton;
	@ViewInject(R.id.imgBtn_clearMobile)
	private ImageButton mClearMobileBtn;
	
	/**
	 * Shown only while the findPwd request runs; every end callback of that request dismisses it.
	 */
	private ProgressDialog mPrgDialog;//网络请求等待对话框
	
	private final String mPageName = "VerifyMobileActivity";
	/**
	 * With 120, the button shows 120 down to 1, one step per second, before turning into resend.
	 */
	private int defaultTimeDuration = 120;// 设定的等待时长, 单位:秒
	/**
	 * Zero or below means no countdown is running; volatile because the countdown thread and the
	 * main-thread failure callback both write it.
	 */
	private volatile int currentRestTime = 0;// 当前剩余等待时间
	/**
	 * The countdown thread never touches views; it only posts messages here, which run on the main
	 * thread.
	 */
	private Handler mCountDownHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any injected view is used, including the text watchers added at the end
		// of this method.
		ViewUtils.inject(this);
		
		setTitleText(R.string.find_password);
		showBackButton();
		
		mPrgDialog = new CustomProgressDialog(this);
		
		// arg1 selects the button state: 1 disables it and shows the seconds in arg2, 2 re-enables
		// it with resend text, and any other value restores the initial send text.
		mCountDownHandler = new Handler(Looper.getMainLooper()){

			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == 1){
					mSendVerifyCodeButton.setEnabled(false);
					mSendVerifyCodeButton.setText(String.format(getResources().getString(R.string.auth_code_count_down), msg.arg2));
				} else if(msg.arg1 == 2){
					mSendVerifyCodeButton.setEnabled(true);
					mSendVerifyCodeButton.setText(R.string.resend);
				} else {
					mSendVerifyCodeButton.setEnabled(true);
					mSendVerifyCodeButton.setText(R.string.send_auth_code);
				}
			}
			
		};
		
		// Each field has its own watcher, but each one re-reads all three fields, so typing in any
		// field re-evaluates the confirm button.
		mMobileEdit.addTextChangedListener(new NextStepButtonEnableListener());
		mVerifyCodeEdit.addTextChangedListener(new NextStepButtonEnableListener());
		mNewPwdEdit.addTextChangedListener(new NextStepButtonEnableListener());
	}
    
	
	@OnClick(R.id.btn_sendVerifyCode)
	public void sendVerifyCode(View v) {
		// verifyMobile shows its own toast on failure, so an invalid number sends nothing and
		// starts no countdown.
		if(verifyMobile()){
			HttpUtils http = new HttpUtils();
	    	// Both timeouts are in milliseconds: 5 s for the socket read and 10 s for the
	    	// connection.
	    	http.configSoTimeout(5*1000);
	    	http.configTimeout(10*1000);
	    	ParamUtils paramUtils = new ParamUtils();
	    	// Cannot overflow, since verifyMobile passed exactly 11 digits, at most
	    	// 99,999,999,999, well inside long range.
	    	paramUtils.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
	    	paramUtils.setSecret(true);
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("postMoAuthCode"), paramUtils.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class); // 此处是转换操作
					// A zero code means the server sent the code; otherwise its message is shown.
					// The countdown keeps running in both cases.
					if(resp.getCode() == 0) {
						ToastUtils.show(VerifyMobileActivity.this, R.string.get_verify_code_success);
					} else {
						ToastUtils.show(VerifyMobileActivity.this, resp.getMsg());
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// Zeroing the shared counter ends the countdown early: within about a second
					// the thread leaves its loop and posts the resend state.
					currentRestTime = 0;
					Log.e("postMoAuthCode", msg, error);
					showNetworkErrorDialog();
				}
				
			});
			// Started right after the request is queued, not on success, so the button locks at
			// once; while a countdown runs, startTiming ignores further calls.
			startTiming();
		}
	}
	
	/**
	 * Starts a countdown only when none is active (currentRestTime <= 0). With the 120-second
	 * default, messages carry 120, 119, ... 1, one per second, and a final arg1 = 2 message then
	 * enables the button as "resend".
	 */
	private void startTiming(){
		if(currentRestTime <= 0){
			currentRestTime = defaultTimeDuration;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A do-while so the first message, showing the full duration, goes out before
					// the first one-second sleep.
					do {
						if (mCountDownHandler != null) {
							Message msg = mCountDownHandler.obtainMessage();
							msg.arg1 = 1;
							msg.arg2 = currentRestTime;
							mCountDownHandler.sendMessage(msg);
						}
						try {
							Thread.sleep(1000);// 线程暂停1秒，单位毫秒
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// currentRestTime is shared with the network callback, which may set it to
						// 0 during the sleep; the decrement then yields -1, the loop still ends
						// because the test is > 0, and startTiming treats -1 as idle too.
						currentRestTime--;// 倒数秒数
						System.out.println(currentRestTime);
					} while (currentRestTime > 0);

					// Sent once the loop ends, whether it counted down to zero or the failure
					// callback cut it short.
					if (mCountDownHandler != null) {
						Message msg = mCountDownHandler.obtainMessage();
						msg.arg1 = 2;
						msg.arg2 = currentRestTime;
						mCountDownHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	
	@OnClick(R.id.btn_certain)
	public void certainlyClick(View v){
		// The checks short-circuit, so only the first failing field shows its toast.
		if(verifyMobile() && verifyCode() && verifyPassword()){
			ParamUtils paramUtils = new ParamUtils();
			paramUtils.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
			paramUtils.addBizParam("psw", mNewPwdEdit.getText().toString());
			paramUtils.addBizParam("auth_code", mVerifyCodeEdit.getText().toString());
			paramUtils.setSecret(true);
			HttpUtils http = new HttpUtils();
			// No timeouts are set on this client, unlike the send-code request, so the HttpUtils
			// defaults apply.
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("findPwd"), paramUtils.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
					mPrgDialog.setMessage(getText(R.string.submit_your_info));
					mPrgDialog.show();
				}
				
				@Override
				public void onCancelled() {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class); // 此处是转换操作
					// A zero code means the reset succeeded; any other code shows the server's
					// message and keeps the form open.
					if(resp.getCode() == 0) {
						modifyPasswordSuccess();
					} else {
						ToastUtils.show(VerifyMobileActivity.this, resp.getMsg());
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
					Log.e("modifyPwd", msg, error);
					showNetworkErrorDialog();
				}
				
			});
		}
	}
	
	private void modifyPasswordSuccess(){
		ToastUtils.showCenter(this, R.string.modify_success, R.drawable.info_ico_success);
		// CLOSE lets ModifyPasswordActivity close too once the password is reset here.
		setResult(IntentResult.CLOSE);
		finish();
	}
	
	
	@OnCompoundButtonCheckedChange(R.id.checkBox_newPwdTransform)
	public void onNewPasswordTypeCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			mNewPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			mNewPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Changing the transformation method can move the cursor, so it is put back at the end of
		// the text.
		mNewPwdEdit.setSelection(mNewPwdEdit.length());
	}
	
	@OnClick(R.id.imgBtn_clearMobile)
	public void clearMobile(View v){ 
		mMobileEdit.getEditableText().clear();
		// Cursor goes back to the start of the now empty field.
		mMobileEdit.setSelection(0);
	}
	
	@OnFocusChange(R.id.edit_mobilePhone)
	public void mobileFocusChanged(View v, boolean hasFocus) { 
		// The clear button is visible only while the mobile field has focus.
		mClearMobileBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
	}
	
	class NextStepButtonEnableListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// A looser test than the click checks: mobile and code only need to be non-empty, so
			// "12" passes here but fails verifyMobile on click; a five-character password keeps
			// the button disabled.
			if(TextUtils.isEmpty(mMobileEdit.getText().toString()) || TextUtils.isEmpty(mVerifyCodeEdit.getText().toString()) || mNewPwdEdit.length() < 6){
				mCertainlyButton.setEnabled(false);
			} else {
				mCertainlyButton.setEnabled(true);
			}
		}
		
	}
	
	
	private boolean verifyCode(){
		// "123456" passes; "12345" fails on length and "12a456" fails on digits, both with the
		// same toast.
		if (mVerifyCodeEdit.length() == 6 && TextUtils.isDigitsOnly(mVerifyCodeEdit.getText().toString())) {
			return true;
		}
		ToastUtils.show(VerifyMobileActivity.this, R.string.error_verify_code);
		return false;
	}
	
	private boolean verifyMobile(){
		// Length is tested first, so a 10-character entry gets the length toast, and an
		// 11-character entry with a letter gets the format toast.
		if (mMobileEdit.length() != 11) {
			ToastUtils.show(VerifyMobileActivity.this, R.string.error_mobile_length);
			return false;
		}else if(!TextUtils.isDigitsOnly(mMobileEdit.getText().toString())){
			ToastUtils.show(VerifyMobileActivity.this, R.string.error_mobile_format);
			return false;
		}
		return true;
	}
	
	private boolean verifyPassword(){
		if (mNewPwdEdit.length() < 6) {
			ToastUtils.show(VerifyMobileActivity.this, R.string.error_password_length);
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page statistics start here and end in onPause, so each visible period is counted once.
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
    
}
