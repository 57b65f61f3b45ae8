/*
 * Binds a list of Car records to rows and handles deletion row by row. The list passed in is held,
 * not copied, so removals made here are visible to the caller. A delete click captures the row's
 * car and asks for confirmation; deleteCars then posts the car ids together with the user id. On
 * success, the cars leave the local database through deleteToDatabase, then leave mList, and
 * notifyDataSetChanged redraws. One progress dialog, created in the constructor, is reused for
 * every request.
 */
package com.lanmero.zsac.reserve;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Car list adapter. Each row shows brand plus series and an icon, and has a delete button that
 * confirms, removes the car on the server, then removes it from the local database and the list.
 */
public class SelectCarListAdapter1 extends BaseAdapter {

    private Context mContext;
    private List<Car> mList;
    /**
     * User id sent with each delete request.
     */
    private int mUid;
    /**
     * Created once and shown for each delete request.
     */
    private ProgressDialog mPrgDialog;
    private BitmapUtils mBitmapUtils;

    public SelectCarListAdapter1(Context mContext, List<Car> mList, int userId) {
        super();
        this.mContext = mContext;
        this.mList = mList;
        this.mUid = userId;
        mPrgDialog = new CustomProgressDialog(mContext);

        mBitmapUtils = new BitmapUtils(mContext, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        // Icons are decoded at most 100 by 100, with one placeholder for both loading and failure.
        mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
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
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Inflates and caches the child views only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_car_list_item, null);
            holder = new ViewHolder();
            holder.car_name = convertView.findViewById(R.id.car_name);
            holder.car_icon = convertView.findViewById(R.id.car_icon);
            holder.delete_car = convertView.findViewById(R.id.delete_car);

            holder.car_layout = convertView.findViewById(R.id.car_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Car car = mList.get(position);

        // Brand and series are joined with nothing between them.
        holder.car_name.setText(car.getBrandName() + "" + car.getSeriesName());
        mBitmapUtils.display(holder.car_icon, car.getIcon());

        // A new listener is set on each bind, so a recycled row deletes the car at its current
        // position.
        holder.delete_car.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 删除车辆
                final List<Car> cars = new ArrayList<Car>();
                // Reads the car from mList at click time and wraps it in a one-item list for
                // deleteCars.
                Car car = mList.get(position);
                cars.add(car);
                // The message is formatted with 1 as its argument, the number of cars in the list.
                CustomDialog dialog = new CustomDialog.Builder(mContext).setTitle(R.string.car_delete).setMessage(mContext.getString(R.string.ask_delete_car, 1))
                        .setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // 删除车辆
                                deleteCars(cars);
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                dialog.show();
            }
        });

        // The last row gets the bottom background and every other row the center one; a single row
        // also gets bottom. For example, with 3 cars, positions 0 and 1 are center and 2 is
        // bottom.
        if (mList.size() > 1) {
            if (position == mList.size() - 1) {
                holder.car_layout.setBackgroundResource(R.drawable.car_list_item_bottom_bg_selector);
            } else {
                holder.car_layout.setBackgroundResource(R.drawable.car_list_item_center_bg_selector);
            }
        } else {
            holder.car_layout.setBackgroundResource(R.drawable.car_list_item_bottom_bg_selector);
        }

        return convertView;
    }

    /**
     * Deletes the given cars on the server. The local database copy and the rows are removed only
     * when the response code is 0.
     */
    private void deleteCars(final List<Car> cars) {
        // 车辆id
        List<String> carIds = new ArrayList<String>();
        for (Car car : cars) {
            // Sends the model id, or the series id when the model id is empty.
            carIds.add(TextUtils.isEmpty(car.getModelId()) ? car.getSeriesId() : car.getModelId());
        }
        // The ids go as one JSON array in car_ids, next to user_id.
        JSONArray idsJson = new JSONArray(carIds);

        ParamUtils params = new ParamUtils();
        params.addBizParam("user_id", mUid);
        params.addBizParam("car_ids", idsJson);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delCar"), params.getRequestParams(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                mPrgDialog.setMessage(mContext.getText(R.string.saving_your_car_info));
                mPrgDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The dialog is dismissed before parsing, so it closes whatever the response code.
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }

                RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                // On code 0, the database is updated first, then the list is updated and redrawn.
                // Any other code shows the server's message and keeps the car.
                if (resp.getCode() == 0) {
                    // 删除数据库
                    deleteToDatabase(cars);
                    // removeAll matches rows by equals against the cars passed in.
                    mList.removeAll(cars);
                    notifyDataSetChanged();

                    ToastUtils.show(mContext, R.string.delete_success);
                } else {
                    ToastUtils.show(mContext, resp.getMsg());
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                Log.e("delCar", msg, error);
                showNetworkErrorDialog();
            }
        });
    }

    // 删除数据库的车辆信息
    private void deleteToDatabase(List<Car> cars) {
        DbUtils db;
        try {
            // A database handle is opened for each call and closed after the delete.
            db = DbUtils.create(DbHelper.getDaoConfig(mContext));
            db.deleteAll(cars);
            db.close();
        } catch (DbException e) {
            // A database error is only printed. The caller still removes the cars from the list
            // and shows success.
            e.printStackTrace();
        }
    }

    /**
     * Offers to open Wi-Fi settings after a failed request; cancel just closes the dialog.
     */
    protected void showNetworkErrorDialog() {
        CustomDialog dialog = new CustomDialog.Builder(mContext).setTitle(R.string.network_error_title).setMessage(R.string.network_error_msg)
                .setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent wifiSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        mContext.startActivity(wifiSetting);
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    /**
     * Child views of one row, kept in that row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView car_name;
        ImageView car_icon;
        ImageView delete_car;
        RelativeLayout car_layout;
    }
}
