/*
 * Settings screen that shows the installed version, opens the suggestion and about screens, asks
 * the server for an upgrade, and wipes the cache directory. Views and click handlers are bound by
 * annotations once ViewUtils.inject runs in onCreate. The upgrade check and the cache wipe share
 * one progress dialog. The check posts the app id and version code, then shows an upgrade dialog,
 * a latest-version toast or the server message. The wipe runs on a worker thread and reports back
 * through a main-looper Handler with message codes 1, 2 and 3.
 */
package com.lanmero.zsac.me.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.Upgrade;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.FileUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity {

	/**
	 * The same name goes to onPageStart and onPageEnd, so the analytics start and end events pair
	 * up.
	 */
	private final String mPageName = "SettingsActivity";

	/**
	 * Created in onCreate, so every click handler that uses it relies on onCreate having run
	 * first.
	 */
	private ProgressDialog mPrgDialog;

	/**
	 * Stays null until ViewUtils.inject fills it.
	 */
	@ViewInject(R.id.tv_currentVersion)
	private TextView mCurrentVersionView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the setText below, because that line dereferences the injected
		// mCurrentVersionView.
		ViewUtils.inject(this);
		setTitleText(R.string.setting);
		showBackButton();
		mPrgDialog = new CustomProgressDialog(this);
		// The label is the version string resource, a colon, then AppLoader.versionName.
		mCurrentVersionView.setText(getText(R.string.version) + ":" + AppLoader.versionName);

	}

	@OnClick(R.id.r_suggest)
	public void suggestClick(View v) {
		Intent intent = new Intent(this, SuggestActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.r_checkUpdate)
	public void checkUpdateClick(View v) {

		int versionCode = AppLoader.versionCode;
		ParamUtils params = new ParamUtils();
		params.addBizParam("soft_id", Constants.APP_ID);
		// The numeric versionCode is sent, not the display name shown on screen.
		params.addBizParam("build_ver", versionCode);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("upgrade"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.checking));
						mPrgDialog.show();
					}

					@Override
					public void onCancelled() {

						// Dismiss only when the dialog is showing, so a callback that arrives
						// after it is already closed does nothing.
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						System.out.println("upgrade.really_data:" + responseInfo.result);

						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}

						RespEntity<Upgrade> resp = Parser.toRespEntity(responseInfo, Upgrade.class);
						// Code 0 with data opens the dialog. Code 0 with null data falls through
						// to the next test and shows the latest-version toast. Any other code with
						// data, such as 500, shows the server's message.
						if (resp.getCode() == 0 && resp.getData() != null) {
							// 有新版本

							showUpgradeDialog(resp.getData());

						} else if (resp.getCode() == 301 || resp.getData() == null) {
							ToastUtils.show(SettingsActivity.this,
									R.string.lastest_version);
						} else {
							ToastUtils.show(SettingsActivity.this,
									resp.getMsg());
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {

						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("upgrade", msg, error);
						// Transport failures get the shared network-error dialog, not the server
						// message.
						showNetworkErrorDialog();

					}
				});

	}

	/**
	 * Chooses buttons by upgrade_type. Type 0 offers update and ignore. Type 1 offers update only.
	 * Any other value offers only the download-new-app button. Every positive button closes the
	 * dialog and opens the upgrade URL with an ACTION_VIEW intent.
	 */
	private void showUpgradeDialog(Upgrade upgrade) {

		// Declared final so that the anonymous button listeners can capture it.
		final String updateUrl = upgrade.getUrl();
		CustomDialog.Builder builder = new CustomDialog.Builder(this)
				.setTitle(R.string.upgrade_propmt).setMessage(upgrade.getSummary());

		if (upgrade.getUpgrade_type() == 0) {

			builder.setPositiveButton(R.string.update,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int position) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.parse(updateUrl);
							intent.setData(uri);
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.ignore, null);

		} else if (upgrade.getUpgrade_type() == 1) {

			builder.setPositiveButton(R.string.update,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int position) {

							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.parse(updateUrl);
							intent.setData(uri);
							startActivity(intent);
						}
					});

		} else {

			builder.setPositiveButton(R.string.download_new_app,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int position) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.parse(updateUrl);
							intent.setData(uri);
							startActivity(intent);
						}
					});

		}

		CustomDialog dialog = builder.create();
		// With back-key and outside-touch cancel turned off, the dialog closes only through its
		// buttons. For every type except 0, that means the single positive button.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	@OnClick(R.id.r_about)
	public void aboutClick(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.r_clearCache)
	public void clearCacheClick(View v) {
		// The deletion runs off the main thread, and every UI change goes through the Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Code 1 is queued before the deletion starts. The main looper handles messages in
				// order, so the dialog appears before code 2 or 3 dismisses it.
				mClearCacheHandler.sendEmptyMessage(1);
				try {
					FileUtils.deleteDir(Constants.CACHE_PATH);
					mClearCacheHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					// Any exception from deleteDir becomes code 3, the failure toast.
					mClearCacheHandler.sendEmptyMessage(3);
				}
			}
		}).start();

	}

	/**
	 * Bound to the main looper, so the dialog and toast calls run on the UI thread even though the
	 * worker thread sends the messages.
	 */
	private Handler mClearCacheHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPrgDialog.setMessage(getText(R.string.clearing));
				// These flags stay set on the shared dialog, so a later upgrade check also shows a
				// dialog that cannot be cancelled.
				mPrgDialog.setCancelable(false);
				mPrgDialog.setCanceledOnTouchOutside(false);
				mPrgDialog.show();
				break;
			case 2:
				mPrgDialog.dismiss();
				ToastUtils.showCenter(SettingsActivity.this, R.string.cleared,R.drawable.info_ico_success);
				break;
			case 3:
				mPrgDialog.dismiss();
				ToastUtils.show(SettingsActivity.this, R.string.clear_fail);
				break;
			// Any other code is handled the same way as a failure.
			default:
				mPrgDialog.dismiss();
				ToastUtils.show(SettingsActivity.this, R.string.clear_fail);
				break;
			}
		};
	};

	@Override
	public void onResume() {
		super.onResume();
		// Page start comes before the session resume, and onPause reports the matching page end.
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
