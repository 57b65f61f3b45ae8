/*
 * Gives COMMON and SHOP fixed int codes 1 and 2.
 */
package com.lanmero.zsac.me.e;

public enum CashCouponStatus {
	COMMON(1),
	SHOP(2);
	
	public int value;
	
	private CashCouponStatus(int value) {
		this.value = value;
	}

}
