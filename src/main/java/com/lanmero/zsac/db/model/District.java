/*
 * Bare holder for a district's id, name and parent city id, with no accessors.
 */
package com.lanmero.zsac.db.model;

/**
 * 区县，id为地区编码，cid为所属城市id
 */
public class District {

	private int id;
	private String name;
	private int cid;
}
