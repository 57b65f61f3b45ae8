/*
 * Data payload of the demo POST response, read by Parser into total_num.
 */
package com.lanmero.zsac.discover;

public class DemoResp {

	private int total_num;

	public int getTotal_num() {
		return total_num;
	}

	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}
}
