/*
 * Read-only access-token reply with the token, openid and an errmsg string.
 */
package com.lanmero.zsac.http.resp;

/**
 * 微信access_token结果
 */
public class WXAccessTokenInfo {

	private String access_token;
	private String openid;
	private String errmsg;

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
