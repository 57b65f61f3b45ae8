/*
 * Serializable, read-only package record. It holds its name, detail, notice, image and prices, a
 * long services value, applicable Cars, a page of Comments and the owning Stores record. Stores in
 * turn can hold Products, so a graph read back from the server may nest several levels deep.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 套餐
 */
public class Products implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String detail;
	private String notice;
	private String image;
	private double price;
	private double original_price;
	/**
	 * Same long type as MyOrderInfo.service.
	 */
	private long services;
	private List<Cars> cars;
	private Comments comments;
	private Stores store;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDetail() {
		return detail;
	}

	public String getNotice() {
		return notice;
	}

	public String getImage() {
		return image;
	}

	public double getPrice() {
		return price;
	}

	public double getOriginal_price() {
		return original_price;
	}

	public long getServices() {
		return services;
	}

	public List<Cars> getCars() {
		return cars;
	}

	public Comments getComments() {
		return comments;
	}

	public Stores getStore() {
		return store;
	}
}
