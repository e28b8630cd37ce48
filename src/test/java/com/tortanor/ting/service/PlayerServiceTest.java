/*
 * Checks PlayerService end to end under Robolectric. Each test opens a book's chapter list through
 * PlaySupport, clicks chapters, then inspects the shadowed MediaPlayer, the app's database rows,
 * the broadcasts on the play action and the spinning covers. Clicks go through act, so service
 * starts are delivered before any assertion runs. Chapters are found by their bookfileid in the
 * rows, such as 1003 for chapter 3 of B1001.
 */
package com.tortanor.ting.service;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.tortanor.ting.R;

public class PlayerServiceTest extends PlayTest {

	/** The broadcasts sent so far on the play action, each "code msg_". */
	private static List<String> broadcasts() {
		// Collects every play-action broadcast the shadow application has recorded, not only new
		// ones, so a code sent in an earlier step still counts.
		List<String> out = new ArrayList<String>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if (app().PlayBookAction.equals(intent.getAction())) {
				// A missing action_ reads as 0 and a missing msg_ as null, which gives the entry
				// "0 null".
				out.add(intent.getIntExtra("action_", 0) + " " + intent.getStringExtra("msg_"));
			}
		}
		return out;
	}

	private static String cover(View view) {
		// Fails unless the background is a BitmapDrawable. The cover must be square, and the
		// caller searches the shadow bitmap's description for the cover's path.
		Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
		assertEquals(bitmap.getWidth(), bitmap.getHeight());
		return shadowOf(bitmap).getDescription();
	}

	@Test
	public void aChapterClickedInTheListPlaysItAndTheCoversSpin() {
		ListView list = chapters("B1001");
		View spinner = ((android.app.Activity) list.getContext()).findViewById(R.id.ImgeViewMagnifier);
		View mainButton = main.findViewById(R.id.buttonPlay);
		assertNull(spinner.getAnimation());
		play(list, 3);

		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource("http://f1.media-host.example/B1001/3.mp3"), device().getDataSource());
		assertEquals(1, app().getPlayStat());
		// isLoadlocalfile 0 matches the network address asserted above; the position starts at 0.
		assertEquals("B1001|3|0|0", row("select bookid, numberset, currentposition, isLoadlocalfile from md_bookplayparam where bookfileid = 1003"));
		assertEquals("0", row("select isloadlocalfile from md_bookfootprint where bookid = 'B1001'"));
		List<String> sent = broadcasts();
		// Codes 1 to 4 and 9 must all have been sent, in any order and among other broadcasts;
		// code 3 carries DURATION, 1800000.
		for (String expected : new String[] { "1 B1001", "2 第3集 剑影长歌 第3集", "3 " + DURATION, "4 0", "9 （文件来源为网络）" }) {
			assertTrue(sent.toString(), sent.contains(expected));
		}
		assertNotNull(spinner.getAnimation());
		assertNotNull(mainButton.getAnimation());
		assertTrue(cover(mainButton).contains("ting_book_resource/B1001/cover.png"));
		assertForeground(PlayerService.class);
	}

	@Test
	public void aPausedChapterClickedAgainInTheListReportsItsProgressAgain() {
		ListView list = chapters("B1001");
		play(list, 3);
		play(list, 3);
		// The second click on the playing chapter pauses it. The test then waits until running
		// reports PlayerService stopped, and a third click must both play the chapter and leave
		// the service running.
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		waitUntil(() -> !running(PlayerService.class.getName()));
		play(list, 3);
		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		assertTrue(running(PlayerService.class.getName()));
	}

	@Test
	public void aChapterWhoseSourceCannotBeOpenedIsNotShownPlaying() {
		ListView list = chapters("B1001");
		// Only this one data source throws when it is set, so chapter 4 alone fails to open.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://f1.media-host.example/B1001/4.mp3"), new IOException("unreachable"));
		play(list, 4);
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(0, app().getPlayStat());
		assertNull(main.findViewById(R.id.buttonPlay).getAnimation());
	}

	@Test
	public void theServicesRestartedByTheSystemWithoutAnIntentCarryOn() throws InterruptedException {
		ListView list = chapters("B1001");
		play(list, 2);
		// Gives bookfileid 1005 downloadstat 14 before the restart, so the new DownloadService has
		// that row to carry on with.
		sql("update md_bookfile set downloadstat = 14, downloaddate = '2024-03-18 10:00:00' where bookfileid = 1005");
		// endService drops PlaySupport's player controller. The three services below are built
		// here, outside PlaySupport, so tearDown never sees them, and the test destroys them
		// itself.
		endService(PlayerService.class);
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
		ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create();
		ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class).create();
		// A null intent is what onStartCommand receives when the system restarts a sticky service.
		player.get().onStartCommand(null, 0, 1);
		timer.get().onStartCommand(null, 0, 1);
		download.get().onStartCommand(null, 0, 1);
		// the player prepares the chapter played last, the timer stays off, the queue goes on
		assertEquals(DataSource.toDataSource("http://f1.media-host.example/B1001/2.mp3"), device().getDataSource());
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(-1, app().getPlayTimer());
		waitUntil(() -> DownloadServiceTest.state(1005).equals("12|0|0"));
		// Waits for the download work before the services are destroyed, in the reverse order of
		// their creation.
		settle();
		download.destroy();
		timer.destroy();
		player.destroy();
	}

	@Test
	public void thePositionIsKeptWhenLeavingAChapterAndResetWhenItPlayedToTheEnd() {
		ListView list = chapters("B1008");
		play(list, 2);
		// Advancing the main looper's clock by 20 s moves the shadow player's position along while
		// it plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		int left = PlayerService.mMediaPlayer.getCurrentPosition();
		play(list, 3);
		// The chapter left is dated earlier than the one chosen, though both are written in the same second.
		assertEquals(String.valueOf(left), row("select currentposition from md_bookplayparam where bookfileid = 8002"));
		assertEquals("8003", row("select bookfileid from md_bookplayparam order by adddate desc limit 0,1"));
		assertEquals(DataSource.toDataSource("http://f2.media-host.example/B1008/3.mp3"), device().getDataSource());
		// Within 100 ms of 0: the newly chosen chapter starts at its beginning.
		assertEquals(0, from(), 100);

		play(list, 2);
		assertEquals(DataSource.toDataSource("http://f2.media-host.example/B1008/2.mp3"), device().getDataSource());
		// Going back to chapter 2 resumes at left, the position saved when it was left.
		assertEquals(left, from(), 100);

		play(list, 3);
		// Idling for DURATION, 1800000 ms, plays chapter 3 to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		// The last chapter has no next one: its position stays at its end and it plays again from its start.
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(String.valueOf(DURATION), row("select currentposition from md_bookplayparam where bookfileid = 8003"));
		play(list, 2);
		// Playing another chapter and coming back shows that the stored end position is not used
		// to resume: chapter 3 starts again at 0.
		play(list, 3);
		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(0, from(), 100);
	}

	@Test
	public void aDownloadedChapterPlaysItsFileAndTheNetworkAddressWhenTheFileIsGone() throws Exception {
		ListView list = chapters("B1001");
		// The path is MysoftDirectory, then MysoftBookDirectory, then bookid/filename.
		File file = new File(app().MysoftDirectory + app().MysoftBookDirectory + "B1001/1.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes 1024 bytes, the same size as the downloadsize written to the row below.
			out.write(standin.WebServiceStandIn.bytes("B1001/1.mp3", 1024));
		}
		sql("update md_bookfile set downloadstat = 12, downloadsize = 1024, downloaddate = '2024-03-18 10:00:00' where bookfileid = 1001");
		play(list, 1);
		assertEquals(DataSource.toDataSource(app().MysoftDirectory + app().MysoftBookDirectory + "B1001/1.mp3"), device().getDataSource());
		assertTrue(broadcasts().contains("9 （文件来源为本地）"));
		assertEquals("1", row("select isloadlocalfile from md_bookfootprint where bookid = 'B1001'"));

		// The second click pauses the chapter; the file is removed while it is paused, so the next
		// click finds it gone.
		play(list, 1);
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		assertTrue(file.delete());
		play(list, 1);
		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource("http://f1.media-host.example/B1001/1.mp3"), device().getDataSource());
		// The row is set back to not downloaded: downloadstat, size and rest size 0, and
		// downloaddate read back empty.
		assertEquals("0|0|0|", row("select downloadstat, downloadsize, restsize, downloaddate from md_bookfile where bookfileid = 1001"));
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getIntExtra("action_", 0) == 31 && "B1001".equals(i.getStringExtra("bookfileid_"))));
	}
}
