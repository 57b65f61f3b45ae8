/*
 * Shows a paged list of stores near the user's location, filtered by service, store type and car
 * brand, and lets the user pick the car the list is for. Every load path reads latitude, longitude
 * and city id from AppLoader and calls loadNearStoreList. That method fetches page 1 to replace
 * the list or a later page to append, and a request counter drops stale replies. The three filter
 * menus are PopupWindows anchored under the menu bar, and choosing an entry stores the filter in a
 * field and reloads page 1. onViewCreated and onResume both start a load and fill the car line
 * from the current user's cars, and onPause closes and discards the popups.
 */
package com.lanmero.zsac.store;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.resp.NearStoreList;
import com.lanmero.zsac.http.resp.Services;
import com.lanmero.zsac.http.resp.StoreType;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.CarBrandActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.utils.Tools;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registered in onViewCreated as the XListView's pull listener (onRefresh, onLoadMore) and as its
 * item click listener.
 */
public class NearStoreListFragment extends Fragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Wraps mStoreList itself, so rows added to or cleared from that list appear once
	 * setupListView calls notifyDataSetChanged.
	 */
	private com.lanmero.zsac.reserve.StoreListAdapter mAdapter;

	/**
	 * Rows shown in the list: cleared when a page-1 reply succeeds, appended to for later pages.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();
	/**
	 * True while fewer rows are loaded than the server's total_num; setupListView turns
	 * pull-to-load on or off from it.
	 */
	private boolean mHasMore = false;
	/**
	 * Guards loadNearStoreList. While a request is pending, a load-more returns without sending
	 * anything; page 1 (refresh or a filter change) is sent and replaces the pending request.
	 */
	private boolean isLoading = false;
	/**
	 * Counts the requests sent; a reply to one that a newer request has replaced is dropped.
	 */
	private int mLoadCount = 0;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	/**
	 * Service filter value sent to the server, derived from the chosen service id in the service
	 * menu; 0 means no service filter.
	 */
	private int mService = 0;
	/**
	 * Raw id of the chosen service entry; ids 3 and 4 switch the brand filter off in the menu
	 * handler and in onResume.
	 */
	private int mServiceId = 0;
	/**
	 * Store type sent to the server: 0 for all stores, or 1 or 2 from the store type menu.
	 */
	private int mStoreType = 0;
	/**
	 * Zero until first read from AppLoader; init takes its first-load branch while either
	 * coordinate is 0.
	 */
	private double mLatitude;
	private double mLongitude;

	@ViewInject(R.id.store_list)
	private XListView mListView;

	private View mServiceTypePopView;
	private PopupWindow mServiceTypePopupWindow;
	private ListView mServiceTypeList;
	private ServiceTypeAdapter mServiceTypeAdapter;
	/**
	 * Service menu entries, rebuilt each time the service popup opens.
	 */
	private List<Services> mList;
	private ImageView mCloseServiceTypePopupWindow;

	private View mStoreTypePopView;
	private PopupWindow mStoreTypePopupWindow;
	private ListView mStoreTypeList;
	private StoreTypeAdapter mStoreTypeAdapter;
	private List<StoreType> mTypeList;
	private ImageView mCloseStoreTypePopupWindow;

	private View mBrandPopView;
	private PopupWindow mBrandPopupWindow;
	private ListView mBrandList;

	private BrandAdapter mBrandAdapter;
	/**
	 * Brand menu entries: an all-brands entry with an empty brand id, followed by the user's cars.
	 */
	private List<Car> mCarList;
	private ImageView mCloseBrandPopupWindow;

	@ViewInject(R.id.menu_layout)
	private View mMenuLayout;

	@ViewInject(R.id.icon_service_type)
	private ImageView mIconServiceType;

	@ViewInject(R.id.icon_store_type)
	private ImageView mIconStoreType;

	@ViewInject(R.id.icon_brand)
	private ImageView mIconBrand;

	@ViewInject(R.id.tv_service_type)
	private TextView mTvServiceType;
	private String mServiceName;
	/**
	 * User's cars as read by the last onResume or service pick; selectBrand builds the brand menu
	 * from this list.
	 */
	private List<Car> mCars;

	private int mServiceMode;

	@ViewInject(R.id.tv_store_type)
	private TextView mTvStoreType;
	private String mTypeName;
	/**
	 * Chosen brand id; null or empty means all brands, and loadNearStoreList sends "" in that
	 * case.
	 */
	private String mBrandId;

	@ViewInject(R.id.tv_brand)
	private TextView mTvBrand;
	private String mBrand;

	@ViewInject(R.id.tv_cars)
	private TextView mTvCars;
	private User mUser;
	/**
	 * Car shown in the car line: the user's default car, else the first car, or the car returned
	 * by CarBrandActivity.
	 */
	private Car mCar;

	@ViewInject(R.id.brand_layout)
	private LinearLayout mBrandLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_near_store_list,
				container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new com.lanmero.zsac.reserve.StoreListAdapter(getActivity(),
				mStoreList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		// init does nothing until isInit is true, so the flag is set before the call.
		isInit = true;
		init();

		mUser = AppLoader.getInstance().getCurrentUser();
		if (mUser != null) {
			List<Car> cars = mUser.getCars();
			if (cars != null && cars.size() > 0) {
				// The first car flagged isDefault == 1 wins; later default-flagged cars are
				// ignored.
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) { // 默认车辆
						mCar = car;
						break;
					}
				}

				// With no default flag, the first car of the list is used.
				if (mCar == null && cars.size() > 0) {
					mCar = cars.get(0);
				}

				mTvCars.setVisibility(View.VISIBLE);
				// The car line shows the current_cars string filled with brand and series, styled
				// through Tools.setColorString.
				mTvCars.setText(Tools.setColorString(
						6,
						String.format(
								getString(R.string.current_cars),
								new StringBuilder(String.valueOf(mCar.getBrandName()))
										.append(" ")
										.append(mCar.getSeriesName())
										.toString()), "#999999"));
			}
		}else {
			mTvCars.setVisibility(View.GONE);
		}

	}

	@OnClick(R.id.tv_cars)
	public void selectCar(View v) {
		Intent intent = new Intent(getActivity(), CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		intent.putExtra("key_is_need_car", true);
		intent.putExtra("key_car", mCar);

		// Started through the parent fragment, so the result comes back via the parent. It is
		// matched here on REQUEST_CODE_CAR.
		getParentFragment().startActivityForResult(intent,
				REQUEST_CODE_CAR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode: " + requestCode);
		// Only REQUEST_CODE_CAR is handled; the result arrives here because selectCar started the
		// activity through the parent fragment.
		switch (requestCode) {
		case REQUEST_CODE_CAR:
			if (resultCode == IntentResult.OK) {
				// IntentResult.OK returns a brand, series and optional model, and a new Car is
				// built from them for the current user.
				Brand brand = (Brand) data.getSerializableExtra("key_brand");
				CarCatalog series = (CarCatalog) data
						.getSerializableExtra("key_series");
				CarCatalog model = (CarCatalog) data
						.getSerializableExtra("key_model");

				mCar = new Car();
				mCar.setUid(mUser.getUid());
				mCar.setBrandId(String.valueOf(brand.getId()));
				mCar.setBrandName(brand.getName());
				mCar.setSeriesId(series.getId());
				mCar.setSeriesName(series.getName());
				// The model is optional; without it the car keeps no model id or name.
				if (model != null) {
					mCar.setModelId(model.getId());
					mCar.setModelName(model.getName());
				}

				mTvCars.setText(new StringBuilder(String.valueOf(mCar.getBrandName()))
						.append(" ").append(mCar.getSeriesName()).toString());
			}

			// IntentResult.CAR_OK returns a whole Car from the user's list, which replaces mCar as
			// is.
			if (resultCode == IntentResult.CAR_OK) {
				mCar = (Car) data.getSerializableExtra("key_car");
				if (mCar != null) {
					mTvCars.setText(new StringBuilder(String.valueOf(mCar.getBrandName()))
							.append(" ").append(mCar.getSeriesName())
							.toString());
				}
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Request code that selectCar uses and onActivityResult matches.
	 */
	private final int REQUEST_CODE_CAR = 0x10;
	/**
	 * Last page that loaded successfully; onLoadMore asks for mCurrentPage + 1.
	 */
	private int mCurrentPage = 1;

	/**
	 * Sends one page request. page == 1 replaces the list and reports failure through the
	 * full-screen fail layout. Later pages append to the list and report failure through a toast
	 * or dialog, leaving the loaded rows in place. isLoading is cleared in every completion
	 * callback of the latest request, so the next request can run.
	 */
	private void loadNearStoreList(String brandId, int service, final int page,
			int limit, String area_code, double latitude, double longitude,
			int store_type) {

		// A load-more while a request is pending is dropped, but page 1 always goes through. For
		// example, a filter change during a page-3 load sends page 1 and leaves the page-3 reply
		// to be discarded.
		if (!isLoading || page == 1) {
			// Each request captures its own number; only the request whose number still equals
			// mLoadCount may change the list or the loading state.
			final int load = ++mLoadCount;
			HttpUtils http = new HttpUtils();
			// brandId is sent as "" when null or empty, meaning no brand filter.
			String url = UrlUtils.getUrl("getNearStores",
					TextUtils.isEmpty(brandId) ? "" : brandId, service, page,
					limit, area_code, latitude, longitude, 0, "", store_type,
					0, 1);

			// Set before send so a load-more during the request is dropped.
			isLoading = true;
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onCancelled() {
							// A stale reply returns without clearing isLoading, because the newer
							// request that replaced it still owns that flag.
							if (load != mLoadCount) {
								return;
							}
							if (page == 1) {
								showLoadFailLayout();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (load != mLoadCount) {
								return;
							}
							System.out.println("getNearStores really data:"
									+ responseInfo.result);

							// Parser.isSuccess decides whether the body holds store data or an
							// error message.
							if (Parser.isSuccess(responseInfo)) {
								if (page == 1) {
									showListView();
								}
								NearStoreList storeList = Parser
										.toDataEntity(responseInfo,
												NearStoreList.class);
								// mCurrentPage moves only on success, so a failed load-more asks
								// for the same page again next time.
								mCurrentPage = page;

								// Page 1 replaces the rows; later pages append to the existing
								// ones.
								if (page == 1) {
									mStoreList.clear();
								}

								if (storeList != null
										&& storeList.getList().size() > 0) {
									mStoreList.addAll(storeList.getList());
								}

								// For example, 10 rows loaded against a total_num of 25 leaves
								// mHasMore true and pull-to-load enabled; 25 of 25 turns it off.
								if (mStoreList.size() < storeList
										.getTotal_num()) {
									mHasMore = true;
								} else {
									mHasMore = false;
								}

								// setupListView also stops the refresh and load-more indicators on
								// this path.
								setupListView();
							} else {
								// A server-side error on page 1 replaces the screen with the fail
								// layout; on later pages the server's message is toasted and the
								// loaded rows stay.
								if (page == 1) {
									showLoadFailLayout();
								} else {
									RespEntity<String> resp = Parser
											.toRespEntity(responseInfo,
													String.class);
									ToastUtils.show(getActivity(),
											resp.getMsg());
								}
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
							isLoading = false;
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (load != mLoadCount) {
								return;
							}
							// A network failure on page 1 shows the fail layout, whose reload
							// button calls onRefresh; later pages show the network dialog instead.
							if (page == 1) {
								showLoadFailLayout();
							} else {
								showNetworkErrorDialog();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
							Log.e("getNearStores", msg, error);
						}
					});
		}
	}

	/**
	 * The positive button dismisses the dialog and opens the system Wi-Fi settings; the negative
	 * button only closes it.
	 */
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(getActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int position) {
								dialog.dismiss();
								Intent wifiSetting = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
								startActivity(wifiSetting);
							}
						}).setNegativeButton(R.string.cancel, null).create();

		dialog.show();
	}

	/**
	 * Redraws the rows, sets pull-to-load from mHasMore, stamps the refresh time and ends both
	 * pull indicators.
	 */
	protected void setupListView() {
		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		// The refresh time shown by XListView is the local time of this successful load.
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mListView.setRefreshTime(sdf.format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Shows only the loading view while a page-1 load runs; each of the three show methods sets
	 * every view's visibility, so the last call decides the screen.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * setEmptyView lets the AdapterView swap in the no-stores text whenever the adapter has no
	 * rows.
	 */
	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		mEmptyView.setText(R.string.no_near_stores);
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Full-screen failure state, used only for page-1 failures.
	 */
	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);

		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Reload button of the fail layout; behaves like a pull-to-refresh.
	 */
	@OnClick(R.id.btn_reload)
	public void reload(View v) {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Location and city are read again on each refresh, so a moved position or a changed city
		// takes effect here.
		AppLoader instance = AppLoader.getInstance();
		mLatitude = instance.getLatitude();
		mLongitude = instance.getLongitude();

		City city = instance.getCity();
		String area_code = "";
		if (city != null) {
			area_code = String.valueOf(city.getId());
		}

		// Page 1 shows the loading view first; the reply then switches to the list or the fail
		// layout.
		showLoading();
		loadNearStoreList(mBrandId, mService, 1, Constants.PAGE_SIZE, area_code, mLatitude,
				mLongitude, mStoreType);
	}

	@Override
	public void onLoadMore() {
		AppLoader instance = AppLoader.getInstance();
		mLatitude = instance.getLatitude();
		mLongitude = instance.getLongitude();

		City city = instance.getCity();
		String area_code = "";
		if (city != null) {
			area_code = String.valueOf(city.getId());
		}
		loadNearStoreList(mBrandId, mService, mCurrentPage + 1, Constants.PAGE_SIZE, area_code,
				mLatitude, mLongitude, mStoreType);
	}

	private boolean isInit = false;

	/**
	 * Runs from onViewCreated and onResume once isInit is set, and in both branches loads page 1
	 * behind the loading view.
	 */
	public void init() {
		if (isInit) {
			// A zero coordinate means this fragment has not read a location yet; otherwise
			// refresh() reloads with fresh values.
			if (mLatitude == 0 || mLongitude == 0) {
				showLoading();

				AppLoader instance = AppLoader.getInstance();
				mLatitude = instance.getLatitude();
				mLongitude = instance.getLongitude();

				City city = instance.getCity();
				String area_code = "";
				if (city != null) {
					area_code = String.valueOf(city.getId());
				}
				loadNearStoreList(mBrandId, mService, 1, Constants.PAGE_SIZE, area_code,
						mLatitude, mLongitude, mStoreType);
			} else {
				refresh();
			}
		}
	}

	/**
	 * Same reload as the first-load branch of init: loading view, fresh location and city, page 1.
	 */
	private void refresh() {
		showLoading();

		AppLoader instance = AppLoader.getInstance();
		mLatitude = instance.getLatitude();
		mLongitude = instance.getLongitude();

		City city = instance.getCity();
		String area_code = "";
		if (city != null) {
			area_code = String.valueOf(city.getId());
		}
		loadNearStoreList(mBrandId, mService, 1, Constants.PAGE_SIZE, area_code, mLatitude,
				mLongitude, mStoreType);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are offset by one from mStoreList indices, so position 1 opens the store at
		// index 0.
		if (position - 1 < mStoreList.size()) {
			Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
			intent.putExtra("key_store_id", mStoreList.get(position - 1)
					.getId());
			startActivity(intent);
		}
	}

	@OnClick(R.id.menu_service_type)
	public void selectServiceType(View v) {

		// The popup spans the full display width and drops down under mMenuLayout.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// The popup is built once and reused until onPause discards it through dismissPopupWindow.
		if (mServiceTypePopupWindow == null) {
			mServiceTypePopView = getActivity().getLayoutInflater().inflate(
					R.layout.popup_select_type, null);

			mServiceTypePopupWindow = new PopupWindow(mServiceTypePopView,
					width, ViewGroup.LayoutParams.WRAP_CONTENT);

			mServiceTypeList = mServiceTypePopView
					.findViewById(R.id.type_listview);
			mCloseServiceTypePopupWindow = mServiceTypePopView
					.findViewById(R.id.close);

		}

		mServiceTypePopupWindow.setFocusable(true);
		mServiceTypePopupWindow.setOutsideTouchable(true);
		// Together with setOutsideTouchable, a background drawable lets a tap outside the popup
		// dismiss it.
		mServiceTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mServiceTypePopupWindow.setAnimationStyle(R.style.PopupWindowAnimation); // 设置动画
		mIconServiceType.setImageResource(R.drawable.up_10);
		mServiceTypePopupWindow.showAsDropDown(mMenuLayout, 0, 0);
		// Listeners, entries and adapter are set again on every open, so each open starts from a
		// fresh entry list.
		mCloseServiceTypePopupWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mServiceTypePopupWindow.dismiss();
				mIconServiceType.setImageResource(R.drawable.down1);
			}
		});

		// 消失时的监听事件
		mServiceTypePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mIconServiceType.setImageResource(R.drawable.down1);

			}
		});

		// 给列表设置数据
		mList = new ArrayList<Services>();

		Services services = new Services();
		services.setService_id(0);
		services.setService_name("全部分类");

		Services services1 = new Services();
		services1.setService_id(1);
		services1.setService_name("小保养");

		Services services2 = new Services();
		services2.setService_id(2);
		services2.setService_name("大保养");

		Services services3 = new Services();
		services3.setService_id(3);
		services3.setService_name("洗车");

		Services services4 = new Services();
		services4.setService_id(4);
		services4.setService_name("美容");

		Services services5 = new Services();
		services5.setService_id(5);
		services5.setService_name("维修");
		mList.add(services);
		mList.add(services1);
		mList.add(services2);
		mList.add(services3);
		mList.add(services4);
		mList.add(services5);
		mServiceTypeAdapter = new ServiceTypeAdapter(getActivity(), mList);
		mServiceTypeList.setAdapter(mServiceTypeAdapter);
		mServiceTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mList != null && mList.size() > 0) {
					mServiceTypePopupWindow.dismiss();

					Services ser = mList.get(position);
					// The id becomes a power of two: id 1 gives 2, id 2 gives 4 and id 5 gives 32.
					// Id 0 shifts by -1, which Java masks to 31, and 2 << 31 overflows to 0, the
					// no-filter value.
					mService = 2 << (ser.getService_id() - 1);
					mServiceMode = ser.getService_mode();
					mServiceName = ser.getService_name();
					mServiceId = ser.getService_id();
					System.out.println("mService: " + mService
							+ " , mServiceMode: " + mServiceMode);
					mTvServiceType.setText(mServiceName);
					mIconServiceType.setImageResource(R.drawable.down1);

					AppLoader instance = AppLoader.getInstance();
					mLatitude = instance.getLatitude();
					mLongitude = instance.getLongitude();
					City city = instance.getCity();
					String area_code = "";
					if (city != null) {
						area_code = String.valueOf(city.getId());
					}

					showLoading();

					// For every service except ids 3 and 4, the brand menu is enabled only when
					// the current user has at least one car. Ids 3 and 4 disable it and show all
					// brands, while mBrandId keeps its value and is still sent.
					if (mServiceId != 3 && mServiceId != 4) {
						mUser = AppLoader.getInstance().getCurrentUser();

						if (mUser != null) {

							mCars = mUser.getCars();
							if (mCars != null) {

								if (mCars != null && mCars.size() > 0) {
									mBrandLayout.setEnabled(true);
									mIconBrand.setVisibility(View.VISIBLE);
								} else {
									mBrandLayout.setEnabled(false);
									mTvBrand.setText("品牌:暂无");
									mIconBrand.setVisibility(View.GONE);
								}
							} else {
								mBrandLayout.setEnabled(false);
								mTvBrand.setText("品牌:暂无");
								mIconBrand.setVisibility(View.GONE);
							}
						} else {
							mBrandLayout.setEnabled(false);
							mTvBrand.setText("品牌:暂无");
							mIconBrand.setVisibility(View.GONE);
						}

					} else {
						mBrandLayout.setEnabled(false);
						mTvBrand.setText("全部品牌");
						mIconBrand.setVisibility(View.GONE);
					}

					// Sent with the new service value and the current brand and store type
					// filters.
					loadNearStoreList(mBrandId, mService, 1, Constants.PAGE_SIZE, area_code,
							mLatitude, mLongitude, mStoreType);
				}
			}
		});
	}

	@OnClick(R.id.menu_store_type)
	public void selectStoreType(View v) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		if (mStoreTypePopupWindow == null) {
			mStoreTypePopView = getActivity().getLayoutInflater().inflate(
					R.layout.popup_select_type, null);

			// Store type popup: built once like the service popup and discarded in onPause.
			mStoreTypePopupWindow = new PopupWindow(mStoreTypePopView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

			mStoreTypeList = mStoreTypePopView
					.findViewById(R.id.type_listview);
			mCloseStoreTypePopupWindow = mStoreTypePopView
					.findViewById(R.id.close);

		}

		mStoreTypePopupWindow.setFocusable(true);
		mStoreTypePopupWindow.setOutsideTouchable(true);
		mStoreTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mStoreTypePopupWindow.setAnimationStyle(R.style.PopupWindowAnimation); // 设置动画
		mIconStoreType.setImageResource(R.drawable.up_10);
		mStoreTypePopupWindow.showAsDropDown(mMenuLayout, 0, 0);

		mCloseStoreTypePopupWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIconStoreType.setImageResource(R.drawable.down1);
				mStoreTypePopupWindow.dismiss();
			}
		});

		mStoreTypePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mIconStoreType.setImageResource(R.drawable.down1);

			}
		});

		// 给列表设置数据
		mTypeList = new ArrayList<StoreType>();
		// Three fixed entries whose store_type values 0, 1 and 2 go straight into mStoreType.
		StoreType type = new StoreType();
		type.setName("所有商家");
		type.setStore_type(0);

		StoreType type1 = new StoreType();
		type1.setName("4S店");
		type1.setStore_type(1);

		StoreType type2 = new StoreType();
		type2.setName("快修店");
		type2.setStore_type(2);

		mTypeList.add(type);
		mTypeList.add(type1);
		mTypeList.add(type2);

		mStoreTypeAdapter = new StoreTypeAdapter(getActivity(), mTypeList);
		mStoreTypeList.setAdapter(mStoreTypeAdapter);
		mStoreTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mTypeList != null && mTypeList.size() > 0) {
					mStoreTypePopupWindow.dismiss();

					// Changing the store type keeps the service and brand filters and reloads from
					// page 1.
					mStoreType = mTypeList.get(position).getStore_type();
					mTypeName = mTypeList.get(position).getName();

					System.out.println("mStoreType: " + mStoreType);
					mTvStoreType.setText(mTypeName);
					mIconStoreType.setImageResource(R.drawable.down1);

					showLoading();
					AppLoader instance = AppLoader.getInstance();
					mLatitude = instance.getLatitude();
					mLongitude = instance.getLongitude();
					City city = instance.getCity();
					String area_code = "";
					if (city != null) {
						area_code = String.valueOf(city.getId());
					}
					loadNearStoreList(mBrandId, mService, 1, Constants.PAGE_SIZE, area_code,
							mLatitude, mLongitude, mStoreType);
				}
			}
		});
	}

	@OnClick(R.id.brand_layout)
	public void selectBrand(View v) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		if (mBrandPopupWindow == null) {
			mBrandPopView = getActivity().getLayoutInflater().inflate(
					R.layout.popup_select_type, null);

			mBrandPopupWindow = new PopupWindow(mBrandPopView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

			mBrandList = mBrandPopView
					.findViewById(R.id.type_listview);
			mCloseBrandPopupWindow = mBrandPopView
					.findViewById(R.id.close);
		}

		mBrandPopupWindow.setFocusable(true);
		mBrandPopupWindow.setOutsideTouchable(true);
		mBrandPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mBrandPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation); // 设置动画
		mIconBrand.setImageResource(R.drawable.up_10);
		mBrandPopupWindow.showAsDropDown(mMenuLayout, 0, 0);

		mCloseBrandPopupWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIconBrand.setImageResource(R.drawable.down1);
				mBrandPopupWindow.dismiss();
			}
		});

		// 消失时的监听事件
		mBrandPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mIconBrand.setImageResource(R.drawable.down1);
			}
		});

		// 给列表设置数据
		mCarList = new ArrayList<Car>();
		
		// When mCars is null the brand menu is left with no entries, and a click on it then does
		// nothing.
		if (mCars != null) {

			Car car = new Car();
			car.setId(0);
			car.setBrandId("");
			car.setBrandName("全部品牌");

			mCarList.add(car);
			mCarList.addAll(mCars);

			// An entry at index i is removed when a later entry has the same brand id, so repeated
			// brands collapse toward the later cars. The all-brands entry has an empty id and
			// stays unless a car also has an empty brand id.
			for (int i = 0; i < mCarList.size() - 1; i++) {
				for (int j = mCarList.size() - 1; j > i; j--) {
					if (mCarList.get(i).getBrandId()
							.equals(mCarList.get(j).getBrandId())) {
						mCarList.remove(i);
					}
				}
			}
		}
		mBrandAdapter = new BrandAdapter(getActivity(), mCarList);
		mBrandList.setAdapter(mBrandAdapter);

		mBrandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mCarList != null && mCarList.size() > 0) {
					mBrandPopupWindow.dismiss();

					// Picking the all-brands entry sets mBrandId to "", which is sent as no brand
					// filter.
					mBrandId = mCarList.get(position).getBrandId();
					mBrand = mCarList.get(position).getBrandName();

					System.out.println("mBrandId: " + mBrandId);
					mTvBrand.setText(mBrand);
					mIconBrand.setVisibility(View.VISIBLE);
					mIconBrand.setImageResource(R.drawable.down1);

					AppLoader instance = AppLoader.getInstance();
					mLatitude = instance.getLatitude();
					mLongitude = instance.getLongitude();
					City city = instance.getCity();
					String area_code = "";
					if (city != null) {
						area_code = String.valueOf(city.getId());
					}

					showLoading();

					loadNearStoreList(mBrandId, mService, 1, Constants.PAGE_SIZE, area_code,
							mLatitude, mLongitude, mStoreType);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under mPageName for page analytics.
		MobclickAgent.onPageStart(mPageName);
		// Each resume reloads page 1 with the current filters and a fresh location.
		isInit = true;
		init();

		// Refreshes the brand menu state and car line from the current user each time the fragment
		// resumes.
		if (mServiceId != 3 && mServiceId != 4) {

			mUser = AppLoader.getInstance().getCurrentUser();
			if (mUser != null) {

				mCars = mUser.getCars();
				if (mCars != null) {

					if (mCars != null && mCars.size() > 0) {
						mBrandLayout.setEnabled(true);
						// With no brand chosen the label reads all brands; otherwise it shows the
						// last chosen brand name.
						mTvBrand.setText(TextUtils.isEmpty(mBrandId) ? "全部品牌" : mBrand);
						mIconBrand.setVisibility(View.VISIBLE);
					} else {
						mBrandLayout.setEnabled(false);
						mTvBrand.setText("品牌:暂无");
						mIconBrand.setVisibility(View.GONE);
					}

					// With no car chosen yet, the default car or else the first car is picked, as
					// in onViewCreated.
					if (mCar == null) {
						for (int i = 0; i < mCars.size(); i++) {
							Car car = mCars.get(i);
							if (car.getIsDefault() == 1) { // 默认车辆
								mCar = car;
								break;
							}
						}

						if (mCar == null && mCars.size() > 0) {
							mCar = mCars.get(0);
						}

						// the user has no car to show
						if (mCar == null) {
							mTvCars.setVisibility(View.GONE);
							return;
						}

						mTvCars.setVisibility(View.VISIBLE);
						// The model name is added to the car line only when the car has one.
						if (!TextUtils.isEmpty(mCar.getModelName())) {
							mTvCars.setText(Tools.setColorString(
									6,
									String.format(
											getString(R.string.current_cars),
											new StringBuilder(String.valueOf(mCar
													.getBrandName()))
													.append(" ")
													.append(mCar.getSeriesName())
													.append(" ")
													.append(mCar.getModelName())
													.toString()), "#999999"));
						} else {
							mTvCars.setText(Tools.setColorString(
									6,
									String.format(
											getString(R.string.current_cars),
											new StringBuilder(String.valueOf(mCar
													.getBrandName()))
													.append(" ")
													.append(mCar.getSeriesName())
													.toString()), "#999999"));
						}

					}else {
						// mCar is already set here and is kept; only a car of the user's list with
						// its id replaces it, with that car's current data. Only the text is
						// refreshed, without the model name.
						List<Car> cars = mUser.getCars();
						// With no cars left in the user's list, the car line is hidden.
						if (cars != null && cars.size() > 0) {
							for (int i = 0; i < cars.size(); i++) {
								Car car = cars.get(i);
								if (car.getId() == mCar.getId()) {
									mCar = car;
									break;
								}
							}

							if (mCar == null && cars.size() > 0) {
								mCar = cars.get(0);
							}

							mTvCars.setVisibility(View.VISIBLE);
							mTvCars.setText(Tools.setColorString(
									6,
									String.format(
											getString(R.string.current_cars),
											new StringBuilder(String.valueOf(mCar
													.getBrandName()))
													.append(" ")
													.append(mCar.getSeriesName())
													.toString()), "#999999"));
						}else {
							mTvCars.setVisibility(View.GONE);
						}
					}
				} else {
					mBrandLayout.setEnabled(false);
					mTvBrand.setText("品牌:暂无");
					mIconBrand.setVisibility(View.GONE);
					mTvCars.setVisibility(View.GONE);
				}
			} else {
				mBrandLayout.setEnabled(false);
				mTvBrand.setText("品牌:暂无");
				mIconBrand.setVisibility(View.GONE);
				mTvCars.setVisibility(View.GONE);
			}

		} else {
			mBrandLayout.setEnabled(false);
			mTvBrand.setText("全部品牌");
			mIconBrand.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Popups are closed on pause and their references cleared, so the next menu tap rebuilds
		// them.
		MobclickAgent.onPageEnd(mPageName);
		dismissPopupWindow();
	}

	/**
	 * Each popup that exists is dismissed and set to null; a popup that was never opened is
	 * skipped.
	 */
	private void dismissPopupWindow() {
		if (mServiceTypePopupWindow != null) {
			mServiceTypePopupWindow.dismiss();
			mServiceTypePopupWindow = null;
		}

		if (mStoreTypePopupWindow != null) {
			mStoreTypePopupWindow.dismiss();
			mStoreTypePopupWindow = null;
		}

		if (mBrandPopupWindow != null) {
			mBrandPopupWindow.dismiss();
			mBrandPopupWindow = null;
		}

	}

	/**
	 * Page name reported to MobclickAgent in onResume and onPause.
	 */
	private final String mPageName = "NearStoreListFragment";
}
