/*
 * Tests the polling service that Main starts after login. Its first poll stores a new balance
 * warning and broadcasts the unread count, which Main shows on the message tab badge. started
 * reads the service intent that Main sent, and poll builds the service from it and waits for both
 * the broadcast and the badge. The ServiceController stays in a field, so the previous instance is
 * destroyed before the next starts and again after each test.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

	/**
	 * At most one service runs at a time; tearDown destroys it so its poll cannot outlive the
	 * test.
	 */
	private ServiceController<MessageService> service;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	/** The service that Main started for demo_low. */
	private static Intent started(Main main) {
		// getNextStartedService consumes the intent, so another call returns the next start or
		// null.
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		User user = (User) started.getSerializableExtra("loginuser");
		assertEquals("demo_low", user.getUserName());
		assertEquals("10001", user.getUserId());
		return started;
	}

	/** Runs the service as the system would and waits for its first poll's count on the badge; returns it. */
	private String poll(Main main, Intent started) {
		// Broadcasts already sent are counted first, so the wait and the read look only at the new
		// one at index sent.
		final int sent = shadowOf(main.getApplication()).getBroadcastIntents().size();
		if (service != null)
			service.destroy();
		service = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
		List<Intent> broadcasts = shadowOf(main.getApplication()).getBroadcastIntents();
		waitFor(() -> broadcasts.size() > sent);
		// The count reads -1 only when the broadcast has no msgcount extra.
		final String count = String.valueOf(broadcasts.get(sent).getIntExtra("msgcount", -1));
		final TextView badge = (TextView) main.findViewById(R.id.main_tab_new_message_tv);
		waitFor(() -> count.equals(badge.getText().toString()));
		return count;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Message> stored(Main main) {
		return (ArrayList<Message>) ((AppContext) main.getApplication()).readObject(UIHelper.STATIC_MESSAGE_KEY);
	}

	@Test
	public void pollStoresTheStandInsWarningAndItsCountReachesTheBadge() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		assertEquals("2", ((TextView) main.findViewById(R.id.main_tab_new_message_tv)).getText().toString());

		// demo_low starts with 2 stored messages; the poll appends the warning as a third, of type
		// 1, so the count becomes 3.
		assertEquals("3", poll(main, started(main)));
		ArrayList<Message> messages = stored(main);
		assertEquals(3, messages.size());
		Message added = messages.get(2);
		assertEquals(1, added.getType());
		assertTrue(added.getContent().startsWith("您的账户余额为320.00元"));
	}

	@Test
	public void theBroadcastCountIsTheUnreadCount() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		main.findViewById(R.id.main_footbar_message).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("message") != null);
		ListView lv = (ListView) main.getSupportFragmentManager().findFragmentByTag("message").getView()
				.findViewById(R.id.message_listview);
		// Opening the first message marks it read, so with the new warning there are 3 stored but
		// 2 unread.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);

		assertEquals("2", poll(main, started(main)));
		assertEquals(3, stored(main).size());
	}

	@Test
	public void withTheAlertSwitchedOffAPollStoresNoWarning() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		Intent started = started(main);
		main.findViewById(R.id.main_footbar_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// button_acceptmsg on the more tab toggles balance warnings; while they are off, a poll
		// stores nothing and the count stays 2.
		main.findViewById(R.id.button_acceptmsg).performClick();
		assertEquals("已关闭余额预警消息", lastToast());
		assertEquals("2", poll(main, started));
		assertEquals(2, stored(main).size());

		main.findViewById(R.id.button_acceptmsg).performClick();
		assertEquals("已开启余额预警消息", lastToast());
		assertEquals("3", poll(main, started));
	}

	@Test
	public void aSecondStartReplacesThePollOfTheFirst() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		final List<Intent> broadcasts = shadowOf(main.getApplication()).getBroadcastIntents();
		final int sent = broadcasts.size();
		// Two start commands reach the service before its first poll answers.
		service = Robolectric.buildService(MessageService.class, started(main)).create().startCommand(0, 1).startCommand(0, 2);
		waitFor(() -> broadcasts.size() > sent);
		// The pause gives a second poll time to broadcast if the first one had not been replaced.
		Thread.sleep(1000);
		assertEquals(sent + 1, broadcasts.size());
		assertEquals(3, stored(main).size());
	}

	@Test
	public void thePollEndsWithItsMainSoANewLoginHasOnePoll() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		started(main);
		// Menu exit and then destroying Main stop the service.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_exit));
		AppTestSupport.lastStarted.destroy();
		Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
		assertEquals(MessageService.class.getName(), stopped.getComponent().getClassName());

		Main again = AppTestSupport.login("demo_low", "low123");
		started(again);
		// The new login starts the service once, with no second start queued.
		assertNull(shadowOf(again.getApplication()).getNextStartedService());
	}
}
