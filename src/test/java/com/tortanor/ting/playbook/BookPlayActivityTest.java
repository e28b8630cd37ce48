/*
 * Checks the playback screen against the player service's shared PlayerService.mMediaPlayer. Each
 * test opens a book's chapter list, plays a chapter and opens BookPlayActivity, then presses its
 * controls. It checks the views together with the player's playing state, data source and
 * position. Play positions persist in md_bookplayparam, so the tests read them back with SQL to
 * see where a pause or a chapter change left each chapter. Main looper time is moved on with
 * idleFor so that timers, progress updates and the end of a chapter can run.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.tortanor.ting.service.PlayTest;
import com.tortanor.ting.R;
import com.tortanor.ting.service.PlayerService;

public class BookPlayActivityTest extends PlayTest {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the view's background was created from, which tells the play icon
	 * from the pause icon.
	 */
	static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * The expected URL goes through DataSource.toDataSource so that it compares with the source
	 * the device reports.
	 */
	private static void playing(String url) {
		assertTrue(PlayerService.mMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(url), device().getDataSource());
	}

	@Test
	public void thePlayButtonPausesAndPlaysOnFromWhereItStopped() {
		ListView list = chapters("B1001");
		play(list, 3);
		// Five seconds of main looper time let the chapter start, and let the screen fill its
		// labels and start the cover animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		BookPlayActivity player = player(list);
		assertEquals("剑影长歌", text(player, R.id.TextViewTitle));
		assertEquals("第 3 集    剑影长歌 第3集", text(player, R.id.TextView_playtitle));
		assertTrue(text(player, R.id.TextView_lastplaydate).matches("上次播放： \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("播音模式： 在线听（文件来源为网络）", text(player, R.id.TextView_filefrom));
		assertEquals(R.drawable.player_pause, background(player, R.id.buttonPlay));
		assertNotNull(player.findViewById(R.id.PlayImageButton).getAnimation());
		SeekBar bar = (SeekBar) player.findViewById(R.id.music_progress);
		// The bar's max becomes DURATION once the player reports the track length, and progress
		// above zero shows that ticks have run. The total label shows that same DURATION as
		// 00:30:00.
		waitUntil(() -> bar.getMax() == DURATION && bar.getProgress() > 0);
		assertEquals("00:30:00", text(player, R.id.TextView_progress_all));

		act(() -> player.findViewById(R.id.buttonPlay).performClick());
		assertFalse(PlayerService.mMediaPlayer.isPlaying());
		// A pause sets the app's play stat to 0, swaps the button to the play icon and stops the
		// cover animation.
		assertEquals(0, app().getPlayStat());
		assertEquals(R.drawable.player_play, background(player, R.id.buttonPlay));
		assertNull(player.findViewById(R.id.PlayImageButton).getAnimation());
		int paused = PlayerService.mMediaPlayer.getCurrentPosition();
		// The pause saves the position to the chapter's row. B1001's bookfileids run 1000 plus the
		// chapter number, so 1003 is chapter 3.
		assertEquals(String.valueOf(paused), row("select currentposition from md_bookplayparam where bookfileid = 1003"));

		// After a minute paused, play must resume within 100 ms of the saved position rather than
		// from the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		act(() -> player.findViewById(R.id.buttonPlay).performClick());
		playing("http://f1.media-host.example/B1001/3.mp3");
		assertEquals(paused, from(), 100);
		assertEquals(R.drawable.player_pause, background(player, R.id.buttonPlay));
	}

	@Test
	public void previousAndNextGoThroughTheChaptersWithANoticeAtEachEnd() {
		// Before anything has played, the main screen's play button shows the never-played notice
		// and opens nothing.
		View mainButton = main.findViewById(R.id.buttonPlay);
		mainButton.performClick();
		assertEquals(app().getString(R.string.error_msg_neverplay), ShadowToast.getTextOfLatestToast());
		assertNull(nextIntent());

		ListView list = chapters("B1008");
		play(list, 1);
		// After a play, the same button opens the player with action_ 2, and deliver passes the
		// service starts on.
		mainButton.performClick();
		Intent open = nextIntent();
		assertEquals(2, open.getIntExtra("action_", 0));
		BookPlayActivity player = Robolectric.buildActivity(BookPlayActivity.class, open).setup().get();
		deliver();

		// At chapter 1, previous keeps playing chapter 1 and shows the first-chapter notice.
		act(() -> player.findViewById(R.id.buttonPre).performClick());
		assertEquals("已经是第一集了！", ShadowToast.getTextOfLatestToast());
		playing("http://f2.media-host.example/B1008/1.mp3");
		act(() -> player.findViewById(R.id.buttonNext).performClick());
		playing("http://f2.media-host.example/B1008/2.mp3");
		assertEquals("第2集 铁骑传奇 第2集", text(player, R.id.TextView_playtitle));
		// Next steps through chapters 2 and 3. At chapter 3, next shows the last-chapter notice
		// and leaves chapter 3 playing.
		act(() -> player.findViewById(R.id.buttonNext).performClick());
		playing("http://f2.media-host.example/B1008/3.mp3");
		act(() -> player.findViewById(R.id.buttonPre).performClick());
		playing("http://f2.media-host.example/B1008/2.mp3");
		act(() -> player.findViewById(R.id.buttonNext).performClick());
		act(() -> player.findViewById(R.id.buttonNext).performClick());
		assertEquals("已经是最后一集了！", ShadowToast.getTextOfLatestToast());
		playing("http://f2.media-host.example/B1008/3.mp3");

		// The chapters button opens the book's info screen for B1008 with index_ 1.
		player.findViewById(R.id.buttonNumberset).performClick();
		Intent chapters = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), chapters.getComponent().getClassName());
		assertEquals("B1008", chapters.getStringExtra("infoid_"));
		assertEquals(1, chapters.getIntExtra("index_", 0));
	}

	@Test
	public void theSeekBarMovesPlaybackWhereItIsLetGo() {
		ListView list = chapters("B1001");
		play(list, 1);
		BookPlayActivity player = player(list);
		SeekBar bar = (SeekBar) player.findViewById(R.id.music_progress);
		waitUntil(() -> bar.getMax() == DURATION);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Start, set and stop replay a drag: 600000 ms is applied when the touch is let go, and
		// the label shows it as 00:10:00.
		act(() -> {
			listener.onStartTrackingTouch(bar);
			bar.setProgress(600000);
			listener.onStopTrackingTouch(bar);
		});
		assertEquals(600000, from(), 100);
		assertEquals("00:10:00", text(player, R.id.TextView_progress));
	}

	@Test
	public void aChapterPlayedToItsEndGoesOnToTheNext() throws InterruptedException {
		ListView list = chapters("B1008");
		play(list, 1);
		BookPlayActivity player = player(list);
		nextSecond();
		// A whole DURATION of looper time plays chapter 1 to its end, so completion must start
		// chapter 2 on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		playing("http://f2.media-host.example/B1008/2.mp3");
		assertEquals("第2集 铁骑传奇 第2集", text(player, R.id.TextView_playtitle));
		// The newest play row is chapter 2's (bookfileid 8002), saved at position 0.
		assertEquals("8002|0", row("select bookfileid, currentposition from md_bookplayparam order by adddate desc limit 0,1"));
	}

	@Test
	public void aPauseAfterTheNextChapterStartedByItselfKeepsThatChapterCurrent() {
		ListView list = chapters("B1008");
		play(list, 1);
		BookPlayActivity player = player(list);
		// The app dates its rows by the wall clock, which the host's does not move: chapter 1's half hour passes on it here.
		sql("update md_bookplayparam set adddate = datetime(adddate, '-30 minutes') where bookfileid = 8001");
		// Chapter 1 ends and chapter 2 starts by itself, so the pause that follows lands on
		// chapter 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		act(() -> player.findViewById(R.id.buttonPlay).performClick());
		assertFalse(PlayerService.mMediaPlayer.isPlaying());

		// The main button must reopen chapter 2, the chapter whose row the backdating left as the
		// newer one.
		main.findViewById(R.id.buttonPlay).performClick();
		BookPlayActivity again = next(BookPlayActivity.class);
		deliver();
		assertEquals("第 2 集    铁骑传奇 第2集", text(again, R.id.TextView_playtitle));
		playing("http://f2.media-host.example/B1008/2.mp3");
		act(() -> again.findViewById(R.id.buttonPlay).performClick());
		// After the pause, chapter 2's row holds the player's position while chapter 1's is back
		// at 0.
		assertEquals(String.valueOf(PlayerService.mMediaPlayer.getCurrentPosition()) + "|0", row("select a.currentposition, b.currentposition"
				+ " from md_bookplayparam a, md_bookplayparam b where a.bookfileid = 8002 and b.bookfileid = 8001"));
	}
}
