package com.lanmero.api.exception;

/**
 * 请求失败：非 2xx 响应、I/O 错误或超时。
 */
public class HttpException extends Exception {

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
