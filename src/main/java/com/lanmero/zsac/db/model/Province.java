/*
 * Province record holding a region-code id and a name, with a plain getter and setter for each.
 */
package com.lanmero.zsac.db.model;

/**
 * 省份，id为地区编码
 */
public class Province {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
