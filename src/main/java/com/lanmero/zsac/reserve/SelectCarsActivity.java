/*
 * Lets the signed-in user pick one of their cars, add a car, or delete one, and then forwards the
 * chosen car with the store id, store name and reserve flag to the item screen. When the screen is
 * created it reads the launch extras and shows the first car from the current user's list. The
 * option arrow opens a popup whose adapter is built on the same mCars list object, so later
 * reloads clear and refill that list in place rather than replacing it. Adding a car goes through
 * the brand picker with request code 100, then a server POST, a local database save and a refresh.
 * Deleting a car goes through a server POST, a local delete and then loadCarList.
 */
package com.lanmero.zsac.reserve;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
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
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.CarBrandActivity;
import com.lanmero.zsac.store.SelectItemActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 选择车型
 */
public class SelectCarsActivity extends BaseActivity {

	/**
	 * Read from the "key_reserve" extra (false when absent) and forwarded unchanged by certain.
	 */
	private boolean isReserve;
	/**
	 * Page name passed to the analytics page start and end calls in onResume and onPause.
	 */
	private final String mPageName = "SelectCarsActivity";
	// 商户ID
	private int mStoreId;
	// 商户名字
	private String mStoreName;
	/**
	 * Current user taken once in onCreate; its uid is used in request params, new Car rows and the
	 * database query.
	 */
	private User mUser;
	/**
	 * The car that certain forwards; it stays null until a car is shown or picked.
	 */
	private Car mCar;
	@ViewInject(R.id.car_icon)
	private ImageView mCarIcon;
	@ViewInject(R.id.car_info)
	private TextView mCarInfo;
	@ViewInject(R.id.option)
	private ImageView mOption;
	@ViewInject(R.id.select_car_layout)
	private RelativeLayout mSelectCarLayout;
	@ViewInject(R.id.add_car)
	private Button mAddCar;
	@ViewInject(R.id.imgBtn_title_right)
	private ImageButton mAddCarBtn;
	@ViewInject(R.id.certain)
	private Button mCertain;
	/**
	 * Progress dialog for the add-car request; the adapter keeps a separate one for deletes.
	 */
	private ProgressDialog mPrgDialog;
	private BitmapUtils mBitmapUtils;
	/**
	 * Backing list for the popup adapter; refreshCar and loadCarList clear and refill this object
	 * so the adapter sees the new rows.
	 */
	private List<Car> mCars;
	private ListView mListView;
	private SelectCarListAdapter mAdapter;
	private PopupWindow mPopupWindow;
	/**
	 * Last list passed to deleteCars, read back by that request's success callback.
	 */
	private List<Car> mDeletedCars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_cars);
		// The annotated view fields are used straight after this, so injection must follow
		// setContentView and come before any of them is touched.
		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(getString(R.string.select_car));
		// The title-bar button is a second add-car entry that does the same as the add_car button.
		mAddCarBtn.setVisibility(View.VISIBLE);
		mAddCarBtn.setImageResource(R.drawable.add_03);

		// 判断是否要选择预约
		isReserve = getIntent().getBooleanExtra("key_reserve", false);
		// 获取商户ID
		mStoreId = getIntent().getIntExtra("key_store_id", 0);
		mStoreName = getIntent().getStringExtra("key_store_name");
		// 初始化BitmapUtils
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);

		mUser = AppLoader.getInstance().getCurrentUser();
		// With no current user nothing is shown and mCar stays null, so certain only shows the
		// empty-car toast.
		if (mUser != null) {
			mCars = mUser.getCars();
			if (mCars != null) {
				// With no cars, the car row and option arrow are hidden and only the add button
				// shows.
				if (mCars.size() <= 0) {
					mOption.setVisibility(View.GONE);
					mAddCar.setVisibility(View.VISIBLE);
					mSelectCarLayout.setVisibility(View.GONE);
				} else {
					// The option arrow is shown only with two or more cars, matching the size
					// check in selectCar.
					if (mCars.size() == 1) {
						mOption.setVisibility(View.GONE);
					}
					if (mCars.size() > 1) {
						mOption.setVisibility(View.VISIBLE);
					}
					// The first car is preselected so that certain works without opening the
					// popup.
					mCar = mCars.get(0);
					// 辆车图标
					mBitmapUtils.display(mCarIcon, mCar.getIcon());
					// 车型名字
					mCarInfo.setText(new StringBuilder().append(mCar.getBrandName()).append(mCar.getSeriesName()).toString());
					mAddCar.setVisibility(View.GONE);
					mSelectCarLayout.setVisibility(View.VISIBLE);
					mCertain.setEnabled(true);
				}
			} else {
				// A null list hides the car row but leaves the option arrow's visibility
				// unchanged.
				mAddCar.setVisibility(View.VISIBLE);
				mSelectCarLayout.setVisibility(View.GONE);
			}
		}
		mPrgDialog = new CustomProgressDialog(this);
	}

	@OnClick(R.id.option)
	public void selectCar(View v) {
		// The popup opens only when there is more than one car to choose from.
		if (mCars.size() > 1) {
			// The popup, list view and adapter are built once and reused; the adapter keeps a
			// reference to mCars.
			if (mPopupWindow == null) {
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.select_car_list, null);
				mListView = view.findViewById(R.id.listview);
				mAdapter = new SelectCarListAdapter(this, mCars);
				mListView.setAdapter(mAdapter);
				mPopupWindow = new PopupWindow(view);
			}

			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();
			int popupHeight;
			int size = mCars.size();
			// The popup is capped at 40% of the screen height only above five cars. For example,
			// on a 1920 px tall display a six-car list gets a 768 px popup, while five cars wrap
			// their content.
			int maxHeight = (int) (height * 0.4);
			// 超过5辆车时限制弹窗高度
			if (size > 5) {
				popupHeight = maxHeight;
			} else {
				popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			mPopupWindow.setWidth(width);
			mPopupWindow.setHeight(popupHeight);
			// The row is marked selected while the popup is open; the dismiss listener and the
			// item click both clear it.
			mSelectCarLayout.setSelected(true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Because the width was just set to the full display width, this works out to zero.
			// For example, 1080 / 2 - 1080 / 2 = 0, so the popup drops down aligned with the
			// anchor.
			int xPos = manager.getDefaultDisplay().getWidth() / 2 - mPopupWindow.getWidth() / 2;
			mPopupWindow.showAsDropDown(v, xPos, 0);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					mSelectCarLayout.setSelected(false);
				}
			});

			// Set again on every open. The click position indexes mCars directly, which matches
			// the adapter because both use the same list.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mAdapter.notifyDataSetInvalidated();
					mSelectCarLayout.setSelected(false);
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
					}
					// Shows the picked car in the same way onCreate shows the first one.
					mCar = mCars.get(position);
					mBitmapUtils.display(mCarIcon, mCar.getIcon());
					mCarInfo.setText(new StringBuilder().append(mCar.getBrandName()).append(mCar.getSeriesName()).toString());
					mAddCar.setVisibility(View.GONE);
					mSelectCarLayout.setVisibility(View.VISIBLE);
					mCertain.setEnabled(true);
				}

			});
		}
	}

	@OnClick(R.id.imgBtn_title_right)
	public void addCarR(View v) {
		// Both add buttons use request code 100, which onActivityResult checks, and they ask the
		// picker to include the series step.
		Intent intent = new Intent(this, CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		startActivityForResult(intent, 100);
	}

	@OnClick(R.id.add_car)
	public void addCar(View v) {
		Intent intent = new Intent(this, CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		startActivityForResult(intent, 100);
	}

	@OnClick(R.id.certain)
	public void certain(View v) {
		System.out.println("mCar: " + mCar);
		// mCar is null when there is no user or no car, or when the last car was removed and none
		// was reselected.
		if (mCar == null) {
			Toast.makeText(this, R.string.empty_car, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, SelectItemActivity.class);
			// The car travels as an intent extra, so Car has to be Serializable or Parcelable for
			// this putExtra overload to compile.
			intent.putExtra("key_car", mCar);
			intent.putExtra("key_store_name", mStoreName);
			intent.putExtra("key_store_id", mStoreId);
			intent.putExtra("key_reserve", isReserve);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode: " + requestCode);
		// Both add-car buttons use request code 100, and IntentResult.OK is the result the brand
		// picker must return. The brand and series extras are read without a null check, so that
		// result must carry them. The model extra is optional.
		if (requestCode == 100 && resultCode == IntentResult.OK) {
			Brand brand = (Brand) data.getSerializableExtra("key_brand");
			CarCatalog series = (CarCatalog) data.getSerializableExtra("key_series");
			CarCatalog model = (CarCatalog) data.getSerializableExtra("key_model");
			Car car = new Car();
			// Only uid, brand, series and the optional model are set here; saveCar decides which
			// id is sent.
			car.setUid(mUser.getUid());
			car.setBrandId(String.valueOf(brand.getId()));
			car.setBrandName(brand.getName());
			car.setSeriesId(series.getId());
			car.setSeriesName(series.getName());
			if (model != null) {
				car.setModelId(model.getId());
				car.setModelName(model.getName());
			}
			saveCar(car);
		}
	}

	private void saveCar(final Car car) {
		final ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", car.getUid());
		// A null model id falls back to the series id. For example, with series "12" and no model,
		// car_id is "12". Only null falls back here, while deleteCars also treats an empty model
		// id as missing.
		params.addBizParam("car_id", car.getModelId() == null ? car.getSeriesId() : car.getModelId());
		params.addBizParam("brand_name", car.getBrandName());
		params.addBizParam("series_name", car.getSeriesName());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addCar"), params.getRequestParams(), new RequestCallBack<String>() {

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
				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				// Code 0 means the server accepted the car. Only then is it saved locally and the
				// screen refreshed from the database.
				if (resp.getCode() == 0) {
					saveToDatabase(car);
					refreshCar(car);
				} else {
					// On any other code the car is not stored, and the server message is shown.
					ToastUtils.show(SelectCarsActivity.this, resp.getMsg());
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

	private void refreshCar(Car car) {
		// The selected car becomes a fresh copy holding uid, brand and series only, with no model
		// or icon fields carried over.
		mCar = new Car();
		mCar.setUid(mUser.getUid());
		mCar.setBrandId(String.valueOf(car.getBrandId()));
		mCar.setBrandName(car.getBrandName());
		mCar.setSeriesId(String.valueOf(car.getSeriesId()));
		mCar.setSeriesName(car.getSeriesName());

		if (mCars == null) {
			mCars = new ArrayList<Car>();
		}
		// Clearing and refilling the existing list keeps the popup adapter in step. This relies on
		// saveToDatabase having run first so the new car is included.
		mCars.clear();
		mCars.addAll(getCarsFromDataBase());
		mUser.setCars(mCars);
		// For zero or one car the option arrow is hidden, the same rule as in onCreate.
		if (mCars.size() <= 1) {
			mOption.setVisibility(View.GONE);
		} else {
			mOption.setVisibility(View.VISIBLE);
		}
		mAddCar.setVisibility(View.GONE);
		mSelectCarLayout.setVisibility(View.VISIBLE);
		// 车型图标
		mBitmapUtils.display(mCarIcon, car.getIcon());
		// 车型名字
		mCarInfo.setText(new StringBuilder().append(car.getBrandName()).append(car.getSeriesName()).toString());
		mCertain.setEnabled(true);
	}

	/**
	 * 查询当前用户所有的车
	 */
	private List<Car> getCarsFromDataBase() {
		// Returns an empty list when the query throws a DbException.
		List<Car> carList = new ArrayList<Car>();
		// The query is filtered to the current user's uid and ordered by the isDefault column.
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			carList = db.findAll(Selector.from(Car.class).where("uid", "=", mUser.getUid()).orderBy("isDefault", true));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return carList;
	}

	private void saveToDatabase(Car car) {
		// Errors are only printed, so refreshCar still runs after a failed local save.
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			db.save(car);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An inner class, so it uses the activity's mBitmapUtils, mUser, mCar, mCars and
	 * showNetworkErrorDialog directly.
	 */
	class SelectCarListAdapter extends BaseAdapter {

		private Context mContext;
		private List<Car> mList;
		/**
		 * A separate progress dialog used only while a delete request runs.
		 */
		private ProgressDialog mPrgDialog;

		public SelectCarListAdapter(Context context, List<Car> list) {
			mContext = context;
			mList = list;
			mPrgDialog = new CustomProgressDialog(context);
		}

		@Override
		public int getCount() {
			// When built by the activity, mList is mCars, so the count follows each reload.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			// Recycled rows reuse the child views cached in the tag instead of looking them up
			// again.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.select_car_list_item, null);
				holder = new ViewHolder();
				holder.car_name = convertView.findViewById(R.id.car_name);
				holder.car_icon = convertView.findViewById(R.id.car_icon);
				holder.delete_car = convertView.findViewById(R.id.delete_car);
				holder.car_layout = convertView.findViewById(R.id.car_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Car car = mList.get(position);
			holder.car_name.setText(new StringBuilder().append(car.getBrandName()).append(car.getSeriesName()).toString());
			mBitmapUtils.display(holder.car_icon, car.getIcon());
			// The listener is replaced on each bind so that the captured position matches the row
			// currently shown.
			holder.delete_car.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list always holds one car here, so the confirmation message is formatted
					// with a count of 1.
					final List<Car> cars = new ArrayList<Car>();
					Car car = mList.get(position);
					cars.add(car);
					CustomDialog dialog = new CustomDialog.Builder(mContext).setTitle(R.string.car_delete)
							.setMessage(mContext.getString(R.string.ask_delete_car, cars.size()))
							.setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteCars(cars, position);
								}
							}).setNegativeButton(R.string.cancel, null).create();
					dialog.show();
				}
			});

			// The last row gets the bottom-edge background and the others get the center one; a
			// single row also counts as the last.
			if (mList.size() > 1) {
				if (position == (mList.size() - 1)) {
					holder.car_layout.setBackgroundResource(R.drawable.car_list_item_bottom_bg_selector);
				} else {
					holder.car_layout.setBackgroundResource(R.drawable.car_list_item_center_bg_selector);
				}
			} else {
				holder.car_layout.setBackgroundResource(R.drawable.car_list_item_bottom_bg_selector);
			}
			return convertView;
		}

		private void deleteCars(final List<Car> cars, final int position) {
			// Kept in a field so the success callback can read the deleted car back as
			// mDeletedCars.get(0).
			mDeletedCars = cars;
			final List<String> carIds = new ArrayList<String>();
			for (Car car : cars) {
				// TextUtils.isEmpty treats both null and empty model ids as missing and sends the
				// series id instead.
				carIds.add(TextUtils.isEmpty(car.getModelId()) ? car.getSeriesId() : car.getModelId());
			}
			// The ids are sent as a JSON array under car_ids together with the user id.
			JSONArray idsJson = new JSONArray(carIds);
			final ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", mUser.getUid());
			params.addBizParam("car_ids", idsJson);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delCar"), params.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
					mPrgDialog.setMessage(mContext.getText(R.string.saving_your_car_info));
					mPrgDialog.show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					if (resp.getCode() == 0) {
						Car car = mDeletedCars.get(0);
						// 删除的是当前选中的车时，改选相邻的车
						if (mCar.getSeriesId().equals(car.getSeriesId())) {
							// position is the row index in mCars before the reload. With three
							// cars, deleting index 2 picks index 1 and deleting index 0 picks
							// index 1. With a single car, deleting index 0 gives 0.
							int pos = 0;
							if ((position + 1) == mCars.size()) {
								if (position == 0) {
									pos = position;
								} else {
									pos = position - 1;
								}
							} else {
								pos = position + 1;
							}
							mCar = mCars.get(pos);

							// 辆车图标
							mBitmapUtils.display(mCarIcon, mCar.getIcon());
							// 车型名字
							mCarInfo.setText(new StringBuilder().append(mCar.getBrandName()).append(mCar.getSeriesName()).toString());
						}
						// The neighbour is picked before the local delete and reload, while mCars
						// still holds the removed car at its old index.
						deleteToDatabase(cars);
						ToastUtils.show(mContext, R.string.delete_success);
						// loadCarList rebuilds mCars from the database after deleteToDatabase has
						// removed the row.
						loadCarList(car);
					} else {
						ToastUtils.show(mContext, resp.getMsg());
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

		private void deleteToDatabase(List<Car> cars) {
			// Errors are only printed, and the list reload that follows still runs.
			try {
				DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mContext));
				db.deleteAll(cars);
				db.close();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		class ViewHolder {
			ImageView car_icon;
			TextView car_name;
			ImageView delete_car;
			RelativeLayout car_layout;
		}
	}

	private void loadCarList(Car car) {
		// This branch builds an adapter over mCars as it is, without reading the database.
		if (mAdapter == null) {
			if (mCars == null) {
				mCars = new ArrayList<Car>();
			}
			mAdapter = new SelectCarListAdapter(SelectCarsActivity.this, mCars);
			mListView.setAdapter(mAdapter);
		} else {
			// The list is refilled in place and the popup redrawn, then the user's car list is set
			// to the result.
			mCars.clear();
			mCars.addAll(getCarsFromDataBase());
			mAdapter.notifyDataSetChanged();
			mUser.setCars(mCars);
		}
		// With one car or none left, the popup closes. The option arrow is hidden only inside this
		// check, so only when a popup exists.
		if (mCars.size() <= 1) {
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				if (mOption != null) {
					mOption.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics page timer and session, which onPause ends with the same page name.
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
