/*
 * Serializable, read-only user profile reply carrying unionid, nickname, head image URL and an
 * errmsg string.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;

/**
 * 微信用户信息
 */
public class WXUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String unionid;
	private String nickname;
	private String headimgurl;
	private String errmsg;

	public String getUnionid() {
		return unionid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
