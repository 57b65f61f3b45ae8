/*
 * Holds order results: a total_num count plus lists of StatusNum and MyOrderInfo entries. The
 * setters store the given list references and the getters return them as they are.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

public class MyOrderList {
    private int total_num;
    private List<StatusNum>status_num;
    private List<MyOrderInfo> list;
	public int getTotal_num() {
		return total_num;
	}
	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}
	public List<StatusNum> getStatus_num() {
		return status_num;
	}
	public void setStatus_num(List<StatusNum> status_num) {
		this.status_num = status_num;
	}
	public List<MyOrderInfo> getList() {
		return list;
	}
	public void setList(List<MyOrderInfo> list) {
		this.list = list;
	}

}
