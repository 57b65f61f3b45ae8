/*
 * One reservable time slot, as a string.
 */
package com.lanmero.zsac.http.resp;

/**
 * 可预约时段
 */
public class Times {

	private String time;

	public String getTime() {
		return time;
	}
}
