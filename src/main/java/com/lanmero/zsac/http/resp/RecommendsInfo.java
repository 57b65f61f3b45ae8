/*
 * Wraps one list of FocusInfo entries, stored and returned as the same reference.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

public class RecommendsInfo {
	private List<FocusInfo> focus_info;

	public List<FocusInfo> getFocus_info() {
		return focus_info;
	}

	public void setFocus_info(List<FocusInfo> focus_info) {
		this.focus_info = focus_info;
	}
}
