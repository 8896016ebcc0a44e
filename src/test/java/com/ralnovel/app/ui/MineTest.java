package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.next;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static com.ralnovel.app.ui.AccountTest.serviceData;
import static com.ralnovel.app.ui.AccountTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Mine tab of demo_low, whose user budget only these tests change. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	private Main main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		main = AppTestSupport.login("demo_low", "low123");
		main.findViewById(R.id.main_footbar_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static JSONObject userInfo() throws Exception {
		return serviceData("GetUserInfo", "access_token=" + token("demo_low", "low123")).getJSONObject("user_info");
	}

	private static String shownBudget(String budget) {
		return Double.parseDouble(budget) == 0 ? "<不限定>" : budget + "元";
	}

	@Test
	public void showsTheUserAndRefreshBringsABudgetChangedElsewhere() throws Exception {
		JSONObject info = userInfo();
		assertEquals("demo_low", text(R.id.text_subuser_name));
		assertEquals("10001", text(R.id.text_id));
		assertEquals("账户余额：" + info.getString("balance") + "元", text(R.id.text_balance));
		assertEquals(shownBudget(info.getString("budget")), text(R.id.text_budget));

		String other = info.getString("budget").equals("70.00") ? "80" : "70";
		serviceData("UpdateUserBudget", "access_token=" + token("demo_low", "low123") + "&budget=" + other);
		main.findViewById(R.id.refresh).performClick();
		waitFor(() -> "我的信息已刷新".equals(lastToast()));
		assertEquals(other + ".00元", text(R.id.text_budget));
	}

	private PopupWindow budgetPopup() {
		main.findViewById(R.id.set_budget).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void budgetChangeSendsZeroOrATenMultipleUpToAMillionAndRefusesOthers() throws Exception {
		for (String refused : new String[] { "5", "15", "1000010", "" }) {
			PopupWindow popup = budgetPopup();
			((EditText) popup.getContentView().findViewById(R.id.edit_budget)).setText(refused);
			popup.getContentView().findViewById(R.id.update_id_ok).performClick();
			assertEquals(refused.isEmpty() ? "请输入预算" : "账户每日预算须为0（不限定），或10至1000000之间10的整数倍", lastToast());
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(R.id.update_id_cancel).performClick();
		}
		for (String budget : new String[] { "0", "1000000", "10" }) {
			final PopupWindow popup = budgetPopup();
			((EditText) popup.getContentView().findViewById(R.id.edit_budget)).setText(budget);
			popup.getContentView().findViewById(R.id.update_id_ok).performClick();
			waitFor(() -> !popup.isShowing());
			assertEquals("预算更新成功", lastToast());
			assertEquals(Double.parseDouble(budget), Double.parseDouble(userInfo().getString("budget")), 0);
			assertEquals(budget.equals("0") ? "<不限定>" : budget + ".0元", text(R.id.text_budget));
		}

		// 请求期间取消了弹窗：应答照常显示
		PopupWindow popup = budgetPopup();
		((EditText) popup.getContentView().findViewById(R.id.edit_budget)).setText("20");
		popup.getContentView().findViewById(R.id.update_id_ok).performClick();
		popup.getContentView().findViewById(R.id.update_id_cancel).performClick();
		waitFor(() -> "20.0元".equals(text(R.id.text_budget)));
	}

	@Test
	public void logoutOpensLogin() throws Exception {
		main.findViewById(R.id.button_logout).performClick();
		assertTrue(main.isFinishing());
		assertNull(AppConfig.get("user.access_token"));
		assertTrue(next(main) instanceof Login);
	}
}
