package com.lanmero.zsac.me.e;

/**
 * 1: 已分配 2:接受 3:服务现场 4:已取消
 */
public enum PickUpUserStatus {

	/** 已分配 **/
	ALLOCATED(1),
	/** 接受 */
	ACCEPTED(2),
	/** 服务现场 */
	ENDED(3),
	/** 已取消 */
	CANCELLED(4);
	
	/**
	 * Codes start at 1; the field is a long, unlike the int codes in CashCouponStatus and
	 * MyOrderStatus.
	 */
	public long value;

	private PickUpUserStatus(long value) {
		this.value = value;
	}

}
