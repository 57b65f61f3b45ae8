/*
 * Serializable city record with a region code as its id, a display name and a parent province id.
 */
package com.lanmero.zsac.db.model;

import java.io.Serializable;

/**
 * 城市，id为地区编码（如4403），pid为所属省份id；名称不带“市”
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	/**
	 * Has a getter but no setter, so it stays 0 unless it is assigned by some means other than a
	 * setter method.
	 */
	private int pid;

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

	public int getPid() {
		return pid;
	}
}
