/*
 * Holder for the locally kept logged-in user. It stores profile fields as the app uses them: uid,
 * mobile, nickname, portrait, sex, area code and summary. The list of the user's Car objects sits
 * alongside them. The row id field has no accessor in this class.
 */
package com.lanmero.zsac.db.model;

import java.util.List;

/**
 * 当前登录用户，本地只保存一条；cars不是表字段
 */
public class User {

	// 行id，由数据库生成，update按它找行
	private int id;
	/**
	 * Server-side user id, separate from the local row id above.
	 */
	private int uid;
	private String mobile;
	private String nickname;
	private String portrait;
	/**
	 * Stored as a raw int, and no range check is applied here.
	 */
	private int sex;
	private String areaCode;
	private String summary;
	private List<Car> cars;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List<Car> getCars() {
		return cars;
	}

	/**
	 * Keeps the given list reference itself, so later changes to that list show through getCars.
	 */
	public void setCars(List<Car> cars) {
		this.cars = cars;
	}
}
