/*
 * Caches a row view and the child views looked up in it. get either inflates a new row and tags it
 * with its holder, or returns the holder tagged on a recycled row. getView finds each child once
 * and caches it by id, and the setters bind images through it.
 */
package com.lanmero.zsac.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 列表行的控件缓存，作为行View的tag保存
 */
public class ViewHolder {

	// 本地图片解码时的最大边长
	private static final int MAX_SIZE = 256;

	private final SparseArray<View> mViews = new SparseArray<View>();
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled row must have been made by this class, or its tag is not a ViewHolder.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// The lookup result is cached even when it is null, so later calls for that id skip
			// the search.
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	/** 按比例缩小后显示本地图片 */
	public ViewHolder setImageByUrl(int viewId, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample until the longer side fits MAX_SIZE. For example, a 1000 by 600 image
		// goes 1000, 500, 250 and gives sample 4. Non-positive bounds end the loop at once with
		// sample 1.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		ImageView view = getView(viewId);
		view.setImageBitmap(BitmapFactory.decodeFile(path, options));
		return this;
	}
}
