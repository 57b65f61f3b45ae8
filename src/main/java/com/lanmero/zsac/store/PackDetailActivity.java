/*
 * Shows the detail page of a service package product and lets the user book it, call its store or
 * open its full comment list. onCreate reads the product id, car and store from the launch intent
 * and starts one GET request. On success, init fills every view from the parsed Products object.
 * The price bar stays pinned by onScroll, and the two HTML image getters fetch missing images and
 * then redraw their text. mDetail stays null until that request succeeds, and every click handler
 * checks it before acting.
 */
package com.lanmero.zsac.store;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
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
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.dl.DownloadManager;
import com.lanmero.zsac.http.resp.Cars;
import com.lanmero.zsac.http.resp.Comments;
import com.lanmero.zsac.http.resp.CommentsList;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.reserve.ReserveActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LayoutScrollView;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.NoScrollGridView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the scroll view's listener so onScroll can reposition the floating copy of
 * the reserve bar.
 */
public class PackDetailActivity extends BaseActivity implements
		LayoutScrollView.OnScrollListener {
	/**
	 * Holds the parsed product once loading succeeds; the click handlers and the image download
	 * callbacks read it.
	 */
	private Products mDetail;
	@ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;

	/** 缺省图片加载 */
	private BitmapUtils mBitmapUtils;
	@ViewInject(R.id.reserve_layout)
	private RelativeLayout mReserveLayout;
	@ViewInject(R.id.top_reserve_layout)
	private LinearLayout mTopReserveLayout;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	/** 缺省文字提示语 */
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.image)
	private ImageView mImage;
	@ViewInject(R.id.price)
	private TextView mPrice;
	@ViewInject(R.id.original_price)
	private TextView mOriginalPrice;
	@ViewInject(R.id.top_original_price)
	private TextView mTopOriginalPrice;
	@ViewInject(R.id.top_price)
	private TextView mTopPrice;
	@ViewInject(R.id.tv_name)
	private TextView mTvName;
	@ViewInject(R.id.tv_store_name)
	private TextView mTvStoreName;
	@ViewInject(R.id.tv_address)
	private TextView mTvAddress;
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;
	@ViewInject(R.id.tv_models2)
	private TextView mTvModels2;
	@ViewInject(R.id.tv_detail)
	private TextView mTvDetail;
	@ViewInject(R.id.tv_models)
	private TextView mTvModels;
	@ViewInject(R.id.tv_service_detail)
	private TextView mTvServiceDetail;
	@ViewInject(R.id.layout_service_detail)
	private LinearLayout mLayoutServiceDetail;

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
	private CommentsImagesAdapter mCommentsImagesAdapter;

	/**
	 * 当前预约车辆
	 */
	private Car mCar;
	/**
	 * 当前用户信息
	 */
	private User mUser;
	/**
	 * Taken unchanged from the launch intent and forwarded to ReserveActivity, independent of the
	 * store embedded in mDetail.
	 */
	private Stores mStores;
	private Comments mComments;

	private int mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pack_detail);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.detail);

		// May be null when nobody is logged in; then mCar stays null unless the intent supplies
		// one.
		mUser = AppLoader.getInstance().getCurrentUser();

		Intent intent = getIntent();
		// A missing extra yields product id 0, which is still sent to the server as is.
		int productId = intent.getIntExtra("key_product_id", 0);
		mService = intent.getIntExtra("key_service", 0);
		mCar = (Car) intent.getSerializableExtra("key_car");
		// Without a car in the intent, the user's first car with isDefault equal to 1 is chosen,
		// else the first car; for cars [A(0), B(1)] the pick is B, and for [A(0), C(0)] it is A.
		if (mCar == null) {
			if (mUser != null) {
				List<Car> cars = mUser.getCars();
				if (cars != null && cars.size() > 0) {
					for (int i = 0; i < cars.size(); i++) {
						Car car = cars.get(i);
						if (car.getIsDefault() == 1) {
							mCar = car;
							break;
						}
					}
					if (mCar == null) {
						mCar = cars.get(0);
					}

				}
			}
		}
		mStores = (Stores) intent.getSerializableExtra("key_store");
		// Only starts the request; the views are filled later, from the callback, through init.
		loadPackDetail(productId);
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		// 设置缺省图片
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_index);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_index);
		mBitmapUtils.configDiskCacheEnabled(true);// 磁盘开关

		// 监听Layout滚动
		mScrollView.setOnScrollListener(this);

		// Each layout pass can put the floating bar back where the layout places it, so onScroll
		// reapplies the pinned position after every global layout.
		findViewById(R.id.parent_layout).getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// 一开始, 让上面那个假的 reverseLayout 移动到真正的被调用的位置.
						// 保证其位置的初始化的正确性.
						onScroll(mScrollView.getScrollY());
						System.out.println(mScrollView.getScrollY());
					}
				});
	}

	/**
	 * Maps the request lifecycle onto the three display states: loading at start, the detail on a
	 * success response, and the failure layout on a cancel, a network error or a server-side
	 * error.
	 */
	private void loadPackDetail(int productId) {
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("getProduct", productId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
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
						System.out.println("getProduct really data:"
								+ responseInfo.result);
						// On a server-side failure, the message from the response envelope is
						// shown as a toast; on a network failure, a dialog is shown instead.
						if (Parser.isSuccess(responseInfo)) {
							showDetailView();
							mDetail = Parser.toDataEntity(responseInfo,
									Products.class);
							init(mDetail);
						} else {
							showLoadFailLayout();
							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							ToastUtils.show(PackDetailActivity.this,
									resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showLoadFailLayout();
						showNetworkErrorDialog();
						Log.e("getProduct", msg, error);
					}
				});
	}

	/**
	 * The three helpers toggle the same loading, failure and empty views, so at most one of the
	 * loading and failure views is left visible.
	 */
	private void showLoading() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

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

	/**
	 * Fills both the scrolling content and the pinned top bar from one product; both prices are
	 * set twice because the bar duplicates them.
	 */
	void init(Products detail) {
		mBitmapUtils.display(mImage, detail.getImage());
		mPrice.setText("￥" + detail.getPrice());
		mTopPrice.setText("￥" + detail.getPrice());
		double original_price = detail.getOriginal_price();
		// 套餐原价
		if (original_price > 0) {
			mOriginalPrice.setVisibility(View.VISIBLE);
			mTopOriginalPrice.setVisibility(View.VISIBLE);
			mOriginalPrice.setText("￥" + original_price);
			// OR-ing in the strike-through flag keeps the paint's existing flags.
			mOriginalPrice.getPaint().setFlags(mOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// 设置中划线
			mTopOriginalPrice.setText("￥" + original_price);
			mTopOriginalPrice.getPaint().setFlags(mTopOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			mOriginalPrice.setVisibility(View.GONE);
			mTopOriginalPrice.setVisibility(View.GONE);
		}
		mTvName.setText(detail.getName());

		// 套餐/服务套用车型
		List<Cars> cars = detail.getCars();
		StringBuffer sb = new StringBuffer();
		// Each applicable car name is followed by the separator " , ", so two names give "A , B ,
		// " before trimming.
		for (int i = 0; i < cars.size(); i++) {
			sb.append(cars.get(i).getName());
			sb.append(" , ");
		}
		// An empty product car list means the package has no model restriction, which is shown as
		// the all-models text.
		if (TextUtils.isEmpty(sb)) {
			sb.append("所有车型");
			mTvModels.setText(sb);
		} else {
			String string = sb.toString();
			// Drops the last two characters of the joined names.
			mTvModels.setText(string.substring(0, string.length() - 2));
		}

		// 服务站相关信息
		Stores store = detail.getStore();
		if (store != null) {
			mTvStoreName.setText(store.getName());
			mTvAddress.setText(store.getAddr());
			 AppLoader app = AppLoader.getInstance();
			
			 double myLatitude = app.getLatitude();
			 double myLongitude = app.getLongitude();
			
			 // A zero latitude or longitude of the device is treated as no position, and the
			 // distance view is then left as it was.
			 if (!(myLatitude == 0 || myLongitude == 0)) {
			 LatLng pt1 = new LatLng(myLatitude, myLongitude);
			 double latitude = store.getLat();
			 double longitude = store.getLng();
			 LatLng pt2 = new LatLng(latitude, longitude);
			 double distance = DistanceUtil.getDistance(pt1, pt2);
			 // DistanceUtil returns meters; 2345 m becomes 2.345 and is shown as "2.35km".
			 if (distance > 0) {
			 distance /= 1000; // 单位换算：米 --> 公里
			 mTvDistance.setVisibility(View.VISIBLE);
			 mTvDistance.setText(String.format("%.2f", distance)
			 + "km");
			 }
			 }
		}

		// 服务详情
		String content = detail.getDetail();
		// The detail HTML goes through mServiceImageGetter, which may start downloads and later
		// re-render this same view.
		if (!TextUtils.isEmpty(content)) {
			mLayoutServiceDetail.setVisibility(View.VISIBLE);
			mTvServiceDetail.setVisibility(View.VISIBLE);
			mTvServiceDetail.setText(Html.fromHtml(content,
					mServiceImageGetter, null));
		} else {
			mLayoutServiceDetail.setVisibility(View.GONE);
			mTvServiceDetail.setVisibility(View.GONE);
		}
		// 没有车型时 sb 已是 "所有车型"
		if (cars.isEmpty()) {
			mTvModels2.setText(sb);
		} else {
			String string = sb.toString();
			// Same trimming as for mTvModels, since sb still holds the joined names.
			mTvModels2.setText(string.substring(0, string.length() - 2));
		}
		String notice = detail.getNotice();
		// Uses mImageGetter, whose download callback re-renders mTvDetail from mDetail's notice.
		if (!TextUtils.isEmpty(notice)) {
			mTvDetail.setText(Html.fromHtml(notice, mImageGetter, null));
		}

		mComments = detail.getComments();
		if (mComments != null) {
			List<CommentsList> commentsList = mComments.getList();
			if (commentsList != null && commentsList.size() > 0) {
				mUserEvaluationLayout.setVisibility(View.VISIBLE);
				// Only the first comment in the list is shown on this page; the rest are reached
				// through allComments.
				CommentsList comment = commentsList.get(0);
				mUserName.setText(comment.getUser_name());
				double grade = comment.getGrade();
				// The grade is rounded to two decimals and halved for the rating bar, so a grade
				// of 9 shows 4.5 stars; this assumes grades run on twice the bar's scale. The format
				// always uses a decimal point, so Double.valueOf can read it back in any locale.
				DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
				String format = df.format(grade);
				mUserStar.setRating((float) (Double.valueOf(format) / 2.0));
				mTime.setText(comment.getCreate_time());
				String commentContent = comment.getContent();
				if (TextUtils.isEmpty(commentContent)) {
					mContent.setVisibility(View.GONE);
				} else {
					mContent.setVisibility(View.VISIBLE);
					mContent.setText(commentContent);
				}
				String reply_content = comment.getReply_content();
				if (TextUtils.isEmpty(reply_content)) {
					mReplyLayout.setVisibility(View.GONE);
					mReplyContent.setVisibility(View.GONE);
				} else {
					mReplyLayout.setVisibility(View.VISIBLE);
					mReplyContent.setVisibility(View.VISIBLE);
					mReplyContent.setText(reply_content);
				}
				// The count label is set only when there is more than one comment, so with exactly
				// one it keeps its layout text.
				if (mComments.getTotal_num() > 1) {
					String value = String.format(
							getString(R.string.more_comments),
							mComments.getTotal_num());
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							value);
					// Colors the text from its start up to the "条评论" marker, so the number part of
					// the formatted string is highlighted.
					int indexOf = value.indexOf("条评论");
					int color = getResources().getColor(R.color.red);
					ssb.setSpan(new ForegroundColorSpan(color), 0, indexOf,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					mNum.setText(ssb);

				}
				List<String> list = comment.getImages();
				if (list != null && list.size() != 0) {
					mGridView.setVisibility(View.VISIBLE);
					int width = getWindowManager().getDefaultDisplay().getWidth();
					// Passes one fifth of the screen width as the image size, so a 1080-pixel-wide
					// display gives 216.
					int size = width / 5;
					mCommentsImagesAdapter = new CommentsImagesAdapter(this, list,
							size);
					mGridView.setAdapter(mCommentsImagesAdapter);
				} else {
					mGridView.setVisibility(View.GONE);
				}
			} else {
				mUserEvaluationLayout.setVisibility(View.GONE);
			}
		} else {
			mUserEvaluationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 预约
	 * 
	 * @param view
	 */
	@OnClick(R.id.reserve)
	public void reserve(View view) {
		reserve();
	}

	/**
	 * 置顶预约
	 * 
	 * @param view
	 */
	@OnClick(R.id.top_reserve)
	public void TopReserve(View view) {
		reserve();
	}

	/**
	 * Requires a stored user id, which is 0 when not logged in; otherwise it opens LoginActivity
	 * and returns here with nothing booked.
	 */
	private void reserve() {
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {

			// mDetail is only set after a successful load; before that there is nothing to reserve.
			if (mDetail == null) {
				return;
			}
			List<Cars> cars = mDetail.getCars();
			boolean isExist = false;
			// Matches the product's applicable car ids against the chosen car; the id length
			// selects the level of comparison.
			for (int i = 0; i < cars.size(); i++) {
				Cars car = cars.get(i);
				if (car != null) {
					String carId = car.getId();
					// An id of "-1" applies to every car, even when mCar is null; the loop keeps
					// going but the flag stays true.
					if (carId.equals("-1")) {
						isExist = true;
					} else {

						// Ids of length 3 are compared with the car's brand id, 6 with its series
						// id and 9 with its model id; ids of other lengths never match.
						if (carId.length() == 3) {
							// 品牌
							if (mCar != null) {
								if (carId.equals(mCar.getBrandId())) {
									isExist = true;
									break;
								}
							}
						} else if (carId.length() == 6) {
							// 车系
							if (mCar != null) {
								if (carId.equals(mCar.getSeriesId())) {
									isExist = true;
									break;
								}
							}
						} else if (carId.length() == 9) {
							// 车型
							if (mCar != null) {
								if (carId.equals(mCar.getModelId())) {
									isExist = true;
									break;
								}
							}
						}
					}
				}
			}
			// The reservation screen receives the car, the intent's store and the full product; a
			// non-matching car gets a toast and closes this screen.
			if (isExist) {
				Intent intent = new Intent(this, ReserveActivity.class);
				intent.putExtra("key_car", mCar);
				intent.putExtra("key_store", mStores);
				intent.putExtra("key_product", mDetail);
				startActivity(intent);
			} else {
				ToastUtils.show(this, "您的车型不在服务套餐适用车型范围内，您可直接进行店铺预约");
				finish();
			}
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 查看所有评论
	 * 
	 * @param view
	 */
	@OnClick(R.id.more_comments_layout)
	public void allComments(View view) {
		if (mDetail != null) {
			Stores store = mDetail.getStore();
			if (store != null) {
				Intent intent = new Intent(this, CommentsListActivity.class);
				intent.putExtra("key_store_id", store.getId());
				intent.putExtra("key_product_id", mDetail.getId());

				startActivity(intent);
			}
		}
	}

	/**
	 * 打电话
	 * 
	 * @param view
	 */
	@OnClick(R.id.tell)
	public void tell(View view) {
		String tel = null;
		if (mDetail != null) {
			Stores stores = mDetail.getStore();
			if (stores != null) {
				tel = stores.getTel();
				if (!TextUtils.isEmpty(tel)) {

					Uri uri = Uri.parse("tel:" + tel);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
				}
			}
		}
	}

	// 逻辑解释:
	// 首先, 给 reverseLayout 设置真正的位置, 让其保持不动.
	//
	// 然后, 不断的判断 reverseLayout 的相对位置是否处于假的 reverseLayout 的割下面下,
	// 如果是, 就要跟进, 保持 reverseLayout 的位置在真正的位置的下面.
	@Override
	public void onScroll(int scrollY) {

		// The floating bar sits at the real bar's top until the user scrolls past it, then at the
		// scroll offset; with the real bar at 600, scrollY 200 gives 600 and scrollY 800 gives
		// 800, so it stays at the visible top.
		int top = Math.max(scrollY,
				mReserveLayout.getTop());
		mTopReserveLayout
				.layout(0, top, mTopReserveLayout.getWidth(),
						top + mTopReserveLayout.getHeight());
	}

	/**
	 * Maps an image URL to a file in the image cache named after the URL's last path segment;
	 * cached files are decoded at their intrinsic size, and missing ones are downloaded and then
	 * trigger a full re-render of the notice.
	 */
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {

			Drawable drawable = null;
			// Keeps the text after the last '/', so ".../a/b.jpg" gives "b.jpg"; a source without
			// '/' is used whole because lastIndexOf returns -1.
			String imageName = source.substring(source.lastIndexOf("/") + 1,
					source.length());
			String fileString = Constants.IMG_CACHE_PATH + imageName;
			Log.i("DEBUG", fileString + "");
			Log.i("DEBUG", source + "");
			File newFile = new File(fileString);
			if (newFile.exists()) {
				Log.i("DEBUG", fileString + "  eixts");
				// createFromPath returns null for an undecodable file, such as one still being
				// downloaded; Html then shows its placeholder for that image.
				drawable = Drawable.createFromPath(fileString);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			} else {
				Log.i("DEBUG", fileString + " Do not eixts");
				// Downloads to the same cache path that the exists check reads, so the re-render
				// after success finds the file.
				DownloadManager dl = new DownloadManager(PackDetailActivity.this);
				String target = Constants.IMG_CACHE_PATH + imageName;

				try {
					dl.addNewDownload(source, target, imageName, false, false,
							new RequestCallBack<File>() {

								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									// Re-rendering calls this getter again for every image in the
									// notice, now reading the cached copies.
									String notice = mDetail.getNotice();
									mTvDetail.setText(Html.fromHtml(notice,
											mImageGetter, null));
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {

								}
							});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			// Null while the image is downloading, so Html draws its placeholder until the
			// re-render.
			return drawable;

		}
	};
	/**
	 * Same cache-then-download logic as mImageGetter, but its callback re-renders the service
	 * detail HTML into mTvServiceDetail.
	 */
	final Html.ImageGetter mServiceImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {

			Drawable drawable = null;
			String imageName = source.substring(source.lastIndexOf("/") + 1,
					source.length());
			String fileString = Constants.IMG_CACHE_PATH + imageName;
			Log.i("DEBUG", fileString + "");
			Log.i("DEBUG", source + "");
			File newFile = new File(fileString);
			if (newFile.exists()) {
				Log.i("DEBUG", fileString + "  eixts");
				drawable = Drawable.createFromPath(fileString);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			} else {
				Log.i("DEBUG", fileString + " Do not eixts");
				DownloadManager dl = new DownloadManager(PackDetailActivity.this);
				String target = Constants.IMG_CACHE_PATH + imageName;

				try {
					dl.addNewDownload(source, target, imageName, false, false,
							new RequestCallBack<File>() {

								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									// Reads the detail HTML from mDetail again rather than a
									// captured copy, so the latest loaded product is rendered.
									String content = mDetail.getDetail();
									mTvServiceDetail.setText(Html.fromHtml(
											content, mServiceImageGetter, null));
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {

								}
							});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			return drawable;
		}
	};

}
