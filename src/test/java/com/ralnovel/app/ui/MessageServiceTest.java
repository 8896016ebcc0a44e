package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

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

	/** Runs the service that Main started, as the system would, and waits for its first poll. */
	private void poll(Main main, final String badge) {
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		User user = (User) started.getSerializableExtra("loginuser");
		assertEquals("demo_low", user.getUserName());
		assertEquals("10001", user.getUserId());
		service = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
		final TextView count = (TextView) main.findViewById(R.id.main_tab_new_message_tv);
		waitFor(() -> badge.equals(count.getText().toString()));
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Message> stored(Main main) {
		return (ArrayList<Message>) ((AppContext) main.getApplication()).readObject(UIHelper.STATIC_MESSAGE_KEY);
	}

	@Test
	public void pollStoresTheStandInsWarningAndItsCountReachesTheBadge() throws Exception {
		Main main = AppTestSupport.login("demo_low", "low123");
		assertEquals("2", ((TextView) main.findViewById(R.id.main_tab_new_message_tv)).getText().toString());

		poll(main, "3");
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
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);

		poll(main, "2");
		assertEquals(3, stored(main).size());
	}
}
