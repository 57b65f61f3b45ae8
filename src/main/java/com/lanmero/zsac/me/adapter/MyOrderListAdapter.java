/*
 * Binds the user's orders to list rows and lets a row cancel or review its order. getView fills a
 * ViewHolder cached in the row's tag and maps the numeric status to a label. It shows cancel only
 * for status 20, and review only for status 90 orders that have no comment yet. Cancelling asks
 * for confirmation, then posts the stored user id and the order id; a zero response code removes
 * the order from the list and refreshes the rows. One progress dialog made in the constructor
 * covers each cancel request, and network failures open a dialog offering the Wi-Fi settings.
 */
package com.lanmero.zsac.me.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.EluationOrderActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;

import java.util.List;

/**
 * 我的订单列表adapter
 */
public class MyOrderListAdapter extends BaseAdapter{

	private Context context;
	private int resource;
	private List<MyOrderInfo> orderList;
	/**
	 * One dialog, built from the adapter's context, is reused for every cancel request.
	 */
	private ProgressDialog mPrgDialog;
	
	public MyOrderListAdapter(Context context, int resource, List<MyOrderInfo> orderList) {
		super();
		this.context = context;
		this.resource = resource;
		// Kept by reference, so removing a cancelled order also changes the caller's list.
		this.orderList = orderList;
		this.mPrgDialog = new CustomProgressDialog(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem is never reached for it.
		return orderList == null ? 0 : orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final because the click listeners below capture it; since listeners are set on every
		// bind, a reused row acts on the order it now shows.
		final MyOrderInfo orderInfo = (MyOrderInfo)getItem(position);
		ViewHolder holder;
		// A new row gets its child views looked up once and stored in its tag; a reused row takes
		// them from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder = new ViewHolder();
			holder.orderNameView = convertView.findViewById(R.id.tv_orderName);
			holder.orderTimeView = convertView.findViewById(R.id.tv_orderTime);
			holder.storeNameView = convertView.findViewById(R.id.tv_storeName);
			holder.statusView  = convertView.findViewById(R.id.tv_status);
			holder.priceView = convertView.findViewById(R.id.tv_price);
			holder.cancelView = convertView.findViewById(R.id.btn_cancel_order);
			holder.evaluationView = convertView.findViewById(R.id.btn_evaluation);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.orderNameView.setText(orderInfo.getOrder_name());
		// Date and time are joined by a space after the localized label.
		holder.orderTimeView.setText(context.getText(R.string.order_time) + ":" + orderInfo.getOrder_date() + " " + orderInfo.getOrder_time());
		holder.storeNameView.setText(orderInfo.getStore_name());
		holder.priceView.setText("￥" + orderInfo.getPrice());
		
		// Both buttons start hidden, as in a new row, so a recycled row shows none of its last
		// order's buttons; cases 20 and 90 show the ones that apply.
		holder.cancelView.setVisibility(View.GONE);
		holder.evaluationView.setVisibility(View.GONE);
		// A status not listed here leaves the status text the reused row already had.
		switch (orderInfo.getStatus()) {
		case 10://待支付
			holder.statusView.setText(R.string.to_paid);
			break;
		case 11://支付失败
			holder.statusView.setText(R.string.pay_failure);
			break;
		case 20://审核中
			holder.statusView.setText(R.string.in_review);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.VISIBLE);
			break;
		case 40://待服务
			holder.statusView.setText(R.string.forservice);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
		case 90://已完成
			holder.statusView.setText(R.string.ended);
			holder.cancelView.setVisibility(View.GONE);
			// An is_comments value of 0 means the order has no review yet, so the review button is
			// offered.
			if(orderInfo.getIs_comments() == 0){
				holder.evaluationView.setVisibility(View.VISIBLE);
			} else {
				holder.evaluationView.setVisibility(View.GONE);
			}
			break;
		case 92://未评价
			holder.statusView.setText(R.string.not_review);
			break;
		case 93://已取消
		case 94:
			holder.statusView.setText(R.string.order_cancel);
			break;
		}
		
		// Replaces any listener left on a reused row, so cancel always targets this row's order.
		holder.cancelView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(context)
				.setTitle(R.string.cancel_order)
				.setMessage(R.string.cancel_order_propmt);
				
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is closed before the request starts, so the progress dialog
						// from onStart does not sit on top of it.
						cancelOrder(orderInfo);
					}
				}).setNegativeButton(R.string.cancel, null);
				
				CustomDialog dialog = builder.create();
				// Neither the back key nor a touch outside closes it; only the two buttons do.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
			}
			
		});
		
		holder.evaluationView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent eluationIntent = new Intent(context, EluationOrderActivity.class);
				// Passing the whole order as an extra relies on MyOrderInfo being Serializable or
				// Parcelable, as Intent requires.
				eluationIntent.putExtra("key_order", orderInfo);
				context.startActivity(eluationIntent);
			}
		});

		return convertView;
	}
	
	
	void cancelOrder(MyOrderInfo orderInfo){
		// A stored id of 0 is treated as not logged in and opens the login screen instead of
		// sending a request.
		int uid = PreferenceUtils.getInt("key_user_id");
		if(uid != 0){
			HttpUtils http = new HttpUtils();
			// Both timeouts are 5000 ms.
			http.configTimeout(5000);//请求超时时长
			http.configSoTimeout(5000);//应答超时时长
			ParamUtils paramUtils = new ParamUtils();
			paramUtils.addBizParam("user_id", uid);
			paramUtils.addBizParam("order_id", orderInfo.getId());
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("cancelOrder"), paramUtils.getRequestParams(), new RequestCallBack<String>() {
				
				@Override
				public void onStart() {
					mPrgDialog.setMessage(context.getResources().getString(R.string.cancel_ing));
					mPrgDialog.show();
				}
				
				@Override
				public void onCancelled() {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out.println(responseInfo.result);
					RespEntity<Object> resp = Parser.toRespEntity(responseInfo, Object.class); // 此处是转换操作
					if(resp.getCode() == 0) {
						if(mPrgDialog.isShowing()){
							mPrgDialog.dismiss();
						}
						// Removes the order this row captured, then notifyDataSetChanged redraws
						// the rows without it.
						orderList.remove(orderInfo);
						notifyDataSetChanged();
					} else {
						if(mPrgDialog.isShowing()){
							mPrgDialog.dismiss();
						}
						ToastUtils.show(context, resp.getMsg());
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
					Log.e("userLogin", msg, error);
					showNetworkErrorDialog();
				}
			});
		} else {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
		}
	}
	
	/**显示网络请求错误信息*/
	protected void showNetworkErrorDialog() {
		// The dialog is attached to the activity AppLoader reports as current, while the settings
		// screen is opened from the adapter's context.
		CustomDialog dialog = new CustomDialog.Builder(AppLoader.getInstance().currentActivity())
		.setTitle(R.string.network_error_title)
		.setMessage(R.string.network_error_msg)
		.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS); 
				context.startActivity(intent);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		dialog.show();
	}
	
	/**
	 * Holds the row's child views so later binds of a reused row need no findViewById calls.
	 */
	class ViewHolder{
		TextView orderNameView;
		TextView orderTimeView;
		TextView storeNameView;
		TextView statusView;
		TextView priceView;
		Button cancelView;
		Button evaluationView;
	}

}
