/*
 * Account report screen: it shows the balance and remaining days, a pager of summary tiles, and a
 * line chart switched by five radio buttons. Nothing is downloaded at creation; onCreateView draws
 * from the report cached in AppContext under STATIC_ACCOUNT_RPT_KEY, and only the refresh icon
 * starts RefreshAccountTask. That task downloads four summaries and the user info and caches them,
 * then downloads and caches the chart report. Back on the UI thread it rebuilds the views and
 * redraws the chart. errorMap, custAccountRptAll and mLoginUser are written in the background step
 * and read afterwards on the UI thread.
 */
package com.ralnovel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.AccountFragmentPagerAdapter;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.LineChartHelper;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.ralnovel.app.widget.TabPageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 账户报表
 */
public class AccountFragment extends BaseFragment {
    /**
     * Number of days on the chart's x axis. It is passed to the report download and also sizes
     * each x series, so the two always agree.
     */
    private static int DATEAREA = AppConfig.CONF_CHART_DATEAREA;

    // 上方导航条
    private TextView mBarTitle;
    private ProgressBar mLoading;
    private ImageView mRefresh;
    private TextView mRefreshTime;

    // 页面内容
    private View contentView;
    private LinearLayout mChartLayout;
    private RadioButton mChart1;
    private RadioButton mChart2;
    private RadioButton mChart3;
    private RadioButton mChart4;
    private RadioButton mChart5;
    private ViewPager mViewPager;
    private ImageView mButtonShowTable;
    private TextView mCurAccountBalance;
    private TextView mCurAccountRemainDays;

    // 图表
    private View mChartloadingView;
    private RadioButton[] mNavButtons;
    private FragmentPagerAdapter mPageAdapter;

    // 报表数据
    private JSONArray custRptJson;
    /**
     * One double[] per chart button, indexed by button position 0 to 4. renderAccountChart reads
     * it back from the AppContext cache, under the same key the refresh task writes
     * custAccountRptAll to.
     */
    private ArrayList<double[]> custRptAll;
    private ArrayList<double[]> custAccountRptAll;
    private ArrayList<HashMap<String, Object>> summaryList = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds one entry per failed step of a refresh. onPreExecute clears it, and an empty map
     * afterwards means the whole refresh succeeded.
     */
    private HashMap<String, String> errorMap = new HashMap<String, String>();

    // mine data
    private String user_name;
    private String access_token;

    // others
    private AppContext appContext;
    private User mLoginUser;
    private hostActivityListener hostListener;

    /**
     * Pager page the user last selected. A successful refresh rebuilds the pager, and this value
     * lets it return to the same page.
     */
    private int current_page_index;
    private int mNavViewCount = 5;//分页导航按钮数
    /**
     * Index of the checked chart button; setNavCurPoint uses it to uncheck the previous button.
     */
    private int mCurNavSel = 0;//当前分页


    /**
     * Callback the hosting activity has to implement. onAttach casts the activity to it and throws
     * ClassCastException if the activity does not implement it.
     */
    public interface hostActivityListener {
        public void setCurPoint(int point);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostListener = (hostActivityListener) activity;
    }


    // ------------------------------APP生命周期------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext) getActivity().getApplication();
        // Turns off Umeng's automatic per-activity timing, so only the manual page start and end
        // calls in onResume and onPause record this fragment.
        MobclickAgent.openActivityDurationTrack(false);

        mLoginUser = appContext.getLoginUser();
        // A service login reports under its sub-user name, any other login under its user name.
        // This name and the token go with every download in the refresh task.
        user_name = mLoginUser.getIsService() ? mLoginUser.getSubUserName() : mLoginUser.getUserName();
        access_token = mLoginUser.getAccessToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and the cached chart drawn only the first time. Later calls reuse
        // the same contentView together with its listeners and state.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_account, container, false);

            mChartloadingView = inflater.inflate(R.layout.loadingdialog, container, false);
            mChartLayout = (LinearLayout) contentView.findViewById(R.id.chartcontent);

            initView(contentView);

            renderAccountChart();
        }

        // A view can have only one parent. Returning it while it is still attached to its old
        // container would make the framework throw IllegalStateException when it adds the view
        // again.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_ACCOUNT);
        MobclickAgent.onResume(appContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_ACCOUNT);
        MobclickAgent.onPause(appContext);
    }


    // ------------------------------事件处理------------------------------------------

    private void initView(View v) {
        // bar
        mBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
        mBarTitle.setText(getString(R.string.global_title_account));

        mRefreshTime = (TextView) v.findViewById(R.id.refreshtime);
        // Records the current time as the last refresh for slot 1 before showing it. Because of
        // this, each run of initView labels the view with the time it was built.
        appContext.saveLastRefreshTime(1);
        mRefreshTime.setText(getString(R.string.global_refresh_tips) + appContext.getLastRefreshTime(1));

        mRefresh = (ImageView) v.findViewById(R.id.refresh);
        mLoading = (ProgressBar) v.findViewById(R.id.loading);

        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appContext.isNetworkConnected()) {
                    UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
                } else {
                    MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_ACCOUNT_REFRESH);
                    // A new task is created on every click because an AsyncTask instance can be
                    // executed only once.
                    RefreshAccountTask mRefreshAccountTask = new RefreshAccountTask();
                    mRefreshAccountTask.execute();
                    // The tag is set after execute(), which still works because onPostExecute is
                    // posted to the UI thread later. It marks the run as coming from the refresh
                    // button, and onPostExecute checks that mark.
                    mLoading.setTag(CommonHelper.OPTYPE_REFRESH_PAGE);
                }
            }
        });

        // initView runs again after a successful refresh and builds a new adapter each time. For
        // that reason onPostExecute sets current_page_index back on the pager afterwards.
        mPageAdapter = new AccountFragmentPagerAdapter(getActivity().getSupportFragmentManager());
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mPageAdapter);

        // Handle Tab Indicator Page Selected
        final TabPageIndicator mTabPageIndicator = (TabPageIndicator) contentView.findViewById(R.id.indicator);
        mTabPageIndicator.setViewPager(mViewPager);
        // The listener goes on the indicator, which is attached to the pager, so page changes
        // arrive here. Positions 1 and 2 are the 7-day and 30-day pages and are logged as events.
        mTabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                current_page_index = position;
                if (position == 1) {
                    MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_ACCOUNT_D7);
                } else if (position == 2) {
                    MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_ACCOUNT_D30);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        mButtonShowTable = (ImageView) v.findViewById(R.id.showtable);
        mButtonShowTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_ACCOUNT_REPORTLIST);
                // The table screen receives only the cache key of the account report, not the
                // report data.
                Intent tableIntent = new Intent(appContext, ChartTableView.class);
                Bundle b = new Bundle();
                b.putString("key", UIHelper.STATIC_ACCOUNT_RPT_KEY);
                tableIntent.putExtras(b);
                startActivity(tableIntent);
            }
        });

        // account data
        mCurAccountBalance = (TextView) v.findViewById(R.id.txt_account_balance);
        mCurAccountRemainDays = (TextView) v.findViewById(R.id.txt_account_remaindays);

        mCurAccountBalance.setText(mLoginUser.getBalance() + "元");

        String remaindays = getString(R.string.frame_account_remaindays);
        // remainDays is stored as a string. A negative value skips the next line, so the label
        // keeps its layout text.
        int days = Integer.valueOf(mLoginUser.getRemainDays());
        if (days >= 0) {
            // The resource string takes the day count as a format argument and contains HTML, so
            // Html.fromHtml renders its markup.
            mCurAccountRemainDays.setText(Html.fromHtml(String.format(remaindays, mLoginUser.getRemainDays())));
        }

        initChartNavBar(v);
    }

    private void initChartNavBar(View v) {
        mChart1 = (RadioButton) v.findViewById(R.id.schart1);
        mChart2 = (RadioButton) v.findViewById(R.id.schart2);
        mChart3 = (RadioButton) v.findViewById(R.id.schart3);
        mChart4 = (RadioButton) v.findViewById(R.id.schart4);
        mChart5 = (RadioButton) v.findViewById(R.id.schart5);

        //导航按钮初始化
        mNavButtons = new RadioButton[mNavViewCount];
        mNavButtons[0] = mChart1;
        mNavButtons[1] = mChart2;
        mNavButtons[2] = mChart3;
        mNavButtons[3] = mChart4;
        mNavButtons[4] = mChart5;

        // The first chart button starts checked, which matches mCurNavSel = 0 and the series 0
        // chart that renderAccountChart draws first.
        mNavButtons[0].setChecked(true);
    }

    private void renderAccountChart() {
        // The arrays and lists are final so the click listeners can capture them. Each click
        // overwrites titles[0] and the contents of values instead of creating new ones.
        final String[] titles = new String[1];
        final List<double[]> x = new ArrayList<double[]>();
        final List<double[]> values = new ArrayList<double[]>();

        custRptAll = (ArrayList<double[]>) appContext.readObject(UIHelper.STATIC_ACCOUNT_RPT_KEY);
        if (custRptAll != null) {
            x.clear();
            for (int i = 0; i < titles.length; i++) {
                // Builds x values running from 7-DATEAREA up to 6, so the last point is always 6.
                // With a DATEAREA of 5, j runs from 2 to 6 and fills indices 0 to 4 with 2, 3, 4,
                // 5, 6.
                double[] xvalues = new double[DATEAREA];
                for (int j = 7 - DATEAREA; j <= 6; j++) {
                    xvalues[DATEAREA + j - 7] = j;
                }
                x.add(xvalues);
            }

            for (int i = 0; i < mNavViewCount; i++) {
                // The tag carries the button's index. The listener reads it back both as the chart
                // number and as the index into custRptAll.
                mNavButtons[i].setTag(i);
                // Setting a click listener also makes the button clickable. This is what undoes
                // setAllNavPoint(false) from onPreExecute once a refresh is over.
                mNavButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();

                        // Only charts 2 and 3 carry a unit label, percent and yuan respectively;
                        // the other charts draw with an empty title.
                        switch (pos) {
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
                        }

                        double[] identifyvalue = custRptAll.get(pos);
                        values.clear();
                        values.add(identifyvalue);
                        LineChartHelper.createChartView(appContext, mChartLayout, titles, x, values, DATEAREA, pos);

                        // Runs after drawing, so the checked button follows the chart that is
                        // shown.
                        setNavCurPoint(pos);
                    }
                });
            }

            // The first draw uses series 0, matching the button checked in initChartNavBar.
            double[] impressions = custRptAll.get(0);
            values.clear();
            values.add(impressions);
            LineChartHelper.createChartView(appContext, mChartLayout, titles, x, values, DATEAREA, 0);
        } else {
            // Without a cached report, no chart is drawn and no button gets a listener until a
            // refresh stores one.
            UIHelper.ToastMessage(appContext, "报表加载失败，请刷新重新加载");
        }
    }

    private void setNavCurPoint(int index) {
        // Ignores out-of-range indices and the index that is already selected. Otherwise it
        // unchecks the old button before checking the new one, then records the new index.
        if (index < 0 || index > mNavViewCount - 1 || mCurNavSel == index) {
            return;
        } else {
            mNavButtons[mCurNavSel].setChecked(false);
            mNavButtons[index].setChecked(true);
            mCurNavSel = index;
        }
    }

    private void setAllNavPoint(Boolean clickable) {
        for (int i = 0; i < mNavViewCount; i++) {
            mNavButtons[i].setClickable(clickable);
        }
    }


    // ------------------------------异步数据加载方法-----------------------------


    public class RefreshAccountTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the background step starts, so only errors from this
            // run are counted.
            errorMap.clear();
            mRefresh.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            setAllNavPoint(false);

            // The chart area shows the loading layout until onPostExecute clears it.
            mChartLayout.removeAllViews();
            mChartLayout.addView(mChartloadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList<HashMap<String, Object>> summaryList =
                        new ArrayList<HashMap<String, Object>>();

                // Offsets of 0, 1, 7 and 30 days are added to the list in that order. The cache
                // therefore holds today, yesterday, 7 days and 30 days at indices 0 to 3, and
                // AccountTileFragment reads them by those indices.
                HashMap<String, Object> mapDay0 = CommonHelper.downloadAccountSummary(appContext, user_name, access_token, 0);
                HashMap<String, Object> mapDay1 = CommonHelper.downloadAccountSummary(appContext, user_name, access_token, 1);
                HashMap<String, Object> mapDay7 = CommonHelper.downloadAccountSummary(appContext, user_name, access_token, 7);
                HashMap<String, Object> mapDay30 = CommonHelper.downloadAccountSummary(appContext, user_name, access_token, 30);

                // A failed summary is still added with its is_error flag. This keeps the index
                // order fixed and lets the tiles show dashes for that period.
                if ((Boolean) mapDay0.get("is_error")) {
                    errorMap.put("summary0", mapDay0.get("error_msg").toString());
                }
                summaryList.add(mapDay0);

                if ((Boolean) mapDay1.get("is_error")) {
                    errorMap.put("summary1", mapDay1.get("error_msg").toString());
                }
                summaryList.add(mapDay1);

                if ((Boolean) mapDay7.get("is_error")) {
                    errorMap.put("summary7", mapDay7.get("error_msg").toString());
                }
                summaryList.add(mapDay7);

                if ((Boolean) mapDay30.get("is_error")) {
                    errorMap.put("summary30", mapDay30.get("error_msg").toString());
                }
                summaryList.add(mapDay30);

                appContext.saveObject(summaryList, UIHelper.STATIC_SUMMARY_KEY);

                //更新账户余额
                HashMap<String, Object> mapUserInfo = CommonHelper.downloadUserInfo(appContext, access_token);
                if ((Boolean) mapUserInfo.get("is_error")) {
                    errorMap.put(CommonHelper.IGNORE_ERROR_USERINFO, mapUserInfo.get("error_msg").toString());
                } else {
                    // 下载失败时保留原来的余额和可消费天数
                    mLoginUser.setBalance(String.valueOf(mapUserInfo.get("balance")));
                    mLoginUser.setRemainDays(String.valueOf(mapUserInfo.get("remain_days")));
                    appContext.saveLoginUser(mLoginUser);
                }

            } catch (Exception e) {
                errorMap.put(CommonHelper.IGNORE_ERROR_USERINFO, "账户信息获取失败");
                e.printStackTrace();
            }

            try {
                // This is a separate try block, so the chart report is fetched even if the
                // summaries failed. The cache is overwritten only after parsing succeeds, so a
                // failed download or parse leaves the previous report for renderAccountChart.
                custRptJson = CommonHelper.downloadAccountCustRpt(appContext, user_name, access_token, DATEAREA);
                custAccountRptAll = CommonHelper.parseAccountCustRpt(custRptJson);

                appContext.saveObject(custAccountRptAll, UIHelper.STATIC_ACCOUNT_RPT_KEY);
            } catch (Exception e) {
                errorMap.put(CommonHelper.IGNORE_ERROR_CHART, "账户报表数据解析错误");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            // 页面已关闭（主界面已结束）时不再更新
            if (getActivity() == null) {
                return;
            }

            // The icons are restored and the loading layout is dropped from the chart area
            // whatever the outcome.
            mRefresh.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mChartLayout.removeAllViews();

            // Only a run started by the refresh button carries this tag. Any other run ends after
            // the icon reset.
            if (StringUtils.toInt(mLoading.getTag()) == CommonHelper.OPTYPE_REFRESH_PAGE) {
                if (errorMap.size() == 0) {
                    // A full success rebuilds the views on the same contentView, so the balance,
                    // remaining days and tiles pick up the new data. It then restores the page and
                    // redraws the chart from the new cache.
                    initView(contentView);
                    mViewPager.setCurrentItem(current_page_index);
                    renderAccountChart();
                    appContext.saveLastRefreshTime(1);
                    mRefreshTime.setText(getString(R.string.global_refresh_tips) + appContext.getLastRefreshTime(1));
                    UIHelper.ToastMessage(getActivity().getBaseContext(), "账户已更新");
                } else {
                    // 刷新失败时重新画出已保存的报表，图表按钮也恢复可点
                    renderAccountChart();
                    // Shows the generic system error text, whichever steps are recorded in
                    // errorMap.
                    UIHelper.ToastMessage(appContext, getString(R.string.global_error_system), 5000);
                }
            }
        }
    }
}
