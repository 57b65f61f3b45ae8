// Stand-in for the Baidu navigation SDK's BNRoutePlaner: plans from the first node to the last and reports success on the main thread.
package com.baidu.navisdk.comapi.routeplan;

import android.os.Handler;
import android.os.Looper;

import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;

import java.util.ArrayList;

public class BNRoutePlaner {
	private static final BNRoutePlaner sInstance = new BNRoutePlaner();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IRouteResultObserver mRouteResultObserver;
	private int mCalcMode;

	public static BNRoutePlaner getInstance() {
		return sInstance;
	}

	public void setObserver(RoutePlanObserver observer) {
	}

	public void setCalcMode(int calcMode) {
		mCalcMode = calcMode;
	}

	public int getCalcMode() {
		return mCalcMode;
	}

	public void setRouteResultObserver(IRouteResultObserver observer) {
		mRouteResultObserver = observer;
	}

	/**
	 * Always returns true and reports success on the main thread from the first and last nodes,
	 * ignoring netMode and middle nodes; the real planner computes a route and can fail.
	 */
	public boolean setPointsToCalcRoute(ArrayList<RoutePlanNode> nodes, int netMode) {
		final RoutePlanModel model = new RoutePlanModel(nodes.get(0), nodes.get(nodes.size() - 1));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				NaviDataEngine.getInstance().putModel("RoutePlanModel", model);
				if (mRouteResultObserver != null) {
					mRouteResultObserver.onRoutePlanSuccess();
				}
			}
		});
		return true;
	}
}
