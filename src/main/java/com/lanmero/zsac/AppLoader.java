package com.lanmero.zsac;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanmero.api.DbUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.zsac.common.PreferenceKeys;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.utils.PreferenceUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 全局Application：保存当前用户、车辆、城市、位置及打开的Activity
 */
public class AppLoader extends Application {

	private static AppLoader sInstance;

	public static String packageName = "com.lanmero.zsac";
	public static String versionName;
	public static int versionCode;

	private List<Activity> mActivities = new LinkedList<Activity>();

	private User mUser;
	private Car mCar;
	private City mCity;
	private double mLatitude;
	private double mLongitude;
	private boolean isUpgrade;

	public static AppLoader getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		packageName = getPackageName();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/** 最后打开且仍存在的Activity */
	public Activity currentActivity() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity activity = mActivities.get(i);
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * 当前用户；冷启动时从数据库读取已登录用户及其车辆
	 */
	public User getCurrentUser() {
		int uid = PreferenceUtils.getInt(PreferenceKeys.USER_ID);
		if (mUser == null && uid != 0) {
			try {
				DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
				User user = db.findFirst(Selector.from(User.class).where("uid", "=", uid));
				if (user != null) {
					List<Car> cars = db.findAll(Selector.from(Car.class)
							.where("uid", "=", uid).orderBy("isDefault", true));
					user.setCars(cars);
					mUser = user;
				}
				db.close();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public Car getCar() {
		return mCar;
	}

	public void setCar(Car car) {
		mCar = car;
	}

	/** 未定位时默认深圳 */
	public City getCity() {
		if (mCity == null) {
			mCity = new City();
			mCity.setId(4403);
			mCity.setName("深圳");
		}
		return mCity;
	}

	public void setCity(City city) {
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public boolean isUpgrade() {
		return isUpgrade;
	}

	public void setUpgrade(boolean upgrade) {
		isUpgrade = upgrade;
	}
}
