package com.lanmero.api.http;

public class ResponseInfo<T> {

	public T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
