/*
 * Count of orders for one status value.
 */
package com.lanmero.zsac.http.resp;

/**
 * 各状态订单数
 */
public class StatusNum {

	private int status;
	private int num;

	public int getStatus() {
		return status;
	}

	public int getNum() {
		return num;
	}
}
