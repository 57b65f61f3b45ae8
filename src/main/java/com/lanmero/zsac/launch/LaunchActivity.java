/*
 * Runs the launch screen: it fills the place table on a worker thread, fades in the logo, then
 * asks the server which seller this device belongs to before opening the next screen. Control
 * passes through mHandler: message 0 starts the table fill, whose end posts message 1, and the end
 * of the fade calls getBasicInfo. A non-negative sellerId from the server is saved at once, while
 * a negative one that comes with an snCode is resolved by getSnOwner into a store id. Failed
 * requests and unsuccessful replies save seller 0 with the store site closed. Each handled outcome
 * then calls jump2Activity, whose targets leave only once both isInsertSuccess and
 * isGetDataSuccess are true.
 */
package com.lanmero.zsac.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.baidu.mapapi.SDKInitializer;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentKeys;
import com.lanmero.zsac.common.PlaceHelper;
import com.lanmero.zsac.common.PreferenceKeys;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.launch.resp.ShopInfo;
import com.lanmero.zsac.launch.resp.SnShopInfo;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.me.user.PerfectActivity;
import com.lanmero.zsac.navigation.NavigationActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {

	/**
	 * Set once the place table has been filled. Every jump method checks it together with
	 * isGetDataSuccess.
	 */
	private boolean isInsertSuccess = false;

	/**
	 * Set by every handled server outcome, success or not, so a network failure still lets the
	 * launch move on.
	 */
	private boolean isGetDataSuccess = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);

		// Resets the store-site flag before any request, so a value saved earlier doesn't hold
		// while the lookup runs.
		PreferenceUtils.put(PreferenceKeys.IS_STORE_SITE_OPEN, false);

		// Starts the chain: message 0 makes the handler launch the table fill.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Page name reported to analytics in onResume and onPause.
	 */
	private final String mPageName = "LaunchActivity";

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	// 0: fill the place table off the UI thread; 1: table ready, fade in the logo
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// When the fill returns, initDatabaseTable posts message 1 itself, so the handler
				// sees the two steps in order.
				new Thread(new Runnable() {
					@Override
					public void run() {
						initDatabaseTable();
					}
				}).start();
				break;
			case 1:
				isInsertSuccess = true;
				ImageView image = findViewById(R.id.image);
				// Fades the logo from 10% to full opacity over 2000 ms.
				AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
				fadeIn.setDuration(2000);
				image.startAnimation(fadeIn);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The server lookup starts only after the fade ends, so the logo shows for
						// at least the two seconds of the animation.
						getBasicInfo();
					}
				});
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread started for message 0. It builds the place table through
	 * PlaceHelper, then hands control back to the handler with message 1.
	 */
	public void initDatabaseTable() {
		PlaceHelper pHelper = new PlaceHelper(this);
		pHelper.initLocationsIfNotExist();
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Posts the device's MAC and IP as a JSON body to create_auth, saves the seller this device is
	 * bound to (or 0), then moves on.
	 */
	private void getBasicInfo() {
		HttpUtils http = new HttpUtils();
		// Two-second cache, socket and connect limits keep a slow server from holding the launch
		// screen for long.
		http.configCurrentHttpCacheExpiry(2 * 1000);
		http.configSoTimeout(2 * 1000);
		http.configTimeout(2 * 1000);

		String url = getString(R.string.server_url) + "/v1/auth/create_auth";
		RequestParams params = new RequestParams();
		String macAddress = getLocalMacAddress();
		// The interface scan is tried first. Only when it yields null or an empty string is the
		// Wi-Fi address used.
		String ipAddress = getLocalIpAddress();
		if (TextUtils.isEmpty(ipAddress)) {
			ipAddress = getWifiLocalIpAddress(this);
		}
		// If building or encoding the JSON throws, the error is only printed and the request is
		// sent without this body set.
		try {
			JSONObject object = new JSONObject();
			object.put("clientMac", macAddress);
			object.put("clientIp", ipAddress);

			params.setBodyEntity(new StringEntity(object.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							if (Parser.isSuccess(responseInfo)) {
								System.out.println("LaunchActivity getBasicInfo onSuccess");
								ShopInfo info = Parser
										.toDataEntity(responseInfo,
												ShopInfo.class);

								int sellerId = info.getSellerId();
								String snCode = info.getSnCode();
								// A sellerId of 0 or more means the server knows the store, so it
								// is saved with the site open. A negative one means no seller
								// here, and an snCode, if present, is looked up next.
								if (sellerId < 0) {
									if (!TextUtils.isEmpty(snCode)) {
										// getSnOwner takes over from here and makes the
										// jump2Activity call for this path.
										getSnOwner(snCode);
									} else {
										PreferenceUtils.put(
												PreferenceKeys.IS_STORE_SITE_OPEN, false);
										PreferenceUtils.put(PreferenceKeys.SELLER_ID, 0);
										isGetDataSuccess = true;
										jump2Activity();
									}
								} else {
									PreferenceUtils.put(
											PreferenceKeys.IS_STORE_SITE_OPEN, true);
									PreferenceUtils.put(
											PreferenceKeys.SELLER_ID, sellerId);
									isGetDataSuccess = true;
									jump2Activity();
								}
							} else {
								// An unsuccessful reply is handled the same way as having no
								// seller.
								PreferenceUtils.put(
										PreferenceKeys.IS_STORE_SITE_OPEN, false);
								PreferenceUtils.put(PreferenceKeys.SELLER_ID, 0);
								isGetDataSuccess = true;
								jump2Activity();
							}
						} catch (Exception e) {
							// Any exception while parsing or reading the reply falls back to the
							// no-seller state, so the launch still continues.
							Log.e("Log", e.getMessage(), e);
							PreferenceUtils.put(
									PreferenceKeys.IS_STORE_SITE_OPEN, false);
							PreferenceUtils.put(PreferenceKeys.SELLER_ID, 0);
							isGetDataSuccess = true;
							jump2Activity();
						}
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						// A network error or timeout saves the same no-seller state and still
						// continues.
						System.out.println("LaunchActivity getBasicInfo onFailure" + msg);
						PreferenceUtils.put(PreferenceKeys.IS_STORE_SITE_OPEN,
								false);
						PreferenceUtils.put(PreferenceKeys.SELLER_ID, 0);
						isGetDataSuccess = true;
						jump2Activity();
					}

					@Override
					public void onCancelled() {
						// Cancellation only shows a toast. It neither sets isGetDataSuccess nor
						// calls jump2Activity.
						ToastUtils.show(LaunchActivity.this, "Cancelled");
					}
				});
	}

	/**
	 * Looks up the store that owns snCode with a GET and saves its store_id as the seller with the
	 * site open. An unsuccessful reply or a network failure saves seller 0 with the site closed.
	 */
	private void getSnOwner(String snCode) {
		HttpUtils http = new HttpUtils();
		// Five-second limits, longer than the two seconds used by getBasicInfo.
		http.configCurrentHttpCacheExpiry(5 * 1000);
		http.configSoTimeout(5 * 1000);
		http.configTimeout(5 * 1000);

		String url = UrlUtils.getUrl("getSnOwener", snCode);

		http.send(HttpRequest.HttpMethod.GET, url,
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (Parser.isSuccess(responseInfo)) {
							SnShopInfo info = Parser
									.toDataEntity(responseInfo,
											SnShopInfo.class);

							int sellerId = info.getStore_id();
							PreferenceUtils.put(
									PreferenceKeys.IS_STORE_SITE_OPEN, true);
							PreferenceUtils.put(PreferenceKeys.SELLER_ID,
									sellerId);
							isGetDataSuccess = true;
							jump2Activity();
						} else {
							PreferenceUtils.put(
									PreferenceKeys.IS_STORE_SITE_OPEN, false);
							PreferenceUtils.put(PreferenceKeys.SELLER_ID, 0);
							isGetDataSuccess = true;
							jump2Activity();
						}
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						System.out.println("LaunchActivity getSnOwener onFailure" + msg);
						PreferenceUtils.put(PreferenceKeys.IS_STORE_SITE_OPEN,
								false);
						PreferenceUtils.put(PreferenceKeys.SELLER_ID, 0);
						isGetDataSuccess = true;
						jump2Activity();
					}

				});
	}
	
	/**
	 * Returns the MAC that WifiManager reports for the current connection, as the platform gives
	 * it.
	 */
	private String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Fallback IP source used when the interface scan finds nothing. It switches Wi-Fi on if it is
	 * off before reading the connection's address.
	 */
	private String getWifiLocalIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		return formatIpAddress(ipAddress);
	}

	private String formatIpAddress(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
	}

	/**
	 * Returns the first address, in interface order and then address order, that is neither
	 * loopback nor link-local. It may be IPv4 or IPv6, whichever comes first. It returns null when
	 * nothing matches or a SocketException occurs.
	 */
	private String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * Does nothing until both flags are set. It initializes the Baidu map SDK with the application
	 * context, opens NavigationActivity, and finishes this screen so Back doesn't return to it.
	 */
	private void jump2Navigation() {
		if (isInsertSuccess && isGetDataSuccess) {
			SDKInitializer.initialize(LaunchActivity.this.getApplicationContext());
			Intent intent = new Intent(LaunchActivity.this,
					NavigationActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Same guard and SDK setup as jump2Navigation, but the target is MainActivity.
	 */
	private void jump2Main() {
		if (isInsertSuccess && isGetDataSuccess) {
			SDKInitializer.initialize(LaunchActivity.this.getApplicationContext());
			Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Chooses the next screen from saved state. When IS_FIRST is false it goes to navigation.
	 * Otherwise it opens PerfectActivity only when a current user exists, USER_ID is non-zero and
	 * that user has a null or empty car list. Every other case opens MainActivity.
	 */
	private void jump2Activity() {
		boolean isFirst = PreferenceUtils.getBoolean(PreferenceKeys.IS_FIRST);
		if(!isFirst) {
			jump2Navigation();
		} else {
			int id = PreferenceUtils.getInt(PreferenceKeys.USER_ID);
			
			AppLoader instance = AppLoader.getInstance();
			User user = instance.getCurrentUser();
			
			if(user != null) {
				List<Car> cars = user.getCars();
				if(id != 0) {
					if(cars != null && cars.size() > 0) {
						jump2Main();
					} else {
						jump2Perfect();
					}
				} else {
					jump2Main();
				}
			} else {
				jump2Main();
			}
		}
	}
	
	/**
	 * Same guard and SDK setup as the other jumps. It opens PerfectActivity with ACTIVITY_TYPE 1
	 * and NAME set to "LaunchActivity" as extras.
	 */
	private void jump2Perfect() {
		if (isInsertSuccess && isGetDataSuccess) {
			SDKInitializer.initialize(LaunchActivity.this.getApplicationContext());
			Intent intent = new Intent(LaunchActivity.this,
					PerfectActivity.class);
			intent.putExtra(IntentKeys.ACTIVITY_TYPE, 1);
			intent.putExtra(IntentKeys.NAME, "LaunchActivity");
			startActivity(intent);
			finish();
		}
	}
	
}
