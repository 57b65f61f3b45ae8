/*
 * LOCAL and VISIT carry long codes 1 and 2 in value.
 */
package com.lanmero.zsac.me.e;

public enum ServiceMode {

	/** 1:到店 2：上门 **/
	LOCAL(1),
	VISIT(2);
	
	public long value;

	private ServiceMode(long value) {
		this.value = value;
	}

}
