/*
 * Shows one ad group of a campaign passed in the launching Intent, draws a line chart of its
 * recent report, and lets the user change the group's default price or switch its online status.
 * onCreate reads both extras and wires the five chart buttons, then initCampaignGroupInfo fills
 * the header and starts CampaignGroupDetailTask. That task downloads the report off the UI thread
 * and passes it through appContext's object store under "custcampaigngrouprpt"; its onPostExecute
 * reads it back, renders the chart and shows the price. CampaignGroupDetailUpdateTask sends either
 * the typed price or the flipped status and, when it gets back an empty message, updates
 * mCampaignAdGroup and the views to match.
 */
package com.ralnovel.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.api.ApiClient;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.CampaignAdGroup;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.LineChartHelper;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignAdGroupDetailActivity extends BaseActivity {
	/**
	 * Area codes passed as the only argument to CampaignGroupDetailUpdateTask.execute: the budget
	 * code sends the price typed into mEditCampaignAdGroupPrice, the status code sends the
	 * opposite of the group's current status.
	 */
	public final static int UPDATE_AREA_BUDGET = 1;
	public final static int UPDATE_AREA_STATUS = 2;
	/**
	 * Number of report days charted; renderCampaignAdGroupDetailChart builds exactly this many x
	 * points.
	 */
	private static int DATEAREA = AppConfig.CONF_CHART_DATEAREA;
	private User mLoginUser;
	/**
	 * Static, so every instance shares these two fields and each onCreate overwrites them with its
	 * own Intent extras.
	 */
	private static Campaign mCampaign;
	private static CampaignAdGroup mCampaignAdGroup;
	private LinearLayout mCampaignGroupChartLayout;
	private View mChartloadingView;

	private TextView mCampaignTitle;
	private ImageView mCampaignAdGroupAvatar;
	private TextView mCampaignAdGroupTitle;
	private TextView mCampaignAdGroupPrice;
	private TextView mCampaignAdGroupStatus;
	private ImageView mCampaignAdGroupStatusSwitch;
	private EditText mEditCampaignAdGroupPrice;
	private Button mEditCampaignAdGroupDetailButton;
	private ImageView mCampaignAdGroupEdit;
	private LinearLayout ll_edit_panel;

	/**
	 * Report series read back from appContext; entry i is drawn by chart button i, so the list
	 * needs entries 0 to 4.
	 */
	private ArrayList<double[]> custCampaignAdGroupRptAll;
	/**
	 * Raw text from the price box, in yuan; set by the click handler before the update task starts
	 * and read again by its doInBackground and onPostExecute.
	 */
	private String newprice;

	private TextView mBarTitle;
	private Button mBack;

	private RadioButton mChart1;
	private RadioButton mChart2;
	private RadioButton mChart3;
	private RadioButton mChart4;
	private RadioButton mChart5;
	private ImageView mRefresh;
	private TextView mRefreshTime;
	private ProgressBar mLoading;
	private AppContext appContext;
	private String startdate;
	private String enddate;
	// 图片缓存技术
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private CampaignGroupDetailUpdateTask mCampaignAdGroupDetailUpdateTask;
	// 忽略的错误集合
	private HashMap<String, String> ignoreErrorMap = new HashMap<String, String>();
	private RadioButton[] mNavButtons;
	private int mNavViewCount = 5;
	/**
	 * Index of the checked chart button, kept in step by setCurPoint.
	 */
	private int mCurNavSel = 0;
	private int intImageResource=0;
	
	private JSONArray custCampaignAdGroupRptJson;
	private JSONArray custCampaignAdGroupEffectJson;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_groupdetail);
		appContext = (AppContext) getApplication();
		// Both extras are required: getExtras() is used without a null check, and
		// initCampaignGroupInfo dereferences both objects.
		mCampaign = (Campaign) getIntent().getExtras().getSerializable(
				"camopaign");
		mCampaignAdGroup = (CampaignAdGroup) getIntent().getExtras()
				.getSerializable("campaigngroup");
		mLoginUser = appContext.getLoginUser();

		// load surfaces
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCampaignGroupChartLayout = (LinearLayout) this
				.findViewById(R.id.chartcontent);
		// Inflated once with no parent and reused by every CampaignGroupDetailTask as the
		// placeholder in the chart area.
		mChartloadingView = inflater.inflate(R.layout.loadingdialog, null);
		// Must run before initCampaignGroupInfo, because the task started there calls
		// setAllNavPoint from onPreExecute, which runs synchronously inside execute().
		initChartNavBar();
		initCampaignGroupInfo();

	}
	
	private void initCampaignGroupInfo(){
		mBarTitle = (TextView) findViewById(R.id.actionbar_title);
		mBarTitle.setText(this.getString(R.string.global_title_campaigngroup));
		mBack = (Button) findViewById(R.id.button_back);
		mBack.setOnClickListener(UIHelper.finish(this));
		
		mRefreshTime = (TextView) findViewById(R.id.refreshtime);
		// The time is stored before it is read, so the label shows the time of this screen's
		// opening.
		appContext.saveLastRefreshTime(5);
		mRefreshTime.setText(this.getString(R.string.global_refresh_tips)
				+ appContext.getLastRefreshTime(5));
		mRefresh = (ImageView) this.findViewById(R.id.refresh);
		mLoading = (ProgressBar) this.findViewById(R.id.loading);

		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new load; onPreExecute hides mRefresh, so it cannot be tapped
				// again until onPostExecute shows it.
				CampaignGroupDetailTask mCampaignGroupDetailTask = new CampaignGroupDetailTask();
				mCampaignGroupDetailTask.execute();
				mLoading.setTag(CommonHelper.OPTYPE_REFRESH_PAGE);

			}
		});

		mCampaignTitle = (TextView) this.findViewById(R.id.campaign_title);
		mCampaignAdGroupAvatar = (ImageView) this
				.findViewById(R.id.campaigngroup_listitem_face);
		
		mCampaignAdGroupTitle = (TextView) this
				.findViewById(R.id.campaigngroup_item_title);
		
		mCampaignAdGroupPrice = (TextView) this
				.findViewById(R.id.campaigngroup_item_price);
		
		mCampaignAdGroupStatus = (TextView) this
				.findViewById(R.id.campaigngroup_item_status);
		
		mCampaignAdGroupStatusSwitch = (ImageView) this
				.findViewById(R.id.edit_status);
		mEditCampaignAdGroupPrice = (EditText) this
				.findViewById(R.id.edit_price);
		mEditCampaignAdGroupDetailButton = (Button) this
				.findViewById(R.id.edit_button);
		
		String avatar = mCampaignAdGroup.getAdgroup_avatar();
		if (avatar != null && !avatar.equals("")) {
			imageLoader.displayImage(avatar, mCampaignAdGroupAvatar);
		}
		mCampaignTitle.setText(mCampaign.getCampaign_name());
		mCampaignAdGroupTitle.setText(mCampaignAdGroup.getAdgroup_title());
		// Any status other than the offline constant, compared ignoring case, counts as online;
		// the status must not be null.
		boolean online = !mCampaignAdGroup.getOnline_status().equalsIgnoreCase(CampaignAdGroup.CAMPAIGNGROUP_STATUS_OFFLINE);
		mCampaignAdGroupStatusSwitch.setImageResource(online ? R.drawable.btn_switch_open : R.drawable.btn_switch_close);
		mCampaignAdGroupStatus.setText(online ? "推广中" : "暂停");
		mCampaignAdGroupStatus.setTextColor(online ? Color.GRAY : Color.RED);
		mCampaignAdGroupEdit = (ImageView) this
				.findViewById(R.id.campaigngroup_item_edit);
		
		mCampaignAdGroupEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is looked up on the first tap and kept in the field; until then
				// ll_edit_panel is null, which is why the update task checks it before hiding it.
				ll_edit_panel = (LinearLayout) findViewById(R.id.editpanel);
				if (ll_edit_panel.isShown()) {
					ll_edit_panel.setVisibility(View.GONE);
				} else {
					ll_edit_panel.setVisibility(View.VISIBLE);
				}
			}
		});

		mCampaignAdGroupStatusSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch image is not changed here; it only flips in the task's onPostExecute
				// after the server reports success.
				mCampaignAdGroupDetailUpdateTask = new CampaignGroupDetailUpdateTask();
				mCampaignAdGroupDetailUpdateTask
						.execute(UPDATE_AREA_STATUS);

			}
		});

		mEditCampaignAdGroupDetailButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newprice = mEditCampaignAdGroupPrice
								.getText().toString();
						// 出价按分比较，读不出数的输入(如单独的小数点)按0分
						if (newprice.equals("")) {
							UIHelper.ToastMessage(appContext, "请输入默认出价");
						} else if (Double.parseDouble(StringUtils.toPriceString(newprice, 0.01)) < 5) {
							UIHelper.ToastMessage(appContext, "日限额不能低于5分");
						} else {
							mCampaignAdGroupDetailUpdateTask = new CampaignGroupDetailUpdateTask();
							mCampaignAdGroupDetailUpdateTask
									.execute(UPDATE_AREA_BUDGET);
						}
					}

				});
		
		CampaignGroupDetailTask mCampaignGroupDetailTask = new CampaignGroupDetailTask();
		mCampaignGroupDetailTask.execute();
		mLoading.setTag(CommonHelper.OPTYPE_INIT_PAGE);
	}

	private void initChartNavBar() {
		mChart1 = (RadioButton) findViewById(R.id.schart1);
		mChart2 = (RadioButton) findViewById(R.id.schart2);
		mChart3 = (RadioButton) findViewById(R.id.schart3);
		mChart4 = (RadioButton) findViewById(R.id.schart4);
		mChart5 = (RadioButton) findViewById(R.id.schart5);

		mNavButtons = new RadioButton[mNavViewCount];
		mNavButtons[0] = mChart1;
		mNavButtons[1] = mChart2;
		mNavButtons[2] = mChart3;
		mNavButtons[3] = mChart4;
		mNavButtons[4] = mChart5;
		mNavButtons[0].setChecked(true);
	}

	private void setCurPoint(int index) {
		// Out-of-range indexes and the already selected button are ignored, so mCurNavSel always
		// names a valid checked button.
		if (index < 0 || index > mNavViewCount - 1 || mCurNavSel == index) {
			return;
		}
		mNavButtons[mCurNavSel].setChecked(false);
		mNavButtons[index].setChecked(true);

		mCurNavSel = index;
	}
	/**
	 * Disabled while loading; the setOnClickListener calls in renderCampaignAdGroupDetailChart
	 * make the buttons clickable again, so after a failed load they stay disabled until the next
	 * refresh.
	 */
	private void setAllNavPoint(Boolean clickable) {
		for (int i = 0; i < mNavViewCount; i++) {
			mNavButtons[i].setClickable(clickable);
		}
	}

	/**
	 * The listeners share the final arrays titles, x and values; each tap overwrites the unit
	 * label and the single series, then redraws the chart. The first draw shows series 0.
	 */
	private void renderCampaignAdGroupDetailChart(
			final ArrayList<double[]> rptall) {
		if (rptall != null) {
			// A one-element array so the click listeners can replace the unit label it holds.
			final String[] titles = { "" };
			final List<double[]> x = new ArrayList<double[]>();
			final List<double[]> values = new ArrayList<double[]>();
			x.clear();

			
			for (int i = 0; i < titles.length; i++) {
				double[] xvalues = new double[DATEAREA];
				// Right-aligns the x values so the last point is always 6: DATEAREA 7 gives 0..6,
				// DATEAREA 3 stores 4, 5, 6 at indexes 0..2.
				for (int j = 7 - DATEAREA; j <= 6; j++)
					xvalues[j + DATEAREA - 7] = j;
				x.add(xvalues);
			}

			for (int i = 0; i < mNavViewCount; i++) {
				// The tag carries the button's index, read back in onClick to pick the series.
				mNavButtons[i].setTag(i);
				mNavButtons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						// Unit labels: series 1 is a percentage, series 2 and 3 are in yuan,
						// series 0 and 4 have no unit.
						switch (pos) {
						case 0:
							titles[0] = "";
							break;
						case 1:
							titles[0] = "单位:%";
							break;
						case 2:
							titles[0] = "单位:元";
							break;
						case 3:
							titles[0] = "单位:元";
							break;
						case 4:
							titles[0] = "";
							break;
						}
						double[] identifyvalue = rptall.get(pos);
						values.clear();
						values.add(identifyvalue);

						LineChartHelper.createChartView(appContext,
								mCampaignGroupChartLayout, titles, x, values,
								DATEAREA, pos);
						// Keeps the radio buttons in step with the series just drawn.
						setCurPoint(pos);
					}
				});
			}
			// 展现曝光数
			double[] impressions = rptall.get(0);
			values.clear();
			values.add(impressions);
			LineChartHelper
					.createChartView(appContext, mCampaignGroupChartLayout,
							titles, x, values, DATEAREA, 0);
		} else {
			// Reached when the stored report is null, that is, when the download failed.
			UIHelper.ToastMessage(appContext, "报表加载失败，请刷新重新加载");
		}
	}

	/**
	 * The background step downloads the group's report of the last DATEAREA days and stores it as
	 * "custcampaigngrouprpt" (null when the download failed), read on the UI thread in
	 * onPostExecute.
	 */
	public class CampaignGroupDetailTask extends
			AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the UI thread before the download: swaps the refresh icon for the spinner, locks
		 * the chart buttons and puts the loading view in the chart area.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			setAllNavPoint(false);
			mCampaignGroupChartLayout.removeAllViews();
			mCampaignGroupChartLayout.addView(mChartloadingView,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));

		}

		@Override
		protected Void doInBackground(Void... params) {
			startdate = CommonHelper.getStartDate(DATEAREA);
			enddate = CommonHelper.getEndDate();
			// The ad group id must parse as a decimal long; nothing in this method catches a
			// NumberFormatException.
			custCampaignAdGroupRptJson = CommonHelper.downloadCampaignAdGroupCustRpt(appContext,
					mLoginUser.getAccessToken(), Long.parseLong(mCampaignAdGroup.getAdgroup_id()), startdate, enddate);
			// A failed download stores null under the key, replacing any earlier report, so
			// onPostExecute shows the failure instead of stale data.
			appContext.saveObject(custCampaignAdGroupRptJson == null ? null
					: CommonHelper.parseCampaignAdGroupCustRpt(custCampaignAdGroupRptJson), "custcampaigngrouprpt");
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);
			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			mCampaignGroupChartLayout.removeAllViews();
			mCampaignAdGroupEdit.setVisibility(View.VISIBLE);
			// Re-checks the first button to match the series 0 that
			// renderCampaignAdGroupDetailChart draws first.
			mNavButtons[0].setChecked(true);

			custCampaignAdGroupRptAll = (ArrayList<double[]>) appContext
					.readObject("custcampaigngrouprpt");

			renderCampaignAdGroupDetailChart(custCampaignAdGroupRptAll);
			// 显示当前品牌宝贝出价
			String price=StringUtils.toPriceString(mCampaignAdGroup.getDefault_price(),100.0)+ "元";
			mCampaignAdGroupPrice.setText(price);
			mEditCampaignAdGroupPrice.setHint(price);
		}
	}

	/**
	 * Executed with one area code; returns an empty string on success, otherwise a message for the
	 * user, which onPostExecute shows as a toast.
	 */
	public class CampaignGroupDetailUpdateTask extends
			AsyncTask<Integer, Void, String> {

		// which area this update was started for
		private int updateArea;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// An empty string means success; onPostExecute tests it with equals("").
			String returnMsg = "";
			// 默认出价以分发送
			long defaultprice = params[0] == UPDATE_AREA_BUDGET ? Math.round(Double.parseDouble(newprice) * 100) : 0;
			// Kept in the task so onPostExecute knows which views to update.
			updateArea = params[0];
			long adgroupid = Long.parseLong(mCampaignAdGroup.getAdgroup_id());
			try {
				// A status request sends the opposite of the current status; mCampaignAdGroup
				// itself changes only after success, in onPostExecute.
				JSONObject updateObject = updateArea == UPDATE_AREA_BUDGET
						? ApiClient.updateAdGroupPrice(appContext, mLoginUser.getAccessToken(), adgroupid, defaultprice)
						: ApiClient.updateAdGroupStatus(appContext, mLoginUser.getAccessToken(), adgroupid,
								mCampaignAdGroup.getOnline_status().equalsIgnoreCase(CampaignAdGroup.CAMPAIGNGROUP_STATUS_OFFLINE)
										? CampaignAdGroup.CAMPAIGNGROUP_STATUS_ONLINE
										: CampaignAdGroup.CAMPAIGNGROUP_STATUS_OFFLINE);
				// A null reply and any exception, including a JSONException from a missing
				// "is_error" key, both map to the generic system error.
				if (updateObject == null) {
					returnMsg = getString(R.string.global_error_system);
				} else if (updateObject.getBoolean("is_error")) {
					returnMsg = updateObject.getString("error_msg");
				}
			} catch (Exception e) {
				returnMsg = getString(R.string.global_error_system);
			}
			return returnMsg;
		}

		@Override
		protected void onPostExecute(String results) {
			super.onPostExecute(results);
			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			if (updateArea == UPDATE_AREA_BUDGET) {
				if (results.equals("")) {
					// 推广组保存新的默认出价(分)，刷新后仍显示
					mCampaignAdGroup.setDefault_price(String.valueOf(Math.round(Double.parseDouble(newprice) * 100)));
					// newprice is already in yuan, hence the divisor 1.0.
					newprice=StringUtils.toPriceString(newprice,1.0);
					mCampaignAdGroupPrice.setText(newprice + "元");
					UIHelper.ToastMessage(appContext, "默认出价已更新为" + newprice
							+ "元");
				} else {
					UIHelper.ToastMessage(appContext, results);
				}
			} else if (updateArea == UPDATE_AREA_STATUS) {
				if (results.equals("")) {
					// Uses the same offline test as the request, and mCampaignAdGroup is still
					// unchanged at this point, so the views flip to the status that was sent.
					if (mCampaignAdGroup.getOnline_status().equalsIgnoreCase(
							CampaignAdGroup.CAMPAIGNGROUP_STATUS_OFFLINE)) {
						mCampaignAdGroupStatusSwitch
								.setImageResource(R.drawable.btn_switch_open);
						intImageResource = R.drawable.btn_switch_open;
						mCampaignAdGroup.setOnline_status(CampaignAdGroup.CAMPAIGNGROUP_STATUS_ONLINE);
						mCampaignAdGroupStatus.setText("推广中");
						mCampaignAdGroupStatus.setTextColor(Color.GRAY);
						UIHelper.ToastMessage(appContext, "宝贝推广中");
					} else {
						mCampaignAdGroupStatusSwitch
								.setImageResource(R.drawable.btn_switch_close);
						intImageResource = R.drawable.btn_switch_close;
						mCampaignAdGroup.setOnline_status(CampaignAdGroup.CAMPAIGNGROUP_STATUS_OFFLINE);
						mCampaignAdGroupStatus.setText("暂停");
						mCampaignAdGroupStatus.setTextColor(Color.RED);
						UIHelper.ToastMessage(appContext, "宝贝已暂停推广");
					}
				} else {
					UIHelper.ToastMessage(appContext, results);
				}
			}

			// The panel and the keyboard are closed after every update, whether it succeeded or
			// failed.
			if (ll_edit_panel != null) {
				ll_edit_panel.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					mEditCampaignAdGroupPrice.getWindowToken(), 0);
		}
	}
}
