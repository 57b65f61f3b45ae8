/*
 * Generic wrapper for a server reply, holding a code, a message and typed data; it is fixed at
 * construction and has no setters.
 */
package com.lanmero.zsac.http;

/**
 * 服务器返回的统一结构：code、msg、data
 */
public class RespEntity<T> {

	private int code;
	private String msg;
	private T data;

	public RespEntity(int code, String msg, T data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public T getData() {
		return data;
	}
}
