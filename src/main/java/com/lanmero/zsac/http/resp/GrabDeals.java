/*
 * Page of CashCoupon entries together with their total count.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

/**
 * 抢优惠分页结果
 */
public class GrabDeals {

	private int total_num;
	private List<CashCoupon> list;

	public int getTotal_num() {
		return total_num;
	}

	public List<CashCoupon> getList() {
		return list;
	}
}
