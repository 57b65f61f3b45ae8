package com.lanmero.zsac.http.resp;

/**
 * 预约结果
 */
public class Order {

}
