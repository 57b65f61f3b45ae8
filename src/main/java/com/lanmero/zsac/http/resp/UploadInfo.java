/*
 * Upload result holding an int state and a url.
 */
package com.lanmero.zsac.http.resp;

/**
 * 上传结果，state为1表示成功
 */
public class UploadInfo {

	private int state;
	private String url;

	public int getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}
}
