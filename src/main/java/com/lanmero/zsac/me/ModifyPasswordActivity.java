/*
 * Lets the current user change their password. A save tap in the title bar checks the three
 * fields, then posts the user id, old password and new password, encrypted, to the modifyPwd URL
 * while a progress dialog shows. A response code of zero shows a success toast and closes the
 * screen. Any other code shows the server's message, and a transport failure shows the network
 * error dialog. The forgot-password link opens mobile verification, and this screen also closes
 * when that flow returns CLOSE.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_modify_password)
public class ModifyPasswordActivity extends BaseActivity
{

	@ViewInject(R.id.edit_newPwd)
	private EditText mNewPwdEdit;
	@ViewInject(R.id.edit_confirmPwd)
	private EditText mConfirmPwdEdit;
	@ViewInject(R.id.edit_oldPwd)
	private EditText mOldPwdEdit;
	@ViewInject(R.id.tv_title_right)
	private TextView mSaveView;
	/**
	 * Read once in onCreate; only its uid is used, sent as user_id.
	 */
	private User mUser;
	/**
	 * Same string for page start in onResume and page end in onPause, so the two calls pair up.
	 */
	private final String mPageName = "ModifyPasswordActivity";
	/**
	 * Shared by all the request callbacks: shown in onStart, and dismissed, if showing, on cancel,
	 * success or failure.
	 */
	private ProgressDialog mProgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ViewUtils.inject(this);
		setTitleText(R.string.modify_password);
		showBackButton();
		mSaveView.setVisibility(View.VISIBLE);
		mSaveView.setText(R.string.save);
		// 获取当前用户信息
		mUser = AppLoader.getInstance().getCurrentUser();

		// 初始化加载组件
		mProgDialog = new CustomProgressDialog(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 16 paired with result CLOSE closes this screen; any other request or result
		// code leaves it open.
		if (requestCode == 16 && resultCode == IntentResult.CLOSE)
		{
			finish();
		}
	}

	@OnClick(R.id.tv_title_right)
	public void certainlyClick(View view)
	{
		// Validation shows its own toast when it fails, so no request is sent and no dialog
		// appears until every check passes.
		if (verifyPassword())
		{
			// 添加系统级参数
			ParamUtils params = new ParamUtils();
			// 添加业务级参数
			params.addBizParam("user_id", mUser.getUid());// 用户id
			params.addBizParam("old_psw", mOldPwdEdit.getText().toString());// 旧密码
			params.addBizParam("new_psw", mNewPwdEdit.getText().toString());// 新密码
			// 对请求数据进行加密
			params.setSecret(true);
			// 提交数据
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("modifyPwd"), params.getRequestParams(),
				new RequestCallBack<String>()
				{

					@Override
					public void onStart()
					{
						mProgDialog.setMessage(getText(R.string.submit_your_info));
						mProgDialog.show();
					}

					@Override
					public void onCancelled()
					{
						if (mProgDialog.isShowing())
						{
							mProgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						if (mProgDialog.isShowing())
						{
							mProgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						// Only code 0 counts as success; any other code leaves the screen open
						// with the typed fields intact and shows the message the server sent.
						if (resp.getCode() == 0)
						{
							modifyPasswordSuccess();
						}
						else
						{
							ToastUtils.show(ModifyPasswordActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException e, String message)
					{
						if (mProgDialog.isShowing())
						{
							mProgDialog.dismiss();
						}
						Log.e("modifyPwd", message, e);
						showNetworkErrorDialog();
					}
				});

		}
	}
	
	@OnClick(R.id.tv_forgetPwd)
	public void forgetPasswordClick(View view)
	{
		Intent i = new Intent(this, VerifyMobileActivity.class);
		// Request code 16 is matched in onActivityResult, which closes this screen when
		// verification returns CLOSE.
		startActivityForResult(i, 16);
	}

	private void modifyPasswordSuccess()
	{
		ToastUtils.showCenter(this, R.string.modify_success, R.drawable.info_ico_success);
		finish();
	}

	private boolean verifyPassword()
	{
		// Only a minimum of six characters is enforced, with no maximum. A five-character old or
		// new password is rejected before the match check. The confirm field gets no length check
		// because it must equal the new one.
		if (mOldPwdEdit.length() < 6 || mNewPwdEdit.length() < 6)
		{
			ToastUtils.show(this, R.string.error_password_length);
			return false;
		}

		// 两次密码输入不一致
		String newPwd = mNewPwdEdit.getText().toString();
		String confirmPwd = mConfirmPwdEdit.getText().toString();

		// Compares content, so "abcdef" twice passes, while "abcdef" against "abcdeg" shows the
		// retype error.
		if (!TextUtils.equals(newPwd, confirmPwd))
		{
			ToastUtils.show(this, R.string.error_password_retype);
			return false;
		}
		return true;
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
