/*
 * Read-only car entry in server field naming, holding brand, series and model ids and names, an
 * icon and an is_default int; unlike Car it has no row id or uid.
 */
package com.lanmero.zsac.http.resp;

/**
 * 服务器返回的用户车辆
 */
public class CarInfo {

	private String brand_id;
	private String brand_name;
	private String series_id;
	private String series_name;
	private String model_id;
	private String model_name;
	private String icon;
	private int is_default;

	public String getBrand_id() {
		return brand_id;
	}

	public String getBrand_name() {
		return brand_name;
	}

	public String getSeries_id() {
		return series_id;
	}

	public String getSeries_name() {
		return series_name;
	}

	public String getModel_id() {
		return model_id;
	}

	public String getModel_name() {
		return model_name;
	}

	public String getIcon() {
		return icon;
	}

	public int getIs_default() {
		return is_default;
	}
}
