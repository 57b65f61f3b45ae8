/*
 * Shows each string in a TextView from the choose_item layout, applying the optional text size and
 * the given background. The row at mSelectedPosition gets the mark drawable on its right. A tap
 * stores that row's position, redraws all rows so the mark moves, and then reports the position to
 * the listener.
 */
package com.lanmero.zsac.widget.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmero.zsac.R;

/**
 * 筛选面板的文字列表，点中的一行右边显示选中标记
 */
public class TextAdapter extends ArrayAdapter<String> {

	private int mMarkDrawable;
	private int mBgDrawable;
	private float mTextSize;
	/**
	 * -1 means no row is marked until the first tap.
	 */
	private int mSelectedPosition = -1;
	private OnItemClickListener mOnItemClickListener;

	public TextAdapter(Context context, String[] items, int markDrawable, int bgDrawable, boolean flag) {
		super(context, R.layout.choose_item, items);
		mMarkDrawable = markDrawable;
		mBgDrawable = bgDrawable;
	}

	public void setTextSize(float textSize) {
		mTextSize = textSize;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows may be recycled, so each property is set again for every row, and the mark is
		// cleared on rows that are not selected.
		TextView view = (TextView) super.getView(position, convertView, parent);
		// The default of 0 keeps the text size from the layout.
		if (mTextSize > 0) {
			view.setTextSize(mTextSize);
		}
		view.setBackgroundResource(mBgDrawable);
		view.setCompoundDrawablesWithIntrinsicBounds(0, 0, position == mSelectedPosition ? mMarkDrawable : 0, 0);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changes only which row is marked; the stored strings are left as they are.
				mSelectedPosition = position;
				notifyDataSetChanged();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
		return view;
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
}
