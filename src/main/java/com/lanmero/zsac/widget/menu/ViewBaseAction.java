package com.lanmero.zsac.widget.menu;

/**
 * ViewBase，view基类
 */
public interface ViewBaseAction {
	
	/**
	 * 显示视图
	 */
	public void show();
	
	/**
	 * 隐藏视图
	 */
	public void hide();
	

}
