/*
 * Serializable, read-only store record. It holds contact and location fields, a double grade and
 * distance, and float coordinates. Nested lists of Images, CashCoupon and Products come with a
 * Comments page. Because CashCoupon and Products can themselves hold Stores, a Stores object read
 * back from the server can sit inside a tree of these types.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 商家
 */
public class Stores implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String addr;
	private String tel;
	private String icon;
	private double grade;
	private double distance;
	/**
	 * float, so coordinates keep less precision than the double distance.
	 */
	private float lat;
	private float lng;
	/**
	 * long value kept raw, with no meaning applied here.
	 */
	private long certificated_info;
	private String office_hours;
	private String summary;
	private String descroption;
	private List<Images> images;
	private List<CashCoupon> coupons;
	private List<Products> products;
	private Comments comments;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public String getTel() {
		return tel;
	}

	public String getIcon() {
		return icon;
	}

	public double getGrade() {
		return grade;
	}

	public double getDistance() {
		return distance;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

	public long getCertificated_info() {
		return certificated_info;
	}

	public String getOffice_hours() {
		return office_hours;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescroption() {
		return descroption;
	}

	public List<Images> getImages() {
		return images;
	}

	public List<CashCoupon> getCoupons() {
		return coupons;
	}

	public List<Products> getProducts() {
		return products;
	}

	public Comments getComments() {
		return comments;
	}
}
