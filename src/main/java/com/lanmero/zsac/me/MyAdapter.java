/*
 * Binds a grid of image file names from one directory and lets the user toggle images into a
 * selection kept as full paths, the directory plus a slash plus the name. mImageSize counts images
 * already chosen elsewhere. A new pick is refused with a toast once that count plus the current
 * selection reaches nine. Because cells are reused, convert first resets each one to the default,
 * unselected look, then reapplies the selected look from mSelectedImage.
 */
package com.lanmero.zsac.me;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmero.zsac.R;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 实现多选的适配器
 */
public class MyAdapter extends CommonAdapter<String>
{

	private String mDirPath;
	/**
	 * Public and mutable; holds full paths in pick order.
	 */
	public List<String> mSelectedImage = new LinkedList<String>();// 选中的图片集合
	private Context mContext;
	private int mImageSize = 0;

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId, String dirPath, int imageSize)
	{
		super(context, mDatas, itemLayoutId);
		this.mDirPath = dirPath;
		this.mContext = context;
		this.mImageSize = imageSize;
	}

	@Override
	public void convert(ViewHolder helper, final String item)
	{
		// 设置默认图片
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		// 设置默认选中按钮
		helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		// 设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

		final ImageView imageView = helper.getView(R.id.id_item_image);
		final ImageView selectView = helper.getView(R.id.id_item_select);

		// Clears any darkening left on a reused cell; the selected look is reapplied below if
		// needed.
		imageView.setColorFilter(null);
		// 设置ImageView的点击事件
		imageView.setOnClickListener(new View.OnClickListener()
		{
			// 选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v)
			{
				// 已经选择过该图片
				if (mSelectedImage.contains(mDirPath + "/" + item))
				{
					mSelectedImage.remove(mDirPath + "/" + item);
					selectView.setImageResource(R.drawable.picture_unselected);
					imageView.setColorFilter(null);
				}
				else
				{
					// 未选择该图片
					if ((mImageSize + mSelectedImage.size()) >= 9)
					{
						Toast.makeText(mContext, "你最多只能选择9张照片", Toast.LENGTH_SHORT).show();
					}
					else
					{
						mSelectedImage.add(mDirPath + "/" + item);
						selectView.setImageResource(R.drawable.pictures_selected);
						imageView.setColorFilter(Color.parseColor("#77000000"));
					}

				}

			}
		});
		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item))
		{
			selectView.setImageResource(R.drawable.pictures_selected);
			imageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}

	public List<String> getSelectItems()
	{
		// A copy, so changes the caller makes don't alter the adapter's selection.
		List<String> item = new ArrayList<String>();
		item.addAll(mSelectedImage);
		return item;
	}

}
