/*
 * Shows one store's detail page inside a fragment. A store id read from preferences drives a GET
 * whose parsed Stores result fills the name, rating, distance, image, coupons, packages and newest
 * comment. A separate request asks whether the logged-in user follows the store. Its answer sets
 * the title-bar follow toggle and may show a follow prompt that a background countdown hides after
 * five seconds. Tapping the toggle posts a follow or, after a confirm dialog, an unfollow.
 * mStoreInfo stays null until the detail load succeeds, so the click handlers check it before use.
 */
package com.lanmero.zsac.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.util.common.NetworkUtils;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.Comments;
import com.lanmero.zsac.http.resp.CommentsList;
import com.lanmero.zsac.http.resp.Followe;
import com.lanmero.zsac.http.resp.Images;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.StoreRouteActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.preferential.DealsDetailActivity;
import com.lanmero.zsac.reserve.CommentReserveActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CancleChoiceDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.NoScrollGridView;
import com.lanmero.zsac.widget.NoScrollListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreWebFragment extends Fragment {
	
	@ViewInject(R.id.tv_dynamic)
	private TextView mTvDynamic;
	@ViewInject(R.id.tv_title)
	private TextView mTitle;
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;
	@ViewInject(R.id.store_image)
	private ImageView mStoreImage;
	@ViewInject(R.id.certificationed_image)
	private ImageView mCertificationedImage;
	/**
	 * Both adapters are rebuilt, never updated, whenever the shown coupon or package list is
	 * swapped between its trimmed and full form.
	 */
	private CouponsListAdapter mCouponsAdapter;
	private PackListAdapter mPackAdapter;
	@ViewInject(R.id.coupons_list)
	private NoScrollListView mCouponsListView;
	@ViewInject(R.id.pack_list)
	private NoScrollListView mPackListView;
	@ViewInject(R.id.name)
	private TextView mName;
	@ViewInject(R.id.star)
	private RatingBar mStar;
	@ViewInject(R.id.address)
	private TextView mAddress;
	@ViewInject(R.id.reply_content)
	private TextView mReplyContent;
	@ViewInject(R.id.office_hours)
	private TextView mOfficeHours;
	@ViewInject(R.id.comment_reserve)
	private TextView mCommentReserve;
		  
	/** 评论用户名  */
    @ViewInject(R.id.user_name)
	private TextView mUserName;
	
	@ViewInject(R.id.user_star)
	private RatingBar mUserStar;
	
	@ViewInject(R.id.time)
	private TextView mTime;
	
	@ViewInject(R.id.content)
	private TextView mContent;
	
	@ViewInject(R.id.num)
	private TextView mNum;
	
	@ViewInject(R.id.images_grid)
	private NoScrollGridView mGridView;
	
	@ViewInject(R.id.user_evaluation_layout)
	private LinearLayout mUserEvaluationLayout;
	
	@ViewInject(R.id.focus_layout)
	private RelativeLayout mFocusLayout;
	@ViewInject(R.id.tv_title_right)
	private TextView mFocus;
	/**
	 * Mirrors the last known server follow state; focus() reads it to choose between following and
	 * the unfollow dialog.
	 */
	private boolean isFocus = false;
	
	@ViewInject(R.id.img_loading)
	protected LoadingView mLoadingView;
		
	@ViewInject(R.id.detail_layout)
	private LinearLayout mDetailLayout;
	
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	
	@ViewInject(R.id.coupons_layout)
	private LinearLayout mCouponsLayout;
	
	@ViewInject(R.id.pack_layout)
	private LinearLayout mPackLayout;
	
	/**
	 * Null until loadStoreDetail gets a successful response that parses, and stays null if parsing
	 * returns null.
	 */
	private Stores mStoreInfo;
	
    private Comments mComments;
    
    private CommentsImagesAdapter mCommentsImagesAdapter;
    /**
     * The package rows shown: the first two of mAllProducts when there are more than two,
     * otherwise all of them. The package click handler indexes this list by position, so it must
     * be the same list the adapter shows.
     */
    private List<Products> mProductsList;
    
    /**
     * Full package list from the store response; an empty list when the response had none.
     */
    private List<Products> mAllProducts;
    
    @ViewInject(R.id.more_layout)
    private LinearLayout moreLayout;
    
    @ViewInject(R.id.collapse_layout)
    private LinearLayout mCollapseLayout;
    
    @ViewInject(R.id.more_item)
    private TextView moreItem;
    
    
    @ViewInject(R.id.more_pack_layout)
    private LinearLayout morePackLayout;
    
    @ViewInject(R.id.collapse_pack_layout)
    private LinearLayout mCollapsePackLayout;
    
    @ViewInject(R.id.more_pack_item)
    private TextView morePackItem;
    
    private BitmapUtils mBitmapUtils;
    
    @ViewInject(R.id.close)
    private ImageView mCloseImage;
    
    /** 商家id */
	private int mSellerId; 
	
	/** 车 */
	private Car mCar;
	/** 服务id */
	private int mService;
	/**
	 * Full coupon list from the store response, or an empty list; more() shows it whole and
	 * collapse() trims it back to two.
	 */
	private List<CashCoupon> mAllCouponsList;
	/**
	 * The coupon rows on screen; the coupon click listener indexes it by position, so it is
	 * replaced together with the adapter.
	 */
	private List<CashCoupon> mCouponsList;
	
	/**
	 * Page name reported to analytics in onResume and onPause, so both calls must use the same
	 * string.
	 */
	private final String mPageName = "StoreDetailActivity";
	
	private int defaultTimeDuration = 5;
	/**
	 * Seconds left before the follow prompt hides. It is shared by the countdown thread,
	 * startTiming and close() without locking. A value of zero or less means no countdown is
	 * running.
	 */
	private int currentRestTime = 0;
	/**
	 * Bound to the main looper so the hide runs on the UI thread. The only message sent carries
	 * arg1 = 1, posted by the countdown thread when the count runs out.
	 */
	private Handler mCountDownHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				mFocusLayout.setVisibility(View.GONE);
				mCloseImage.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Hides the follow prompt after defaultTimeDuration seconds. The check against zero keeps a
	 * second call from starting another countdown thread while one is running, since loadFollow
	 * can be called from onViewCreated, init and onResume; a count that close() left at -1 is idle
	 * too.
	 */
	private void startTiming(){
		if(currentRestTime <= 0){
			currentRestTime = defaultTimeDuration;
			// Each pass sleeps one second and then decrements the shared count. Starting from 5,
			// it makes five passes, about five seconds, before posting the hide message. If
			// close() zeroes the count mid-run, the next decrement gives -1, the loop exits and
			// the hide message is still posted.
			new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentRestTime--;
						System.out.println(currentRestTime);
					} while (currentRestTime > 0);
	
					if(mCountDownHandler != null){
						Message msg = mCountDownHandler.obtainMessage();
						msg.arg1 = 1;
						mCountDownHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ViewUtils.inject fills the @ViewInject fields from v and binds the @OnClick methods, so
		// every view field is null before this call.
		View v = inflater.inflate(R.layout.fragment_home_web, container, false);
		ViewUtils.inject(this,v);
		// The toggle starts as the plain follow label until loadFollow learns the real state.
		mFocus.setVisibility(View.VISIBLE);
		if(isAdded()){
			mFocus.setText(getString(R.string.attention));
		}
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Falls back to 0 when no seller id is stored; the detail request is still sent with that
		// id.
		mSellerId = PreferenceUtils.getInt("key_seller_id", 0);
		System.out.println("sellerId: " + mSellerId);
		// The image loader must exist before the detail response arrives, because init uses it for
		// the store picture. It is therefore built before loadStoreDetail. The same placeholder is
		// shown while loading and after a failed load.
		mBitmapUtils = new BitmapUtils(getActivity(), Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
		mBitmapUtils.configDiskCacheEnabled(true);
		// The detail and follow requests run in parallel. loadFollow runs again from init with the
		// store's own id, and again on every onResume.
		loadStoreDetail(mSellerId);
		loadFollow(mSellerId);
		
		
		// A coupon whose is_activity is 1 opens the deals page with its id and name. Any other
		// value opens the coupon page with the id only.
		mCouponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CashCoupon cashCoupon = mCouponsList.get(position);
				if (cashCoupon.getIs_activity() == 1) {
					Intent intent = new Intent(getActivity(), DealsDetailActivity.class);
					intent.putExtra("key_coupon_id", cashCoupon.getId());
					intent.putExtra("key_coupon_name", cashCoupon.getName());
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), CouponsDetailActivity.class);
					intent.putExtra("key_coupon_id", cashCoupon.getId());
					startActivity(intent);
				}	
			}
			
		});
		
		setCommentReserve();
	}
	
	/**
	 * Builds the reservation label from the resource text plus a fixed suffix and colors only the
	 * suffix. For example, with a 4-character resource text and a 4-character suffix, the span
	 * covers indices 4 to 8. SPAN_EXCLUSIVE_INCLUSIVE makes any text appended at the end take the
	 * color too.
	 */
	private void setCommentReserve(){
		String reserveText = getString(R.string.comment_reserve);
		String totalStr = new StringBuilder(reserveText).append("进行预约").toString();
		SpannableStringBuilder style = new SpannableStringBuilder(totalStr);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbc30")), reserveText.length(), totalStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
		mCommentReserve.setText(style);
	}
	
	/**
	 * The more row is visible only when init found more than two coupons. This shows the whole
	 * list and swaps the more row for the collapse row.
	 */
	@OnClick(R.id.more_item)
	public void more(View v) {
		moreLayout.setVisibility(View.GONE);
		mCollapseLayout.setVisibility(View.VISIBLE);
		mCouponsList = mAllCouponsList;
		mCouponsAdapter = new CouponsListAdapter(getActivity(), mCouponsList);
		mCouponsListView.setAdapter(mCouponsAdapter);
	}
	
	/**
	 * Rebuilds the first-two list and restores the more row. The count shown is the total minus
	 * the two visible rows; for example, 7 coupons give "5". This row is reached only through
	 * more(), so mAllCouponsList is already set.
	 */
	@OnClick(R.id.collapse_layout)
	public void collapse(View v) {
		System.out.println("mAllCouponsList: " +  mAllCouponsList);
		mCouponsList = new ArrayList<CashCoupon>();
		if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
			for (int i = 0; i < 2; i++) {
				mCouponsList.add(mAllCouponsList.get(i));
			}
		} 
		moreLayout.setVisibility(View.VISIBLE);
		moreItem.setText(String.format(getString(R.string.more_coupons), mAllCouponsList.size()- 2 ));
		mCollapseLayout.setVisibility(View.GONE);
		mCouponsAdapter = new CouponsListAdapter(getActivity(), mCouponsList);
		mCouponsListView.setAdapter(mCouponsAdapter);
	}
	
	/**
	 * Same expand step as more(), for packages. It passes the same car, service and store
	 * arguments that init gives PackListAdapter.
	 */
	@OnClick(R.id.more_pack_layout)
	public void morePack(View v) {
		morePackLayout.setVisibility(View.GONE);
		mCollapsePackLayout.setVisibility(View.VISIBLE);
		mProductsList = mAllProducts;
		mPackAdapter = new PackListAdapter(mProductsList, getActivity(), true, mCar,mService,mStoreInfo);
		mPackListView.setAdapter(mPackAdapter);
	}
	
	/**
	 * Package counterpart of collapse(): keeps the first two packages and shows the hidden count,
	 * total minus two.
	 */
	@OnClick(R.id.collapse_pack_layout)
	public void collapsePack(View v) {
		System.out.println("mAllProducts: " +  mAllProducts);
		mProductsList = new ArrayList<Products>();
		if (mAllProducts != null && mAllProducts.size() > 2) {
			for (int i = 0; i < 2; i++) {
				mProductsList.add(mAllProducts.get(i));
			}
		} 
		morePackLayout.setVisibility(View.VISIBLE);
		morePackItem.setText(String.format(getString(R.string.more_pack), mAllProducts.size() - 2));
		mCollapsePackLayout.setVisibility(View.GONE);
		mPackAdapter = new PackListAdapter(mProductsList, getActivity(), true, mCar,mService,mStoreInfo);
		mPackListView.setAdapter(mPackAdapter);
	}
	
	
	/**
	 *  商家详情
	 */
	private void loadStoreDetail(int storeId) {
		// onStart switches to the loading state. A successful response shows the detail layout
		// before the result is checked. If the server reports failure, the address, hours, coupon
		// and package sections are hidden instead of filled. A transport failure shows the fail
		// layout, which reload() is bound to.
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("getStore", storeId);
		http.send(HttpRequest.HttpMethod.GET, url, 
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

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
				// Shown even when Parser.isSuccess is false, so a server-side error still leaves
				// the page visible with its data sections hidden.
				showDetailView();
				if (Parser.isSuccess(responseInfo)) {
					mStoreInfo = Parser.toDataEntity(responseInfo, Stores.class);
					init(mStoreInfo);
				} else {
					mAddress.setVisibility(View.GONE);
					mOfficeHours.setVisibility(View.GONE);
					mCouponsLayout.setVisibility(View.GONE);
					mPackLayout.setVisibility(View.GONE);
					moreLayout.setVisibility(View.GONE);
					morePackLayout.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				showLoadFailLayout();
			}
		});
	}
	
	/**
	 * Three view states exist: loading, detail and failed. showLoading hides the other two, so a
	 * reload after an earlier success hides the old detail while it waits.
	 */
	protected void showLoading() {
		  mLoadingView.setVisibility(View.VISIBLE);
		  mLoadFailLayout.setVisibility(View.GONE);
		  mDetailLayout.setVisibility(View.GONE);
	}

	private void showDetailView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mDetailLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves the detail layout as it was. After showLoading it is already hidden.
	 */
	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Retries with the seller id read in onViewCreated, not with the id from a loaded store.
	 */
	@OnClick(R.id.layout_load_fail)
	public void reload(View v) {
		loadStoreDetail(mSellerId);
	}
	
	/**
	 * Does nothing until the store is loaded and has at least one image. The image list is handed
	 * over as a Serializable extra.
	 */
	@OnClick(R.id.user_image_layout)
	public void imageDetail(View v) {
		if (mStoreInfo != null) {
			List<Images> images = mStoreInfo.getImages();
			if (images != null && images.size() > 0) {
				Intent intent = new Intent(getActivity(), PictureDetailActivity.class);
				intent.putExtra("key_images", (Serializable)images);
				startActivity(intent);
			} 
		}
	}
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in. The user still places the call,
	 * so no call permission is involved.
	 */
	@OnClick(R.id.call)
	public void call(View v) {
		if (mStoreInfo != null) {
			String tel = mStoreInfo.getTel();
			Uri uri = Uri.parse("tel:" + tel);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		}
	}
	
	/**
	 * Sends the store's address string, not its name, under the key_store_name extra.
	 */
	@OnClick(R.id.address_layout)
	public void address(View v) {
		if (mStoreInfo != null) {
			Intent intent = new Intent(getActivity(), StoreAddressActivity.class);
			intent.putExtra("key_store_name", mStoreInfo.getAddr());
			startActivity(intent);
		}
	}
	
	/**
	 * Passes the whole Stores object as one extra, so Stores must be a type Intent.putExtra
	 * accepts for this to compile.
	 */
	@OnClick(R.id.store_detail_layout)
	public void storeDetail(View v) {
		if (mStoreInfo != null) {
			Intent intent = new Intent(getActivity(), StoreInfoActivity.class);
			intent.putExtra("key_descroption", mStoreInfo);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.route_layout)
	public void navigation(View v) {
		// 商家详情未加载时无法规划路线
		if (mStoreInfo == null) {
			return;
		}
		// A latitude or longitude of exactly 0 is taken as "no location fix". Both must be
		// non-zero before a route is opened. The user's own position is sent as floats.
		double latitude = AppLoader.getInstance().getLatitude();
		double longitude =  AppLoader.getInstance().getLongitude();
		if (latitude != 0 && longitude != 0) {
			Intent intent = new Intent(getActivity(), StoreRouteActivity.class);
			intent.putExtra("key_lng", mStoreInfo.getLng());
			intent.putExtra("key_lat", mStoreInfo.getLat());
			intent.putExtra("key_my_lng", (float)longitude);
			intent.putExtra("key_my_lat", (float)latitude);
			intent.putExtra("key_order_name", mStoreInfo.getName());
			startActivity(intent);
		} else {
			ToastUtils.show(getActivity(), R.string.no_location_to_draw_route);
		}
	}
	
	/**
	 * Does nothing for a null store. Otherwise it re-checks the follow state with the store's own
	 * id, which may differ from mSellerId. It then fills every section, hiding those with no data.
	 */
	void init(Stores info) {
		if (info != null) {
			loadFollow(info.getId());
			
			String name = info.getName();
			mTitle.setText(info.getName());
			mName.setText(name);
			double star = info.getGrade();
			// The grade is rounded to two decimals and then halved for the RatingBar. For example,
			// a grade of 8.456 becomes "8.46", which gives 4.23 stars; so the grade is on a scale
			// twice the bar's. The format always uses a decimal point, so Double.valueOf can read it
			// back in any locale.
			DecimalFormat gradeFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
			String formattedGrade = gradeFormat.format(star);
			mStar.setRating((float)(Double.valueOf(formattedGrade) / 2));
			mAddress.setText(info.getAddr());
			mOfficeHours.setText(String.format(getString(R.string.office_hours), info.getOffice_hours()));
			mTvDynamic.setText(info.getSummary());
			// DistanceUtil returns meters between the app's stored position and the store. The
			// result is divided by 1000 and shown with two decimals; for example, 3456 m becomes
			// "3.46km". At zero distance the view keeps whatever visibility the layout gave it.
			AppLoader instance = AppLoader.getInstance();
			double myLatitude = instance.getLatitude();
			double myLongitude =  instance.getLongitude();
			LatLng pt1 = new LatLng(myLatitude, myLongitude); //定位的当前位置
			double lat = info.getLat();
			double lng = info.getLng();
			LatLng pt2 = new LatLng(lat, lng);//商家的位置
			double distance = DistanceUtil.getDistance(pt1, pt2);
			if (distance > 0) {
				distance = distance / 1000;
				mTvDistance.setVisibility(View.VISIBLE);
				mTvDistance.setText(String.format("%.2f", distance) + "km");
			}
			// Only the first store image is shown here; imageDetail opens the full list.
			List<Images> images = info.getImages();
			if (images != null && images.size() > 0) {
				mBitmapUtils.display(mStoreImage, images.get(0).getUrl());
			}
			// The certified badge shows when certificated_info is 2 or more, as isCertificated
			// decides.
			if (isCertificated(info.getCertificated_info())) {
				mCertificationedImage.setVisibility(View.VISIBLE);
			} else {
				mCertificationedImage.setVisibility(View.GONE);
			}
			
			// A store sent without a coupon list has no coupons.
			mAllCouponsList = info.getCoupons() != null ? info.getCoupons() : new ArrayList<CashCoupon>();
			// With more than two coupons, the first two are shown and the more row counts the
			// rest; for example, 3 coupons give two rows and "1". With two or fewer, all are shown
			// and the more row is hidden.
			mCouponsList = new ArrayList<CashCoupon>();
			if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
				for (int i = 0; i < 2; i++) {
					mCouponsList.add(mAllCouponsList.get(i));
				}
				moreLayout.setVisibility(View.VISIBLE);
				moreItem.setText(String.format(getString(R.string.more_coupons), mAllCouponsList.size() - 2));
			} else {
				mCouponsList.addAll(mAllCouponsList);
				moreLayout.setVisibility(View.GONE);
			}
			
			// An empty list hides the whole coupon section together with its more row.
			if (mAllCouponsList.size() > 0) {
				mCouponsLayout.setVisibility(View.VISIBLE);
				mCouponsAdapter = new CouponsListAdapter(getActivity(), mCouponsList);
				mCouponsListView.setAdapter(mCouponsAdapter);
			} else {
				mCouponsLayout.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
			}
			
			// A store sent without a product list has no products.
			mAllProducts = info.getProducts() != null ? info.getProducts() : new ArrayList<Products>();
			// Same trimming as for coupons: more than two packages show the first two plus a more
			// row; otherwise all are shown.
			mProductsList = new ArrayList<Products>();
			if (mAllProducts != null && mAllProducts.size() > 2) {
				for (int i = 0; i < 2; i++) {
					mProductsList.add(mAllProducts.get(i));
				}
				morePackLayout.setVisibility(View.VISIBLE);
				morePackItem.setText(String.format(getString(R.string.more_pack), mAllProducts.size()  - 2 ));
			} else {
				mProductsList.addAll(mAllProducts);
				morePackLayout.setVisibility(View.GONE);
			}
			
			if (mAllProducts.size() > 0) {
				mPackLayout.setVisibility(View.VISIBLE);
				mPackAdapter = new PackListAdapter(mProductsList, getActivity(), true, mCar, mService, mStoreInfo);
				mPackListView.setAdapter(mPackAdapter);
			} else {
				mPackLayout.setVisibility(View.GONE);
				morePackLayout.setVisibility(View.GONE);
				
			}
			
			// The position is checked against mProductsList because the list may be collapsed to
			// two rows. A tap outside it does nothing. The product id, car, service and store go
			// to the package page.
			mPackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mProductsList != null && mProductsList.size() > 0) {
						if (position < mProductsList.size()) {
							Products products = mProductsList.get(position);
							Intent intent = new Intent(getActivity(), PackDetailActivity.class);
							intent.putExtra("key_product_id", products.getId());
							intent.putExtra("key_car", mCar);
							intent.putExtra("key_service", mService);
							intent.putExtra("key_store", mStoreInfo);
							startActivity(intent);
						}
					}
				}
				
			});
			
			
			// Only the newest comment, at index 0, is shown. Its grade is rounded and halved for
			// the RatingBar just like the store grade. With no comments object or an empty list,
			// the whole evaluation block is hidden.
			mComments = info.getComments();
			if (mComments != null) {	
				List<CommentsList> commentsList = mComments.getList();
				if (commentsList != null && commentsList.size() > 0 ) {
					mUserEvaluationLayout.setVisibility(View.VISIBLE);
					CommentsList comment = commentsList.get(0);
					mUserName.setText(comment.getUser_name());
					double grade = comment.getGrade();
					DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
					String format = df.format(grade);
					mUserStar.setRating((float)(Double.valueOf(format)/ 2));	
					mTime.setText(comment.getCreate_time());
					String content = comment.getContent();
					// Empty comment text or an empty reply hides that view instead of showing a
					// blank line.
					if (TextUtils.isEmpty(content)) {
						mContent.setVisibility(View.GONE);
					} else {
						mContent.setVisibility(View.VISIBLE);
						mContent.setText(content);
					}
					String reply_content = comment.getReply_content();
					if (TextUtils.isEmpty(reply_content)) {
						mReplyContent.setVisibility(View.GONE);
					} else {
						mReplyContent.setVisibility(View.VISIBLE);
						mReplyContent.setText(reply_content);
					}
					
					// The total-count label appears only when there is more than one comment. It
					// colors the text from the start up to a fixed marker in the formatted
					// resource string, so that resource must contain the marker for the span range
					// to be valid.
					if (mComments.getTotal_num() > 1) {
						String value = String.format(getString(R.string.more_comments), mComments.getTotal_num());
						SpannableStringBuilder ssb = new SpannableStringBuilder(value);
						int indexOf = value.indexOf("条评论");
						ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, indexOf, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						mNum.setText(ssb);
					}
					
					List<String> list = comment.getImages();
					if (list == null || list.size() == 0) {
						mGridView.setVisibility(View.GONE);
					} else {
						mGridView.setVisibility(View.VISIBLE);
						// Each comment thumbnail is one fifth of the display width; for example, a
						// 1080 px wide display gives 216 px cells.
						int widthPixels = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5;
						mCommentsImagesAdapter = new CommentsImagesAdapter(getActivity(), list, widthPixels);
						mGridView.setAdapter(mCommentsImagesAdapter);
					}
				} else {
					mUserEvaluationLayout.setVisibility(View.GONE);
				}
			} else {
				mUserEvaluationLayout.setVisibility(View.GONE);
			}	
		}
	}
	
	/**
	 * Returns true for 2 and above and false for anything lower, including 0 and 1.
	 */
	private boolean isCertificated(long certificated_info) {
		boolean isCertificated = false;
		if (certificated_info >= 2) {
			isCertificated = true;
		}
		return isCertificated;
	}
	
	/**
	 * Opens the reservation page even before the store loads. In that case no store extra is
	 * attached.
	 */
	@OnClick(R.id.comment_reserve_layout)
	public void reserve(View v) {
		Intent intent = new Intent(getActivity(), CommentReserveActivity.class);
		if (mStoreInfo != null) {
			intent.putExtra("key_store", mStoreInfo);
		}
		startActivity(intent);
	}

	/**
	 *  我是否关注此商家
	 */
	private  void loadFollow(int store_id) {
		// A user id of 0 means not logged in; the toggle then just shows the follow label and no
		// request is sent. The request uses 5 s timeouts and a 5 s cache expiry. A reply of
		// is_followed == 1 sets the followed state. Any other value, a null entity or a transport
		// failure shows the prompt and starts the countdown. A response that Parser.isSuccess
		// rejects changes nothing.
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(5*1000);
			http.configSoTimeout(5*1000);
			http.configTimeout(5*1000);
			String url = UrlUtils.getUrl("isFollowed", uid, store_id);
			
			http.send(HttpRequest.HttpMethod.GET, url, 
					ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (Parser.isSuccess(responseInfo)) {
						Followe followe = Parser.toDataEntity(responseInfo, Followe.class);
						if (followe != null) {
							int isFollowed = followe.getIs_followed();
							if (isFollowed == 1) {// 已经关注，取消关注
								mFocus.setVisibility(View.GONE);
								isFocus = true;
								mFocus.setText(getString(R.string.attentioned));
								mFocus.setVisibility(View.VISIBLE);
							} else { // 未关注，去关注
								isFocus = false;								
								startTiming();
								mFocusLayout.setVisibility(View.VISIBLE);
								mCloseImage.setVisibility(View.VISIBLE);
								mFocus.setText(getString(R.string.attention));
								mFocus.setVisibility(View.VISIBLE);
							}							
						} else { //未关注，去关注
							isFocus = false;
							startTiming();
							mFocusLayout.setVisibility(View.VISIBLE);
							mCloseImage.setVisibility(View.VISIBLE);
							mFocus.setText(getString(R.string.attention));
							mFocus.setVisibility(View.VISIBLE);
						}
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					{// 未关注，去关注
						startTiming();
						mFocusLayout.setVisibility(View.VISIBLE);
						mCloseImage.setVisibility(View.VISIBLE);
						mFocus.setText(getString(R.string.attention));
						mFocus.setVisibility(View.VISIBLE);
						isFocus = false;
					}	
				}
			});	
		} else { //未登录
			mFocus.setText(getString(R.string.attention));
			mFocus.setVisibility(View.VISIBLE);
			isFocus = false;
		}
	}
	
	/**
	 * Acts only while the fragment has an activity that isn't finishing, and shows a toast when
	 * there is no network. Otherwise the current isFocus picks unfollow, with confirmation, or
	 * follow.
	 */
	@OnClick(R.id.tv_title_right)
	public void focus(View v) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				ToastUtils.show(getActivity(), R.string.network_not_conn);
			} else {
				if (isFocus) {
					confirmDestroy();
				} else {
					focusStore();	
				}	
			}					
		}
	}
	
	/**
	 * Only the first dialog item, position 0, triggers the unfollow. Other items and the negative
	 * button just close the dialog. The dialog is dismissed before the request starts.
	 */
	void confirmDestroy() {
		CancleChoiceDialog.Builder builder = new CancleChoiceDialog.Builder(getActivity());
		builder.setItems(R.array.confirm_type, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int position) {
				dialog.dismiss();
				switch (position) {
				case 0: // 确定
					destroyFocusStore();
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		CancleChoiceDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Lists comments for the seller id read from preferences, not the id of the loaded store.
	 */
	@OnClick(R.id.all_comments)
	public void allComments(View v) {
		Intent intent = new Intent(getActivity(), CommentsListActivity.class);
		intent.putExtra("key_store_id", mSellerId);
		startActivity(intent);
	}
	
	/**
	 * Zeroing the count makes any running countdown end on its next tick, as well as hiding the
	 * prompt now.
	 */
	@OnClick(R.id.close)
	public void close(View v) {
		currentRestTime = 0;
		mFocusLayout.setVisibility(View.GONE);
		mCloseImage.setVisibility(View.GONE);
	}

	/**
	 *  关注店
	 */
	private void focusStore() {
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5*1000);
			http.configTimeout(5*1000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
			params.addBizParam("store_id", mStoreInfo == null ? 0 : mStoreInfo.getId());
			System.out.println(UrlUtils.getUrl("createFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"), 
					params.getRequestParams(),
					new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {				
					if (Parser.isSuccess(responseInfo)) {
						System.out.println(responseInfo.result);
						RespEntity<Object> respEntity = Parser.toRespEntity(responseInfo, Object.class);
						if (respEntity.getCode() == 0) {
							mFocusLayout.setVisibility(View.GONE);
							mCloseImage.setVisibility(View.GONE);
							mFocus.setVisibility(View.VISIBLE);
							mFocus.setText(getString(R.string.attentioned));
							isFocus = true;
							PreferenceUtils.put("key_is_focus", true);
							if (getActivity() != null && !getActivity().isFinishing()) {
								ToastUtils.show(getActivity(), R.string.focus_success);
							}
						}
					}				
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});	
		} else {
			if (getActivity() != null && !getActivity().isFinishing()) {
				ToastUtils.show(getActivity(), getResources().getString(R.string.toast_not_login));
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Mirror of focusStore using the unfollow URL. A response code of 0 resets the toggle to the
	 * follow label and isFocus to false. Failures leave the toggle unchanged.
	 */
	private void destroyFocusStore() {
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5*1000);
			http.configTimeout(5*1000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
			params.addBizParam("store_id", mStoreInfo == null ? 0 : mStoreInfo.getId());
			System.out.println(UrlUtils.getUrl("destoryFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("destoryFollow"), 
					params.getRequestParams(),
					new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (Parser.isSuccess(responseInfo)) {
						System.out.println(responseInfo.result);
						RespEntity<String> respEntity = Parser.toRespEntity(responseInfo, String.class);
						if (respEntity.getCode() == 0) {// 取消关注成功
							mFocus.setText(getString(R.string.attention));
							mFocus.setVisibility(View.VISIBLE);
							isFocus = false;
							if (getActivity() != null && !getActivity().isFinishing()) {
								ToastUtils.show(getActivity(), R.string.cancel_focus_success);
							}
						}
					}				
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});	
		} else {
			if (getActivity() != null && !getActivity().isFinishing()) {
				ToastUtils.show(getActivity(), getResources().getString(R.string.toast_not_login));
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	  /**
	   * Starts the analytics page and checks the follow state again, so the toggle is refreshed
	   * after returning from login or another screen.
	   */
	  @Override
	     public void onResume() {
	         super.onResume();
	         MobclickAgent.onPageStart(mPageName); 
	         loadFollow(mSellerId);

	      }
	     /**
	      * Ends the analytics page opened in onResume.
	      */
	     @Override
	     public void onPause() {
	         super.onPause();
	      	 MobclickAgent.onPageEnd(mPageName); 

	     }
}
