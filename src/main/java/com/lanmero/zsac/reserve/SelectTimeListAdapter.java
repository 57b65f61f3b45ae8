/*
 * Lists the time slots of one chosen date and shows each Times item's time text; setData swaps in
 * another date's slots.
 */
package com.lanmero.zsac.reserve;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.Times;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 选中日期下可预约的时间段
 */
public class SelectTimeListAdapter extends CommonAdapter<Times> {

	public SelectTimeListAdapter(Context context, List<Times> list) {
		super(context, list, R.layout.select_time_list_item);
	}

	public void setData(List<Times> list) {
		// Replaces the list without refreshing, so call notifyDataSetChanged afterwards for the
		// view to redraw.
		mDatas = list;
	}

	@Override
	public void convert(ViewHolder helper, Times item) {
		TextView time = helper.getView(R.id.tv_time);
		time.setText(item.getTime());
	}
}
