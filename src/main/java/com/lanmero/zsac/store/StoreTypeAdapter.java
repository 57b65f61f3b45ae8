/*
 * Binds each StoreType to a row of the shared item_select_type layout and shows its name; counting
 * and row reuse come from CommonAdapter.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.StoreType;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 筛选弹窗里的商家类型列表
 */
public class StoreTypeAdapter extends CommonAdapter<StoreType> {

	public StoreTypeAdapter(Context context, List<StoreType> list) {
		super(context, list, R.layout.item_select_type);
	}

	@Override
	public void convert(ViewHolder helper, StoreType item) {
		TextView name = helper.getView(R.id.tv_name);
		name.setText(item.getName());
	}
}
