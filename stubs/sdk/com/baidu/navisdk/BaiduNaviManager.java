// Stand-in for the Baidu navigation SDK's BaiduNaviManager: no engine, a plain map view.
package com.baidu.navisdk;

import android.app.Activity;

import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

public class BaiduNaviManager {
	private static final BaiduNaviManager sInstance = new BaiduNaviManager();

	public interface NaviEngineInitListener {
	}

	public interface LBSAuthManagerListener {
	}

	public static BaiduNaviManager getInstance() {
		return sInstance;
	}

	/**
	 * Starts no engine and calls no listener, unlike the real SDK.
	 */
	public void initEngine(Activity activity, String sdcardRootPath, NaviEngineInitListener naviListener,
			LBSAuthManagerListener authListener) {
	}

	public MapGLSurfaceView createNMapView(Activity activity) {
		// Gives a plain view that draws no map.
		return new MapGLSurfaceView(activity);
	}

	/**
	 * Destroys nothing, since createNMapView made only a plain view.
	 */
	public void destroyNMapView() {
	}
}
