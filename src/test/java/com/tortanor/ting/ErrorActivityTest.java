/*
 * Tests ErrorActivity opened with the web service error text in msg_: it shows its title and the
 * message, hides its back image and ignores the back key, retry opens MainActivity and finishes,
 * and exit starts the home screen and then calls System.exit(0). The exit test installs a
 * SecurityManager that records the exit code and throws instead of ending the test JVM, and then
 * restores the previous manager.
 */
package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import java.security.Permission;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ErrorActivityTest extends AppTest {

	private ErrorActivity error;

	@Before
	public void openError() {
		Intent intent = new Intent(app(), ErrorActivity.class).putExtra("msg_", app().getString(R.string.error_msg_getWebserviceError));
		error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
	}

	@Test
	public void showsItsMessageIgnoresBackAndRetryOpensMain() {
		String text = texts(error.getWindow().getDecorView());
		assertTrue(text, text.contains(error.getString(R.string.text_errorActivity_title))
				&& text.contains(error.getString(R.string.error_msg_getWebserviceError)));
		assertEquals(View.GONE, error.findViewById(R.id.ImgeViewBack).getVisibility());
		// A full down-and-up pair is sent, so back handling in either key phase is exercised; the
		// activity must still be running afterwards.
		error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(error.isFinishing());

		error.findViewById(R.id.buttonMsgRetry).performClick();
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertTrue(error.isFinishing());
	}

	/** System.exit is stopped by a SecurityManager (surefire runs with -Djava.security.manager=allow). */
	@Test
	@SuppressWarnings("removal")
	public void exitGoesHomeAndEndsTheProcess() {
		int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		// The two checkPermission overrides allow everything else, so only exit is blocked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing unwinds out of performClick into the catch below; reaching fail means
				// exit was never called.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			error.findViewById(R.id.buttonMsgExit).performClick();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(0, status[0]);
		} finally {
			// Restored in finally so that later tests run without this manager.
			System.setSecurityManager(before);
		}
		// The home intent is started before the exit, so it is still recorded after the exception.
		Intent home = nextIntent();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// NEW_TASK is checked through a mask because other flags may be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
