/*
 * Serializable, read-only pair of string id and name for an applicable car type.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;

/**
 * 适用车型，id为-1表示全部车型
 */
public class Cars implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
