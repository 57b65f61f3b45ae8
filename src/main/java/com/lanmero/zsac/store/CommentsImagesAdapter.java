/*
 * Shows a list of image URLs as square thumbnails. Each ImageView is sized to the given edge
 * length and loaded through a BitmapUtils that caches on disk and shows the default_pic_03
 * placeholder while loading or after a failure.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 评论里的图片缩略图，边长由调用者给出
 */
public class CommentsImagesAdapter extends CommonAdapter<String> {

	private int mSize;
	private BitmapUtils mBitmapUtils;

	public CommentsImagesAdapter(Context context, List<String> list, int size) {
		super(context, list, R.layout.item_comments_image_list);
		mSize = size;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	@Override
	public void convert(ViewHolder helper, String item) {
		ImageView image = helper.getView(R.id.img);
		ViewGroup.LayoutParams params = image.getLayoutParams();
		params.width = mSize;
		params.height = mSize;
		// Width and height are both set to mSize, so 120 gives a 120 by 120 cell; setLayoutParams
		// makes the new size take effect.
		image.setLayoutParams(params);
		mBitmapUtils.display(image, item);
	}
}
