/*
 * Drives the app's services by hand under Robolectric. A user action runs through act, and deliver
 * hands each service start it causes to one lazily built controller per service. Tests read the
 * shared MediaPlayer through device and from. All state is static and shared by every test in the
 * JVM, so setUp clears the controllers, and tearDown stops the progress thread before it destroys
 * the services. A test calls setUp first, then chapters, play, player or act, and tearDown last;
 * running and endService read or drop the same controllers that deliver fills.
 */
package com.tortanor.ting.service;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import com.tortanor.ting.MainActivity;
import com.tortanor.ting.R;
import com.tortanor.ting.playbook.BookInfoActivity;
import com.tortanor.ting.playbook.BookPlayActivity;

import standin.WebServiceStandIn;

/** The device for the playing tests: MediaPlayer's sources, the services run as Android runs them, the screens reached. */
public final class PlaySupport {

	/** Every source plays this long on the device (ms). */
	public static final int DURATION = 30 * 60 * 1000;
	/**
	 * Set by setUp to the screen passGuide leaves; tests read its views, such as buttonPlay,
	 * directly.
	 */
	public static MainActivity main;
	/**
	 * Each of these stays null until deliver sees the first intent for its service in the current
	 * test; setUp clears them, so a test never reuses an instance built for an earlier one.
	 */
	private static ServiceController<PlayerService> player;
	private static ServiceController<TimerService> timer;
	private static ServiceController<DownloadService> download;
	/**
	 * Only grows, across tests too, since setUp never resets it; the first start ever delivered
	 * gets 1, the next 2, and so on.
	 */
	private static int startId;
	/**
	 * Uptime taken just before the last act's action, so that from can take off the host time the
	 * act itself used.
	 */
	private static long actedAt;

	private PlaySupport() {
	}

	/** The stand-in, MediaPlayer's media info, and the main screen after a first run, its home tab loaded. */
	public static WebServiceStandIn setUp() {
		WebServiceStandIn server = server();
		// LastInfoID is a static field, so it would carry over from the previous test unless it is
		// set back here.
		ReflectionHelpers.setStaticField(BookInfoActivity.class, "LastInfoID", "");
		// Every source reports DURATION and no preparation delay, so preparing a source completes
		// as soon as the main looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
		player = null;
		timer = null;
		download = null;
		main = passGuide();
		ListView home = (ListView) main.findViewById(R.id.listviewmain);
		waitUntil(() -> home.getAdapter() != null && home.getAdapter().getCount() > 2 && server.lastCall("GetSoftVerInfo") != null);
		return server;
	}

	/** Stops the services and waits for the player's progress thread, so that nothing of this test reaches the next. */
	public static void tearDown() throws InterruptedException {
		if (player != null) {
			// The progress thread ends first and its last broadcasts reach the screens while the
			// service still has its player: on a device the screens close before the service stops.
			ReflectionHelpers.setField(player.get(), "handlerIsRunning", false);
			joinProgressThread();
			// Runs the broadcasts that the progress thread posted before it stopped, while the
			// player still exists.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Destroys the timer, then the player, then the download service, each only if this test
		// started it; the controllers stay null otherwise.
		if (timer != null) {
			timer.destroy();
		}
		if (player != null) {
			player.destroy();
		}
		if (download != null) {
			download.destroy();
		}
		// A second pass waits, up to 3 s each, for any thread still in PlayerService code after
		// the destroys.
		joinProgressThread();
	}

	/**
	 * Finds threads by their stacks. A frame's class must be exactly PlayerService, so frames of
	 * nested classes such as PlayerService$1 don't match. Each matching thread is joined for at
	 * most 3000 ms, so a thread that never ends delays the test instead of hanging it.
	 */
	private static void joinProgressThread() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals(PlayerService.class.getName())) {
					thread.join(3000);
					// One matching frame is enough; the rest of that thread's stack is not
					// checked.
					break;
				}
			}
		}
	}

	/**
	 * Hands each service intent the app started to the running instance of its service, created at its first start,
	 * before the main looper runs anything else, as Android does.
	 */
	public static void deliver() {
		Intent intent;
		// Each getNextStartedService call removes one queued intent, in order, so a service
		// started twice is delivered twice.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
				if (player == null) {
					player = Robolectric.buildService(PlayerService.class, intent);
					// onCreate is called on the instance directly, once per test; after that,
					// every intent, the first included, goes to onStartCommand.
					player.get().onCreate();
				}
				player.get().onStartCommand(intent, 0, ++startId);
			} else if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
				if (download == null) {
					download = Robolectric.buildService(DownloadService.class, intent);
					download.get().onCreate();
				}
				download.get().onStartCommand(intent, 0, ++startId);
			} else {
				if (timer == null) {
					timer = Robolectric.buildService(TimerService.class, intent);
					timer.get().onCreate();
				}
				timer.get().onStartCommand(intent, 0, ++startId);
			}
		}
		// Runs what the starts posted to the main looper, so the caller sees their effects as soon
		// as deliver returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running instance of a service the app started, or null. */
	public static Service running(Class<? extends Service> type) {
		// Any type other than PlayerService or TimerService reads the download controller.
		ServiceController<? extends Service> service = type == PlayerService.class ? player : type == TimerService.class ? timer : download;
		return service == null ? null : service.get();
	}

	/** Ends a running service as Android does when it ends the app: its threads stopped, destroyed and forgotten. */
	public static void endService(Class<? extends Service> type) throws InterruptedException {
		// The service must be running, because its controller is used as it is. Setting the
		// controller to null makes deliver build a fresh instance at the next start.
		if (type == PlayerService.class) {
			// As in tearDown, the progress thread is stopped and joined before destroy.
			ReflectionHelpers.setField(player.get(), "handlerIsRunning", false);
			joinProgressThread();
			player.destroy();
			player = null;
		} else if (type == TimerService.class) {
			timer.destroy();
			timer = null;
		} else {
			download.destroy();
			download = null;
		}
	}

	/** The service runs in the foreground with its notification: Android takes no notification id 0. */
	public static void assertForeground(Class<? extends Service> type) {
		ShadowService service = shadowOf(running(type));
		assertNotEquals(0, service.getLastForegroundNotificationId());
		// isForegroundStopped turns true after stopForeground, so a service that has left the
		// foreground fails here even with a notification id.
		assertFalse(service.isForegroundStopped());
	}

	/** The book's page as a row of a list opens it, through its brief introduction to its chapter list. */
	public static ListView chapters(String bookid) {
		// Builds a fresh BookInfoActivity through create, start and resume, with the book id in
		// the infoid_ extra.
		Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", bookid);
		return chapters(Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get());
	}

	/** The brief introduction's chapter button, then the first page of chapters. */
	public static ListView chapters(BookInfoActivity info) {
		ListView brief = (ListView) info.findViewById(R.id.listviewmain);
		// Clicks only once the first list has an adapter, so the book's page has loaded.
		waitUntil(() -> brief.getAdapter() != null);
		info.findViewById(R.id.LL_BookInfo).performClick();
		ListView list = (ListView) tab(info, "menu2").findViewById(R.id.listviewmain);
		// A count above 1 leaves at least one row for position to search, since position never
		// looks at the last row.
		waitUntil(() -> list.getAdapter() != null && list.getCount() > 1);
		return list;
	}

	/** The chapter's position in the list. */
	public static int position(ListView chapters, int numberset) {
		// Compares numbersetint as text, so 3 matches "3". The last row is not searched.
		for (int i = 0; i < chapters.getCount() - 1; i++) {
			if (String.valueOf(numberset).equals(item(chapters, i, "numbersetint"))) {
				return i;
			}
		}
		throw new AssertionError("no chapter " + numberset);
	}

	/** Clicks the chapter in the list and lets the player service take it. */
	public static void play(ListView chapters, int numberset) {
		// The click passes a null view and id 0, so the list's listener gets only the position.
		act(() -> chapters.performItemClick(null, position(chapters, numberset), 0));
	}

	/** The player screen as the spinning cover of the book's page opens it. */
	public static BookPlayActivity player(ListView chapters) {
		((Activity) chapters.getContext()).findViewById(R.id.ImgeViewMagnifier).performClick();
		BookPlayActivity player = next(BookPlayActivity.class);
		// The player screen's start may send service intents; they are delivered before the screen
		// is returned.
		deliver();
		return player;
	}

	/** Does what the user does, notes the time, and lets the services take what it starts. */
	public static void act(Runnable action) {
		// Taken before the action runs, so from can remove the host time that the action and its
		// deliver used.
		actedAt = SystemClock.uptimeMillis();
		action.run();
		deliver();
	}

	/**
	 * Where the device started playing at the last act, within a frame or two. A cover starting to spin moves
	 * the host's clock (Robolectric runs its animation's first turn), so the time since the act is taken off.
	 */
	public static int from() {
		// Example: the act was at uptime 10000, and the player reports 5040 at uptime 10040; the
		// result is 5040 - 40 = 5000.
		return PlayerService.mMediaPlayer.getCurrentPosition() - (int) (SystemClock.uptimeMillis() - actedAt);
	}

	/**
	 * Waits for the next second of the wall clock. The app dates its rows with java.util.Date, which the host's clock
	 * does not move, and rows of the same second have no order; on a device a chapter lasts longer than a second.
	 */
	public static void nextSecond() throws InterruptedException {
		// Compares whole epoch seconds and polls every 10 ms, so it returns within about 10 ms of
		// the second turning, after at most one second.
		long second = new Date().getTime() / 1000;
		while (new Date().getTime() / 1000 == second) {
			Thread.sleep(10);
		}
	}

	public static ShadowMediaPlayer device() {
		// mMediaPlayer is a static field, so this reads the one player last stored there,
		// whichever service instance stored it.
		return shadowOf(PlayerService.mMediaPlayer);
	}
}
