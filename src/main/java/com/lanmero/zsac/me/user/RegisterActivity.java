/*
 * Registers a user with a mobile number, an SMS verification code and a password, and can also
 * link a WeChat account passed in by the launching intent. Asking for a code posts the number and
 * starts a background countdown thread. That thread posts messages to a main-looper handler, which
 * relabels and re-enables the send button; both share a volatile counter, which failed requests
 * zero to end the countdown early. Registering checks the agreement box and the three fields, then
 * posts the form. On success it fetches the new user's profile, replaces the local User table with
 * it, stores the id in preferences and on the app singleton, reports the result and finishes.
 */
package com.lanmero.zsac.me.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.UserInfo;
import com.lanmero.zsac.http.resp.WXUserInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.UserAgreementActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * @Description 注册页面
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {
	/**
	 * Label passed to the analytics page start and end calls in onResume and onPause.
	 */
	private final String mPageName = "RegisterActivity";

	@ViewInject(R.id.btn_sendVerifyCode)
	private Button mSendVerifyCodeButton;

	@ViewInject(R.id.edit_mobilePhone)
	private EditText mMobileEdit;

	@ViewInject(R.id.imgBtn_clearMobile)
	private ImageButton mClearMobileBtn;

	@ViewInject(R.id.edit_verifyCode)
	private EditText mVerifyCodeEdit;

	@ViewInject(R.id.edit_password)
	private EditText mPasswordEdit;

	@ViewInject(R.id.chk_userAgreement)
	private CheckBox mUserAgreementChkBox;

	@ViewInject(R.id.btn_register)
	private Button mRegisterButton;

	// 剩余计时
	private volatile int currentRestTime;
	// 默认计时（2分钟）
	private int defaultTimeDuration = 120;

	// 倒计时
	private Handler mCountDownHandler;

	// 进度框
	private ProgressDialog mPrgDialog;

	// 微信登录用户信息
	private WXUserInfo mWxUserInfo;

	/**
	 * The handler is bound to the main looper so messages sent from the countdown thread touch the
	 * button on the UI thread. arg1 picks the state: 1 disables the button and shows arg2 as the
	 * seconds left, 2 re-enables it as "resend", and any other value restores the first label.
	 */
	public RegisterActivity() {
		currentRestTime = 0;
		mCountDownHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					mSendVerifyCodeButton.setEnabled(false);

					String countDown = String.format(getResources().getString(R.string.auth_code_count_down), msg.arg2);
					mSendVerifyCodeButton.setText(countDown);
				} else if (msg.arg1 == 2) {
					mSendVerifyCodeButton.setEnabled(true);
					mSendVerifyCodeButton.setText(R.string.resend);
				} else {
					mSendVerifyCodeButton.setEnabled(true);
					mSendVerifyCodeButton.setText(R.string.send_auth_code);
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定视图
		ViewUtils.inject(this);

		// This extra comes with a WeChat sign-in; whether it is present decides the title, the
		// button label and the reg_type and profile fields sent in register.
		mWxUserInfo = (WXUserInfo) getIntent().getSerializableExtra("key_weixin_userinfo");

		if (mWxUserInfo == null) {
			setTitleText(R.string.register);
			mRegisterButton.setText(R.string.register);
		} else {
			setTitleText(R.string.perfect_your_login_info);
			mRegisterButton.setText(R.string.submit);
		}

		showBackButton();

		mPrgDialog = new CustomProgressDialog(this);
	}

	/**
	 * 切换密码显示 / 隐藏
	 */
	@OnCompoundButtonCheckedChange(R.id.chk_passwordTextType)
	public void onPasswordTypeCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as plain text; the selection call then puts the cursor back
		// at the end of the text after the transformation changes.
		if (isChecked) {
			mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		mPasswordEdit.setSelection(mPasswordEdit.length());
	}

	/**
	 * 获取验证码
	 */
	@OnClick(R.id.btn_sendVerifyCode)
	public void sendVerifyCode(View v) {
		if (verifyMobile()) {
			System.out.println("verifyMobile is true");
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5000);
			http.configTimeout(10000);

			ParamUtils params = new ParamUtils();
			// verifyMobile has already required exactly 11 digit characters, so the number fits in
			// a long and parses.
			params.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
			params.setSecret(true);

			// The send is asynchronous, so the countdown below starts at once and does not wait
			// for the server's answer.
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("postMoAuthCode"), params.getRequestParams(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
							if (resp.getCode() == 0)
								ToastUtils.show(RegisterActivity.this, R.string.get_verify_code_success);
							else {
								ToastUtils.show(RegisterActivity.this, resp.getMsg());
								// Zeroing the shared counter ends the countdown thread after its
								// current sleep: it decrements to -1, leaves the loop and posts
								// the "resend" state.
								currentRestTime = 0; // 重置
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							currentRestTime = 0; // 重置
							Log.e("postMoAuthCode", msg, error);
							showNetworkErrorDialog();
						}

					});

			// This call also runs when a countdown is already active; the guard inside startTiming
			// ignores it then.
			startTiming();
		}
	}

	/**
	 * 开始计时
	 */
	private void startTiming() {
		// 计时线程在重置后会把剩余时间减到负数
		if (currentRestTime <= 0) {
			currentRestTime = defaultTimeDuration;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Each pass shows the current value, sleeps a second, then decrements.
					// Starting from 120, the button shows 120 down to 1, the decrement to 0 ends
					// the loop, and message 2 re-enables it after about two minutes.
					do {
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
						currentRestTime--;
						System.out.println(currentRestTime);
					} while (currentRestTime > 0);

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

	/**
	 * 注册
	 */
	@OnClick(R.id.btn_register)
	public void register(View v) {
		// The agreement is checked first, and && stops at the first failing field, so only one
		// error toast is shown per tap.
		if (mUserAgreementChkBox.isChecked()) {
			if (verifyMobile() && verifyCode() && verifyPassword()) {
				HttpUtils http = new HttpUtils();
				http.configTimeout(5000);
				http.configSoTimeout(5000);

				ParamUtils params = new ParamUtils();
				params.setSecret(true);
				// 手机号
				params.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
				// 密码
				params.addBizParam("psw", mPasswordEdit.getText().toString());
				// reg_type 4 marks a WeChat registration and adds the WeChat id, nickname and
				// avatar; a plain phone registration sends 1 and no profile fields.
				if (mWxUserInfo != null) {
					params.addBizParam("reg_type", 4);
					// 微信开放ＩＤ
					params.addBizParam("open_web_uid", mWxUserInfo.getUnionid());
					// 用户昵称
					params.addBizParam("nickname", mWxUserInfo.getNickname());
					// 头像
					params.addBizParam("portrait", mWxUserInfo.getHeadimgurl());
				} else
					params.addBizParam("reg_type", 1);

				// 验证码
				params.addBizParam("auth_code", mVerifyCodeEdit.getText().toString());

				// onStart shows the progress dialog, and each of the three ending callbacks
				// dismisses it if it is still showing.
				http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("userReg"), params.getRequestParams(),
						new RequestCallBack<String>() {

							@Override
							public void onStart() {
								mPrgDialog.setMessage(getText(R.string.submit_your_info));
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

								// Only the new user id is taken from this response; the full
								// profile is fetched next by loadUserInfo.
								if (Parser.isSuccess(responseInfo)) {
									UserInfo user = Parser.toDataEntity(responseInfo, UserInfo.class);
									registerSuccess(user.getUser_id());
								} else {
									RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
									ToastUtils.show(RegisterActivity.this, resp.getMsg());
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								if (mPrgDialog.isShowing()) {
									mPrgDialog.dismiss();
								}

								Log.e("userReg", msg, error);
								showNetworkErrorDialog();
							}

						});
			}
		} else {
			ToastUtils.show(this, R.string.must_agree_user_agreement);
		}
	}

	/**
	 * 查看用户协议
	 */
	@OnClick(R.id.txt_userAgreement)
	public void seeUserAgreement(View v) {
		Intent intent = new Intent(this, UserAgreementActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.imgBtn_clearMobile)
	public void clearMobile(View v) {
		// Clears the number and puts the cursor at the start of the now empty field.
		mMobileEdit.getEditableText().clear();
		mMobileEdit.setSelection(0);
	}

	@OnFocusChange(R.id.edit_mobilePhone)
	public void mobileFocusChanged(View view, boolean hasFocus) {
		// The clear button is visible only while the mobile field has focus.
		mClearMobileBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
	}

	/**
	 * 验证密码
	 */
	private boolean verifyPassword() {
		boolean pass = true;

		// The only rule on the password is a minimum of 6 characters; there is no upper limit or
		// content check.
		if (mPasswordEdit.length() < 6) {
			pass = false;
			ToastUtils.show(this, R.string.error_password_length);
		}

		return pass;
	}

	private boolean verifyCode() {
		boolean pass = true;

		// The code must be exactly 6 characters, and all of them digits.
		if (mVerifyCodeEdit.length() != 6 || !TextUtils.isDigitsOnly(mVerifyCodeEdit.getText().toString())) {
			pass = false;
			ToastUtils.show(this, R.string.error_verify_code);
		}

		return pass;
	}

	private boolean verifyMobile() {
		boolean pass = false;

		// pass starts false and is set only when both checks pass. Length is checked first, so
		// "abc" gets the length message, not the format message.
		if (mMobileEdit.length() != 11)
			ToastUtils.show(this, R.string.error_mobile_length);
		else if (!TextUtils.isDigitsOnly(mMobileEdit.getText().toString()))
			ToastUtils.show(this, R.string.error_mobile_format);
		else
			pass = true;

		return pass;
	}

	private void registerSuccess(int userId) {
		ToastUtils.showCenter(this, R.string.register_success, R.drawable.info_ico_success);
		// Ends any running countdown, as in the failure paths of sendVerifyCode.
		currentRestTime = 0; // 重置
		// 加载用户数据
		loadUserInfo(userId);
	}

	/**
	 * 加载用户信息
	 */
	private void loadUserInfo(final int userId) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5000);
		http.configTimeout(5000);
		http.configSoTimeout(5000);

		// The user id is part of the URL; the base params carry no business fields.
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getUserInfo", userId), ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.get_your_info));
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
						System.out.println(responseInfo.result);
						RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);
						if (resp.getCode() == 0) {
							UserInfo userInfo = resp.getData();
							// saveUserInfo takes the uid from this object, so the id from the
							// registration response is written onto the fetched profile first.
							userInfo.setUser_id(userId);

							try {
								// Every outcome below ends the activity; on a database error the
								// user is told to log in instead.
								saveUserInfo(userInfo);
								ToastUtils.show(RegisterActivity.this, R.string.perfect_your_car_info);
								// Phone registration reports result code REG_SUCCESS to its caller. The
								// WeChat path instead sets a static state on LoginActivity.
								if (mWxUserInfo == null) // 手机号注册
									setResult(IntentResult.REG_SUCCESS);
								else
									// 微信登录注册
									LoginActivity.TMP_RESULT_STATE = LoginActivity.ResultState.REG_SUCCESS;

								// finish follows setting the result so the caller receives it when
								// this screen closes.
								finish();
							} catch (DbException e) {
								ToastUtils.show(RegisterActivity.this, R.string.get_your_info_fail_and_login);
								finish();
							}
						} else {
							ToastUtils.show(RegisterActivity.this, resp.getMsg());
							finish();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("getUserInfo", msg, error);
						ToastUtils.show(RegisterActivity.this, R.string.get_your_info_fail_and_login);
						finish();
					}

				});
	}

	/**
	 * 保存用户信息
	 */
	private void saveUserInfo(UserInfo userInfo) throws DbException {
		// Dropping the User table removes any user stored before, so the one row saved below
		// becomes the only stored user.
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));

		if (db.tableIsExist(User.class)) {
			db.dropTable(User.class);
		}

		User user = new User();
		user.setUid(userInfo.getUser_id());
		// The server's numeric mobile is stored as a string.
		user.setMobile(String.valueOf(userInfo.getMt()));
		user.setNickname(userInfo.getNickname());
		user.setPortrait(userInfo.getPortrait());
		user.setSex(userInfo.getSex());
		user.setAreaCode(userInfo.getArea_code());
		user.setSummary(userInfo.getMemo());
		db.save(user);
		db.close();

		// The uid also goes into preferences under key_user_id and onto the AppLoader singleton,
		// so the rest of the app can see the logged-in user.
		PreferenceUtils.put("key_user_id", user.getUid());

		// 保存到全局单例对象
		AppLoader.getInstance().setUser(user);
	}

	/************* 友盟统计 **************/
	@Override
	public void onResume() {
		super.onResume();
		// Page start here pairs with the page end in onPause, so the analytics page span covers
		// only the time this screen is in the foreground.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	/*******************************************/

}
