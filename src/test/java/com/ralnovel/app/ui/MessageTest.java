/*
 * Tests the message tab: the list of stored messages, opening one into a detail view that replaces
 * the list and marks it read, deleting by long press, and refresh. setUp logs in as demo_low,
 * whose two stored messages are a balance warning and the download notice, and opens the tab. The
 * helpers read titles and the badge from freshly built row views, and the stored list through
 * AppContext.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.texts;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.common.UIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private Main main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		main = AppTestSupport.login("demo_low", "low123");
		main.findViewById(R.id.main_footbar_message).performClick();
		waitFor(() -> tab() != null && tab().getView() != null);
	}

	private Fragment tab() {
		return main.getSupportFragmentManager().findFragmentByTag("message");
	}

	private ListView list() {
		return (ListView) tab().getView().findViewById(R.id.message_listview);
	}

	private View row(int position) {
		// Each call builds a new row from the adapter, so it reflects the adapter's current data
		// rather than what is on screen.
		return list().getAdapter().getView(position, null, list());
	}

	private List<String> titles() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			out.add(texts(row(i)).get(0));
		return out;
	}

	private String badge() {
		TextView count = (TextView) main.findViewById(R.id.main_tab_new_message_tv);
		// A hidden badge reads as the empty string.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Message> stored() {
		return (ArrayList<Message>) ((AppContext) main.getApplication()).readObject(UIHelper.STATIC_MESSAGE_KEY);
	}

	@Test
	public void listsTheMessagesAndOpeningOneShowsItMarksItReadAndLowersTheBadge() {
		assertEquals(List.of("推广账户余额预警", "账户下载完成"), titles());
		assertEquals("2", badge());

		list().performItemClick(row(0), 0, 0);
		// Opening a message detaches the list fragment and shows the detail in the tab content.
		waitFor(() -> tab().isDetached());
		List<String> detail = texts(main.findViewById(android.R.id.tabcontent));
		assertTrue(detail.contains("推广账户余额预警"));
		assertTrue(detail.stream().anyMatch(t -> t.startsWith("您的账户余额为320.00元")));
		// Reading the first message lowers the badge to 1 and stores status 1 for it, while the
		// second stays at 0.
		assertEquals("1", badge());
		assertEquals(1, stored().get(0).getStatus());
		assertEquals(0, stored().get(1).getStatus());

		// Back brings the list fragment back with both messages still there.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> !tab().isDetached() && tab().getView() != null);
		assertEquals(2, list().getAdapter().getCount());
	}

	/** Long-presses the first row (the press is consumed, so no click opens it) and answers the confirm. */
	private void longPressFirst(int button) {
		// onItemLongClick returns true, which consumes the press.
		assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLongPressDeletesAfterTheConfirmUntilNoneIsLeft() {
		// The second message is opened first, so after the warning is deleted the only message
		// left is read and the badge is hidden.
		list().performItemClick(row(1), 1, 0);
		waitFor(() -> tab().isDetached());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> tab().getView() != null && list().getChildCount() == 2);
		// The negative button cancels, and nothing is deleted.
		longPressFirst(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, stored().size());

		longPressFirst(DialogInterface.BUTTON_POSITIVE);
		assertEquals("消息已删除", lastToast());
		assertEquals(List.of("账户下载完成"), titles());
		assertEquals("", badge());
		// 剩下的是已读消息：行里不再有新消息标记
		ImageView mark = (ImageView) list().getChildAt(0).findViewById(R.id.message_listitem_status);
		assertNull(mark.getDrawable());

		longPressFirst(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, stored().size());
		// With no messages left the list is hidden and the empty view shows its text.
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(List.of("您还没有任何消息哦~"), texts(tab().getView().findViewById(R.id.empty)));
	}

	@Test
	public void refreshAsksTheStandInOnlyOnceTheLoginStampIsADayOld() {
		View refresh = tab().getView().findViewById(R.id.refresh);
		// While loginMsgStamp holds today's date, refresh reports no new warning and the store
		// keeps its two messages.
		refresh.performClick();
		assertEquals("没有新的余额预警消息", lastToast());
		assertEquals(2, stored().size());

		((AppContext) main.getApplication()).loginMsgStamp = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
		// With loginMsgStamp set to yesterday in yyyy-MM-dd form, this refresh fetches again and
		// appends a second warning at the end of the list.
		refresh.performClick();
		waitFor(() -> "消息已更新".equals(lastToast()));
		assertEquals(List.of("推广账户余额预警", "账户下载完成", "推广账户余额预警"), titles());
	}
}
