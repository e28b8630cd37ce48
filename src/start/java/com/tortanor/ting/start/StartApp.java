/*
 * Drives the app through its screens in a Robolectric run rather than asserting anything. It
 * starts WebServiceStandIn, makes every MediaPlayer report 60 seconds, then follows the launch
 * intents one activity at a time. Each step builds the activity named by the current intent, waits
 * in waitForNext for the next activity to start, and records the screen with show. When the guide
 * starts nothing on its own, the run presses its begin button and takes whatever activity that
 * starts; the loop ends when no intent follows or after ten steps.
 */
package com.tortanor.ting.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.tortanor.ting.GuideActivity;
import com.tortanor.ting.TestSupport;

import standin.WebServiceStandIn;

/**
 * Starts the program as Android would, with Robolectric as the host: the web service stand-in,
 * then the launch intent of the package, then each activity that the app starts in turn. Each
 * screen reached is printed with its texts and drawn to target/screens/. On a first run it presses
 * the guide's begin button, as a new user would. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebServiceStandIn.start();
		// The host's part: MediaPlayer is the device, told the length of whatever it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The ten-step limit keeps screens that start each other from looping forever.
		for (int step = 1; intent != null && step <= 10; step++) {
			// The class named in the intent's component is loaded and built with that same intent,
			// so its extras reach the activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// The wait comes before show, so the screen that is drawn already has the data its
			// threads loaded.
			intent = waitForNext(activity);
			show(step, activity);
			if (intent == null && activity instanceof GuideActivity) {
				// A new user swipes to the last page of the guide and presses its begin button.
				TestSupport.pressBegin((GuideActivity) activity);
				// getNextStartedActivity returns null when the button starts nothing, and that
				// ends the loop.
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
	}

	/**
	 * Lets the app's threads and timers run until it starts the next screen, or until no worker
	 * thread of the app runs and its lists stop changing.
	 */
	private static Intent waitForNext(Activity activity) throws InterruptedException {
		// Gives up after 15 seconds of real time.
		long end = System.currentTimeMillis() + 15000;
		String last = "";
		int stable = 0;
		// Thirty quiet rounds in a row count as settled.
		while (System.currentTimeMillis() < end && stable < 30) {
			// Advances the main looper's clock by 100 ms, running the messages and timers that
			// fall due in that span; the 20 ms sleep below gives real threads time to run.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			String now = TestSupport.texts(activity.getWindow().getDecorView());
			// A round counts only when the screen texts match the previous round and no worker is
			// running; any change resets the count to 0.
			stable = now.equals(last) && !TestSupport.workersRunning() ? stable + 1 : 0;
			last = now;
			Thread.sleep(20);
		}
		return null;
	}

	private static void show(int step, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + step + ". " + activity.getClass().getSimpleName());
		// Indents every line of the texts by three spaces; (?m) makes ^ match at the start of each
		// line.
		System.out.print(TestSupport.texts(root).replaceAll("(?m)^", "   "));
		// The root is measured and laid out at a fixed 480x800 before drawing, so it fills the
		// bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png");
		// Creates target/screens when the first picture is saved.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file);
	}
}
