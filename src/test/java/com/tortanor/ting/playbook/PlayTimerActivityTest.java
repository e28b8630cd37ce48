/*
 * Checks the sleep timer that PlayTimerActivity sets and TimerService runs. Picking a time starts
 * a countdown shown on both the timer screen and the player screen. Switching it off clears the
 * countdown, and running out pauses playback and saves the position. app().getPlayTimer() holds
 * the remaining milliseconds, and -1 when no timer is set, so the tests read it next to the views.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.playbook.BookPlayActivityTest.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.tortanor.ting.service.PlayTest;
import com.tortanor.ting.R;
import com.tortanor.ting.service.PlayerService;
import com.tortanor.ting.service.TimerService;

public class PlayTimerActivityTest extends PlayTest {

	@Test
	public void theTimerAndPlayerScreensStopCountingOnceClosed() {
		play(chapters("B1001"), 1);
		ActivityController<BookPlayActivity> player = Robolectric.buildActivity(BookPlayActivity.class,
				new Intent(app(), BookPlayActivity.class).putExtra("action_", 2)).setup();
		deliver();
		// The clock button opens the timer screen, and the first item picked starts a ten-minute
		// timer.
		player.get().findViewById(R.id.buttonClock).performClick();
		ActivityController<PlayTimerActivity> timer = Robolectric.buildActivity(PlayTimerActivity.class, nextIntent()).setup();
		act(() -> ((ListView) timer.get().findViewById(R.id.listviewmain)).performItemClick(null, 0, 0));
		// Both screens are destroyed before time moves on, so their labels must keep the text they
		// showed while the timer itself goes on.
		timer.pause().stop().destroy();
		player.pause().stop().destroy();
		String shown = text(timer.get(), R.id.PlayTimer_Value) + text(player.get(), R.id.TextViewClock);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three seconds, less than ten minutes minus two seconds must remain, which shows
		// the countdown kept running with both screens gone.
		assertTrue(app().getPlayTimer() < 10 * 60 * 1000 - 2000);
		assertEquals(shown, text(timer.get(), R.id.PlayTimer_Value) + text(player.get(), R.id.TextViewClock));
	}

	@Test
	public void theTimerPausesPlaybackWhenItRunsOutUnlessSwitchedOff() {
		ListView list = chapters("B1001");
		play(list, 1);
		BookPlayActivity player = player(list);
		assertEquals("--:--:--", text(player, R.id.TextViewClock));
		player.findViewById(R.id.buttonClock).performClick();
		PlayTimerActivity timer = next(PlayTimerActivity.class);
		ListView times = (ListView) timer.findViewById(R.id.listviewmain);
		// Eight time choices, the first labelled ten minutes with leading spaces.
		assertEquals(8, times.getCount());
		assertEquals("  10分钟", item(times, 0, "title"));
		Switch on = (Switch) timer.findViewById(R.id.PlayTimer_Switch);

		act(() -> times.performItemClick(null, 0, 0));
		// Picking a time runs TimerService in the foreground, turns the switch on and shows
		// 00:10:00 on both screens.
		assertForeground(TimerService.class);
		assertTrue(on.isChecked());
		assertEquals("00:10:00", text(timer, R.id.PlayTimer_Value));
		assertEquals("00:10:00", text(player, R.id.TextViewClock));

		// Switched off, the time stops running.
		act(() -> on.performClick());
		assertEquals(View.GONE, timer.findViewById(R.id.RR_Value).getVisibility());
		assertEquals("--:--:--", text(player, R.id.TextViewClock));
		// Eleven minutes, more than the ten that were set, pass with playback still going and no
		// timer left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertEquals(-1, app().getPlayTimer());
		assertTrue(PlayerService.mMediaPlayer.isPlaying());

		act(() -> times.performItemClick(null, 0, 0));
		// A cover starting to spin moves the host's clock 8 s at once, and the timer counts its ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(10));
		// Running out pauses the player, saves chapter 1's position (bookfileid 1001), sets the
		// button back to the play icon, turns the switch off and returns the timer to -1.
		waitUntil(() -> !PlayerService.mMediaPlayer.isPlaying());
		assertEquals(String.valueOf(PlayerService.mMediaPlayer.getCurrentPosition()),
				row("select currentposition from md_bookplayparam where bookfileid = 1001"));
		waitUntil(() -> background(player, R.id.buttonPlay) == R.drawable.player_play);
		assertFalse(on.isChecked());
		assertEquals(-1, app().getPlayTimer());
	}
}
