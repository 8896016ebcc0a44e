/*
 * Checks the account tab of Main against figures fetched directly from PhoneService. serviceData
 * posts a form to a service method and unwraps its result, token logs in to obtain an access
 * token, and assertTiles compares the three tile pages with the sums for 0, 1, 7 and 30 days.
 * Tests log in through AppTestSupport and then inspect the balance, tiles, charts and chart table.
 * Others tamper with the saved state or with the fragment's token, to check that refresh replaces
 * stale figures and that a refused refresh leaves them alone.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.next;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.UIHelper;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Chart tab ids in the same order as the series of the saved report, so clicking CHARTS[i]
	 * must draw report.get(i).
	 */
	private static final int[] CHARTS = { R.id.schart1, R.id.schart2, R.id.schart3, R.id.schart4, R.id.schart5 };

	/** Asks the stand-in directly (as another client would, the form POSTed) and returns the answer's data. */
	static JSONObject serviceData(String method, String query) throws Exception {
		URL url = new URL("http://127.0.0.1:" + AppTestSupport.service.port() + "/Phone.asmx/" + method);
		URLConnection c = url.openConnection();
		// setDoOutput turns the request into a POST whose body is the query string; the values are
		// not URL-encoded, so they must stay plain.
		c.setDoOutput(true);
		c.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The JSON is cut out between the first '{' and the last '}', so whatever surrounds it in
		// the body is ignored; the payload sits under result.
		JSONObject result = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1)).getJSONObject("result");
		// A failed call fails the test with the whole result as its message; when data is absent,
		// optJSONObject makes this return null.
		assertEquals(result.toString(), false, result.getBoolean("is_error"));
		return result.optJSONObject("data");
	}

	static String token(String name, String password) throws Exception {
		return serviceData("ClientLogin", "user_name=" + name + "&pwd=" + password).getString("access_token");
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View tile(Main main, int page) {
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>; the
		// fragment only exists once the pager has created that page, which assertTiles ensures by
		// selecting the page first.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		return f.getView();
	}

	private static String mark(JSONObject today, JSONObject yesterday, String key) throws Exception {
		double now = today.getDouble(key), before = yesterday.getDouble(key);
		// The arrow a title should carry: up when today is larger, down when smaller, nothing when
		// equal; for example, 120 impressions against 100 gives ↑.
		return now > before ? "↑" : now < before ? "↓" : "";
	}

	/** The tiles of the three pages show the stand-in's figures for today (against yesterday), 7 and 30 days. */
	private static void assertTiles(Main main, String token) throws Exception {
		JSONObject[] sums = new JSONObject[4];
		// Index 0 is today and index 1 is yesterday, the figures page 0 compares.
		int[] days = { 0, 1, 7, 30 };
		for (int i = 0; i < 4; i++)
			sums[i] = serviceData("GetUserReportSum", "access_token=" + token + "&days=" + days[i]);
		for (int page = 0; page < 3; page++) {
			((LinearLayout) main.findViewById(R.id.indicator)).getChildAt(page).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			View tile = tile(main, page);
			// Page 0 shows today; pages 1 and 2 skip the yesterday sum, so page 1 reads sums[2] (7
			// days) and page 2 reads sums[3] (30 days).
			JSONObject sum = sums[page == 0 ? 0 : page + 1];
			assertEquals(sum.getString("impression"), text(tile, R.id.txt_account_epx));
			assertEquals(sum.getString("click"), text(tile, R.id.txt_account_click));
			assertEquals(sum.getString("cost"), text(tile, R.id.txt_account_pay));
			// Only the today page carries trend arrows and yesterday's figures.
			if (page == 0) {
				assertEquals("展现量" + mark(sums[0], sums[1], "impression"), text(tile, R.id.title_account_epx));
				assertEquals("点击量" + mark(sums[0], sums[1], "click"), text(tile, R.id.title_account_click));
				assertEquals("消费(元)" + mark(sums[0], sums[1], "cost"), text(tile, R.id.title_account_pay));
				assertEquals("昨日:" + sums[1].getString("impression"), text(tile, R.id.txt_accounty_epx));
				assertEquals("昨日:" + sums[1].getString("cost"), text(tile, R.id.txt_accounty_pay));
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void accountTabShowsBalanceTilesChartsAndTable() throws Exception {
		Main main = AppTestSupport.login("demo_rich", "rich123");
		String token = token("demo_rich", "rich123");
		JSONObject info = serviceData("GetUserInfo", "access_token=" + token).getJSONObject("user_info");
		assertEquals(info.getString("balance") + "元", text(main.getWindow().getDecorView(), R.id.txt_account_balance));
		assertEquals("预计可消费" + info.getString("remain_days") + "天", text(main.getWindow().getDecorView(), R.id.txt_account_remaindays));
		assertTiles(main, token);

		// The report Main saved after loading, one double[] per chart series, read back from the
		// app's object store.
		ArrayList<double[]> report = (ArrayList<double[]>) ((AppContext) RuntimeEnvironment.getApplication())
				.readObject(UIHelper.STATIC_ACCOUNT_RPT_KEY);
		LinearLayout chart = (LinearLayout) main.findViewById(R.id.chartcontent);
		// Tab 0 comes last, so the first chart, selected from the start, is also checked after
		// another tab was chosen.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			main.findViewById(CHARTS[i]).performClick();
			for (int j = 0; j < CHARTS.length; j++)
				assertEquals(i == j, ((RadioButton) main.findViewById(CHARTS[j])).isChecked());
			assertEquals(1, chart.getChildCount());
			// The chart view holds its series in a field named values; reflection reads it so the
			// drawn data can be compared with the saved report.
			Field values = chart.getChildAt(0).getClass().getDeclaredField("values");
			values.setAccessible(true);
			assertArrayEquals(report.get(i), ((List<double[]>) values.get(chart.getChildAt(0))).get(0), 0);
		}

		main.findViewById(R.id.showtable).performClick();
		ChartTableView table = next(main);
		List<String> cells = texts(table.findViewById(R.id.table));
		// body cells first, row 0 is yesterday: impressions, clicks, click rate, cost, cost per click
		JSONObject yesterday = serviceData("GetUserReportSum", "access_token=" + token + "&days=1");
		assertEquals(yesterday.getString("impression"), cells.get(0));
		assertEquals(yesterday.getString("click"), cells.get(1));
		assertEquals(yesterday.getDouble("cost"), Double.parseDouble(cells.get(3)), 0.001);
		// 5 measures over 30 rows give 150 body cells, and 36 more texts bring the table to 186.
		assertEquals(1 + 5 + 30 + 5 * 30, cells.size());
		assertTrue(cells.contains("展现\n量"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refreshBringsTheServicesCurrentFigures() throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		AppTestSupport.type(login, R.id.edit_user_name, "demo_rich");
		AppTestSupport.type(login, R.id.edit_password, "rich123");
		login.findViewById(R.id.btnlogin).performClick();
		waitFor(() -> login.isFinishing());
		final LoginProc proc = next(login);
		// Main is not started yet: LoginProc has finished saving, so the saved user and summary
		// can be altered before Main first reads them.
		waitFor(() -> proc.isFinishing());
		// what Main will show is stale: the saved user and figures no longer match the service
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		User user = app.getLoginUser();
		// Marker values: Main must show them, proving it reads the saved state, until the refresh
		// replaces them.
		user.setBalance("1.00");
		user.setRemainDays("0");
		app.saveLoginUser(user);
		ArrayList<HashMap<String, Object>> summary = (ArrayList<HashMap<String, Object>>) app.readObject(UIHelper.STATIC_SUMMARY_KEY);
		for (HashMap<String, Object> day : summary)
			day.put("impression", "-7");
		app.saveObject(summary, UIHelper.STATIC_SUMMARY_KEY);
		Main main = next(proc);
		assertEquals("1.00元", text(main.getWindow().getDecorView(), R.id.txt_account_balance));
		assertEquals("-7", text(tile(main, 0), R.id.txt_account_epx));

		main.findViewById(R.id.refresh).performClick();
		// The toast signals that the refresh has finished and the views were updated.
		waitFor(() -> "账户已更新".equals(lastToast()));
		String token = token("demo_rich", "rich123");
		JSONObject info = serviceData("GetUserInfo", "access_token=" + token).getJSONObject("user_info");
		assertEquals(info.getString("balance") + "元", text(main.getWindow().getDecorView(), R.id.txt_account_balance));
		assertEquals("预计可消费" + info.getString("remain_days") + "天", text(main.getWindow().getDecorView(), R.id.txt_account_remaindays));
		assertTiles(main, token);
	}

	@Test
	public void aRecreatedMainKeepsThePeriodOfEachTilePage() throws Exception {
		AppTestSupport.login("demo_rich", "rich123");
		// recreate() runs the destroy-and-create cycle of a configuration change on the controller
		// that login's start() recorded; each page must still show its own period afterwards.
		Main again = (Main) AppTestSupport.lastStarted.recreate().get();
		assertTiles(again, token("demo_rich", "rich123"));
	}

	@Test
	public void aRefusedRefreshKeepsTheBalanceAndRedrawsTheChart() throws Exception {
		Main main = AppTestSupport.login("demo_rich", "rich123");
		AppContext app = (AppContext) main.getApplication();
		String balance = app.getLoginUser().getBalance();
		// 服务拒绝这次刷新(登录凭证失效)
		Field token = AccountFragment.class.getDeclaredField("access_token");
		token.setAccessible(true);
		token.set(main.getSupportFragmentManager().findFragmentByTag("account"), "expired");
		main.findViewById(R.id.refresh).performClick();
		// The loading view turning GONE marks the end of the refresh, whether it succeeded or
		// failed.
		waitFor(() -> main.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals("数据更新失败，请稍后再试", lastToast());
		// The saved balance must be unchanged, one chart must be drawn again and the chart tabs
		// must stay usable.
		assertEquals(balance, app.getLoginUser().getBalance());
		assertEquals(1, ((LinearLayout) main.findViewById(R.id.chartcontent)).getChildCount());
		assertTrue(main.findViewById(CHARTS[1]).isClickable());
	}
}
