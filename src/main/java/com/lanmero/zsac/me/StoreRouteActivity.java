/*
 * Plans a route from the user's location to a store with the Baidu navigation SDK, shows it on a
 * map, and starts turn-by-turn navigation when the user asks. The four coordinates arrive as float
 * extras, with -1 meaning missing, and any missing one closes the screen. initDrawRoute submits
 * the two points in onCreate. The result observer keeps the planned route model once planning
 * succeeds, and goNavigation reads that model to build the bundle for BNavigatorActivity. The map
 * view is created and attached in onResume and removed in onPause, and the SDK map controller is
 * resumed and paused along with it.
 */
package com.lanmero.zsac.me;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.comapi.routeplan.IRouteResultObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;
import com.baidu.navisdk.util.common.PreferenceHelper;
import com.baidu.navisdk.util.common.ScreenUtil;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 门店的路线规划
 *
 */
@ContentView(R.layout.activity_store_route)
public class StoreRouteActivity extends BaseActivity {

	/**
	 * Coordinates in degrees; before any SDK call they are scaled by 100000 and cut to ints.
	 */
	private float mMyLng;
	private float mMyLat;
	private float mStoreLng;
	private float mStoreLat;
	private String mOrderName;

	/**
	 * Stays null until onRoutePlanSuccess sets it; goNavigation treats null as "route still being
	 * planned".
	 */
	private RoutePlanModel mRoutePlanModel = null;
	private MapGLSurfaceView mMapView = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		ViewUtils.inject(this);
		setTitleText(R.string.route);
		showBackButton();

		mMyLng = getIntent().getFloatExtra("key_my_lng", -1);
		mMyLat = getIntent().getFloatExtra("key_my_lat", -1);
		mStoreLng = getIntent().getFloatExtra("key_lng", -1);
		mStoreLat = getIntent().getFloatExtra("key_lat", -1);
		mOrderName = getIntent().getStringExtra("key_order_name");

		// -1 is the default for a missing extra, so a coordinate of exactly -1.0 is rejected in
		// the same way.
		if (mMyLng == -1 || mMyLat == -1 || mStoreLng == -1 || mStoreLat == -1) {
			ToastUtils.show(this, R.string.no_location_to_draw_route);
			finish();
			return;
		}

		initDrawRoute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The result observer and map view are detached while paused and set again in onResume, so
		// the view is never added twice and a route planned after resuming still arrives.
		BNRoutePlaner.getInstance().setRouteResultObserver(null);
		ViewGroup vg = findViewById(R.id.layout_map);
		vg.removeAllViews();
		BNMapController.getInstance().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);
		initMapView();
		ViewGroup vg = findViewById(R.id.layout_map);
		vg.addView(mMapView);
		BNMapController.getInstance().onResume();
	}

	// 绘制路线
	private void initDrawRoute() {
		// A longitude of 116.40739 becomes 11640739; the cast drops the fraction toward zero.
		int sX = (int) (mMyLng * 100000.0);
		int sY = (int) (mMyLat * 100000.0);
		int eX = (int) (mStoreLng * 100000.0);
		int eY = (int) (mStoreLat * 100000.0);

		// Latitude (the y value) is passed before longitude (x) for both nodes; the start node is
		// labelled with the fixed string 我 and the end node with the order name.
		RoutePlanNode startNode = new RoutePlanNode(sY, sX, 4, "我", "我");
		RoutePlanNode endNode = new RoutePlanNode(eY, eX, 4, mOrderName,
				mOrderName);

		ArrayList<RoutePlanNode> nodeList = new ArrayList<RoutePlanNode>(2);
		nodeList.add(startNode);
		nodeList.add(endNode);

		// The observers are registered before the points are submitted, so planning results reach
		// mRouteResultObserver; goNavigation later reads back the calc mode set here.
		BNRoutePlaner.getInstance().setObserver(new RoutePlanObserver(this, null));
		BNRoutePlaner.getInstance().setCalcMode(2);
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);
		boolean ret = BNRoutePlaner.getInstance().setPointsToCalcRoute(
				nodeList, 1);
		// On failure there is only a toast: mRoutePlanModel stays null, so the navigation button
		// keeps asking the user to wait.
		if (!ret) {
			Toast.makeText(this, "线路图绘制失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Only onRoutePlanSuccess acts; the start, fail, cancel and yawing callbacks do nothing.
	 */
	private IRouteResultObserver mRouteResultObserver = new IRouteResultObserver() {

		@Override
		public void onRoutePlanYawingSuccess() {

		}

		@Override
		public void onRoutePlanYawingFail() {

		}

		@Override
		public void onRoutePlanSuccess() {
			// Changes the map layer mode and fetches the planned route from NaviDataEngine under
			// the key "RoutePlanModel".
			BNMapController.getInstance().setLayerMode(5);
			mRoutePlanModel = (RoutePlanModel) NaviDataEngine.getInstance()
					.getModel("RoutePlanModel");
		}

		@Override
		public void onRoutePlanStart() {

		}

		@Override
		public void onRoutePlanFail() {

		}

		@Override
		public void onRoutePlanCanceled() {

		}

	};

	/**
	 * Runs on each onResume and builds a fresh map view. Below Ice Cream Sandwich, the old view is
	 * destroyed first. The map opens at level 14 centred on the user, with longitude passed first
	 * in the same 100000 scale.
	 */
	private void initMapView() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BaiduNaviManager.getInstance().destroyNMapView();
		}

		mMapView = BaiduNaviManager.getInstance().createNMapView(this);
		BNMapController.getInstance().setLevel(14);
		BNMapController.getInstance().setLayerMode(0);

		updateCompassPosition();

		BNMapController.getInstance().locateWithAnimation(
				(int) (mMyLng * 100000.0), (int) (mMyLat * 100000.0));
	}

	/**
	 * Puts the compass 30dp in from the right edge of the screen and 126dp down from the top.
	 */
	private void updateCompassPosition() {
		int cx = getResources().getDisplayMetrics().widthPixels
				- ScreenUtil.dip2px(this, 30);
		int cy = ScreenUtil.dip2px(this, 126);
		BNMapController.getInstance().resetCompassPosition(cx, cy, -1);
	}

	@OnClick(R.id.btn_goRoute)
	public void goNavigation(View v) {
		// Sets the "track_locate_guide" preference to false before any route check.
		PreferenceHelper.getInstance(getApplicationContext()).putBoolean(
				"track_locate_guide", false);

		if (mRoutePlanModel == null) {
			ToastUtils.show(this, R.string.please_wait_cal_route);
		} else {
			RoutePlanNode startNode = mRoutePlanModel.getStartNode();
			RoutePlanNode endNode = mRoutePlanModel.getEndNode();
			// Returns without a message if the planned model lacks either end point.
			if (startNode == null || endNode == null) {
				return;
			}

			int mode = BNRoutePlaner.getInstance().getCalcMode();
			// 传入到导航的参数，根据实际情况赋值
			Bundle bundle = new Bundle();
			bundle.putInt("routeguide_view_mode", 0);
			bundle.putInt("calroute_done", 0);
			// The end points come from the planned model, in the integer form that getLongitudeE6
			// and getLatitudeE6 return, not from the intent extras.
			bundle.putInt("start_x", startNode.getLongitudeE6());
			bundle.putInt("start_y", startNode.getLatitudeE6());
			bundle.putInt("end_x", endNode.getLongitudeE6());
			bundle.putInt("end_y", endNode.getLatitudeE6());
			bundle.putString("start_name",
					mRoutePlanModel.getStartName(this, false));
			bundle.putInt("locate_mode", 1);
			bundle.putString("end_name",
					mRoutePlanModel.getEndName(this, false));
			// Passes on the calc mode read back from the planner, which is the one set in
			// initDrawRoute unless it has been changed since.
			bundle.putInt("calcroute_mode", mode);

			// 使用外部传入参数启动导航底层计算引擎
			Intent intent = new Intent(this, BNavigatorActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}

}
