/*
 * Plain mutable holder for a seller id and an snCode string; unset fields stay 0 and null.
 */
package com.lanmero.zsac.launch.resp;

public class ShopInfo {

	private int sellerId;
	private String snCode;

	public int getSellerId() {
		return sellerId;
	}

	public void setSellerId(int sellerId) {
		this.sellerId = sellerId;
	}

	public String getSnCode() {
		return snCode;
	}

	public void setSnCode(String snCode) {
		this.snCode = snCode;
	}

}
