/*
 * Feeds a looping banner of FocusInfo entries to an adapter-backed view. getCount multiplies a
 * list of two or more entries by 10000, and getItem and getView fold each position back to a list
 * index by modulo, so the list repeats across the whole range. getView loads each entry's image
 * through the BitmapUtils set up in the data-source constructor. It also attaches a click handler
 * that starts a store, deal, coupon or web page activity, chosen by the entry's rec_type.
 */
package com.lanmero.zsac.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.zsac.CustomWebViewActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.resp.FocusInfo;
import com.lanmero.zsac.preferential.DealsDetailActivity;
import com.lanmero.zsac.store.CouponsDetailActivity;
import com.lanmero.zsac.store.StoreDetailActivity;

import java.util.List;

/**
 * 1:代表商户,2:代表活动,3:代表网页链接
 */
public class BannerAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<FocusInfo> mDataSource;
	/**
	 * Image loader with a disk cache under Constants.IMG_CACHE_PATH; it shows the banner drawable
	 * while loading and when loading fails.
	 */
	private BitmapUtils mBitmapUtils;
	/**
	 * Kept so the click listeners built in getView can start activities.
	 */
	private Context mContext;
	public BannerAdapter(Context context, List<FocusInfo> dataSource) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataSource = dataSource;
		mContext = context;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.banner);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.banner);
		mBitmapUtils.configDiskCacheEnabled(true);
	}
	/**
	 * Sets only the inflater; with no data source, getCount reports 0.
	 */
	public BannerAdapter(Context context) {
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
			// With 3 entries this reports 30000 positions; a single entry is reported once and is
			// not repeated.
			count = mDataSource.size() * 10000;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int count = mDataSource.size();
		int realPosition = position % count;
		// Java's remainder keeps the sign of the position, so a negative result is shifted up by
		// the list size: with 3 entries, position 7 gives index 1, and -4 % 3 is -1, which becomes
		// 2.
		if(realPosition < 0) {
			realPosition += count;
		}
		return mDataSource.get(realPosition);
	}

	@Override
	public long getItemId(int position) {
		// Returns the raw position, not the list index, so repeats of one entry get different ids.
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
			if(realPosition < 0) {
				realPosition += count;
			}
			if(realPosition >= 0) {
				final FocusInfo bean = mDataSource.get(realPosition);
				// The image and the click handler are both bound only when the entry has an image
				// URL.
				if(bean.getImg_url() != null) {
					mBitmapUtils.display(imageView, bean.getImg_url());
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int type = bean.getRec_type();
							switch (type) {
							case 1:
								Intent storeIntent = new Intent(mContext, StoreDetailActivity.class);
								storeIntent.putExtra("key_store_id", bean.getTarget_id());
								mContext.startActivity(storeIntent);
								break;
							case 2:
								FocusInfo.JsonContent jsonContent = bean.getJson_content();
								// An is_activity value of 1 opens the deal page with the id and
								// title; any other value opens the coupon page with the id only.
								if(jsonContent.getIs_activity() == 1) {
									Intent dealIntent = new Intent(mContext, DealsDetailActivity.class);
									dealIntent.putExtra("key_coupon_id", bean.getTarget_id());
									dealIntent.putExtra("key_coupon_name", bean.getTitle());
									mContext.startActivity(dealIntent);
								} else {
									Intent couponIntent = new Intent(mContext, CouponsDetailActivity.class);
									couponIntent.putExtra("key_coupon_id", bean.getTarget_id());
									mContext.startActivity(couponIntent);
								}
								break;
							case 3:
								Intent intent = new Intent(mContext, CustomWebViewActivity.class);
								intent.putExtra("key_url", bean.getUrl());
								intent.putExtra("key_title", bean.getTitle());
								mContext.startActivity(intent);
								break;
							default:
								break;
							}							
						}
					});
				}
			}
		
		}
		return imageView;
	}

}
