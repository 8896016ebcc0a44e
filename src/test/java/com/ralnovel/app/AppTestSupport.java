/*
 * Shared scaffolding for the app's tests. startHost brings up a PhoneService on a free loopback
 * port and a GreenMail SMTP server once per JVM, publishes their addresses through system
 * properties, and resets AppConfig so it binds to the current test's application. Tests then drive
 * screens with type and performClick, and use waitFor to pump the main looper until background
 * work has posted its results. They follow activity launches with start and next, and start
 * records each controller in lastStarted. login chains these steps through Login and LoginProc to
 * reach Main, and texts flattens a view tree into the strings a user would see.
 */
package com.ralnovel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralnovel.app.ui.Login;
import com.ralnovel.app.ui.LoginProc;
import com.ralnovel.app.ui.Main;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.PhoneService;

/**
 * What the host does for the app in tests and in Start: the web service stand-in and an SMTP
 * server on loopback, the settings that point the app at them, and reading the screen.
 */
public class AppTestSupport {

	/**
	 * Set on the first startHost call and kept for the rest of the JVM; startHost starts the
	 * servers only while this is still null.
	 */
	public static PhoneService service;
	/**
	 * Started together with service; the app reaches it through the gmailsender.host and
	 * gmailsender.port properties.
	 */
	public static GreenMail mail;
	/** The controller of the activity that start() started last, to end it as the system would. */
	public static ActivityController<?> lastStarted;

	/** Starts the stand-ins once per JVM (the app reads its hosts once) and resets AppConfig. */
	public static void startHost() throws Exception {
		if (service == null) {
			// Port 0 asks for any free port, so the real port is read back with port() before it
			// goes into the property the app reads.
			service = PhoneService.start(0, "stubs/webservice/phone-data.txt");
			System.setProperty("ralnovel.api.host", "http://127.0.0.1:" + service.port() + "/");
			// The same free-port approach for SMTP, bound to loopback only.
			mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.start();
			// the sender account that FeedBack logs in with, its password a setting of the host
			System.setProperty("gmailsender.password", "host-given secret");
			// The account gets the password read back from the property just set, so the server
			// and the app's sender use one value.
			mail.setUser("sender@mail.example", "sender@mail.example", System.getProperty("gmailsender.password"));
			System.setProperty("gmailsender.host", "127.0.0.1");
			// Read after start(), since the bound port is only known once the server is running.
			System.setProperty("gmailsender.port", String.valueOf(mail.getSmtp().getPort()));
		}
		// AppConfig keeps the first context for good; each test has a new application.
		Field f = AppConfig.class.getDeclaredField("appConfig");
		f.setAccessible(true);
		// Clearing the static field makes the following getAppConfig call build a new instance on
		// this test's application instead of keeping an earlier one.
		f.set(null, null);
		AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds (background tasks post their results). */
	public static void waitFor(BooleanSupplier condition) {
		// A 20-second deadline: the assertion fails the test instead of looping forever. Each pass
		// runs the messages that background threads posted to the main looper, and the short sleep
		// gives those threads time to post.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle after the condition holds, so messages posted together with the one that
		// satisfied it are handled before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must carry an explicit component; the class is loaded by name, so the caller
		// need not know the activity type at compile time.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		lastStarted = c;
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// returned activity has its views in place.
		return c.setup().get();
	}

	/** The next activity that this one started, started in its turn. */
	public static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity consumes the recorded intent, so a second call on the same
		// activity yields the launch after that one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return start(intent);
	}

	/** Logs in as a client from a new Login screen and lets LoginProc download; returns Main. */
	public static Main login(String name, String password) throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.edit_user_name, name);
		type(login, R.id.edit_password, password);
		login.findViewById(R.id.btnlogin).performClick();
		// peekNextStartedActivity leaves the intent in place for next() to take; LoginProc is then
		// waited for the same way while it downloads.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final LoginProc proc = next(login);
		waitFor(() -> shadowOf(proc).peekNextStartedActivity() != null);
		return next(proc);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The visible texts of a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Invisible and gone views are skipped with their whole subtree, so children of a hidden
		// layout never show up.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Subclasses such as Button and EditText count as TextView too; empty texts are dropped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		// Children are visited depth-first in index order, which fixes the order of the returned
		// list.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
