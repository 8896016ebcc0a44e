/*
 * Supplies three summary pages. The TITLES array sets the page count, the tab labels and the
 * position handed to each fragment.
 */
package com.ralnovel.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralnovel.app.ui.AccountTileFragment;

/**
 * 账户概要分页适配器：0 今日(含昨日)，1 近7日，2 近30日
 */
public class AccountFragmentPagerAdapter extends FragmentPagerAdapter {
	private static final String[] TITLES = { "今日", "7日", "30日" };//分页标题

	public AccountFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// The pager calls this only when it has no fragment stored for the position. The position,
		// 0 to 2, also picks the period.
		return AccountTileFragment.newInstance(TITLES[position], position);
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
}
