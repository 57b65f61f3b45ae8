/*
 * Static getters for the device brand, model and API level from Build, plus a check of the
 * external storage state.
 */
package com.lanmero.zsac.utils;

import android.os.Build;
import android.os.Environment;

/**
 * 设备信息
 */
public class DeviceUtils {

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** 存储卡是否可用 */
	public static boolean hasSDCard() {
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
