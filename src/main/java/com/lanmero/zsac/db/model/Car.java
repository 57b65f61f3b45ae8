/*
 * Serializable record of one car belonging to a user. It carries the brand, series and model, each
 * as a string id plus a display name, along with an icon and a default flag. The int id and uid
 * sit apart from the catalog ids, which are strings, so they cannot be compared directly with a
 * CarCatalog or Brand id. Every field has a plain getter and setter, and no values are checked.
 */
package com.lanmero.zsac.db.model;

import java.io.Serializable;

/**
 * 用户车辆，id由数据库生成，isDefault为1表示默认车辆
 */
public class Car implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Owner's user id, matching User.uid rather than the local row id.
	 */
	private int uid;
	private String brandId;
	private String brandName;
	private String seriesId;
	private String seriesName;
	private String modelId;
	private String modelName;
	/**
	 * Kept as an int rather than a boolean, so values other than 0 and 1 pass through unchanged.
	 */
	private int isDefault;
	private String icon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
