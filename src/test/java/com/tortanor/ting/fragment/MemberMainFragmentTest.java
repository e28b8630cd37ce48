package com.tortanor.ting.fragment;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.tortanor.ting.AboutUsSoftinfoActivity;
import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.HelpMainActivity;
import com.tortanor.ting.MainActivity;
import com.tortanor.ting.AppTest;
import com.tortanor.ting.R;
import com.tortanor.ting.member.MemberLoginActivity;
import com.tortanor.ting.playbook.RecommendFragment;

import standin.WebServiceStandIn;

public class MemberMainFragmentTest extends AppTest {

	private static String opened(MainActivity main, int view) {
		main.findViewById(view).performClick();
		Intent next = nextIntent();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreensAndTheVersionShows() {
		MainActivity main = memberTab();
		assertEquals("V 1.0", ((TextView) main.findViewById(R.id.TextView_Ver)).getText().toString());
		// The login image, the login text, news and integral all lead to the login screen.
		for (int row : new int[] { R.id.ImageView_Login, R.id.TextView_TextLogin, R.id.RL_News, R.id.RL_Integral }) {
			assertEquals(MemberLoginActivity.class.getName(), opened(main, row));
		}
		assertEquals(HelpMainActivity.class.getName(), opened(main, R.id.RL_Question));
		assertEquals(AboutUsSoftinfoActivity.class.getName(), opened(main, R.id.RL_Share));
		// The sponsor row starts no activity.
		assertNull(opened(main, R.id.RL_Sponsor));
	}

	@Test
	public void aForcedUpdateReplyAfterTheMainScreenClosedOpensNothing() throws InterruptedException {
		// passGuideOnly leaves the main screen to be built here, so the controller can later take
		// it through pause, stop and destroy.
		passGuideOnly();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The wait covers both the startup version check and the home tab's worker, so neither
		// lands during the check below.
		waitUntil(() -> server.lastCall("GetSoftVerInfo") != null && !running(RecommendFragment.class.getName() + "$MyThread"));
		main.get().mTabHost.setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		// This is the same pair that, in the forced-update test, opens the upgrade screen and
		// finishes the main screen.
		server.setVersions("2.0", "1.5");
		server.clearCalls();
		main.get().findViewById(R.id.RL_CheckVer).performClick();
		// The check's worker ends with the reply pending. The screen is then destroyed, and only
		// the idle after that delivers the reply, which must start nothing.
		waitForWorkers(() -> server.lastCall("GetSoftVerInfo") != null);
		main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextIntent());
	}

	@Test
	public void upToDateShowsTheServersNoticeOfAnHttpsCall() {
		MainActivity main = memberTab();
		server.clearCalls();
		main.findViewById(R.id.RL_CheckVer).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		WebServiceStandIn.Call call = server.lastCall("GetSoftVerInfo");
		// The call carries its SOAP action and the app's version 1.0 as Ver_, and an up-to-date
		// reply gives only a toast.
		assertEquals("webservice.player.example", call.host);
		assertEquals("Ting.SampleNS/GetSoftVerInfo", call.soapAction);
		assertEquals("1.0", call.params.get("Ver_"));
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(nextIntent());
	}

	@Test
	public void offlineOnlyTellsAndNoAnswerOpensTheErrorScreen() {
		MainActivity main = memberTab();
		setOnline(false);
		server.clearCalls();
		// Offline, the check stops before any call and only shows the connection message.
		main.findViewById(R.id.RL_CheckVer).performClick();
		assertEquals(main.getString(R.string.error_msg_IsConnectIP), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastCall("GetSoftVerInfo"));

		setOnline(true);
		// With the server silent, the check finishes the main screen and opens ErrorActivity with
		// the web-service error in msg_.
		server.setAnswering(false);
		main.findViewById(R.id.RL_CheckVer).performClick();
		waitUntil(() -> main.isFinishing());
		Intent error = nextIntent();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(main.getString(R.string.error_msg_getWebserviceError), error.getStringExtra("msg_"));
	}

	@Test
	public void optionalUpdateSavesTheWholeApkAndStartsTheInstaller() throws Exception {
		MainActivity main = memberTab();
		// With 1.1 against 1.0 the update is optional: a prompt offers the download and the main
		// screen stays open.
		server.setVersions("1.1", "1.0");
		main.findViewById(R.id.RL_CheckVer).performClick();
		AlertDialog prompt = downloadOptionalUpdate(server);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progressBar);
		// The progress dialog is a new dialog, not the accepted prompt.
		assertNotSame(prompt, progress);

		// The one-slot array lets the lambda keep the intent it polled, since a lambda can only
		// capture effectively final locals.
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = nextIntent()) != null);
		Intent install = started[0];
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Uri.parse(install.getDataString()).getPath());
		assertEquals("ting_1.1.apk", apk.getName());
		// The saved apk must equal the served 4096 bytes in full, fetched by one request, with the
		// bar at 100 and the dialog dismissed.
		assertArrayEquals(WebServiceStandIn.bytes("ting_1.1", 4096), Files.readAllBytes(apk.toPath()));
		assertEquals("[https://app.player.example /ting_1.1.apk]", server.fileRequests().toString());
		assertEquals(100, bar.getProgress());
		assertTrue(shadowOf(progress).hasBeenDismissed());
		assertFalse(main.isFinishing());
	}

	@Test
	public void forcedUpdateOpensTheUpgradeScreenWithoutLaterAndClosesMain() {
		MainActivity main = memberTab();
		server.setVersions("2.0", "1.5");
		main.findViewById(R.id.RL_CheckVer).performClick();
		waitUntil(() -> main.isFinishing());
		AboutUsSoftinfoActivity upgrade = next(AboutUsSoftinfoActivity.class);
		// param_ "1" and ver_ "2.0" mark the forced update; the back image is hidden so the screen
		// cannot be left.
		assertEquals("1", upgrade.getIntent().getStringExtra("param_"));
		assertEquals("2.0", upgrade.getIntent().getStringExtra("ver_"));
		assertEquals(View.GONE, upgrade.findViewById(R.id.ImgeViewBack).getVisibility());
		String text = texts(upgrade.getWindow().getDecorView());
		assertTrue(text, text.contains("在线升级") && text.contains("V2.0") && text.contains("必须升级才能使用"));

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(upgrade.getString(R.string.text_mustupdate), shadowOf(prompt).getMessage().toString());
		// With no negative button and no cancel, accepting is the only way on.
		assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(prompt).isCancelable());
		server.clearFileRequests();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> nextIntent() != null);
		// The forced download asks for ting_2.0.apk from a different host than the optional update
		// used.
		assertEquals("[https://app.appvendor.example /ting_2.0.apk]", server.fileRequests().toString());
	}
}
