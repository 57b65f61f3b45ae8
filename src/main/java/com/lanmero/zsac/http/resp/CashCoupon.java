/*
 * Serializable coupon record as returned by the server. Prices and distance are doubles. Every
 * time value, including current_time, is kept as an unparsed string, so any comparison has to
 * parse them first. Issuing and claim counters sit next to these. The coupon names its store in
 * two ways: through the flat store_id, store_name and store_icon fields, and through a list of
 * Stores. It also carries a list of applicable Cars. Only id, name, price and summary can be set;
 * the other fields are read-only here.
 */
package com.lanmero.zsac.http.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 优惠券
 */
public class CashCoupon implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String no;
	private double price;
	private double original_price;
	private String content;
	private String summary;
	/**
	 * Validity window, kept as raw strings.
	 */
	private String start_time;
	private String end_time;
	/**
	 * Claim window, separate from the validity window above and also kept as strings.
	 */
	private String gain_start_time;
	private String gain_end_time;
	/**
	 * Server-supplied current time, as a string, next to the window fields.
	 */
	private String current_time;
	private double distance;
	/**
	 * Claim and issue counters, kept as ints with no relation between them checked here.
	 */
	private int get_num;
	private int get_num_limit;
	private int publish_num;
	private int user_receive_num;
	private String head_pic;
	private int is_activity;
	private int service_power;
	private int status;
	/**
	 * Flat details of a single store, kept beside the stores list below.
	 */
	private String store_icon;
	private int store_id;
	private String store_name;
	/**
	 * Nested store records; the list can be null if the reply has none.
	 */
	private List<Stores> stores;
	/**
	 * Nested applicable car types; the list can be null if the reply has none.
	 */
	private List<Cars> cars;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNo() {
		return no;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getOriginal_price() {
		return original_price;
	}

	public String getContent() {
		return content;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getGain_start_time() {
		return gain_start_time;
	}

	public String getGain_end_time() {
		return gain_end_time;
	}

	public String getCurrent_time() {
		return current_time;
	}

	public double getDistance() {
		return distance;
	}

	public int getGet_num() {
		return get_num;
	}

	public int getGet_num_limit() {
		return get_num_limit;
	}

	public int getPublish_num() {
		return publish_num;
	}

	public int getUser_receive_num() {
		return user_receive_num;
	}

	public String getHead_pic() {
		return head_pic;
	}

	public int getIs_activity() {
		return is_activity;
	}

	public int getService_power() {
		return service_power;
	}

	public int getStatus() {
		return status;
	}

	public String getStore_icon() {
		return store_icon;
	}

	public int getStore_id() {
		return store_id;
	}

	public String getStore_name() {
		return store_name;
	}

	public List<Stores> getStores() {
		return stores;
	}

	public List<Cars> getCars() {
		return cars;
	}
}
