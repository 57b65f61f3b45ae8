/*
 * Binds each CashCoupon to an item_coupons row, writing its price after a yuan sign into the price
 * view and its name into the cashname view.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 商家详情里的优惠券列表：面值和名称
 */
public class CouponsListAdapter extends CommonAdapter<CashCoupon> {

	public CouponsListAdapter(Context context, List<CashCoupon> list) {
		super(context, list, R.layout.item_coupons);
	}

	@Override
	public void convert(ViewHolder helper, CashCoupon item) {
		TextView price = helper.getView(R.id.price);
		TextView name = helper.getView(R.id.cashname);
		// The price value is appended as it comes, so a price of 50 shows as ￥50 with no
		// formatting or rounding.
		price.setText("￥" + item.getPrice());
		name.setText(item.getName());
	}
}
