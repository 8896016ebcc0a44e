/*
 * Tests the feedback screen end to end: the typed text goes out as mail to the mail server held by
 * AppTestSupport, and the result is reported by toast. setUp stores the user name that appears in
 * the subject and empties every mailbox, so each test counts only its own messages.
 */
package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.mail;
import static com.ralnovel.app.AppTestSupport.type;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		((AppContext) RuntimeEnvironment.getApplication()).setProperty("user.user_name", "demo_low");
		mail.purgeEmailFromAllMailboxes();
	}

	/** Types the feedback and contact, presses 提交 and waits for the result toast. */
	private FeedBack send(String content, String contact) {
		// Clearing the toasts first makes the wait end on this send's result rather than on a
		// toast from an earlier send.
		ShadowToast.reset();
		FeedBack feedBack = Robolectric.buildActivity(FeedBack.class).setup().get();
		type(feedBack, R.id.feedback_content, content);
		type(feedBack, R.id.feedback_email, contact);
		feedBack.findViewById(R.id.feedback_publish).performClick();
		waitFor(() -> lastToast() != null);
		return feedBack;
	}

	private static String body(MimeMessage message) throws Exception {
		// CRLF line ends are turned into \n so the body can be compared with plain joined text.
		return message.getContent().toString().replace("\r\n", "\n");
	}

	@Test
	public void emptyFeedbackIsRefusedAndNothingIsSent() {
		FeedBack feedBack = Robolectric.buildActivity(FeedBack.class).setup().get();
		type(feedBack, R.id.feedback_email, "13800000000");
		feedBack.findViewById(R.id.feedback_publish).performClick();
		assertEquals("反馈信息不能为空哦", lastToast());
		// Empty content is refused before any dialog appears or any mail is sent.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void feedbackArrivesWithTheContactLineOnlyWhenGiven() throws Exception {
		send("图表太小", "qq 12345");
		assertEquals("意见反馈邮件已发送", lastToast());
		// A contact of only spaces counts as none, so the second body has no contact line.
		send("很好用", "  ");
		assertEquals("意见反馈邮件已发送", lastToast());

		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("【来自营销助手app】demo_low用户的意见反馈", got[0].getSubject());
		assertEquals("sender@mail.example", got[0].getFrom()[0].toString());
		assertEquals("support@mail.example", got[0].getAllRecipients()[0].toString());
		assertEquals("软件版本：v1.0\n用户联系方式：qq 12345\n意见反馈：图表太小\n", body(got[0]));
		assertEquals("软件版本：v1.0\n意见反馈：很好用\n", body(got[1]));
	}

	@Test
	public void aRefusedLoginShowsTheFailureToast() {
		try {
			// A wrong password on the mail server makes the app's login fail; finally restores the
			// password from the gmailsender.password system property for later tests.
			mail.setUser("sender@mail.example", "sender@mail.example", "another password");
			send("图表太小", "");
			assertEquals("意见反馈邮件发送失败", lastToast());
			assertEquals(0, mail.getReceivedMessages().length);
		} finally {
			mail.setUser("sender@mail.example", "sender@mail.example", System.getProperty("gmailsender.password"));
		}
	}
}
