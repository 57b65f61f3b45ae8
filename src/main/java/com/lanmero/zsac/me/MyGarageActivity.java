/*
 * Lists the current user's cars so that one can be picked and handed back to the caller. The list
 * starts from the cars already held on the user object. The add button is hidden, and each row's
 * delete icon is made visible. CarListAdapter reads mCars directly, so any change must go through
 * that same list followed by notifyDataSetChanged. The refresh branch of loadCarList reloads the
 * user's cars from the database, replaces the contents of mCars and writes the list back to the
 * user.
 */
package com.lanmero.zsac.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Car picker: tapping a car returns it to the caller with result code CLOSE and closes the screen.
 */
@ContentView(R.layout.activity_car_info)
public class MyGarageActivity extends BaseActivity {

	@ViewInject(R.id.imgBtn_addCar)
	private ImageButton mAddButton;
	@ViewInject(R.id.listView_carInfo)
	private ListView mCarListView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	private CarListAdapter mAdapter;
	private BitmapUtils mBitmapUtils;
	private List<Car> mCars;
	private User mUser;

	private final String mPageName = "MyGarageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.car_info);
		showBackButton();
		mAddButton.setVisibility(View.GONE);
		// Lets the ListView show the empty text itself whenever the adapter has no cars.
		mCarListView.setEmptyView(mEmptyView);
		mUser = AppLoader.getInstance().getCurrentUser();
		// The user's own car list becomes the adapter's data, so the screen and the user object
		// share one list.
		mCars = mUser.getCars();

		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03); // 设置图片下载期间显示的图片
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03); // 设置图片加载失败后显示的图片
		// Icons displayed through this instance are capped at a 100 by 100 default bitmap size.
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);

		loadCarList();
	}

	private void loadCarList() {
		// The first call builds the adapter, substituting an empty list if the user has no cars.
		// Later calls refresh in place from the database and copy the result back to the user.
		if (mAdapter == null) {
			if (mCars == null) {
				mCars = new ArrayList<Car>();
			}
			mAdapter = new CarListAdapter(this, R.layout.item_my_car, mCars);
			mCarListView.setAdapter(mAdapter);
		} else {
			mCars.clear();
			mCars.addAll(getCarsFromDataBase());
			mAdapter.notifyDataSetChanged();
			mUser.setCars(mCars);
		}

	}

	private List<Car> getCarsFromDataBase() {
		List<Car> carList = null;
		DbUtils db;
		try {
			db = DbUtils.create(DbHelper.getDaoConfig(this));
			// Only rows whose uid matches the current user are read, ordered by the isDefault
			// column. The DbUtils instance is opened and closed within this call.
			carList = db.findAll(Selector.from(Car.class).where("uid", "=", mUser.getUid())
					.orderBy("isDefault", true));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}

		// On a DbException the error is only printed and null is returned.
		return carList;
	}

	@OnItemClick(R.id.listView_carInfo)
	public void onCarInfoItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The position indexes mCars directly because the adapter shows that list in order.
		Car car = mCars.get(position);
		intent.putExtra("key_car", car);
		setResult(IntentResult.CLOSE, intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	class CarListAdapter extends BaseAdapter {

		private List<Car> cars;
		private int resource;
		private LayoutInflater inflater;

		public CarListAdapter(Context context, int resource, List<Car> data) {
			this.inflater = LayoutInflater.from(context);
			this.resource = resource;
			this.cars = data;
		}

		@Override
		public int getCount() {
			return cars == null ? 0 : cars.size();
		}

		@Override
		public Object getItem(int position) {
			return cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Car car = (Car) getItem(position);
			// Rows are recycled without a holder, so the three child views are looked up on every
			// call.
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
			}

			TextView carNameView = convertView.findViewById(R.id.tv_carName);
			ImageView carIconView = convertView.findViewById(R.id.img_carIcon);
			ImageView delete = convertView.findViewById(R.id.delete);
			mBitmapUtils.display(carIconView, car.getIcon());
			// The name is brand, series and model joined with no separator. A null series or model
			// adds nothing, so brand "A" with no series and model "X" gives "AX". The brand must
			// be non-null.
			String carName = car.getBrandName().concat(car.getSeriesName() == null ? "" : car.getSeriesName())
					.concat(car.getModelName() == null ? "" : car.getModelName());
			carNameView.setText(carName);
			delete.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

}
