/*
 * Lets an indicator attach to a ViewPager and pass page events on to one extra listener.
 */
package com.ralnovel.app.widget;

import android.support.v4.view.ViewPager;

/**
 * 分页指示器：跟随ViewPager显示当前页
 */
public interface PageIndicator {
	void setViewPager(ViewPager view);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
