/*
 * Pages through a fixed list of prebuilt views, attaching a view when the pager needs it and
 * detaching it when it leaves range.
 */
package com.ralnovel.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页ViewPager适配器
 */
public class IntroducePagerAdapter extends PagerAdapter {
	private List<View> listViews;//引导页视图集合

	public IntroducePagerAdapter(List<View> listViews) {
		this.listViews = listViews;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = listViews.get(position);
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The same View is added again if its page returns. It has to be detached here, because
		// addView throws for a view that still has a parent.
		container.removeView((View) object);
	}
}
