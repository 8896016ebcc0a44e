/*
 * Follows login from the Login screen through the LoginProc download screen to Main. It covers a
 * client account, a wrong password, an agent who picks a sub-account on LoginSec, and a download
 * during a service outage. Each screen finishes and starts the next by intent, so the tests read
 * that intent from the finished activity's shadow and build the next activity from it. After the
 * download, the tests check the objects stored under the UIHelper keys and the user that
 * AppContext holds.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.next;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.type;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	private AppContext app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	private Login typeLogin(String name, String password) {
		// setup() takes the activity through create, start, resume and visible.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.edit_user_name, name);
		type(login, R.id.edit_password, password);
		return login;
	}

	/** LoginProc started from the intent that the given screen sent; its download texts are kept. */
	private LoginProc download(android.app.Activity from, final List<String> tips) {
		// getNextStartedActivity consumes the intent, so the next call sees the following one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(LoginProc.class.getName(), intent.getComponent().getClassName());
		// The watcher is added after create but before start, so every text LoginProc writes
		// during the download is captured in order.
		ActivityController<LoginProc> c = Robolectric.buildActivity(LoginProc.class, intent).create();
		((TextView) c.get().findViewById(R.id.download_tips)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int d) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int d) {
			}

			public void afterTextChanged(Editable s) {
				tips.add(s.toString());
			}
		});
		final LoginProc proc = c.start().resume().visible().get();
		// The download is over once LoginProc has started its next activity; peek leaves that
		// intent for next().
		waitFor(() -> shadowOf(proc).peekNextStartedActivity() != null);
		return proc;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void clientLoginDownloadsTheAccountThenOpensMain() throws Exception {
		final Login login = typeLogin("demo_rich", "rich123");
		login.findViewById(R.id.btnlogin).performClick();
		waitFor(() -> login.isFinishing());
		List<String> tips = new ArrayList<String>();
		LoginProc proc = download(login, tips);

		assertEquals(Arrays.asList("开始初始化...", "下载账户概况（总展现、点击、花费）...", "下载账户30天详细数据（总展现、点击、花费）..",
				"解析账户30天详细数据（总展现、点击、花费）..", "下载所有推广计划信息...", "下载账户信息...", "解析即时通知消息..."), tips);
		assertEquals(100, ((ProgressBar) proc.findViewById(R.id.download_progress)).getProgress());
		ArrayList<HashMap<String, Object>> summary = (ArrayList<HashMap<String, Object>>) app.readObject(UIHelper.STATIC_SUMMARY_KEY);
		// Four summary days without errors, five report series of 30 days with the last day above
		// zero, and a first page of 10 campaigns out of total_record 13.
		assertEquals(4, summary.size());
		for (HashMap<String, Object> day : summary)
			assertEquals(Boolean.FALSE, day.get("is_error"));
		ArrayList<double[]> report = (ArrayList<double[]>) app.readObject(UIHelper.STATIC_ACCOUNT_RPT_KEY);
		assertEquals(5, report.size());
		assertEquals(30, report.get(0).length);
		assertTrue(report.get(0)[29] > 0);
		HashMap<String, Object> campaigns = (HashMap<String, Object>) app.readObject(UIHelper.STATIC_CAMPAIGN_KEY);
		assertEquals(13, campaigns.get("total_record"));
		assertEquals(10, ((List<?>) campaigns.get("campaigns")).size());
		User user = app.getLoginUser();
		assertEquals("10002", user.getUserId());
		assertEquals("demo_rich", user.getUserName());
		assertEquals("58000.00", user.getBalance());
		ArrayList<Message> messages = (ArrayList<Message>) app.readObject(UIHelper.STATIC_MESSAGE_KEY);
		assertEquals("账户下载完成", messages.get(messages.size() - 1).getTitle());
		assertEquals(String.valueOf(messages.size()), app.getProperty("user.initmsgcount"));
		assertTrue(proc.isFinishing());
		assertTrue(next(proc) instanceof Main);
	}

	@Test
	public void aWrongPasswordShowsTheServiceMessageAndStaysOnLogin() {
		final Login login = typeLogin("demo_rich", "wrong");
		login.findViewById(R.id.btnlogin).performClick();
		// The toast carries the service's answer; Login neither finishes nor starts another
		// screen.
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void agentLoginPicksASubAccountAndDownloadsUnderIt() throws Exception {
		final Login login = typeLogin("demo_agent", "agent123");
		// logintype2 selects agent login, which leads to LoginSec before any download.
		login.findViewById(R.id.logintype2).performClick();
		login.findViewById(R.id.btnlogin).performClick();
		waitFor(() -> login.isFinishing());
		final LoginSec sec = next(login);
		ListView list = (ListView) sec.findViewById(R.id.lst_sub_account);
		assertEquals(Arrays.asList("请选择子账户", "agent_east", "agent_west", "登录"), texts(sec.getWindow().getDecorView()));
		// Choosing row 1 checks its box and clears row 0's.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cb_subaccount)).isChecked());
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cb_subaccount)).isChecked());
		sec.findViewById(R.id.btnsublogin).performClick();
		assertTrue(sec.isFinishing());
		LoginProc proc = download(sec, new ArrayList<String>());

		// The user keeps the agent's name while its id, sub-user name and balance come from the
		// chosen sub-account.
		User user = app.getLoginUser();
		assertEquals("10004", user.getUserId());
		assertEquals("agent_west", user.getSubUserName());
		assertEquals("demo_agent", user.getUserName());
		assertTrue(user.getIsService());
		assertEquals("980.00", user.getBalance());
		Main main = next(proc);
		// The mine tab shows the sub-account name, with the agent's name in brackets below it.
		main.findViewById(R.id.main_footbar_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("agent_west", ((TextView) main.findViewById(R.id.text_subuser_name)).getText().toString());
		assertEquals("(代理：demo_agent)", ((TextView) main.findViewById(R.id.text_user_name)).getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aDownloadDuringAnOutageEndsAndKeepsTheKnownUsers() throws Exception {
		// A first, successful login stores demo_rich as a known user before demo_low's download
		// meets the outage.
		AppTestSupport.login("demo_rich", "rich123");
		final Login login = typeLogin("demo_low", "low123");
		login.findViewById(R.id.btnlogin).performClick();
		waitFor(() -> login.isFinishing());
		AppTestSupport.service.outage(503);
		try {
			// finally restores the service even if waiting for the download fails.
			download(login, new ArrayList<String>());
		} finally {
			AppTestSupport.service.outage(0);
		}
		// After the failed download, the stored user list still starts with demo_rich.
		ArrayList<User> users = (ArrayList<User>) app.readObject(UIHelper.STATIC_ALLUSER_KEY);
		assertEquals("10002", users.get(0).getUserId());
	}
}
