/*
 * Read-only upgrade info: download url, summary text and an upgrade_type int.
 */
package com.lanmero.zsac.http.resp;

/**
 * 新版本信息
 */
public class Upgrade {

	private String url;
	private String summary;
	private int upgrade_type;

	public String getUrl() {
		return url;
	}

	public String getSummary() {
		return summary;
	}

	public int getUpgrade_type() {
		return upgrade_type;
	}
}
