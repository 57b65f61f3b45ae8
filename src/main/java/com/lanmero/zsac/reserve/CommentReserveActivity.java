/*
 * Collects the details of a service reservation (service item, store, car, date and time slot,
 * contact name and phone, an optional remark and, for pick-up bookings, an address) and posts them
 * as an order. Services and time slots are fetched over HTTP and shown in popups that drop down
 * from the title bar; car, store and remark come back from other screens through onActivityResult.
 * Every change to a selection or text field re-runs buttonEnabled, so the submit button follows
 * the current state. Submitting goes through submit(View), then confirmSubmit, then the private
 * submit(), and a successful order also sends a follow request for the store before the screen
 * closes.
 */
package com.lanmero.zsac.reserve;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.resp.Order;
import com.lanmero.zsac.http.resp.ReserveTime;
import com.lanmero.zsac.http.resp.Services;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.resp.Times;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.store.SelectItemAdapter;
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
 * Shared state lives in fields: -1 in mService and 0 in mStoreId mean nothing has been picked yet,
 * and mReserveTime and mTimes stay null until a time slot is tapped.
 */
public class CommentReserveActivity extends BaseActivity {

	@ViewInject(R.id.title)
	private View mTitleBar;

	@ViewInject(R.id.tv_item)
	private TextView mTvItem;

	@ViewInject(R.id.tv_store)
	private TextView mTvStore;

	@ViewInject(R.id.tv_car)
	private TextView mTvCar;

	@ViewInject(R.id.tv_time)
	private TextView mTvTime;

	@ViewInject(R.id.tv_remark)
	private TextView mTvRemark;

	@ViewInject(R.id.submit)
	private Button mSubmit;

	@ViewInject(R.id.ed_name)
	private EditText mEdName;

	@ViewInject(R.id.ed_phone)
	private EditText mEdPhone;

	@ViewInject(R.id.ed_address)
	private EditText mEdAddress;

	@ViewInject(R.id.layout_address)
	private TableRow mLayoutAddress;

	@ViewInject(R.id.line_address)
	private View mLineAddress;

	private User mUser;

	private ProgressDialog mGetTimePrgDialog;
	private ProgressDialog mPrgDialog;
	private ProgressDialog mGetServicePrgDialog;

	private Car mCar;
	private Stores mStore;
	private List<Car> mCars;
	/**
	 * Holds a bit value, not the service id: the item click sets it to 2 << (service_id - 1), and
	 * it is sent as the service parameter of both getOrderTime and addOrder.
	 */
	private int mService = -1;
	private String mServiceName;
	/**
	 * 0 means no store; it is filled from the intent's store or from the store picker result.
	 */
	private int mStoreId;
	/**
	 * The date whose slot was last picked, paired with mTimes; submit sends its getDate() as
	 * order_date.
	 */
	private ReserveTime mReserveTime;
	// The date the time popup shows; it becomes mReserveTime only when one of its slots is picked.
	private ReserveTime mShownDate;
	private Times mTimes;
	/**
	 * Replaced wholesale by each successful getOrderTime response, and handed both to initPopup
	 * and to the date adapter.
	 */
	private List<ReserveTime> mDateList = new ArrayList<ReserveTime>();
	/**
	 * Slots of the date now shown in the popup; the time list's click handler indexes into this
	 * list, so it must stay in step with the adapter data.
	 */
	private List<Times> times = new ArrayList<Times>();
	private String mRemark = "";

	/**
	 * 2 is the pick-up type, which shows and requires the address row and sends service_mode 2
	 * with pick_up_add; any other value is treated as type 1.
	 */
	private int mReserveType = 1;

	private View mItemPopView;

	private View mTimePopView;

	private PopupWindow mItemPopupWindow;

	private GridView mItemList;

	private List<Services> mServices;
	private SelectItemAdapter mAdapter;

	private PopupWindow mTimePopupWindow;

	private TextView mEmptyView;

	private HorizontalListView mDateListView;

	private ListView mTimeListView;

	private SelectDateListAdapter mSelectDateListAdapter;

	private SelectTimeListAdapter mSelectTimeListAdapter;

	private Stores mStoreInfo;
	private final String mPageName = "CommentReserveActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_reserve);

		ViewUtils.inject(this);

		super.showBackButton();
		super.setTitleText(getString(R.string.reserve_1));

		Intent intent = getIntent();

		// Without extras the screen defaults to type 1, no store and service -1, so the user must
		// pick an item first.
		mReserveType = intent.getIntExtra("key_reserve_type", 1);
		mStoreInfo = (Stores) intent.getSerializableExtra("key_store");
		mService = intent.getIntExtra("key_service", -1);
		if (mStoreInfo != null) {
			mStoreId = mStoreInfo.getId();
			String storeName = mStoreInfo.getName();
			if (!TextUtils.isEmpty(storeName)) {
				mTvStore.setText(storeName);
			}
		}

		// Only type 2 shows the address row and its divider; buttonEnabled and submit check the
		// same type before using the address.
		if (mReserveType == 2) {
			mLineAddress.setVisibility(View.VISIBLE);
			mLayoutAddress.setVisibility(View.VISIBLE);
		} else {
			mLineAddress.setVisibility(View.GONE);
			mLayoutAddress.setVisibility(View.GONE);
		}

		// The store field is disabled and stripped of its drawables regardless of the intent, so
		// it does not respond to taps and shows no picker arrow.
		mTvStore.setEnabled(false);
		mTvStore.setCompoundDrawables(null, null, null, null);

		mPrgDialog = new CustomProgressDialog(this);

		mGetTimePrgDialog = new CustomProgressDialog(this);

		mGetServicePrgDialog = new CustomProgressDialog(this);

		mUser = AppLoader.getInstance().getCurrentUser();

		if (mUser != null) {
			mCars = mUser.getCars();
			mEdPhone.setText(mUser.getMobile());

			// The user's first saved car is preselected; with no cars mCar stays null and submit
			// stops at the empty_car toast.
			if (mCars != null && mCars.size() > 0) {
				mCar = mCars.get(0);
				mTvCar.setText(mCar.getBrandName() + " "
						+ mCar.getSeriesName());
			}
		}

		// All three text fields re-run buttonEnabled after every edit, so the button follows each
		// keystroke.
		mEdName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				buttonEnabled();
			}
		});

		mEdPhone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				buttonEnabled();
			}
		});

		mEdAddress.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				buttonEnabled();
			}
		});
	}

	/**
	 * Fetches the store's service list and copies it into mServices in place, so the adapter built
	 * in selectItem and the click listener both see the new items. On a parse failure the list
	 * stays empty; on a network failure the error dialog is shown.
	 */
	private void loadServices(int storeId) {

		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("getServices", storeId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onCancelled() {
						if (mGetServicePrgDialog.isShowing()) {
							mGetServicePrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mGetServicePrgDialog.isShowing()) {
							mGetServicePrgDialog.dismiss();
						}

						System.out.println("getServices really data:"
								+ responseInfo.result);

						// Only an isSuccess response touches the list; otherwise the progress
						// dialog closes and the popup stays empty.
						if (Parser.isSuccess(responseInfo)) {
							List<Services> listEntity = Parser.toListEntity(
									responseInfo, Services.class);

							if (mServices == null) {
								mServices = new ArrayList<Services>();
							}
							mServices.clear();
							mServices.addAll(listEntity);
							mAdapter.setList(mServices);
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mGetServicePrgDialog.isShowing()) {
							mGetServicePrgDialog.dismiss();
						}

						showNetworkErrorDialog();
					}
				});
	}
	/**
	 * Last service id applied from the item popup; picking the same id again leaves the chosen
	 * time in place.
	 */
	private int mTempServiceId = -1;
	/**
	 * Opens the service popup at once with an empty list, then loads the services for mStoreId
	 * into it.
	 */
	@OnClick(R.id.tv_item)
	public void selectItem(View v) {
		mGetServicePrgDialog.setMessage(getText(R.string.get_service_time));
		mGetServicePrgDialog.show();

		int panelWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The popup takes three quarters of the screen width: on a 1080-pixel display that is 810,
		// so offset is 270 and the popup sits against the right edge under the title bar.
		int popLayoutWidth = panelWidth * 3 / 4;

		// The popup and its grid are built only once per popup instance; onPause nulls the window,
		// so the next open inflates a new view and a new mItemList.
		if (mItemPopupWindow == null) {
			mItemPopView = getLayoutInflater().inflate(
					R.layout.activity_select_item, null);
			// A height of -1 is MATCH_PARENT, so the popup fills the height below the title bar.
			mItemPopupWindow = new PopupWindow(mItemPopView, popLayoutWidth, -1);

			mItemList = mItemPopView.findViewById(R.id.item_list);
		}

		mItemPopupWindow.setFocusable(true);
		// The empty background, together with focusable and outside-touchable, lets a tap outside
		// or the back key close the popup.
		mItemPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mItemPopupWindow.setOutsideTouchable(true); // 设置外部可点击
		mItemPopupWindow.setAnimationStyle(R.style.popWindow_animation); // 设置动画

		int offset = panelWidth - popLayoutWidth;
		mItemPopupWindow.showAsDropDown(mTitleBar, offset, 0);

		// A fresh list and adapter are made on every open, so stale services are not shown while
		// loadServices runs. The click listener reads mServices, which the callback refills in place.
		mServices = new ArrayList<Services>();

		mAdapter = new SelectItemAdapter(this, mServices);

		mItemList.setAdapter(mAdapter);

		mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored while the list is still empty, before loadServices has filled
				// it.
				if (mServices == null || mServices.size() <= 0) {

				} else {
					mItemPopupWindow.dismiss();
					Services services = mServices.get(position);
					int service_id = services.getService_id();
					// For example, service_id 1 gives 2 and service_id 3 gives 8.
					mService = 2 << (service_id - 1);
					mServiceName = services.getService_name();
					// A different service invalidates the chosen slot, because slots are fetched
					// per store and service, so the time text and both time fields are cleared.
					if(mTempServiceId != service_id){
						mTempServiceId = service_id;
						mTvItem.setText(mServiceName);
						buttonEnabled();
						
						mTvTime.setText("");
						mTimes = null;
						mReserveTime = null;
					}
				}
			}
		});

		loadServices(mStoreId);
	}

	/**
	 * Needs a service and a car first, because both go to the store picker, which returns its
	 * choice as request 32.
	 */
	@OnClick(R.id.tv_store)
	public void selectStore(View v) {
		if (mService == -1) {
			Toast.makeText(this, R.string.select_item_prompt, Toast.LENGTH_SHORT)
					.show();
		} else if (mCar == null) {
			Toast.makeText(this, R.string.empty_car, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, SelectStoreActivity.class);
			intent.putExtra("key_service", mService);
			intent.putExtra("key_reserve_type", mReserveType);
			intent.putExtra("key_car", mCar);
			startActivityForResult(intent, 32);
		}

	}

	@OnClick(R.id.tv_time)
	public void selectTime(View v) {
		if (mService == -1) {
			Toast.makeText(this, R.string.select_item_prompt, Toast.LENGTH_SHORT)
					.show();
		} else if (mStore == null && mStoreId == 0) {
			Toast.makeText(this, R.string.empty_store, Toast.LENGTH_SHORT)
					.show();
		} else {
			mGetTimePrgDialog.setMessage(getText(R.string.get_reserver_time));
			mGetTimePrgDialog.show();
			getOrderTime(mStoreId, mService);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode: " + requestCode);
		// Request codes are 16 for the car, 32 for the store and 48 for the remark. Each one only
		// applies its data when its IntentResult (OK/CAR_OK, STORE, SUBMIT) comes back, so a
		// cancelled screen changes nothing.
		switch (requestCode) {
		case 16:
			// OK means a brand and series were picked rather than a saved car, so a new Car is
			// built for the current user. That Car has no id, which means car_id in submit comes
			// from an unsaved car.
			if (resultCode == IntentResult.OK) {
				Brand brand = (Brand) data
						.getSerializableExtra("key_brand");
				CarCatalog series = (CarCatalog) data
						.getSerializableExtra("key_series");

				mCar = new Car();
				mCar.setUid(mUser.getUid());
				mCar.setBrandId(String.valueOf(brand.getId()));
				mCar.setBrandName(brand.getName());
				mCar.setSeriesId(series.getId());
				mCar.setSeriesName(series.getName());

				mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
			}

			if (resultCode == IntentResult.CAR_OK) {
				mCar = (Car) data.getSerializableExtra("key_car");
				if (mCar != null) {
					mTvCar.setText(mCar.getBrandName() + " "
							+ mCar.getSeriesName());
				}

			}
			break;

		// Unlike the other cases, this one reads data without a null check, so a STORE result has
		// to carry key_store.
		case 32:
			if (resultCode == IntentResult.STORE) {
				mStore = (Stores) data.getSerializableExtra("key_store");
				mTvStore.setText(mStore.getName());
				mStoreId = mStore.getId();
				// A new store clears the time selection the same way a new service does, because
				// slots belong to one store.
				if(mTempStoreId != mStoreId){
					mTempStoreId = mStoreId;
					
					mTvTime.setText("");
					mTimes = null;
					mReserveTime = null;
				}
			}
			break;

		case 48:
			if (resultCode == IntentResult.SUBMIT) {
				mRemark = data.getStringExtra("key_remark");
				mTvRemark.setText(mRemark);
			}
			break;

		default:
			break;
		}

		// Runs for every request code and result, cancelled ones included, so the button always
		// reflects the fields after returning.
		buttonEnabled();
	}

	/**
	 * Requires exactly 11 characters, all digits; for example "1380013800a" fails the digit test
	 * and "138" fails the length test, each with its own toast.
	 */
	private boolean verifyMobile() {
		boolean verified = false;
		int mobileLength = mEdPhone.length();
		if (mobileLength != 11) {
			ToastUtils.show(this, R.string.error_mobile_length);
			verified = false;
		} else {
			String mobileString = mEdPhone.getText().toString();
			boolean isDigitsOnly = TextUtils.isDigitsOnly(mobileString);
			if (!isDigitsOnly) {
				ToastUtils.show(this, R.string.error_mobile_format);
				verified = false;
			} else {
				verified = true;
			}
		}
		return verified;
	}

	/**
	 * Checks run in the same order the fields appear to the user, and only the first failing check
	 * shows a toast. When verifyMobile fails, its own toast and the empty_number toast both
	 * appear.
	 */
	@OnClick(R.id.submit)
	public void submit(View v) {
		if (mCar == null) {
			Toast.makeText(this, R.string.empty_car, Toast.LENGTH_SHORT).show();
		} else if (mService == -1) {
			Toast.makeText(this, R.string.select_item_prompt, Toast.LENGTH_SHORT)
					.show();
		} else if (mStoreId == 0) {
			Toast.makeText(this, R.string.empty_store, Toast.LENGTH_SHORT)
					.show();
		} else if (mTimes == null || mReserveTime == null) {
			Toast.makeText(this, R.string.empty_time, Toast.LENGTH_SHORT).show();
		} else if (mEdName.getText().length() == 0) {
			Toast.makeText(this, R.string.empty_name, Toast.LENGTH_SHORT).show();
		} else if (!verifyMobile()) {
			Toast.makeText(this, R.string.empty_number, Toast.LENGTH_SHORT)
					.show();
		} else {

			confirmSubmit();
		}
	}

	/**
	 * The order is posted only from the dialog's positive button; the negative button just closes
	 * the dialog.
	 */
	private void confirmSubmit() {
		new CustomDialog.Builder(this)
				.setTitle(R.string.submit_reservation)
				.setMessage(R.string.confirm_appointment)
				.setPositiveButton(R.string.certain,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								submit();
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	/**
	 * The address is required whenever the type is pick-up, whether the store came from the intent
	 * or the store picker. Otherwise the rule is the same set of checks without the address. A
	 * phone field that is not 11 characters keeps the button disabled, but it is checked for digits
	 * only on submit.
	 */
	private void buttonEnabled() {
		if (mReserveType == 2) {
			if (mCar == null || mService == -1 || mStoreId == 0
					|| mReserveTime == null || mTimes == null
					|| mEdName.getText().length() <= 0
					|| mEdPhone.getText().length() != 11
					|| mEdAddress.getText().length() <= 0) {
				mSubmit.setEnabled(false);
			} else {
				mSubmit.setEnabled(true);
			}
		} else {
			if (mCar == null || mService == -1 || mStoreId == 0
					|| mReserveTime == null || mTimes == null
					|| mEdName.getText().length() <= 0
					|| mEdPhone.getText().length() != 11) {
				mSubmit.setEnabled(false);
			} else {
				mSubmit.setEnabled(true);
			}
		}

	}

	/**
	 * Builds the addOrder request from the current fields; every field it reads has been checked
	 * non-null by submit(View) before confirmSubmit is reached.
	 */
	private void submit() {
		ParamUtils params = new ParamUtils();

		params.addBizParam("store_id", mStoreId);
		params.addBizParam("car_id", mCar.getId());
		params.addBizParam("service", mService);
		String carModel = mCar.getModelName();
		if (TextUtils.isEmpty(carModel)) {
			carModel = "";
		}
		// The model name is appended directly after the series with no space, for example brand
		// "A", series "B" and model "X" give "A BX", and an empty model gives "A B".
		params.addBizParam("car_name", mCar.getBrandName() + " "
				+ mCar.getSeriesName() + carModel);
		params.addBizParam("order_date", mReserveTime.getDate());
		params.addBizParam("order_time", mTimes.getTime());
		params.addBizParam("tel", mEdPhone.getText().toString());
		// The user id is taken from the car, which the OK branch of onActivityResult sets from the
		// current user.
		params.addBizParam("user_id", mCar.getUid());
		params.addBizParam("contacts", mEdName.getText().toString());

		if (mReserveType == 2) {
			params.addBizParam("service_mode", 2);
			String ed_address = mEdAddress.getText().toString();
			if (TextUtils.isEmpty(ed_address)) {
				ed_address = "";
			}
			params.addBizParam("pick_up_add", ed_address);
		} else {
			params.addBizParam("service_mode", 1);
		}

		params.addBizParam("remark", mRemark);

		// Product, pay mode and price are sent as fixed values on every order from this screen.
		params.addBizParam("product_id", 0);
		params.addBizParam("pay_mode", 1);
		params.addBizParam("price", 0);
		params.setSecret(true);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addOrder"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.reservationing));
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

						RespEntity<Order> resp = Parser.toRespEntity(responseInfo,
								Order.class);
						// Only code 0 counts as a placed order; any other code shows the server's
						// message and keeps the screen open so the user can retry.
						if (resp.getCode() == 0) {
							// The follow request is sent and the activity finishes without waiting
							// for it; its callback only writes a preference.
							focus(mStoreId);
							ToastUtils.show(CommentReserveActivity.this,
									getString(R.string.appointment_success));
							finishActivity();
						} else {
							ToastUtils.show(CommentReserveActivity.this,
									resp.getMsg());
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

	}

	/**
	 * Sends a follow request for the store on behalf of the user id kept in preferences, with
	 * 5-second timeouts. The result is used only to set key_is_focus, and failures are ignored.
	 */
	private void focus(int storeId) {

		int userId = PreferenceUtils.getInt("key_user_id");
		// A stored user id of 0 means there is no user to follow with, so nothing is sent.
		if (userId == 0) {
			return;
		}

		HttpUtils http = new HttpUtils();
		http.configSoTimeout(5000);
		http.configTimeout(5000);

		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id",
				PreferenceUtils.getInt("key_user_id"));
		params.addBizParam("store_id", storeId);
		System.out.println(UrlUtils.getUrl("createFollow"));
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						RespEntity<Object> respEntity = Parser.toRespEntity(
								responseInfo, Object.class);
						if (respEntity.getCode() == 0) {
							PreferenceUtils.put("key_is_focus", true);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * Fetches the reservable dates and slots for one store and service, and opens the time popup
	 * with the response.
	 */
	private void getOrderTime(int store_id, int service) {
		HttpUtils http = new HttpUtils();
		// Responses are cached for 5 seconds (1000 * 5 ms), and connect and read timeouts are 5000
		// ms each.
		http.configCurrentHttpCacheExpiry(1000 * 5);
		http.configSoTimeout(5000);
		http.configTimeout(5000);
		String url = UrlUtils.getUrl("getOrderTime", store_id, service);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onCancelled() {
						if (mGetTimePrgDialog.isShowing()) {
							mGetTimePrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mGetTimePrgDialog.isShowing()) {
							mGetTimePrgDialog.dismiss();
						}

						if (Parser.isSuccess(responseInfo)) {
							List<ReserveTime> timeList = Parser.toListEntity(
									responseInfo, ReserveTime.class);
							System.out.println("time: " + timeList);

							// The parsed list replaces mDateList even when it is null, but the
							// popup opens only for a non-null list.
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
				});

	}

	/**
	 * Shows the date strip and the slot list for the fetched dates, with the same sizing and
	 * placement as the service popup.
	 */
	private void initPopup(final List<ReserveTime> timeList) {
		int panelWidth = getWindowManager().getDefaultDisplay().getWidth();
		int popLayoutWidth = panelWidth * 3 / 4;

		if (mTimePopupWindow == null) {
			mTimePopView = getLayoutInflater().inflate(
					R.layout.popup_select_time, null);
			mTimePopupWindow = new PopupWindow(mTimePopView, popLayoutWidth, -1);

			mDateListView = mTimePopView
					.findViewById(R.id.date_listview);
			mTimeListView = mTimePopView
					.findViewById(R.id.time_listview);

			mEmptyView = mTimePopView.findViewById(R.id.tv_empty);
		}
		mTimePopupWindow.setFocusable(true);
		mTimePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mTimePopupWindow.setOutsideTouchable(true); // 设置外部可点击
		mTimePopupWindow.setAnimationStyle(R.style.popWindow_animation); // 设置动画

		int offset = panelWidth - popLayoutWidth;
		mTimePopupWindow.showAsDropDown(mTitleBar, offset, 0);

		// Both adapters are rebuilt on every open, so each open starts from the newly fetched
		// dates.
		mSelectDateListAdapter = new SelectDateListAdapter(this, mDateList);
		mDateListView.setAdapter(mSelectDateListAdapter);

		List<Times> list = new ArrayList<Times>();
		mSelectTimeListAdapter = new SelectTimeListAdapter(this, list);
		mTimeListView.setAdapter(mSelectTimeListAdapter);

		// The empty view appears whenever the shown date has no slots, including before any date
		// is selected.
		mTimeListView.setEmptyView(mEmptyView);

		// Opening the picker shows the first date. Only a slot tap sets mReserveTime and mTimes,
		// so closing the picker without one keeps the date and time picked before.
		if (timeList != null && timeList.size() > 0) {
			mShownDate = timeList.get(0);
			times = mShownDate.getTimes();
			mSelectTimeListAdapter.setData(times);
			mSelectTimeListAdapter.notifyDataSetChanged();
			mSelectDateListAdapter.setSelectIndex(0);
			mSelectDateListAdapter.notifyDataSetChanged();
		}

		// A date tap only changes the shown slots and the highlighted date; nothing is chosen
		// until a slot is tapped.
		mDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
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

		mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mTimePopupWindow.dismiss();

				mReserveTime = mShownDate;
				String date = mReserveTime.getDate();

				// The slot comes from times, which always holds the slot list of mShownDate, so
				// the date and time stored here belong together.
				mTimes = times.get(position);
				String time = mTimes.getTime();

				// The label reads date, weekday and time with two spaces between each part.
				String week = getWeek(mReserveTime.getWeek_day());
				mTvTime.setText(date + "  " + week + "  " + time);

				buttonEnabled();
			}
		});

	}

	/**
	 * Maps 0 to Sunday through 6 to Saturday; any other value gives an empty string, which leaves
	 * a blank gap in the time label.
	 */
	private String getWeek(int weekDay) {
		String week = "";
		switch (weekDay) {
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

		default:
			break;
		}
		return week;
	}

	/**
	 * Passes the current remark to RemarkActivity so it can be edited, and takes the new text back
	 * as request 48.
	 */
	@OnClick(R.id.layout_remark)
	public void remark(View v) {
		Intent intent = new Intent(this, RemarkActivity.class);
		intent.putExtra("key_remark", mRemark);
		startActivityForResult(intent, 48);
	}

	/**
	 * Sets key_is_reserve in preferences before closing, so a successful order is recorded there.
	 */
	private void finishActivity() {

		PreferenceUtils.put("key_is_reserve", true);

		this.finish();
	}
	/**
	 * Store id last applied from the picker result; it starts at 0, so the first picked store
	 * always clears the time selection.
	 */
	private int mTempStoreId = 0;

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

		// Both popups are closed and dropped on every pause, which forces the next open to rebuild
		// them.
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
