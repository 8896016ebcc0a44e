package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.next;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private Main main;
	private AppContext app;
	private View more;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		main = AppTestSupport.login("demo_low", "low123");
		app = (AppContext) main.getApplication();
		main.findViewById(R.id.main_footbar_more).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("more") != null);
		more = main.getSupportFragmentManager().findFragmentByTag("more").getView();
	}

	private void click(int id) {
		more.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	/** Types the days into the open popup and confirms them. */
	private void days(String days) {
		View content = popup().getContentView();
		((EditText) content.findViewById(R.id.edit_days)).setText(days);
		content.findViewById(R.id.update_id_ok).performClick();
	}

	@SuppressWarnings("unchecked")
	private User savedUser() {
		for (User u : (ArrayList<User>) app.readObject(UIHelper.STATIC_ALLUSER_KEY))
			if ("10001".equals(u.getUserId()))
				return u;
		return null;
	}

	@Test
	public void theAlertSwitchIsSavedForTheUserAndGreysTheIntervalRow() {
		TextView interval = (TextView) more.findViewById(R.id.set_interval);
		click(R.id.button_acceptmsg);
		assertEquals("已关闭余额预警消息", lastToast());
		assertFalse(app.getAcceptMessage());
		assertFalse(savedUser().getHaswarn());
		assertEquals(Color.GRAY, interval.getCurrentTextColor());
		assertEquals(View.GONE, more.findViewById(R.id.set_interval_img).getVisibility());
		click(R.id.set_acceptmsg_interval);
		assertNull(popup());

		click(R.id.button_acceptmsg);
		assertEquals("已开启余额预警消息", lastToast());
		assertTrue(app.getAcceptMessage());
		assertTrue(savedUser().getHaswarn());
		assertEquals(View.VISIBLE, more.findViewById(R.id.set_interval_img).getVisibility());
	}

	@Test
	public void warningDaysFrom1To30AreSavedAndShownOthersRefused() {
		TextView interval = (TextView) more.findViewById(R.id.set_interval);
		assertEquals("15天", interval.getText().toString());
		click(R.id.set_acceptmsg_interval);
		assertEquals("15", ((EditText) popup().getContentView().findViewById(R.id.edit_days)).getText().toString());
		days("");
		assertEquals("请输入余额预警天数", lastToast());
		for (String refused : new String[] { "0", "31", "99999999999" }) {
			days(refused);
			assertEquals("预计消费天数范围为1-30天", lastToast());
		}
		assertTrue(popup().isShowing());
		assertEquals(15, AppConfig.getAcceptMessageInterval());

		days("30");
		assertFalse(popup().isShowing());
		assertEquals("30天", interval.getText().toString());
		assertEquals(30, AppConfig.getAcceptMessageInterval());
		assertEquals(30, savedUser().getWarndays());

		click(R.id.set_acceptmsg_interval);
		days("1");
		assertEquals("1天", interval.getText().toString());
		assertEquals(1, savedUser().getWarndays());
	}

	@Test
	public void checkUpdateComparesTheStandInsVersionWithTheApps() {
		assertEquals("1.0", app.curNetVersionName);
		click(R.id.set_update);
		assertEquals("您的营销助手已经是最新版本了。", lastToast());

		app.curNetVersionName = "1.1";
		click(R.id.set_update);
		assertEquals("您的营销助手已经是最新版本了", lastToast());
	}

	@Test
	public void feedbackAndAboutOpenAndAboutShowsTheAppsVersion() throws Exception {
		click(R.id.set_feedback);
		assertTrue(next(main) instanceof FeedBack);
		click(R.id.set_about);
		About about = next(main);
		assertTrue(texts(about.getWindow().getDecorView()).contains("当前版本：1.0"));
		about.findViewById(R.id.button_back).performClick();
		assertTrue(about.isFinishing());
	}
}
