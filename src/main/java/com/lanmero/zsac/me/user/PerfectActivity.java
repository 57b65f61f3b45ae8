/*
 * Lets a user fill in a nickname and a car, then sends both to the server before moving on.
 * onCreate fills the fields from the current user and keeps the complete button enabled only while
 * both fields hold text. selectCar opens a brand picker, and onActivityResult copies its result
 * into mBrand, mSeries and mModel. Pressing complete runs save, which builds a Car; saveCar posts
 * it to addCar, and its success callback always goes on to perfectUserInfo. perfectUserInfo posts
 * the nickname and, on code 0, updates the local user and then returns a result or opens the main
 * screen according to mActivityType, while the shared progress dialog spans both requests.
 */
package com.lanmero.zsac.me.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.me.CarBrandActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/** @description 完善信息的界面<br> */
public class PerfectActivity extends BaseActivity {
	/**页面标识*/
	private final String mPageName = "PerfectActivity";
	
	/**
	 * These three views are filled in by ViewUtils.inject in onCreate and stay null until it runs.
	 */
	@ViewInject(R.id.tv_nickname) private EditText mNicknameEdit;
	@ViewInject(R.id.tv_car) private TextView mTvCar;
	@ViewInject(R.id.complete) private Button mComplete;
	/**
	 * Taken from AppLoader in onCreate; save, saveCar and perfectUserInfo read its uid without a
	 * null check, so they need a current user.
	 */
	private User mUser;
	/**汽车品牌*/
	private Brand mBrand;
	/**
	 * Filled from the picker result; mModel may stay null when only a series comes back, and then
	 * both the label and the saved Car leave out the model.
	 */
	private CarCatalog mSeries;
	private CarCatalog mModel;
	/**汽车列表*/
	private List<Car> mCars;
	/** 0:完善信息后返回结果码264并关闭<br>
	 *  1:完善信息后跳转到Main页面(默认)<br>
	 *  2:完善信息后返回结果码259并关闭<br> 
	 *  */
	private int mActivityType;
	/**
	 * One dialog serves both requests: it is shown in the addCar onStart and dismissed by the
	 * later callbacks.
	 */
	private ProgressDialog mPrgDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfect);
		// Must follow setContentView so that the annotated views exist when they are looked up.
		ViewUtils.inject(PerfectActivity.this);
		setTitleText(R.string.perfect_info);
		
		//显示昵称与车型
		mUser = AppLoader.getInstance().getCurrentUser();
		if (mUser != null) {
			String nickName = mUser.getNickname();
			if (!TextUtils.isEmpty(nickName)) {
				mNicknameEdit.setText(nickName);
			}
			
			mCars = mUser.getCars();
			// Only the first stored car is shown, as brand and series joined by a space, for
			// example "A B".
			if ((mCars != null) && (mCars.size() > 0)) {
				Car car = mCars.get(0);
				mTvCar.setText(car.getBrandName() + " " + car.getSeriesName());
			}
		}
		
		// When the caller passes no extra this is 1, so finishing opens the main screen.
		mActivityType = getIntent().getIntExtra("key_activity_type", 1);
		System.out.println("mActivityType: " + mActivityType);
		mPrgDialog = new CustomProgressDialog(this);
		
		mNicknameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A nickname that is empty or only spaces, such as "  ", disables the button, as
				// does an empty car label; this check reruns after every edit.
				String nickname = mNicknameEdit.getText().toString();
				if (TextUtils.isEmpty(nickname.trim()) || TextUtils.isEmpty(mTvCar.getText().toString())) {  
					mComplete.setEnabled(false);
				} else {
					mComplete.setEnabled(true);
				}
			}
		});
	}
	
	@OnClick(R.id.car)
	public void selectCar(View v) {
		Intent intent = new Intent(this, CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		// Request code 16 is the one onActivityResult checks for this picker.
		startActivityForResult(intent, 16);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//选择车型返回
		if (requestCode == 16) {
			if (resultCode == IntentResult.OK) { 
				// data is only read when resultCode is OK, so other results such as cancellation
				// leave the previous selection untouched.
				mBrand = (Brand) data.getSerializableExtra("key_brand");
				mSeries = (CarCatalog) data.getSerializableExtra("key_series");
				mModel = (CarCatalog) data.getSerializableExtra("key_model");
				// The label changes only when both brand and series came back; otherwise the
				// earlier label stays.
				if ((mBrand != null) && (mSeries != null)) {
					if (mModel != null) {
						mTvCar.setText(mBrand.getName() + " " + mSeries.getName() + " " + mModel.getName());
					} else {
						mTvCar.setText(mBrand.getName() + " " + mSeries.getName());
					}
				}
				// Same enable rule as the text watcher but without trim, so here a nickname made
				// only of spaces enables the button.
				if (TextUtils.isEmpty(mNicknameEdit.getText().toString()) 
						|| TextUtils.isEmpty(mTvCar.getText().toString())) {  
					mComplete.setEnabled(false);
				} else {
					mComplete.setEnabled(true);
				}
			} 
		}
	}
	
	/**屏蔽返回键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key press, so the screen cannot be left before completing; returning
		// true skips the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@OnClick(R.id.complete)
	public void complete(View v) {
		// Any mActivityType other than 0, 1 or 2 makes the button do nothing.
		switch (mActivityType) {
		case 0: 
			save(0);
			break;
		case 1: 
			save(1);
			break;
		case 2: 
			save(2);
			break;
		}
	}
	
	/**
	 * A picker selection takes priority; without one, the user's first stored car is sent again,
	 * and with no stored cars a Car holding only the uid is sent.
	 */
	private void save(int jumpType) {
		Car car = new Car();
		car.setUid(mUser.getUid());
		if (mBrand != null && mSeries != null) {
			// Concatenating an empty string turns the brand id into a string.
			car.setBrandId(mBrand.getId() + "");
			car.setBrandName(mBrand.getName());
			car.setSeriesId(mSeries.getId());
			car.setSeriesName(mSeries.getName());
			if (mModel != null) {
				car.setModelId(mModel.getId());
				car.setModelName(mModel.getName());
			}
			car.setIcon(mBrand.getIcon());
		} else {
			List<Car> cars = mUser.getCars();
			if (cars != null && cars.size() > 0) {
				car = cars.get(0);
			}
		}
		saveCar(car, jumpType);
	}
	
	/**@description 保存车辆信息								<br> */
	private void saveCar(final Car car, final int jumpType) {
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		String carId = "";
		// A model id, when present, is sent as car_id; with only a series chosen the series id is
		// sent instead; with neither, car_id stays an empty string.
		if (TextUtils.isEmpty(car.getModelId())) {
			if (!TextUtils.isEmpty(car.getSeriesId())) {
				carId = car.getSeriesId();
			} 
		} else {
			carId = car.getModelId();
		}
		// For example, model id "m1" with series id "s1" sends "m1"; series "s1" with no model
		// sends "s1".
		params.addBizParam("car_id", carId);
		params.addBizParam("brand_name", car.getBrandName());
		params.addBizParam("series_name", car.getSeriesName());
		params.addBizParam("model_name", car.getModelName());
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addCar"), 
				params.getRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				mPrgDialog.setMessage(getText(R.string.submit_your_info));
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
						 
				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				
				// Only code 0 stores the car locally; either way the nickname request follows,
				// passing jumpType through.
				if (resp.getCode() == 0) {
					saveToDatabase(car);
					// Must come after saveToDatabase so that the reloaded list includes the car
					// just saved.
					loadCarList();			//在写入数据库之后取出数据
					
					String nickName = mNicknameEdit.getText().toString();
					perfectUserInfo(2, nickName, jumpType);
				} else {
					String nickName = mNicknameEdit.getText().toString();
					perfectUserInfo(2, nickName, jumpType);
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
	
	private void loadCarList() {
		// Replaces the list instead of appending, so mUser ends up holding exactly the rows read
		// from the database.
		mCars = new ArrayList<Car>();
		mCars.addAll(getCarsFromDataBase());
		mUser.setCars(mCars);
	}
	
	private List<Car> getCarsFromDataBase() {
		List<Car> carList = null;
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			// Selects this user's cars sorted on isDefault; on DbException carList stays null and
			// null is returned.
			carList = db.findAll(Selector.from(Car.class).where("uid", "=", mUser.getUid()).orderBy("isDefault", true));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		return carList;
	}
	
	private void perfectUserInfo(final int type, final Object value, final int jumpType) {
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		// saveCar always passes type 2 with the nickname text as value.
		params.addBizParam("type", type);
		params.addBizParam("nickname", value);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("perfectUserInfo"), 
				params.getRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Closes the dialog opened by the addCar request, since this request's onStart
				// shows nothing.
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				 
				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				
				if (resp.getCode() == 0) {
					// The cast holds because value is always the nickname string read from
					// mNicknameEdit.
					mUser.setNickname((String) value);
					updateUser("nickname");
					
					// Cases 0 and 1 return straight away; case 2 and any other value reach the
					// finish below, and only cases 0 and 2 set a result.
					switch (jumpType) {
					case 0:
						setResult(IntentResult.REG_SUCCESS);
						finish();
						return;
					case 1:
						jump2Main();
						return;
					case 2:
						setResult(IntentResult.RE_LOAD);
						finish();
						break;
					} 
					finish();
				} else {
					ToastUtils.show(PerfectActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				Log.e("perfectUserInfo", msg, error);
				showNetworkErrorDialog();
			}
			
			@Override
			public void onCancelled() {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				ToastUtils.show(PerfectActivity.this, R.string.cancel);
			}
		});
	}
	
	/**@description 将本地车辆的信息存入数据库				<br> */
	private void saveToDatabase(Car car) {
		try {
			// Each database helper opens its own DbUtils and closes it after one operation.
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			db.save(car);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void updateUser(final String columnName) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			// Only the named column is written; if this throws, AppLoader is not given the updated
			// user.
			db.update(mUser, columnName);
			db.close();
			
			//将完善信息后的用户信息存入AppLoader
			AppLoader.getInstance().setUser(mUser);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void jump2Main() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing keeps this screen out of the back stack behind the main screen.
		finish();
	}
	

	@Override
	public void onResume() {
		super.onResume();    
		// The page name pairs with onPageEnd in onPause, so both calls must use the same string.
		MobclickAgent.onPageStart(mPageName); 	//统计页面
		MobclickAgent.onResume(this);
	}


	@Override
	public void onPause() {
		super.onPause();	
		MobclickAgent.onPageEnd(mPageName); 	//保证 onPageEnd 在onPause 之前调用
		MobclickAgent.onPause(this);
	}
	
}
