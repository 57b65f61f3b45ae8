/*
 * Feedback screen that checks the suggestion text, posts it to the server with device details and
 * an optional contact, and closes itself on success. Views and the submit handler are bound by
 * ViewUtils.inject in onCreate, which also creates the progress dialog used by the request
 * callbacks.
 */
package com.lanmero.zsac.me.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.DeviceUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_suggest)
public class SuggestActivity extends BaseActivity {

	/**
	 * Given to both onPageStart and onPageEnd, so the analytics events pair up.
	 */
	private final String mPageName = "SuggestActivity";

	private ProgressDialog mPrgDialog;
	/**
	 * Compared with the trimmed input to refuse sending the same text again.
	 */
	private String mSuggest;

	@ViewInject(R.id.edit_suggess)
	private EditText mSuggestEdit;

	@ViewInject(R.id.edit_contactWay)
	private EditText mContactWayEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.pro_suggest);
		showBackButton();
		mPrgDialog = new CustomProgressDialog(this);
	}

	@OnClick(R.id.r_submit)
	public void submitClick(View v) {

		// Trimming makes whitespace-only input count as empty. For example, "   " becomes "" and
		// gets the not-empty toast.
		String suggest = mSuggestEdit.getText().toString().trim();
		// The contact is never validated, so it may be sent as an empty string.
		String contactWay = mContactWayEdit.getText().toString().trim();

		if (TextUtils.isEmpty(suggest)) {
			ToastUtils.show(this, R.string.suggest_content_not_empty);
			return;
		}

		// Suggest is non-empty here, so this fires only when mSuggest holds exactly the same
		// trimmed text.
		if (TextUtils.equals(suggest, mSuggest)) {
			ToastUtils.showCenter(this, getText(R.string.please_dont_submit_same_text));
			return;
		}

		ParamUtils params = new ParamUtils();
		params.addBizParam("soft_id", Constants.APP_ID);
		// Sends the app name resource as a CharSequence from getText.
		params.addBizParam("soft_name", getText(R.string.app_name));
		params.addBizParam("type", 2);
		params.addBizParam("brand", DeviceUtils.getBrand());
		params.addBizParam("model", DeviceUtils.getModel());
		params.addBizParam("ver", DeviceUtils.getSDKVersion());
		params.addBizParam("content", suggest);
		params.addBizParam("contact", contactWay);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addSuggestion"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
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
						// Only code 0 counts as success. Any other code keeps the screen open and
						// shows the server's message.
						if (resp.getCode() == 0) {
							ToastUtils.showCenter(
									SuggestActivity.this,
									R.string.thx_your_advice,
									R.drawable.info_ico_success);
							// Closes this screen so the user returns to the previous activity.
							finish();
						} else {
							ToastUtils.show(SuggestActivity.this,
									resp.getMsg());
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {

						// Dismiss only when showing, matching the guard used in the other
						// callbacks.
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("addSuggestion", msg, error);
						// Transport failures show the shared network-error dialog, and the input
						// stays in place for a retry.
						showNetworkErrorDialog();

					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		// Page start comes before the session resume, and onPause reports the matching end.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

}
