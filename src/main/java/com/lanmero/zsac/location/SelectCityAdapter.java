/*
 * List adapter for City rows, with the row layout passed in by the caller. It overrides
 * CommonAdapter's convert hook to put the city name into the row's tv_name view, so any layout
 * given must contain that view id.
 */
package com.lanmero.zsac.location;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 城市列表，行布局由调用者给出，其中的tv_name显示城市名
 */
public class SelectCityAdapter extends CommonAdapter<City> {

	public SelectCityAdapter(Context context, List<City> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	@Override
	public void convert(ViewHolder helper, City item) {
		TextView name = helper.getView(R.id.tv_name);
		name.setText(item.getName());
	}
}
