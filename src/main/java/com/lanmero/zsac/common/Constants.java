/*
 * Holds app-wide constants: an app id, the page size, external-storage cache paths, the database
 * name and version, a WeChat key and a query base URL. The cache paths are built once at class
 * load from the external storage root and AppLoader.packageName. This gives
 * <root>/Android/data/<package>/cache and its imgs/ subfolder.
 */
package com.lanmero.zsac.common;

import android.os.Environment;

import com.lanmero.zsac.AppLoader;

import java.io.File;

/**
 * 全局常量
 */
public class Constants {

	public static final Object APP_ID = 1;

	public static final int PAGE_SIZE = 20;// 每页返回数据长度

	// SD卡根目录
	public static final String SD_CARD = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	// 缓存根目录
	public static final String CACHE_PATH = SD_CARD.concat(File.separator
			+ "Android/data" + File.separator + AppLoader.packageName
			+ File.separator + "cache");
	// 图片缓存目录
	public static final String IMG_CACHE_PATH = CACHE_PATH.concat(File.separator
			+ "imgs" + File.separator);

	// 数据库名称
	public static final String DB_NAME = "zsac.db";
	// 数据库版本
	public static final int DB_VERSION = 4;

	/**
	 * *********微信相关**********
	 */
	public static final String WEIXIN_LOGIN_STATE = "wechat_login_state";

	/**
	 * *********查询相关**********
	 */
	
	// 外部拼凑接口
	public static final String VIOLATION_QUERIES_URL = "http://m.cheshouye.com/api/weizhang/";

}
