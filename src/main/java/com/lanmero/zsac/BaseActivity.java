/*
 * Abstract base for plain activities: it registers each instance with AppLoader on create and
 * removes it on destroy, and gives subclasses helpers for the shared title bar, back button and a
 * network-error dialog. doBack goes through finish, which calls hideInputMethod first so the soft
 * keyboard closes before the activity leaves. Subclasses must set a layout holding tv_title and
 * btn_back before calling the title or back-button helpers, since those look the views up in the
 * current content.
 */
package com.lanmero.zsac;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.zsac.widget.CustomDialog;

public abstract class BaseActivity extends Activity {

	/**
	 * 1<<4 is 16, 1<<5 is 32 and 3<<4 is 48, so the three request codes all differ.
	 */
	protected static final int REQUEST_CODE_1 = 1 << 4;
	protected static final int REQUEST_CODE_2 = 1 << 5;
	protected static final int REQUEST_CODE_3 = 3 << 4;

	/** 限制返回按钮操作，必须调用showBackButton() */
	protected Button mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppLoader.getInstance().addActivity(this);

	}

	@Override
	protected void onDestroy() {

		AppLoader.getInstance().removeActivity(this);

		super.onDestroy();
	}

	protected void setTitleText(CharSequence charSequence) {
		// Both setTitleText overloads do nothing when the layout has no tv_title view.
		TextView tvTitle = this.findViewById(R.id.tv_title);
		if (tvTitle != null) {
			tvTitle.setText(charSequence);
		}
	}

	protected void setTitleText(int resId) {
		TextView tvTitle = this.findViewById(R.id.tv_title);
		if (tvTitle != null) {
			tvTitle.setText(resId);
		}
	}

	/**
	 * mBackBtn stays null until this runs, or if the layout has no R.id.btn_back.
	 */
	protected void showBackButton() {
		mBackBtn = findViewById(R.id.btn_back);
		if (mBackBtn != null) {
			mBackBtn.setVisibility(View.VISIBLE);
		}
	}

	/** 返回事件处理 */
	public void doBack(View view) {
		this.finish();
	}

	@Override
	public void finish() {

		hideInputMethod();

		super.finish();

	}

	/**
	 * 回收输入法，防止弹出输入法继续占用或破坏界面<br>
	 * 注意：不要手动改变内容的弹出模式，即不要修改隐藏(alwaysHidden)或弹出(alwaysVisible)属性<br>
	 * 这里使用了InputMethodManager.hideSoftInputFromWindow
	 * (getCurrentFocus().getWindowToken(),
	 * InputMethodManager.HIDE_NOT_ALWAYS)<br>
	 */
	protected void hideInputMethod() {

		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// With nothing focused there is no window token to hide from, so the call is skipped.
		if (this.getCurrentFocus() != null
				&& inputMethodManager.isActive()) {

			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

	protected void showNetworkErrorDialog() {
		// The dialog is built on AppLoader's current activity rather than on this one; its
		// positive button opens the system Wi-Fi settings, and the cancel button gets no listener.
		CustomDialog customDialog = new CustomDialog.Builder(AppLoader.getInstance().currentActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);

					}
				}).setNegativeButton(R.string.cancel, null).create();

		customDialog.show();
	}
}
