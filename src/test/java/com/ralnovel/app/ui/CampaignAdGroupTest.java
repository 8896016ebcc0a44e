/*
 * Drives the ad group list of a campaign, and a group's detail screen, against PhoneService. setUp
 * opens the campaign list, then the first campaign's detail and its group list, and waits for the
 * load. Tests page and refresh that list, open rows, flip a group's status and edit its default
 * price, checking each change after a refresh. waitLoaded, called after every action, treats the
 * loading view turning GONE as the end of the background work. The second test pauses a group and
 * changes its price, then restores both, since the service's data lasts for the whole JVM.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.type;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The groups of demo_rich's first campaign (品牌词推广: 12 groups in the stand-in's data). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as on a device, for the layout checks
public class CampaignAdGroupTest {

	/**
	 * The group list activity opened in setUp; the helpers below read its ListView.
	 */
	private CampaignAdGroupActivity list;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		Main main = CampaignListTest.openCampaigns();
		// openFirst returns the detail fragment's view; its button starts the group list as a new
		// activity from Main.
		CampaignDetailTest.openFirst(main).findViewById(R.id.campaign_adgroup).performClick();
		list = AppTestSupport.next(main);
		waitLoaded(list);
	}

	@Test
	public void theCampaignDetailOpensItsGroupsThatPageAndRefresh() {
		assertEquals("品牌词推广", text(list, R.id.campaign_title));
		assertEquals("推广中", text(list, R.id.campaign_status));
		assertEquals("每日预算：200.00元", text(list, R.id.campaign_price));
		// A first page holds 10 rows; rowCount leaves out the footer.
		assertEquals(10, rowCount());
		assertEquals(Arrays.asList("春装连衣裙", "默认出价：0.50元", "推广中"), row(0));
		assertEquals(Arrays.asList("儿童运动鞋", "默认出价：0.35元", "暂停"), row(2));
		assertEquals("加载更多", text(list, R.id.listview_foot_more));

		// 滚动到底部，下一页加在第一页下面
		ListView lv = (ListView) list.findViewById(R.id.campaigngroup_listview);
		// Selecting the last item and then reporting SCROLL_STATE_IDLE to the list's scroll
		// listener is what triggers loading the next page.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitLoaded(list);
		// The second page appends the remaining 2 of the 12 groups after the first 10, and the
		// footer text changes to show everything is loaded.
		assertEquals(12, rowCount());
		assertEquals("春装连衣裙", row(0).get(0));
		assertEquals(Arrays.asList("牛仔直筒裤", "默认出价：0.70元", "推广中"), row(10));
		assertEquals("运动速干袜", row(11).get(0));
		assertEquals("已全部加载", text(list, R.id.listview_foot_more));

		// A refresh drops back to the first page of 10.
		refreshList();
		assertEquals("推广计划宝贝列表已刷新", lastToast());
		assertEquals(10, rowCount());
		assertEquals("加载更多", text(list, R.id.listview_foot_more));
	}

	@Test
	public void aRowOpensItsGroupWhoseChartsStatusAndPriceReachTheStandIn() throws Exception {
		CampaignAdGroupDetailActivity detail = openRow(0);
		assertEquals("品牌词推广", text(detail, R.id.campaign_title));
		assertEquals("春装连衣裙", text(detail, R.id.campaigngroup_item_title));
		assertEquals("0.50元", text(detail, R.id.campaigngroup_item_price));
		assertEquals("推广中", text(detail, R.id.campaigngroup_item_status));
		assertEquals(R.drawable.btn_switch_open, switchImage(detail));
		// 默认屏幕上名称至多两行，出价和状态各一行，图表有高度
		assertTrue(lines(detail, R.id.campaigngroup_item_title) <= 2);
		assertEquals(1, lines(detail, R.id.campaigngroup_item_price));
		assertEquals(1, lines(detail, R.id.campaigngroup_item_status));
		assertTrue(detail.findViewById(R.id.chartcontent).getHeight() > 0);

		// 五个图表页：展现、点击率(%)、花费(元)、点击单价(元)、点击，各为30天
		@SuppressWarnings("unchecked")
		List<double[]> report = (List<double[]>) ((AppContext) detail.getApplication()).readObject("custcampaigngrouprpt");
		double[] impressions = report.get(0), clicks = report.get(4);
		for (int d = 0; d < 30; d++) {
			// Positive counts also keep the divisions below from dividing by zero.
			assertTrue(impressions[d] > 0 && clicks[d] > 0);
			// Click rate is clicks over impressions as a percent with two decimals, e.g. 3 over
			// 200 gives round(150)/100 = 1.5; series 3 is cost over clicks in cents, e.g. 1.00
			// over 3 gives round(33.33)/100 = 0.33.
			assertEquals(Math.round(10000 * clicks[d] / impressions[d]) / 100.0, report.get(1)[d], 0.01);
			assertEquals(Math.round(100 * report.get(2)[d] / clicks[d]) / 100.0, report.get(3)[d], 0.01);
		}
		LinearLayout chart = (LinearLayout) detail.findViewById(R.id.chartcontent);
		int[] tabs = { R.id.schart1, R.id.schart2, R.id.schart3, R.id.schart4, R.id.schart5 };
		// Tabs are clicked from last to first, so each click changes the selected chart.
		for (int i = 4; i >= 0; i--) {
			detail.findViewById(tabs[i]).performClick();
			Field values = chart.getChildAt(0).getClass().getDeclaredField("values");
			values.setAccessible(true);
			assertArrayEquals(report.get(i), (double[]) ((List<?>) values.get(chart.getChildAt(0))).get(0), 0);
		}

		// The group starts enabled, so this first switch pauses it.
		detail.findViewById(R.id.edit_status).performClick();
		waitLoaded(detail);
		assertEquals("宝贝已暂停推广", lastToast());
		assertEquals("暂停", text(detail, R.id.campaigngroup_item_status));
		// 空出价、低于5分和读不出数的出价被拒绝，不发送
		detail.findViewById(R.id.campaigngroup_item_edit).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.editpanel).getVisibility());
		detail.findViewById(R.id.edit_button).performClick();
		assertEquals("请输入默认出价", lastToast());
		// 0.04 is below the 5-cent floor and "." cannot be parsed; both get the same toast and
		// nothing is sent, so the loading view stays GONE and the price stays 0.50元.
		for (String refused : new String[] { "0.04", "." }) {
			type(detail, R.id.edit_price, refused);
			detail.findViewById(R.id.edit_button).performClick();
			assertEquals("日限额不能低于5分", lastToast());
		}
		assertEquals(View.GONE, detail.findViewById(R.id.loading).getVisibility());
		assertEquals("0.50元", text(detail, R.id.campaigngroup_item_price));
		// 0.05, the lowest accepted price, is sent and must survive a refresh.
		assertEquals("0.05元", price(detail, "0.05"));
		back(detail);
		assertEquals(Arrays.asList("春装连衣裙", "默认出价：0.05元", "暂停"), row(0));

		detail = openRow(0);
		assertEquals("暂停", text(detail, R.id.campaigngroup_item_status));
		assertEquals(R.drawable.btn_switch_close, switchImage(detail));
		detail.findViewById(R.id.edit_status).performClick();
		waitLoaded(detail);
		assertEquals("宝贝推广中", lastToast());
		assertEquals(R.drawable.btn_switch_open, switchImage(detail));
		detail.findViewById(R.id.campaigngroup_item_edit).performClick();
		// Restores the original price; 0.5 comes back shown with two decimals.
		assertEquals("0.50元", price(detail, "0.5"));
		back(detail);
		assertEquals(Arrays.asList("春装连衣裙", "默认出价：0.50元", "推广中"), row(0));
	}

	/** Sends the given price from the open edit panel, then refreshes; returns the price shown. */
	private static String price(CampaignAdGroupDetailActivity detail, String yuan) {
		type(detail, R.id.edit_price, yuan);
		detail.findViewById(R.id.edit_button).performClick();
		waitLoaded(detail);
		// The toast repeats the price as shown, so the two must agree, and the edit panel closes
		// on success; the refresh that follows proves the service kept the value.
		assertEquals("默认出价已更新为" + text(detail, R.id.campaigngroup_item_price), lastToast());
		assertEquals(View.GONE, detail.findViewById(R.id.editpanel).getVisibility());
		detail.findViewById(R.id.refresh).performClick();
		waitLoaded(detail);
		return text(detail, R.id.campaigngroup_item_price);
	}

	private CampaignAdGroupDetailActivity openRow(int position) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.campaigngroup_listview);
		// getView builds a fresh row view, which performItemClick only hands on to the click
		// listener.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
		CampaignAdGroupDetailActivity detail = AppTestSupport.next(list);
		waitLoaded(detail);
		return detail;
	}

	/** Goes back to the list and refreshes it from the stand-in. */
	private void back(Activity detail) {
		detail.findViewById(R.id.button_back).performClick();
		// Back finishes the detail; the list is then refreshed to show what the service now holds.
		assertTrue(detail.isFinishing());
		refreshList();
	}

	private void refreshList() {
		list.findViewById(R.id.refresh).performClick();
		waitLoaded(list);
	}

	private int rowCount() {
		ListView lv = (ListView) list.findViewById(R.id.campaigngroup_listview);
		// ListView wraps its adapter so that the footer view is counted too, hence the minus one.
		return lv.getAdapter().getCount() - 1;
	}

	private List<String> row(int position) {
		ListView lv = (ListView) list.findViewById(R.id.campaigngroup_listview);
		return texts(lv.getAdapter().getView(position, null, lv));
	}

	private static void waitLoaded(Activity a) {
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	private static int switchImage(Activity a) {
		// getCreatedFromResId tells which drawable resource the switch image was loaded from.
		return shadowOf(((ImageView) a.findViewById(R.id.edit_status)).getDrawable()).getCreatedFromResId();
	}

	private static int lines(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getLineCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
