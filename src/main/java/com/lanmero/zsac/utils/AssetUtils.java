/*
 * Reads a whole file from the app's assets into a StringBuffer, decoding the bytes as UTF-8.
 */
package com.lanmero.zsac.utils;

import android.content.Context;

import com.lanmero.api.HttpUtils;

import java.io.IOException;

public class AssetUtils {

	/** 读取assets下的UTF-8文本文件，失败时返回空内容 */
	public static StringBuffer readFile(Context context, String fileName) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(new String(HttpUtils.readAll(context.getAssets().open(fileName)), "UTF-8"));
		} catch (IOException e) {
			// A missing or unreadable file only logs the trace, so callers cannot tell it apart
			// from an empty file.
			e.printStackTrace();
		}
		return sb;
	}
}
