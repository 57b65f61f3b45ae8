package com.lanmero.api.http.client.multipart;

/**
 * HTTP's possible multipart modes
 * 
 */
public enum HttpMultipartMode {
	/**
	 * Strict mode
	 */
	STRICT,

	/**
	 * Browser compatible mode
	 */
	BROWSER_COMPATIBLE
}
