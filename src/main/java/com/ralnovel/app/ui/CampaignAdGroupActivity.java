/*
 * Shows one campaign's name, run status and daily budget above a paged list of its ad groups,
 * which are downloaded from the server page by page. CampaignGroupTask fetches one page off the UI
 * thread. On return it either installs a new adapter (first load or manual refresh) or appends
 * rows and notifies the adapter (load on scrolling to the bottom). Two view tags hold the shared
 * state: the list's tag says whether another page may load, and the progress bar's tag records
 * which kind of load is running.
 */
package com.ralnovel.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.ListViewCampaignAdGroupAdapter;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.CampaignAdGroup;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CampaignAdGroupActivity extends BaseActivity {
	private AppContext appContext;// 全局应用程序对象
	private TextView mBarTitle;
	private Button mBack;
	private TextView mRefreshTime;
	private ImageView mRefresh;
	private ProgressBar mLoading;
	/**
	 * Static, so the campaign and its id are shared by every instance of this activity.
	 */
	private static Campaign mCampaign;
	private TextView mCampaignTitle;
	private TextView mCampaignStatus;
	private TextView mCampaignPrice;
	private ListView lvCampaignGroup;
	private static String campaignid;
	private String budget;
	/**
	 * Total number of ad groups, taken from the first row of the initial page; a manual refresh
	 * does not update it.
	 */
	private static int lvCampaignGroupAllData;
	/**
	 * Estimated count of loaded rows, computed as pageSize times the last page index rather than
	 * counted; it is compared with the total to decide whether more pages remain.
	 */
	private int lvCampaignGroupSumData;

	private View lvCampaignGroup_footer;
	private TextView lvCampaignGroup_foot_more;
	private ProgressBar lvCampaignGroup_foot_progress;
	/**
	 * Gets an entry when a download returns null; it is cleared at the start of each background
	 * load and read only to choose the refresh toast.
	 */
	private HashMap<String, String> ignoreErrorMap = new HashMap<String, String>();
	private List<CampaignAdGroup> lvCampaignGroupData = new ArrayList<CampaignAdGroup>();
	/**
	 * Holds the page most recently returned by the download, or an empty list when the download
	 * fails.
	 */
	private List<CampaignAdGroup> lvCampaignGroupDatatmp = new ArrayList<CampaignAdGroup>();
	private ListViewCampaignAdGroupAdapter lvCampaignGroupAdapter;
	private User mLoginUser;
	private int pageSize = AppConfig.CONF_PAGE_SIZE;
	/**
	 * Last requested page; the scroll listener pre-increments it, and doInBackground overwrites it
	 * with the task's argument, so a page 1 load resets paging.
	 */
	private int pageIndex = 1;
	/**
	 * Recomputed after every load as the ceiling of the total divided by the page size.
	 */
	private int pageMaxIndex = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_campaigngroup);
		appContext = (AppContext) getApplication();
		// The launching intent must carry a Campaign under the key "camopaign"; its id is used for
		// every page download.
		mCampaign = (Campaign) getIntent().getExtras().getSerializable(
				"camopaign");
		campaignid = mCampaign.getId();
		mLoginUser = appContext.getLoginUser();
		initCampaignInfo();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		initCampaignGroupListView(inflater, campaignid);
	}
	
	
	/**
	 * 
	 * 初始化标题栏、刷新控件及计划信息
	 */
	private void initCampaignInfo() {
		mBarTitle = (TextView) findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.global_title_campaigngroup));
		// 返回
		mBack = (Button) findViewById(R.id.button_back);
		mBack.setOnClickListener(UIHelper.finish(this));
		// 刷新
		mRefreshTime = (TextView) findViewById(R.id.refreshtime);
		// Saves and then reads the refresh time under key 4; the same pair runs again after each
		// manual refresh.
		appContext.saveLastRefreshTime(4);
		mRefreshTime.setText(this.getString(R.string.global_refresh_tips)
				+ appContext.getLastRefreshTime(4));
		mRefresh = (ImageView) findViewById(R.id.refresh);
		mLoading = (ProgressBar) findViewById(R.id.loading);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CampaignGroupTask mCampaignGroupTask = new CampaignGroupTask();
				mCampaignGroupTask.execute(1);
				// The tag is set after execute(), but onPostExecute still sees it, because
				// AsyncTask posts that callback to the main thread and it cannot run before this
				// handler returns.
				mLoading.setTag(CommonHelper.OPTYPE_REFRESH_PAGE);
			}
		});

		mCampaignTitle = (TextView) findViewById(R.id.campaign_title);
		mCampaignStatus = (TextView) findViewById(R.id.campaign_status);
		mCampaignPrice = (TextView) findViewById(R.id.campaign_price);
		// 设置控件数据
		mCampaignTitle.setText(mCampaign.getCampaign_name());
		// Only the exact value "enable" shows the running label; any other status shows paused.
		mCampaignStatus.setText(mCampaign.getStatus().equals("enable") ? CommonHelper.CAMPAIGN_STATUS_PROC : "暂停");
		// A budget that parses to zero means no daily cap: "0.00" shows the unlimited text, while
		// "50" shows the amount followed by the yuan unit.
		mCampaignPrice.setText(Double.parseDouble(mCampaign.getBudget()) == 0 ? "每日预算：<不限定>"
				: "每日预算：" + mCampaign.getBudget() + "元");
	}

	private void initCampaignGroupListView(LayoutInflater inflater,
			String campaignid) {
		lvCampaignGroup = (ListView) findViewById(R.id.campaigngroup_listview);

		lvCampaignGroup_footer = inflater.inflate(R.layout.listview_footer,
				null);
		lvCampaignGroup_foot_more = (TextView) lvCampaignGroup_footer
				.findViewById(R.id.listview_foot_more);
		lvCampaignGroup_foot_progress = (ProgressBar) lvCampaignGroup_footer
				.findViewById(R.id.listview_foot_progress);
		lvCampaignGroup.addFooterView(lvCampaignGroup_footer);// 添加底部视图
														// 必须在setAdapter前

		// 设置listview数据适配器
		lvCampaignGroup_foot_more.setText(R.string.load_full);
		// The footer starts in the all-loaded state with its spinner hidden; onPreExecute switches
		// it to loading.
		lvCampaignGroup_foot_progress.setVisibility(View.GONE);
		lvCampaignGroupAdapter = new ListViewCampaignAdGroupAdapter(
				this.appContext, lvCampaignGroupData,
				R.layout.campaigngroup_listitem);
		lvCampaignGroup.setAdapter(lvCampaignGroupAdapter);
		// campaigngroup listitem 点击事件
		lvCampaignGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击底部栏无效
				if (view == lvCampaignGroup_footer)
					return;
				// A row is either a bare TextView that carries the group in its tag or a layout
				// whose title TextView carries it; a row with no group tag does nothing.
				CampaignAdGroup mCampaignAdGroup = null;

				// 判断是否是TextView
				if (view instanceof TextView) {
					mCampaignAdGroup = (CampaignAdGroup) view.getTag();
				} else {
					TextView tv = (TextView) view
							.findViewById(R.id.campaigngroup_listitem_title);
					mCampaignAdGroup = (CampaignAdGroup) tv.getTag();
				}
				if (mCampaignAdGroup != null) {
					// 跳转至推广组详情页面，传递对应信息
					Intent intent = new Intent(appContext,
							CampaignAdGroupDetailActivity.class);
					Bundle bundle = new Bundle();
					// The detail screen gets both the parent campaign and the chosen group, with
					// the campaign under the same "camopaign" key this screen reads.
					bundle.putSerializable("camopaign", mCampaign);
					bundle.putSerializable("campaigngroup", mCampaignAdGroup);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		// 滚动事件
		lvCampaignGroup.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!lvCampaignGroupData.isEmpty()) {
					// 判断是否滚动到底部
					boolean scrollEnd = false;
					try {
						// The bottom has been reached when the footer is the last visible
						// position; any exception from this check counts as not at the end.
						if (view.getPositionForView(lvCampaignGroup_footer) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
					}

					// List tag states are 1 for more pages available, 2 for a load in progress and
					// 3 for everything loaded; only state 1 lets scrolling start a load, so no
					// second request starts while one is running.
					int lvDataState = StringUtils.toInt(lvCampaignGroup
							.getTag());
					if (scrollEnd && lvDataState == 1) {
						// 当前页 小于 最大页
						if (pageIndex < pageMaxIndex) {
							CampaignGroupTask mCampaignGroupTask = new CampaignGroupTask();
							// The pre-increment advances pageIndex before the task starts, for
							// example from 1 to 2 when pageMaxIndex is 3.
							mCampaignGroupTask.execute(++pageIndex);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Loads page 1 on first display and marks the load as initial, so onPostExecute takes the
		// total from it.
		if (lvCampaignGroupData.isEmpty()) {
			CampaignGroupTask mCampaignGroupTask = new CampaignGroupTask();
			mCampaignGroupTask.execute(1);
			mLoading.setTag(CommonHelper.OPTYPE_INIT_PAGE);
		}
	}
	
	
	/**
	 * 异步获取推广计划宝贝列表
	 */
	public class CampaignGroupTask extends
			AsyncTask<Integer, Void, List<CampaignAdGroup>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);

			// Tag 2 stops the scroll listener from starting another load until onPostExecute sets
			// 1 or 3.
			lvCampaignGroup.setTag(2);
			lvCampaignGroup_foot_more.setText(R.string.load_ing);
			lvCampaignGroup_foot_progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CampaignAdGroup> doInBackground(Integer... params) {
			// Runs off the UI thread and writes the shared pageIndex, which onPostExecute reads
			// afterwards.
			pageIndex = params[0];
			// 每次加载按它自己的应答判断，失败记入ignoreErrorMap
			ignoreErrorMap.clear();
			lvCampaignGroupDatatmp = CommonHelper.downloadCampaignAdGroups(appContext,
					mLoginUser.getAccessToken(), Long.parseLong(campaignid), pageIndex, pageSize);
			// A null download becomes an empty page plus an error entry, so onPostExecute never
			// receives null.
			if (lvCampaignGroupDatatmp == null) {
				ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_LIST, "推广组列表获取失败");
				lvCampaignGroupDatatmp = new ArrayList<CampaignAdGroup>();
			}
			return lvCampaignGroupDatatmp;
		}

		@Override
		protected void onPostExecute(List<CampaignAdGroup> results) {
			super.onPostExecute(results);

			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);

			// 取得总推广计划宝贝数
			if (StringUtils.toInt(mLoading.getTag()) == CommonHelper.OPTYPE_INIT_PAGE) {
				// An empty first page gives a total of 0, so pageMaxIndex becomes 0 and the footer
				// shows all loaded.
				lvCampaignGroupAllData = results.isEmpty() ? 0 : results.get(0).getTotalgroups();
			}
			// 已加载推广计划宝贝数（包含刷新和滚动加载）
			lvCampaignGroupSumData = pageSize * pageIndex;
			// 根据推广计划宝贝总数累计算页数
			pageMaxIndex = (int) Math.ceil((float) lvCampaignGroupAllData / pageSize);
			
			// The first page replaces the rows; a later page is added below them.
			if (pageIndex == 1)
				lvCampaignGroupData.clear();

			lvCampaignGroupData.addAll(results);

			// Initial and refresh loads install a new adapter over the list; a scroll load only
			// notifies the existing adapter of the appended rows.
			if (StringUtils.toInt(mLoading.getTag()) == CommonHelper.OPTYPE_INIT_PAGE
					|| StringUtils.toInt(mLoading.getTag()) == CommonHelper.OPTYPE_REFRESH_PAGE) {
				lvCampaignGroupAdapter = new ListViewCampaignAdGroupAdapter(
						appContext, lvCampaignGroupData,
						R.layout.campaigngroup_listitem);
				lvCampaignGroup.setAdapter(lvCampaignGroupAdapter);
			} else {
				lvCampaignGroupAdapter.notifyDataSetChanged();
			}

			// Only a manual refresh updates the refresh time and shows a toast: a success message
			// when no error was recorded, otherwise a system error message with a duration
			// argument of 5000.
			if (StringUtils.toInt(mLoading.getTag()) == CommonHelper.OPTYPE_REFRESH_PAGE) {
				appContext.saveLastRefreshTime(4);
				mRefreshTime.setText(getString(R.string.global_refresh_tips)
						+ appContext.getLastRefreshTime(4));
				if (ignoreErrorMap.size() == 0) {
					UIHelper.ToastMessage(appContext, "推广计划宝贝列表已刷新");
				} else {
					UIHelper.ToastMessage(appContext,
							getString(R.string.global_error_system), 5000);
				}
			}

			// Example with pageSize 20 and 45 groups: pageMaxIndex is ceil(2.25) = 3. Pages 1 and
			// 2 give 20 and 40, both below 45, so more remain. Page 3 gives 60, which is at least
			// 45, so the footer shows all loaded.
			if (lvCampaignGroupSumData >= lvCampaignGroupAllData) {
				lvCampaignGroup.setTag(3);
				lvCampaignGroup_foot_more.setText(R.string.load_full);
				lvCampaignGroup_foot_progress.setVisibility(View.GONE);
			} else if (lvCampaignGroupSumData < lvCampaignGroupAllData) {
				// Tag 1 lets the scroll listener request the next page again.
				lvCampaignGroup.setTag(1);
				// Moving to tag 3 sends later loads to the notify branch.
				mLoading.setTag(CommonHelper.OPTYPE_MORE_PAGE);
				lvCampaignGroup_foot_more.setText(R.string.load_more);
				lvCampaignGroup_foot_progress.setVisibility(View.GONE);
			}

			}
		}
}
