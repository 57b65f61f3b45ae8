/*
 * Shows one of the user's cash coupons. onCreate reads the coupon id from the launching Intent,
 * and loadCouponDetail fetches that coupon for the current user. On a parsed success, init fills
 * the price, status, store, validity, car-model and HTML detail views. The three show* methods
 * switch the screen between loading, failure and content, and the reload button repeats the
 * request. Images in the detail HTML come from a local cache through mImageGetter, which queues a
 * download for a missing file and re-renders the detail when the file arrives. onScroll keeps a
 * copy of the price bar pinned at the top once the original scrolls past it.
 */
package com.lanmero.zsac.me;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.dl.DownloadManager;
import com.lanmero.zsac.http.resp.Cars;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.store.StoreDetailActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LayoutScrollView;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

@ContentView(R.layout.activity_my_cash_coupon_detail)
public class MyCashCouponDetailActivity extends BaseActivity implements LayoutScrollView.OnScrollListener {

    /**
     * Read from AppLoader in onCreate, and its uid is part of the detail URL. goStore reads the
     * current user again at click time.
     */
    private User mUser;

    @ViewInject(R.id.scrollView)
    private LayoutScrollView mContentLayout;
    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;

    @ViewInject(R.id.price)
    private TextView mPrice;
    @ViewInject(R.id.cashname)
    private TextView mCashName;
    @ViewInject(R.id.original_price)
    private TextView mOriginPrice;
    @ViewInject(R.id.number)
    private TextView mNumber;
    @ViewInject(R.id.endstatue)
    private TextView mEndStatue;
    @ViewInject(R.id.store_layout)
    private LinearLayout mStorelayout;
    @ViewInject(R.id.tv_name)
    private TextView mTvStoreName;

    @ViewInject(R.id.tell)
    private ImageView mTell;
    @ViewInject(R.id.tv_address)
    private TextView mTvAddress;

    @ViewInject(R.id.tv_distance)
    private TextView mTvDistance;

    @ViewInject(R.id.tv_validity)
    private TextView mTvValidity;

    @ViewInject(R.id.tv_detail)
    private TextView mTvDetail;

    @ViewInject(R.id.tv_models)
    private TextView mTvModels;

    @ViewInject(R.id.grab_layout)
    private RelativeLayout mGrabLayout;

    @ViewInject(R.id.top_grab_layout)
    private RelativeLayout mTopGrablayout;

    @ViewInject(R.id.top_price)
    private TextView mTopPrice;

    @ViewInject(R.id.top_cashname)
    private TextView mTopCashname;

    @ViewInject(R.id.top_original_price)
    private TextView mTopOriginalPrice;
    /**
     * Comes from the "key_coupon_id" extra. 0 is the default when the extra is absent and is
     * treated as a missing id.
     */
    private int mCouponId;
    /**
     * Stays null until a successful response is parsed. tell and the image download callback check
     * it before use.
     */
    private CashCoupon mCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setTitleText(R.string.coupons_detail);
        showBackButton();

        mUser = AppLoader.getInstance().getCurrentUser();

        mCouponId = getIntent().getIntExtra("key_coupon_id", 0);
        if (mCouponId == 0) {
            ToastUtils.show(this, R.string.coupon_id_is_empty);
            finish();
        }

        // Listening to every global layout pass re-runs onScroll with the current offset. The
        // pinned bar is therefore placed again after layout moves the views, not only when the
        // user scrolls.
        mContentLayout.setOnScrollListener(this);
        findViewById(R.id.coupons_detail_parent).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        onScroll(mContentLayout.getScrollY());
                    }
                });

        loadCouponDetail();
    }

    // 获取折扣券详情
    private void loadCouponDetail() {
        // Each call builds a new client. onStart shows the spinner, and cancel or failure show the
        // retry layout. Success ends in the content view only when both the status check and the
        // parse succeed.
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                UrlUtils.getUrl("getMyCoupon", mUser.getUid(), mCouponId),
                ParamUtils.getBaseRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        showLoadingView();
                    }

                    @Override
                    public void onCancelled() {
                        showLoadFailView();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        if (Parser.isSuccess(responseInfo)) {
                            showContentView();
                            mCoupon = Parser.toDataEntity(responseInfo,
                                    CashCoupon.class);
                            if (mCoupon != null) {
                                init();
                            } else {
                                // A success status whose body does not parse as a coupon is
                                // handled like a server error. The message from the generic
                                // response wrapper is toasted and the failure layout replaces the
                                // content that was just shown.
                                RespEntity<String> resp = Parser
                                        .toRespEntity(responseInfo,
                                                String.class);
                                ToastUtils.show(MyCashCouponDetailActivity.this,
                                        resp.getMsg());
                                showLoadFailView();
                            }
                        } else {
                            RespEntity<String> resp = Parser.toRespEntity(
                                    responseInfo, String.class);
                            ToastUtils.show(MyCashCouponDetailActivity.this,
                                    resp.getMsg());
                            showLoadFailView();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        showLoadFailView();
                        Log.e("getMyCoupon", msg, error);
                    }
                });
    }

    private void init() {
        // The in-content bar and the pinned top copy get the same price and name, so they look
        // identical when the copy covers the original.
        String price = "￥" + String.valueOf(mCoupon.getPrice());
        mPrice.setText(price);
        mTopPrice.setText(price);
        mCashName.setText(mCoupon.getName());
        mTopCashname.setText(mCoupon.getName());
        // The struck-through original price appears only when it is positive. The strike-through
        // flag is added to the paint's other flags, such as anti-aliasing.
        if (mCoupon.getOriginal_price() > 0) {
            String originalPrice = "￥"
                    + String.valueOf(mCoupon.getOriginal_price());
            mOriginPrice.setText(originalPrice);
            mOriginPrice.getPaint().setFlags(mOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            mTopOriginalPrice.setText(originalPrice);
            mTopOriginalPrice.getPaint().setFlags(mTopOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        mNumber.setText(mCoupon.getNo());
        String endstatue = "";
        // Status 0 maps to unused, 1 to used and 2 to expired. Any other value leaves the label
        // empty.
        if (mCoupon.getStatus() == 0) {
            endstatue = "未使用";
        } else if (mCoupon.getStatus() == 1) {
            endstatue = "已使用";
        } else if (mCoupon.getStatus() == 2) {
            endstatue = "已过期";
        }
        mEndStatue.setText(endstatue);

        mTvStoreName.setText(mCoupon.getStore_name());
        // The store block shows only when the coupon names a store id above 0 and carries a store
        // list. Address and distance come from the list entry whose id matches, and the loop stops
        // at the first match.
        if (mCoupon.getStore_id() > 0 && mCoupon.getStores() != null) {
            mStorelayout.setVisibility(View.VISIBLE);
            List<Stores> stores = mCoupon.getStores();
            for (Stores store : stores) {
                if (mCoupon.getStore_id() == store.getId()) {
                    mTvAddress.setText(store.getAddr());
                    // 计算距离
                    AppLoader app = AppLoader.getInstance();
                    double lat = app.getLatitude();
                    double lng = app.getLongitude();
                    // A latitude or longitude of exactly 0 is taken as no known position, and the
                    // distance label then stays in its layout default state.
                    if (lat != 0 && lng != 0) {
                        LatLng start = new LatLng(lat, lng);
                        double storeLat = store.getLat();
                        double storeLng = store.getLng();
                        LatLng end = new LatLng(storeLat, storeLng);
                        double dis = DistanceUtil.getDistance(start, end);
                        if (dis > 0) {
                            // The distance is divided by 1000 to get kilometres, so 2500 becomes
                            // 2.5 and is shown as "2.50km". A distance of 0 leaves the label
                            // untouched.
                            dis = dis / 1000;
                            mTvDistance.setVisibility(View.VISIBLE);
                            mTvDistance.setText(String.valueOf(String.format(
                                    "%.2f", dis)) + "km");
                        }
                    }
                    break;
                }
            }
        } else {
            mStorelayout.setVisibility(View.GONE);
        }

        // Start and end times are shown as the server sent them, joined by the Chinese word for
        // "to".
        mTvValidity.setText(String.valueOf(mCoupon.getStart_time())
                + "至"
                + mCoupon.getEnd_time());

        String detail = mCoupon.getContent();
        List<Cars> cars = mCoupon.getCars();
        StringBuffer sb = new StringBuffer();
        // Names are joined with " , " and the last two characters are then cut. Cars A and B give
        // "A , B , " and then "A , B ". An empty list shows the all-models text instead.
        for (int i = 0; i < cars.size(); i++) {
            sb.append(cars.get(i).getName());
            sb.append(" , ");
        }
        if (TextUtils.isEmpty(sb)) {
            sb.append("所有车型");
            mTvModels.setText(sb);
        } else {
            String temp = sb.toString();
            String s = temp.substring(0, temp.length() - 2);
            mTvModels.setText(s);
        }

        if (!TextUtils.isEmpty(detail)) {
            // While building the text, Html.fromHtml asks mImageGetter for a drawable for each img
            // source.
            mTvDetail.setText(Html.fromHtml(detail, mImageGetter, null));
        }
    }

    // 加载html中的图片
    final Html.ImageGetter mImageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;

            // The cache file name is the text after the last '/'. An image URL ending in /a.png
            // maps to IMG_CACHE_PATH plus a.png, so sources with the same file name share one
            // cached file.
            String fileName = source.substring(source.lastIndexOf("/") + 1,
                    source.length());
            String imageLocalPath = Constants.IMG_CACHE_PATH + fileName;
            Log.i("DEBUG", imageLocalPath + "");
            Log.i("DEBUG", source + "");
            File f = new File(imageLocalPath);
            if (f.exists()) {
                Log.i("DEBUG", imageLocalPath + "  eixts");
                // createFromPath returns null for an unreadable or partial file; Html then shows
                // its own placeholder.
                drawable = Drawable.createFromPath(imageLocalPath);
                // 设置显示的图片大小
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                }
            } else {
                Log.i("DEBUG", imageLocalPath + " Do not eixts");
                // For a missing file the getter returns null now, and Html shows a placeholder. It
                // also queues a download to the same cache path, with no rename and no resume.
                DownloadManager manager = new DownloadManager(
                        MyCashCouponDetailActivity.this);
                String fileTarget = Constants.IMG_CACHE_PATH + fileName;
                try {
                    // 下载完成后重新渲染详情
                    manager.addNewDownload(source,
                            fileTarget,// 文件保存的路径
                            fileName,// 文件名
                            false, // 文件重命名
                            false,// 断点续传
                            new RequestCallBack<File>() {

                                @Override
                                public void onSuccess(
                                        ResponseInfo<File> responseInfo) {

                                    // On completion the whole detail is rebuilt from mCoupon,
                                    // which calls this getter again for every image. The
                                    // downloaded image is now found on disk, and any image still
                                    // missing goes through this download branch again.
                                    if (mCoupon != null) {
                                        String detail = mCoupon.getContent();
                                        if (!TextUtils.isEmpty(detail)) {
                                            mTvDetail.setText(Html.fromHtml(
                                                    detail, mImageGetter,
                                                    null));
                                        }
                                    }

                                }

                                // A failed download leaves the placeholder. The image is tried
                                // again only the next time the detail is rendered.
                                @Override
                                public void onFailure(HttpException error,
                                        String msg) {

                                }
                            });
                } catch (DbException e) {
                    // The DbException from addNewDownload is only printed, so that image keeps its
                    // placeholder.
                    e.printStackTrace();
                }
            }

            return drawable;
        }
    };

    // 前往商家
    @OnClick(R.id.store_layout)
    public void goStore(View v) {

        // The car passed on is the user's default (isDefault equal to 1), or else the first car.
        // With no user or no cars, nothing is opened.
        Car car = null;
        mUser = AppLoader.getInstance().getCurrentUser();
        if (mUser != null) {
            List<Car> cars = mUser.getCars();
            if (cars != null && cars.size() > 0) {
                for (int i = 0; i < cars.size(); i++) {
                    Car candidate = cars.get(i);
                    if (candidate.getIsDefault() == 1) {
                        car = candidate;
                        break;
                    }
                }
                if (car == null && cars.size() > 0) {
                    car = cars.get(0);
                }
            }
        }

        if (car != null) {
            Intent it = new Intent(this, StoreDetailActivity.class);
            // StoreDetailActivity receives the coupon's store id and its service_power value along
            // with the chosen car.
            it.putExtra("key_store_id", mCoupon.getStore_id());
            it.putExtra("key_car", car);
            it.putExtra("key_service", mCoupon.getService_power());
            startActivity(it);
        }

    }

    // 拨打电话
    @OnClick(R.id.tell)
    public void tell(View v) {
        if (mCoupon != null) {
            List<Stores> stores = mCoupon.getStores();
            // The phone number comes from the store entry matching the coupon's store id.
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            for (Stores store : stores) {
                if (mCoupon.getStore_id() == store.getId()) {
                    String tell = store.getTel();
                    if (!TextUtils.isEmpty(tell)) {
                        Uri uri = Uri.parse("tel:" + tell);

                        Intent it = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(it);
                    }
                    break;
                }
            }
        }

    }

    /**
     * After each of these three methods, exactly one of the content, the spinner and the failure
     * layout is visible.
     */
    private void showLoadingView() {
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailLayout.setVisibility(View.GONE);
    }

    private void showLoadFailView() {
        mContentLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    private void showContentView() {
        mContentLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
    }

    @OnClick(R.id.reload)
    public void reloadClick(View v) {
        // Repeats the full request, which passes through the loading state again.
        loadCouponDetail();
    }

    /**
     * Page name reported by onPageStart in onResume and by onPageEnd in onPause.
     */
    private final String mPageName = "MyCashCouponDetailActivity";

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onScroll(int scrollY) {
        // headerHeight is the in-content offset of the original bar. Taking the max with scrollY
        // keeps the pinned copy lined up with the original until it would scroll off, and pinned
        // to the visible top after that.
        int headerHeight = mGrabLayout.getTop();

        // 悬浮栏在滚动超过原位置后固定在顶部
        int topPadding = scrollY;
        // With the original bar at 300 px, scrollY 100 gives 300, so the copy sits over the
        // original. scrollY 450 gives 450, so the copy stays at the visible top.
        topPadding = Math.max(topPadding, headerHeight);
        // layout() moves the view directly, and a later layout pass can put it back. The global
        // layout listener in onCreate reapplies the offset after each such pass.
        mTopGrablayout.layout(0, topPadding,
                mTopGrablayout.getWidth(), (topPadding
                        + mTopGrablayout.getHeight()));

    }
}
