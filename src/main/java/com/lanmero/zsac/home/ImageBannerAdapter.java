/*
 * Feeds a looping banner of drawable resource ids using the same scheme as BannerAdapter. Lists of
 * two or more entries report ten thousand times their size, and each position is folded back to a
 * list index by modulo. The image is then set directly from the resource id, with no loader and no
 * click handling.
 */
package com.lanmero.zsac.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmero.zsac.R;

import java.util.List;

public class ImageBannerAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Integer> mDataSource;
	public ImageBannerAdapter(Context context, List<Integer> dataSource) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataSource = dataSource;
	}
	/**
	 * Leaves the data source null, so getCount reports 0.
	 */
	public ImageBannerAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if(mDataSource == null || mDataSource.size() == 0) {
			count = 0;
		} else if(mDataSource.size() == 1) {
			count = 1;
		} else {
			// With 2 images this reports 20000 positions; a single image is reported once.
			count = mDataSource.size() * 10000;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int count = mDataSource.size();
		int realPosition = position % count;
		if(realPosition < 0) {
			realPosition += count;
		}
		return mDataSource.get(realPosition);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if(convertView == null) {
			imageView = (ImageView)mInflater.inflate(R.layout.home_galley_item, parent, false);
		} else {
			imageView = (ImageView)convertView;
		}	
		if(mDataSource != null) {
			int realPosition = position;
			int count = mDataSource.size();
			if(count > 0) {
				realPosition = position % count;
			}
			// A negative remainder is shifted up by the list size; for example, -1 with 2 images
			// becomes index 1.
			if(realPosition < 0) {
				realPosition += count;
			}
			if(realPosition >= 0) {
				Integer bean = mDataSource.get(realPosition);
				imageView.setImageResource(bean);
			}
		
		}
		return imageView;
	}

}
