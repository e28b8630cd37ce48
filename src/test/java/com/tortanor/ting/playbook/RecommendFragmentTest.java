/*
 * Checks what the home tab's version check does for each pair of versions the server is set to
 * report. It can do nothing at all, or offer an optional update whose package is fetched over
 * HTTPS. It can also force an update, opening AboutUsSoftinfoActivity and finishing the main
 * screen.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.tortanor.ting.AppTest;
import com.tortanor.ting.AboutUsSoftinfoActivity;
import com.tortanor.ting.MainActivity;

/** The version check the home tab makes by itself once its books are loaded. */
public class RecommendFragmentTest extends AppTest {

	@Test
	public void upToDateShowsNothing() {
		MainActivity main = passGuide();
		// The check runs on RecommendFragment's MyThread. Waiting for it to end and then idling
		// the main looper lets any dialog, toast or intent it posts appear.
		waitUntil(() -> server.lastCall("GetSoftVerInfo") != null && !running(RecommendFragment.class.getName() + "$MyThread"));
		shadowOf(Looper.getMainLooper()).idle();
		// The check goes to the web-service host.
		assertEquals("webservice.audiobooks.example", server.lastCall("GetSoftVerInfo").host);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(nextIntent());
		assertFalse(main.isFinishing());
	}

	@Test
	public void optionalUpdatePromptsAndDownloadsOverHttps() {
		server.setVersions("1.1", "1.0");
		MainActivity main = passGuide();
		downloadOptionalUpdate(server);
		waitUntil(() -> nextIntent() != null);
		// The only file fetched is the new version's package, over https.
		assertEquals("[https://app.audiobooks.example /ting_1.1.apk]", server.fileRequests().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void forcedUpdateOpensTheUpgradeScreenAndClosesMain() {
		server.setVersions("2.0", "1.5");
		MainActivity main = passGuide();
		waitUntil(() -> main.isFinishing());
		Intent upgrade = nextIntent();
		assertEquals(AboutUsSoftinfoActivity.class.getName(), upgrade.getComponent().getClassName());
		// The upgrade screen gets param_ 1 and the new version in ver_.
		assertEquals("1", upgrade.getStringExtra("param_"));
		assertEquals("2.0", upgrade.getStringExtra("ver_"));
	}
}
