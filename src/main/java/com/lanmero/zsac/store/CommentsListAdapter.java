/*
 * Binds comment records to rows that show user name, time, star rating, an optional image grid,
 * optional text and an optional reply. The list is the same one the comments screen fills in
 * place, so it must not be null. The width given at construction is passed to each row's image
 * adapter.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.CommentsList;
import com.lanmero.zsac.widget.NoScrollGridView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class CommentsListAdapter extends BaseAdapter {
	
	private List<CommentsList> mList;
	private Context mContext;
	private int displayWidth;
	
	public CommentsListAdapter(List<CommentsList> list,Context context,int displayWidth){
		mList = list;
		mContext = context;
		this.displayWidth = displayWidth;
	}

	@Override
	public int getCount() {
		return mList.size();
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
		// Lookups happen once per inflated row; recycled rows reuse the holder kept as the tag.
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_comments_list, null);
			vh = new ViewHolder();
			vh.user_name = convertView.findViewById(R.id.user_name);
			vh.time = convertView.findViewById(R.id.time);
			vh.user_star = convertView.findViewById(R.id.user_star);
			vh.content = convertView.findViewById(R.id.content);
			vh.images_grid = convertView.findViewById(R.id.images_grid);
			
			vh.reply_content = convertView.findViewById(R.id.reply_content);
			vh.reply_layout = convertView.findViewById(R.id.reply_layout);

			convertView.setTag(vh);// 保存ViewHolder

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		CommentsList commentsList = mList.get(position);
		String user_name = commentsList.getUser_name();
		vh.user_name.setText(user_name);
		vh.time.setText(commentsList.getCreate_time());
		
		double grade = commentsList.getGrade();
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		String stringGrade = df.format(grade);
		// Same rounding as the store list: two decimals, then halved, e.g. 9 gives "9.00" and 4.5
		// stars.
		vh.user_star.setRating((float)(Double.valueOf(stringGrade)/2));	
		
		List<String> list = commentsList.getImages();
		
		// A null or empty image list hides the grid; otherwise each bind builds a new images
		// adapter for this row.
		if(list == null || list.size() == 0){
			vh.images_grid.setVisibility(View.GONE);	
		}else{
			vh.images_grid.setVisibility(View.VISIBLE);
			CommentsImagesAdapter imagesAdapter= new CommentsImagesAdapter(mContext,list,displayWidth);
			vh.images_grid.setAdapter(imagesAdapter);
		}
		
		String content = commentsList.getContent();
		// Every optional part sets its visibility in both branches, because a recycled row may
		// still hold the previous comment's text or reply.
		if(TextUtils.isEmpty(content)){
			vh.content.setVisibility(View.GONE);
		}else{
			vh.content.setVisibility(View.VISIBLE);
			vh.content.setText(content);
		}
		
		String reply_content = commentsList.getReply_content();
		// The reply layout and its text are hidden or shown together.
		if(TextUtils.isEmpty(reply_content)){
			vh.reply_layout.setVisibility(View.GONE);
			vh.reply_content.setVisibility(View.GONE);
		}else{
			vh.reply_layout.setVisibility(View.VISIBLE);
			vh.reply_content.setVisibility(View.VISIBLE);
			vh.reply_content.setText(reply_content);
		}

		return convertView;
	}

	
	class ViewHolder {
		TextView user_name;
		TextView time;
		RatingBar user_star;
		TextView content;
		NoScrollGridView images_grid;
		TextView reply_content;
		LinearLayout reply_layout;
		
	}
	
}
