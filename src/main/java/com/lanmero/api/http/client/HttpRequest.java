package com.lanmero.api.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
