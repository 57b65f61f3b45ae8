/*
 * Abstract base for fragment activities, matching BaseActivity: it registers with AppLoader
 * between create and destroy, offers the same title, back-button and network-dialog helpers, and
 * forwards activity results to a fragment. Unlike BaseActivity it keeps no back-button field, and
 * its dialog is built on this activity.
 */
package com.lanmero.zsac;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.zsac.widget.CustomDialog;

import java.util.List;

public abstract class BaseFragmentActivity extends FragmentActivity {
	/**
	 * The request codes here are 1 and 2 (1<<1).
	 */
	protected static final int REQUEST_CODE_1 = 1;
	protected static final int REQUEST_CODE_2 = 1 << 1;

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the first non-null, visible fragment in the manager's list gets the result, then
		// the loop stops; hidden fragments get nothing from here, and super still runs afterward.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		for(Fragment f : fragments){

			if(f != null && f.isVisible()){
				f.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showNetworkErrorDialog() {
		CustomDialog customDialog = new CustomDialog.Builder(this)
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

	protected void setTitleText(CharSequence charSequence) {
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
	 * The button is only made visible; no reference to it is kept.
	 */
	protected void showBackButton() {
		Button backButton = this.findViewById(R.id.btn_back);
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
		}
	}

	/** 返回事件处理 */
	public void doBack(View view) {
		this.finish();
	}
}
