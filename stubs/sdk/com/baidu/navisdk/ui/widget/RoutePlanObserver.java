// Stand-in for the Baidu navigation SDK's RoutePlanObserver (its planning dialogs); shows nothing.
package com.baidu.navisdk.ui.widget;

import android.app.Activity;

public class RoutePlanObserver {
	public interface IJumpToDownloadListener {
	}

	public RoutePlanObserver(Activity activity, IJumpToDownloadListener listener) {
	}
}
