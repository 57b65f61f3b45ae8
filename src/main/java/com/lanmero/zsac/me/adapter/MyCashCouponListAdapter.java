/*
 * Binds a list of cash coupons to rows inflated from a layout chosen by the caller, showing value,
 * optional store name, coupon number and end time. The status picks the look: 0 shows no stamp on
 * the normal background, while 1 and 2 show a used or expired stamp on the faded background. Rows
 * are reused, but their child views are looked up again on every bind.
 */
package com.lanmero.zsac.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.CashCoupon;

import java.util.List;

/**
 * 我的现金劵列表adapter
 */
public class MyCashCouponListAdapter extends BaseAdapter{

	private Context context;
	private int resource;
	private List<CashCoupon> data;
	
	public MyCashCouponListAdapter(Context context, int resource, List<CashCoupon> data) {
		super();
		this.context = context;
		this.resource = resource;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView and getItem are never reached for it.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CashCoupon mcc = (CashCoupon)getItem(position);
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(resource, null);
		}
		TextView priceView = convertView.findViewById(R.id.tv_denomination);
		ImageView statusView = convertView.findViewById(R.id.img_status);
		TextView mainTitleView = convertView.findViewById(R.id.tv_mainTitle);
		TextView minorTitleView = convertView.findViewById(R.id.tv_minorTitle);
		TextView explainView = convertView.findViewById(R.id.tv_explain);
		priceView.setText(String.valueOf(mcc.getPrice()));
		// A null or empty store name hides the title, so the row does not keep a blank line.
		if(mcc.getStore_name() != null && !"".equals(mcc.getStore_name())){
			mainTitleView.setVisibility(View.VISIBLE);
			mainTitleView.setText(mcc.getStore_name());
		} else {
			mainTitleView.setVisibility(View.GONE);
		}
		minorTitleView.setText(context.getText(R.string.code_number) + ":" + mcc.getNo());
		explainView.setText(context.getText(R.string.limit_time_to) + ":" + mcc.getEnd_time());
		// A status other than 0, 1 or 2 changes neither the stamp nor the background.
		switch (mcc.getStatus()) {
		case 0:
			statusView.setVisibility(View.GONE);
			priceView.setBackgroundResource(R.drawable.ticket_bg);
			break;
		case 1:
			statusView.setVisibility(View.VISIBLE);
			statusView.setImageResource(R.drawable.ticket_ico_used);
			priceView.setBackgroundResource(R.drawable.ticket_unbg);
			break;
		case 2:
			statusView.setVisibility(View.VISIBLE);
			statusView.setImageResource(R.drawable.ticket_ico_expired);
			priceView.setBackgroundResource(R.drawable.ticket_unbg);
			break;
		}
		return convertView;
	}

}
