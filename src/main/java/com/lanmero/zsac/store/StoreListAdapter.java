/*
 * Shows a list of stores, one row each, with the store's image, name, address, distance, star
 * rating, certification badge and a nested list of its products. getView binds one Stores item
 * into a recycled row through a ViewHolder. It shows at most two products at first, and a "more"
 * bar swaps in the full list while a collapse bar swaps back to two. Tapping a product opens
 * PackDetailActivity with the product id, the current car, the store and the service value.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.widget.NoScrollListView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreListAdapter extends BaseAdapter {
    
    /** 上下文本 */
    private Context mContext;
    
    /** 图片工具类 */
    private BitmapUtils mBitmapUtils;
    
    /** 商户数据集合*/
    private List<Stores> mList;
    
    /**
     * Car sent to the detail screen; it is read when a product is tapped, so setCar also changes
     * what rows that are already bound will send.
     */
    private Car mCar;
    
    /**
     * Service value passed through unchanged as the key_service extra.
     */
    private int mService;

    /**
     * Product list and adapter last handed to a row's inner list; both are replaced on every bind
     * and every more or collapse click, so they belong to the most recent action rather than to
     * one row.
     */
    private List<Products> mProductsList;

    private PackListAdapter mAdapter;

    /**
     * 构造函数
     * @param context 上下文对象
     * @param list 商户数据集合
     */
    public StoreListAdapter(Context context, List<Stores> list, Car car, int service) {
        mContext = context;
        mList = list;
        mCar = car;
        mService = service;
        
        // Images show default_pic_03 while loading and on failure, are decoded to at most 100 by
        // 100, and are cached on disk under Constants.IMG_CACHE_PATH.
        mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
        mBitmapUtils.configDiskCacheEnabled(true);
    }
    
    /**
     * Only stores the car; no row is rebound, but later product taps use the new value.
     */
    public void setCar(Car car) {
        mCar = car;
    }

    /**
     * Same as the four-argument constructor; remark is not used.
     */
    public StoreListAdapter(Context context, List<Stores> list, Car car, int service, String remark) {
        mContext = context;
        mList = list;
        mCar = car;
        mService = service;

        mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
        mBitmapUtils.configDiskCacheEnabled(true);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never reached for it.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        // Rows are recycled: a new row is inflated and its views looked up only once, then the
        // holder is read back from the tag.
        ViewHolder holder = null;
        
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_store_list, null);
            holder = new ViewHolder();
            holder.store_image = convertView.findViewById(R.id.store_image);
            holder.certificationed_image = convertView.findViewById(R.id.certificationed_image);
            holder.name = convertView.findViewById(R.id.name);
            holder.address = convertView.findViewById(R.id.address);
            holder.distance = convertView.findViewById(R.id.distance);
            holder.star = convertView.findViewById(R.id.star);
            holder.pack_list = convertView.findViewById(R.id.pack_list);
            holder.more_layout = convertView.findViewById(R.id.more_layout);
            holder.more_item = convertView.findViewById(R.id.more_item);
            holder.collapse_layout = convertView.findViewById(R.id.collapse_layout);
            holder.collapse_item = convertView.findViewById(R.id.collapse_item);
            holder.line = convertView.findViewById(R.id.line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final Stores store = (Stores) getItem(position);
        mBitmapUtils.display(holder.store_image, store.getIcon());
        holder.name.setText(store.getName());

        // Distance is taken as metres and shown in kilometres to two places, for example 1534
        // becomes "1.53km"; zero or negative values leave the text as it is.
        double distance = mList.get(position).getDistance();
        if (distance > 0) {
            distance = distance / 1000;
            holder.distance.setText(String.format("%.2f", distance) + "km");
        }

        holder.address.setText(store.getAddr());
        double grade = store.getGrade();
        // Locale.US keeps the decimal point a dot so Double.valueOf can parse the text; the grade
        // is then halved onto the rating bar, for example 7.456 becomes "7.46" and 3.73 stars.
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        String format = df.format(grade);
        holder.star.setRating((float) (Double.valueOf(format) / 2));
        if (isCertificated(store.getCertificated_info())) {
            holder.certificationed_image.setVisibility(View.VISIBLE);
        } else {
            holder.certificationed_image.setVisibility(View.GONE);
        }

        // With more than two products only the first two are shown and the bar reads the
        // remainder, for example 5 products give 2 rows and a count of 3; with two or fewer all
        // are shown and both bars are hidden.
        final List<Products> productsList = store.getProducts();
        mProductsList = new ArrayList<Products>();
        if (productsList != null && productsList.size() > 2) {
            for (int i = 0; i < 2; i++) {
                mProductsList.add(productsList.get(i));
            }
            holder.more_layout.setVisibility(View.VISIBLE);
            holder.collapse_layout.setVisibility(View.GONE);
            holder.more_item.setText(String.format(mContext.getString(R.string.more_pack),
                    productsList.size() - 2));
        } else {
            if (productsList != null) {
                mProductsList.addAll(productsList);
            }
            holder.more_layout.setVisibility(View.GONE);
            holder.collapse_layout.setVisibility(View.GONE);
        }

        // Without products the inner list and the more bar are hidden and the divider turns
        // transparent.
        if (productsList != null && productsList.size() > 0) {
            holder.pack_list.setVisibility(View.VISIBLE);
            holder.line.setBackgroundResource(R.color.line_color);
            mAdapter = new PackListAdapter(mProductsList, mContext);
            holder.pack_list.setAdapter(mAdapter);
        } else {
            holder.line.setBackgroundResource(android.R.color.transparent);
            holder.pack_list.setVisibility(View.GONE);
            holder.more_layout.setVisibility(View.GONE);
        }

        // Final copies let the click listeners below reach this row's views; the listeners are set
        // again on every bind, so they always use the data of the row's current store.
        final LinearLayout moreLayout = holder.more_layout;
        final TextView moreItem = holder.more_item;
        final LinearLayout collapseLayout = holder.collapse_layout;
        final ListView listView = holder.pack_list;
        // Collapse goes back to the first two products and shows the more bar again; this bar is
        // only made visible by the more click, which needs more than two products.
        holder.collapse_layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mProductsList = new ArrayList<Products>();
                if (productsList != null && productsList.size() > 2) {
                    for (int i = 0; i < 2; i++) {
                        mProductsList.add(productsList.get(i));
                    }
                }
                moreLayout.setVisibility(View.VISIBLE);
                if (productsList != null) {
                    moreItem.setText(String.format(mContext.getString(R.string.more_pack),
                            productsList.size() - 2));
                }
                collapseLayout.setVisibility(View.GONE);
                mAdapter = new PackListAdapter(mProductsList, mContext);
                listView.setAdapter(mAdapter);
            }
        });

        // Expands to the full product list and shows the collapse bar in place of the more bar.
        holder.more_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moreLayout.setVisibility(View.GONE);
                collapseLayout.setVisibility(View.VISIBLE);
                if (productsList != null) {
                    mProductsList = productsList;
                }
                mAdapter = new PackListAdapter(mProductsList, mContext);
                listView.setAdapter(mAdapter);
            }
        });
        
        holder.pack_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                // position1 is used as an index into the full product list; this holds because the
                // shown list is always either its first two entries or the whole list.
                if (productsList != null && productsList.size() > 0 && position1 < productsList.size()) {
                    Products products = productsList.get(position1);
                    Intent intent = new Intent(mContext, PackDetailActivity.class);
                    intent.putExtra("key_product_id", products.getId());
                    intent.putExtra("key_car", mCar);
                    intent.putExtra("key_store", store);
                    intent.putExtra("key_service", mService);
                    mContext.startActivity(intent);
                }
            }

        });

        return convertView;
    }

    /**
     * 是否认证
     * @param certificated_info 认证id值
     * @return true:认证，false:未认证
     */
    private boolean isCertificated(long certificated_info) {
        // Values of 2 or more count as certified, for example 2 shows the badge and 1 hides it.
        boolean isCertificated = false;
        if (certificated_info >= 2) {
            isCertificated = true;
        }
        return isCertificated;
    }
    
    /**
     * Holds the looked-up views of one row so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView store_image;
        ImageView certificationed_image;
        TextView name;
        TextView address;
        TextView distance;
        RatingBar star;
        NoScrollListView pack_list;
        LinearLayout more_layout;
        TextView more_item;
        LinearLayout collapse_layout;
        TextView collapse_item;
        View line;
    }
    
}
