/*
 * Pages through a list of Images for a ViewPager. It inflates one ImageView per page on demand and
 * loads its URL through a disk-cached BitmapUtils with the ad_default2 placeholder. Pages are
 * built in instantiateItem and removed in destroyItem, so only the pages the pager keeps alive
 * exist at once.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.resp.Images;

import java.util.ArrayList;

/**
 * 相册大图，每页一张，没有图片时没有页面
 */
public class PictureDetailAdapter extends PagerAdapter {

	private Context mContext;
	private ArrayList<Images> mList;
	private BitmapUtils mBitmapUtils;

	public PictureDetailAdapter(Context context, ArrayList<Images> list) {
		mContext = context;
		mList = list;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, which gives zero pages instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view is itself the key returned by instantiateItem, so an identity test is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.item_picture_detail, container, false);
		mBitmapUtils.display(image, mList.get(position).getUrl());
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
