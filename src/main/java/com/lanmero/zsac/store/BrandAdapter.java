/*
 * Binds each Car to a row of the shared item_select_type layout and shows its brand name; counting
 * and row reuse come from CommonAdapter.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 筛选弹窗里的车辆品牌列表
 */
public class BrandAdapter extends CommonAdapter<Car> {

	public BrandAdapter(Context context, List<Car> list) {
		super(context, list, R.layout.item_select_type);
	}

	@Override
	public void convert(ViewHolder helper, Car item) {
		TextView name = helper.getView(R.id.tv_name);
		name.setText(item.getBrandName());
	}
}
