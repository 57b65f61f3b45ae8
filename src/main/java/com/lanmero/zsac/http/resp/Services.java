/*
 * Service item with an id, name and mode; id and name have setters, mode is read-only.
 */
package com.lanmero.zsac.http.resp;

/**
 * 服务项目
 */
public class Services {

	private int service_id;
	private String service_name;
	private int service_mode;

	public int getService_id() {
		return service_id;
	}

	public void setService_id(int service_id) {
		this.service_id = service_id;
	}

	public String getService_name() {
		return service_name;
	}

	public void setService_name(String service_name) {
		this.service_name = service_name;
	}

	public int getService_mode() {
		return service_mode;
	}
}
