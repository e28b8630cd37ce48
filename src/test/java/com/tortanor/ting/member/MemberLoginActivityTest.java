package com.tortanor.ting.member;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.AppTest;
import com.tortanor.ting.R;

import standin.WebServiceStandIn;

public class MemberLoginActivityTest extends AppTest {

	/** Types the name and password, presses login and returns the toast it gives. */
	private static String login(MemberLoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.etUserName)).setText(name);
		((EditText) login.findViewById(R.id.etPassWord)).setText(password);
		// The count taken before the click lets the wait tell a new toast from those already
		// shown.
		int shown = ShadowToast.shownToastCount();
		login.findViewById(R.id.buttonLogin).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > shown || login.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void anActiveUserIsLoggedInFromTheMemberTab() {
		memberTab().findViewById(R.id.TextView_TextLogin).performClick();
		MemberLoginActivity login = next(MemberLoginActivity.class);
		// Even this success answers with a toast, yet the application keeps the id, password, name
		// and level 2.
		assertEquals("会员功能受限，请联系在线客服！", login(login, "tester", "test123"));
		WebServiceStandIn.Call call = server.lastCall("GetUserLogin");
		assertEquals("webservice.player.example", call.host);
		assertEquals("1_GetUserLogin", call.params.get("controlID"));
		MyApplication app = app();
		assertEquals("tester|test123|tester|2", app.getUserID() + "|" + app.getPassWord() + "|" + app.getUserName() + "|" + app.getUserLevel());
	}

	@Test
	public void anInactiveUserOrAWrongPasswordIsToldAndLeftLoggedOut() {
		MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
		// Logging in successfully first shows that a failed login clears what the success stored:
		// id and name empty, level 0.
		login(login, "tester", "test123");
		assertEquals(login.getString(R.string.error_msg_userstat), login(login, "sleeper", "sleep456"));
		assertEquals("||0", app().getUserID() + "|" + app().getUserName() + "|" + app().getUserLevel());
		assertEquals("用户名或密码错误！", login(login, "tester", "wrong"));
		assertEquals("", app().getUserID());
		// Failed logins keep the screen open and start nothing.
		assertFalse(login.isFinishing());
		assertNull(nextIntent());
	}

	@Test
	public void noAnswerOpensTheErrorScreen() {
		MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
		server.setAnswering(false);
		login(login, "tester", "test123");
		Intent error = nextIntent();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(login.getString(R.string.error_msg_getWebserviceError), error.getStringExtra("msg_"));
		// A missing reply finishes the login screen besides opening the error screen.
		assertTrue(login.isFinishing());
	}

	@Test
	public void anEmptyFieldOrNoConnectionSendsNothing() {
		MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
		// Focus starts on the password, so the check can be seen moving it to the empty name
		// field.
		login.findViewById(R.id.etPassWord).requestFocus();
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(login.getString(R.string.error_msg_username), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.etUserName).isFocused());

		((EditText) login.findViewById(R.id.etUserName)).setText("tester");
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(login.getString(R.string.error_msg_password), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.etPassWord).isFocused());

		setOnline(false);
		// Offline, the attempt gives the connection message and sends no GetUserLogin call.
		assertEquals(login.getString(R.string.error_msg_IsConnectIP), login(login, "tester", "test123"));
		assertNull(server.lastCall("GetUserLogin"));
	}
}
