/*
 * Progress dialog that replaces the stock layout with R.layout.custom_progress_dialog and routes
 * title and message to its own two TextViews. The layout is inflated in the constructor, so
 * setTitle and setMessage work before show. onCreate then installs that same view as the dialog
 * content.
 */
package com.lanmero.zsac.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanmero.zsac.R;

public class CustomProgressDialog extends ProgressDialog {
	private TextView mTitleView;
	private TextView mMessageView;
	private View mContentView;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public CustomProgressDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		System.out.println("progressDialog.init");
		mContentView = LayoutInflater.from(getContext()).inflate(R.layout.custom_progress_dialog, null);
		mTitleView = mContentView.findViewById(R.id.tv_dialogTitle);
		mMessageView = mContentView.findViewById(R.id.tv_dialogMsg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installing the prebuilt view here keeps any text set before show, since the same
		// TextView instances are displayed.
		setContentView(mContentView);
	}

	@Override
	public void setMessage(CharSequence message) {
		// A null or empty message hides its row instead of leaving blank space. Setting non-empty
		// text later makes the row visible again.
		if (TextUtils.isEmpty(message)) {
			mMessageView.setVisibility(View.GONE);
		} else {
			mMessageView.setVisibility(View.VISIBLE);
			mMessageView.setText(message);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if (TextUtils.isEmpty(title)) {
			mTitleView.setVisibility(View.GONE);
		} else {
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		// A resource id of 0 is treated as no title and hides the title row.
		if (titleId == 0) {
			mTitleView.setVisibility(View.GONE);
		} else {
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(titleId);
		}
	}
}
