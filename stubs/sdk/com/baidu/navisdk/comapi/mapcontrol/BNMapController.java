// Stand-in for the Baidu navigation SDK's BNMapController; the stand-in map view draws nothing.
package com.baidu.navisdk.comapi.mapcontrol;

public class BNMapController {
	private static final BNMapController sInstance = new BNMapController();

	public static BNMapController getInstance() {
		return sInstance;
	}

	public void setLevel(float level) {
	}

	public void setLayerMode(int mode) {
	}

	public void locateWithAnimation(int lngE5, int latE5) {
	}

	public void resetCompassPosition(int x, int y, int hideTime) {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
