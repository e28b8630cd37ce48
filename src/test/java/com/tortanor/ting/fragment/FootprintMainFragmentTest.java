/*
 * Checks the main screen's history tab (index 3, tag "menu4"). It covers the books played, newest
 * first, with their counts and whether they play from the device, plus reopening them in
 * BookInfoActivity and deleting them. Tests build the history by playing chapters through
 * PlaySupport, calling nextSecond between plays so that the entries' times differ. loaded waits
 * for the fragment's worker thread to end, then idles the main looper so the rows it posted are
 * shown; every step that starts a load is followed by it. The receiver count shows that a rebuilt
 * view registers once and a removed fragment unregisters.
 */
package com.tortanor.ting.fragment;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import com.tortanor.ting.service.PlayTest;
import com.tortanor.ting.R;
import com.tortanor.ting.playbook.BookInfoActivity;

import standin.WebServiceStandIn;

public class FootprintMainFragmentTest extends PlayTest {

	@Test
	public void theHistoryTabListsTheBooksPlayedNewestFirstAndOpensOrDeletesThem() throws Exception {
		// B1002's first chapter is on the device: it plays from its file.
		ListView b1002 = chapters("B1002");
		String folder = app().MysoftDirectory + app().MysoftBookDirectory + "B1002/";
		try (FileOutputStream out = new FileOutputStream(folder + "1.mp3")) {
			out.write(WebServiceStandIn.bytes("B1002/1.mp3", 1024));
		}
		sql("update md_bookfile set downloadstat = 12 where bookfileid = 2001");
		play(b1002, 1);
		// One second between plays gives the two history rows different times, which fixes the
		// newest-first order.
		nextSecond();
		play(chapters("B1001"), 2);
		// Deleting B1002's cover and clearing the recorded requests lets the tab be seen fetching
		// the cover again.
		assertTrue(new File(folder + "cover.png").delete());
		server.clearFileRequests();

		main.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
		View tab = tab(main, "menu4");
		ListView list = (ListView) tab.findViewById(R.id.listviewmain);
		// Four rows are two books plus two extra rows, so positions 1 and 2 are the books.
		waitUntil(() -> list.getAdapter() != null && list.getCount() == 4);
		assertEquals("近期的播放清单", ((TextView) tab.findViewById(R.id.TextViewTitle)).getText().toString());
		// B1001, played last, comes first; with no downloaded chapter its count and local flag are
		// both 0.
		assertEquals("剑影长歌|集数：120|已下载：0|0", item(list, 1, "title") + "|" + item(list, 1, "cnt") + "|"
				+ item(list, 1, "downloadcnt") + "|" + item(list, 1, "isloadlocalfile"));
		assertEquals("侠客行路|集数：12|已下载：1|1", item(list, 2, "title") + "|" + item(list, 2, "cnt") + "|"
				+ item(list, 2, "downloadcnt") + "|" + item(list, 2, "isloadlocalfile"));
		// Only the start of the year is pinned, since the date itself follows the clock.
		assertTrue(item(list, 2, "adddate").startsWith("上次播放：20"));
		assertTrue(server.fileRequests().contains("f2.bookcdn.example /B1002/cover.png"));
		assertTrue(new File(folder + "cover.png").isFile());

		// The book with a downloaded chapter opens with localfile 1, while B1001 at row 1 sends no
		// such extra.
		list.performItemClick(null, 2, 0);
		Intent open = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("B1002", open.getStringExtra("infoid_"));
		assertEquals(1, open.getIntExtra("index_", 0));
		assertEquals(1, open.getIntExtra("localfile_", 0));
		list.performItemClick(null, 1, 0);
		assertFalse(nextIntent().hasExtra("localfile_"));

		// Deleting B1001 removes its history row, leaving one book and a footer of 1/1.
		list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDelete).performClick();
		waitUntil(() -> list.getCount() == 3);
		assertEquals("侠客行路", item(list, 1, "title"));
		assertEquals("", row("select bookid from md_bookfootprint where bookid = 'B1001'"));
		assertEquals("已经到底，没有更多数据（1/1）！", ((TextView) list.findViewById(R.id.textViewloadMore)).getText().toString());
	}

	@Test
	public void aRebuiltViewListensOnceAndTheFragmentRemovedNoMore() {
		main.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
		tab(main, "menu4");
		loaded();
		Fragment history = main.getSupportFragmentManager().findFragmentByTag("menu4");
		FragmentManager manager = history.getFragmentManager();
		// Detaching and attaching rebuilds the fragment's view while the fragment lives on, which
		// is where a second registration would show.
		manager.beginTransaction().detach(history).commitNow();
		manager.beginTransaction().attach(history).commitNow();
		loaded();
		assertEquals(1, receivers(FootprintMainFragment.class));
		manager.beginTransaction().remove(history).commitNow();
		assertEquals(0, receivers(FootprintMainFragment.class));
	}

	/** Lets the history tab's loads end and show their rows. */
	private static void loaded() {
		// The worker is found by its thread's class name, the fragment's inner MyThread.
		waitUntil(() -> !running("com.tortanor.ting.fragment.FootprintMainFragment$MyThread"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theHistoryTabOpenedAgainListsEachBookOnceAndDropsADeletedOne() throws Exception {
		play(chapters("B1002"), 1);
		nextSecond();
		play(chapters("B1001"), 2);
		// Switching to tab 3, then 4, then 3 again reopens the history tab, whose new load must
		// still list each book once.
		for (int i : new int[] { 3, 4, 3 }) {
			main.mTabHost.getTabWidget().getChildTabViewAt(i).performClick();
			loaded();
		}
		for (String book : new String[] { "B1001", "B1002" }) {
			// The next load fetches each cover again, which takes as long as the network does.
			assertTrue(new File(app().MysoftDirectory + app().MysoftBookDirectory + book + "/cover.png").delete());
		}
		// Another B1001 play after the reopen triggers one more load, and the covers deleted above
		// are fetched within it.
		play(chapters("B1001"), 3);
		loaded();
		ListView list = (ListView) tab(main, "menu4").findViewById(R.id.listviewmain);
		assertEquals(Arrays.asList("剑影长歌", "侠客行路"), rows(list, "title"));
		// Deleting the first row, B1001, leaves only B1002 after the load.
		list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDelete).performClick();
		loaded();
		assertEquals(Arrays.asList("侠客行路"), rows(list, "title"));
	}
}
