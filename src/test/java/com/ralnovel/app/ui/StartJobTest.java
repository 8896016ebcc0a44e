package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.next;
import static com.ralnovel.app.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
	}

	@Test
	public void introShowsThreePagesThenLoginAndIsSkippedOnTheNextStart() throws Exception {
		Introduce intro = Robolectric.buildActivity(Introduce.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		View enter = pager.findViewById(R.id.button_enter);
		enter.performClick();
		assertTrue(intro.isFinishing());
		assertTrue(next(intro) instanceof Login);

		Introduce second = Robolectric.buildActivity(Introduce.class).setup().get();
		assertTrue(second.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusesAnEmptyNameOrPasswordWithoutARequest() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btnlogin).performClick();
		assertEquals("请输入账户", lastToast());
		type(login, R.id.edit_user_name, "demo_rich");
		login.findViewById(R.id.btnlogin).performClick();
		assertEquals("请输入密码", lastToast());
		assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberedNameAndPasswordShowOnTheNextLoginEncrypted() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.edit_user_name, "demo_rich");
		type(login, R.id.edit_password, "rich123");
		((CheckBox) login.findViewById(R.id.cb_remember_pwd)).setChecked(true);
		login.findViewById(R.id.btnlogin).performClick();
		String stored = AppConfig.get("user.password");
		assertFalse(stored.isEmpty());
		assertNotEquals("rich123", stored);

		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("demo_rich", ((EditText) again.findViewById(R.id.edit_user_name)).getText().toString());
		assertEquals("rich123", ((EditText) again.findViewById(R.id.edit_password)).getText().toString());
	}
}
