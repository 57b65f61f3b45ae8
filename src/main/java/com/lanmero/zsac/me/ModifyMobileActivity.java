/*
 * Changes the account's bound mobile number with a verification code. sendVerifyCode checks the
 * new number, posts it to postMoAuthCode and at once starts a countdown thread. That thread posts
 * each remaining second to a main-thread handler, which disables and relabels the send button.
 * certainClick checks the number and code, then posts the user id, old and new numbers and the
 * code to changeMt. On success, modifyMobileSuccess clears the stored login and returns RE_LOGIN.
 * The network callbacks and the countdown thread share currentRestTime.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_modify_mobile)
public class ModifyMobileActivity extends BaseActivity {

	@ViewInject(R.id.btn_certain)
	private Button mCertainButton;
	@ViewInject(R.id.edit_mobilePhone)
	private EditText mMobileEdit;
	@ViewInject(R.id.imgBtn_clearMobile)
	private ImageButton mClearMobileBtn;
	@ViewInject(R.id.edit_verifyCode)
	private EditText mVerifyCodeEdit;
	@ViewInject(R.id.btn_sendVerifyCode)
	private Button mSendVerifyCodeButton;
	private User mUser;
	private ProgressDialog mPrgDialog;
	/**
	 * Countdown length in seconds; the button shows 120 down to 1 before it switches to resend.
	 */
	private int defaultTimeDuration = 120;

	/**
	 * 0 or less means no countdown is running. Failure callbacks reset it to 0 so the counting loop ends
	 * early.
	 */
	private volatile int currentRestTime = 0;
	private final String mPageName = "ModifyMobileActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		setTitleText(R.string.modify_mobile_phone);
		showBackButton();
		// Dialog shown by the changeMt request from its start until it completes.
		mPrgDialog = new CustomProgressDialog(this);
		
		// Read once here; certainClick takes the user id and the old mobile from it.
		mUser = AppLoader.getInstance().getCurrentUser();
		
		// Both fields get a watcher so the confirm button follows both of them.
		mMobileEdit.addTextChangedListener(new CertainlyButtonEnableListener());
		mVerifyCodeEdit.addTextChangedListener(new CertainlyButtonEnableListener());
		
		
	}

	
	@OnClick(R.id.btn_sendVerifyCode)
	public void sendVerifyCode(View v){

		if (verifyMobile()) {

			HttpUtils http = new HttpUtils();
			// Socket timeout of 5 s and connection timeout of 10 s for the code request.
			http.configSoTimeout(5000);
			http.configTimeout(10000);
			
			ParamUtils params = new ParamUtils();
			// verifyMobile has ensured exactly 11 digits, which fit in a long.
			params.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
			params.setSecret(true);
			
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("postMoAuthCode"), 
					params.getRequestParams(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
							// A nonzero code shows the server's message and ends the countdown
							// early, which re-enables the send button.
							if (resp.getCode() == 0) {
								ToastUtils.show(ModifyMobileActivity.this, R.string.get_verify_code_success);
								
							}else {
								ToastUtils.show(ModifyMobileActivity.this,resp.getMsg());
								currentRestTime = 0;
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							currentRestTime = 0;
							Log.e("postMoAuthCode", msg, error);
							showNetworkErrorDialog();
						}
					});
			
			
			// Runs right after the request is queued, not after a reply, so the button locks at
			// once; failure callbacks cut the countdown short.
			startTiming();
		}
		

	}
	
	
	/**
	 * Runs on the main thread. arg1 1 disables the button and shows the seconds in arg2, 2
	 * re-enables it as resend, and any other value restores the initial send label.
	 */
	private Handler mCountDownHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				mSendVerifyCodeButton.setEnabled(false);
				mSendVerifyCodeButton.setText(String.format(getResources().getString(R.string.auth_code_count_down), msg.arg2));
			}else if(msg.arg1 == 2){
				mSendVerifyCodeButton.setEnabled(true);
				mSendVerifyCodeButton.setText(R.string.resend);
			}else {
				mSendVerifyCodeButton.setEnabled(true);
				mSendVerifyCodeButton.setText(R.string.send_auth_code);
			}
		};
	};
	
	
	private void startTiming() {
		// This guard keeps a second thread from starting while a countdown is running; a reset to 0
		// during its sleep leaves -1, which is idle too.
		if (currentRestTime <= 0) {
			currentRestTime = defaultTimeDuration;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// Each pass posts the current value, sleeps one second and then decrements.
					// Starting from 120, the last value posted is 1; the decrement then reaches 0
					// and the loop ends.
					while (true) {
						if (mCountDownHandler != null) {
							Message msg = mCountDownHandler.obtainMessage();
							msg.arg1 = 1;
							msg.arg2 = currentRestTime;
							mCountDownHandler.sendMessage(msg);
						}
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentRestTime --;
						System.out.println(currentRestTime);
						
						if (currentRestTime <= 0) {
							break;
						}
					}
					// The closing message carries arg1 2, so the button returns to resend however
					// the loop ended.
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
	public void certainClick(View v) {
		// verifyMobile checks the new number in the edit field; the old number comes from mUser.
		if (verifyMobile() && verifyCode()) {
			
			
			HttpUtils http = new HttpUtils();
			// Connection and socket timeouts of 5 s each for the change request.
			http.configTimeout(5000);
			http.configSoTimeout(5000);
			
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", mUser.getUid());
			params.addBizParam("mt", Long.parseLong(mUser.getMobile()));
			params.addBizParam("new_mt", Long.parseLong(mMobileEdit.getText().toString()));
			params.addBizParam("auth_code", mVerifyCodeEdit.getText().toString());
			params.setSecret(true);
			
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("changeMt"), params.getRequestParams(), new RequestCallBack<String>() {

				
				@Override
				public void onStart() {
					// Each completion callback dismisses the dialog only if it is still showing.
					mPrgDialog.show();
				}
				
				@Override
				public void onCancelled() {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					if (resp.getCode() == 0) {
						//修改成功
						modifyMobileSuccess();
						
						
					}else {
						ToastUtils.show(ModifyMobileActivity.this, resp.getMsg());
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					Log.e("changeMt", msg, error);
					showNetworkErrorDialog();
				}
			});
			
		}
		
	}
	

	
	
	@OnClick(R.id.imgBtn_clearMobile)
	public void clearMobile(View v){
		// Clears the field and moves the cursor to 0; the text watcher then disables the confirm
		// button.
		mMobileEdit.getEditableText().clear();
		mMobileEdit.setSelection(0);
	}
	
	@OnFocusChange(R.id.edit_mobilePhone)
	public void mobileFocusChanged(View view, boolean isFocus){
		// The clear button is visible only while the mobile field has focus.
		mClearMobileBtn.setVisibility(isFocus ? View.VISIBLE : View.GONE);
	}


	private void modifyMobileSuccess() {
		ToastUtils.showCenter(this, R.string.modify_success, R.drawable.info_ico_success);
		// Removing the stored id makes the key_user_id checks in MeFragment see no login; the
		// countdown is also stopped.
		PreferenceUtils.remove("key_user_id");
		AppLoader.getInstance().setUser(null);
		currentRestTime = 0;
		// RE_LOGIN tells the caller that the login was cleared, and the caller then reopens login.
		setResult(IntentResult.RE_LOGIN);
		
		finish();
	}


	private boolean verifyCode() {
		
		boolean isPassed = false;
		
		
		// Passes only exactly six digits, for example 012345; anything else shows the error toast
		// and returns false.
		if (mVerifyCodeEdit.length() == 6 && TextUtils.isDigitsOnly(mVerifyCodeEdit.getText().toString())) {
			isPassed = true;
		}else {
			isPassed = false;
			ToastUtils.show(this, R.string.error_verify_code);
			return isPassed;
		}
		
		
		return isPassed;
	}


	private boolean verifyMobile() {
		boolean isPassed = false;
		// A wrong length and non-digit content give different toasts; only 11 digits pass.
		if (mMobileEdit.length() != 11) {
			isPassed = false;
			ToastUtils.show(this, R.string.error_mobile_length);
		}else {
			if (TextUtils.isDigitsOnly(mMobileEdit.getText().toString())) {
				isPassed = true;
			}else {
				isPassed = false;
				ToastUtils.show(this, R.string.error_mobile_format);
				return isPassed;
			}
			
		}
		return isPassed;
	}
	
	/**
	 * Confirm is enabled only while both the mobile and code fields are non-empty, whichever field
	 * changed.
	 */
	class CertainlyButtonEnableListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable arg0) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
			if (TextUtils.isEmpty(mMobileEdit.getText().toString()) || TextUtils.isEmpty(mVerifyCodeEdit.getText().toString())) {
				mCertainButton.setEnabled(false);
			}else {
				mCertainButton.setEnabled(true);
			}
			
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		// Page and session analytics start here and end in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
