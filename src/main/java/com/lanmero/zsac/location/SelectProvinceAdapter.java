/*
 * List adapter for Province rows, fixed to the item_select_province layout. It overrides convert
 * to show each province's name in that layout's tv_name view.
 */
package com.lanmero.zsac.location;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.Province;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 省份列表
 */
public class SelectProvinceAdapter extends CommonAdapter<Province> {

	public SelectProvinceAdapter(Context context, List<Province> datas) {
		super(context, datas, R.layout.item_select_province);
	}

	@Override
	public void convert(ViewHolder helper, Province item) {
		TextView name = helper.getView(R.id.tv_name);
		name.setText(item.getName());
	}
}
