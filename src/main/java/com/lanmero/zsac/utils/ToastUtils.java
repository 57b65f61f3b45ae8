/*
 * Shows short toasts, either the standard kind or a centered one built from the toast_dialog
 * layout with an optional icon. All of the centered overloads end in the private showCenter.
 */
package com.lanmero.zsac.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.zsac.R;

/**
 * 提示工具
 */
public class ToastUtils {

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** 屏幕中间显示带图标的提示 */
	public static void showCenter(Context context, int textRes, int iconRes) {
		showCenter(context, context.getText(textRes), iconRes);
	}

	public static void showCenter(Context context, CharSequence text) {
		showCenter(context, text, 0);
	}

	private static void showCenter(Context context, CharSequence text, int iconRes) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_dialog, null);
		ImageView icon = view.findViewById(R.id.img_dialogIcon);
		// 0 means no icon, which is what the text-only overload passes; the image view is then
		// hidden.
		if (iconRes != 0) {
			icon.setImageResource(iconRes);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.tv_dialogMsg)).setText(text);

		// makeText only supplies a short-duration toast, and its default view is replaced by the
		// custom one.
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
