/*
 * Serializable image entry holding only a url string.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;

/**
 * 图片
 */
public class Images implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}
}
