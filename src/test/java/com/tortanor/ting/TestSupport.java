/*
 * Shared helpers for the app's Robolectric tests. They prepare the server, switch the network,
 * drive the main looper while the app's worker threads run, consume started intents to build the
 * next activity, and read lists, views and the database. passGuide chains them: it builds
 * WelcomeActivity, builds the GuideActivity from the queued intent, swipes to the last page and
 * presses begin, then builds MainActivity. Every wait polls against a 20 second limit. settle
 * belongs in @After, so that work posted late does not run in the next test.
 */
package com.tortanor.ting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.tortanor.ting.commom.SQLiteHelper;

import standin.WebServiceStandIn;

/** What the tests share: the stand-in, the network switch, waiting for workers, the screens started. */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Returns the started server reset for a fresh test: it answers, held calls are released,
	 * versions are reset and the call log is empty.
	 */
	public static WebServiceStandIn server() {
		WebServiceStandIn server = WebServiceStandIn.start();
		server.setAnswering(true);
		server.releaseCalls();
		server.resetVersions();
		server.clearCalls();
		return server;
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Online sets a connected Wi-Fi NetworkInfo as active; offline sets none, which the offline
	 * tests rely on to see no connection.
	 */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	public static void waitUntil(BooleanSupplier condition) {
		// Each round idles the main looper first, so the results workers posted are applied, then
		// checks, then sleeps 10 ms to let workers progress. A condition that already holds
		// returns without sleeping, and one still false after 20 s fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The method declares no checked exception, so an interrupt becomes a test
				// failure.
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, checked against the expected class, created and resumed. */
	public static <T extends Activity> T next(Class<T> expected) {
		// The intent is consumed and passed to the built activity, so its extras reach it.
		Intent intent = nextIntent();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static Intent nextIntent() {
		// Each call removes the intent from the queue and gives null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** A first run as a user makes it: the splash, the guide and its begin button. */
	public static MainActivity passGuide() {
		// On a first run the welcome screen queues the guide, and next asserts that it is that
		// screen.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return begin(next(GuideActivity.class));
	}

	/** Swipes the guide to its last page and presses the begin button there. */
	public static MainActivity begin(GuideActivity guide) {
		pressBegin(guide);
		return next(MainActivity.class);
	}

	public static void pressBegin(GuideActivity guide) {
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
		// Jumps to the last page and idles so the page change is applied before begin is clicked.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.ButtonBegin).performClick();
	}

	/** The texts of all visible TextViews under a view, in layout order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, and each text ends with '\n', so split("\n") gives exactly one
		// entry per text.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The view of a tab's fragment, by its tab's tag, once the activity's tab host has added it. */
	public static View tab(FragmentActivity activity, String tag) {
		// Polls because the tab host adds the fragment through the fragment manager, not at once.
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Clicks tab i of the books tab on the main screen: 1 the classes, 2 the ranking, 3 the magnifier. */
	public static void bookTab(MainActivity main, int i) {
		((TabHost) tab(main, "menu1").findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(i).performClick();
		// Runs what the click posted, so the screen it starts is already queued when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The values of one key in the rows of a list, headers and footers left out. */
	public static List<Object> rows(ListView list, String key) {
		List<Object> values = new ArrayList<Object>();
		// Covers the positions between the headers and the footers; with 1 header, 3 items and 1
		// footer that is positions 1 to 3. Each item is cast to a Map, so the list must be backed
		// by maps.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			values.add(((Map<?, ?>) list.getItemAtPosition(i)).get(key));
		}
		return values;
	}

	/** One key of a list's item at a position, as a string. */
	public static String item(ListView list, int position, String key) {
		// String.valueOf turns a missing key into "null" instead of throwing.
		return String.valueOf(((Map<?, ?>) list.getItemAtPosition(position)).get(key));
	}

	/** The first row the query gives, its columns as strings joined by '|'. */
	public static String row(String sql) {
		// Reads the app's master database through SQLiteHelper at version 1; a query with no row
		// gives "".
		Cursor c = new SQLiteHelper(app(), app().MasterDatabaseName, null, 1).QueryRecord(false, "", sql);
		StringBuilder out = new StringBuilder();
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// The separator goes before every column except the first, so one column gives "3"
				// and two give "a|b".
				out.append(i == 0 ? "" : "|").append(c.getString(i));
			}
		}
		c.close();
		return out.toString();
	}

	/**
	 * Runs a statement that returns nothing on the writable master database.
	 */
	public static void sql(String sql) {
		new SQLiteHelper(app(), app().MasterDatabaseName, null, 1).getWritableDatabase().execSQL(sql);
	}

	/** The optional update's prompt for 1.1, with its button for later, answered with its download button. */
	public static AlertDialog downloadOptionalUpdate(WebServiceStandIn server) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().contains("1.1"));
		assertEquals(View.VISIBLE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// The file request log is cleared just before download is pressed, so later checks see
		// only this download's requests.
		server.clearFileRequests();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return prompt;
	}

	/** A first run through the guide whose main screen is not built: the tables exist, nothing loads. */
	public static void passGuideOnly() {
		// Like passGuide, except MainActivity is not built: its intent is only checked and
		// consumed.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		pressBegin(next(GuideActivity.class));
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	/**
	 * Waits until no worker thread of the app runs and the main looper has run what they posted, so
	 * that nothing of a test reaches the next one's main looper (call it in @After).
	 */
	public static void settle() {
		// Workers may post again while the looper idles, so the loop ends only once no worker runs
		// and the looper is idle at the same time.
		do {
			waitUntil(() -> !workersRunning());
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Waits, with the main looper stopped, until no worker thread of the app runs. */
	public static void waitForWorkers() throws InterruptedException {
		waitForWorkers(() -> true);
	}

	/** Waits, with the main looper stopped, until the condition holds, then until no worker thread of the app runs. */
	public static void waitForWorkers(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Both steps share one deadline, the condition first and then the absence of workers; the
		// main looper is never idled, so whatever the workers post stays queued.
		for (BooleanSupplier step : new BooleanSupplier[] { condition, () -> !workersRunning() }) {
			while (!step.getAsBoolean()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
	}

	/** Scrolls a list to its end and stops there, as its scroll listener hears it. */
	public static void scrollToTheEnd(ListView list) {
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reports every item as visible from position 0 and then the idle state, as a scroll that
		// comes to rest at the bottom would.
		scroll.onScroll(list, 0, list.getCount(), list.getCount());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Measures a view at once, as the measure pass of a frame would (at least 480 by 800). */
	public static void measure(View view) {
		view.forceLayout();
		// Exact specs of at least 480 by 800, so a view that was never laid out still gets a size.
		view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(view.getWidth(), 480), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Math.max(view.getHeight(), 800), View.MeasureSpec.EXACTLY));
	}

	/**
	 * Lays a measured view out, as the layout pass of the same frame would: a list whose rows changed
	 * since its measure without a notification to it throws there, on a device too.
	 */
	public static void layOut(View view) {
		// Keeps the current left and top and uses the measured size.
		view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
	}

	/** How many receivers of the class's inner classes are registered. */
	public static long receivers(Class<?> owner) {
		// Counts only receivers whose class name starts with the owner's name plus "$", so a
		// receiver of the owner class itself is not counted.
		return shadowOf(app()).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver().getClass().getName().startsWith(owner.getName() + "$")).count();
	}

	public static boolean workersRunning() {
		// Any thread other than the caller with a frame in com.tortanor.ting counts; test classes
		// share that prefix, so a thread running them counts too.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.tortanor.ting.")));
	}

	/** True while a thread runs the named Runnable, e.g. "com.tortanor.ting.playbook.RecommendFragment$MyThread". */
	public static boolean running(String runnable) {
		// Matches a class name exactly against any frame of any thread.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(runnable)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A first run's main screen on its member tab (4), once the home tab's version check is done. */
	public static MainActivity memberTab() {
		MainActivity main = passGuide();
		// Switches tabs only after the version request has been made and the recommend worker has
		// ended, so neither reaches the member tab's checks.
		waitUntil(() -> WebServiceStandIn.start().lastCall("GetSoftVerInfo") != null
				&& !running("com.tortanor.ting.playbook.RecommendFragment$MyThread"));
		main.mTabHost.setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
