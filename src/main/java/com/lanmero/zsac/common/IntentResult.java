/*
 * Result codes returned to a calling screen, each 256 plus a small offset: RE_LOGIN is 257, OK is
 * 261 and STORE is 272, so all nine differ.
 */
package com.lanmero.zsac.common;

/**
 * Intent返回结果码常量维护类
 */
public class IntentResult {

	public static final int RE_LOGIN = (1 << 8) + 1;
	public static final int CLOSE = (1 << 8) + 2;
	public static final int RE_LOAD = (1 << 8) + 3;
	public static final int OK = (1 << 8) + 5;
	public static final int CAR_OK = (1 << 8) + 6;
	public static final int SUBMIT = (1 << 8) + 7;
	public static final int REG_SUCCESS = (1 << 8) + 8;
	public static final int CITY = (1 << 8) + 9;
	public static final int STORE = (1 << 8) + 16;
}
