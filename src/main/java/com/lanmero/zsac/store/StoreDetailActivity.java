/*
 * Shows one store's details, fetched with a GET request keyed by the store id from the launching
 * intent, and lets the user follow or unfollow that store. The request callback switches between
 * loading, failure and detail views, and on success init fills the header, distance, coupon and
 * product lists and the first user comment. Coupon and product lists start cut to two rows, and
 * the more and collapse handlers swap the adapter between that subset and the full list. Follow
 * state is fetched on every resume and again once the store loads. When the store is not followed,
 * a prompt appears and a background countdown hides it through a main-thread handler.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.lanmero.zsac.BaseActivity;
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

/**
 * Activity fields are filled by ViewUtils.inject in onCreate; mStoreInfo stays null until the
 * store request succeeds, and most click handlers check for that before using it.
 */
public class StoreDetailActivity extends BaseActivity {
	/**
	 * Page name passed to the analytics page start and end calls in onResume and onPause, which
	 * must match to pair up.
	 */
	private final String mPageName = "StoreDetailActivity";
	/**
	 * Chooses what a tap on the title-right label does: true asks to confirm an unfollow, false
	 * sends a follow request.
	 */
	private boolean isFocus = false;
	@ViewInject(R.id.detail_layout)
	private LinearLayout mDetailLayout;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.store_image)
	private ImageView mStoreImage;
	@ViewInject(R.id.name)
	private TextView mName;
	@ViewInject(R.id.star)
	private RatingBar mStar;
	@ViewInject(R.id.certificationed_image)
	private ImageView mCertificationedImage;
	@ViewInject(R.id.img_loading)
	protected LoadingView mLoadingView;
	@ViewInject(R.id.address)
	private TextView mAddress;
	@ViewInject(R.id.office_hours)
	private TextView mOfficeHours;
	@ViewInject(R.id.tv_dynamic)
	private TextView mTvDynamic;
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;
	@ViewInject(R.id.more_item)
	private TextView moreItem;
	@ViewInject(R.id.more_pack_item)
	private TextView morePackItem;
	@ViewInject(R.id.coupons_list)
	private NoScrollListView mCouponsListView;
	@ViewInject(R.id.pack_list)
	private NoScrollListView mPackListView;
	@ViewInject(R.id.tv_title_right)
	private TextView mFocus;
	private BitmapUtils mBitmapUtils;
	private CouponsListAdapter mCouponsAdapter;
	private PackListAdapter mPackAdapter;
	/**
	 * mCar and mService come from the launching intent and are only passed on, to PackListAdapter
	 * and PackDetailActivity.
	 */
	private Car mCar;
	private int mService;
	/**
	 * mCouponsList and mProductsList hold the rows currently shown, while mAllCouponsList and
	 * mAllProducts hold the full lists from the store response.
	 */
	private List<CashCoupon> mCouponsList;
	private List<Products> mProductsList;
	private List<CashCoupon> mAllCouponsList;
	private List<Products> mAllProducts;
	private Stores mStoreInfo;
	/**
	 * Defaults to 0 when the intent has no store id, and that 0 is still sent to the server.
	 */
	private int mStoreId;

	@ViewInject(R.id.user_evaluation_layout)
	private LinearLayout mUserEvaluationLayout;
	@ViewInject(R.id.user_name)
	private TextView mUserName;
	@ViewInject(R.id.user_star)
	private RatingBar mUserStar;
	@ViewInject(R.id.time)
	private TextView mTime;
	@ViewInject(R.id.content)
	private TextView mContent;
	@ViewInject(R.id.reply_layout)
	private LinearLayout mReplyLayout;
	@ViewInject(R.id.reply_content)
	private TextView mReplyContent;
	@ViewInject(R.id.num)
	private TextView mNum;
	@ViewInject(R.id.images_grid)
	private NoScrollGridView mGridView;
	@ViewInject(R.id.coupons_layout)
	private LinearLayout mCouponsLayout;
	@ViewInject(R.id.pack_layout)
	private LinearLayout mPackLayout;
	@ViewInject(R.id.comment_reserve)
	private TextView mCommentReserve;
	private Comments mComments;
	private CommentsImagesAdapter mCommentsImagesAdapter;

	@ViewInject(R.id.more_layout)
	private LinearLayout moreLayout;
	@ViewInject(R.id.more_pack_layout)
	private LinearLayout morePackLayout;
	@ViewInject(R.id.collapse_layout)
	private LinearLayout mCollapseLayout;
	@ViewInject(R.id.collapse_pack_layout)
	private LinearLayout mCollapsePackLayout;
	// 关注倒计时的默认时间（秒）
	private int defaultTimeDuration = 5;
	/**
	 * Seconds left before the follow prompt hides. It is written by the countdown thread,
	 * startTiming and close, and read by the countdown thread.
	 */
	private int currentRestTime = 0;
	@ViewInject(R.id.focus_layout)
	private RelativeLayout mFocusLayout;
	@ViewInject(R.id.close)
	private ImageView mCloseImage;

	/**
	 * Starts the follow-prompt countdown only when none is running, since a positive
	 * currentRestTime means a countdown is already in progress. loadFollow runs on every onResume,
	 * so without this check each resume would start another thread. The background thread
	 * decrements currentRestTime once per second and stops at zero or below. close() sets the
	 * value to 0, so the running thread's next decrement takes it below zero and it then posts the
	 * hide message; a count left below zero is idle too.
	 */
	private void startTiming() {
		if (currentRestTime <= 0) {
			currentRestTime = defaultTimeDuration;
			new Thread(new Runnable() {

				@Override
				public void run() {

					while (true) {
						try {
							// Sleeping before each decrement means the first hide comes a full
							// defaultTimeDuration seconds after start, 5 seconds by default. An
							// interrupt is only printed, and the loop carries on.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentRestTime -= 1;
						System.out.println(currentRestTime);
						if (currentRestTime <= 0) {
							// The message goes to a handler on the main looper, because the prompt
							// views may only be changed on the UI thread.
							if (mCountDownHandler != null) {
								Message msg = mCountDownHandler
										.obtainMessage();
								msg.arg1 = 1;
								mCountDownHandler.sendMessage(msg);
							}
							break;
						}
					}
				}
			}).start();
		}

	}

	/**
	 * Main-looper handler for the countdown thread. arg1 == 1 marks the end of the countdown, and
	 * any other message is ignored.
	 */
	private Handler mCountDownHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				// 时间到结束后的动作
				mFocusLayout.setVisibility(View.GONE);
				mCloseImage.setVisibility(View.GONE);

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before ViewUtils.inject, since injection finds each annotated
		// field's view by id in the current content view.
		setContentView(R.layout.activity_store_detail);
		ViewUtils.inject(this);
		showBackButton();
		Intent intent = getIntent();
		// Store images are cached on disk under the app's image path, and the same placeholder is
		// used while loading and on failure.
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
		mBitmapUtils.configDiskCacheEnabled(true);
		// Missing extras default to 0, and a missing car extra leaves mCar null.
		mStoreId = intent.getIntExtra("key_store_id", 0);
		mService = intent.getIntExtra("key_service", 0);
		mCar = (Car) intent.getSerializableExtra("key_car");
		loadStoreDetail(mStoreId);
		// The clicked index is looked up in mCouponsList, the list the current adapter was built
		// from, so rows and data line up whether the list is expanded or collapsed. Coupons with
		// is_activity 1 open the deals screen with id and name, and others open the coupon detail
		// screen with only the id.
		mCouponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				CashCoupon cashCoupon = mCouponsList.get(index);
				if (cashCoupon.getIs_activity() == 1) {
					Intent intent = new Intent(StoreDetailActivity.this,
							DealsDetailActivity.class);
					intent.putExtra("key_coupon_id", cashCoupon.getId());
					intent.putExtra("key_coupon_name", cashCoupon.getName());
					startActivity(intent);
				} else {
					Intent intent = new Intent(StoreDetailActivity.this,
							CouponsDetailActivity.class);
					intent.putExtra("key_coupon_id", cashCoupon.getId());
					startActivity(intent);
				}

			}
		});
		// 评论预约
		setCommentReserve();

	}

	/**
	 * 设置评论预约点击
	 */
	private void setCommentReserve() {
		String str = getString(R.string.comment_reserve);
		// The suffix is added to the string resource, and the span starts at the resource's
		// length, so only the added text is colored orange.
		String totalStr = str + "进行预约";
		SpannableStringBuilder style = new SpannableStringBuilder(totalStr);
		style.setSpan(
				new ForegroundColorSpan(Color.parseColor("#ffbc30")), str
						.length(), totalStr.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mCommentReserve.setText(style);
	}

	/**
	 * 展开优惠券列表
	 * 
	 * @param v
	 */
	@OnClick(R.id.more_item)
	public void more(View v) {
		// Expanding shows every coupon by pointing the visible list at the full list and
		// rebuilding the adapter. The more row is swapped for the collapse row.
		moreLayout.setVisibility(View.GONE);
		mCollapseLayout.setVisibility(View.VISIBLE);
		mCouponsList = mAllCouponsList;
		mCouponsAdapter = new CouponsListAdapter(this, mCouponsList
				);
		mCouponsListView.setAdapter(mCouponsAdapter);
	}

	/**
	 * 收起优惠券列表
	 * 
	 * @param v
	 */
	@OnClick(R.id.collapse_item)
	public void collapse(View v) {
		System.out.println("mAllCouponsList: " + mAllCouponsList);
		// Rebuilds the visible list from the first two coupons. The more row text gets the hidden
		// count, for example 5 coupons gives 3.
		mCouponsList = new ArrayList<CashCoupon>();
		if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
			for (int i = 0; i < 2; i++) {
				mCouponsList.add(mAllCouponsList.get(i));
			}

		}
		moreLayout.setVisibility(View.VISIBLE);
		if (mAllCouponsList != null)
		moreItem.setText(String.format(getString(R.string.more_coupons),
				 (mAllCouponsList.size() - 2)));
		mCollapseLayout.setVisibility(View.GONE);
		mCouponsAdapter = new CouponsListAdapter(this, mCouponsList);
		mCouponsListView.setAdapter(mCouponsAdapter);

	}

	/**
	 * 展开服务列表
	 * 
	 * @param v
	 */
	@OnClick(R.id.more_pack_item)
	public void morePack(View v) {
		// Same expand step as for coupons, applied to the product list with the same
		// PackListAdapter arguments that init uses.
		morePackLayout.setVisibility(View.GONE);
		mCollapsePackLayout.setVisibility(View.VISIBLE);
		mProductsList = mAllProducts;
		mPackAdapter = new PackListAdapter(mProductsList, this,
				true, mCar, mService, mStoreInfo);
		mPackListView.setAdapter(mPackAdapter);
	}

	/**
	 * 收起服务列表
	 * 
	 * @param v
	 */
	@OnClick(R.id.collapse_pack_item)
	public void collapsePack(View v) {
		System.out.println("mAllProducts: " + mAllProducts);
		// Collapsing the product list keeps the first two products and labels the more row with
		// the rest, for example 4 products gives 2.
		mProductsList = new ArrayList<Products>();
		if (mAllProducts != null && mAllProducts.size() > 2) {
			for (int i = 0; i < 2; i++) {
				mProductsList.add(mAllProducts.get(i));
			}

		}
		morePackLayout.setVisibility(View.VISIBLE);
		if (mAllProducts != null)
			morePackItem.setText(String.format(getString(R.string.more_pack),
					 (mAllProducts.size() - 2)));
		mCollapsePackLayout.setVisibility(View.GONE);
		mPackAdapter = new PackListAdapter(mProductsList, this,
				true, mCar, mService, mStoreInfo);
		mPackListView.setAdapter(mPackAdapter);

	}

	/**
	 * 加载门店信息
	 */
	private void loadStoreDetail(int storeId) {
		// The request goes to the getStore URL built from the store id, with the base request
		// parameters. onStart shows the spinner, success shows the detail view before the response
		// status is checked, and a non-success status hides the info sections, shows a toast and
		// closes the screen.
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("getStore", storeId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("getStore really data:"
								+ responseInfo.result);
						showDetailView();
						if (Parser.isSuccess(responseInfo)) {

							mStoreInfo = Parser.toDataEntity(responseInfo,
									Stores.class);
							init(mStoreInfo);
						} else {
							mAddress.setVisibility(View.GONE);
							mOfficeHours.setVisibility(View.GONE);
							mCouponsLayout.setVisibility(View.GONE);
							mPackLayout.setVisibility(View.GONE);
							moreLayout.setVisibility(View.GONE);
							morePackLayout.setVisibility(View.GONE);
							ToastUtils.show(StoreDetailActivity.this,
									getString(R.string.store_unexist));
							finish();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure shows the error dialog and the retry layout, whose
						// button calls loadStoreDetail again through reload.
						showNetworkErrorDialog();
						showLoadFailLayout();
					}

					@Override
					public void onCancelled() {

					}
				});
	}

	/**
	 * Each state helper sets visibility on the spinner, the failure layout and the detail layout.
	 * showLoadFailLayout leaves the detail layout as it was, which is hidden after showLoading.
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

	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 重新加载
	 * 
	 * @param v
	 */
	@OnClick(R.id.btn_retry)
	public void reload(View v) {
		loadStoreDetail(mStoreId);
	}

	/**
	 * 查看图片
	 * 
	 * @param v
	 */
	@OnClick(R.id.store_image)
	public void imageDetail(View v) {
		if (mStoreInfo != null) {
			List<Images> images = mStoreInfo.getImages();
			// The picture screen opens only when at least one image is present.
			if (images != null && images.size() > 0) {
				Intent intent = new Intent(this, PictureDetailActivity.class);
				// The image list is cast to Serializable so it can travel as an intent extra to
				// the picture screen.
				intent.putExtra("key_images", (Serializable) images);
				startActivity(intent);
			}
		}
	}

	@OnClick(R.id.call)
	public void call(View v) {
		if (mStoreInfo != null) {
			String tel = mStoreInfo.getTel();
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call
			// itself.
			Uri uri = Uri.parse("tel:" + tel);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		}
	}

	@OnClick(R.id.address)
	public void address(View v) {
		if (mStoreInfo != null) {
			Intent intent = new Intent(this, StoreAddressActivity.class);
			// The extra named key_store_name carries the store's address string.
			intent.putExtra("key_store_name", mStoreInfo.getAddr());
			startActivity(intent);
		}
	}

	@OnClick(R.id.detail_layout)
	public void storeDetail(View v) {
		if (mStoreInfo != null) {
			Intent intent = new Intent(this, StoreInfoActivity.class);
			// The whole Stores object goes into the intent, so the Stores type must be
			// serializable or parcelable for putExtra to accept it.
			intent.putExtra("key_descroption", mStoreInfo);
			startActivity(intent);
		}
	}

	@OnClick(R.id.navigation)
	public void navigation(View v) {
		double latitude = AppLoader.getInstance().getLatitude();
		double longitude = AppLoader.getInstance().getLongitude();
		// A latitude or longitude of exactly 0 counts as no known location, so the route screen is
		// not opened.
		if (latitude == 0 || longitude == 0) {
			ToastUtils.show(this, R.string.no_location_to_draw_route);
		} else {
			Intent intent = new Intent(this, StoreRouteActivity.class);
			intent.putExtra("key_lng", mStoreInfo.getLng());
			intent.putExtra("key_lat", mStoreInfo.getLat());
			// The user's own coordinates are narrowed to float for the route screen.
			intent.putExtra("key_my_lng", (float) longitude);
			intent.putExtra("key_my_lat", (float) latitude);
			intent.putExtra("key_order_name", mStoreInfo.getName());
			startActivity(intent);
		}

	}

	/**
	 * 初始化数据
	 * 
	 * @param info
	 */
	void init(Stores info) {
		// A null store leaves every view as it was.
		if (info != null) {
			// 加载是否关注
			loadFollow(info.getId());

			String name = info.getName();
			// 设置title
			setTitleText(name);
			// 设置名称
			mName.setText(name);
			// 设置星级
			double star = info.getGrade();
			// The grade is rounded to two decimals and then halved, so a 10-point grade maps to
			// five stars. For example, 7.456 becomes 7.46, giving 3.73 stars. "#.00" formats with
			// a decimal point in every locale, so Double.valueOf can read it back.
			DecimalFormat gradeFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
			// Formatting with US symbols keeps a dot as the decimal separator, so Double.valueOf
			// can parse the result back.
			String formattedGrade = gradeFormat.format(star);
			mStar.setRating((float) (Double.valueOf(formattedGrade) / 2));
			// 设置地址
			mAddress.setText(info.getAddr());
			// 设置营业时间
			mOfficeHours.setText(String.format(getString(R.string.office_hours),
					info.getOffice_hours()));
			// 设置动态
			mTvDynamic.setText(info.getSummary());
			AppLoader instance = AppLoader.getInstance();
			// 设置距离
			double myLatitude = instance.getLatitude();
			double myLongitude = instance.getLongitude();
			LatLng pt1 = new LatLng(myLatitude, myLongitude);
			double lat = info.getLat();
			double lng = info.getLng();
			LatLng pt2 = new LatLng(lat, lng);
			// DistanceUtil returns meters, converted here to kilometers with two decimals, for
			// example 1534 m shows as 1.53km. A distance of 0 or less leaves the distance view as
			// it was.
			double distance = DistanceUtil.getDistance(pt1, pt2);
			if (distance > 0) {
				distance = distance / 1000;
				mTvDistance.setVisibility(View.VISIBLE);
				mTvDistance.setText(String.format("%.2f",
						distance)
						+ "km");
			}

			// 设置图片
			String icon = info.getIcon();
			// The icon is loaded into the header image through the cached bitmap loader, which
			// shows the placeholder while loading.
			mBitmapUtils.display(mStoreImage, icon);
			// 设置是否显示商家认证图片
			if (isCertificated(info.getCertificated_info())) {
				mCertificationedImage.setVisibility(View.VISIBLE);
			} else {
				mCertificationedImage.setVisibility(View.GONE);
			}
			// A missing coupon list is replaced by an empty one, so the size checks below never
			// see null.
			mAllCouponsList = info.getCoupons() != null ? info.getCoupons() : new ArrayList<CashCoupon>();
			mCouponsList = new ArrayList<CashCoupon>();
			// Coupons: more than two shows the first two plus a "more" row. Otherwise all of them
			// are shown. A store sent without a coupon list has no coupons.
			if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
				for (int i = 0; i < 2; i++) {
					mCouponsList.add(mAllCouponsList.get(i));
				}
				moreLayout.setVisibility(View.VISIBLE);
				moreItem.setText(String.format(getString(R.string.more_coupons),
						 (mAllCouponsList.size() - 2)));
			} else {
				mCouponsList.addAll(mAllCouponsList);
				moreLayout.setVisibility(View.GONE);
			}
			// With no coupons at all, the whole coupon section and its more row are hidden.
			if (mAllCouponsList.size() > 0) {
				mCouponsLayout.setVisibility(View.VISIBLE);
				mCouponsAdapter = new CouponsListAdapter(this,
						mCouponsList);
				mCouponsListView.setAdapter(mCouponsAdapter);
			} else {
				mCouponsLayout.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
			}

			// Products get the same null-to-empty replacement as coupons.
			mAllProducts = info.getProducts() != null ? info.getProducts() : new ArrayList<Products>();
			mProductsList = new ArrayList<Products>();
			// Products follow the same first-two rule as coupons, and a missing list likewise
			// means none.
			if (mAllProducts != null && mAllProducts.size() > 2) {

				for (int i = 0; i < 2; i++) {
					mProductsList.add(mAllProducts.get(i));
				}
				morePackLayout.setVisibility(View.VISIBLE);
				morePackItem.setText(String.format(getString(R.string.more_pack),
						 (mAllProducts.size() - 2)));
			} else {
				mProductsList.addAll(mAllProducts);
				morePackLayout.setVisibility(View.GONE);
			}
			// The product section is shown only when at least one product exists. Otherwise the
			// section and its more row are hidden.
			if (mAllProducts.size() > 0) {
				mPackLayout.setVisibility(View.VISIBLE);
				mPackAdapter = new PackListAdapter(mProductsList, this,
						true, mCar, mService, mStoreInfo);
				mPackListView.setAdapter(mPackAdapter);
			} else {
				mPackLayout.setVisibility(View.GONE);
				morePackLayout.setVisibility(View.GONE);
			}

			// The listener reads mProductsList at click time, so it follows expand and collapse,
			// and the bounds check ignores positions past the visible list.
			mPackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if (mProductsList != null && mProductsList.size() > 0
							&& position < mProductsList.size()) {
						Products products = mProductsList.get(position);
						Intent intent = new Intent(StoreDetailActivity.this,
								PackDetailActivity.class);
						// The detail screen gets the product id plus the car, service and store
						// values this screen received or loaded.
						intent.putExtra("key_product_id", products.getId());
						intent.putExtra("key_car", mCar);
						intent.putExtra("key_service", mService);
						intent.putExtra("key_store", mStoreInfo);
						startActivity(intent);
					}
				}
			});

			// 用户评价
			mComments = info.getComments();
			if (mComments != null) {
				List<CommentsList> commentsList = mComments.getList();
				if (commentsList != null && commentsList.size() > 0) {
					mUserEvaluationLayout.setVisibility(View.VISIBLE);
					CommentsList comment = commentsList.get(0);
					// 设置昵称
					mUserName.setText(comment.getUser_name());

					// 设置星级
					double grade = comment.getGrade();
					DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
					String format = df.format(grade);
					// Comment grades are rounded and halved like the store grade, for example 9
					// becomes 4.5 stars.
					mUserStar.setRating((float) (Double.valueOf(format) / 2));

					// 设置时间
					mTime.setText(comment.getCreate_time());
					// 设置内容
					String content = comment.getContent();
					if (TextUtils.isEmpty(content)) {
						mContent.setVisibility(View.GONE);
					} else {
						mContent.setVisibility(View.VISIBLE);
						mContent.setText(content);
					}
					// 设置回复内容
					String reply_content = comment.getReply_content();
					if (TextUtils.isEmpty(reply_content)) {
						mReplyLayout.setVisibility(View.GONE);
					} else {
						mReplyLayout.setVisibility(View.VISIBLE);
						mReplyContent.setText(reply_content);
					}
					// 设置评论总数，数字部分标红
					if (mComments.getTotal_num() > 1) {
						String value = String.format(
								getString(R.string.more_comments),
								mComments.getTotal_num());
						SpannableStringBuilder ssb = new SpannableStringBuilder(
								value);
						int indexOf = value.indexOf("条评论");
						int color = getResources().getColor(R.color.red);
						ssb.setSpan(new ForegroundColorSpan(color), 0, indexOf,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						mNum.setText(ssb);
					}
					// 设置图片结果集
					List<String> list = comment.getImages();
					if (list == null || list.size() == 0) {
						mGridView.setVisibility(View.GONE);
					} else {
						mGridView.setVisibility(View.VISIBLE);
						WindowManager wm = getWindowManager();
						// Each comment image cell is given one fifth of the screen width.
						int width = wm.getDefaultDisplay().getWidth() / 5;
						mCommentsImagesAdapter = new CommentsImagesAdapter(
								this, list, width);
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
	 * Returns true for values of 2 or more, so for example 1 hides the badge and 2 or 3 shows it.
	 */
	private boolean isCertificated(long certificated_info) {
		return certificated_info >= 2;
	}

	/**
	 * 评论预约
	 * 
	 * @param v
	 */
	@OnClick(R.id.reserve)
	public void reserve(View v) {
		// The booking screen opens even before the store loads, and then it gets no store extra.
		Intent intent = new Intent(this, CommentReserveActivity.class);
		if (mStoreInfo != null) {
			intent.putExtra("key_store", mStoreInfo);
		}
		startActivity(intent);
	}

	/**
	 * 加载是否关注
	 * 
	 * @param store_id
	 */
	private void loadFollow(int store_id) {
		// A stored user id of 0 means not logged in. In that case no request is made, the label
		// reads attention, and no countdown or prompt starts.
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			// The cache expiry and both timeouts are all 5000 ms.
			http.configCurrentHttpCacheExpiry(5000);
			http.configSoTimeout(5000);
			http.configTimeout(5000);
			String url = UrlUtils.getUrl("isFollowed", uid, store_id);
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// A non-success response changes nothing, so the label and isFocus
							// keep their earlier values.
							if (Parser.isSuccess(responseInfo)) {
								Followe followe = Parser.toDataEntity(
										responseInfo, Followe.class);
								if (followe != null) {
									int isFollowed = followe.getIs_followed();
									// An is_followed value of 1 shows the followed label and
									// leaves the prompt as it is. Any other value, a null body or
									// a failed request marks the store unfollowed, starts the
									// countdown and shows the prompt.
									if (isFollowed == 1) {
										mFocus.setVisibility(View.GONE);
										isFocus = true;
										mFocus.setText(getString(R.string.attentioned));
										mFocus.setVisibility(View.VISIBLE);
									} else {
										isFocus = false;
										startTiming();
										mFocusLayout.setVisibility(View.VISIBLE);
										mCloseImage.setVisibility(View.VISIBLE);
										mFocus.setText(getString(R.string.attention));
										mFocus.setVisibility(View.VISIBLE);
									}
								} else {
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
							startTiming();
							mFocusLayout.setVisibility(View.VISIBLE);
							mCloseImage.setVisibility(View.VISIBLE);
							mFocus.setText(getString(R.string.attention));
							mFocus.setVisibility(View.VISIBLE);
							isFocus = false;
						}

						@Override
						public void onStart() {

						}
					});
		} else {
			mFocus.setText(getString(R.string.attention));
			mFocus.setVisibility(View.VISIBLE);
			isFocus = false;
		}
	}

	/**
	 * 关注
	 * 
	 * @param v
	 */
	@OnClick(R.id.tv_title_right)
	public void focus(View v) {
		// Taps are ignored while the activity is finishing, and no request is made without a
		// network connection.
		if (isFinishing()) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.show(this, R.string.network_not_conn);
		} else {
			if (isFocus) {
				confirmDestroy();
			} else {
				focusStore();
			}
		}
	}

	/**
	 * 确认取消关注
	 */
	void confirmDestroy() {
		CancleChoiceDialog.Builder builder = new CancleChoiceDialog.Builder(
				this);
		// Only item 0 of the confirm list sends the unfollow request, and every choice dismisses
		// the dialog first.
		builder.setItems(R.array.confirm_type,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dialog.dismiss();
						switch (position) {
						case 0:
							destroyFocusStore();
							break;
						}

					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		CancleChoiceDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 查看全部评论
	 * 
	 * @param v
	 */
	@OnClick(R.id.all_comments)
	public void allComments(View v) {
		// The comments list screen gets the id from the intent, so it works even if the store
		// request failed.
		Intent intent = new Intent(this, CommentsListActivity.class);
		intent.putExtra("key_store_id", mStoreId);
		startActivity(intent);
	}

	/**
	 * 关闭关注板块
	 * 
	 * @param v
	 */
	@OnClick(R.id.close)
	public void close(View v) {
		// Hides the prompt at once and zeroes the shared counter, which keeps startTiming's
		// no-overlap check working.
		currentRestTime = 0;
		mFocusLayout.setVisibility(View.GONE);
		mCloseImage.setVisibility(View.GONE);
	}

	// 添加关注红心
	private void focusStore() {
		// Without a logged-in user, a toast is shown and the login screen opens. The follow state
		// is requested again in onResume on return.
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5000);
			http.configTimeout(5000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id",
					PreferenceUtils.getInt("key_user_id"));
			// If the store has not loaded yet, 0 is sent as the store id.
			params.addBizParam("store_id",
					mStoreInfo == null ? 0 : mStoreInfo.getId());
			System.out.println(UrlUtils.getUrl("createFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"),
					params.getRequestParams(), new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (Parser.isSuccess(responseInfo)) {
								System.out.println(responseInfo.result);
								RespEntity<Object> respEntity = Parser
										.toRespEntity(responseInfo,
												Object.class);
								// Only a response code of 0 counts as success. It hides the
								// prompt, marks the store followed and saves key_is_focus as true,
								// while request failures change nothing.
								int code = respEntity.getCode();
								if (code == 0) {
									mFocusLayout.setVisibility(View.GONE);
									mCloseImage.setVisibility(View.GONE);
									mFocus.setVisibility(View.VISIBLE);
									mFocus.setText(getString(R.string.attentioned));
									isFocus = true;
									PreferenceUtils.put("key_is_focus", true);
									if (!isFinishing()) {
										ToastUtils.show(StoreDetailActivity.this,
												R.string.focus_success);
									}
								}

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {

						}

						@Override
						public void onStart() {

						}
					});
		} else {
			if (isFinishing()) {
				return;
			}
			ToastUtils.show(this,
					getResources().getString(R.string.toast_not_login));
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	// 取消关注红心
	private void destroyFocusStore() {
		// Unfollowing uses the same user check, parameters and login fallback as focusStore, but
		// sends them to the destoryFollow URL.
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5000);
			http.configTimeout(5000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id",
					PreferenceUtils.getInt("key_user_id"));
			params.addBizParam("store_id",
					mStoreInfo == null ? 0 : mStoreInfo.getId());
			System.out.println(UrlUtils.getUrl("destoryFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("destoryFollow"),
					params.getRequestParams(), new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (Parser.isSuccess(responseInfo)) {
								System.out.println(responseInfo.result);
								RespEntity<String> respEntity = Parser
										.toRespEntity(responseInfo,
												String.class);
								int code = respEntity.getCode();
								// On code 0 the label goes back to attention and isFocus to false.
								// The prompt is not shown again, and key_is_focus is not changed
								// here.
								if (code == 0) {
									mFocus.setText(getString(R.string.attention));
									mFocus.setVisibility(View.VISIBLE);
									isFocus = false;
									if (!isFinishing()) {
										ToastUtils.show(StoreDetailActivity.this,
												R.string.cancel_focus_success);
									}
								}

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {

						}

						@Override
						public void onStart() {

						}
					});
		} else {
			if (isFinishing()) {
				return;
			}
			ToastUtils.show(this,
					getResources().getString(R.string.toast_not_login));
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Each resume runs loadFollow with the intent's store id, so follow state is current after
	 * returning from login or another screen.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// 加载是否关注
		loadFollow(mStoreId);
	}

	/**
	 * Ends the analytics page and session started in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);

	}
}
