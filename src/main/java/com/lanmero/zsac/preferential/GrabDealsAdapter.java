/*
 * Draws each CashCoupon in the list it was given as one row: store image, distance, names, prices,
 * remaining count and end time. The adapter keeps a reference to the caller's list and never
 * changes it. The owner edits that list and then calls notifyDataSetChanged. Rows are recycled
 * through a ViewHolder stored as the view's tag.
 */
package com.lanmero.zsac.preferential;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.resp.CashCoupon;

import java.util.List;

public class GrabDealsAdapter extends BaseAdapter {

    private List<CashCoupon> mList;
    private Context mContext;
    private BitmapUtils mBitmapUtils;

    public GrabDealsAdapter(Context context, List<CashCoupon> list) {
        mContext = context;
        mList = list;
        // Store images go through a disk-backed cache and are scaled to at most 100 by 100. One
        // placeholder image is shown both while an image loads and when it fails.
        mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
        mBitmapUtils.configDiskCacheEnabled(true);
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
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // New rows are inflated only when no recycled view is passed in; otherwise the cached
        // holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.item_grab_deals, null);
            vh = new ViewHolder();
            vh.store_icon = convertView.findViewById(R.id.store_icon);
            vh.distance = convertView.findViewById(R.id.distance);
            vh.name = convertView.findViewById(R.id.name);
            vh.store_name = convertView.findViewById(R.id.store_name);
            vh.price = convertView.findViewById(R.id.price);
            vh.original_price = convertView.findViewById(R.id.original_price);
            vh.tv_remain_sum = convertView.findViewById(R.id.tv_remain_sum);
            vh.tv_end_time = convertView.findViewById(R.id.tv_end_time);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        CashCoupon bean = mList.get(position);
        mBitmapUtils.display(vh.store_icon, bean.getStore_icon());
        double distance = bean.getDistance();
        // Distance is divided by 1000 and labelled in km, so 1534 shows as "1.53km". Zero or a
        // negative value hides the label.
        if (distance > 0) {
            distance = distance / 1000;
            vh.distance.setVisibility(View.VISIBLE);
            vh.distance.setText(String.format("%.2f", distance) + "km");
        } else {
            vh.distance.setVisibility(View.GONE);
        }
        vh.name.setText(bean.getName());
        // A store id of 0 shows the general-coupon label in place of a store name.
        if (bean.getStore_id() == 0)
            vh.store_name.setText("通用券");
        else
            vh.store_name.setText(bean.getStore_name());
        vh.price.setText("￥" + bean.getPrice());

        double original_price = bean.getOriginal_price();
        // The original price is shown only when it is above zero.
        if (original_price > 0) {
            vh.original_price.setVisibility(View.VISIBLE);
            vh.original_price.setText("￥" + original_price);
        } else {
            vh.original_price.setVisibility(View.GONE);
        }
        int publish_num = bean.getPublish_num();
        int get_num = bean.getGet_num();
        String remain_sum;
        // Remaining is publish minus taken. Publish 500 and taken 350 leaves 150, which is over
        // 100 and gets the first wording. 60 left gets the scarcer wording. Taken at or above
        // publish shows the sold-out label.
        if (publish_num <= get_num)
            remain_sum = "已抢完";
        else if (publish_num - get_num > 100)
            remain_sum = "还剩" + (publish_num - get_num) + "张";
        else
            remain_sum = "仅剩" + (publish_num - get_num) + "张";
        vh.tv_remain_sum.setText(remain_sum);
        vh.tv_end_time.setText(bean.getGain_end_time() + "结束");
        return convertView;
    }

    class ViewHolder {
        ImageView store_icon;
        TextView distance;
        TextView name;
        TextView store_name;
        TextView price;
        TextView original_price;
        TextView tv_remain_sum;
        TextView tv_end_time;
    }

}
