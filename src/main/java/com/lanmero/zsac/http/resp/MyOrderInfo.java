/*
 * Serializable, read-only order record. Date, time, creation and finish time are all unparsed
 * strings. The price is a double, and the status and is_comments values are ints. The service
 * value is a long. The order also carries a flat store_name field next to a nested Stores object,
 * plus a nested Products object.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;

/**
 * 订单
 */
public class MyOrderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String order_name;
	private String order_date;
	private String order_time;
	private String car_name;
	private String create_time;
	private String finish_time;
	private String store_name;
	private double price;
	private int status;
	private int is_comments;
	/**
	 * long, like Products.services, rather than a list of service items.
	 */
	private long service;
	private Stores store;
	private Products product;

	public int getId() {
		return id;
	}

	public String getOrder_name() {
		return order_name;
	}

	public String getOrder_date() {
		return order_date;
	}

	public String getOrder_time() {
		return order_time;
	}

	public String getCar_name() {
		return car_name;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public String getStore_name() {
		return store_name;
	}

	public double getPrice() {
		return price;
	}

	public int getStatus() {
		return status;
	}

	public int getIs_comments() {
		return is_comments;
	}

	public long getService() {
		return service;
	}

	public Stores getStore() {
		return store;
	}

	public Products getProduct() {
		return product;
	}
}
