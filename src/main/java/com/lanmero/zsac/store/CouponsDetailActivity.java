/*
 * Shows the details of one cash coupon, fetched from the server using the coupon id from the
 * launching intent, the location held by AppLoader and the logged-in user id. onCreate starts
 * loadCouponsDetail, whose callback switches between the loading and failure views and passes the
 * parsed CashCoupon to init. init fills in the prices, remaining count, grab buttons, store block,
 * car models, validity and HTML content. It also seeds the three counters that the two grab
 * buttons later update through one shared POST request. Images inside the HTML come from a disk
 * cache through mImageGetter, which downloads missing files and re-renders the content. A floating
 * top grab bar is repositioned on every scroll and every layout pass.
 */
package com.lanmero.zsac.store;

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
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.lanmero.zsac.widget.LayoutScrollView;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 优惠卷详情页面
 */
public class CouponsDetailActivity extends BaseActivity implements
		LayoutScrollView.OnScrollListener {
	/**
	 * Page name reported to MobclickAgent at page start in onResume and page end in onPause, so
	 * the two calls always pair up under the same name.
	 */
	private final String mPageName = "CouponsDetailActivity";
	
    @ViewInject(R.id.image)
    private ImageView mImage;
    @ViewInject(R.id.price)
    private TextView mPrice;
    @ViewInject(R.id.original_price)
    private TextView mOriginalPrice;
    @ViewInject(R.id.grab)
    private Button mGrab;
    @ViewInject(R.id.num)
    private TextView mNum;
    @ViewInject(R.id.store_layout)
    private LinearLayout mStoreLayout;
    @ViewInject(R.id.name)
    private TextView mName;
    @ViewInject(R.id.tv_name)
    private TextView mTvName;
    @ViewInject(R.id.tv_address)
    private TextView mTvAddress;
    @ViewInject(R.id.tv_distance)
    private TextView mTvDistance;
    @ViewInject(R.id.tv_models)
    private TextView mTvModels;
    @ViewInject(R.id.tv_validity)
    private TextView mTvValidity;
    @ViewInject(R.id.tv_detail)
    private TextView mTvDetail;
    
    @ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
    @ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
    @ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
    //ScrollView
    @ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;
    //抢券布局
    @ViewInject(R.id.grab_layout)
    private RelativeLayout mGrabLayout;
    @ViewInject(R.id.top_grab_layout)
    private LinearLayout mTopGrabLayout; //顶部抢券布局
    @ViewInject(R.id.top_price)
    private TextView mTopPrice;
    @ViewInject(R.id.top_original_price)
    private TextView mTopOriginalPrice;
    @ViewInject(R.id.top_grab)
    private Button mTopGrab;
    
    /**
     * Coupon parsed from the last successful load, and null until then; tell and jump2Store check
     * it before reading store data.
     */
    private CashCoupon mDetail;
    
    /**
     * Coupon id from the "key_coupon_id" extra; 0 means the extra was missing, and then onCreate
     * starts no request and only shows a toast.
     */
    private int mCouponsId;
    /**
     * Latitude and longitude are read once in onCreate and sent with every detail request,
     * including reloads; they are not refreshed later.
     */
    private double mLatitude;
    private double mLongitude;
    
    private BitmapUtils mBitmapUtils;
    
    private ProgressDialog mPrgDialog;
	
    /**
     * Remaining coupons, derived in init as publish_num minus get_num and decremented after each
     * successful grab; reaching 0 disables both grab buttons.
     */
    private int mLastNum; //剩余券数
    /**
     * Incremented after each successful grab and compared with mGetNumLimit to decide whether this
     * user may grab again.
     */
    private int mUserReceiveNum; //用户已领取券数
    /**
     * A value of 0 means no per-user limit, so the limit check after a grab is skipped.
     */
    private int mGetNumLimit; //领取限额
    		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_detail);
        ViewUtils.inject(this);
        
        showBackButton();
        setTitleText(R.string.coupons_detail);

        // getIntExtra returns the default 0 when the extra is absent, which the check below treats
        // as an invalid id.
        mCouponsId = getIntent().getIntExtra("key_coupon_id", 0);
        
        AppLoader app = AppLoader.getInstance();
        mLatitude = app.getLatitude();
        mLongitude = app.getLongitude();
        
        if(mCouponsId != 0) {
        	loadCouponsDetail(mCouponsId);
        } else {
        	ToastUtils.show(this, getString(R.string.coupons_id_error));
        }
        
        // Created here but only used by the grab request callbacks to show progress while
        // receiving.
        mPrgDialog = new CustomProgressDialog(this);
        // Images are cached on disk under the same IMG_CACHE_PATH that mImageGetter reads, and one
        // placeholder drawable is used for both loading and failure.
        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
		mBitmapUtils.configDiskCacheEnabled(true);
		
        mScrollView.setOnScrollListener(this);
        // The listener runs after every layout pass and is never removed, so the floating top bar
        // is re-placed even without scrolling, for example after init fills the views and the
        // inline grab layout moves.
        findViewById(R.id.parent_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onScroll(mScrollView.getScrollY());
				System.out.println(mScrollView.getScrollY());
			}
		});
    }
    
    //打电话
    @OnClick(R.id.store_tell)
    public void tell(View v) {
    	// Dials the number of each store whose id equals the coupon's store_id. ACTION_DIAL only
    	// opens the dialer without placing a call. If there is no list or no match, nothing
    	// happens.
    	List<Stores> store = mDetail == null ? null : mDetail.getStores();
    	if(store != null) {
    		for(int i = 0; i < store.size(); i++) {
        		Stores s = store.get(i);
        		if(mDetail.getStore_id() == s.getId()) {
        			Uri uri = Uri.parse("tel:" + s.getTel());
        			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        			startActivity(intent);
        		}
        	}
    	}
    }
    
    //跳转到商家详情页
    @OnClick(R.id.store_arrow)
    public void jump2Store(View v) {
    	// 详情未加载时不知道是哪家门店
    	if (mDetail == null) {
    		return;
    	}
		// Opens the detail page for the coupon's store_id; the null check above keeps this from
		// running before a load has succeeded.
		Intent intent = new Intent(this, StoreDetailActivity.class);
		intent.putExtra("key_store_id", mDetail.getStore_id());
		startActivity(intent);
    }
    
    private void loadCouponsDetail(int couponsId) {
    	HttpUtils http = new HttpUtils();
    	// Both branches give uid the stored user id, so it is 0 exactly when no user is logged in.
    	int uid;
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId == 0) {
			uid = 0;
		} else {
			uid = userId;
		}
		
		// Arguments are passed to UrlUtils in this order: coupon id, latitude, longitude, user id.
		String url = UrlUtils.getUrl("getStoreCoupon", 
				couponsId, mLatitude, mLongitude, uid);
				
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
				System.out.println("getStoreCoupon really data:" + responseInfo.result);
				// Loading and failure views are hidden before the result is checked; a non-success
				// body then brings the failure layout back.
				showDetailView();
				if (Parser.isSuccess(responseInfo)) {
					// mDetail must be assigned before init, because init reads the counters from
					// mDetail and not from its parameter.
					mDetail = Parser.toDataEntity(responseInfo, CashCoupon.class);
					init(mDetail);
				} else {
					showLoadFailLayout();
					// On a non-success code, the same response body is parsed again only to show
					// its message as a toast.
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(CouponsDetailActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure shows both the reload layout (btn_reload) and the shared
				// network-error dialog.
				showLoadFailLayout();
				showNetworkErrorDialog();
				Log.e("getStoreCoupon", msg, error);
			}
    	});

    }
    
    void init(CashCoupon detail) {
    	mBitmapUtils.display(mImage, detail.getHead_pic());
    	mPrice.setText("￥" + detail.getPrice());
    	mTopPrice.setText("￥" + detail.getPrice());
    	double price = detail.getOriginal_price();
    	if(price > 0) {
    		mOriginalPrice.setVisibility(View.VISIBLE);
    		mTopOriginalPrice.setVisibility(View.VISIBLE);
    		mOriginalPrice.setText("￥" + price);
    		mTopOriginalPrice.setText("￥" + price);
    	} else {
    		mOriginalPrice.setVisibility(View.GONE);
    		mTopOriginalPrice.setVisibility(View.GONE);
    	}
    	
    	// Label wording changes above 100: publish 500 and get 380 leaves 120, giving "还剩120张"; 50
    	// left gives "仅剩50张".
    	int publish = detail.getPublish_num();
    	int used = detail.getGet_num();
    	String num;
    	if((publish - used) > 100) {
    		num = "还剩" + (publish - used) + "张";
    	} else {
    		num = "仅剩" + (publish - used) + "张";
    	}
    	
    	// With limit 0 the buttons are always enabled. Otherwise, when publish ≥ used, they are
    	// disabled once receive_num ≥ limit: limit 2 and received 2 gives "received". When publish
    	// < used, the buttons keep their layout state.
    	int limit = detail.getGet_num_limit();
    	int receive_num = detail.getUser_receive_num();
    	if(limit == 0) {
    		mGrab.setText(R.string.receive_free);
			mGrab.setEnabled(true);
			mTopGrab.setText(R.string.receive_free);
			mTopGrab.setEnabled(true);
    	} else {
    		if(publish >= used) {
				if(receive_num >= limit) {
					mGrab.setText(R.string.received);
					mGrab.setEnabled(false);
					mTopGrab.setText(R.string.received);
					mTopGrab.setEnabled(false);
				}else {
					mGrab.setText(R.string.receive_free);
					mGrab.setEnabled(true);
					mTopGrab.setText(R.string.receive_free);
					mTopGrab.setEnabled(true);
				}
			}
    	}
		
		mNum.setText(num);
    	
		// A store_id of 0 hides the whole store block. Otherwise the matching entry in the stores
		// list supplies name, address and distance.
		int storeId = detail.getStore_id();
		if(storeId == 0) {
			mStoreLayout.setVisibility(View.GONE);
		} else {
			mStoreLayout.setVisibility(View.VISIBLE);
			List<Stores> store = detail.getStores();
			if(store != null) {
				for(int i = 0; i < store.size(); i++) {
					Stores s = store.get(i);
					if(detail.getStore_id() == s.getId()) {
						mTvName.setText(s.getName());
			    		mTvAddress.setText(s.getAddr());
			    		// Distance is divided by 1000 and shown with two decimals: 1534 becomes
			    		// "1.53km". A non-positive value leaves the view at its layout visibility.
			    		double distance = s.getDistance();
			        	if(distance > 0) {
			        		distance = distance/1000;
			        		mTvDistance.setVisibility(View.VISIBLE);
			        		mTvDistance.setText(String.format("%.2f", distance) + "km");
			        	}
					}
				}
			} else {
				// With no stores list, the name and distance come from the coupon itself and the
				// address text is left unchanged.
				mTvName.setText(detail.getStore_name());
				double distance = detail.getDistance();
				if (distance > 0) {
					distance = distance / 1000;
					mTvDistance.setVisibility(View.VISIBLE);
					mTvDistance.setText(String.format("%.2f", distance) + "km");
				}
			}
		}
    	
    	// Car names are joined with " , ". The substring then drops the last two characters, so "A
    	// , B , " becomes "A , B ". An empty list shows "所有车型" instead.
    	List<Cars> cars = detail.getCars();
    	StringBuffer str = new StringBuffer();
    	for(int i = 0; i < cars.size(); i++) {
    		Cars c = cars.get(i);
    		str.append(c.getName());
    		str.append(" , ");
    	}
    	if(TextUtils.isEmpty(str)) {
    		str.append("所有车型");
    		mTvModels.setText(str);
    	} else {
    		String s = str.toString();
    		mTvModels.setText(s.substring(0, s.length() - 2));
    	}
    	
    	
    	mTvValidity.setText(detail.getStart_time() + "至" + detail.getEnd_time());
    	// Counters for the grab flow are taken here; when called from onSuccess, mDetail and
    	// detail are the same object.
    	mLastNum = mDetail.getPublish_num() - mDetail.getGet_num();
    	mUserReceiveNum = mDetail.getUser_receive_num(); 
    	mGetNumLimit = mDetail.getGet_num_limit();
    	mName.setText(detail.getName());
    	String content = detail.getContent();
    	// The HTML is rendered through mImageGetter. Empty content leaves the detail text as it is
    	// in the layout.
    	if(!TextUtils.isEmpty(content)) {
    		mTvDetail.setText(Html.fromHtml(content, mImageGetter, null));
    	}
    }
    
    //领取抢券
    @OnClick(R.id.grab)
    public void grab(View v) {
		grab();
    }
    
    @OnClick(R.id.top_grab)
    public void topGrab(View v) {
		grab();
    }
    
    /**
     * A stored user id of 0 means not logged in: the request is skipped, a toast is shown and the
     * login screen opens.
     */
    private void grab() {
    	int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {
			ParamUtils params = new ParamUtils();
			params.addBizParam("uid", userId);
			params.addBizParam("coupon_id", mCouponsId);
			
			params.setSecret(true);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("receiveCoupon"),
							params.getRequestParams(), new RequestCallBack<String>() {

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

							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							// Code 0 counts as success. It sets the "key_is_coupons" preference
							// and updates the local counters without reloading the detail.
							if (resp.getCode() == 0) {
								ToastUtils.show(CouponsDetailActivity.this, getString(R.string.coupons_success));
								PreferenceUtils.put("key_is_coupons", true);
								//抢券后，设置按钮不可用
								mLastNum--;
								mUserReceiveNum++;
								// With mLastNum 1 before the grab, it becomes 0 and the buttons
								// are disabled. Otherwise the count label is rebuilt from the
								// number_of_remaining resource rather than init's literal wording.
								if(mLastNum == 0) {
									mGrab.setText(R.string.received);
									mGrab.setEnabled(false);
									mTopGrab.setText(R.string.received);
									mTopGrab.setEnabled(false);
								} else {
									String str = String.format(getString(R.string.number_of_remaining), mLastNum);
									mNum.setText(str);
								}
								//抢券后，设置按钮不可用
								if(mGetNumLimit != 0) {
									// With limit 3 and received going from 2 to 3, both buttons
									// show "received" and are disabled, even if coupons remain.
									if(mUserReceiveNum >= mGetNumLimit) {
										mGrab.setText(R.string.received);
										mGrab.setEnabled(false);
										mTopGrab.setText(R.string.received);
										mTopGrab.setEnabled(false);
									}
								}
							} else {
								ToastUtils.show(CouponsDetailActivity.this,resp.getMsg());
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
    
    @OnClick(R.id.btn_reload)
	public void reload(View v) {
		loadCouponsDetail(mCouponsId);
	}
    
    private void showLoading() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

    /**
     * Only the loading and failure views are hidden; the empty view's text is changed but its
     * visibility is not.
     */
    private void showDetailView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setText(R.string.no_near_stores);
	}

    private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

    // Serves cached images to the HTML content; missing ones are downloaded and the content re-rendered
    final Html.ImageGetter mImageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String url) {
			Drawable drawable = null;
			
			// The cache file name is the URL segment after the last "/": ".../img/b.jpg" maps to
			// IMG_CACHE_PATH + "b.jpg". Two URLs ending in the same name therefore share one file.
			String name = url.substring(url.lastIndexOf("/") + 1, url.length());
			String filePath = Constants.IMG_CACHE_PATH + name;
			Log.i("DEBUG", filePath + "");
			Log.i("DEBUG", url + "");
			
			File file = new File(filePath);
			// When the file is cached, the drawable is sized to the image's own dimensions. When
			// it is not, or it cannot be decoded yet (a partial download), null is returned, so
			// nothing is drawn for that image yet.
			if(file.exists()) {
				Log.i("DEBUG", filePath +"  eixts");
				drawable = Drawable.createFromPath(filePath);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
			} else {
				Log.i("DEBUG", filePath +" Do not eixts");
				// Each call for a file not yet on disk creates a DownloadManager and calls
				// addNewDownload again, including calls during re-renders.
				DownloadManager manager = new DownloadManager(CouponsDetailActivity.this);
				String saveFile = Constants.IMG_CACHE_PATH + name;
				try {
					manager.addNewDownload(url, saveFile, name, false, false, 
							new RequestCallBack<File>() {

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							// Re-rendering all of the content calls getDrawable for every image
							// again, so images already downloaded now come from the file branch.
							mTvDetail.setText(Html.fromHtml(mDetail.getContent(), mImageGetter, null));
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
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
	/**
	 * The bar is placed at max(scrollY, grab layout top). With the top at 600 and scrollY 200 it
	 * sits at 600 over the inline layout; at scrollY 800 it follows to 800 and stays at the
	 * visible top. Because layout() is called directly, a later parent layout can move it back,
	 * which the global layout listener undoes.
	 */
	@Override
	public void onScroll(int scrollY) {
		int grabLayoutTop = mGrabLayout.getTop();
		int top = Math.max(scrollY, grabLayoutTop);
		mTopGrabLayout.layout(0, top, mTopGrabLayout.getWidth(), top + mTopGrabLayout.getHeight());
	}
}
