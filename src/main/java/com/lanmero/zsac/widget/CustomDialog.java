/*
 * Builds a themed dialog from the custom_dialog layout. Builder stores a title, a message and two
 * optional buttons. create writes them into the layout, wires each button through setButton and
 * hides the button bar when neither button was set. setButton is package-visible so ChoiceDialog
 * reuses the same button rules.
 */
package com.lanmero.zsac.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.zsac.R;

/**
 * 标题、内容和确定/取消按钮的对话框。按钮的监听为null时点击只关闭对话框，没设置的按钮不显示
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		/**
		 * A text resource of 0 means the button is not set.
		 */
		private int mPositiveText;
		private int mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int title) {
			mTitle = mContext.getText(title);
			return this;
		}

		public Builder setMessage(int message) {
			mMessage = mContext.getText(message);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(mContext, R.style.CustomDialogStyle);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.tv_dialogTitle)).setText(mTitle);
			((TextView) layout.findViewById(R.id.tv_dialogMsg)).setText(mMessage);
			setButton(dialog, (Button) layout.findViewById(R.id.btn_positive), mPositiveText, mPositiveListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.btn_negative), mNegativeText, mNegativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			// Both buttons are hidden here, so the empty bar is removed too.
			if (mPositiveText == 0 && mNegativeText == 0) {
				layout.findViewById(R.id.layout_button).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Shared with ChoiceDialog. which is passed through to the listener, for example
		 * BUTTON_POSITIVE, so one listener can tell the two buttons apart.
		 */
		static void setButton(final Dialog dialog, Button button, int text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == 0) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener == null) {
						dialog.dismiss();
					} else {
						// When a listener is present, the dialog stays open unless the listener
						// dismisses it.
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
