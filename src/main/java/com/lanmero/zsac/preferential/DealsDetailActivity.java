/*
 * Shows one cash coupon, chosen by the id passed in the launching intent, and lets a logged-in
 * user claim it. onCreate starts loadDealsDetail, whose callback switches between the loading,
 * failure and detail layouts and passes the parsed CashCoupon to init. init fills the views and
 * sets the grab buttons from the remaining stock, the claim time window and the per-user limit.
 * Each action is wired to two buttons, one in the content and a copy that onScroll pins to the top
 * of the scroll view. grab posts a claim and then updates counters that init copied into fields,
 * while images in the HTML description come from a disk folder filled on demand.
 */
package com.lanmero.zsac.preferential;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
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
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.dl.DownloadManager;
import com.lanmero.zsac.http.resp.Cars;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.MyCashCouponListActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.store.StoreDetailActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.lanmero.zsac.widget.LayoutScrollView;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DealsDetailActivity extends BaseActivity implements LayoutScrollView.OnScrollListener{
	
	/**当前页面名称*/
	private final String mPageName = "DealsDetailActivity";
	
	/**网络加载失败的布局*/
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	
	/**数据为空时显示的View*/
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	
	/** 加载中 */
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	/**
	 * Created in onCreate only after the detail request is sent, yet init uses it for the head
	 * picture, so it must exist before a successful response is handled.
	 */
	private BitmapUtils mBitmapUtils;
	
	/**
	 * Read from the intent extra, and 0 when the extra is absent; kept so that reload repeats the
	 * same request.
	 */
	private int mCouponsId;
	
	/**
	 * Read once in onCreate from AppLoader and placed into the detail URL together with the coupon
	 * id and user id.
	 */
	private double mLatitude;
	private double mLongitude;
	
	@ViewInject(R.id.image)
	private ImageView mImage;
	
	@ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;
	
	@ViewInject(R.id.num)
	private TextView mNum;
	
	@ViewInject(R.id.tv_name)
	private TextView mTvName;
	
	@ViewInject(R.id.tv_models)
	private TextView mTvModels;
	
	@ViewInject(R.id.tv_address)
	private TextView mTvAddress;
	
	@ViewInject(R.id.tv_validity)
	private TextView mTvValidity;
	
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;
	
	@ViewInject(R.id.price)
	private TextView mPrice;
	
	@ViewInject(R.id.top_price)
	private TextView mTopPrice;
	
	@ViewInject(R.id.original_price)
	private TextView mOriginalPrice;
	
	@ViewInject(R.id.top_original_price)
	private TextView mTopOriginalPrice;
	
	@ViewInject(R.id.top_grab)
	private Button mTopGrab;
	
	@ViewInject(R.id.grab)
	private Button mGrab;
	
	@ViewInject(R.id.top_robed)
	private Button mTopRobed;
	
	@ViewInject(R.id.robed)
	private Button mRobed;

	@ViewInject(R.id.name)
	private TextView mName;
	
	@ViewInject(R.id.tv_detail)
	private TextView mTvDetail;
	
	/**
	 * Null until the first successful load, so click handlers that read it depend on the detail
	 * having arrived.
	 */
	private CashCoupon mDetail;
	
	@ViewInject(R.id.end_time)
	private TextView mEndTime;
	
	@ViewInject(R.id.store_layout)
	private LinearLayout mStoreLayout;
	
	/**
	 * Shown while a claim request is in flight; the cancel, success and failure callbacks each
	 * dismiss it.
	 */
	private ProgressDialog mPrgDialog;
	
	@ViewInject(R.id.grab_layout)
	private RelativeLayout mGrabLayout;
	
	@ViewInject(R.id.top_grab_layout)
	private LinearLayout mTopGrabLayout;
	
	/**
	 * Remaining stock, published minus claimed, copied by init; grab lowers it after each
	 * successful claim instead of reloading the detail.
	 */
	private int mLastNum;
	
	/**
	 * Number of coupons this user already holds, copied by init and raised by one in grab after
	 * each successful claim.
	 */
	private int mUserReceiveNum;
	
	/**
	 * Per-user claim cap from the detail; 0 means no cap, both in init and in grab.
	 */
	private int mGetNumLimit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deals_detail);
		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(R.string.detail);
		
		mCouponsId = getIntent().getIntExtra("key_coupon_id", 0);
		
		AppLoader loader = AppLoader.getInstance();
		mLatitude = loader.getLatitude();
		mLongitude = loader.getLongitude();
		
		loadDealsDetail(mCouponsId);
		
		mPrgDialog = new CustomProgressDialog(this);
		
		// The loading and failure placeholders are the same drawable, and the cache is rooted at
		// Constants.IMG_CACHE_PATH, the same folder that mImageGetter reads.
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_index);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_index);
		mBitmapUtils.configDiskCacheEnabled(true);
		
		mScrollView.setOnScrollListener(this);
		
		View layout = findViewById(R.id.parent_layout);
		
		ViewTreeObserver vto = layout.getViewTreeObserver();
		// Runs the pinning logic again after every layout pass, because a relayout of the parent
		// puts the top grab bar back at its layout position and undoes the manual layout() call in
		// onScroll.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				onScroll(mScrollView.getScrollY());
				System.out.println(mScrollView.getScrollY());
			}
		});
	}
	
	@OnClick(R.id.tel)
	public void tell(View view) {
		
		// Dials the store in the coupon's list whose id matches the coupon's store id. It is a
		// no-op before the detail has loaded, when the list is null or when nothing matches.
		List<Stores> stores = mDetail == null ? null : mDetail.getStores();
		if (stores != null) {
			
			for (int i = 0; i < stores.size(); i++) {
				
				Stores store = stores.get(i);
				int storeId = store.getId();
				int couponStoreId = mDetail.getStore_id();
				
				if (couponStoreId == storeId) {
					
					Uri uri = Uri.parse("tel:" + store.getTel());
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				}
			}
		}
	}
	
	@OnClick(R.id.tv_name)
	public void jump2Store(View view) {
		
		// Opens the coupon's own store by id, once the detail has loaded; mDetail is null before
		// that.
		if (mDetail == null) {
			return;
		}
		Intent intent = new Intent(this, StoreDetailActivity.class);
		int storeId = mDetail.getStore_id();
		intent.putExtra("key_store_id", storeId);
		startActivity(intent);
	}
	
	private void loadDealsDetail(int couponId) {
		
		HttpUtils http = new HttpUtils();
		
		// A stored id of 0 is treated as not logged in by grab, but here it is sent as-is, so the
		// detail is requested even without a login.
		int userId = PreferenceUtils.getInt("key_user_id");
		
		String url = UrlUtils.getUrl("getStoreCoupon", couponId, mLatitude, mLongitude, userId);
		
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				
				showLoading();
			}
			
			@Override
			public void onCancelled() {
				
				showLoadFailLayout();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				System.out.println("getStoreCoupon really data:" + responseInfo.result);
				
				// Only a response that Parser reports as successful becomes a CashCoupon;
				// otherwise the message from the generic envelope is toasted over the failure
				// layout.
				if (Parser.isSuccess(responseInfo)) {
					
					showDetailView();
					
					// mDetail must be assigned before init runs, because init reads the stock and
					// limit counters from this field rather than from its parameter.
					mDetail = Parser.toDataEntity(responseInfo, CashCoupon.class);
					
					init(mDetail);
				} else {
					
					showLoadFailLayout();
					
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(DealsDetailActivity.this, resp.getMsg());
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
				// A network failure shows both the retry layout and the shared error dialog, while
				// a cancellation shows only the layout.
				showLoadFailLayout();
				showNetworkErrorDialog();
				
				Log.e("getStoreCoupon", msg, error);
			}
		});
	}
	
	/**
	 * Returns end minus current in milliseconds, parsing both with the yyyy-MM-dd HH:mm:ss
	 * pattern; an end one hour after the current time gives 3,600,000. A parse failure, including
	 * a null string, leaves 0, which init reads as the claim window having ended.
	 */
	@SuppressLint("SimpleDateFormat")
	private long getEndTimeDifference(String endTime, String currentTime) {
		
		long diff = 0;
		
		try {
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date current = df.parse(currentTime);
			Date end = df.parse(endTime);
			diff = end.getTime() - current.getTime();
		} catch (Exception e) {
			
		}
		
		return diff;
	}
	
	/**
	 * Returns start minus current, so a positive value means the claim window has not opened yet;
	 * unparseable input gives 0, which init treats as already started.
	 */
	@SuppressLint("SimpleDateFormat")
	private long getStartTimeDifference(String startTime, String currentTime) {
		
		long diff = 0;
		
		try {
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date current = df.parse(currentTime);
			Date start = df.parse(startTime);
			diff = start.getTime() - current.getTime();
		} catch (Exception e) {
			
		}
		
		return diff;
	}
	
	/**
	 * Checks the grab state in this order: sold out, then a start still in the future, then an end
	 * already past, then the per-user limit, and the first check that applies wins. Every branch
	 * gives both button copies the same state.
	 */
	void init(CashCoupon detail) {
		
		mBitmapUtils.display(mImage, detail.getHead_pic());
		
		mPrice.setText("￥" + detail.getPrice());
		mTopPrice.setText("￥" + detail.getPrice());
		
		double oldPrice = detail.getOriginal_price();
		// A zero or missing original price hides both original-price labels instead of showing
		// ￥0.0.
		if (oldPrice > 0) {
			
			mOriginalPrice.setVisibility(View.VISIBLE);
			mTopOriginalPrice.setVisibility(View.VISIBLE);
			mOriginalPrice.setText("￥" + oldPrice);
			mTopOriginalPrice.setText("￥" + oldPrice);
		} else {
			
			mOriginalPrice.setVisibility(View.GONE);
			mTopOriginalPrice.setVisibility(View.GONE);
		}
		
		String numText;
		int all = detail.getPublish_num();
		int used = detail.getGet_num();
		
		// A published count no greater than the claimed count means no stock is left; for example,
		// 50 published and 50 claimed disables both buttons and skips the time checks.
		if (all <= used) {
			
			numText = "已抢完";
			mGrab.setText(R.string.finished_robbing);
			mGrab.setEnabled(false);
			mTopGrab.setText(R.string.finished_robbing);
			mTopGrab.setEnabled(false);
		} else {
			
			int lastNum = all - used;
			// The wording of the remaining count switches at 100: 101 left uses the first
			// phrasing, and 100 or fewer uses the second.
			if (lastNum > 100) {
				
				numText = "还剩" + lastNum + "张";
			} else {
				
				numText = "仅剩" + lastNum + "张";
			}
			
			long untilStart = getStartTimeDifference(detail.getGain_start_time(), detail.getCurrent_time());
			long untilEnd = getEndTimeDifference(detail.getGain_end_time(), detail.getCurrent_time());
			if (untilStart > 0) {
				
				mGrab.setText(R.string.activity_not_start);
				mGrab.setEnabled(false);
				mTopGrab.setText(R.string.activity_not_start);
				mTopGrab.setEnabled(false);
			} else if(untilEnd <= 0) {
				
				mGrab.setText(R.string.activity_end);
				mGrab.setEnabled(false);
				mTopGrab.setText(R.string.activity_end);
				mTopGrab.setEnabled(false);
			} else {
				
				int userReceiveNum = detail.getUser_receive_num();
				int getLimitNum = detail.getGet_num_limit();
				
				// A limit of 0 means there is no per-user cap, so the button is enabled however
				// many coupons the user already holds.
				if (getLimitNum == 0) {
					
					mGrab.setText(R.string.free_to_rob);
					mGrab.setEnabled(true);
					mTopGrab.setText(R.string.free_to_rob);
					mTopGrab.setEnabled(true);
				} else if (all == used) {
					
					mGrab.setText(R.string.rob_end);
					mGrab.setEnabled(false);
					mTopGrab.setText(R.string.rob_end);
					mTopGrab.setEnabled(false);
				} else if (all < used) {
					
				} else {
					
					// When the user has reached the cap, for example limit 1 with 1 received, both
					// grab buttons are replaced by robed buttons that open the user's coupon list.
					if (userReceiveNum >= getLimitNum) {
						
						mRobed.setVisibility(View.VISIBLE);
						mRobed.setText(R.string.robed);
						mGrab.setVisibility(View.GONE);
						mTopRobed.setVisibility(View.VISIBLE);
						mTopRobed.setText(R.string.robed);
						mTopGrab.setVisibility(View.GONE);
					} else {
						
						mGrab.setText(R.string.free_to_rob);
						mGrab.setEnabled(true);
						mTopGrab.setText(R.string.free_to_rob);
						mTopGrab.setEnabled(true);
					}
				}
			}
		}
		
		mNum.setText(numText);

		mEndTime.setText(detail.getGain_end_time() + "结束");
		
		int storeId = detail.getStore_id();
		// A store id of 0 hides the whole store block and skips the name, address and distance
		// fields.
		if (storeId == 0) {
			
			mStoreLayout.setVisibility(View.GONE);
		} else {
			
			mStoreLayout.setVisibility(View.VISIBLE);
			List<Stores> stores = detail.getStores();
			
			// With a store list, only the entry whose id matches the coupon's store id fills the
			// name, address and distance. Without a list, the coupon's own store name and distance
			// are used, and the address is left as it is.
			if (stores != null) {
				
				for (int i = 0; i < stores.size(); i++) {
					
					Stores store = stores.get(i);
					
					if (storeId == store.getId()) {
						
						mTvName.setText(store.getName());
						mTvAddress.setText(store.getAddr());
						double distance = store.getDistance();
						
						// Distance is shown only when it is positive, divided by 1000 and
						// formatted to two decimals, so 2340 becomes 2.34km; otherwise the
						// distance view keeps its layout visibility.
						if (distance > 0) {
							
							distance = distance / 1000;
							mTvDistance.setVisibility(View.VISIBLE);
							mTvDistance.setText(String.format("%.2f", distance) + "km");
						}
					}
				}
			} else {
				
				mTvName.setText(detail.getStore_name());
				
				double distance = detail.getDistance();
				if (distance > 0) {
					
					distance = distance / 1000;
					mTvDistance.setVisibility(View.VISIBLE);
					mTvDistance.setText(String.format("%.2f", distance) + "km");
				}
			}
		}
		
		// Joins the car names with " , "; an empty list produces no text, and the all-models label
		// is shown instead.
		List<Cars> listCars = detail.getCars();
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < listCars.size(); i++) {
			
			Cars car = listCars.get(i);
			sb.append(car.getName());
			sb.append(" , ");
		}
		
		if (TextUtils.isEmpty(sb)) {
			
			sb.append("所有车型");
			mTvModels.setText(sb);
		} else {
			
			String str = sb.toString();
			// Cuts the last two characters, which are the comma and the space of the final
			// separator.
			str = str.substring(0, str.length() - 2);
			mTvModels.setText(str);
		}
		
		mTvValidity.setText(detail.getStart_time() + "至" + detail.getEnd_time());
		
		// Copies the counters into fields so that grab can update the screen after a claim without
		// another request.
		mLastNum = mDetail.getPublish_num() - mDetail.getGet_num();
		
		mUserReceiveNum = mDetail.getUser_receive_num();
		mGetNumLimit = mDetail.getGet_num_limit();
		
		mName.setText(detail.getName());
		
		String content = detail.getContent();
		
		// Renders the HTML through mImageGetter, which may start downloads and trigger a later
		// re-render; empty content leaves the view's text unchanged.
		if (!TextUtils.isEmpty(content)) {
			
			mTvDetail.setText(Html.fromHtml(content, mImageGetter, null));
		}
		
	}
	
	@OnClick(R.id.grab)
	public void grab(View view) {
		
		// The in-content button and the pinned top button share this one claim path.
		grab();
	}
	
	@OnClick(R.id.top_grab)
	public void topGrab(View view) {
		
		grab();
	}
	
	@OnClick(R.id.robed)
	public void robed(View view) {
		
		robed();
	}
	
	@OnClick(R.id.top_robed)
	public void topRobed(View view) {
		
		robed();
	}
	
	private void robed() {
		
		Intent intent = new Intent(this, MyCashCouponListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * A user id of 0 means not logged in, so the user is sent to LoginActivity instead of a
	 * request being posted. The claim sends mDetail's id, so it depends on the detail having
	 * loaded.
	 */
	private void grab() {
		
		int userId = PreferenceUtils.getInt("key_user_id");
		
		if (userId != 0) {
			
			ParamUtils params = new ParamUtils();
			params.addBizParam("uid", userId);
			params.addBizParam("coupon_id", mDetail.getId());
			params.setSecret(true);
			
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("receiveCoupon"), params.getRequestParams(), new RequestCallBack<String>() {
				
				@Override
				public void onStart() {
					
					mPrgDialog.setMessage(getText(R.string.receiveing));
					mPrgDialog.show();
				}
				
				@Override
				public void onCancelled() {
					
					if (mPrgDialog.isShowing()) {
						
						mPrgDialog.dismiss();
					}
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					if (mPrgDialog.isShowing()) {
						
						mPrgDialog.dismiss();
					}
					
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					// Code 0 means the claim succeeded, and the local counters then stand in for a
					// fresh load of the detail.
					if (resp.getCode() == 0) {
						
						ToastUtils.show(DealsDetailActivity.this, getString(R.string.coupons_success));
						// Records in preferences that a coupon has been claimed.
						PreferenceUtils.put("key_is_coupons", true);
						
						// For example, with 1 left and limit 3, the count reaches 0 and robed
						// buttons replace grab. With 5 left and limit 1, the label shows 4 and
						// then the limit check below swaps the buttons.
						mLastNum--;
						mUserReceiveNum++;
						if (mLastNum == 0) {
							
							mRobed.setVisibility(View.VISIBLE);
							mRobed.setText(R.string.robed);
							mGrab.setVisibility(View.GONE);
							
							mTopRobed.setVisibility(View.VISIBLE);
							mTopRobed.setText(R.string.robed);
							mTopGrab.setVisibility(View.GONE);
						} else {
							
							// number_of_remaining is a format string that takes the new remaining
							// count.
							String numText = String.format(getString(R.string.number_of_remaining),mLastNum);
							mNum.setText(numText);
						}
						
						// A limit of 0 skips this check, matching init's rule that 0 means no cap.
						if (mGetNumLimit != 0 && mUserReceiveNum >= mGetNumLimit) {
							
							mRobed.setVisibility(View.VISIBLE);
							mRobed.setText(R.string.robed);
							mGrab.setVisibility(View.GONE);
							
							mTopRobed.setVisibility(View.VISIBLE);
							mTopRobed.setText(R.string.robed);
							mTopGrab.setVisibility(View.GONE);
						}
					} else {
						
						ToastUtils.show(DealsDetailActivity.this, resp.getMsg());
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					
					if (mPrgDialog.isShowing()) {
						
						mPrgDialog.dismiss();
					}
					
					showNetworkErrorDialog();
				}
			});
		} else {
			
			ToastUtils.show(this, getResources().getString(R.string.toast_not_login));
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 显示加载中
	 */
	private void showLoading() {
		
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * 显示详情
	 */
	private void showDetailView() {
		
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setText(R.string.no_near_stores);
	}
	
	/**
	 * 显示加载失败的布局
	 */
	private void showLoadFailLayout() {
		
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}
	
	@OnClick(R.id.btn_reload)
	public void reload(View view) {
		
		// Repeats the detail request with the same id; its onStart switches the screen back to the
		// loading view.
		loadDealsDetail(mCouponsId);
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onScroll(int scrollY) {
		
		// Keeps the top grab bar over the in-content grab layout until that layout scrolls past,
		// then holds it at the scroll offset. With the grab layout at 400, scrollY 150 places it
		// at 400 and scrollY 600 places it at 600.
		int top = Math.max(scrollY, mGrabLayout.getTop());
		mTopGrabLayout.layout(0, top, mTopGrabLayout.getWidth(), top + mTopGrabLayout.getHeight());
	}
	
	/**
	 * Created as a field initializer, so it exists from construction, before init or any download
	 * callback reads it.
	 */
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		
		@Override
		public Drawable getDrawable(String source) {
			
			Drawable drawable = null;
			// The cache file name is the part after the last '/', so .../a/b.jpg maps to b.jpg,
			// and two URLs ending in the same name share one file.
			int start = source.lastIndexOf("/");
			String imgName = source.substring(start + 1, source.length());
			String path = Constants.IMG_CACHE_PATH + imgName;
			
			Log.i("DEBUG", path + "");
			Log.i("DEBUG", source + "");
			
			if (new File(path).exists()) {
				
				Log.i("DEBUG", path + "  eixts");
				// A partial or corrupt file decodes to null; Html then shows its own placeholder.
				drawable = Drawable.createFromPath(path);
				if (drawable != null)
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			} else {
				
				Log.i("DEBUG", path + " Do not eixts");
				// A missing file starts a download to that path and returns null for now. On
				// success the whole content is parsed again, so this getter runs once more and
				// finds the file.
				DownloadManager manager = new DownloadManager(DealsDetailActivity.this);
				try {
					
					manager.addNewDownload(source, path, imgName, false, false, new RequestCallBack<File>() {
						
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							
							mTvDetail.setText(Html.fromHtml(mDetail.getContent(), mImageGetter, null));
						}
						
						@Override
						public void onFailure(HttpException error, String msg) {}
					});
				} catch (DbException e) {
					
					// A database error from the download manager is only printed, and the image
					// stays missing until the next render.
					e.printStackTrace();
				}
			}
			
			return drawable;
		}
	};
}
