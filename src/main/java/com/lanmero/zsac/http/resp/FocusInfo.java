/*
 * Read-only home-page recommendation entry: image, title, url, a rec_type int, a target id and a
 * nested JsonContent.
 */
package com.lanmero.zsac.http.resp;

/**
 * 首页推荐
 */
public class FocusInfo {

	private String img_url;
	private int rec_type;
	private int target_id;
	private String title;
	private String url;
	private JsonContent json_content;

	public String getImg_url() {
		return img_url;
	}

	public int getRec_type() {
		return rec_type;
	}

	public int getTarget_id() {
		return target_id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public JsonContent getJson_content() {
		return json_content;
	}

	/**
	 * Static nested class, so it can be built without a FocusInfo; MyMessageInfo also uses it for
	 * its json_content.
	 */
	public static class JsonContent {

		private int is_activity;

		public int getIs_activity() {
			return is_activity;
		}
	}
}
