/*
 * Tests back-key handling and exit on the main screen. Back on another tab returns to tab 0, and
 * clicking tab 2 never selects it. Back on tab 0 shows a confirmation dialog. Confirming finishes
 * the activity, and once it is destroyed only the services the ActivityManager reports as running
 * are stopped.
 */
package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tortanor.ting.service.TimerService;

public class MainActivityTest extends AppTest {

	/**
	 * Sends a down event and then an up event, as a real key press would.
	 */
	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesToTheFirstTabThenAsksAndExitStopsTheServicesThatRun() {
		// Only the MainActivity intent is left queued, so the test can build the activity through
		// a controller it later drives to destroy.
		passGuideOnly();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.mTabHost.setCurrentTab(3);
		back(main);
		assertEquals(0, main.mTabHost.getCurrentTab());
		main.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals("the play button's tab is never selected", 0, main.mTabHost.getCurrentTab());

		back(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定退出吗？", shadowOf(ask).getMessage().toString());
		// TimerService is the only service the shadow ActivityManager reports as running.
		ActivityManager.RunningServiceInfo timer = new ActivityManager.RunningServiceInfo();
		timer.service = new ComponentName(app(), TimerService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(timer));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The stopped service is read only after pause, stop and destroy have run.
		controller.pause().stop().destroy();
		assertEquals(TimerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// A second stopped service would mean one that was not reported running was stopped too.
		assertNull("only running services are stopped", shadowOf(app()).getNextStoppedService());
	}
}
