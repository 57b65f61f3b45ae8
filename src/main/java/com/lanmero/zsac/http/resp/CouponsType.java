/*
 * Coupon type with an int id and a type string, each with a getter and setter.
 */
package com.lanmero.zsac.http.resp;

/**
 * 优惠券类型
 */
public class CouponsType {

	private int id;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
