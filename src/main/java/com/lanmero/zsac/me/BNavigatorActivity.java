/*
 * Shows the navigation SDK's map view and animates it to end coordinates read as ints from the
 * intent extras.
 */
package com.lanmero.zsac.me;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

/**
 * 导航界面：显示导航SDK的地图，定位到StoreRouteActivity传来的终点
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BaiduNaviManager.getInstance().createNMapView(this));
		// Starting this activity without extras leaves bundle null, and the next line then fails.
		Bundle bundle = getIntent().getExtras();
		BNMapController.getInstance().locateWithAnimation(bundle.getInt("end_x"), bundle.getInt("end_y"));
	}
}
