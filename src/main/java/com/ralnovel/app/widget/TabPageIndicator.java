/*
 * Builds a row of equal-width text tabs from a ViewPager's adapter and keeps the selected tab in
 * step with the pager. It takes over the pager's page listener, highlights the tab on each
 * selection, and forwards every page event to the listener given through setOnPageChangeListener.
 * Clicking a tab switches pages through the stored pager.
 */
package com.ralnovel.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标签式分页指示器：每页一个标签，标题取自适配器的getPageTitle，点击标签切换到该页
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator, ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any page listener already set on the pager, so other code must listen through
		// setOnPageChangeListener here instead.
		view.setOnPageChangeListener(this);
		// 按页重建标签
		removeAllViews();
		PagerAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 12, 0, 12);
			tab.setTag(i);
			tab.setOnClickListener(tabClickListener);
			// Width 0 with weight 1 splits the row equally. For example, three tabs in a 360 px
			// row get 120 px each.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// The adapter must be set on the pager before this call. The current page is marked
		// straight away because no selection event fires for it.
		setCurrentItem(view.getCurrentItem());
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mViewPager.setCurrentItem((Integer) v.getTag());
		}
	};

	// 标记当前标签
	private void setCurrentItem(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? Color.rgb(0x1E, 0x6F, 0xD9) : Color.DKGRAY);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
