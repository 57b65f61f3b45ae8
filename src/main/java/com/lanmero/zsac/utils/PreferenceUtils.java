/*
 * Typed get and put helpers over one preferences file. Each call looks the file up again, and
 * every write or removal is committed before the method returns.
 */
package com.lanmero.zsac.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmero.zsac.AppLoader;

/**
 * 通过AppLoader读写同一个SharedPreferences文件
 */
public class PreferenceUtils {

	private static final String NAME = "zsac";

	private static SharedPreferences getPreferences() {
		return AppLoader.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void put(String key, boolean value) {
		// commit writes synchronously, and its success result is discarded.
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static void put(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(String key) {
		// A missing key reads as false here and as 0 in getInt.
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).commit();
	}

	public static void clear() {
		// Removes every key in the file, including the first-launch flag written by the guide
		// screen.
		getPreferences().edit().clear().commit();
	}
}
