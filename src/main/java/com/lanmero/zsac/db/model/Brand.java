/*
 * Serializable value holder for a vehicle brand, with an int id, a name, a letter and an icon
 * string, and a plain getter and setter for each field.
 */
package com.lanmero.zsac.db.model;

import java.io.Serializable;

/**
 * 车辆品牌（不存库）
 */
public class Brand implements Serializable {

	/**
	 * Fixed at 1, so objects serialized earlier still read back only while later field changes
	 * stay compatible with Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String letter;
	private String icon;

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

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
