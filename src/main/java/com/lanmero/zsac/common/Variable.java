package com.lanmero.zsac.common;

/**
 * 全局变量
 */

public class Variable {

	// 店铺关注状态，默认-1
	public static int SHOP_FOCUS = -1;
}
