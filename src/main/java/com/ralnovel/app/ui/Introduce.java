/*
 * Shows a three-page introduction pager the first time the screen opens, then moves on to the
 * login screen. Pressing the enter button on the last page stores the property "user.showintro" as
 * "1", starts Login and finishes this activity. On later launches, onCreate finds the stored flag
 * and runs the same listener at once, so the pager is never built.
 */
package com.ralnovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.IntroducePagerAdapter;
import com.ralnovel.app.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class Introduce extends BaseActivity {
	private List<View> listViews = null;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private LayoutInflater inflater = null;
	private IntroducePagerAdapter mPagerAdapter;
	private View intropager1;
	private View intropager2;
	private View intropager3;
	private ImageView mBtnEnter;
	private AppContext appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce);
		appContext=(AppContext)getApplication();
		// 引导页已看过时直接进入登录
		if ("1".equals(appContext.getProperty("user.showintro"))) {
			// The listener ignores its view argument, so passing null is fine here. The return
			// skips initView, so no pages are inflated.
			enterClickListener.onClick(null);
			return;
		}
		initView();
	}
	
	private void initView(){
		inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listViews=new ArrayList<View>();
		
		// Pages are inflated without a parent, and the order of the adds sets the order of the
		// pages in the pager.
		intropager1 = inflater.inflate(R.layout.intropager_01, null);
		listViews.add(intropager1);
		
		intropager2 = inflater.inflate(R.layout.intropager_02, null);
		listViews.add(intropager2);
		
		intropager3 = inflater.inflate(R.layout.intropager_03, null);
		listViews.add(intropager3);
		
		mPager = (ViewPager)findViewById(R.id.pager); 
		mPagerAdapter=new IntroducePagerAdapter(listViews);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0); 
		
		
		// The enter button is looked up in the third page's own view, because it lives in that
		// inflated layout and not in the activity's layout.
		mBtnEnter = (ImageView)intropager3.findViewById(R.id.button_enter);
		mBtnEnter.setOnClickListener(enterClickListener);
		
	}
	
	private View.OnClickListener enterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The flag is written before Login starts, so every later onCreate takes the skip
			// path.
			appContext.setProperty("user.showintro", "1");
			Intent intent=new Intent(Introduce.this,Login.class);
			startActivity(intent);
			// Finishing removes the introduction from the back stack, so pressing back from Login
			// does not return here.
			finish();
		}
	};

}
