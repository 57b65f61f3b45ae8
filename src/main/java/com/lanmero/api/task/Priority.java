package com.lanmero.api.task;

/**
 * Declaration order sets the ordinals. DEFAULT sits between the UI values and the BG values.
 */
public enum Priority {
	/**
	 * UI操作优先级,高
	 */
	UI_TOP,

	/**
	 * UI操作优先级,普通,默认
	 */
	UI_NORMAL,

	/**
	 * UI操作优先级,低于默认
	 */
	UI_LOW,

	/**
	 * 其他操作优先级,默认
	 */
	DEFAULT,

	/**
	 * 其他操作优先级,高
	 */
	BG_TOP,

	/**
	 * 其他操作优先级,普通
	 */
	BG_NORMAL,

	/**
	 * 其他操作优先级,低于默认
	 */
	BG_LOW

}
