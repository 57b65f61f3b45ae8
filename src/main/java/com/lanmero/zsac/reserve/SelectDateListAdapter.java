/*
 * Feeds a list of ReserveTime entries to a date strip. Each cell shows the date above the
 * localized weekday name, and the cell whose position equals the stored select index is marked
 * selected.
 */
package com.lanmero.zsac.reserve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.ReserveTime;

import java.util.List;

/**
 * 预约日期横向列表，每格显示日期和星期，选中的一格高亮
 */
public class SelectDateListAdapter extends BaseAdapter {

	// week_day 0是周日
	private static final int[] WEEK_DAYS = { R.string.sunday, R.string.monday, R.string.tuesday,
			R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };

	private Context mContext;
	private List<ReserveTime> mList;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectIndex is called.
	 */
	private int mSelectIndex = -1;

	public SelectDateListAdapter(Context context, List<ReserveTime> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for the highlight to move.
	 */
	public void setSelectIndex(int selectIndex) {
		mSelectIndex = selectIndex;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.select_date_list_item, parent, false);
		}
		ReserveTime reserveTime = mList.get(position);
		TextView date = convertView.findViewById(R.id.date);
		// week_day indexes WEEK_DAYS directly, so it must lie in 0..6; for example, 3 picks
		// R.string.wednesday.
		date.setText(reserveTime.getDate() + "\n" + mContext.getString(WEEK_DAYS[reserveTime.getWeek_day()]));
		// Set on every bind, not only when true, so a reused cell drops any highlight left from
		// its previous position.
		convertView.setSelected(position == mSelectIndex);
		return convertView;
	}
}
