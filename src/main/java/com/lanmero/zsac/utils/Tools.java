/*
 * Builds styled text spans.
 */
package com.lanmero.zsac.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class Tools {

	/** 从start起到末尾的文字改为color颜色 */
	public static CharSequence setColorString(int start, String text, String color) {
		SpannableString span = new SpannableString(text);
		// start must lie in 0..length and color must be a string Color.parseColor accepts, such as
		// #FF0000, or these calls throw; start 3 on a ten-character text colors indexes 3 to 9.
		span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
}
