/*
 * Adapts a list of Services to grid cells that show each service name. The TextView is marked
 * selected when its position equals the stored selected position. Both the list and the selection
 * can be changed later, but neither setter refreshes the view by itself.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.Services;

import java.util.List;

/**
 * 服务项目格子，选中的一格高亮
 */
public class SelectItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<Services> mList;
	/**
	 * -1 matches no position, so no cell is selected at first.
	 */
	private int mSelectedPosition = -1;

	public SelectItemAdapter(Context context, List<Services> list) {
		mContext = context;
		mList = list;
	}

	public void setList(List<Services> list) {
		mList = list;
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_item, parent, false);
		}
		TextView name = convertView.findViewById(R.id.tv_name);
		name.setText(mList.get(position).getService_name());
		// Set on every bind, not only when true, so a reused cell drops the highlight of the
		// position it showed before.
		name.setSelected(position == mSelectedPosition);
		return convertView;
	}
}
