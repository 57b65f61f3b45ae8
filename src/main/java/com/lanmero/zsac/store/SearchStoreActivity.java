/*
 * Searches for stores near the user's saved location by a typed keyword and lists them with name,
 * address, distance, rating and image. A keyboard search checks the text and location, then loads
 * page 1, while pull-to-refresh reloads page 1 and pull-up loads the next page, all through
 * loadNearStoreList. Each request takes a number from mLoadCount so only the latest reply changes
 * the screen, and isLoading keeps load-more requests from overlapping. Replies fill mStoreList,
 * which the inner adapter reads directly, and page-1 results switch the screen among loading,
 * list, empty and failure views. Tapping a store opens its detail screen by id.
 */
package com.lanmero.zsac.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.NearStoreList;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@ContentView(R.layout.activity_search_store)
public class SearchStoreActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Used as the analytics page name in onResume and onPause.
     */
    private static final String PAGE_NAME = SearchStoreActivity.class.getSimpleName();

    /** 搜索框 */
    @ViewInject(R.id.edit_search_text)
    private EditText mSearchEdit;
    /** 商家信息列表 */
    @ViewInject(R.id.listView_store)
    private XListView mStoreListView;

    /** 商家信息适配器 */
    private StoreListAdapter mAdapter;
    /** 商家信息列表 */
    private List<Stores> mStoreList = new ArrayList<Stores>();
    /** 有更多内容 */
    private boolean mHasMore = false;
    /** 获取数据标志位 */
    private boolean isLoading = false;
    /** Counts the requests sent; a reply to one that a newer request has replaced is dropped. */
    private int mLoadCount = 0;
    /** 当前页码 */
    private int mCurrentPage = 1;
    /** 搜索字符串 */
    private String mSearchText;
    
    /** 加载页面 */
    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;
    /** 加载失败布局 */
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    @ViewInject(R.id.tv_empty)
    private TextView mEmptyView;

    /** 当前的城市 */
    private City mCity;
    /** 当前地理位置纬度 */
    private double mLatitude;
    /** 当前地理位置经度 */
    private double mLongitude;
    /** 图片加载工具类 */
    private BitmapUtils mBitmapUtils;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields and binds the annotated click handlers. The view fields are
        // null until this runs, so it must come before their use below.
        ViewUtils.inject(this);
        
        // Store images are cached on disk under the image cache path, with the same default
        // picture shown while loading and after a failure.
        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        mBitmapUtils.configDiskCacheEnabled(true);
        
        // The adapter holds the same list object as mStoreList, so clearing or adding to
        // mStoreList followed by notifyDataSetChanged updates the rows.
        mAdapter = new StoreListAdapter(SearchStoreActivity.this, R.layout.store_list_item, mStoreList);
        mStoreListView.setAdapter(mAdapter);
        
        mStoreListView.setXListViewListener(this);
        
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Handles both the keyboard's search action and a hardware search key. Returning
                // true consumes the event, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
                    System.out.println("search action");
                    hideInputMethod();
                    
                    searchAction();
                    
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(PAGE_NAME);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(PAGE_NAME);
        MobclickAgent.onPause(this);
    }

    /** 搜索动作 */
    private void searchAction() {
        // City and coordinates are read fresh from AppLoader on every search, because the request
        // URL is built from these fields.
        AppLoader appLoader = AppLoader.getInstance();
        
        mCity = appLoader.getCity();
        mLatitude = appLoader.getLatitude();
        mLongitude = appLoader.getLongitude();
        
        String searchText = mSearchEdit.getText().toString().trim();
        
        // Checks run in order: empty text, then text equal to the last search, then missing
        // location. A latitude or longitude of exactly 0 counts as unknown, so the search is
        // refused rather than sent.
        if(TextUtils.isEmpty(searchText)){
            ToastUtils.show(SearchStoreActivity.this, R.string.search_text_not_empty);
        } else if (!TextUtils.isEmpty(mSearchText) && mSearchText.equals(searchText)) {
            ToastUtils.show(SearchStoreActivity.this, R.string.search_text_is_exists);
        } else if(mLatitude == 0 || mLongitude == 0 || mCity == null){
            ToastUtils.show(SearchStoreActivity.this, R.string.search_location_fail);
        } else {
            // mSearchText is stored before loading because the request URL reads it. A refused
            // search leaves the previous text in place.
            mSearchText = searchText;
            loadNearStoreList(1);
        }
    }

    /**
     * 依据当前城市、经纬度及分页信息加载周边商家列表
     * 
     * @param page
     *            下标从1开始
     */
    private void loadNearStoreList(final int page) {
        // Only one request runs at a time; a load more made while loading is dropped, not queued,
        // and page 1 (a search or refresh) is sent and replaces it. Every callback path of the
        // latest request clears the flag.
        if (!isLoading || page == 1) {
            // load keeps this request's number. Each callback compares it with mLoadCount and
            // ignores itself if a newer request has been sent.
            final int load = ++mLoadCount;
            isLoading = true;
            HttpUtils http = new HttpUtils();
            
            // Page, page size, city id, coordinates and mSearchText go into the URL, and the other
            // arguments are fixed.
            String url = UrlUtils.getUrl("getNearStores", "", 0, page, Constants.PAGE_SIZE, 
                    String.valueOf(mCity.getId()), mLatitude, mLongitude, 0, mSearchText, 0, 0, 1);
            
            http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    // Only page 1 swaps the list for the loading view, so a load more keeps the
                    // current rows on screen.
                    if (page == 1) {
                        showLoading();
                    }
                }

                @Override
                public void onCancelled() {
                    // A reply for a replaced request must not touch the flag or the views, since
                    // the newer request still owns them.
                    if (load != mLoadCount) {
                        return;
                    }
                    if (page == 1) {
                        showLoadFailLayout();
                    }
                    mStoreListView.stopRefresh();
                    mStoreListView.stopLoadMore();
                    isLoading = false;
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (load != mLoadCount) {
                        return;
                    }
                    System.out.println("getNearStores really data:" + responseInfo.result);
                    if (Parser.isSuccess(responseInfo)) {
                        if (page == 1) {
                            showListView();
                        }
                        
                        NearStoreList nearStoreList = Parser.toDataEntity(responseInfo, NearStoreList.class);
                        // mCurrentPage advances only on success, so a failed load more asks for
                        // the same page next time.
                        mCurrentPage = page;
                        // A first page replaces the rows, and later pages are appended.
                        if (page == 1) {
                            mStoreList.clear();
                        }
                        // After appending, the rows held are compared with total_num, the server's
                        // full count. For example, 20 of 25 enables pull-up loading and 25 of 25
                        // disables it.
                        mStoreList.addAll(nearStoreList.getList());
                        // 判断是否有更多数据
                        if (mStoreList.size() < nearStoreList.getTotal_num()) {
                            mHasMore = true;
                        } else {
                            mHasMore = false;
                        }
                        setupListView();
                    } else {
                        if (page == 1) {
                            showLoadFailLayout();
                        }
                        // On a server-side error, the reply's message is shown as a toast and the
                        // pull indicators are ended here, because setupListView is not reached.
                        RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                        ToastUtils.show(SearchStoreActivity.this, resp.getMsg());
                        mStoreListView.stopRefresh();
                        mStoreListView.stopLoadMore();
                    }
                    // Cleared on both branches so that the next refresh or load more can start.
                    isLoading = false;
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (load != mLoadCount) {
                        return;
                    }
                    if (page == 1) {
                        showLoadFailLayout();
                    } else {
                        // A failed later page keeps the existing rows visible and reports through
                        // a dialog instead of the failure layout.
                        showNetworkErrorDialog();
                    }
                    mStoreListView.stopRefresh();
                    mStoreListView.stopLoadMore();
                    Log.e("getNearStores", msg, error);
                    isLoading = false;
                }
            });
        }
    }
    
    @SuppressLint("SimpleDateFormat")
    private void setupListView() {
        // Redraws the rows from mStoreList, which the success branch has just changed.
        mAdapter.notifyDataSetChanged();
        if (mHasMore) {
            // 开放上拉加载更多功能
            mStoreListView.setPullLoadEnable(true);
        } else {
            // 关闭上拉加载更多功能
            mStoreListView.setPullLoadEnable(false);
        }
        // 设置刷新时间，以当前系统时间为准
        mStoreListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Ends the pull indicators, whichever gesture started this load.
        mStoreListView.stopRefresh();
        mStoreListView.stopLoadMore();
    }

    private void showLoading() {
        mStoreListView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showListView() {
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mStoreListView.setVisibility(View.VISIBLE);
        // When the adapter is empty, the list view shows mEmptyView instead, which is how a search
        // with no hits appears.
        mStoreListView.setEmptyView(mEmptyView);
    }
    
    private void showLoadFailLayout() {
        mLoadingView.setVisibility(View.GONE);
        mStoreListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }
    
    @OnClick(R.id.btn_cancel)
    public void cancelClick(View v) {
        finish();
    }
    
    /**
     * 重新加载按钮
     * 
     * @param v
     */
    @OnClick(R.id.btn_reload)
    public void reloadClick(View v) {
        // Clearing the last search text lets searchAction resend the same keyword, which the
        // repeat check would otherwise refuse.
        mSearchText = null;
        searchAction();
    }
    
    /**
     * 列表项点击事件
     * 
     * @param parent
     *            适配器视图对象
     * @param view
     *            被点击的视图对象
     * @param position
     *            显示在视图中的位置
     * @param id
     *            被点击的列表项行ID
     */
    @OnItemClick(R.id.listView_store)
    public void storeListOnItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(SearchStoreActivity.this, StoreDetailActivity.class);
        // Positions are offset by one: position 1 maps to the first entry of mStoreList.
        intent.putExtra("key_store_id", mStoreList.get(position - 1).getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Refresh skips searchAction's checks and reloads page 1 with the current mSearchText and
        // a freshly read location.
        AppLoader appLoader = AppLoader.getInstance();
        mCity = appLoader.getCity();
        mLatitude = appLoader.getLatitude();
        mLongitude = appLoader.getLongitude();
        loadNearStoreList(1);
    }

    @Override
    public void onLoadMore() {
        AppLoader appLoader = AppLoader.getInstance();
        mCity = appLoader.getCity();
        mLatitude = appLoader.getLatitude();
        mLongitude = appLoader.getLongitude();
        // Asks for the page after the last one loaded successfully.
        loadNearStoreList(mCurrentPage + 1);
    }
    
    /**
     * Reads the activity's store list directly and loads images through the activity's
     * mBitmapUtils.
     */
    class StoreListAdapter extends BaseAdapter {
        private int resource;

        private List<Stores> stores;

        private LayoutInflater inflater;

        public StoreListAdapter(Context context, int resource, List<Stores> stores) {
            this.resource = resource;
            this.stores = stores;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return stores == null ? 0 : stores.size();
        }

        @Override
        public Object getItem(int position) {
            return stores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Each bind looks up its views without a holder, and the position must lie within the
            // shared list.
            Stores store = (Stores) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(resource, null);
            }

            TextView storeNameView = convertView.findViewById(R.id.name);
            TextView addressView = convertView.findViewById(R.id.address);
            TextView distanceView = convertView.findViewById(R.id.distance);
            ImageView storeImgView = convertView.findViewById(R.id.store_image);
            RatingBar star = convertView.findViewById(R.id.star);

            storeNameView.setText(store.getName());
            addressView.setText(store.getAddr());
            double distance = store.getDistance();
            // Distance is divided by 1000 and shown with two decimals, so 1234 becomes 1.23
            // followed by "km". A distance of 0 sets no text.
            if (distance != 0) {
                distanceView.setText(new StringBuilder(String.format("%.2f", distance / 1000)).append("km").toString());
            }
            
            double grade = store.getGrade();
            // The grade is rounded to two decimals and then halved for the rating bar, e.g. 8.5
            // becomes 4.25 stars. The string is written with a dot in every locale, so
            // Double.valueOf can parse it back.
            DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
            String stringGrade = df.format(grade);
            star.setRating((float) (Double.valueOf(stringGrade)/2));
            
            // Loads the store icon into the row, showing the default picture configured in
            // onCreate while loading or on failure.
            mBitmapUtils.display(storeImgView, store.getIcon());
            return convertView;
        }
    }
}
