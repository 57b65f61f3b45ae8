/*
 * Serializable, read-only entry for a car brand, series or model, with a string id, name, letter,
 * icon and an int has_children value.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;

/**
 * 车辆品牌、车系或车型
 */
public class CarCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String letter;
	private String icon;
	private int has_children;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLetter() {
		return letter;
	}

	public String getIcon() {
		return icon;
	}

	public int getHas_children() {
		return has_children;
	}
}
