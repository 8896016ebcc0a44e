/*
 * Checks Main's tab bar, the unread badge, shutdown while refresh tasks are pending, and the two
 * ways out. Each of the five radio buttons is paired by index with a fragment tag, and only the
 * fragment of the checked tab has a view attached to a parent.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Parallel arrays: index i pairs a footer button with its fragment tag.
	 */
	private static final int[] TABS = { R.id.main_footbar_account, R.id.main_footbar_campaign, R.id.main_footbar_message,
			R.id.main_footbar_mine, R.id.main_footbar_more };
	private static final String[] TAGS = { "account", "campaign", "message", "mine", "more" };

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
	}

	@Test
	public void theFiveTabsSwitchAndTheBadgeShowsTheDownloadedUnreadCount() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		TextView badge = (TextView) main.findViewById(R.id.main_tab_new_message_tv);
		// demo_low's balance runs out soon: the balance warning and the download-complete message
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		// Visits each tab once and ends back on tab 0.
		for (int tab : new int[] { 1, 2, 3, 4, 0 }) {
			main.findViewById(TABS[tab]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < TABS.length; i++) {
				assertEquals(i == tab, ((RadioButton) main.findViewById(TABS[i])).isChecked());
				Fragment f = main.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
				// A fragment counts as shown only when it exists, is not detached and its view has
				// a parent.
				assertEquals(TAGS[i], i == tab, f != null && !f.isDetached() && f.getView() != null
						&& f.getView().getParent() != null);
			}
		}
	}

	@Test
	public void closingMainWhileTheAccountAndMineRefreshesRunCrashesNothing() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Each AsyncTask goes into the list without running, so the refresh answers can be
		// delivered after Main is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// The first refresh runs on the account tab, the second on the mine tab once it is in
		// front.
		main.findViewById(R.id.refresh).performClick();
		main.findViewById(R.id.main_footbar_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.refresh).performClick();
		AppTestSupport.lastStarted.pause().stop().destroy();
		// One held task per refresh.
		assertEquals(2, tasks.size());
		// 两个刷新的应答在主界面关闭后才到：不崩溃，我的信息照常报告刷新
		tasks.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的信息已刷新", lastToast());
	}

	@Test
	public void backTwiceExitsAndTheMenuExitLogsOut() throws Exception {
		Main main = AppTestSupport.login("demo_rich", "rich123");
		// The first back press only warns; the second finishes Main.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", lastToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());

		Main again = AppTestSupport.login("demo_rich", "rich123");
		// Exit from the options menu finishes Main and clears the stored access token.
		again.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_exit));
		assertTrue(again.isFinishing());
		assertNull(AppConfig.get("user.access_token"));
	}
}
