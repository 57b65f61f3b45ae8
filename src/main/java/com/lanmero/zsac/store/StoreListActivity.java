/*
 * Shows a pageable list of stores near the user, filtered by a service bit mask, a store type and
 * an order, and matched to the user's car. onCreate picks the car and sends the first page through
 * init, then initValue builds three drop-down filter menus, and each choice in them reloads page
 * 1. Every load path reads the city from AppLoader, derives one id from the car and calls
 * loadNearStoreList. That method shares mStoreList, mCurrentPage, mHasMore, isLoading and
 * mLoadCount with its callbacks. Pull-to-refresh, the reload button, the menus and a new car all
 * restart at page 1, while load-more asks for mCurrentPage + 1.
 */
package com.lanmero.zsac.store;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import com.lanmero.zsac.BaseActivity;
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
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.utils.Tools;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.lanmero.zsac.widget.menu.ExpandTabView;
import com.lanmero.zsac.widget.menu.StoreConsts;
import com.lanmero.zsac.widget.menu.ViewLeft;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own pull-list listener and its own row-click listener.
 */
public class StoreListActivity extends BaseActivity implements 
		XListView.IXListViewListener, AdapterView.OnItemClickListener{

	@ViewInject(R.id.store_list)
	private XListView mListView;
	
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	
	@ViewInject(R.id.imgBtn_title_right)
	private ImageButton mSearch;
	
	@ViewInject(R.id.tv_cars)
	private TextView mTvCars;
	
	private ViewLeft mViewLeft;
	private ViewLeft mMiddleLeft;
	private ViewLeft mMiddleRight;

	/**
	 * Service bit mask sent as the catalog id. It starts from the key_service extra (0 if absent)
	 * and is replaced by the service menu's choice.
	 */
	private int mService;  //服务类型
	
	private StoreListAdapter mAdapter;
	
	private List<Stores> mStoreList = new ArrayList<Stores>();
	
	private Car mCar;
	
	private User mUser;
	
	/**
	 * True while the server total exceeds the stores held; setupListView turns pull-to-load on or
	 * off from it.
	 */
	private boolean mHasMore = false;
	/**
	 * Guards loadNearStoreList and is set just before a request is sent.
	 */
	private boolean isLoading = false;
	/**
	 * Counts the requests sent; a reply to one that a newer request has replaced is dropped.
	 */
	private int mLoadCount = 0;
	
	/**
	 * Last page that loaded successfully. A failed load-more leaves it unchanged, so the next
	 * load-more asks for the same page again.
	 */
	private int mCurrentPage = 1;
	@ViewInject(R.id.expandview)
	private ExpandTabView mExpandTabView;
	
	/**
	 * Order choice from the third menu.
	 */
	private int mOrder = 0;
	/**
	 * Store type choice from the second menu.
	 */
	private int mStoreType = 0;
	/**
	 * Location last read from AppLoader; the car-result path reuses it without reading again.
	 */
	private double mLatitude;
	private double mLongitude;
	/**
	 * Selects which service menu initValue builds; it comes from the service_type extra and is 1
	 * when absent.
	 */
	private int mServiceType = 0;
	
	/**
	 * Page name reported by the analytics calls in onResume and onPause.
	 */
	private final String mPageName = "StoreListActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_list);
		ViewUtils.inject(this);
		
		showBackButton();
		//显示搜索按钮
		mSearch.setVisibility(View.VISIBLE);
		mSearch.setImageResource(R.drawable.search_03);
		
		Intent data = getIntent();
		
		// key_service is both the first service filter and the value given to the adapter.
		mService = data.getIntExtra("key_service", 0);
		mServiceType = data.getIntExtra("service_type", 1);
		String title = data.getStringExtra("key_name");
		if (!TextUtils.isEmpty(title)) {
			setTitleText(title);
		}else {
			setTitleText(R.string.store);
		}
		
		mUser = AppLoader.getInstance().getCurrentUser();
	
		if (mUser != null) {
			
			List<Car> cars = mUser.getCars();
			
			// The car marked default wins, and without one the first car is used. With no user or
			// no cars, mCar stays null, the car label is left unset and requests carry an empty
			// car id.
			if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) {
						mCar = car;
						break;
					}
				}
				
				if (mCar == null && cars.size() > 0) {
					mCar = cars.get(0);
				}


				// The label is brand and series, with the model name appended only when that name
				// is not empty.
				if (TextUtils.isEmpty(mCar.getModelName())) {
					mTvCars.setText(Tools.setColorString(
							6,
							String.format(getString(R.string.current_cars),
									mCar.getBrandName() + " " + mCar.getSeriesName()),
							"#999999"));
				} else {
					mTvCars.setText(Tools.setColorString(
							6,
							String.format(getString(R.string.current_cars),
									mCar.getBrandName() + " " + mCar.getSeriesName() + " " + mCar.getModelName()),
							"#999999"));	
				}
				
			}
			
		}
		
		// The adapter holds the same list object, so changes to mStoreList appear after
		// notifyDataSetChanged.
		mAdapter = new StoreListAdapter(this, mStoreList, mCar, mService);
		
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		
		// init sends the first page before initValue builds the menus.
		init();
		
		initValue();
	}
	
	/**
	 * Returns 2 to the power y as an int; for example, getPow(9) is 512.
	 */
	private int getPow(int y){
		return (int) Math.pow(2, y);
	}
	/**
	 * Builds the service, store type and order menus and hands them to mExpandTabView with their
	 * titles. Service types 1 to 4 each get their own service menu, and each choice is saved in a
	 * field before reloading page 1.
	 */
	private void initValue() {
		// the first value ("all") combines the bits of the single services
		if (mServiceType == 1) {
			String names[] = StoreConsts.mApointService;
			// 6 is 4 + 2, the bits from getPow(2) and getPow(1).
			int pows[] = new int[] { 6, getPow(2), getPow(1) };
			mViewLeft = new ViewLeft(this, names, pows);
		} else if (mServiceType == 2) {
			String names[] = new String[] {"全部","漆面修复","车辆精洗","内清洗"};
			// 88 is 16 + 8 + 64, the bits from getPow(4), getPow(3) and getPow(6).
			int pows[] = new int[] { 88, getPow(4), getPow(3), getPow(6)};
			mViewLeft = new ViewLeft(this, names, pows);
		} else if (mServiceType == 3) {
			String names[] = new String[] {"全部","换轮胎","四轮定位"};
			// 1536 is 512 + 1024.
			int pows[] = new int[] { 1536, getPow(9), getPow(10)};
			mViewLeft = new ViewLeft(this, names, pows);
		} else if (mServiceType == 4) {
			String names[] = new String[] {"全部","清洗节气门","更换易损件"};
			// 384 is 128 + 256.
			int pows[] = new int[] { 384, getPow(7), getPow(8)};
			mViewLeft = new ViewLeft(this, names, pows);
		}
		
		String names[] = StoreConsts.store_type;
		// Store type values 0 to 4 are sent as store_type; the order menu below offers 0 and 1.
		int pows[] = new int[] { 0, 1, 2, 3, 4};
		mMiddleLeft = new ViewLeft(this, names, pows);
		
		String intelSelector[] = StoreConsts.mIntel_selector;
		
		int pows2[] = new int[] { 0,1};
		
		mMiddleRight = new ViewLeft(this, intelSelector, pows2);
		
		ArrayList<View> viewArray = new ArrayList<View>();
		
		
		viewArray.add(mViewLeft);
		viewArray.add(mMiddleLeft);
		viewArray.add(mMiddleRight);
		
		ArrayList<String> textArray = new ArrayList<String>();
		
		// These titles must stay in the same order as the views added to viewArray.
		textArray.add("服务类型");
		textArray.add("商家类型");
		textArray.add("智能选择");
		
		mExpandTabView.setValue(textArray, viewArray);
		
		
		// The position the menu passes becomes mService.
		mViewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
			
			@Override
			public void getValue(int position, String showtext) {
				mService = position;
				onRefreshview();

			}
		});
		
		mMiddleLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
			

			@Override
			public void getValue(int position, String showText) {
				mStoreType = position;
				onRefreshview();
			}
		});
		
		mMiddleRight.setOnSelectListener(new ViewLeft.OnSelectListener() {
			

			@Override
			public void getValue(int position, String showText) {
				mOrder = position;
				onRefreshview();
			}
		});
	}
	
	/**
	 * Closes the open menu, shows the loading view and requests page 1 with the current filters,
	 * city, fresh location and car id. Page 1 passes the isLoading guard, so a choice made during
	 * a load replaces that load.
	 */
	private void onRefreshview(){
		mExpandTabView.onPressBack();
		
		showLoading();
		AppLoader appLoader = AppLoader.getInstance();
		City city = appLoader.getCity();
		
		String cityID = "";
		if (city != null) {
			cityID = city.getId()+"";
		}
		
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		
		
		// The car id is the most specific non-empty one, in the order model, series, brand. For
		// example, an empty model id with series id 123 sends 123; with no car the id stays empty.
		String brand_id = "";
		if (mCar != null) {
			String modleId = mCar.getModelId();
			if (!TextUtils.isEmpty(modleId)) {
				brand_id = modleId;
			} else {
				String seriesId = mCar.getSeriesId();
				if (!TextUtils.isEmpty(seriesId)) {
					brand_id = seriesId;
				} else {
					String brandId = mCar.getBrandId();
					if (!TextUtils.isEmpty(brandId)) {
						brand_id = brandId;
					}
				}
			}
		}
		
		loadNearStoreList(brand_id, mService,
				1, Constants.PAGE_SIZE, cityID, mLatitude, mLongitude, mOrder,mStoreType);
	}
	
	@OnClick(R.id.imgBtn_title_right)
	public void search(View v) {
		Intent intent = new Intent(this, SearchStoreActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the car picker with the current car; its answer returns to onActivityResult under
	 * request code 16.
	 */
	@OnClick(R.id.tv_cars)
	public void selectCar(View v) {
		Intent intent = new Intent(this, CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		intent.putExtra("key_is_need_car", true);
		intent.putExtra("key_car", mCar);
		
		startActivityForResult(intent, 16);
	}
	
	/**
	 * An OK result carries a brand, a series and an optional model and builds a new Car from them,
	 * while a CAR_OK result carries a whole Car. Both update the label and the adapter, then
	 * request page 1. They use the stored location without reading it again, and they do not show
	 * the loading view, so the old list stays until the reply.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode: " + requestCode);
		switch (requestCode) {

		case 16:
			//选了车系
			if (resultCode == IntentResult.OK) {
				Brand brand = (Brand) data.getSerializableExtra("key_brand");
				CarCatalog series = (CarCatalog) data.getSerializableExtra("key_series");
				CarCatalog model = (CarCatalog) data.getSerializableExtra("key_model");
				
				mCar = new Car();
				// Uid is 0 when there is no current user.
				mCar.setUid(mUser != null ? mUser.getUid() : 0);
				mCar.setBrandId(String.valueOf(brand.getId()));
				mCar.setBrandName(brand.getName());
				mCar.setSeriesId(series.getId());
				mCar.setSeriesName(series.getName());
				String brand_id="";
				// Without a model, the car and its label stop at the series.
				if (model != null) {
					mCar.setModelId(model.getId());
					mCar.setModelName(model.getName());
	
				}
				if (model != null) {
					mTvCars.setText(Tools.setColorString(
							6,
							String.format(getString(R.string.current_cars),
									mCar.getBrandName() + " " + mCar.getSeriesName() + " " + mCar.getModelName()),
							"#999999"));
				}else{
					mTvCars.setText(Tools.setColorString(
							6,
							String.format(getString(R.string.current_cars),
									mCar.getBrandName() + " " + mCar.getSeriesName()),
							"#999999"));
				}

				if (mAdapter != null) {
					mAdapter.setCar(mCar);
				}
				AppLoader appLoader = AppLoader.getInstance();
				City city = appLoader.getCity();
				
				String cityID = "";
				if (city != null) {
					cityID = city.getId()+"";
				}
				
				if (mCar != null) {
					String modleId = mCar.getModelId();
					if (!TextUtils.isEmpty(modleId)) {
						brand_id = modleId;
					} else {
						String seriesId = mCar.getSeriesId();
						if (!TextUtils.isEmpty(seriesId)) {
							brand_id = seriesId;
						} else {
							String brandId = mCar.getBrandId();
							if (!TextUtils.isEmpty(brandId)) {
								brand_id = brandId;
							}
						}
					}
				}
				loadNearStoreList(brand_id, mService,
						1, Constants.PAGE_SIZE, cityID, mLatitude, mLongitude, mOrder, mStoreType);
			}
			if (resultCode == IntentResult.CAR_OK) {		
				// The car may come back null; the label then keeps its old text and the car id
				// sent is empty.
				mCar = (Car) data.getSerializableExtra("key_car");
				if (mAdapter != null) {
					mAdapter.setCar(mCar);
				}

				if (mCar != null) {
					// Here the model is judged by its id, not by its name as in onCreate.
					if (TextUtils.isEmpty(mCar.getModelId())) {
						mTvCars.setText(Tools.setColorString(
								6,
								String.format(getString(R.string.current_cars),
										mCar.getBrandName() + " " + mCar.getSeriesName()),
								"#999999"));
					} else {
						mTvCars.setText(Tools.setColorString(
								6,
								String.format(getString(R.string.current_cars),
										mCar.getBrandName() + " " + mCar.getSeriesName() + " " + mCar.getModelName()),
								"#999999"));
					}
				}
				
				AppLoader appLoader = AppLoader.getInstance();
				City city = appLoader.getCity();
				
				String cityID = "";
				if (city != null) {
					cityID = city.getId()+"";
				}
				
				String brand_id = "";
				if (mCar != null) {
					String modleId = mCar.getModelId();
					if (!TextUtils.isEmpty(modleId)) {
						brand_id = modleId;
					} else {
						String seriesId = mCar.getSeriesId();
						if (!TextUtils.isEmpty(seriesId)) {
							brand_id = seriesId;
						} else {
							String brandId = mCar.getBrandId();
							if (!TextUtils.isEmpty(brandId)) {
								brand_id = brandId;
							}
						}
					}
				}
				
				loadNearStoreList(brand_id, mService, 1, Constants.PAGE_SIZE, cityID, mLatitude, mLongitude, mOrder, mStoreType);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * <p>获取附近服务商列表</p>
	 * @param brandId
	 * @param page
	 * @param limit
	 */
	private void loadNearStoreList(String brandId, int catalogId, 
			final int page, int limit, String cityID, double latitude, double longitude, final int order, int store_type) {

		// Only one request runs at a time. A load-more made while a load is still in flight is
		// dropped, not queued; page 1 (refresh, reload, a filter or car change) is sent and replaces
		// it. Every callback path of the latest request clears the flag again.
		if (!isLoading || page == 1) {
			// Each request takes a new number that its callbacks compare with mLoadCount. For
			// example, a load-more sent as request 4 and then a menu change sent as request 5:
			// when 4 replies, 4 != 5 and its callback returns.
			final int load = ++mLoadCount;
			
			HttpUtils http = new HttpUtils();
			// The service mask goes in as catalogId, and store_type comes before order among the
			// URL arguments.
			String url = UrlUtils.getUrl("getNearStores", brandId, catalogId, page, limit, cityID, latitude, longitude, 0, "", store_type, order, 1);
			// Set before sending, so load-more calls made in the meantime are dropped.
			isLoading = true;
			
			http.send(HttpRequest.HttpMethod.GET, 
					url,
					ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}
						

						// A cancelled first page shows the fail layout; a cancelled later page
						// leaves the list as it is.
						@Override
						public void onCancelled() {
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
							System.out.println("getNearStores really data:" + responseInfo.result);
							if (Parser.isSuccess(responseInfo)) {
								if (page == 1) {
									showListView();
								}
								
								NearStoreList nearStoreList = Parser.toDataEntity(responseInfo, NearStoreList.class);
								
								// The page is recorded only here, on success.
								mCurrentPage = page;
								
								// Page 1 replaces the list; later pages append to it.
								if (page == 1) {
									mStoreList.clear();
								}
								
								if (nearStoreList != null && nearStoreList.getList().size() > 0) {
									mStoreList.addAll(nearStoreList.getList());
								}
								
								
								// More pages exist while fewer stores are held than total_num.
								// With 20 held and a total of 25, pull-to-load stays on; after the
								// next page adds 5, 25 is not below 25, so it turns off. A null
								// body also turns it off.
								if (nearStoreList != null && mStoreList.size() < nearStoreList.getTotal_num()) {
									mHasMore = true;
								}else {
									mHasMore = false;
								}
								
								// On this path, setupListView is what stops both indicators.
								setupListView();
								
							}else {
								// A server error on page 1 shows the fail layout. On a later page
								// the list stays and the server message appears as a toast.
								if (page == 1) {
									showLoadFailLayout();
								}else {
									RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
									ToastUtils.show(StoreListActivity.this, resp.getMsg());
								}
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
							isLoading = false;
						}

						// On a transport failure, page 1 shows the fail layout, while a later page
						// keeps the list and offers the network settings dialog.
						@Override
						public void onFailure(HttpException error, String msg) {
							if (load != mLoadCount) {
								return;
							}
							if (page == 1) {
								showLoadFailLayout();
							}else {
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
	 * The positive button opens the system Wi-Fi settings; cancel only closes the dialog.
	 */
	@Override
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(this)
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		
		dialog.show();
	}
	
	/**
	 * Called only after a successful load: refreshes rows, enables pull-to-load only while
	 * mHasMore holds, stamps the refresh time and stops both indicators.
	 */
	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		}else {
			mListView.setPullLoadEnable(false);
		}
		
		// 显示最新更新的时间
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	/**
	 * 显示正在加载动画
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * Hides the loading and fail views and makes mEmptyView the list's empty view, so an empty
	 * result shows the no-stores text instead of rows.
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
	 * Fail state for page 1, with the loading view, the list and the empty text all hidden.
	 */
	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The reload button and pull-to-refresh both restart from page 1 through refresh.
	 */
	@OnClick(R.id.tv_reload)
	public void reload(View v) {
		refresh();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Asks for the page after the last successful one, with fresh location. loadNearStoreList
	 * ignores it while another load is in flight.
	 */
	@Override
	public void onLoadMore() {
		
		
		AppLoader appLoader = AppLoader.getInstance();
		City city = appLoader.getCity();
		
		String cityID = "";
		if (city != null) {
			cityID = city.getId()+"";
		}
		
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		
		

		String brand_id = "";
		if (mCar != null) {
			String modleId = mCar.getModelId();
			if (!TextUtils.isEmpty(modleId)) {
				brand_id = modleId;
			} else {
				String seriesId = mCar.getSeriesId();
				if (!TextUtils.isEmpty(seriesId)) {
					brand_id = seriesId;
				} else {
					String brandId = mCar.getBrandId();
					if (!TextUtils.isEmpty(brandId)) {
						brand_id = brandId;
					}
				}
			}
		}
		
		loadNearStoreList(brand_id, mService,
				mCurrentPage+1, Constants.PAGE_SIZE, cityID, mLatitude, mLongitude, mOrder, mStoreType);
	}
	
	/**
	 * Shows the loading view and requests page 1 with the current filters, city, location and car
	 * id; onCreate calls it.
	 */
	public void init() {
				showLoading();
				AppLoader appLoader = AppLoader.getInstance();
				City city = appLoader.getCity();
				
				String cityID = "";
				if (city != null) {
					cityID = city.getId()+"";
				}
				
				mLatitude = appLoader.getLatitude();
				mLongitude = appLoader.getLongitude();
				

				String brand_id = "";
				if (mCar != null) {
					String modleId = mCar.getModelId();
					if (!TextUtils.isEmpty(modleId)) {
						brand_id = modleId;
					} else {
						String seriesId = mCar.getSeriesId();
						if (!TextUtils.isEmpty(seriesId)) {
							brand_id = seriesId;
						} else {
							String brandId = mCar.getBrandId();
							if (!TextUtils.isEmpty(brandId)) {
								brand_id = brandId;
							}
						}
					}
				}
				
				loadNearStoreList(brand_id, mService,
						1, Constants.PAGE_SIZE, cityID, mLatitude, mLongitude, mOrder, mStoreType);
	}
	
	/**
	 * Sends the same page 1 request as init, so a refresh replaces any load in flight.
	 */
	private void refresh() {
		showLoading();
		AppLoader appLoader = AppLoader.getInstance();
		City city = appLoader.getCity();
		
		String cityID = "";
		if (city != null) {
			cityID = city.getId()+"";
		}
		
		mLatitude = appLoader.getLatitude();
		mLongitude = appLoader.getLongitude();
		
		String brand_id = "";
		if (mCar != null) {
			String modleId = mCar.getModelId();
			if (!TextUtils.isEmpty(modleId)) {
				brand_id = modleId;
			} else {
				String seriesId = mCar.getSeriesId();
				if (!TextUtils.isEmpty(seriesId)) {
					brand_id = seriesId;
				} else {
					String brandId = mCar.getBrandId();
					if (!TextUtils.isEmpty(brandId)) {
						brand_id = brandId;
					}
				}
			}
		}
		
		loadNearStoreList(brand_id, mService,
				1, Constants.PAGE_SIZE, cityID, mLatitude, mLongitude, mOrder, mStoreType);
	}
	
	/**
	 * List positions run one ahead of mStoreList indexes, so position 1 opens the first store, and
	 * positions past the end are ignored. The detail screen gets the store id, the current car and
	 * the service mask.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	
		if (position - 1 < mStoreList.size()) {
			Intent intent = new Intent(this, StoreDetailActivity.class);
			intent.putExtra("key_store_id", mStoreList.get(position - 1).getId());
			intent.putExtra("key_car", mCar);
			intent.putExtra("key_service", mService);
			startActivity(intent);
		}
	}
	
	/**
	 * Analytics page start and resume pair with the end and pause calls in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Back goes to the tab view first; the activity finishes only when onPressBack returns false.
	 */
	@Override
	public void onBackPressed() {
		if (!mExpandTabView.onPressBack()) {
			finish();
		}
	}
}
