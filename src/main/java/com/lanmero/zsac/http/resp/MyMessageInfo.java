/*
 * Read-only message record. It holds an int id and a separate long mid, a status, an open_type,
 * title, content and url text, a time string and a target id. Its json_content reuses
 * FocusInfo.JsonContent.
 */
package com.lanmero.zsac.http.resp;

/**
 * 消息
 */
public class MyMessageInfo {

	private int id;
	/**
	 * long rather than int like id, so the two cannot be swapped without a possible narrowing.
	 */
	private long mid;
	private int status;
	private int open_type;
	private String title;
	private String content;
	private String url;
	private String create_time;
	private int target_id;
	private FocusInfo.JsonContent json_content;

	public int getId() {
		return id;
	}

	public long getMid() {
		return mid;
	}

	public int getStatus() {
		return status;
	}

	public int getOpen_type() {
		return open_type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getTarget_id() {
		return target_id;
	}

	public FocusInfo.JsonContent getJson_content() {
		return json_content;
	}
}
