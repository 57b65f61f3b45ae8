/*
 * Shows a paged, pull-to-refresh list of grabbable coupons, filtered by city, coordinates, service
 * type and coupon type. Every load goes through loadDealsList, which builds a GET URL and fills
 * the shared mDealsList that GrabDealsAdapter draws; page 1 replaces the list and later pages
 * append to it. The isLoading flag allows one request at a time, while mCurrentPage and mHasMore
 * record how far paging has gone. Two drop-down popups change mService or mode and reload from
 * page 1, and every reload first re-reads city and coordinates from AppLoader. The show* helpers
 * switch which of the loading view, the list and the failure layout is visible.
 */
package com.lanmero.zsac.preferential;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.CouponsType;
import com.lanmero.zsac.http.resp.GrabDeals;
import com.lanmero.zsac.http.resp.Services;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.store.ServiceTypeAdapter;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own XListView listener for pull-to-refresh and load-more, and the item-click
 * listener for the deals list.
 */
public class GrabDealsActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    @ViewInject(R.id.tv_title_right)
    private TextView mCity;
    @ViewInject(R.id.deals_list)
    private XListView mListView;
    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;
    private GrabDealsAdapter mAdapter;
    /**
     * The adapter holds this same list object. Loads clear and append to it in place rather than
     * replace it, so the adapter keeps seeing the current data.
     */
    private List<CashCoupon> mDealsList = new ArrayList<CashCoupon>();
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    @ViewInject(R.id.tv_empty)
    private TextView mEmptyView;
    /**
     * Set after each successful load and read by setupListView to turn pull-to-load-more on or
     * off.
     */
    private boolean mHasMore = false;
    /**
     * True while a request is in flight; loadDealsList returns at once when it is set.
     */
    private boolean isLoading = false;
    /**
     * The last page that loaded successfully. onLoadMore asks for this value plus one.
     */
    private int mCurrentPage = 1;
    private double mLatitude;
    private double mLongitude;
    @ViewInject(R.id.menu_layout)
    private View mMenuLayout;
    @ViewInject(R.id.icon_coupons_type)
    private ImageView mIconCouponsType;
    @ViewInject(R.id.tv_coupons_type)
    private TextView mTvCouponsType;
    @ViewInject(R.id.tv_service_type)
    private TextView mTvServiceType;
    @ViewInject(R.id.icon_service_type)
    private ImageView mIconServiceType;

    private PopupWindow mServiceTypePopupWindow;
    private PopupWindow mCouponsTypePopupWindow;
    private View mCouponsTypePopView;
    private View mServiceTypePopView;
    private ListView mCouponsTypeList;
    private ListView mServiceTypeList;
    private ImageView mCloseServiceTypePopupWindow, mCloseCouponsTypePopupWindow;
    private CouponsTypeAdapter mCouponsTypeAdapter;
    private ServiceTypeAdapter mServiceTypeAdapter;
    private List<CouponsType> mCouponsTypes;
    private List<Services> mServiceTypes;
    // 默认当前选中“所有服务”
    private int mService = 0;
    /**
     * Coupon type id sent as the last URL argument, where 0 is the all-types entry. The coupon
     * popup copies the id in unchanged.
     */
    private int mode = 0;
    private String mServiceName;
    private String mCouponsName;
    /**
     * Page name reported to MobclickAgent in onResume and onPause.
     */
    private final String mPageName = "GrabDealsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_deals);
        ViewUtils.inject(this);
        showBackButton();
        setTitleText(R.string.grab_deals);
        // Shows the city label in the title bar. Tapping it only shows a toast, see
        // selectProvince.
        mCity.setVisibility(View.VISIBLE);
        mAdapter = new GrabDealsAdapter(this, mDealsList);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
        // The loading view stays up until a callback of the first request swaps it for the list or
        // the failure layout.
        showLoading();
        AppLoader app = AppLoader.getInstance();
        City city = app.getCity();
        mLatitude = app.getLatitude();
        mLongitude = app.getLongitude();
        // -1 means no city is set; loadDealsList turns it into an empty area parameter.
        int cityId = -1;
        if (city != null)
            cityId = city.getId();
        loadDealsList(1, Constants.PAGE_SIZE, cityId, mLatitude, mLongitude, mService, mode);
    }

    @OnClick(R.id.tv_title_right)
    public void selectProvince(View v) {
        ToastUtils.show(this, R.string.support_area);
    }

    private void loadDealsList(final int page, int limit, int area_code, double lat, double lng,
            long service, int mode) {
        // Calls made while a request is running are dropped, not queued, so the caller's page and
        // filters are lost. onCancelled, onSuccess and onFailure each clear the flag again.
        if (isLoading)
            return;
        HttpUtils http = new HttpUtils();
        final String url = UrlUtils.getUrl(
                "getActivitys",
                page,
                limit,
                -1 == area_code ? "" : String.valueOf(area_code),
                lat, lng, service, mode);

        // The flag is set only once the URL is built, just before sending, so the callbacks are
        // what release it.
        isLoading = true;
        http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCancelled() {
                        // Only a cancelled first page switches to the failure layout. A cancelled
                        // later page leaves the list as it is.
                        if (page == 1)
                            showLoadFailLayout();
                        isLoading = false;
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("getActivitys really data:" + responseInfo.result);
                        if (Parser.isSuccess(responseInfo)) {
                            // Every page shows the list: a refresh dropped while a later page
                            // loads has hidden it behind the loading view.
                            showListView();
                            GrabDeals data = Parser.toDataEntity(
                                    responseInfo, GrabDeals.class);
                            // Page 1 is a refresh or a filter change, so the old rows are dropped
                            // before the new ones are added.
                            if (page == 1)
                                mDealsList.clear();
                            // A null body or an empty page adds nothing, but the page still counts
                            // as loaded.
                            if (data != null && data.getList().size() > 0)
                                mDealsList.addAll(data.getList());
                            // Recorded only on success, so a failed load-more asks for the same
                            // page again next time.
                            mCurrentPage = page;
                            // Compares the rows held so far with the server total. With total_num
                            // 25, holding 20 rows leaves load-more on, and holding 25 turns it
                            // off. A null body also turns it off.
                            if (data != null && mDealsList.size() < data.getTotal_num())
                                mHasMore = true;
                            else
                                mHasMore = false;
                            setupListView();
                        } else {
                            // A failed first page has no list to fall back on. A failed later page
                            // keeps the rows already shown.
                            if (page == 1)
                                showLoadFailLayout();
                            else
                                showListView();
                            // The server's message is shown as a toast. setupListView is skipped
                            // on this path, so the header and footer spinners are stopped here.
                            RespEntity<String> entity = Parser.toRespEntity(responseInfo, String.class);
                            ToastUtils.show(GrabDealsActivity.this, entity.getMsg());
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The first page falls back to the failure layout with its reload button.
                        // Later pages keep the list and show the network error dialog.
                        if (page == 1) {
                            showLoadFailLayout();
                        } else {
                            showListView();
                            showNetworkErrorDialog();
                        }
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        isLoading = false;
                        Log.e("getActivitys", msg, error);
                    }
                });
    }

    @SuppressLint("SimpleDateFormat")
    protected void setupListView() {
        // Redraws the rows from mDealsList, which the success callback has just updated.
        mAdapter.notifyDataSetChanged();
        if (mHasMore)
            mListView.setPullLoadEnable(true);
        else
            mListView.setPullLoadEnable(false);
        // The text shown as the last refresh time is the local clock at the moment a page arrives.
        mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Both spinners are stopped, because this runs after either a pull-to-refresh or a
        // load-more.
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    private void showLoading() {
        mListView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showListView() {
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        // With the empty view attached, a successful load with no rows shows mEmptyView in place
        // of the list.
        mListView.setEmptyView(mEmptyView);
    }

    private void showLoadFailLayout() {
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_reload)
    public void reload(View v) {
        // onRefresh calls showLoading again, so this first call is redundant but harmless.
        showLoading();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        showLoading();
        AppLoader app = AppLoader.getInstance();
        City city = app.getCity();
        mLatitude = app.getLatitude();
        mLongitude = app.getLongitude();
        int cityId = -1;
        if (city != null) {
            cityId = city.getId();
        }
        // Always loads page 1, so paging starts over with the current filters and location.
        loadDealsList(1, Constants.PAGE_SIZE, cityId, mLatitude, mLongitude, mService, mode);
    }

    @Override
    public void onLoadMore() {
        AppLoader app = AppLoader.getInstance();
        City city = app.getCity();
        mLatitude = app.getLatitude();
        mLongitude = app.getLongitude();
        int cityId = -1;
        if (city != null) {
            cityId = city.getId();
        }
        // Asks for the page after the last one that loaded. The filters in mService and mode stay
        // as they are.
        loadDealsList(mCurrentPage + 1, Constants.PAGE_SIZE, cityId, mLatitude, mLongitude, mService, mode);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DealsDetailActivity.class);
        // The list's positions run one ahead of mDealsList indexes, so position 1 opens the first
        // deal.
        intent.putExtra("key_coupon_id", mDealsList.get(position - 1).getId());
        intent.putExtra("key_coupon_name", mDealsList.get(position - 1).getName());
        startActivity(intent);
    }

    @OnClick(R.id.btn_type)
    public void selectServiceType(View v) { // 选择服务类型
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The popup, its list and its close button are created once and reused. The settings and
        // listeners below are set again on every open.
        if (mServiceTypePopupWindow == null) {
            mServiceTypePopView = this.getLayoutInflater().inflate(R.layout.popup_select_type, null);
            mServiceTypePopupWindow = new PopupWindow(mServiceTypePopView, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            mServiceTypeList = mServiceTypePopView.findViewById(R.id.type_listview);
            mCloseServiceTypePopupWindow = mServiceTypePopView.findViewById(R.id.close);
        }
        // Focusable and outside-touchable together with a background drawable let a tap outside
        // the popup dismiss it.
        mServiceTypePopupWindow.setFocusable(true);
        mServiceTypePopupWindow.setOutsideTouchable(true);
        mServiceTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mServiceTypePopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        // The arrow points up while the popup is open. Both the close button and the dismiss
        // listener set it back to point down.
        mIconServiceType.setImageResource(R.drawable.up_10);
        mServiceTypePopupWindow.showAsDropDown(mMenuLayout, 0, 0);
        mCloseServiceTypePopupWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIconServiceType.setImageResource(R.drawable.down1);
                mServiceTypePopupWindow.dismiss();
            }
        });
        mServiceTypePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mIconServiceType.setImageResource(R.drawable.down1);
            }
        });
        // The list of service types is rebuilt on every open, with ids 0 to 5. The first entry
        // stands for all services.
        mServiceTypes = new ArrayList<Services>();
        Services mServiceAll = new Services();
        mServiceAll.setService_id(0);
        mServiceAll.setService_name("全部服务");
        Services mServiceMinor = new Services();
        mServiceMinor.setService_id(1);
        mServiceMinor.setService_name("小保养");
        Services mServiceMajor = new Services();
        mServiceMajor.setService_id(2);
        mServiceMajor.setService_name("大保养");
        Services mServiceWash = new Services();
        mServiceWash.setService_id(3);
        mServiceWash.setService_name("洗车");
        Services mBeauty = new Services();
        mBeauty.setService_id(4);
        mBeauty.setService_name("美容");
        Services mServiceServicing = new Services();
        mServiceServicing.setService_id(5);
        mServiceServicing.setService_name("维修");
        mServiceTypes.add(mServiceAll);
        mServiceTypes.add(mServiceMinor);
        mServiceTypes.add(mServiceMajor);
        mServiceTypes.add(mServiceWash);
        mServiceTypes.add(mBeauty);
        mServiceTypes.add(mServiceServicing);
        mServiceTypeAdapter = new ServiceTypeAdapter(this, mServiceTypes);
        mServiceTypeList.setAdapter(mServiceTypeAdapter);
        mServiceTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup dismisses first, then the choice is applied and page 1 reloads with
                // the new filter.
                if (mServiceTypes != null && mServiceTypes.size() > 0) {
                    mServiceTypePopupWindow.dismiss();
                    Services mServiceType = mServiceTypes.get(position);
                    // Turns the id into a flag. Id 1 gives 2<<0 = 2, id 3 gives 2<<2 = 8, and id 5
                    // gives 32. Id 0 gives a shift of -1, which Java masks to 31, and 2<<31
                    // overflows to 0, the same value as the default.
                    mService = 2 << (mServiceType.getService_id() - 1);
                    mServiceName = mServiceType.getService_name();
                    System.out.println("mService: " + mService);
                    mTvServiceType.setText(mServiceName);
                    mIconServiceType.setImageResource(R.drawable.down1);
                    showLoading();
                    AppLoader app = AppLoader.getInstance();
                    City city = app.getCity();
                    mLatitude = app.getLatitude();
                    mLongitude = app.getLongitude();
                    int cityId = -1;
                    if (city != null) {
                        cityId = city.getId();
                    }
                    // Page 1 with the new service flag and the current mode. The isLoading guard
                    // drops this reload if another request is still running.
                    loadDealsList(1, Constants.PAGE_SIZE, cityId, mLatitude, mLongitude, mService, mode);
                }
            }
        });
    }

    @OnClick(R.id.btn_coupons_type)
    public void selectCouponsType(View v) { // 选择优惠券类型
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        if (mCouponsTypePopupWindow == null) {
            mCouponsTypePopView = this.getLayoutInflater().inflate(R.layout.popup_select_type, null);
            mCouponsTypePopupWindow = new PopupWindow(mCouponsTypePopView, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            mCouponsTypeList= mCouponsTypePopView.findViewById(R.id.type_listview);
            mCloseCouponsTypePopupWindow = mCouponsTypePopView.findViewById(R.id.close);
        }
        mCouponsTypePopupWindow.setFocusable(true);
        mCouponsTypePopupWindow.setOutsideTouchable(true);
        mCouponsTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mCouponsTypePopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        mIconCouponsType.setImageResource(R.drawable.up_10);
        mCouponsTypePopupWindow.showAsDropDown(mMenuLayout, 0, 0);
        mCloseCouponsTypePopupWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIconCouponsType.setImageResource(R.drawable.down1);
                mCouponsTypePopupWindow.dismiss();
            }
        });
        mCouponsTypePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mIconCouponsType.setImageResource(R.drawable.down1);
            }
        });
        // Coupon types are rebuilt on every open with ids 0 to 2. The id is used as mode as it
        // stands.
        mCouponsTypes = new ArrayList<CouponsType>();
        CouponsType mCouponsTypeAll = new CouponsType();
        mCouponsTypeAll.setId(0);
        mCouponsTypeAll.setType("全部类型");
        CouponsType mCouponsTypeGeneral = new CouponsType();
        mCouponsTypeGeneral.setId(1);
        mCouponsTypeGeneral.setType("通用");
        CouponsType mCouponsTypeStore = new CouponsType();
        mCouponsTypeStore.setId(2);
        mCouponsTypeStore.setType("店铺");
        mCouponsTypes.add(mCouponsTypeAll);
        mCouponsTypes.add(mCouponsTypeGeneral);
        mCouponsTypes.add(mCouponsTypeStore);
        mCouponsTypeAdapter = new CouponsTypeAdapter(this, mCouponsTypes);
        mCouponsTypeList.setAdapter(mCouponsTypeAdapter);
        mCouponsTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCouponsTypes != null && mCouponsTypes.size() > 0) {
                    mCouponsTypePopupWindow.dismiss();
                    CouponsType mCouponsType = mCouponsTypes.get(position);
                    // Unlike the service filter, the coupon type id goes into the query without
                    // being shifted.
                    mode = mCouponsType.getId();
                    mCouponsName = mCouponsType.getType();
                    System.out.println("mode: " + mode);
                    mTvCouponsType.setText(mCouponsName);
                    mIconCouponsType.setImageResource(R.drawable.down1);
                    showLoading();
                    AppLoader app = AppLoader.getInstance();
                    City city = app.getCity();
                    mLatitude = app.getLatitude();
                    mLongitude = app.getLongitude();
                    int cityId = -1;
                    if (city != null) {
                        cityId = city.getId();
                    }
                    loadDealsList(1, Constants.PAGE_SIZE, cityId, mLatitude, mLongitude, mService, mode);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
        // Reloads page 1 whenever the activity comes back to the front, including right after
        // onCreate. If onCreate's request is still running, the isLoading guard drops this one.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

}
