/*
 * Vertical index bar that draws the letters from R.array.letters in equal-height rows and reports
 * touched letters to a listener. Touch handling maps the touch y to a row index and updates
 * mChoose and mShowBg. It then calls invalidate, so onDraw highlights the chosen letter in blue
 * and draws a rounded background while a finger is down. On lift the selection is cleared, and the
 * listener gets isTouched = false with the nearest letter.
 */
package com.lanmero.zsac.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanmero.zsac.R;

public class AlphabeticSideBar extends View {
	/**
	 * Index of the highlighted letter, or -1 when none. It is only ever set to a valid index of
	 * letters.
	 */
	private int mChoose = -1;// 选中
	private boolean mShowBg = false;//是否显示背景
	private Paint mPaint = new Paint();//画笔
	/**
	 * Loaded during field initialization, so every constructor has the letters before the first
	 * draw or touch.
	 */
	private String[] letters = getContext().getResources().getStringArray(R.array.letters);
	private OnTouchLetterChangedListener mTouchLetterListener;

	public void setOnTouchLetterListener(OnTouchLetterChangedListener listener) {
		this.mTouchLetterListener = listener;
	}

	public AlphabeticSideBar(Context context) {
		super(context);
	}

	public AlphabeticSideBar(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AlphabeticSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();// 获取对应高度
		int width = getWidth(); // 获取对应宽度
		// Integer division: a 520 px bar with 26 letters gives 20 px rows. Any leftover pixels sit
		// below the last letter.
		int singleHeight = height / letters.length;// 获取每一个字母的高度

		if (mShowBg) {
			// 点击显示出字体的背景图片
			mPaint.setAntiAlias(true);// 抗锯齿
			mPaint.setColor(getResources().getColor(R.color.layout_click_bg_color));//设置画笔颜色
			// 创建RectF对角线的两点
			RectF rect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
			canvas.drawRoundRect(rect, 4, 4, mPaint);// 绘制圆角矩形
			mPaint.setStyle(Paint.Style.STROKE);// 设置画笔只画边框
			mPaint.setStrokeWidth(1);// 设置画笔粗细为1
			mPaint.setColor(getResources().getColor(R.color.line_color));// 画笔颜色
			
			canvas.drawRoundRect(rect, 4, 4, mPaint);

			mPaint.reset();// 重置画笔
		}

		for (int i = 0; i < letters.length; i++) {
			String letter = letters[i];
			// 设置画笔颜色
			mPaint.setColor(getResources().getColor(R.color.light_gray));
			// 设置画笔加粗
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// 抗锯齿
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));//设置画笔大小
			// 如果当前绘制的是选中的字体
			if (i == mChoose) {
				mPaint.setColor(getResources().getColor(R.color.blue));//设置画笔颜色
				mPaint.setFakeBoldText(true);//设置画笔加粗效果
			}
			// x坐标等于中间-字符串宽度的一半.
			float xPos = width / 2 - mPaint.measureText(letter) / 2;
			// The baseline sits at the bottom of row i. In the 20 px example, row 0 draws at y =
			// 20 and row 25 at y = 520.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letter, xPos, yPos, mPaint);//画出文本
			
			// Resetting clears color, typeface, size and fake bold so the blue highlight does not
			// carry into the next letter. The loop reapplies these each time.
			mPaint.reset();// 重置画笔
		}
	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 获取按下的状态，移动和抬起.
		int action = event.getAction();
		float y = event.getY();// 获取y坐标
		String letter = null;
		// Example: y = 110 in a 520 px bar with 26 letters gives 110/520*26 = 5.5, truncated to
		// row 5. Touches well above or below the view can give an index outside 0..length-1.
		int cIndex = (int) (y / getHeight() * letters.length);// 选中索引值
		int oldIndex = mChoose;// 之前选中的索引值
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mShowBg = true;
			// 防止索引越界.
			if (oldIndex != cIndex && mTouchLetterListener != null) {
				if (cIndex >= 0 && cIndex < letters.length) {
					mChoose = cIndex;
					letter = letters[mChoose];
					mTouchLetterListener.onTouchLetterChanged(mShowBg, letter);

					// 设置完后记得刷新一下视图.
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE: {
			if (oldIndex != cIndex && mTouchLetterListener != null) {
				if (cIndex >= 0 && cIndex < letters.length) {
					mChoose = cIndex;
					letter = letters[mChoose];
					mTouchLetterListener.onTouchLetterChanged(mShowBg, letter);

					// 设置完后记得刷新一下视图.
					invalidate();
				}
			}
		}
			break;

		case MotionEvent.ACTION_UP: {
			mShowBg = false;
			mChoose = -1;
			if (mTouchLetterListener != null) {
				// The index is clamped so the lift always reports a letter. For example, a release
				// below the bar reports the last letter.
				if (cIndex < 0) {
					cIndex = 0;
				} else if (cIndex >= letters.length) {
					cIndex = letters.length - 1;
				}
				letter = letters[cIndex];
				mTouchLetterListener.onTouchLetterChanged(mShowBg, letter);
			}
			invalidate();
		}
			break;
		}
		// Returning true for every action keeps the view receiving the rest of the gesture.
		return true;
	}

	/**
	 * 接口回调
	 * 
	 */
	public interface OnTouchLetterChangedListener {

		public void onTouchLetterChanged(boolean isTouched, String letter);

	}

}
