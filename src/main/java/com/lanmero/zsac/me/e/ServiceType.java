package com.lanmero.zsac.me.e;

/**
 * Each code is a distinct power of two, so several types can be OR-ed into one mask, e.g. 2|8 =
 * 10.
 */
public enum ServiceType {


	/** 服务类型 2:小保养 4:大保养 8:洗车 16:美容 32:修车 **/
	MINOR_MAINTENANCE(2),
	MAJOR_MAINTENANCE(4),
	WASHING_CAR(8),
	CAR_BEAUTY(16),
	CAR_REPAIR(32);
	
	public long value;
 
	private ServiceType(long value) {
		this.value = value;
	}

}
