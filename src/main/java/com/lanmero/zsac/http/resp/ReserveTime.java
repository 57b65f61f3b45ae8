/*
 * One reservable day: date string, week_day int and the time slots offered on it.
 */
package com.lanmero.zsac.http.resp;

import java.util.List;

/**
 * 可预约日期
 */
public class ReserveTime {

	private String date;
	private int week_day;
	private List<Times> times;

	public String getDate() {
		return date;
	}

	public int getWeek_day() {
		return week_day;
	}

	public List<Times> getTimes() {
		return times;
	}
}
