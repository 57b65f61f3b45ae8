/*
 * Draws a single filled bar, one page wide, that slides along under a ViewPager as it scrolls.
 * setViewPager registers this view as the pager's page-change listener, so scroll callbacks update
 * the stored page and offset and trigger a redraw. Each callback is then passed on to the listener
 * set through setOnPageChangeListener. setViewPager must come before setCurrentItem, which uses
 * the pager.
 */
package com.lanmero.zsac.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lanmero.zsac.widget.i.PageIndicator;

/**
 * ViewPager下方的滑动下划线，页面事件转交给调用者的监听
 */
public class UnderlinePageIndicator extends View implements PageIndicator {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	/**
	 * Fraction of the way toward the next page, taken from onPageScrolled; with mCurrentPage it
	 * gives the bar's position in page widths.
	 */
	private float mPositionOffset;

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF33B5E5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing until a pager is attached, or while its adapter has no pages.
		if (mViewPager == null || mViewPager.getAdapter().getCount() == 0) {
			return;
		}
		// The padded width is split evenly by page count. Example: 300 px wide with no padding and
		// 3 pages gives 100 px bars, and page 1 scrolled 0.5 puts the left edge at 150.
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mViewPager.getAdapter().getCount();
		float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Makes this view the pager's only page-change listener, which is why other listeners must
		// go through setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only scrolling moves the bar; onPageSelected changes no drawing state and only forwards
		// the event.
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
