/*
 * Binds a list of store records to rows that show an icon, name, distance, address, star rating
 * and certification badge. The list is kept by reference, so the caller's changes appear once it
 * calls notifyDataSetChanged. Rows are recycled through a ViewHolder stored as each row's tag, and
 * icons load through one bitmap loader set up in the constructor.
 */
package com.lanmero.zsac.reserve;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.resp.Stores;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class StoreListAdapter extends BaseAdapter {

	private List<Stores> mList;
	private Activity mActivity;
	private BitmapUtils mBitmapUtils;

	public StoreListAdapter(Activity activity, List<Stores> list) {
		mActivity = activity;
		mList = list;
		// One loader per adapter: a placeholder while loading and on failure, images capped at 100
		// by 100, and disk caching on.
		mBitmapUtils = new BitmapUtils(activity, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem and getView still need a real list.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Views are looked up only when a new row is inflated; recycled rows reuse the holder from
		// their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity.getApplicationContext())
					.inflate(R.layout.store_list_item, null);

			vh = new ViewHolder();
			vh.store_image = convertView
					.findViewById(R.id.store_image);
			vh.certificationed_image = convertView
					.findViewById(R.id.certificationed_image);
			vh.name = convertView.findViewById(R.id.name);
			vh.address = convertView.findViewById(R.id.address);
			vh.distance = convertView.findViewById(R.id.distance);
			vh.star = convertView.findViewById(R.id.star);
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		Stores store = (Stores) getItem(position);
		
		mBitmapUtils.display(vh.store_image, store.getIcon());
		vh.name.setText(store.getName());
		double distance = mList.get(position).getDistance();
		// Converts metres to kilometres with two decimals, e.g. 1234 becomes "1.23km"; a zero or
		// negative distance writes no text.
		if (distance > 0) {
			distance = distance / 1000;
			vh.distance.setText(String.format("%.2f", distance)
					+ "km");
		}
		vh.address.setText(store.getAddr());
		double grade = store.getGrade();
		// Rounds the grade to two decimals, then halves it for the rating bar, e.g. 7.456 ->
		// "7.46" -> 3.73 stars; this assumes a 0-10 grade against a 5-star bar. The US symbols keep
		// the decimal point that Double.valueOf reads, whatever the device's locale.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		String stringGrade = df.format(grade);
		vh.star.setRating((float)(Double.valueOf(stringGrade)/2));	
			
		boolean isCertificated = isCertificated(store.getCertificated_info());
		// The badge's visibility is set in both branches, because a recycled row may still show
		// the previous store's badge.
		if( isCertificated ){
			vh.certificationed_image.setVisibility(View.VISIBLE);
		}else {
			vh.certificationed_image.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	
	/**
	 * A value of 2 or more counts as certified, e.g. 1 hides the badge and 2 shows it.
	 */
	private boolean isCertificated(long certificated_info){
		return certificated_info >= 2;
	}

	class ViewHolder {
		ImageView store_image, certificationed_image;
		TextView name, distance, address;
		RatingBar star;
	}

}
