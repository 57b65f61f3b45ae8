/*
 * Shows one store's details for booking. The store passed in the intent supplies the title and id,
 * a GET request fetches the full record, and init fills the summary, address, hours, first image
 * and coupon list from it. The fetched record replaces mStore, which the image, call, address,
 * info and reload handlers all read. Coupons are held twice: mAllCouponsList keeps every coupon,
 * and mCouponsList holds what the adapter shows, either the first two or all of them, switched by
 * the more and collapse handlers. The request callbacks toggle the loading, failure and detail
 * layouts.
 */
package com.lanmero.zsac.reserve;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.Images;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.preferential.DealsDetailActivity;
import com.lanmero.zsac.store.CouponsDetailActivity;
import com.lanmero.zsac.store.CouponsListAdapter;
import com.lanmero.zsac.store.PictureDetailActivity;
import com.lanmero.zsac.store.StoreAddressActivity;
import com.lanmero.zsac.store.StoreInfoActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.NoScrollListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReserveStoreDetailActivity extends BaseActivity {
    /**
     * Page name reported to Umeng analytics in onResume and onPause, so the page's start and end
     * events pair up.
     */
    private final String mPageName = "ReserveStoreDetailActivity";

    @ViewInject(R.id.more_layout)
    private LinearLayout moreLayout;
    @ViewInject(R.id.more_item)
    private TextView moreItem;
    @ViewInject(R.id.collapse_layout)
    private LinearLayout mCollapseLayout;

    private BitmapUtils mBitmapUtils;
    @ViewInject(R.id.coupons_list)
    private NoScrollListView mCouponsListView;
    @ViewInject(R.id.store_image)
    private ImageView mStoreImage;// 门店图片
    @ViewInject(R.id.summary)
    private TextView mSummary;// 门店描述
    @ViewInject(R.id.address)
    private TextView mAddress;// 门店地址
    @ViewInject(R.id.office_hours)
    private TextView mOfficeHours;

    private CouponsListAdapter mCouponsAdapter;

    /**
     * Coupons the adapter currently shows. Item click positions index into this list, so it is
     * replaced together with the adapter each time.
     */
    private List<CashCoupon> mCouponsList;
    /**
     * Every coupon of the fetched store, set in init. It is the source for both the collapsed and
     * the expanded view.
     */
    private List<CashCoupon> mAllCouponsList;

    @ViewInject(R.id.img_loading)
    protected LoadingView mLoadingView;
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;

    /**
     * Starts as the store from the intent and is replaced by the parsed server record after a
     * successful load.
     */
    private Stores mStore;

    @ViewInject(R.id.detail_layout)
    private LinearLayout mDetailLayout;// 详情部分
    @ViewInject(R.id.coupons_layout)
    private LinearLayout mCouponsLayout;
    @ViewInject(R.id.store_info_layout)
    private LinearLayout mStoreInfoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        // The annotated view fields are used right after this call, so injection runs once the
        // layout is set.
        ViewUtils.inject(this);
        showBackButton();

        // Store passed by the caller under key_store. Only its name and id are used before the
        // full record arrives.
        mStore = (Stores) getIntent().getSerializableExtra("key_store");
        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
        // The same placeholder is used while loading and when loading fails.
        mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
        if (mStore != null) {
            String name = mStore.getName();
            if (!TextUtils.isEmpty(name)) {
                setTitleText(name);
            }
            loadStoreDetail(mStore.getId());
        } else {
            // With no store there is nothing to load, so no request is sent and the detail area
            // stays hidden.
            mDetailLayout.setVisibility(View.GONE);
        }

        mCouponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position indexes mCouponsList, which holds either the first two coupons or all
                // of them, depending on the more/collapse state.
                CashCoupon coupon = mCouponsList.get(position);

                // An is_activity of 1 opens the deal screen with the id and name. Any other value
                // opens the coupon screen with only the id.
                if (coupon.getIs_activity() == 1) {
                    // 活动
                    Intent intent = new Intent(ReserveStoreDetailActivity.this, DealsDetailActivity.class);
                    intent.putExtra("key_coupon_id", coupon.getId());
                    intent.putExtra("key_coupon_name", coupon.getName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ReserveStoreDetailActivity.this, CouponsDetailActivity.class);
                    intent.putExtra("key_coupon_id", coupon.getId());
                    startActivity(intent);
                }
            }
        });
    }

    @OnClick(R.id.more_layout)
    public void more(View v) {
        moreLayout.setVisibility(View.GONE);
        mCollapseLayout.setVisibility(View.VISIBLE);
        // Shares the full list object rather than a copy. A new adapter is set so the list view
        // shows every coupon.
        mCouponsList = mAllCouponsList;
        mCouponsAdapter = new CouponsListAdapter(this, mCouponsList);
        mCouponsListView.setAdapter(mCouponsAdapter);
    }

    @OnClick(R.id.collapse_layout)
    public void collapse(View v) {
        System.out.println("mAllCouponsList: " + mAllCouponsList);
        // Rebuilds the two-item view the same way init does. The label then counts the hidden
        // rest: for example, 7 coupons gives 5.
        mCouponsList = new ArrayList<CashCoupon>();
        for (int i = 0; i < 2; i++) {
            mCouponsList.add(mAllCouponsList.get(i));
        }
        moreLayout.setVisibility(View.VISIBLE);
        moreItem.setText(String.format(getString(R.string.more_coupons), mAllCouponsList.size() - 2));
        mCollapseLayout.setVisibility(View.GONE);
        mCouponsAdapter = new CouponsListAdapter(this, mCouponsList);
        mCouponsListView.setAdapter(mCouponsAdapter);
    }

    /**
     * Fetches the store by id with the base request params. The callbacks drive the loading,
     * detail and failure layouts.
     */
    private void loadStoreDetail(int storeId) {
        HttpUtils http = new HttpUtils();
        String url = UrlUtils.getUrl("getStore", storeId);
        http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("getStore really data:" + responseInfo.result);
                // The detail layout is shown before the result is checked. A reply that is not a
                // success therefore shows the detail area with its sections hidden, not the
                // failure layout.
                showDetailView();
                // 判断是否成功
                if (Parser.isSuccess(responseInfo)) {
                    // Overwrites mStore so that later clicks and reload use the server record.
                    mStore = Parser.toDataEntity(responseInfo, Stores.class);
                    init(mStore);
                } else {
                    // The header image is not hidden here; only the text rows, the info row and
                    // the coupon area are.
                    mSummary.setVisibility(View.GONE);
                    mAddress.setVisibility(View.GONE);
                    mOfficeHours.setVisibility(View.GONE);
                    mStoreInfoLayout.setVisibility(View.GONE);
                    mCouponsLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // The detail layout stays hidden from onStart, so only the failure layout with its
                // reload button remains.
                showNetworkErrorDialog();
                showLoadFailLayout();
                Log.e("getStore", msg, error);
            }
        });
    }

    /**
     * 设置加载中布局
     */
    protected void showLoading() {
        // Hides both other states so that a reload does not keep showing the previous failure
        // layout.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailLayout.setVisibility(View.GONE);
        mDetailLayout.setVisibility(View.GONE);
    }

    /**
     * 显示页面的详情View
     */
    private void showDetailView() {
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载失败页面
     */
    private void showLoadFailLayout() {
        // Leaves the detail layout as it is, since showLoading already hid it when the request
        // started.
        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_reload)
    public void reload(View view) {
        // Reuses whichever mStore is current: the intent copy or the last parsed record.
        if (mStore != null)
            loadStoreDetail(mStore.getId());
    }

    @OnClick(R.id.store_image)
    public void imageDetail(View view) {
        if (mStore != null) {
            List<Images> images = mStore.getImages();
            // Opens the picture screen only when the store has at least one image.
            if (images != null && images.size() > 0) {
                Intent intent = new Intent(ReserveStoreDetailActivity.this, PictureDetailActivity.class);
                // The cast is needed because this putExtra overload takes a Serializable. The
                // runtime list must be serializable for the intent to carry it.
                intent.putExtra("key_images", (Serializable) images);
                startActivity(intent);
            }
        }
    }

    @OnClick(R.id.call)
    public void call(View view) {
        if (mStore != null) {
            String tel = mStore.getTel();
            Uri uri = Uri.parse("tel:" + tel);
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
    }

    @OnClick(R.id.address)
    public void address(View view) {
        if (mStore != null) {
            Intent intent = new Intent(ReserveStoreDetailActivity.this, StoreAddressActivity.class);
            // Sends the address text under the key_store_name key.
            intent.putExtra("key_store_name", mStore.getAddr());
            startActivity(intent);
        }
    }

    @OnClick(R.id.store_info_layout)
    public void storeDetail(View view) {
        if (mStore != null) {
            Intent intent = new Intent(ReserveStoreDetailActivity.this, StoreInfoActivity.class);
            // Passes the whole store record to the info screen.
            intent.putExtra("key_descroption", mStore);
            startActivity(intent);
        }
    }

    /**
     * Fills the detail area from a store record. A null record leaves every view untouched.
     */
    void init(Stores info) {
        if (info != null) {
            String summary = info.getSummary();
            if (TextUtils.isEmpty(summary)) {
                mSummary.setVisibility(View.GONE);
            } else {
                mSummary.setVisibility(View.VISIBLE);
                mSummary.setText(summary);
            }
            mAddress.setText(info.getAddr());
            // Office hours are inserted into a format string resource.
            mOfficeHours.setText(String.format(getString(R.string.office_hours), info.getOffice_hours()));
            // 下载图片
            List<Images> images = info.getImages();
            if (images != null) {
                int size = images.size();
                if (size > 0) {
                    // Only the first image is shown in the header; tapping it opens the picture
                    // screen with the full list.
                    mBitmapUtils.display(mStoreImage, images.get(0).getUrl());
                }
            }

            mAllCouponsList = info.getCoupons();
            mCouponsList = new ArrayList<CashCoupon>();
            // With more than two coupons, the first two are shown and the label counts the rest: 5
            // coupons shows 2 and the label gets 3. Two or fewer are shown in full with no more
            // row.
            if (mAllCouponsList.size() > 2) {
                for (int i = 0; i < 2; i++) {
                    mCouponsList.add(mAllCouponsList.get(i));
                }
                moreLayout.setVisibility(View.VISIBLE);
                moreItem.setText(String.format(getString(R.string.more_coupons), mAllCouponsList.size() - 2));
            } else {
                mCouponsList.addAll(mAllCouponsList);
                moreLayout.setVisibility(View.GONE);
            }
            // With no coupons, the whole coupon section and the more row are hidden and no adapter
            // is set.
            if (mAllCouponsList.size() > 0) {
                mCouponsLayout.setVisibility(View.VISIBLE);
                mCouponsAdapter = new CouponsListAdapter(this, mCouponsList);
                mCouponsListView.setAdapter(mCouponsAdapter);
            } else {
                mCouponsLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Fills mAllCouponsList with ten sample coupons, ids 0 to 9 and prices 1000 to 10000. It keeps
     * the first two as the visible list but sets no adapter.
     */
    void test() {
        mAllCouponsList = new ArrayList<CashCoupon>();

        for (int i = 0; i < 10; i++) {
            CashCoupon coupons = new CashCoupon();
            coupons.setId(i);
            coupons.setName((i + 1) + "000元保养代金券");
            coupons.setPrice((i + 1) * 1000);
            coupons.setSummary("不可叠加使用,每张订单只能使用一张...");

            mAllCouponsList.add(coupons);
        }

        mCouponsList = new ArrayList<CashCoupon>();
        if (mAllCouponsList.size() > 2) {
            for (int i = 0; i < 2; i++) {
                mCouponsList.add(mAllCouponsList.get(i));
            }
            moreLayout.setVisibility(View.VISIBLE);
            moreItem.setText("更多" + (mAllCouponsList.size() - 1) + "个代金券");
        } else {
            mCouponsList.addAll(mAllCouponsList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and session resume are reported here, paired with the end and pause calls in
        // onPause.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

}
