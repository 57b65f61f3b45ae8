/*
 * Lists the current user's cars and lets the user add one through the brand picker or delete one
 * from its row. It keeps the server, the local database and the in-memory user in step. Adding
 * starts CarBrandActivity for a result. onActivityResult then builds a Car from the returned
 * brand, series and optional model, rejects it if that car is already stored, and posts it to the
 * server. Both add and delete change the local table only after the server answers with code 0,
 * and loadCarList then reloads the list from the database. mCars is held by reference by the
 * adapter, so it is refilled in place rather than replaced.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.db.sqlite.WhereBuilder;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@ContentView(R.layout.activity_car_info)
public class CarInfoMgrActivity extends BaseActivity {

	@ViewInject(R.id.listView_carInfo)
	private ListView mCarListView;
	@ViewInject(R.id.tv_title_left)
	private TextView mSelectAllView;
	
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	/**
	 * The current user from AppLoader; its car list seeds the first display and is reset on every
	 * later reload.
	 */
	private User mUser;
	private CarListAdapter mAdapter;
	private List<Car> mCars;
	private BitmapUtils mBitmapUtils;
	/**
	 * One progress dialog shared by the add and delete requests.
	 */
	private ProgressDialog mPrgDialog;
	
	private final String mPageName = "CarInfoMgrActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.car_info);
		showBackButton();
		mSelectAllView.setText(R.string.selectall);
		// The list view shows mEmptyView whenever the adapter count is 0.
		mCarListView.setEmptyView(mEmptyView);
		mUser = AppLoader.getInstance().getCurrentUser();
		// This may be null; loadCarList substitutes an empty list in that case.
		mCars = mUser.getCars();
		mPrgDialog = new CustomProgressDialog(this);
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		// Decoded icons are bounded to 100 by 100 pixels.
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);
		
		// On this first call mAdapter is still null, so the adapter is only built over mUser's
		// cars and the database is not read.
		loadCarList();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the result of the brand picker started by addCarClick with request code 0x10 is
		// handled, and only when it comes back with result code OK; a cancelled pick leaves
		// data null and is ignored here.
		if (requestCode == 0x10 && resultCode == IntentResult.OK) {
			// Brand and series are dereferenced without checks, so the picker must return both.
			// The model may be absent when only a series was chosen.
			Brand brand = (Brand) data.getSerializableExtra("key_brand");
			CarCatalog series = (CarCatalog) data.getSerializableExtra("key_series");
			CarCatalog model = (CarCatalog) data.getSerializableExtra("key_model");
			Car car = new Car();
			car.setUid(mUser.getUid());
			car.setBrandId(String.valueOf(brand.getId()));
			car.setBrandName(brand.getName());
			car.setSeriesId(series.getId());
			car.setSeriesName(series.getName());
			if (model != null) {
				car.setModelId(model.getId());
				car.setModelName(model.getName());
			}
			car.setIcon(brand.getIcon());
			
		    try {
				// The connection is closed in each branch before saveCar is called, because
				// saveCar opens its own connection later, from the request callback.
				DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
				// Without a model, any stored car with the same series counts as a duplicate. For
				// example, if the user has series S with model M1, adding S alone counts 1 and
				// shows car_exists. Adding S with model M2 counts 0 and is sent.
				if (model == null) {
					long count = db.count(Selector
									.from(Car.class)
									.where("uid", "=", mUser.getUid())
									.and(WhereBuilder.b("seriesId", "=", car.getSeriesId()))
									);
					if (count == 0) {
						db.close();
						saveCar(car);
					} else {
						db.close();
						ToastUtils.show(this, R.string.car_exists);
					}
				} else {
					long count = db.count(Selector.from(Car.class).where("uid", "=", mUser.getUid())
							.and(WhereBuilder.b("seriesId", "=", car.getSeriesId()))
							.and(WhereBuilder.b("modelId", "=", car.getModelId())));
					if (count == 0) {
						db.close();
						saveCar(car);
					} else {
						db.close();
						ToastUtils.show(this, R.string.car_exists);
					}
				}
			} catch (DbException e) {
				// On a database error nothing is sent and no message is shown.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 加载车辆列表
	 */
	private void loadCarList() {
		// The first call wires the adapter to mCars, and later calls reload from the database.
		if (mAdapter == null) {
			if (mCars == null) {
				mCars = new ArrayList<Car>();
			}
			mAdapter = new CarListAdapter(this, R.layout.item_my_car, mCars);
			mCarListView.setAdapter(mAdapter);
		} else {
			// The list is refilled in place because the adapter holds this same list object. Rows
			// come back filtered by uid and ordered by isDefault.
			mCars.clear();
			mCars.addAll(getCarsFromDataBase());
			mAdapter.notifyDataSetChanged();
			// This keeps the user object's cached cars the same as what is displayed.
			mUser.setCars(mCars);
		}
	}

	/**
	 * 保存车辆信息到数据库
	 */
	private void saveToDatabase(Car car) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			// Called only from saveCar's success path, after the server accepted the car.
			db.save(car);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void deleteToDatabase(List<Car> cars) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			// Removes the rows for exactly the Car entities passed in.
			db.deleteAll(cars);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库里查询所有的车辆信息
	 */
	private List<Car> getCarsFromDataBase() {
		// Stays null if the query throws.
		List<Car> carList = null;
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			carList = db.findAll(Selector.from(Car.class).where("uid", "=", mUser.getUid()).orderBy("isDefault", true));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return carList;
	}
	
	/**
	 * 保存车辆信息
	 */
	private void saveCar(final Car car) {
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", car.getUid());
		// car_id is the most specific id available. With modelId "M7" it is "M7". With an empty
		// model and seriesId "S1" it is "S1". With neither it stays "".
		String id = "";
		if (TextUtils.isEmpty(car.getModelId())) {
			if (!TextUtils.isEmpty(car.getSeriesId())) {
				id = car.getSeriesId();
			}
		} else {
			id = car.getModelId();
		}
		params.addBizParam("car_id", id);
		params.addBizParam("brand_name", car.getBrandName());
		params.addBizParam("series_name", car.getSeriesName());
		// model_name is not set for a series-only car.
		params.addBizParam("model_name", car.getModelName());
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addCar"), 
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.saving_your_car_info));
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
						// Code 0 means accepted. Any other code toasts the server's msg and stores
						// nothing locally.
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						if (resp.getCode() == 0) {
							saveToDatabase(car);
							loadCarList();
						} else {
							ToastUtils.show(CarInfoMgrActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("addCar", msg, error);
						showNetworkErrorDialog();
					}
				});
	}
	
	/**
	 * 删除车辆信息
	 */
	private void deleteCars(final List<Car> cars) {
		List<String> carIds = new ArrayList<String>();
		for (Car car : cars) {
			// One id per car, falling back from model to series to brand, so carIds lines up with
			// cars index by index.
			String id = "";
			if (!TextUtils.isEmpty(car.getModelId())) {
				id = car.getModelId();
			} else if (!TextUtils.isEmpty(car.getSeriesId())) {
				id = car.getSeriesId();
			} else if (!TextUtils.isEmpty(car.getBrandId())) {
				id = car.getBrandId();
			}
			carIds.add(id);
		}
		
		// The ids go to the server as a JSON array under car_ids.
		JSONArray idsJson = new JSONArray(carIds);
		
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		params.addBizParam("car_ids", idsJson);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delCar"), 
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.saving_your_car_info));
						mPrgDialog.show();
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						if (resp.getCode() == 0) {
							// The local rows are removed only after the server confirmed the
							// delete.
							deleteToDatabase(cars);
							// If the app-wide current car is one of the deleted cars, it is
							// cleared so nothing keeps pointing at a removed car.
							for (int i = 0; i < cars.size(); i++) {
								Car car = AppLoader.getInstance().getCar();
								if(car != null){
									if (cars.get(i).getId() == car.getId()) {
										AppLoader.getInstance().setCar(null);
									}
								}
							}
							ToastUtils.show(CarInfoMgrActivity.this, R.string.delete_success);
							loadCarList();
						} else {
							ToastUtils.show(CarInfoMgrActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("delCar", msg, error);
						showNetworkErrorDialog();
					}
				});
	}

	@OnClick(R.id.btn_addCar)
	public void addCarClick(View v) {
		Intent intent = new Intent(this, CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		// 0x10 is the request code that onActivityResult checks for.
		startActivityForResult(intent, 0x10);
	}

	@OnItemClick(R.id.listView_carInfo)
	public void onCarInfoItemClick(AdapterView<?> adapter, View view, int position, long id) {
		
	}
	
	/**
	 * Binds each Car to a row with its icon, name and a delete button.
	 */
	class CarListAdapter extends BaseAdapter {

		private List<Car> cars;
		private int resource;
		private LayoutInflater inflater;
		/**
		 * The selection handed to the confirm dialog; it is cleared on each tap, so it holds at
		 * most one car.
		 */
		private List<Car> deleteCars = new ArrayList<Car>();
		
		public CarListAdapter(Context context, int resource, List<Car> cars) {
			inflater = LayoutInflater.from(context);
			this.resource = resource;
			this.cars = cars;
		}

		@Override
		public int getCount() {
			// Returns 0 for a null list rather than throwing.
			return cars == null ? 0 : cars.size();
		}

		@Override
		public Object getItem(int position) {
			return cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Car car = (Car) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
			}

			TextView carNameView = convertView.findViewById(R.id.tv_carName);
			ImageView carIconView = convertView.findViewById(R.id.img_carIcon);
			ImageView delete = convertView.findViewById(R.id.delete);
			// The icon is loaded through mBitmapUtils, so it shows the default picture while
			// loading or on failure.
			mBitmapUtils.display(carIconView, car.getIcon());

			// For example, "BrandA SeriesB ModelC" with a model, or "BrandA SeriesB" without one.
			if (!TextUtils.isEmpty(car.getModelName())) {
				carNameView.setText(car.getBrandName() + " " + car.getSeriesName() + " " + car.getModelName());
			} else {
				carNameView.setText(car.getBrandName() + " " + car.getSeriesName());
			}
			
			// The click listener is created again on every bind, which keeps it tied to the row
			// currently shown in a recycled view.
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteCars.clear();
					deleteCars.add(cars.get(position));
					// the last remaining car cannot be deleted
					if (cars.size() <= deleteCars.size()) {
						CustomDialog dialog = new CustomDialog.Builder(CarInfoMgrActivity.this)
					    .setTitle(R.string.delete_fail).setMessage(R.string.delete_fail_info).
					    setPositiveButton(R.string.certain, null)
					    .setNegativeButton(R.string.cancel, null).create();
					    dialog.show();
					}else {
						CustomDialog dialog = new CustomDialog.Builder(CarInfoMgrActivity.this)
					    .setTitle(R.string.car_delete).setMessage(getString(R.string.ask_delete_car, deleteCars.size())).
					    setPositiveButton(R.string.certain,new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int position) {
					               dialog.dismiss();
					               // This passes the adapter's selection list, which the request
					               // callback later uses to delete rows and clear the current car.
					               deleteCars(deleteCars);
					           }
					     })
					    .setNegativeButton(R.string.cancel, null).create();
					    dialog.show();
					}
				}
			});

			return convertView;
		}
		
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Page start and session resume are reported together, and onPause reports the matching
        // end.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

}
