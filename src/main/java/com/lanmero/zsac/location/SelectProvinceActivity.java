/*
 * Lets the user pick a city either from a location fix or by drilling down from province to city.
 * onCreate starts Baidu location while the city label shows the "locationing" text, and
 * MyLocationListener replaces that text with the city name or a failure message; setCity, bound to
 * btn_finish, looks the name up in the City table and returns it. Tapping a province opens
 * SelectProvinceCityActivity with request code 32, and onActivityResult forwards its CITY result
 * as OK. Location is stopped in onStop and restarted in onRestart, both only when mLocationClient
 * was created.
 */
package com.lanmero.zsac.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanmero.api.DbUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.Province;
import com.lanmero.zsac.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SelectProvinceActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListView mListView;
	
	private SelectProvinceAdapter mAdapter;
	
	@ViewInject(R.id.city)
	private TextView mCityName;
	
	private final String mPageName = "SelectProvinceActivity";
	
	// 定位相关
    private LocationClient mLocationClient = null;
    /**
     * One listener instance is kept so the same object is registered in onCreate and onRestart and
     * unregistered in onStop.
     */
    public BDLocationListener myListener = new MyLocationListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_province);
		ViewUtils.inject(this);
		
		super.showBackButton();
		super.setTitleText(R.string.select_province);
		
		mListView = findViewById(R.id.province_list);
		mListView.setOnItemClickListener(this);
		// The "locationing" label is the marker for a fix still pending, the same test setCity and
		// onRestart use.
		if(mCityName.getText().equals(getString(R.string.locationing))){
			// 定位初始化  
		    mLocationClient = new LocationClient(getApplicationContext()); 
		    mLocationClient.registerLocationListener(myListener);    //注册监听函数  
		    initLocation();
		    mLocationClient.start();//调用此方法开始定位
		}
		
		// The province list loads from the database whether or not location was started.
		query();
	}
	
	public void query() {
		// A new DbUtils is opened per query and closed after, also when findAll throws; the
		// exception is only printed.
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
		try {
			List<Province> provinceList = db.findAll(Province.class);
			mAdapter = new SelectProvinceAdapter(this, provinceList);
			mListView.setAdapter(mAdapter);
		} catch (DbException e) {
			e.printStackTrace();
		}
		db.close();
	}
	
	@OnClick(R.id.btn_finish)
	public void setCity(View view){
		// While no fix has replaced the label, no lookup is done and the screen stays open.
		if(mCityName.getText().equals(getString(R.string.locationing))){
			ToastUtils.show(this, "正在定位");
		} else {
			Intent intent = new Intent();
			// Looks the displayed name up by exact match, so the trailing "市" stripped in the
			// listener must match the stored name; no match or the failure text refuses with a
			// toast instead of returning a null city.
			City city = findArea(mCityName.getText().toString());
			if (city == null) {
				ToastUtils.show(this, R.string.localtion_fail);
				return;
			}
		    intent.putExtra("key_city", city);
			setResult(IntentResult.OK, intent);
			finish();
		}
	}
	
	private void initLocation(){
		// Has to run after mLocationClient is constructed and before start(), since it sets
		// options on that client; address info is requested, which getCity in the listener reads.
		LocationClientOption options = new LocationClientOption();
		options.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		options.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系，
		options.setIsNeedAddress(true);
		options.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(options);
	}
	
    @Override
  	protected void onStop() {
  	    // The listener is detached before the service stops; mLocationClient is null when location
  	    // never started.
  	    if (mLocationClient != null) {
  	        mLocationClient.unRegisterLocationListener(myListener); //注销掉监听
  	        mLocationClient.stop(); //停止定位服务
  	    }
  	    super.onStop();
  	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop stopped location; it starts again while the label still waits for a fix.
		if (mLocationClient != null && mCityName.getText().equals(getString(R.string.locationing))) {
			mLocationClient.registerLocationListener(myListener);
			mLocationClient.start();
		}
	}
	
	/**
	 * Returns the first City whose name equals areaName exactly, or null when no row matches or
	 * the query throws; it opens and closes its own DbUtils. A fix of "深圳市" is shown as "深圳" and
	 * so matches only a row named "深圳".
	 */
	private City findArea(String areaName){
		City city = null;
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
		try {
			city = db.findFirst(Selector.from(City
					.class).where("name", "=", areaName));
		} catch (DbException e) {
			e.printStackTrace();
		}
		db.close();
		
		return city;
	}
	
	/**
     * 定位结果回调：网络定位成功时显示城市名（去掉末尾的“市”），否则显示定位失败
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null location leaves the label unchanged, so it keeps showing the locating text
            // and setCity keeps refusing.
            if (location != null) {
                // Only network-based fixes are used; every other location type shows the failure
                // text.
                if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                	String cityName = location.getCity();
                	// For "深圳市", lastIndexOf("市") is 2 and substring(0, 2) yields "深圳"; names
                	// without the suffix are shown as given.
                	if(cityName.endsWith("市")){
                		cityName = cityName.substring(0, cityName.lastIndexOf("市"));
                	}

					mCityName.setText(cityName);
                } else {
                	mCityName.setText(getString(R.string.localtion_fail));
                }
            }
        } 
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 32 is the request code used in onItemClick and CITY is what SelectProvinceCityActivity
		// returns; the city is passed on to this screen's caller as OK.
		if (requestCode == 32
				&& resultCode == IntentResult.CITY) {
			setResult(IntentResult.OK, data);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
		// SelectProvinceCityActivity reads the id with a default of -1 and shows the name in its
		// header.
		Province province = (Province) mListView.getAdapter().getItem(position);
		Intent intent = new Intent(this, SelectProvinceCityActivity.class);
		intent.putExtra("key_province_id", province.getId());
		intent.putExtra("key_province_name", province.getName());
		startActivityForResult(intent, 32);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
}
