/*
 * A ProgressBar subclass that adds no behaviour of its own; it only passes the layout attributes
 * to the base constructor.
 */
package com.lanmero.zsac.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载中的转圈视图，可见时自动转动
 */
public class LoadingView extends ProgressBar {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
