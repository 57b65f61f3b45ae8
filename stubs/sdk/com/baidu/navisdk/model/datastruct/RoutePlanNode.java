// Stand-in for the Baidu navigation SDK's RoutePlanNode: a point in degrees x 100000 and its name.
package com.baidu.navisdk.model.datastruct;

public class RoutePlanNode {
	private final int mLatitude;
	private final int mLongitude;
	private final String mName;

	public RoutePlanNode(int latitude, int longitude, int from, String name, String description) {
		mLatitude = latitude;
		mLongitude = longitude;
		mName = name;
	}

	public int getLatitudeE6() {
		return mLatitude;
	}

	public int getLongitudeE6() {
		return mLongitude;
	}

	public String getName() {
		return mName;
	}
}
