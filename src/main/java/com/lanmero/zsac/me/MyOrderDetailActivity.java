/*
 * Shows the details of one appointment. onCreate reads the order id from the intent and
 * loadOrderDetail fetches that order for the current user. Three show helpers switch between the
 * loading, failure and content panels. A successful response is stored in mOrderInfo and drawn by
 * setupViews, which also keeps the store and service id that the dial and go-to-store click
 * handlers read later. Product detail HTML is drawn through mImageGetter, which serves images from
 * a local cache, downloads any that are missing and draws the detail again once a download
 * finishes.
 */
package com.lanmero.zsac.me;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.lanmero.zsac.http.dl.DownloadManager;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.store.StoreDetailActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 预约详情
 * */
@ContentView(R.layout.activity_my_order_detail)
public class MyOrderDetailActivity extends BaseActivity {
	
	/**
	 * Wraps the order content. It, mLoadingView and mLoadFailLayout are toggled together, and each
	 * show helper leaves exactly one of the three visible.
	 */
	@ViewInject(R.id.layout_content)
	private LinearLayout mContentLayout;
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	
	@ViewInject(R.id.tv_carModel)
	private TextView mCarModelView;
	
	@ViewInject(R.id.tv_orderTime)
	private TextView mOrderTimeView;
	
	@ViewInject(R.id.tv_status)
	private TextView mStatusView;
	
	@ViewInject(R.id.store_layout)
	private LinearLayout mStoreLayout;
	
	@ViewInject(R.id.store_info_layout)
	private LinearLayout mStoreInfo;
	
	@ViewInject(R.id.product_layout)
	private LinearLayout mProductLayout;

	/**
	 * The same string goes to onPageStart in onResume and to onPageEnd in onPause, so the two
	 * calls pair up.
	 */
	private final String mPageName = "MyOrderDetailActivity";
	
	@ViewInject(R.id.tv_name)
	private TextView mTvName;
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;
	@ViewInject(R.id.tv_address)
	private TextView mTvAddress;
	@ViewInject(R.id.tv_productName)
	private TextView mTvProductName;
	@ViewInject(R.id.tv_productDetail)
	private TextView mTvProductDetail;
	@ViewInject(R.id.tv_time)
	private TextView mTvTime;
	
	private User mUser;
	
	/**
	 * Set by setupViews. It is null until an order has loaded, and also when the order has no
	 * store; in that case tell does nothing.
	 */
	private Stores mStore;
	/**
	 * Service id taken from the loaded order and forwarded to the store screen by goStore. It
	 * stays 0 until a load succeeds.
	 */
	private long mServiceid;

	private int mOrderId;              // 预约ID
	private MyOrderInfo mOrderInfo;    // 预约详情

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills every @ViewInject field, so it must run before any view field is used below.
		ViewUtils.inject(this);
		
		setTitleText(R.string.appointment_info);
		showBackButton();
		
        // 0 is both the default for a missing extra and the value treated as an invalid id.
        mOrderId = getIntent().getIntExtra("key_order_id", 0);
        if (mOrderId == 0) {
        	ToastUtils.show(this, R.string.order_id_is_empty);
        	finish();
        }

        // The uid of this user is part of the request URL built in loadOrderDetail.
        mUser = AppLoader.getInstance().getCurrentUser();
		loadOrderDetail();
	}

	/**
	 * Builds the getOrder URL from the user uid and the order id, then sends a GET with the base
	 * params. A new client is created on each call, including calls from the reload button.
	 */
	private void loadOrderDetail() {
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("getOrder",mUser.getUid(), mOrderId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				showLoadingView();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A response that parses as unsuccessful is handled like a network failure: only
				// the fail panel with its reload button is shown.
				if (Parser.isSuccess(responseInfo)) {
					System.out.println(responseInfo.result);
					showContentView();

					// Kept in a field so the image download callback in mImageGetter can draw the
					// product detail again later.
					mOrderInfo = Parser.toDataEntity(responseInfo, MyOrderInfo.class);
					setupViews(mOrderInfo);

				} else {
					showLoadFailView();
				}
			}
			@Override
			public void onCancelled() {
				showLoadFailView();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				showLoadFailView();
				Log.e("getMyOrder", msg, error);
			}
		});
	}

	private void setupViews(MyOrderInfo orderInfo) {
		mCarModelView.setText(orderInfo.getCar_name());
		mOrderTimeView.setText(orderInfo.getOrder_date()+" "+orderInfo.getOrder_time());

		mStore = orderInfo.getStore();
		mServiceid = orderInfo.getService();
		if (mStore == null) {
			mStoreLayout.setVisibility(View.GONE);
		} else {
			mStoreLayout.setVisibility(View.VISIBLE);
			mTvName.setText(mStore.getName());
			mTvAddress.setText(mStore.getAddr());
			double distance = mStore.getDistance();
			// Only positive distances are shown. The value is divided by 1000 and printed with two
			// decimals plus "km", so 2345 becomes "2.35km". For 0 or less, the distance view keeps
			// whatever visibility it had.
			if (distance > 0) {
				distance = distance / 1000;
				mTvDistance.setVisibility(View.VISIBLE);
				mTvDistance.setText(String.format("%.2f", distance) + "km");
			}
		}

		Products products = orderInfo.getProduct();
		if (products == null) {
			mProductLayout.setVisibility(View.GONE);
		} else {
			mProductLayout.setVisibility(View.VISIBLE);
			mTvProductName.setText(products.getName());
			// The detail is HTML. Its images come from mImageGetter, which may return null on the
			// first pass and trigger a second pass after downloading.
			mTvProductDetail.setText(Html.fromHtml(products.getDetail(),mImageGetter, null));
		}
		// The creation time is shown by default; the finished codes further down replace it with
		// the finish time.
		mTvTime.setText(String.format(getString(R.string.create_time), orderInfo.getCreate_time()));
		// Codes 21 and 40 show the same label, and a code not listed here leaves the status view
		// unchanged.
		switch (orderInfo.getStatus()) {
		case 10://未支付
			mStatusView.setText(R.string.to_paid);
			break;
		case 11://支付失败
			mStatusView.setText(R.string.pay_failure);
			break;
		case 20://待审核
			mStatusView.setText(R.string.verifying);
			break;
		case 21://审核成功，待执行
			mStatusView.setText(R.string.forservice);
			break;
		case 40://执行中
			mStatusView.setText(R.string.forservice);
			break;
		case 42://未坚定
		case 52://未评价
		case 90://评价成功
			mTvTime.setText(String.format(getString(R.string.finish_time), orderInfo.getFinish_time()));
			mStatusView.setText(R.string.ended);
			break;	
		case 92://小陌未评论	
			mStatusView.setText(R.string.not_review);
			break;	
		case 93://小陌取消	
		case 94://客户取消	
			mStatusView.setText(R.string.order_cancel);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps an image source to a cache file named after the text that follows its last "/", e.g.
	 * "img/p1.png" gives IMG_CACHE_PATH + "p1.png", so sources ending in the same name share one
	 * file. A cached file is decoded and sized to its intrinsic bounds. Otherwise null is
	 * returned, the image stays blank, and a download is queued.
	 */
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			String fileName = source
					.substring(source.lastIndexOf("/") + 1, source.length());
			String imagePath = Constants.IMG_CACHE_PATH + fileName;
			Drawable drawable = null;
			
			Log.i("DEBUG",imagePath + "");
			Log.i("DEBUG",source + "");
			File file = new File(imagePath);
			if (file.exists()) {
				Log.i("DEBUG",imagePath + "  eixts");
				drawable = Drawable.createFromPath(imagePath);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			} else {
				Log.i("DEBUG",imagePath + " Do not eixts");
				DownloadManager downloadManager = new DownloadManager(MyOrderDetailActivity.this);
				try {
					// Once the file is saved, setting the detail text again calls this getter,
					// which now finds the cached file. Each missing image causes its own redraw of
					// the whole detail.
					downloadManager.addNewDownload(source, Constants.IMG_CACHE_PATH + fileName , fileName, false, false, new RequestCallBack<File>(){
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							if (mOrderInfo != null) {
								Products products = mOrderInfo.getProduct();
								if (products != null) {
									mTvProductDetail.setText(Html.fromHtml(products.getDetail(), mImageGetter, null));
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			return drawable;
		}
	};
		
	
	@OnClick(R.id.store_tell)
	public void tell(View view) {
		if ( mStore != null ) {
			Uri uri = Uri.parse("tel:"+mStore.getTel());
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.layout_goto_store)
	public void goStore(View view) {
		// Read again so the car list reflects the user who is logged in now.
		mUser = AppLoader.getInstance().getCurrentUser();
		Car car = null;
		if (mUser != null) {
			List<Car> cars = mUser.getCars();
			if (cars != null && cars.size() > 0) {
				// Prefers the first car whose isDefault flag is 1. If no car is flagged, the first
				// car in the list is used.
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
		
		// With no car at all, the store screen is not opened.
		if (car != null) {
			Intent intent = new Intent(MyOrderDetailActivity.this, StoreDetailActivity.class);
			intent.putExtra("key_store_id", mStore.getId());
			intent.putExtra("key_car", car);
			intent.putExtra("key_service", mServiceid);
			startActivity(intent);
		}
	}
	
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
	
	@OnClick(R.id.btn_reload)
	public void reloadClick(View view) {
		// Retry from the fail panel; onStart in loadOrderDetail brings the loading panel back.
		loadOrderDetail();
	}
	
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



}
