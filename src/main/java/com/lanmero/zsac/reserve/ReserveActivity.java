/*
 * Books a maintenance appointment by collecting a car, service product, store, date and time slot,
 * contact name, phone and, for home service, an address, then posting them as an order. onCreate
 * fills the form from intent extras and the current user, and the text watchers and
 * onActivityResult call buttonEnabled so the submit button reflects which required values are set.
 * Choosing a time fetches the store's dates for the product's service and shows a popup with a
 * date list and a slot list; only picking a slot sets mReserveTime and mTimes. Submitting
 * validates, asks for confirmation, posts the order, then follows the store, sets a preference
 * flag and finishes.
 */
package com.lanmero.zsac.reserve;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.resp.Order;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.ReserveTime;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.resp.Times;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.lanmero.zsac.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 保养预约
 */
public class ReserveActivity extends BaseActivity {

	@ViewInject(R.id.ed_name)
	private EditText mEdName;// 联系人

	@ViewInject(R.id.ed_phone)
	private EditText mEdPhone;// 电话

	@ViewInject(R.id.ed_address)
	private EditText mEdAddress;// 地址

	@ViewInject(R.id.title)
	private View mTitleBar;

	private HorizontalListView mDateListView;

	private ListView mTimeListView;

	@ViewInject(R.id.tv_car)
	private TextView mTvCar;

	@ViewInject(R.id.tv_item)
	private TextView mTvItem;

	@ViewInject(R.id.tv_store)
	private TextView mTvStore;

	@ViewInject(R.id.tv_time)
	private TextView mTvTime;

	@ViewInject(R.id.tv_remark)
	private TextView mTvRemark;

	@ViewInject(R.id.submit)
	private Button mSubmit;

	@ViewInject(R.id.layout_address)
	private TableRow mLayoutAddress;

	@ViewInject(R.id.line_address)
	private View mLineAddress;

	private TextView mEmptyView;

	/**
	 * Request codes for the car picker, store picker and remark screen; onActivityResult switches
	 * on them, so they must stay distinct.
	 */
	private static final int REQ_SELECT_CAR = 16;
	private static final int REQ_SELECT_STORE = 32;
	private static final int REQ_REMARK = 48;

	private List<Car> mCars;
	private Products mProducts;
	private Car mCar;
	/**
	 * The slot picked in the popup; together with mReserveTime it is required by buttonEnabled and
	 * submit, and both are cleared when a different store is picked.
	 */
	private Times mTimes;
	private ReserveTime mReserveTime;
	// The date the time popup shows; it becomes mReserveTime only when one of its slots is picked.
	private ReserveTime mShownDate;
	private ProgressDialog mPrgDialog;
	private ProgressDialog mGetTimePrgDialog;
	private User mUser;

	private SelectDateListAdapter mSelectDateListAdapter;
	private SelectTimeListAdapter mSelectTimeListAdapter;

	private PopupWindow mItemPopupWindow;
	private PopupWindow mTimePopupWindow;
	private View mTimePopView;

	/**
	 * Replaced by the list the server returns in getOrderTime; the date adapter is built from this
	 * field.
	 */
	private List<ReserveTime> mDateList = new ArrayList<ReserveTime>();
	/**
	 * Slots of the date shown in the popup; a slot click's position indexes into this list.
	 */
	private List<Times> times = new ArrayList<Times>();

	/**
	 * Starts empty so an order without a remark still sends the parameter.
	 */
	private String mRemark = "";

	// 门店信息
	private Stores mStoreInfo;

	private final String mPageName = "ReserveActivity";

	private BitmapUtils mBitmapUtils;

	/**
	 * 2 means home service: the address row is shown, the address is required to enable submit,
	 * and the order is sent with service_mode 2; any other value is sent as service_mode 1.
	 */
	private int mReserveType = 1;

	/**
	 * 0 means no store chosen; selectTime, buttonEnabled and submit all treat 0 as missing.
	 */
	private int mStoreId = 0;

	/**
	 * Last store id returned by the store picker; it starts at 0, so the first pick clears the
	 * time even when it matches the store from the intent (intent store 5, pick 5: 0 != 5, time
	 * cleared).
	 */
	private int mTempStoreId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve);

		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(getString(R.string.reserve_1));

		// 获取门店id及产品id
		Intent intent = getIntent();
		// A missing extra falls back to 1, the in-store type.
		mReserveType = intent.getIntExtra("key_reserve_type", 1);
		mStoreInfo = (Stores) intent.getSerializableExtra("key_store");
		mCar = (Car) intent.getSerializableExtra("key_car");
		mProducts = (Products) intent.getSerializableExtra("key_product");
		// Store type 2 locks the store row: it is disabled and its drawables are removed.
		mStoreType = intent.getIntExtra("key_store_type", 1);

		// Without a store extra mStoreId stays 0 until a store result arrives in onActivityResult.
		if (mStoreInfo != null) {
			mStoreId = mStoreInfo.getId();
			String storeName = mStoreInfo.getName();
			if (!TextUtils.isEmpty(storeName)) {
				mTvStore.setText(storeName);
			}
		}

		if (mProducts != null) {
			mTvItem.setText(mProducts.getName());
		}

		// 如果是上门服务显示联系地址 隐藏
		if (mReserveType == 2) {
			mLineAddress.setVisibility(View.VISIBLE);
			mLayoutAddress.setVisibility(View.VISIBLE);
		} else {
			mLineAddress.setVisibility(View.GONE);
			mLayoutAddress.setVisibility(View.GONE);
		}

		if (mStoreType == 2) {
			mTvStore.setEnabled(false);
			mTvStore.setCompoundDrawables(null, null, null, null);
		} else {
			mTvStore.setEnabled(true);
		}

		mPrgDialog = new CustomProgressDialog(this);
		mGetTimePrgDialog = new CustomProgressDialog(this);

		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);

		mUser = AppLoader.getInstance().getCurrentUser();
		// With no user loaded the phone is left for the user to type.
		if (mUser != null) {
			mEdPhone.setText(mUser.getMobile());
		}

		// Car precedence: the car passed in the intent, else the user's car with isDefault 1, else
		// the user's first car; no user or an empty car list leaves mCar null and the car text
		// blank.
		if (mCar != null) {
			mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
		} else {
			if (mUser != null) {
				mCars = mUser.getCars();
				if (mCars != null && mCars.size() > 0) {
					for (int i = 0; i < mCars.size(); i++) {
						Car car = mCars.get(i);
						if (car.getIsDefault() == 1) {
							mCar = car;
							break;
						}
					}
					if (mCar == null) {
						mCar = mCars.get(0);
					}
					mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
				}
			}
		}

		// Each of the three watchers re-evaluates the submit button after every edit, so typing is
		// enough to enable it.
		mEdName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				buttonEnabled();
			}
		});

		mEdPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				buttonEnabled();
			}
		});

		mEdAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				buttonEnabled();
			}
		});

	}

	/**
	 * 服务详情
	 * 
	 * @Title: itemDetail
	 * @param v
	 */
	@OnClick(R.id.detail)
	public void itemDetail(View v) {
		// The product detail is rendered from HTML markup into the dialog message.
		CustomDialog dialog = new CustomDialog.Builder(this).setTitle(R.string.service_detail).setMessage(Html.fromHtml(mProducts.getDetail()))
				.create();
		dialog.show();
	}

	@OnClick(R.id.layout_time)
	public void selectTime(View v) {
		// mStoreId is set together with mStoreInfo, so this rejects the tap when no store was
		// chosen; otherwise the progress dialog shown here is dismissed by the getOrderTime
		// callbacks.
		if (mStoreInfo == null && mStoreId == 0) {
			Toast.makeText(ReserveActivity.this, R.string.empty_store, Toast.LENGTH_SHORT).show();
		} else {
			mGetTimePrgDialog.setMessage(getText(R.string.get_reserver_time));
			mGetTimePrgDialog.show();
			// The product's service code is narrowed to int because it is placed in the time
			// request URL.
			getOrderTime(mStoreId, (int) mProducts.getServices());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		System.out.println("requestCode: " + requestCode);

		// Each case acts only on its own expected result code; a cancelled or unexpected result
		// changes nothing except the button re-check below.
		switch (requestCode) {
		case REQ_SELECT_CAR:
			// Result OK carries a brand and series picked fresh; a new Car is built from them, so
			// it has no id from the server list.
			if (resultCode == IntentResult.OK) {
				Brand brand = (Brand) intent.getSerializableExtra("key_brand");
				CarCatalog series = (CarCatalog) intent.getSerializableExtra("key_series");

				mCar = new Car();
				mCar.setUid(mUser.getUid());
				mCar.setBrandId(String.valueOf(brand.getId()));
				mCar.setBrandName(brand.getName());
				mCar.setSeriesId(series.getId());
				mCar.setSeriesName(series.getName());
				mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
			}
			// Result CAR_OK carries an existing Car; a null extra leaves mCar null and the submit
			// button disabled.
			if (resultCode == IntentResult.CAR_OK) {
				mCar = (Car) intent.getSerializableExtra("key_car");
				if (mCar != null) {
					mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
				}
			}
			break;
		case REQ_SELECT_STORE:
			if (resultCode == IntentResult.STORE) {
				mStoreInfo = (Stores) intent.getSerializableExtra("key_store");
				mTvStore.setText(mStoreInfo.getName());
				mStoreId = mStoreInfo.getId();

				if (mTempStoreId != mStoreId) {
					mTempStoreId = mStoreId;
					mTvTime.setText("");
					mTimes = null;
					mReserveTime = null;
				}
			}
			break;
		case REQ_REMARK:
			// Only a SUBMIT result replaces the remark, so backing out of the remark screen keeps
			// the previous text.
			if (resultCode == IntentResult.SUBMIT) {
				mRemark = intent.getStringExtra("key_remark");
				mTvRemark.setText(mRemark);
			}
			break;
		}
		// Runs for every result, since a new car or a cleared time can flip the submit button.
		buttonEnabled();
	}

	/**
	 * Requires exactly 11 characters, all digits: "1380013800" fails the length check,
	 * "138-0013800" has 11 characters but fails the digit check; each failure shows its own toast
	 * before submit shows a second one.
	 */
	private boolean verifyMobile() {
		boolean verified = false;

		if (mEdPhone.length() != 11) {
			ToastUtils.show(this, R.string.error_mobile_length);
		} else if (!TextUtils.isDigitsOnly(mEdPhone.getText().toString())) {
			ToastUtils.show(this, R.string.error_mobile_format);
		} else {
			verified = true;
		}
		return verified;
	}

	/**
	 * Set from the "key_store_type" extra in onCreate; 2 locks the store row.
	 */
	private int mStoreType;

	@OnClick(R.id.submit)
	public void submit(View v) {
		// Checks run in a fixed order and only the first missing value is reported; they repeat
		// buttonEnabled's checks and add the digits-only phone rule.
		if (mCar == null) {
			Toast.makeText(ReserveActivity.this, R.string.empty_car, Toast.LENGTH_SHORT).show();
		} else if (mStoreId == 0) {
			Toast.makeText(ReserveActivity.this, R.string.empty_store, Toast.LENGTH_SHORT).show();
		} else if (mTimes == null || mReserveTime == null) {
			Toast.makeText(ReserveActivity.this, R.string.empty_time, Toast.LENGTH_SHORT).show();
		} else if (mEdName.getText().length() == 0) {
			Toast.makeText(ReserveActivity.this, R.string.empty_name, Toast.LENGTH_SHORT).show();
		} else if (!verifyMobile()) {
			Toast.makeText(ReserveActivity.this, R.string.empty_number, Toast.LENGTH_SHORT).show();
		} else {
			confirmSubmit();
		}
	}

	/**
	 * The order request is sent only from the positive button; the negative button just closes the
	 * dialog.
	 */
	private void confirmSubmit() {
		CustomDialog dialog = new CustomDialog.Builder(this).setTitle(R.string.submit_reservation).setMessage(R.string.confirm_appointment)
				.setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submit();
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

	/**
	 * Address is required only when a store object is set and the type is 2; the phone is checked
	 * for length here, while the digits-only rule is left to verifyMobile at submit.
	 */
	private void buttonEnabled() {
		if (mStoreInfo != null && mReserveType == 2) {
			if (mCar == null || mStoreId == 0 || mReserveTime == null || mTimes == null || mEdName.getText().length() <= 0
					|| mEdPhone.getText().length() != 11 || mEdAddress.getText().length() <= 0) {
				mSubmit.setEnabled(false);
			} else {
				mSubmit.setEnabled(true);
			}
		} else {
			if (mCar == null || mStoreId == 0 || mReserveTime == null || mTimes == null || mEdName.getText().length() <= 0
					|| mEdPhone.getText().length() != 11) {
				mSubmit.setEnabled(false);
			} else {
				mSubmit.setEnabled(true);
			}
		}
	}

	/**
	 * Reads mCar, mReserveTime, mTimes and mProducts directly, so it relies on submit having
	 * checked the first three beforehand.
	 */
	private void submit() {
		ParamUtils params = new ParamUtils();

		params.addBizParam("store_id", mStoreId);
		params.addBizParam("car_id", mCar.getId());
		params.addBizParam("service", mProducts.getServices());
		// The model name is appended straight after the series name, or nothing when it is empty,
		// e.g. brand "A", series "B", model "C" gives "A BC".
		String modelName = mCar.getModelName();
		if (TextUtils.isEmpty(modelName))
			modelName = "";
		params.addBizParam("car_name", mCar.getBrandName() + " " + mCar.getSeriesName() + modelName);
		params.addBizParam("order_date", mReserveTime.getDate());
		params.addBizParam("order_time", mTimes.getTime());
		params.addBizParam("tel", mEdPhone.getText().toString());
		// The user id sent is taken from the car, not from mUser; a car built from a brand and
		// series result gets the current user's uid when it is created.
		params.addBizParam("user_id", mCar.getUid());
		params.addBizParam("contacts", mEdName.getText().toString());

		// Home service adds pick_up_add; in-store orders send neither an address nor an empty one.
		if (mReserveType == 2) {
			params.addBizParam("service_mode", 2);
			String address = mEdAddress.getText().toString();
			if (TextUtils.isEmpty(address))
				address = "";
			params.addBizParam("pick_up_add", address);
		} else {
			params.addBizParam("service_mode", 1);
		}
		params.addBizParam("remark", mRemark);
		params.addBizParam("product_id", mProducts.getId());
		params.addBizParam("pay_mode", 1);// 支付方式
		params.addBizParam("price", mProducts.getPrice());
		params.setSecret(true);

		/**
		 * 发送请求
		 */
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addOrder"), params.getRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// The progress dialog opened here is dismissed in every later callback so it
				// cannot stay on screen.
				mPrgDialog.setMessage(getText(R.string.reservationing));
				mPrgDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				RespEntity<Order> resp = Parser.toRespEntity(responseInfo, Order.class);
				// 预约成功
				if (resp.getCode() == 0) {
					// The follow request runs on its own, and the screen finishes at once without
					// waiting for it.
					focus(mStoreId);

					ToastUtils.show(ReserveActivity.this, getString(R.string.appointment_success));
					finishActivity();
				} else {
					ToastUtils.show(ReserveActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				showNetworkErrorDialog();
			}

			@Override
			public void onCancelled() {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
			}

		});
	}

	/**
	 * 门店关注
	 * 
	 * @Title: focus
	 * @param store_id
	 */
	private void focus(int store_id) {
		// A stored user id of 0 means no logged-in user, so no follow request is sent.
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			// Five second connect and socket timeouts; a failure is ignored and only the focus
			// flag stays unset.
			http.configSoTimeout(5000);
			http.configTimeout(5000);

			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
			params.addBizParam("store_id", store_id);

			System.out.println(UrlUtils.getUrl("createFollow"));

			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"), params.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					RespEntity<Object> respEntity = Parser.toRespEntity(responseInfo, Object.class);

					if (respEntity.getCode() == 0) {
						// The focus flag is written only when the server answers code 0.
						PreferenceUtils.put("key_is_focus", true);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {

				}
			});
		}
	}

	/**
	 * 获取预约时间
	 * 
	 * @Title: getOrderTime
	 * @param store_id
	 * @param service
	 */
	private void getOrderTime(int store_id, int service) {
		HttpUtils http = new HttpUtils();
		// A cache expiry of 5 seconds lets a repeated request for the same URL within that time be
		// answered from the HTTP cache.
		http.configCurrentHttpCacheExpiry(5 * 1000);
		http.configSoTimeout(5000);
		http.configTimeout(5000);

		String url = UrlUtils.getUrl("getOrderTime", store_id, service);

		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (mGetTimePrgDialog.isShowing()) {
					mGetTimePrgDialog.dismiss();
				}

				// A failed parse or a null list leaves the popup closed with no message; only a
				// network failure shows the error dialog.
				if (Parser.isSuccess(responseInfo)) {
					List<ReserveTime> timeList = Parser.toListEntity(responseInfo, ReserveTime.class);
					System.out.println("time: " + timeList);
					// The field and the list handed to initPopup are the same list, so the adapter
					// and the click handlers see the same dates.
					mDateList = timeList;
					if (mDateList != null) {
						initPopup(mDateList);
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mGetTimePrgDialog.isShowing()) {
					mGetTimePrgDialog.dismiss();
				}
				showNetworkErrorDialog();
			}

			@Override
			public void onCancelled() {
				if (mGetTimePrgDialog.isShowing()) {
					mGetTimePrgDialog.dismiss();
				}
			}

		});
	}

	/**
	 * 根据分辨率弹出popupwindow
	 * 
	 * @Title: initPopup
	 * @param timeList
	 */
	private void initPopup(final List<ReserveTime> timeList) {
		// The popup takes three quarters of the screen width and is shifted right by the rest:
		// width 1080 gives 810 wide at x 270, flush with the right edge under the title bar.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int popWidth = width * 3 / 4;
		// Views are inflated once per window; dismissPopupWindow nulls the window on pause, so the
		// next open inflates a fresh view.
		if (mTimePopupWindow == null) {
			mTimePopView = getLayoutInflater().inflate(R.layout.popup_select_time, null);
			mTimePopupWindow = new PopupWindow(mTimePopView, popWidth, LayoutParams.FILL_PARENT);
			mDateListView = mTimePopView.findViewById(R.id.date_listview);
			mTimeListView = mTimePopView.findViewById(R.id.time_listview);
			mEmptyView = mTimePopView.findViewById(R.id.tv_empty);
		}
		mTimePopupWindow.setFocusable(true);
		mTimePopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 点击外部消失
		mTimePopupWindow.setOutsideTouchable(true);
		mTimePopupWindow.setAnimationStyle(R.style.popWindow_animation);

		/**
		 * 靠右显示，左边留出空白区域
		 */
		int xPos = width - popWidth;
		mTimePopupWindow.showAsDropDown(mTitleBar, xPos, 0);

		// Both adapters are rebuilt on each open; the slot adapter starts empty and is filled from
		// the first date below.
		mSelectDateListAdapter = new SelectDateListAdapter(this, mDateList);
		mDateListView.setAdapter(mSelectDateListAdapter);

		List<Times> list = new ArrayList<Times>();
		mSelectTimeListAdapter = new SelectTimeListAdapter(this, list);
		mTimeListView.setAdapter(mSelectTimeListAdapter);

		// With no slots for a date, the empty view is shown instead of the list.
		mTimeListView.setEmptyView(mEmptyView);

		// 点击时间，获取第一项数据
		if (timeList != null && timeList.size() > 0) {
			// Showing a date leaves mReserveTime and mTimes as picked, so closing the popup without
			// a slot keeps the date and time shown and sent together.
			mShownDate = timeList.get(0);
			times = mShownDate.getTimes();
			mSelectTimeListAdapter.setData(times);
			mSelectTimeListAdapter.notifyDataSetChanged();

			// Highlights the first date so it matches the slots just loaded.
			mSelectDateListAdapter.setSelectIndex(0);
			mSelectDateListAdapter.notifyDataSetChanged();
		}

		// Picking a date only changes mShownDate, the slot list and the highlight; the committed
		// date and time stay as they were.
		mDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (timeList != null && timeList.size() > 0) {
					mShownDate = timeList.get(position);
					times = mShownDate.getTimes();
					mSelectTimeListAdapter.setData(times);
					mSelectTimeListAdapter.notifyDataSetChanged();

					mSelectDateListAdapter.setSelectIndex(position);
					mSelectDateListAdapter.notifyDataSetChanged();
				}
			}
		});

		// A slot click commits both values: the shown date becomes mReserveTime and the slot at
		// this position in times becomes mTimes.
		mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTimePopupWindow.dismiss();
				mReserveTime = mShownDate;
				String date = mReserveTime.getDate();

				mTimes = times.get(position);
				String time = mTimes.getTime();

				String week = getWeek(mReserveTime.getWeek_day());
				// Displayed as date, weekday and time, separated by two spaces each.
				mTvTime.setText(date + "  " + week + "  " + time);

				buttonEnabled();
			}
		});
	}

	/**
	 * Maps 0 to Sunday through 6 to Saturday; any other value yields an empty string, leaving a
	 * blank between the date and time.
	 */
	private String getWeek(int week_day) {
		String week = "";
		switch (week_day) {
		case 0:
			week = getString(R.string.sunday);
			break;
		case 1:
			week = getString(R.string.monday);
			break;
		case 2:
			week = getString(R.string.tuesday);
			break;
		case 3:
			week = getString(R.string.wednesday);
			break;
		case 4:
			week = getString(R.string.thursday);
			break;
		case 5:
			week = getString(R.string.friday);
			break;
		case 6:
			week = getString(R.string.saturday);
			break;
		}
		return week;
	}

	/**
	 * 备注
	 * 
	 * @Title: remark
	 * @param v
	 */
	@OnClick(R.id.layout_remark)
	public void remark(View v) {
		// The current remark is passed along so the remark screen can start from it.
		Intent intent = new Intent(this, RemarkActivity.class);
		intent.putExtra("key_remark", mRemark);
		startActivityForResult(intent, REQ_REMARK);
	}

	private void finishActivity() {
		// The flag is written before finishing so it is stored once the order is accepted.
		PreferenceUtils.put("key_is_reserve", true);
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause for the analytics session.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);

		// Closing the popups on pause keeps them from outliving the visible screen; their fields
		// are nulled so the next time selection rebuilds them.
		dismissPopupWindow();
	}

	private void dismissPopupWindow() {
		if (mItemPopupWindow != null) {
			mItemPopupWindow.dismiss();
			mItemPopupWindow = null;
		}

		if (mTimePopupWindow != null) {
			mTimePopupWindow.dismiss();
			mTimePopupWindow = null;
		}
	}

}
