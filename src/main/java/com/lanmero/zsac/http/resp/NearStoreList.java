/*
 * Page of Stores entries with a total count.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

/**
 * 附近商家分页结果
 */
public class NearStoreList {

	private int total_num;
	private List<Stores> list;

	public int getTotal_num() {
		return total_num;
	}

	public List<Stores> getList() {
		return list;
	}
}
