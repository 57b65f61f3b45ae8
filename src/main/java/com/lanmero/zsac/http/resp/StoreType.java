/*
 * Pairs a name string with an int store_type code, each read and written through a plain getter
 * and setter.
 */
package com.lanmero.zsac.http.resp;

public class StoreType {
    private String  name;
    private int store_type;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStore_type() {
		return store_type;
	}
	public void setStore_type(int store_type) {
		this.store_type = store_type;
	}
}
