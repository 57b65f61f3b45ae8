/*
 * Runs the home screen: ViewUtils injects the title views and binds the @OnClick methods, each of
 * which starts an activity. The service tiles and the login icon send users with no stored user id
 * to LoginActivity instead. onViewCreated posts an upgrade check, which may show a blocking
 * dialog, and creates and starts the location client; its listener stores coordinates and a
 * matched City in the AppLoader singleton. onStop stops the client and sets mLocationStopped, and
 * onStart restarts it only when that flag is set, because onViewCreated already started it the
 * first time. onResume and onPause open and close MobclickAgent page tracking under mPageName.
 */
package com.lanmero.zsac.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.lanmero.zsac.CustomWebViewActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.resp.Upgrade;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.location.SelectCityActivity;
import com.lanmero.zsac.me.UserInfoActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.pickcar.PickUpCarActivity;
import com.lanmero.zsac.preferential.GrabDealsActivity;
import com.lanmero.zsac.store.StoreListActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.umeng.analytics.MobclickAgent;
import com.zbar.lib.CaptureActivity;

public class HomeFragment extends Fragment {
	/**
	 * Bound by ViewUtils.inject in onCreateView, and null until then.
	 */
	@ViewInject(R.id.tv_title) private TextView titleText;
	@ViewInject(R.id.imgBtn_title_right) private ImageView mLoginImage;
	/**
	 * Request code sent with the city picker in selectProvince.
	 */
	protected static final int REQUEST_SELECT_CITY = 0x10;
	private LocationClient mLocationClient = null;
	// Set in onStop, so that onStart starts location again when the screen comes back.
	private boolean mLocationStopped = false;
	/**
	 * A single listener instance, so the register calls in onViewCreated and onStart and the
	 * unregister in onStop all act on the same object.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	private String mPageName = "HomeFragment";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		ViewUtils.inject(this, view);
		titleText.setText(R.string.app_name);
		return view;
	}
	
	@OnClick(R.id.imgBtn_title_left)
	public void scan(View view) {
		Intent intent = new Intent(getActivity(), CaptureActivity.class);
		startActivity(intent);
	}
	
	@OnClick(R.id.violationQueries)
	public void violationQueriesClick(View view) {
		Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
		// getString needs the fragment to be attached to its activity; when it is not, the page
		// opens with only the URL.
		if(isAdded()) {
			intent.putExtra("key_title", getString(R.string.violation_queries));
		}
		intent.putExtra("key_url", Constants.VIOLATION_QUERIES_URL);
		startActivity(intent);
	}
	@OnClick(R.id.regularMaintenance)
	public void regularMaintenance(View view) {
		// A stored user id of 0 counts as logged out and sends the user to login. The four service
		// tiles differ only in the key_service code, a service_type from 1 to 4 and the label
		// passed to StoreListActivity.
		if(PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), StoreListActivity.class);
			intent.putExtra("key_service", 0x6);
			intent.putExtra("service_type", 1);
			intent.putExtra("key_name", "常规保养");
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.cosmeticPackaging)
	public void cosmeticPackaging(View view) {
		if(PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), StoreListActivity.class);
			intent.putExtra("key_service", 0x58);
			intent.putExtra("service_type", 2);
			intent.putExtra("key_name", "美容装潢");
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}
	@OnClick(R.id.tireCuring)
	public void tireCuring(View view) {
		if(PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), StoreListActivity.class);
			intent.putExtra("key_service", 0x600);
			intent.putExtra("service_type", 3);
			intent.putExtra("key_name", "轮胎养护");
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}
	@OnClick(R.id.depthMaintenance)
	public void depthMaintenance(View view) {
		if(PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), StoreListActivity.class);
			intent.putExtra("key_service", 0x180);
			intent.putExtra("service_type", 4);
			intent.putExtra("key_name", "深度养护");
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}
	
	private void getUpgrade() {
		final HttpUtils http = new HttpUtils();
		// Five-second socket and connect timeouts; the request carries the app id and the current
		// build version code.
		http.configSoTimeout(5000);
		http.configTimeout(5000);
		final ParamUtils params = new ParamUtils();
		params.addBizParam("soft_id", Constants.APP_ID);
		params.addBizParam("build_ver", AppLoader.versionCode);
		System.out.println("getUpgrade...");
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("upgrade"), params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A non-success reply clears the AppLoader upgrade flag. A success whose
						// body parses to null leaves the flag unchanged, and so does a network
						// failure.
						if (Parser.isSuccess(responseInfo)) {
							System.out.println(responseInfo.result);
							Upgrade upgrade = Parser.toDataEntity(
									responseInfo, Upgrade.class);
							if (upgrade != null) {
								// The dialog needs a live activity window, so if the activity is
								// gone or finishing when the reply arrives, the dialog is skipped
								// and the flag is left alone.
								if(HomeFragment.this.getActivity() != null && !HomeFragment.this.getActivity().isFinishing()) {
									AppLoader.getInstance().setUpgrade(true);
									showUpgradeDialog(upgrade);
								}
							}
						} else {
							AppLoader.getInstance().setUpgrade(false);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 升级失败了就让他过
					}

				});
	}

	private void showUpgradeDialog(Upgrade upgrade) {
		final String updateUrl = upgrade.getUrl();
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity())
				.setTitle(R.string.upgrade_propmt)
				.setMessage(upgrade.getSummary());
		// An upgrade_type of 0 offers update and ignore, 1 offers update only, and any other value
		// offers only the download button. Every positive button dismisses the dialog and opens
		// the upgrade URL with ACTION_VIEW.
		if (upgrade.getUpgrade_type() == 0) {
			builder.setPositiveButton(R.string.update,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse(updateUrl);
							intent.setData(content_url);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.ignore, null);
		} else if (upgrade.getUpgrade_type() == 1) {
			builder.setPositiveButton(R.string.update,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse(updateUrl);
							intent.setData(content_url);
							startActivity(intent);
						}
					});
		} else {
			builder.setPositiveButton(R.string.download_new_app,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse(updateUrl);
							intent.setData(content_url);
							startActivity(intent);
						}
					});
		}
		CustomDialog dialog = builder.create();
		// With cancel and outside touch both disabled, any type other than 0 leaves the positive
		// button as the only way to close the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		// Runs on every resume, so the icon reflects a login or logout made in another screen; the
		// icon is shown in both cases and only its image changes.
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			mLoginImage.setVisibility(View.VISIBLE);
			mLoginImage.setImageResource(R.drawable.logined);
		} else {
			mLoginImage.setVisibility(View.VISIBLE);
			mLoginImage.setImageResource(R.drawable.unlogin);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts the upgrade check and location updates each time the view is created. The
		// listener is unregistered and the client stopped in onStop, and both again in onStart.
		getUpgrade();
		mLocationClient = new LocationClient(getActivity().getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		// Must come after the client is created, since it sets the options on mLocationClient, and
		// before start so the first session uses them.
		initLocation();
		mLocationClient.start();
	}

	/**
	 * 选着省份
	 */
	@OnClick(R.id.selectProvince)
	public void selectProvince(View view) {
		Intent intent = new Intent(getActivity(), SelectCityActivity.class);
		// Fragment.startActivityForResult sends the result back to this fragment under
		// REQUEST_SELECT_CITY.
		startActivityForResult(intent, REQUEST_SELECT_CITY);
	}
	/**
	 * 登录图标
	 */
	@OnClick(R.id.imgBtn_title_right)
	public void userInfo(View view) {
		if(PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(),UserInfoActivity.class);
			getActivity().startActivity(intent);	
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * 马上抢
	 */
	@OnClick(R.id.grab)
	public void grab(View view) {
		Intent intent = new Intent(getActivity(),GrabDealsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 预约取车
	 */
	@OnClick(R.id.visit)
	public void visit(View view) {
		Intent intent = new Intent(getActivity(),PickUpCarActivity.class);
		startActivity(intent);
	}
	
	private void initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息  
		option.setNeedDeviceDirect(true);// 返回的定位结果包含手机机头的方向
		option.setTimeOut(5000);
		mLocationClient.setLocOption(option);
	}
	private City findArea (String areaName) {
		City city = null;
		// Opens a new database handle for each lookup and closes it, also when the query throws
		// and null is returned.
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(getActivity()));
		try {
			// Matches the name exactly and returns the first row, or null when no city has that
			// name.
			city = db.findFirst(Selector.from(City.class).where("name", "=", areaName));
		} catch (DbException e) {
			e.printStackTrace();
		}
		db.close();
		return city;
	}
	
	@Override
	public void onStop() {
		mLocationClient.unRegisterLocationListener(myListener);//注销掉监听 
		mLocationClient.stop();//停止定位服务  
		// Tells onStart to register the listener again and restart the client.
		mLocationStopped = true;
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// False on the first start, because onViewCreated has already registered the listener and
		// started the client.
		if (mLocationStopped) {
			mLocationStopped = false;
			mLocationClient.registerLocationListener(myListener);
			mLocationClient.start();
		}
	}
	
	public class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only network-based fixes are used; null results and every other location type are
			// ignored.
			if (location != null && location.getLocType() == BDLocation.TypeNetWorkLocation) {
				String cName = location.getCity();
				// 去掉城市名末尾的"市"再查库
				if(cName != null && cName.endsWith("市")) {
					// For example, 上海市 becomes 上海; cutting at the last 市 keeps any earlier one in
					// the name.
					cName = cName.substring(0,cName.lastIndexOf("市"));
				}
				City city = null;
				// A null or empty city name skips the database lookup.
				if(!TextUtils.isEmpty(cName)) {
					city = findArea(cName);
				}
				AppLoader appLoader = AppLoader.getInstance();
				// The stored city changes only when the name matches a row, while latitude and
				// longitude are updated for every network fix.
				if(city != null) {
					appLoader.setCity(city);
				}
				appLoader.setLatitude(location.getLatitude());
				appLoader.setLongitude(location.getLongitude());
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Ends the page tracking started in onResume.
		MobclickAgent.onPageEnd(mPageName);
	}
}
