/*
 * Binds each coupon type to a row of the shared item_select_type layout and shows only its type
 * text in tv_name; row reuse and counting come from CommonAdapter.
 */
package com.lanmero.zsac.preferential;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.CouponsType;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 筛选弹窗里的优惠券类型列表
 */
public class CouponsTypeAdapter extends CommonAdapter<CouponsType> {

	public CouponsTypeAdapter(Context context, List<CouponsType> list) {
		super(context, list, R.layout.item_select_type);
	}

	@Override
	public void convert(ViewHolder helper, CouponsType item) {
		TextView name = helper.getView(R.id.tv_name);
		name.setText(item.getType());
	}
}
