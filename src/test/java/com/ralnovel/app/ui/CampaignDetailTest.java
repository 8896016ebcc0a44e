/*
 * Checks the campaign detail, which opens as a fragment tagged campaigndetail inside Main when the
 * first row of the campaign list is tapped. openFirst taps the row and waits until the fragment's
 * loading view is GONE, and budget drives the edit popup and returns the toast. Tests compare
 * tiles, charts and the chart table, and switch the status and edit the budget against
 * PhoneService, then restore them. Others force service outages, or leave the detail before its
 * background tasks have run. CampaignAdGroupTest also uses openFirst to reach the group list.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static com.ralnovel.app.ui.CampaignListTest.FIRST_PAGE;
import static com.ralnovel.app.ui.CampaignListTest.column;
import static com.ralnovel.app.ui.CampaignListTest.filterCounts;
import static com.ralnovel.app.ui.CampaignListTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.common.UIHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The detail of demo_rich's first campaign (品牌词推广: enabled, budget 200) opened from the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as on a device, for the layout checks
public class CampaignDetailTest {

	/**
	 * Main with the campaign list shown, set up afresh for every test.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		main = CampaignListTest.openCampaigns();
	}

	@Test
	public void detailShowsTodayAgainstYesterdayChartsAndTableThenGoesBack() throws Exception {
		View detail = openFirst(main);
		assertEquals("品牌词推广", text(detail, R.id.campaign_title));
		assertEquals("每日预算：200.00元", text(detail, R.id.campaign_price));
		assertEquals(R.drawable.btn_switch_open, switchImage(detail));
		// 默认屏幕上名称至多两行、预算一行，图表有高度
		assertTrue(lines(detail, R.id.campaign_title) <= 2);
		assertEquals(1, lines(detail, R.id.campaign_price));
		assertTrue(detail.findViewById(R.id.chartcontent).getHeight() > 0);

		int[][] tiles = { { R.id.title_campaign_epx, R.id.txt_campaign_epx, R.id.txt_campaigny_epx },
				{ R.id.title_campaign_click, R.id.txt_campaign_click, R.id.txt_campaigny_click },
				{ R.id.title_campaign_cost, R.id.txt_campaign_cost, R.id.txt_campaigny_cost } };
		String[] titles = { "展现量", "点击量", "消费(元)" };
		for (int i = 0; i < 3; i++) {
			double today = Double.parseDouble(text(detail, tiles[i][1]));
			// substring(3) drops the three-character 昨日: prefix of yesterday's text.
			double yesterday = Double.parseDouble(text(detail, tiles[i][2]).substring(3));
			// For example, today 120 against yesterday 100 must give the title followed by ↑.
			assertEquals(titles[i] + (today > yesterday ? "↑" : today < yesterday ? "↓" : ""), text(detail, tiles[i][0]));
		}

		// 每个图表页画出报表中对应的序列
		@SuppressWarnings("unchecked")
		List<double[]> report = (List<double[]>) ((AppContext) RuntimeEnvironment.getApplication())
				.readObject(UIHelper.STATIC_CAMPAIGN_RPT_KEY);
		LinearLayout chart = (LinearLayout) detail.findViewById(R.id.chartcontent);
		int[] tabs = { R.id.schart1, R.id.schart2, R.id.schart3, R.id.schart4, R.id.schart5 };
		for (int i = 4; i >= 0; i--) {
			View before = chart.getChildAt(0);
			detail.findViewById(tabs[i]).performClick();
			// A tab click must put a new chart view into the container, not redraw the old one.
			assertNotSame(before, chart.getChildAt(0));
			Field values = chart.getChildAt(0).getClass().getDeclaredField("values");
			values.setAccessible(true);
			assertArrayEquals(report.get(i), (double[]) ((List<?>) values.get(chart.getChildAt(0))).get(0), 0);
			for (int t = 0; t < 5; t++)
				assertEquals(t == i, ((RadioButton) detail.findViewById(tabs[t])).isChecked());
		}

		detail.findViewById(R.id.showtable).performClick();
		// The table is a separate activity started from Main, so next takes it from Main.
		ChartTableView table = AppTestSupport.next(main);
		List<String> cells = texts(table.findViewById(R.id.table));
		// Row 0 of the table is yesterday; its first two cells, with the prefix added, must equal
		// the detail's yesterday texts.
		assertEquals(Arrays.asList(text(detail, R.id.txt_campaigny_epx), text(detail, R.id.txt_campaigny_click)),
				Arrays.asList("昨日:" + cells.get(0), "昨日:" + cells.get(1)));

		detail.findViewById(R.id.button_back).performClick();
		// Back returns to the list inside Main; the list view reappearing signals that.
		waitFor(() -> CampaignListTest.view(main, R.id.campaign_listview) != null);
		assertEquals(FIRST_PAGE, column(main, R.id.campaign_listitem_title));
	}

	@Test
	public void statusSwitchAndBudgetEditReachTheStandIn() throws Exception {
		View detail = openFirst(main);
		detail.findViewById(R.id.edit_status).performClick();
		waitLoaded(detail);
		assertEquals("状态更新成功", lastToast());
		assertEquals(R.drawable.btn_switch_close, switchImage(detail));
		detail.findViewById(R.id.button_back).performClick();
		waitFor(() -> CampaignListTest.view(main, R.id.campaign_listview) != null);
		// Pausing the first campaign moves one campaign from the enabled count to the paused
		// count: 13 in all, 8 enabled, 5 paused.
		assertEquals("暂停", column(main, R.id.campaign_listitem_status).get(0));
		assertEquals(Arrays.asList("[所有计划, (13)]", "[有效计划, (8)]", "[暂停计划, (5)]"), filterCounts(main));

		detail = openFirst(main);
		assertEquals(R.drawable.btn_switch_close, switchImage(detail));
		// Switched back on, so the campaign is enabled again for later tests in the same JVM.
		detail.findViewById(R.id.edit_status).performClick();
		waitLoaded(detail);
		assertEquals(R.drawable.btn_switch_open, switchImage(detail));

		// Empty input and 5 are rejected; 0 means unlimited and 1000000 is the upper bound. The
		// final 200 restores the budget the campaign started with.
		assertEquals("请输入预算", budget(detail, ""));
		assertEquals("计划每日预算须为0（不限定），或10至1000000之间", budget(detail, "5"));
		assertEquals("预算更新成功", budget(detail, "0"));
		assertEquals("每日预算：<不限定>", text(detail, R.id.campaign_price));
		assertEquals("预算更新成功", budget(detail, "1000000"));
		// The refresh proves that the service stored 1000000, now shown with two decimals.
		detail.findViewById(R.id.refresh).performClick();
		waitLoaded(detail);
		assertEquals("每日预算：1000000.00元", text(detail, R.id.campaign_price));
		assertEquals("预算更新成功", budget(detail, "200"));
	}

	@Test
	public void updatesAndARefreshDuringAnOutageEndAndReportTheFailure() throws Exception {
		View detail = openFirst(main);
		// The service answers with this status until outage(0) in the finally block ends it, so
		// other tests are not affected.
		AppTestSupport.service.outage(503);
		try {
			detail.findViewById(R.id.edit_status).performClick();
			waitLoaded(detail);
			assertEquals("数据更新失败，请稍后再试", lastToast());
			// The failed switch keeps the open image, and the failed budget update leaves its
			// popup showing.
			assertEquals(R.drawable.btn_switch_open, switchImage(detail));
			assertEquals("数据更新失败，请稍后再试", budget(detail, "300"));
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			// 维护页没有应答数据：刷新照常结束，报表报告失败
			AppTestSupport.service.outage(200);
			detail.findViewById(R.id.refresh).performClick();
			waitLoaded(detail);
			assertEquals("报表加载失败，请刷新重新加载", lastToast());
			// The refresh still ends its loading view, and the budget text stays as it was.
			assertEquals("每日预算：200.00元", text(detail, R.id.campaign_price));
		} finally {
			AppTestSupport.service.outage(0);
		}
	}

	@Test
	public void leavingTheDetailBeforeItHasLoadedCrashesNothing() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Background tasks are queued instead of run, so the detail can be left while its load is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		tap(main, 0);
		main.getSupportFragmentManager().findFragmentByTag("campaigndetail").getView().findViewById(R.id.button_back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is gone before the queued tasks run; running them afterwards must neither
		// crash nor change the list.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("campaigndetail"));
		tasks.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FIRST_PAGE, column(main, R.id.campaign_listitem_title));
	}

	/** Opens the detail of the first campaign in the list and waits for its load. */
	static View openFirst(Main main) {
		tap(main, 0);
		waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("campaigndetail");
			// The fragment and its view only exist after the tap's transaction has run, hence the
			// null checks before the loading view is read.
			return f != null && f.getView() != null && f.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
		});
		return main.getSupportFragmentManager().findFragmentByTag("campaigndetail").getView();
	}

	/** Types a budget into the edit popup and confirms; returns the toast. */
	private String budget(View detail, String value) {
		detail.findViewById(R.id.campaign_edit).performClick();
		// Reads the application's latest popup window, which is the one the edit click just
		// opened.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.edit_budget)).setText(value);
		popup.findViewById(R.id.update_id_ok).performClick();
		waitLoaded(detail);
		return lastToast();
	}

	private static void waitLoaded(View detail) {
		waitFor(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	private static int switchImage(View detail) {
		return shadowOf(((ImageView) detail.findViewById(R.id.edit_status)).getDrawable()).getCreatedFromResId();
	}

	private static int lines(View v, int id) {
		return ((TextView) v.findViewById(id)).getLineCount();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
