// Stand-in for the Baidu map SDK's BaiduMap; nothing is drawn.
package com.baidu.mapapi.map;

public class BaiduMap {
	BaiduMap() {
	}

	public void animateMapStatus(MapStatusUpdate update) {
	}

	public void setMapStatus(MapStatusUpdate update) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public Overlay addOverlay(OverlayOptions options) {
		return new Overlay();
	}
}
