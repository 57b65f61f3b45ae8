/*
 * Shows a paged list of stores near the user, filtered by three drop-down menus in an
 * ExpandTabView (service, store type, sort order), with the user's current car above the list.
 * Every filter choice, pull-to-refresh, reload tap and resume loads page 1 again, and load-more
 * asks for the page after mCurrentPage. Each load reads fresh coordinates and the city from the
 * AppLoader singleton. The car kept on AppLoader supplies the request key. Replies are merged into
 * mStoreList, which the adapter shares, while mLoadCount and isLoading keep stale or overlapping
 * replies out. A separate followed-stores request only decides whether the my-store button is
 * visible.
 */
package com.lanmero.zsac.store;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.CarBrandActivity;
import com.lanmero.zsac.me.MyFollowStoreListActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.utils.Tools;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.lanmero.zsac.widget.menu.ExpandTabView;
import com.lanmero.zsac.widget.menu.StoreConsts;
import com.lanmero.zsac.widget.menu.ViewLeft;
import com.lanmero.zsac.widget.menu.ViewMiddle;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the XListView's refresh and load-more listener and as its item-click listener. The
 * ViewInject fields stay null until ViewUtils.inject runs in onCreateView.
 */
public class StoreListFragment extends Fragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.imgBtn_title_right)
	private ImageButton mSearch;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.store_list)
	private XListView mListView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.btn_my_store)
	private ImageView mBtnMyStore;
	@ViewInject(R.id.tv_title)
	private TextView mTitle;
	
	/**
	 * 区域父视图
	 */
	@ViewInject(R.id.expandtabview)
	private ExpandTabView mExpandTabView;

	// 三个页卡：服务类型、商家类型、智能选择
	private ViewMiddle mViewMiddle;
	/**
	 * Store-type menu; the value it reports becomes mStoreType.
	 */
	private ViewLeft mStoreLeft;
	/**
	 * Sort menu; the position it reports becomes mOrder.
	 */
	private ViewLeft mInteLeft;
	
	@ViewInject(R.id.tv_cars)
	private TextView mTvCars;
	
	/**
	 * Built over mStoreList itself, so loads change that list in place and then call
	 * notifyDataSetChanged; assigning a new list object would leave the adapter showing the old
	 * one.
	 */
	private com.lanmero.zsac.reserve.StoreListAdapter mAdapter;
	private List<Stores> mStoreList = new ArrayList<Stores>();
	/**
	 * Recomputed after each successful load by comparing the stores held with the server's total;
	 * setupListView turns pull-to-load on or off from it.
	 */
	private boolean mHasMore = false;
	private boolean isLoading = false;
	/**
	 * Counts the requests sent; a reply to one that a newer request has replaced is dropped.
	 */
	private int mLoadCount = 0;
	/**
	 * Overwritten from AppLoader before every load; init treats both being zero as not yet read.
	 */
	private double mLatitude;
	private double mLongitude;

	/**
	 * Holds one bit from getServiceType, or 0 for no service filter.
	 */
	private int mService = 0; // 服务类别
	private int mStoreType = 0; // 商家类型
	private int mOrder = 0; // 排序方式
	
	private final int REQUEST_CODE_CAR = 0x10;
	/**
	 * Page of the last successful load; a page-1 success resets it to 1, and onLoadMore requests
	 * the next page.
	 */
	private int mCurrentPage = 1;
	
	/**
	 * Key for MobclickAgent page tracking, started in onResume and ended in onPause.
	 */
	private final String mPageName = "StoreListFragment";
	
	private List<Car> mCars;
	
	private User mUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_list, container,
				false);
		// Fills the ViewInject fields and binds the OnClick methods from this view, so it must run
		// before onViewCreated touches any of them.
		ViewUtils.inject(this, view);
		return view;
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The menus must exist before init() runs, because their listeners set the filter fields
		// that every load reads.
		initValue();
		
		mTitle.setText(R.string.store);
		mSearch.setVisibility(View.VISIBLE);
		mSearch.setImageResource(R.drawable.search_03);
		
		mAdapter = new com.lanmero.zsac.reserve.StoreListAdapter(getActivity(), mStoreList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		
		AppLoader appLoader = AppLoader.getInstance();
		
		// Picks the car flagged default (getIsDefault() == 1) and otherwise the first car. For
		// example, cars [A(0), B(1)] give B, and [A(0), C(0)] give A.
		mUser = appLoader.getCurrentUser();
		if (mUser != null) {
			Car car = null;
			List<Car> cars = mUser.getCars();
			if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					Car c = cars.get(i);
					if (c.getIsDefault() == 1) {
						car = c;
						break;
					}
				}
				if (car == null && cars.size() > 0) {
					car = cars.get(0);
				}
				
				mTvCars.setVisibility(View.VISIBLE);
				
				String prifix = getString(R.string.current_cars);
				// Shows brand and series, and adds the model name only when one is set.
				if (TextUtils.isEmpty(car.getModelName())) {
					mTvCars.setText(Tools.setColorString(6, 
							String.format(prifix, car.getBrandName() + " " + car.getSeriesName()), "#999999"));
				} else {
					mTvCars.setText(Tools.setColorString(6, 
							String.format(prifix, car.getBrandName() + " " + car.getSeriesName() + " " + car.getModelName()), "#999999"));
				}
			}
			// Stored before init() so the first request already uses this car's id as its key; a
			// user with no cars stores null here.
			appLoader.setCar(car);
			
		} else {
			mTvCars.setVisibility(View.GONE);
		}
		init();
	}
	
	/**
	 * 	init ExpandTabView
	 */
	private void initValue() {
		FragmentActivity activity = getActivity();
		// init ViewMiddle's value
		ArrayList<String> parents = StoreConsts.getServiceParentData();
		SparseArray<LinkedList<String>> children = StoreConsts.getServiceChilddata();
		mViewMiddle = new ViewMiddle(activity, parents, children);
		
		mStoreLeft = new ViewLeft(getActivity(), StoreConsts.store_type, 
				new int[] {0, 1, 2, 3, 4});
		mInteLeft = new ViewLeft(getActivity(), StoreConsts.mIntel_selector, new int[] {0, 1});
	
		ArrayList<View> viewArray = new ArrayList<View>();
		viewArray.add(mViewMiddle);
		viewArray.add(mStoreLeft);
		viewArray.add(mInteLeft);

		ArrayList<String> textArray = new ArrayList<String>();
		textArray.add("服务类型");
		textArray.add("商家类型");
		textArray.add("智能选择");

		mExpandTabView.setValue(textArray, viewArray);

		// Child and parent picks are both turned into a service bit from the shown text, so the
		// text must match a name in getServiceType exactly; the indices play no part.
		mViewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {

			@Override
			public void getValue(int parentIndex, int childindex,
					String showString) {
				mService = getServiceType(showString);
				onRefreshView();
			}

			@Override
			public void getParentValue(int position, String string) {
				mService = getServiceType(string);
				onRefreshView();
			}
		});

		mStoreLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {

			@Override
			public void getValue(int value, String showText) {
				mStoreType = value;
				onRefreshView();
			}
		});

		mInteLeft
				.setOnSelectListener(new ViewLeft.OnSelectListener() {

					@Override
					public void getValue(int position, String showtext) {
						mOrder = position;
						onRefreshView();
					}
				});
	}

	// Maps a service name to its bit flag; unknown names give 0
	private int getServiceType(String string) {
		int service = 0;
		if ("小保养".equals(string)) {
			// Known names map to 2 to the power n for n from 1 to 10. For example, 大保养 gives 4 and
			// 四轮定位 gives 1024, and the value 1 is never produced.
			service = (int) Math.pow(2, 1);
		} else if ("大保养".equals(string)) {
			service = (int) Math.pow(2, 2);
		} else if ("车辆精洗".equals(string)) {
			service = (int) Math.pow(2, 3);
		} else if ("漆面修复".equals(string)) {
			service = (int) Math.pow(2, 4);
		} else if ("维修".equals(string)) {
			service = (int) Math.pow(2, 5);
		} else if ("内清洗".equals(string)) {
			service = (int) Math.pow(2, 6);
		} else if ("清洗节气门".equals(string)) {
			service = (int) Math.pow(2, 7);
		} else if ("更换易损件".equals(string)) {
			service = (int) Math.pow(2, 8);
		} else if ("换轮胎".equals(string)) {
			service = (int) Math.pow(2, 9);
		} else if ("四轮定位".equals(string)) {
			service = (int) Math.pow(2, 10);
		}
		return service;
	}

	/**
	 * Runs after any filter change. It closes the open menu, shows the spinner and reloads page 1
	 * with all three filter fields. It uses the city id as area code, or an empty code when
	 * AppLoader has no city.
	 */
	private void onRefreshView() {
		mExpandTabView.onPressBack();
		
		showLoading();
		
		AppLoader appLoader = AppLoader.getInstance();
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		City city = appLoader.getCity();
		
		String area_code = "";
		if (city != null) {
			area_code = city.getId() + "";
		}
		loadNearStoreList(mService, 1, Constants.PAGE_SIZE, area_code, mLatitude, mLongitude, mStoreType, mOrder);
	}
	
	@OnClick(R.id.tv_cars)
	public void selectCar(View v) {
		// Started through the parent fragment, so the result is delivered to the parent fragment's
		// onActivityResult; the current car goes along as key_car.
		Intent intent = new Intent(getActivity(), CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		intent.putExtra("key_is_need_car", true);
		intent.putExtra("key_car", AppLoader.getInstance().getCar());
		getParentFragment().startActivityForResult(intent, REQUEST_CODE_CAR);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		System.out.println("requestCode: " + requestCode);
		switch (requestCode) {
		case REQUEST_CODE_CAR:
			if (resultCode == IntentResult.OK) {
				Brand brand = (Brand) data.getSerializableExtra("key_brand");
				CarCatalog series = (CarCatalog) data.getSerializableExtra("key_series");
				CarCatalog model = (CarCatalog) data.getSerializableExtra("key_model");
				
				Car carModel = new Car();
				carModel.setUid(mUser.getUid());
				// The brand id is turned into a string because Car keeps ids as strings, which
				// loadNearStoreList tests with TextUtils.isEmpty.
				carModel.setBrandId(brand.getId() + "");
				carModel.setBrandName(brand.getName());
				carModel.setSeriesId(series.getId());
				carModel.setSeriesName(series.getName());
				// Without a model the label shows brand and series only, and loadNearStoreList
				// falls back to the series id as key.
				if (model != null) {
					carModel.setModelId(model.getId());
					carModel.setModelName(model.getName());
				}
				
				String prifix = getString(R.string.current_cars);
				if (!TextUtils.isEmpty(carModel.getModelName())) {
					mTvCars.setText(Tools.setColorString(6, 
							String.format(prifix, carModel.getBrandName() + " " + carModel.getSeriesName() + " " + carModel.getModelName()), "#999999"));
				} else {
					mTvCars.setText(Tools.setColorString(6, 
							String.format(prifix, carModel.getBrandName() + " " + carModel.getSeriesName()), "#999999"));
				}
				AppLoader.getInstance().setCar(carModel);
			}
			if (resultCode == IntentResult.CAR_OK) {
				Car carModel = (Car) data.getSerializableExtra("key_car");
				if (carModel != null) {
					String prifix = getString(R.string.current_cars);
					if (!TextUtils.isEmpty(carModel.getModelName())) {
						mTvCars.setText(Tools.setColorString(6, 
								String.format(prifix, carModel.getBrandName() + " " + carModel.getSeriesName() + " " + carModel.getModelName()), "#999999"));
					} else {
						mTvCars.setText(Tools.setColorString(6, 
								String.format(prifix, carModel.getBrandName() + " " + carModel.getSeriesName()), "#999999"));
					}
				}
				AppLoader.getInstance().setCar(carModel);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends one GET for a page of nearby stores and merges the reply into mStoreList: page 1
	 * replaces the list and later pages append. Every callback first checks its number against
	 * mLoadCount, so a reply from a replaced request changes neither the list, the views nor
	 * isLoading.
	 */
	private void loadNearStoreList(final int service, final int page, final int limit, 
			String area_code, double latitude, double longitude, int store_type, int order) {
		// Only one request runs at a time. A load-more that arrives while one is in flight is
		// dropped, not queued; page 1 (refresh or filter change) is sent and replaces it. The flag
		// is cleared only by the callbacks below, of the latest request.
		if (isLoading && page != 1) {
			return;
		}
		// For example, a filter change sends request 3 while request 2 is in flight. When 2
		// answers, load is 2 but mLoadCount is 3, so its callback returns at once.
		final int load = ++mLoadCount;
		HttpUtils httpUtils = new HttpUtils();
		String key = "";
		// Sends the car's most specific id as key: model id if set, else series id, else brand id,
		// else an empty key. A car with a series id but no model id sends the series id.
		Car car = AppLoader.getInstance().getCar();
		if (car != null) {
			String modelId = car.getModelId();
			if (!TextUtils.isEmpty(modelId)) {
				key = modelId;
			} else {
				String seriesId = car.getSeriesId();
				if (!TextUtils.isEmpty(seriesId)) {
					key = seriesId;
				} else {
					String brandId = car.getBrandId();
					if (!TextUtils.isEmpty(brandId)) {
						key = brandId;
					}
				}
			}
		}
		
		String url = UrlUtils.getUrl("getNearStores", key, service, page, limit,
				area_code, latitude, longitude, 0, "", store_type, mOrder, 0);
		
		isLoading = true;
		httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			

			@Override
			public void onStart() {
			}

			@Override
			public void onCancelled() {
				if (load != mLoadCount) {
					return;
				}
				// On page 1 the whole list area switches to the fail layout; on later pages the
				// stores already shown stay.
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
				System.out.println("getNearStores really data:" + responseInfo.result);
				// A delivered reply can still fail Parser.isSuccess. On page 1 that shows the fail
				// layout, and on later pages it shows the server's message as a toast.
				if (Parser.isSuccess(responseInfo)) {
					if (page == 1) {
						showListView();
					}
					NearStoreList nearStoreList = Parser.toDataEntity(responseInfo, NearStoreList.class);
					// Set only on success, so a failed load-more asks for the same page again next
					// time.
					mCurrentPage = page;
					if (page == 1) {
						mStoreList.clear();
					}
					if (nearStoreList != null && nearStoreList.getList().size() > 0) {
						mStoreList.addAll(nearStoreList.getList());
					}
					
					// For example, with total_num 45 and 40 stores held, mHasMore is true; once
					// all 45 are in, it becomes false. A null body also clears it.
					if (nearStoreList != null && mStoreList.size() < nearStoreList.getTotal_num()) {
						mHasMore = true;
					} else {
						mHasMore = false;
					}

					// Besides redrawing, this ends both pull indicators, which the failure branch
					// below does by hand.
					setupListView();
				} else {
					if (page == 1) {
						showLoadFailLayout();
					} else {
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						ToastUtils.show(getActivity(), resp.getMsg());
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
				// A failed later page keeps the list and offers the network-settings dialog; a
				// failed page 1 replaces the list with the reload layout.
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

	/**
	 * Asks for the user's followed stores only to set the my-store button. It becomes visible when
	 * at least one store comes back and is hidden on a server error or a failed request. A
	 * successful empty reply leaves the visibility as it was.
	 */
	private void loadMyStoreList(int uid, String brandId, int service, double latitude, double longitude) {
		HttpUtils httpUtils = new HttpUtils();
		
		String url = UrlUtils.getUrl("getMyFollows", uid, brandId, service, latitude, longitude, 0);
		
		httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("getMyFollows really data:" + responseInfo.result);
				if (Parser.isSuccess(responseInfo)) {
					List<Stores> list = Parser.toListEntity(responseInfo, Stores.class);
					if (list != null && list.size() > 0) {
						mBtnMyStore.setVisibility(View.VISIBLE);
					}
				} else {
					mBtnMyStore.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mBtnMyStore.setVisibility(View.GONE);
				Log.e("getMyFollows", msg, error);
			}
		});
	}

	@OnClick(R.id.btn_my_store)
	public void myStore(View v) {
		Intent intent = new Intent(getActivity(), MyFollowStoreListActivity.class);
		startActivity(intent);
	}


	/**
	 * The positive button closes the dialog and opens the system Wi-Fi settings screen; the
	 * negative button only closes it.
	 */
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(getActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										"android.settings.WIFI_SETTINGS");
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

	/**
	 * setup ListView data and view
	 */
	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {		
		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mListView.setRefreshTime(format.format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Each state method sets all four views, so only one of spinner, list and fail layout is shown
	 * at once.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mEmptyView.setText(R.string.no_near_stores);
		// The XListView shows this text when mStoreList is empty, for example when a filter
		// matches no store.
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.btn_reload)
	public void reload(View v) {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		AppLoader appLoader = AppLoader.getInstance();
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		
		City city = appLoader.getCity();
		
		String area_code = "";
		if (city != null) {
			area_code = city.getId() + "";
		}
		
		showLoading();
		loadNearStoreList(mService, 1, Constants.PAGE_SIZE,
				area_code, mLatitude, mLongitude, mStoreType, mOrder);
	}

	@Override
	public void onLoadMore() {
		AppLoader appLoader = AppLoader.getInstance();
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		
		City city = appLoader.getCity();
		
		String area_code = "";
		if (city != null) {
			area_code = city.getId() + "";
		}
		loadNearStoreList(mService, mCurrentPage + 1, Constants.PAGE_SIZE, area_code, mLatitude, mLongitude, mStoreType, mOrder);
	}

	/**
	 * Either branch shows the spinner and reloads page 1 with coordinates read again from
	 * AppLoader, so the zero check changes which method runs but not the request sent.
	 */
	public void init() {
		if (mLatitude != 0 && mLongitude != 0) {
			refresh();
		} else {
			showLoading();
			
			AppLoader appLoader = AppLoader.getInstance();
			mLatitude = appLoader.getLatitude();
			mLongitude = appLoader.getLongitude();
			City city = appLoader.getCity();
			
			String area_code = "";
			if (city != null) {
				area_code = city.getId() + "";
			}
			loadNearStoreList(mService, 1, Constants.PAGE_SIZE, area_code, mLatitude, mLongitude, mStoreType, mOrder);
		}
	}

	private void refresh() {
		showLoading();
		AppLoader appLoader = AppLoader.getInstance();
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		
		City city = appLoader.getCity();
		
		String area_code = "";
		if (city != null) {
			area_code = city.getId() + "";
		}
		loadNearStoreList(mService, 1, Constants.PAGE_SIZE, area_code, mLatitude, mLongitude, mStoreType, mOrder);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Shifts the position by one to index mStoreList, so position 3 opens mStoreList.get(2);
		// positions past the last store are ignored.
		if (position - 1 < mStoreList.size()) {
			Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
			intent.putExtra("key_store_id", mStoreList.get(position - 1).getId());
			intent.putExtra("key_car", AppLoader.getInstance().getCar());
			startActivity(intent);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		init();
		loadMystoreBtn();
	}

	/**
	 * Brings the car label into line with AppLoader and the user's car list when the fragment is
	 * shown again. It never reloads the store list, so a changed car affects only later requests.
	 */
	private void loadCarModel() {
		AppLoader appLoader = AppLoader.getInstance();
		
		mUser = appLoader.getCurrentUser();
		if (mUser != null) {
			mCars = mUser.getCars();
			if (mCars != null && mCars.size() > 0) {
				Car currentCar = appLoader.getCar();
				// With no current car yet, pick the default car, or else the first one, and show
				// it.
				if (currentCar == null) {
					for (int i = 0; i < mCars.size(); i++) {
						Car car = mCars.get(i);
						if (car.getIsDefault() == 1) {
							currentCar = car;
							appLoader.setCar(car);
							break;
						}
					}
					if (currentCar == null && mCars.size() > 0) {
						currentCar = mCars.get(0);
						appLoader.setCar(currentCar);
					}
					
					mTvCars.setVisibility(View.VISIBLE);
					String prifix = getString(R.string.current_cars);
					if (!TextUtils.isEmpty(appLoader.getCar().getModelName())) {
						mTvCars.setText(Tools.setColorString(6, 
								String.format(prifix, currentCar.getBrandName() + " " + currentCar.getSeriesName() + " " + currentCar.getModelName()), "#999999"));
					} else {
						mTvCars.setText(Tools.setColorString(6, 
								String.format(prifix, currentCar.getBrandName() + " " + currentCar.getSeriesName()), "#999999"));
					}
					
				}
				else {
					// When a car is already chosen it stays chosen; only a car of the user's list
					// with its id replaces it, so AppLoader holds that car's current data.
					List<Car> cars = mUser.getCars();
					if (cars != null && cars.size() > 0) {
						for (int i = 0; i < cars.size(); i++) {
							Car c = cars.get(i);
							// Matches cars by id so AppLoader gets the list's own instance of the
							// chosen car; if no id matches, AppLoader keeps the car it had.
							if (c.getId() == currentCar.getId()) {
								appLoader.setCar(c);
								break;
							}
						}
						
						mTvCars.setVisibility(View.VISIBLE);
						
						String prifix = getString(R.string.current_cars);
						if (!TextUtils.isEmpty(currentCar.getModelName())) {
							mTvCars.setText(Tools.setColorString(6, 
									String.format(prifix, currentCar.getBrandName() + " " + currentCar.getSeriesName() + " " + currentCar.getModelName()), "#999999"));
						} else {
							mTvCars.setText(Tools.setColorString(6, 
									String.format(prifix, currentCar.getBrandName() + " " + currentCar.getSeriesName()), "#999999"));
						}
					} else {
						mTvCars.setVisibility(View.GONE);
					}
				}
			} else {
				// no cars
				mTvCars.setVisibility(View.GONE);
			}
		} else {
			// not login
			mTvCars.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadCarModel();
			loadMystoreBtn();
		}
	}


	private void loadMystoreBtn() {
		// Reads the stored user id from preferences rather than mUser. A value of 0 hides the
		// button without sending a request, and an empty brand id and service 0 are sent.
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {
			AppLoader appLoader = AppLoader.getInstance();
			double lat = appLoader.getLatitude();
			double lng = appLoader.getLongitude();
			String brandId = "";
			loadMyStoreList(userId, brandId, 0, lat, lng);
		} else {
			mBtnMyStore.setVisibility(View.GONE);
		}
	}
	
	@OnClick(R.id.imgBtn_title_right)
	public void search(View v) {
		Intent intent = new Intent(getActivity(), SearchStoreActivity.class);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(mPageName);
	}
	
	/**
	 * Returns what ExpandTabView.onPressBack returns, or false before the views are injected, so
	 * the caller can tell whether this fragment used the press.
	 */
	public boolean onPressback() {
		return mExpandTabView != null ? mExpandTabView.onPressBack() : false;
	}
}
