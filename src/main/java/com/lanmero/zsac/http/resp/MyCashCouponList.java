/*
 * Page of the user's CashCoupon entries with a total count.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

/**
 * 我的优惠券分页结果
 */
public class MyCashCouponList {

	private int total_num;
	private List<CashCoupon> list;

	public int getTotal_num() {
		return total_num;
	}

	public List<CashCoupon> getList() {
		return list;
	}
}
