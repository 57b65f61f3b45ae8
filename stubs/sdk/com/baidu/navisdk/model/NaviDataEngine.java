// Stand-in for the Baidu navigation SDK's NaviDataEngine: holds the planned route model.
package com.baidu.navisdk.model;

import java.util.HashMap;
import java.util.Map;

public class NaviDataEngine {
	private static final NaviDataEngine sInstance = new NaviDataEngine();

	private final Map<String, Object> mModels = new HashMap<String, Object>();

	public static NaviDataEngine getInstance() {
		return sInstance;
	}

	public Object getModel(String name) {
		return mModels.get(name);
	}

	public void putModel(String name, Object model) {
		mModels.put(name, model);
	}
}
