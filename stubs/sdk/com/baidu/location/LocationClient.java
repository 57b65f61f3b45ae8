// Stand-in for the Baidu location SDK's LocationClient: reports the device's last known fix (LocationManager) with its city (Geocoder).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The option is ignored here, while the SDK applies it to the fixes it reports.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	/** One fix per start, delivered on the main thread to the listeners registered then. */
	public void start() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = locate();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// A network fix comes first, as the SDK's first answer does; a GPS-only fix keeps the GPS type.
		int type = BDLocation.TypeNetWorkLocation;
		Location fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fix == null) {
			type = BDLocation.TypeGpsLocation;
			fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (fix == null) {
			return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null);
		}
		return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), cityOf(fix));
	}

	/** The city name, e.g. "深圳市"; empty when Geocoder has none, so callers still get the position. */
	@SuppressWarnings("deprecation")
	private String cityOf(Location fix) {
		try {
			List<Address> addresses = new Geocoder(mContext, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
				return addresses.get(0).getLocality();
			}
		} catch (IOException e) {
		}
		return "";
	}
}
