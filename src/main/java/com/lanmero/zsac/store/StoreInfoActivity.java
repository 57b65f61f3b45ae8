/*
 * Shows a store's details from a Stores object passed in the intent: an HTML description in a list
 * header, followed by one row per store image. The description is rendered with Html.fromHtml and
 * an ImageGetter that reads each embedded image from the local image cache. A missing image starts
 * a download, and when that finishes the whole description is rendered again so the newly cached
 * file is picked up. ImageAdapter loads the row images by URL through BitmapUtils with a
 * placeholder and disk caching.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.dl.DownloadManager;
import com.lanmero.zsac.http.resp.Images;
import com.lanmero.zsac.http.resp.Stores;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 门店详情
 */
public class StoreInfoActivity extends BaseActivity {

	@ViewInject(R.id.imagelist)
	private ListView mListView;
	/**
	 * Assigned only by initHeader, so it stays null when the description is empty.
	 */
	private TextView mSummary;
	private Stores mStores;
	/**
	 * Kept so the download callback can render the description again.
	 */
	private String mDesc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_info);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.store_info);
		
		// Precondition: the intent carries a Stores object under this key, since it is read below
		// without a null check.
		mStores = (Stores) getIntent().getSerializableExtra("key_descroption");
		
		String desc = mStores.getDescroption();
		mDesc = desc;
		if(!TextUtils.isEmpty(desc)){
			// The header is added before setText because initHeader is what assigns mSummary.
			initHeader();
			mSummary.setText(Html.fromHtml(desc, mImageGetter , null));
		}
		
		List<Images> imageList = new ArrayList<Images>();
		// A null or empty image list falls back to the new empty list, so the adapter always gets
		// a list to count.
		if(mStores.getImages()!= null && mStores.getImages().size()>0){
			imageList = mStores.getImages();
		}
		ImageAdapter imageAdapter = new ImageAdapter(this, imageList);
		mListView.setAdapter(imageAdapter);
		
	}

	
	private void initHeader() {
		View headerView = LayoutInflater.from(this).inflate(R.layout.item_storeinfo_header, null);
		mSummary = headerView.findViewById(R.id.summary);
		// Passing false makes the header non-selectable; it sits above the image rows.
		mListView.addHeaderView(headerView , null , false);
	}

	class ImageAdapter extends BaseAdapter{
		
		private Context context;
		private List<Images> list;
		private BitmapUtils mBitmapUtils;
		
		public ImageAdapter(Context context ,List<Images> list){
			this.context = context;
			this.list = list;
			// Each adapter gets its own BitmapUtils that caches under the app's image cache path;
			// the same placeholder is shown while loading and after a failure.
			mBitmapUtils = new BitmapUtils(context , Constants.IMG_CACHE_PATH);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
			mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
			mBitmapUtils.configDiskCacheEnabled(true);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			// The ImageView is kept as the row's tag so recycled rows skip findViewById.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_images, null);
				imageView = convertView.findViewById(R.id.img);
				convertView.setTag(imageView);
			}
			else{
				imageView = (ImageView) convertView.getTag();
			}
			mBitmapUtils.display(imageView, list.get(position).getUrl());
			return convertView;
		}
		
	}
	
	/**
	 * Called by Html.fromHtml for each img tag in the description. The cache file name is the part
	 * of the source after the last slash; for example, source img/a.png maps to IMG_CACHE_PATH +
	 * a.png.
	 */
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			String desImgPath = source.substring(source.lastIndexOf("/") + 1,
					source.length());
			String cachePath = Constants.IMG_CACHE_PATH + desImgPath;
			Log.i("DEBUG", cachePath + "");
			Log.i("DEBUG", source + "");
			File file = new File(cachePath);
			if (file.exists()) {
				Log.i("DEBUG", cachePath + "  eixts");
				// createFromPath returns null for a file it cannot decode, such as a partial
				// download; Html then shows its placeholder for that image.
				drawable = Drawable.createFromPath(cachePath);
				if (drawable != null) {
					// Bounds are set to the image's intrinsic size so Html can lay it out at its
					// natural dimensions.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			} else {
				Log.i("DEBUG", cachePath + " Do not eixts");
				// A missing file returns null for now and starts a download into the same cache
				// path checked above, so the next render finds the file.
				DownloadManager manager = new DownloadManager(StoreInfoActivity.this);

				String desLoadPath = Constants.IMG_CACHE_PATH + desImgPath;
				try {
					manager.addNewDownload(source, desLoadPath, desImgPath,
							false, false, new RequestCallBack<File>() {

								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									// Re-rendering calls the getter for every image again, so
									// images that are still missing can start further downloads.
									mSummary
											.setText(Html.fromHtml(mDesc,
													mImageGetter, null));
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									
								}
							});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			return drawable;
		}
	};
	
	
	/**
	 * Page name paired in onResume and onPause for Umeng analytics.
	 */
	private final String mPageName = "StoreInfoActivity";  
	
	@Override  
	public void onResume() {  
	    super.onResume();  
	    MobclickAgent.onPageStart(mPageName);
	    MobclickAgent.onResume(this);
	}  
	
	@Override   
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd(mPageName);
	    MobclickAgent.onPause(this);
	}    
	
	
}
