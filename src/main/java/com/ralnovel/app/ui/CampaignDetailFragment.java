/*
 * Shows one advertising campaign in an Android fragment: its name, daily budget and on/off status,
 * today's and yesterday's impressions, clicks and cost, and a five-tab line chart of recent daily
 * report data. newInstance puts the campaign and a shared filter list into static fields before
 * the fragment is shown. onCreateView inflates the layout once, wires it and starts
 * CampaignDetailTask. Three AsyncTasks load the details, change the budget from a popup, and
 * toggle the status. They share this fragment's fields (errorMap, mCampaign, newbudget, newstatus)
 * and touch views only in onPreExecute and onPostExecute.
 */
package com.ralnovel.app.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;
import com.ralnovel.app.R;
import com.ralnovel.app.api.ApiClient;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.CampaignFilter;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.LineChartHelper;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDetailFragment extends BaseFragment {

	/**
	 * Holds the instance most recently built by newInstance; each call replaces it.
	 */
	private static CampaignDetailFragment mCampaignDetailFragment = null;
	/**
	 * Static, so every instance shares it; initView reads it, so newInstance must have set it
	 * before the view is created.
	 */
	private static Campaign mCampaign;
	/**
	 * Number of days shown on the chart and requested from the report download;
	 * renderCampaignChart spreads it over the x values ending at 6.
	 */
	private static int DATEAREA = AppConfig.CONF_CHART_DATEAREA;
	/**
	 * Java assigns the caller's list by reference, so the count changes UpdateCampaignStatusTask
	 * makes at indices 1 and 2 show up for anyone holding the same list.
	 */
	private static ArrayList<CampaignFilter> mCampaignFilterList = new ArrayList<CampaignFilter>();
	/**
	 * One double[] per chart tab, in tab order 0 to 4, filled by CampaignDetailTask and read by
	 * renderCampaignChart.
	 */
	private ArrayList<double[]> custCampaignRptAll;
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Set by showPopupWindow; set back to null when the popup is cancelled or a budget update
	 * succeeds, so later code checks it for null.
	 */
	private PopupWindow popupWindow;
	private User mLoginUser;
	private AppContext appContext;
	
	private Button mBack;
	private TextView mBarTitle;
	private ImageView mRefresh;
	private TextView mRefreshTime;
	private ProgressBar mLoading;
	
	/**
	 * Filled by CampaignDetailTask; onPostExecute reads the keys is_error, campaign_name, budget
	 * and status from it.
	 */
	private HashMap<String, Object> custCampaignInfoMap = new HashMap<String, Object>();
	private JSONArray custCampaignDetailRptJson;
	private JSONObject custCampaignDetailTodayRptJson;
	/**
	 * CampaignDetailTask stores a chart error under IGNORE_ERROR_CHART and its onPostExecute
	 * removes it; both update tasks clear the whole map before their request.
	 */
	private HashMap<String, String> errorMap = new HashMap<String, String>();
	/**
	 * Set from the is_error field of a budget or status update response.
	 */
	private Boolean isError;

	private TextView mCampaignName;
	private TextView mCampaignPrice;
	private TextView mTextCampaignEpx;
	private TextView mTextCampaignClick;
	private TextView mTextCampaignCost;
	private TextView mTextCampaignEpxY;
	private TextView mTextCampaignClickY;
	private TextView mTextCampaignCostY;
	private TextView mTextTitleCampaignEpx;
	private TextView mTextTitleCampaignClick;
	private TextView mTextTitleCampaignCost;
	private ImageView mButtonShowTable;
	
	private ImageView mCampaignEdit;
	
	private ImageView mCampaignStatusSwitch;
	private int intImageResource = 0;
	/**
	 * The status chosen on the switch click; UpdateCampaignStatusTask.onPostExecute reads it to
	 * decide which way to flip the UI and counts.
	 */
	private String newstatus;
	private String strErrorMsg;

	private RadioButton[] mNavButtons;
	private RadioButton mChart1;
	private RadioButton mChart2;
	private RadioButton mChart3;
	private RadioButton mChart4;
	private RadioButton mChart5;

	/**
	 * Size of mNavButtons and the number of chart tabs; also the number of report series
	 * renderCampaignChart expects.
	 */
	private int mNavViewCount = 5;
	/**
	 * Index of the tab that is checked now; setCurPoint unchecks this one before checking another.
	 */
	private int mCurNavSel = 0;

	private LinearLayout mChartLayout;
	private View mChartloadingView;
	
	/**
	 * Kept across onCreateView calls, so returning to this fragment reuses the wired views rather
	 * than inflating them again.
	 */
	private View contentView;
	private String user_name;
	private String access_token;
	/**
	 * Last budget sent from the popup, kept so UpdateCampaignBudgetTask.onPostExecute can show it
	 * once the server accepts it.
	 */
	private double newbudget;
	
	/**
	 * Must be used to create the fragment, because the campaign and the filter list reach it only
	 * through these static fields.
	 */
	public static CampaignDetailFragment newInstance(Campaign campaign,ArrayList<CampaignFilter> campaignFilterList) {
		mCampaignDetailFragment = new CampaignDetailFragment();
		mCampaign = campaign;
		mCampaignFilterList = campaignFilterList;
		return mCampaignDetailFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getActivity().getApplication();
        mLoginUser = appContext.getLoginUser();
        // Service accounts use their sub-user name for the download calls; other users use their
        // own user name.
        user_name = mLoginUser.getIsService() ? mLoginUser.getSubUserName() : mLoginUser.getUserName();
        access_token = mLoginUser.getAccessToken();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Wiring and the first data load happen only on the call that inflates the view, and only
		// while the network is connected; later calls return the cached view as it is.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_campaigndetail, container, false);
			if(appContext.isNetworkConnected()){
				mChartLayout = (LinearLayout)contentView.findViewById(R.id.chartcontent);
				// Inflated once and reused as the placeholder put into the chart area during every
				// load.
				mChartloadingView = inflater.inflate(R.layout.loadingdialog, container, false);
				initChartNavBar(contentView);	
				initView(contentView, inflater);
			}
		}
 		// 缓存的contentView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个contentview已经有parent的错误。
		ViewGroup	parent = (ViewGroup) contentView.getParent();
		if(parent != null) {
			 parent.removeView(contentView); 
		}
		return contentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking; onPageStart here is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_CAMPAIGNDETAIL); //统计页面
		MobclickAgent.onResume(appContext);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_CAMPAIGNDETAIL); //统计页面
	    MobclickAgent.onPause(appContext);
	}
	
	private void initView(final View v,final LayoutInflater inflater) {
		mBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.global_title_campaign));
		mBack = (Button) v.findViewById(R.id.button_back);
		mBack.setOnClickListener(fragmentBackClickListener);

		mRefreshTime = (TextView) v.findViewById(R.id.refreshtime);
		// Stores the refresh time under slot 3, the same slot read back right after this and again
		// in CampaignDetailTask.
		appContext.saveLastRefreshTime(3);
		mRefreshTime.setText(getString(R.string.global_refresh_tips)+ appContext.getLastRefreshTime(3));

		mRefresh = (ImageView) v.findViewById(R.id.refresh);
		mLoading = (ProgressBar)v.findViewById(R.id.loading);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!appContext.isNetworkConnected()){
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				}else {
					MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMPDETAIL_REFRESH);
					CampaignDetailTask mCampaignDetailTask = new CampaignDetailTask();
					mCampaignDetailTask.execute();
					// Tags the progress bar with the kind of load that started, refresh here and
					// initial page load in initView.
					mLoading.setTag(CommonHelper.OPTYPE_REFRESH_PAGE);
				}
			}
		});
		
		mCampaignName = (TextView) v.findViewById(R.id.campaign_title);
		mCampaignPrice = (TextView) v.findViewById(R.id.campaign_price);
		mCampaignStatusSwitch = (ImageView) v.findViewById(R.id.edit_status);
		mCampaignName.setText(mCampaign.getCampaign_name());
		// A budget of 0 is shown as unlimited. The budget string must parse as a number, or
		// parseDouble throws.
		if(Double.parseDouble(mCampaign.getBudget())==0){
			mCampaignPrice.setText("每日预算：<不限定>");
	    }else{
			mCampaignPrice.setText("每日预算："+ mCampaign.getBudget()+"元");
	    }
		// Any status other than "enable" is shown as off and stored back into the campaign as
		// "pause".
		if(mCampaign.getStatus().equals("enable")){
			mCampaignStatusSwitch.setImageResource(R.drawable.btn_switch_open);
			intImageResource = R.drawable.btn_switch_open;
			mCampaign.setStatus("enable");
		}else {
			mCampaignStatusSwitch.setImageResource(R.drawable.btn_switch_close);
			intImageResource = R.drawable.btn_switch_close;
			mCampaign.setStatus("pause");
		}
		
		// 推广组列表
		v.findViewById(R.id.campaign_adgroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent groupIntent = new Intent(appContext, CampaignAdGroupActivity.class);
				// The campaign goes to the ad group screen under the key "camopaign", which the
				// receiving activity must read with the same string.
				groupIntent.putExtra("camopaign", mCampaign);
				startActivity(groupIntent);
			}
		});
		mCampaignEdit = (ImageView) v.findViewById(R.id.campaign_edit);
		mCampaignEdit.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				showPopupWindow(v,inflater);
			  }
		});
		
		mTextTitleCampaignEpx = (TextView) contentView.findViewById(R.id.title_campaign_epx);
		mTextTitleCampaignClick =  (TextView) contentView.findViewById(R.id.title_campaign_click);
		mTextTitleCampaignCost =  (TextView) contentView.findViewById(R.id.title_campaign_cost);
		
		mTextCampaignEpx = (TextView) v.findViewById(R.id.txt_campaign_epx);
		mTextCampaignClick = (TextView) v.findViewById(R.id.txt_campaign_click);
		mTextCampaignCost = (TextView) v.findViewById(R.id.txt_campaign_cost);
		mTextCampaignEpxY = (TextView) contentView.findViewById(R.id.txt_campaigny_epx);
		mTextCampaignClickY = (TextView) contentView.findViewById(R.id.txt_campaigny_click);
		mTextCampaignCostY = (TextView) contentView.findViewById(R.id.txt_campaigny_cost);
		
		// Yesterday's figures come from the campaign passed to newInstance, not from the download;
		// CampaignDetailTask also uses them as the baseline for today's comparison.
		mTextCampaignEpxY.setText("昨日:"+mCampaign.getImpression());
		mTextCampaignClickY.setText("昨日:"+mCampaign.getClick());
		mTextCampaignCostY.setText("昨日:"+mCampaign.getCost());
		
		mButtonShowTable = (ImageView) v.findViewById(R.id.showtable);
		// Stays hidden until a successful detail load makes it visible and gives it its click
		// listener.
		mButtonShowTable.setVisibility(View.INVISIBLE);
		
		mCampaignStatusSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!appContext.isNetworkConnected()){
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				}else {
					// Asks for the opposite of the current status. The switch image does not
					// change here; it changes only when the server confirms, in
					// UpdateCampaignStatusTask.
					if(mCampaign.getStatus().equals("enable")) {
						newstatus = "pause";
					}else {
						newstatus = "enable";
					}
					MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMPDETAIL_STATUS);
					UpdateCampaignStatusTask mUpdateCampaignStatusTask = new UpdateCampaignStatusTask();
					mUpdateCampaignStatusTask.execute(newstatus);
				}
				
			}
		});
		
		// First data load for the page; the refresh button runs the same task again.
		CampaignDetailTask mCampaignDetailTask = new CampaignDetailTask();
		mCampaignDetailTask.execute();
		mLoading.setTag(CommonHelper.OPTYPE_INIT_PAGE);
	 }	
	
	/* 修改每日预算窗口 */
	@SuppressWarnings("deprecation")
	public void showPopupWindow(View parent,LayoutInflater inflater) {
	  //获取自定义布局文件的视图
	  View layout = inflater.inflate(R.layout.popup_update_cambudget_dialog, null);
	  // Full-screen popup with focus, so the budget field can take keyboard input.
	  popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
	  //设置背景图片
	  popupWindow.setBackgroundDrawable(new BitmapDrawable());
	  //在屏幕中央显示窗口
	  popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	  //设置可获得焦点
	  popupWindow.setFocusable(true);
	  //设置PopupWindow可触摸
	  popupWindow.setTouchable(true);
	  //设置非PopupWindow区域可触摸
	  popupWindow.setOutsideTouchable(true);
	  //设置popupwindow背景色
	  ColorDrawable cdw = new ColorDrawable(0xb0000000);
	  // Replaces the BitmapDrawable set above with a semi-transparent black that dims the screen
	  // behind the dialog.
	  popupWindow.setBackgroundDrawable(cdw);
	  //刷新状态
	  popupWindow.update();
	  //初始化控件
	  Button btnOk = (Button) layout.findViewById(R.id.update_id_ok);
	  Button btnCancel = (Button) layout.findViewById(R.id.update_id_cancel);
	  final EditText editBudget = (EditText) layout.findViewById(R.id.edit_budget);
	  // The cast truncates the stored budget for the edit box, so "150.5" is shown as 150.
	  final int cbudget= (int) Double.parseDouble(mCampaign.getBudget());
	  editBudget.setText(String.valueOf(cbudget));
	  editBudget.requestFocus();
	  editBudget.setSelection(editBudget.getText().length());
	 
	  //取消按钮击事件 
	  btnCancel.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Nulling the field tells UpdateCampaignBudgetTask that there is no popup left to
			  // dismiss.
			  popupWindow.dismiss();
			  popupWindow = null;
		  }
		});
		  
	  //确认按钮击事件
	  btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
		              {
						if(!appContext.isNetworkConnected()){
							UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
						}else {
							String inputbudget = editBudget.getText().toString();
							// Blank input is rejected before parsing.
							if(inputbudget.trim().equals("")){
								UIHelper.ToastMessage(appContext, "请输入预算");
							}else {
								newbudget = Double.parseDouble(editBudget.getText().toString()); 
							    // Accepts 0 (unlimited) or any value from 10 to 1,000,000
							    // inclusive; for example 5 and 1000000.5 are rejected, while 0, 10
							    // and 1000000 pass.
							    if(newbudget < 0 || (newbudget > 0 && newbudget < 10) || (newbudget > 1000000)){
							    	UIHelper.ToastMessage(appContext, getActivity().getString(R.string.frame_mine_budget_hintc));
							    }else {
							    	MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMPDETAIL_BUDGET);
							    	UpdateCampaignBudgetTask mUpdateCampaignBudgetTask = new UpdateCampaignBudgetTask();
									// The value is also kept in newbudget, because onPostExecute
									// needs it and gets only the server response.
									mUpdateCampaignBudgetTask.execute(newbudget);
							    }
							}
						}
		              }
		});
	 }
	
	private void initChartNavBar(View v){
		mChart1 = (RadioButton) v.findViewById(R.id.schart1);
		mChart2 = (RadioButton) v.findViewById(R.id.schart2);
		mChart3 = (RadioButton) v.findViewById(R.id.schart3);
		mChart4 = (RadioButton) v.findViewById(R.id.schart4);
		mChart5 = (RadioButton) v.findViewById(R.id.schart5);
		
		// Index i holds tab schart(i+1); the same index picks the series in rptall and the unit
		// label in renderCampaignChart.
		mNavButtons = new RadioButton[mNavViewCount];
		mNavButtons[0] = mChart1;
		mNavButtons[1] = mChart2;
		mNavButtons[2] = mChart3;
		mNavButtons[3] = mChart4;
		mNavButtons[4] = mChart5;
		// Checks the first tab so the buttons match mCurNavSel's starting value of 0.
		mNavButtons[0].setChecked(true);
	}
	
	private View.OnClickListener fragmentBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFragmentManager().popBackStack();
		}
	};

	/**
	 * @Title: renderCampaignChart
	 * @Description: 画出预定义的5个Tab行走势图统计趋势
	 * @param rptall  各Tab的报表数据
	 * @return: void
	 */
	private void renderCampaignChart(final ArrayList<double[]> rptall) {
		// A one-element array, so the click listeners below can change the unit label through a
		// final reference.
		final String[] titles = new String[] { "" };
		final List<double[]> x = new ArrayList<double[]>();
		final List<double[]> values = new ArrayList<double[]>();
		if (rptall != null) {
			// 构造横轴的日期序列
			x.clear();
			for (int i = 0; i < titles.length; i++) {
				// x values run from 7-DATEAREA to 6, stored from index 0; with DATEAREA 7, j=0
				// lands at index 0 and j=6 at index 6, and with DATEAREA 5 the values are 2 to 6.
				double[] xvalues = new double[DATEAREA];
				for (int j = 7-DATEAREA; j <= 6; j++) {
					xvalues[DATEAREA+j-7] = j;
				}
				x.add(xvalues);
			}
			
			// Listeners are set again on each render and capture this call's rptall, so after a
			// refresh the tabs draw the new data; setting them clickable again undoes
			// setAllNavPoint(false).
			for (int t=0;t<mNavViewCount;t++){
				mNavButtons[t].setTag(t);
				mNavButtons[t].setClickable(true);
				mNavButtons[t].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = (Integer) v.getTag();
						// Tab 2 is labelled in percent and tab 3 in yuan; the other tabs have no
						// unit label.
						switch (i) {
						case 0:
							titles[0] = "";
							break;
						case 1:
							titles[0] = "";
							break;
						case 2:
							titles[0] = "单位:%";
							break;
						case 3:
							titles[0] = "单位:元";
							break;
						case 4:
							titles[0] = "";
							break;
						default:
							break;
						}
						// Needs rptall to hold at least five series, one per tab.
						double[] identifyvalue = rptall.get(i);
						values.clear();
						values.add(identifyvalue);
						LineChartHelper.createChartView(appContext,mChartLayout, titles, x, values, DATEAREA,i);
						setCurPoint(i);
					}
				});
			}
			final double[] impressions = rptall.get(0);
			values.clear();
			values.add(impressions);
			// The first tab, index 0, is drawn when the data arrives, and its button is checked again
			// in case another tab was chosen before a refresh.
			LineChartHelper.createChartView(appContext, mChartLayout, titles,	x, values, DATEAREA, 0);
			setCurPoint(0);
		}else {
			UIHelper.ToastMessage(appContext, "报表加载失败，请刷新重新加载");
		}
	}
	
	private void setCurPoint(int index) {
		// Out-of-range indices and the tab already checked are ignored; for example,
		// setCurPoint(0) while tab 0 is checked does nothing.
		if (index < 0 || index > mNavViewCount - 1 || mCurNavSel == index)
			return;
		mNavButtons[mCurNavSel].setChecked(false);
		mNavButtons[index].setChecked(true);
		mCurNavSel = index;
	}
	
	/**
	 * CampaignDetailTask uses this to disable the tabs while loading; renderCampaignChart makes
	 * them clickable again only when data arrives.
	 */
	private void setAllNavPoint(Boolean clickable) {
		for (int i=0;i<mNavViewCount;i++){
			mNavButtons[i].setClickable(clickable);
		}
	}
	
	/**
	 * @Description: 异步任务:加载推广活动详细
	 */
	public class CampaignDetailTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads the campaign info, the daily report series and today's totals in the background,
		 * then updates the header texts and redraws the chart.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			setAllNavPoint(false);
			// Clears the old chart and puts the shared loading view in its place until
			// onPostExecute.
			mChartLayout.removeAllViews();
			mChartLayout.addView(mChartloadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The info download sits outside the try, so a failure in the report steps below does
			// not stop the header from updating.
			custCampaignInfoMap = CommonHelper.downloadCampaignInfo(	appContext,user_name, mLoginUser.getAccessToken(),Long.parseLong(mCampaign.getCampaign_id()));
			try {
				// If any step in this block throws, the steps after it are skipped and the fields
				// they fill keep their earlier values; the error mark in errorMap stops the old
				// series from being drawn.
				custCampaignDetailRptJson = CommonHelper.downloadCampaignCustRpt(appContext,user_name, mLoginUser.getAccessToken(), Long.parseLong(mCampaign.getCampaign_id()), DATEAREA);
				custCampaignRptAll = CommonHelper.parseCampaignCustRpt(custCampaignDetailRptJson);
				// Saves the series under STATIC_CAMPAIGN_RPT_KEY; the table button passes that key
				// to ChartTableView.
				appContext.saveObject(custCampaignRptAll, UIHelper.STATIC_CAMPAIGN_RPT_KEY);
				custCampaignDetailTodayRptJson = CommonHelper.downloadCampaignCustTodayRpt(appContext,user_name, mLoginUser.getAccessToken(), Long.parseLong(mCampaign.getCampaign_id()),0);
			     } catch (Exception e) {
				errorMap.put(CommonHelper.IGNORE_ERROR_CHART, "账户报表数据解析错误");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);
			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			mChartLayout.removeAllViews();
			// is_error arrives as an object and is read through its string form; the header is
			// updated only when it parses as false.
			if (!Boolean.parseBoolean(custCampaignInfoMap.get("is_error").toString())) {
				String newcampaignname = custCampaignInfoMap.get("campaign_name").toString();
				String newcampaignbudget = custCampaignInfoMap.get("budget").toString();
				String newcampaignstatus = custCampaignInfoMap.get("status").toString();
				mCampaignName.setText(newcampaignname);
				if(Double.parseDouble(newcampaignbudget)==0){
					mCampaignPrice.setText("每日预算：<不限定>");
			    }else{
			    	mCampaignPrice.setText("每日预算：" + newcampaignbudget+"元");
			    }
				if (newcampaignstatus.equals("enable")) {
					mCampaignStatusSwitch.setImageResource(R.drawable.btn_switch_open);
					intImageResource = R.drawable.btn_switch_open;
					mCampaign.setStatus("enable");
				} else {
					mCampaignStatusSwitch.setImageResource(R.drawable.btn_switch_close);
					intImageResource = R.drawable.btn_switch_close;
					mCampaign.setStatus("pause");
				}
				appContext.saveLastRefreshTime(3);
				// Guards getString, which needs the fragment to still be attached when the task
				// finishes.
				if(isAdded())
				  mRefreshTime.setText(getString(R.string.global_refresh_tips)	+ appContext.getLastRefreshTime(3));
				
				if (custCampaignDetailTodayRptJson != null) {
					try {
						String today_exp = custCampaignDetailTodayRptJson.getString("impression");
						String today_click = custCampaignDetailTodayRptJson.getString("click");
						String today_cost = custCampaignDetailTodayRptJson.getString("cost");
						mTextCampaignEpx.setText(today_exp);
						mTextCampaignClick.setText(today_click);
						mTextCampaignCost.setText(today_cost);
						// Compares each of today's totals with yesterday's from mCampaign; the tip
						// from setOrderTips is added to each title label as HTML.
						String order_exp = UIHelper.setOrderTips(Double.valueOf(today_exp), Double.valueOf(mCampaign.getImpression()));
						String order_click = UIHelper.setOrderTips(Double.valueOf(today_click), Double.valueOf(mCampaign.getClick()));
						String order_cost = UIHelper.setOrderTips(Double.valueOf(today_cost), Double.valueOf(mCampaign.getCost()));
						
						mTextTitleCampaignEpx.setText(Html.fromHtml(appContext.getString(R.string.frame_account_epx) + order_exp));
						mTextTitleCampaignClick.setText(Html.fromHtml(appContext.getString(R.string.frame_account_click) + order_click));
						mTextTitleCampaignCost.setText(Html.fromHtml(appContext.getString(R.string.frame_account_pay) + order_cost));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					UIHelper.ToastMessage(appContext, "今日展现消费点击数据获取失败");
				}
				mButtonShowTable.setVisibility(View.VISIBLE);
				mButtonShowTable.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMP_REPORTLIST);
						Intent tableIntent = new Intent(appContext,ChartTableView.class);
						Bundle b = new Bundle();
						b.putString("key", UIHelper.STATIC_CAMPAIGN_RPT_KEY);
						tableIntent.putExtras(b);
						startActivity(tableIntent);
					}
				});
			}
			// 报表加载失败时提示失败，不把旧报表当作新的画出
			renderCampaignChart(errorMap.remove(CommonHelper.IGNORE_ERROR_CHART) == null ? custCampaignRptAll : null);
	   }
   }
	
	/**
	 * @Description: 异步任务:更新推广活动预算
	 */
	public class UpdateCampaignBudgetTask extends	AsyncTask<Double, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Double... params) {
			JSONObject updateObject = null;
			// errorMap is shared with CampaignDetailTask; clearing it here also drops any pending
			// chart error.
			errorMap.clear();
			try {
				updateObject = ApiClient.updateCampaignBudget(appContext,mLoginUser.getAccessToken(), Long.parseLong(mCampaign.getCampaign_id()),params[0]);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return updateObject;
		}

		@Override
		protected void onPostExecute(JSONObject results) {
			super.onPostExecute(results);
			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			// 请求失败(网络或服务出错)时没有应答
			if (results == null) {
				UIHelper.ToastMessage(appContext, appContext.getString(R.string.global_error_system));
				return;
			}
			try {
				isError = results.getBoolean("is_error");
				strErrorMsg = results.getString("error_msg");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (!isError) {
				// The budget is stored through String.valueOf(double), so 150 becomes "150.0" and
				// is shown as "每日预算：150.0元".
				mCampaign.setBudget(String.valueOf(newbudget));
				if(newbudget==0){
					mCampaignPrice.setText("每日预算：<不限定>");
			    }else{
			    	mCampaignPrice.setText("每日预算：" + newbudget+"元");
			    }
				// The popup closes only on success; on failure it stays open so the budget can be
				// changed and sent again. It may have been cancelled while the request ran.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				UIHelper.ToastMessage(appContext, "预算更新成功");
			}else {
				UIHelper.ToastMessage(appContext, strErrorMsg);
			}
		}

	}
	
	/**
	 * @Description: 异步任务:更新推广活动状态
	 */
	public class UpdateCampaignStatusTask extends	AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject updateObject = null;
			errorMap.clear();
			try {
				updateObject = ApiClient.updateCampaignStatus(appContext,mLoginUser.getAccessToken(), Long.parseLong(mCampaign.getCampaign_id()),params[0]);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return updateObject;
		}

		@Override
		protected void onPostExecute(JSONObject results) {
			super.onPostExecute(results);
			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			// 请求失败(网络或服务出错)时没有应答
			if (results == null) {
				UIHelper.ToastMessage(appContext, appContext.getString(R.string.global_error_system));
				return;
			}
			try {
				isError = results.getBoolean("is_error");
				strErrorMsg = results.getString("error_msg");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (!isError) {
				 // Enabling adds one to the count at index 1 and takes one from index 2, so counts
				 // of 3 and 5 become 4 and 4; pausing does the reverse.
				 if(newstatus.equals("enable")){   //状态切换
					 	mCampaignStatusSwitch.setImageResource(R.drawable.btn_switch_open);
						intImageResource = R.drawable.btn_switch_open;
						mCampaign.setStatus("enable");
						CampaignFilter camfilter_02 = mCampaignFilterList.get(1);
						camfilter_02.setCamcount(camfilter_02.getCamcount()+1);
						CampaignFilter camfilter_03 = mCampaignFilterList.get(2);
						camfilter_03.setCamcount(camfilter_03.getCamcount()-1);
				 }else{
					    mCampaignStatusSwitch.setImageResource(R.drawable.btn_switch_close);
						intImageResource = R.drawable.btn_switch_close;
						mCampaign.setStatus("pause");
						CampaignFilter camfilter_02 = mCampaignFilterList.get(1);
						camfilter_02.setCamcount(camfilter_02.getCamcount()-1);
						CampaignFilter camfilter_03 = mCampaignFilterList.get(2);
						camfilter_03.setCamcount(camfilter_03.getCamcount()+1);
				  }
				 UIHelper.ToastMessage(appContext, "状态更新成功");
			}else {
				UIHelper.ToastMessage(appContext, strErrorMsg);
			}
		}

	}
	
}
