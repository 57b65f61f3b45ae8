/*
 * Carries a single int flag, is_followed, through a plain getter and setter.
 */
package com.lanmero.zsac.http.resp;

public class Followe {
   private  int  is_followed;

public int getIs_followed() {
	return is_followed;
}

public void setIs_followed(int is_followed) {
	this.is_followed = is_followed;
}
   
}
