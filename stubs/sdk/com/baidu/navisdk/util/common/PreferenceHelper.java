// Stand-in for the Baidu navigation SDK's PreferenceHelper; the stand-in engine has no settings to keep.
package com.baidu.navisdk.util.common;

import android.content.Context;

public class PreferenceHelper {
	private static final PreferenceHelper sInstance = new PreferenceHelper();

	public static PreferenceHelper getInstance(Context context) {
		return sInstance;
	}

	public void putBoolean(String key, boolean value) {
	}
}
