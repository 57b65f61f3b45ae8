/*
 * Forwards each scroll change to an optional listener after the ScrollView has applied it.
 */
package com.lanmero.zsac.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 把滚动位置报给监听者的ScrollView，用来悬浮顶部的操作栏
 */
public class LayoutScrollView extends ScrollView {

	private OnScrollListener mOnScrollListener;

	public LayoutScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		mOnScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			// Only the new top position t is passed on; the horizontal and previous values are
			// dropped.
			mOnScrollListener.onScroll(t);
		}
	}

	public interface OnScrollListener {
		public void onScroll(int scrollY);
	}
}
