package com.lanmero.zsac.widget.i;

import android.support.v4.view.ViewPager;

/**
 * Extends ViewPager.OnPageChangeListener, so every indicator also receives the pager's page
 * scroll, selection and scroll-state callbacks.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener{

    /**
     *绑定ViewPager
     */
    void setViewPager(ViewPager view);

    /**
     * Bind ViewPager，当PageView 数量变化或ViewPager适配器数据更新时，可使用该方法来刷新
     * @param view
     * @param initialPosition      初始显示的索引
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * 设置索引改变监听器
     * @param listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);


    /**
     * Notify the indicator that the fragment list has changed. 
     */
    void notifyDataSetChanged();

    /**
     * 设置当前位置
     * @param item
     */
    void setCurrentItem(int item);
}
