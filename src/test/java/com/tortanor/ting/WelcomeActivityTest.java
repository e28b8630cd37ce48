/*
 * Tests the welcome screen. A first run shows version 1.0 and opens the guide, whose begin stores
 * isFirstRun false in the "share" preferences, creates nine tables and registers nothing. A later
 * online run sends DeviceRegister with the device ID, control ID and version, then opens main. A
 * later offline run opens main after exactly one second of looper time and sends nothing.
 */
package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.tortanor.ting.commom.Installation;

import standin.WebServiceStandIn;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void firstRunShowsGuideWhoseBeginCreatesTablesAndOpensMain() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("V 1.0", ((TextView) welcome.findViewById(R.id.TextView_Ver)).getText().toString());

		assertNotNull(begin(next(GuideActivity.class)));
		assertFalse(app().getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
		// Counts the listed names among the tables in sqlite_master; all nine must exist.
		assertEquals("9", row("select count(*) from sqlite_master where type = 'table' and name in ('cfg_param','md_help','md_ad','md_bookinfo',"
						+ "'md_bookfile','md_bookplayparam','md_bookfootprint','md_searchhistory','md_searchhotkeywords')"));
		assertNull("the first run registers nothing", server.lastCall("DeviceRegister"));
	}

	@Test
	public void laterRunOnlineRegistersTheDeviceThenOpensMain() {
		passGuide().finish();
		// The call log is cleared, so only the second launch's calls are seen.
		server.clearCalls();

		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitUntil(() -> server.lastCall("DeviceRegister") != null);
		WebServiceStandIn.Call call = server.lastCall("DeviceRegister");
		assertEquals(Installation.GetDeviceID(app()), call.params.get("CMark"));
		assertEquals("1_DeviceRegister", call.params.get("controlID"));
		assertEquals("1.0", call.params.get("Ver_"));
		// The main intent follows registration on a worker, hence the polling.
		waitUntil(() -> nextIntentIs(MainActivity.class));
	}

	@Test
	public void laterRunOfflineOpensMainAfterASecondWithoutCalls() {
		passGuide().finish();
		setOnline(false);
		server.clearCalls();

		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// After 900 ms of looper time nothing has started; the next 100 ms reach one second and
		// the main intent is queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(nextIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(nextIntentIs(MainActivity.class));
		assertNull(server.lastCall("DeviceRegister"));
	}

	/**
	 * Consumes the next intent and treats an empty queue as false.
	 */
	private static boolean nextIntentIs(Class<?> type) {
		android.content.Intent intent = nextIntent();
		return intent != null && intent.getComponent().getClassName().equals(type.getName());
	}
}
