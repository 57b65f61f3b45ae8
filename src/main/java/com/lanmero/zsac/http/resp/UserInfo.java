/*
 * Read-only user profile in server field naming, plus a long mt value and the list of CarInfo.
 * Only user_id and cars can be set, and setCars keeps the given list reference.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

/**
 * 服务器返回的用户信息
 */
public class UserInfo {

	private int user_id;
	private long mt;
	private String nickname;
	private String portrait;
	private int sex;
	private String area_code;
	private String memo;
	private List<CarInfo> cars;

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public long getMt() {
		return mt;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPortrait() {
		return portrait;
	}

	public int getSex() {
		return sex;
	}

	public String getArea_code() {
		return area_code;
	}

	public String getMemo() {
		return memo;
	}

	public List<CarInfo> getCars() {
		return cars;
	}

	public void setCars(List<CarInfo> cars) {
		this.cars = cars;
	}
}
