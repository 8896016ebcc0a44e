/*
 * Drives the campaign tab of Main through Robolectric after logging in as demo_rich. It covers
 * paging through the list footer, the filter and sort popups, keyword search, refresh, batch pause
 * and start, and a load that follows a failed one. setUp starts the host through AppTestSupport
 * and opens the tab. The static helpers look views up again through the fragment tagged "campaign"
 * on every call instead of keeping them. After any action that reloads the list, waitLoaded blocks
 * until the loading view is GONE.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.UIHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The campaign tab of demo_rich (13 campaigns, 9 enabled and 4 paused) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CampaignListTest {

	/**
	 * Titles of the first ten rows in the order the first load shows them; the list shows ten at a
	 * time, so all thirteen rows need one footer click.
	 */
	static final List<String> FIRST_PAGE = Arrays.asList("品牌词推广", "竞品词拦截", "节日促销", "通用词覆盖", "新品首发",
			"会员日活动", "地域定向-华东", "地域定向-华南", "老客回访", "移动端专享");

	/**
	 * The Main activity from setUp; the cache test replaces it with a fresh login.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		main = openCampaigns();
	}

	@Test
	public void listPagesFiltersSortsSearchesAndRefreshes() {
		// Right after setUp the first page is already loaded, so no waitLoaded is needed here.
		assertEquals(FIRST_PAGE, column(main, R.id.campaign_listitem_title));
		assertEquals("加载更多", footer().getText().toString());
		footer().performClick();
		waitLoaded(main);
		// Rows 10 to 12 are the second page, appended after the first ten, and the footer then
		// switches to its finished text.
		assertEquals(Arrays.asList("长尾词拓展", "直播引流", "Winter Sale"), column(main, R.id.campaign_listitem_title).subList(10, 13));
		assertEquals("已加载全部", footer().getText().toString());

		// Each popup row reads as its name and its count, and 13 equals 9 enabled plus 4 paused.
		assertEquals(Arrays.asList("[所有计划, (13)]", "[有效计划, (9)]", "[暂停计划, (4)]"), filterCounts(main));
		// Row 2 of the filter popup reloads the list with only the four paused campaigns and puts
		// the filter's name in the action bar.
		pick(main, R.id.image_filter, 2);
		assertEquals(Collections.nCopies(4, "暂停"), column(main, R.id.campaign_listitem_status));
		assertEquals("暂停计划", text(main, R.id.actionbar_title));

		// 每项排序先降序，再选一次升序
		int[] fields = { R.id.campaign_listitem_click, R.id.campaign_listitem_cost, R.id.campaign_listitem_imp };
		// Sort row i + 1 orders by fields[i]; the check compares parsed numbers rather than
		// titles, so rows with equal values may come in either order without failing.
		for (int i = 0; i < 3; i++) {
			pick(main, R.id.image_sort, i + 1);
			// numbers drops each label's prefix up to the full-width colon before parsing.
			List<Double> down = numbers(column(main, fields[i]));
			pick(main, R.id.image_sort, i + 1);
			List<Double> up = numbers(column(main, fields[i]));
			List<Double> sorted = new ArrayList<Double>(up);
			Collections.sort(sorted);
			assertEquals(sorted, up);
			Collections.reverse(up);
			assertEquals(up, down);
		}

		EditText search = (EditText) view(main, R.id.text_search);
		search.setText("促销");
		// Calling onEditorAction with the search action takes the same path as the keyboard's
		// search key.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitLoaded(main);
		assertEquals(Arrays.asList("节日促销"), column(main, R.id.campaign_listitem_title));

		// Refresh resets everything the earlier steps changed: filter, title, search text and the
		// paging footer.
		view(main, R.id.refresh).performClick();
		waitLoaded(main);
		assertEquals(FIRST_PAGE, column(main, R.id.campaign_listitem_title));
		assertEquals("推广计划", text(main, R.id.actionbar_title));
		assertEquals("", search.getText().toString());
		assertEquals("加载更多", footer().getText().toString());
	}

	@Test
	public void batchPauseAndStartReachTheStandInAndReloadTheList() {
		// In batch edit mode a row tap toggles selection instead of opening the campaign, and the
		// counter follows the taps.
		view(main, R.id.button_batchedit).performClick();
		tap(main, 0);
		tap(main, 1);
		assertEquals("已选择2个计划", text(main, R.id.text_selitems));
		// Rows 0 and 1 go from enabled to paused, so the counts move from 9/4 to 7/6 while the
		// total stays 13; row 2 was already paused.
		view(main, R.id.batchpause).performClick();
		waitLoaded(main);
		// showedToast searches every toast shown, because the refresh toast follows the pause
		// toast and lastToast sees only the newest.
		assertTrue(ShadowToast.showedToast("已暂停所选计划。"));
		assertEquals("计划列表已刷新", lastToast());
		assertEquals(Arrays.asList("暂停", "暂停", "暂停"), column(main, R.id.campaign_listitem_status).subList(0, 3));
		// A successful batch action leaves edit mode and hides the panel.
		assertEquals(View.GONE, view(main, R.id.editpanel).getVisibility());
		assertEquals(Arrays.asList("[所有计划, (13)]", "[有效计划, (7)]", "[暂停计划, (6)]"), filterCounts(main));

		// 重新载入后没有勾选的计划
		view(main, R.id.button_batchedit).performClick();
		assertEquals("已选择0个计划", text(main, R.id.text_selitems));
		// With nothing selected, starting shows a prompt toast instead of changing any row.
		view(main, R.id.batchstart).performClick();
		assertEquals("请先勾选计划", lastToast());

		tap(main, 0);
		tap(main, 1);
		view(main, R.id.batchstart).performClick();
		waitLoaded(main);
		assertTrue(ShadowToast.showedToast("已启用所选计划。"));
		assertEquals(Arrays.asList("推广中", "推广中", "暂停"), column(main, R.id.campaign_listitem_status).subList(0, 3));
		assertEquals(Arrays.asList("[所有计划, (13)]", "[有效计划, (9)]", "[暂停计划, (4)]"), filterCounts(main));

		// 服务出错时报告失败，仍在编辑状态
		view(main, R.id.button_batchedit).performClick();
		tap(main, 0);
		// The outage is switched off in finally, so a failing wait cannot carry it into later
		// steps or tests.
		AppTestSupport.service.outage(503);
		try {
			view(main, R.id.batchpause).performClick();
			waitLoaded(main);
		} finally {
			AppTestSupport.service.outage(0);
		}
		// On failure the app stays in edit mode and the row keeps its old status.
		assertEquals("数据更新失败，请稍后再试", lastToast());
		assertEquals(View.VISIBLE, view(main, R.id.editpanel).getVisibility());
		assertEquals("推广中", column(main, R.id.campaign_listitem_status).get(0));
	}

	@Test
	public void withNoListCachedTheTabStillRefreshesPagesAndOpensACampaign() throws Exception {
		// The cached campaign file is deleted before the tab opens, so the tab starts with no
		// stored list.
		main = AppTestSupport.login("demo_rich", "rich123");
		main.deleteFile(UIHelper.STATIC_CAMPAIGN_KEY);
		main.findViewById(R.id.main_footbar_campaign).performClick();
		waitFor(() -> view(main, R.id.campaign_listview) != null);
		// Batch edit is switched on and off while the list is still empty, before any load.
		view(main, R.id.button_batchedit).performClick();
		view(main, R.id.button_batchedit).performClick();
		view(main, R.id.refresh).performClick();
		waitLoaded(main);
		assertEquals(FIRST_PAGE, column(main, R.id.campaign_listitem_title));
		footer().performClick();
		waitLoaded(main);
		assertEquals(13, column(main, R.id.campaign_listitem_title).size());
		// Outside edit mode a row tap opens the detail fragment tagged campaigndetail.
		tap(main, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("campaigndetail") != null);
	}

	@Test
	public void aLoadAfterAFailedOneShowsItsOwnAnswer() throws Exception {
		// 服务拒绝一次请求(登录凭证失效)
		Field field = CampaignFragment.class.getDeclaredField("mLoginUser");
		field.setAccessible(true);
		User user = (User) field.get(main.getSupportFragmentManager().findFragmentByTag("campaign"));
		String token = user.getAccessToken();
		user.setAccessToken("expired");
		view(main, R.id.refresh).performClick();
		waitLoaded(main);
		assertEquals("数据更新失败，请稍后再试", lastToast());

		// The search after the failed refresh must show its own result, not anything left by the
		// failed load.
		user.setAccessToken(token);
		EditText search = (EditText) view(main, R.id.text_search);
		search.setText("促销");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitLoaded(main);
		assertEquals(Arrays.asList("节日促销"), column(main, R.id.campaign_listitem_title));
	}

	/** Logs in as demo_rich and opens the campaign tab, as a user would. */
	static Main openCampaigns() throws Exception {
		Main main = AppTestSupport.login("demo_rich", "rich123");
		main.findViewById(R.id.main_footbar_campaign).performClick();
		waitFor(() -> view(main, R.id.campaign_listview) != null);
		return main;
	}

	/** A view of the campaign list screen (its fragment view changes after a trip to a detail). */
	static View view(Main main, int id) {
		// Returns null while the fragment or its view is missing, so waitFor conditions can poll
		// it without throwing.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("campaign");
		return f == null || f.getView() == null ? null : f.getView().findViewById(id);
	}

	static String text(Main main, int id) {
		return ((TextView) view(main, id)).getText().toString();
	}

	static void waitLoaded(Main main) {
		// If the load has already ended before this call, the wait returns at once.
		waitFor(() -> view(main, R.id.loading).getVisibility() == View.GONE);
	}

	/** The text of one view in each row of the list. */
	static List<String> column(Main main, int id) {
		ListView list = (ListView) view(main, R.id.campaign_listview);
		// The footer wraps the list's adapter in a HeaderViewListAdapter; the wrapped adapter
		// counts only campaign rows, and getView(i, null, list) builds each row afresh, so rows
		// off screen are read too.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			out.add(((TextView) rows.getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	static void tap(Main main, int position) {
		ListView list = (ListView) view(main, R.id.campaign_listview);
		// performItemClick wants the on-screen child, so the position is offset by the first
		// visible row; idling the main looper runs the work the click posted.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the filter popup and reads its rows, then closes it. */
	static List<String> filterCounts(Main main) {
		view(main, R.id.image_filter).performClick();
		ListView lv = popupList();
		List<String> out = new ArrayList<String>();
		// texts gathers a row's texts, so a row reads like "[name, (count)]".
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(texts(lv.getAdapter().getView(i, null, lv)).toString());
		popup().dismiss();
		return out;
	}

	/** Opens the popup of the given button and picks a row; waits for the list to reload. */
	static void pick(Main main, int button, int position) {
		view(main, button).performClick();
		ListView lv = popupList();
		// Unlike tap, the popup row is built with getView rather than taken from the popup's
		// children.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
		waitLoaded(main);
	}

	private TextView footer() {
		ListView list = (ListView) view(main, R.id.campaign_listview);
		ListAdapter a = list.getAdapter();
		// The last position of the full adapter, footer included, is the footer itself.
		return (TextView) a.getView(a.getCount() - 1, null, list);
	}

	private static List<Double> numbers(List<String> labels) {
		List<Double> out = new ArrayList<Double>();
		// A label such as prefix, full-width colon, "12.5" parses as 12.5; without a colon indexOf
		// gives -1 and substring(0) parses the whole label.
		for (String label : labels)
			out.add(Double.valueOf(label.substring(label.indexOf('：') + 1)));
		return out;
	}

	private static PopupWindow popup() {
		// The newest popup window the application has shown, which is the one the click just
		// opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static ListView popupList() {
		return (ListView) popup().getContentView().findViewById(R.id.lst_hist_campaigns);
	}
}
