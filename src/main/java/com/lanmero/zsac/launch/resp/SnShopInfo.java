/*
 * Store id for an SN lookup reply.
 */
package com.lanmero.zsac.launch.resp;

/**
 * SN码对应的商家
 */
public class SnShopInfo {

	private int store_id;

	public int getStore_id() {
		return store_id;
	}
}
