/*
 * Tests the download tab's second tab, using the download tests' helpers to create chapters, read
 * their state and find their files. Chapters updated to downloadstat 13 are listed with their
 * count in the head. Start all downloads them in turn, a click stops a waiting row, and delete all
 * resets the rest and removes their files. Scrolling to the bottom twice loads the next page once.
 * A rebuilt view keeps one receiver and a removed fragment none, and offline a row or start all
 * only shows a notice.
 */
package com.tortanor.ting.download;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.download.LocalFileFragmentTest.tab;
import static com.tortanor.ting.service.DownloadServiceTest.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.tortanor.ting.service.DownloadTest;
import com.tortanor.ting.R;
import com.tortanor.ting.fragment.DownloadMainFragment;

import standin.WebServiceStandIn;

public class DownLoadingFragmentTest extends DownloadTest {

	/** The main screen's download tab on its second tab, once it lists that many chapters; the service it starts runs. */
	private static ListView downloadingTab(int chapters) {
		// Opens tab 1 of the main screen and then tab 1 of DownloadMainFragment's tab host, and
		// waits until the menu2 fragment has its view.
		main.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		waitUntil(() -> tab("menu1") != null);
		DownloadMainFragment.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		waitUntil(() -> tab("menu2") != null && tab("menu2").getView() != null);
		deliver();
		ListView list = (ListView) tab("menu2").getView().findViewById(R.id.listviewmain);
		// The list's count includes one extra view beyond the chapters, so waiting for chapters +
		// 1 means every row has arrived.
		waitUntil(() -> list.getAdapter() != null && list.getCount() == chapters + 1);
		return list;
	}

	/** Presses a button of the head and the positive button of the dialog it asks with. */
	private static void confirm(int button) {
		tab("menu2").getView().findViewById(button).performClick();
		// The dialog is read right after the click, so the click must show it at once.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliver();
	}

	private static String head() {
		View head = tab("menu2").getView().findViewById(R.id.LLHead);
		// Prefixing "hidden " lets one string check both the head's visibility and its title.
		return (head.getVisibility() == View.VISIBLE ? "" : "hidden ") + ((TextView) head.findViewById(R.id.TextView_HeadTitle)).getText();
	}

	@Test
	public void startAllDownloadsTheRowsInTurnARowStopsAndDeleteAllClearsTheRest() throws Exception {
		chapters("B1001");
		// Both chapters get the same stat, with 1018 dated one second earlier; it is listed first.
		sql("update md_bookfile set downloadstat = 13, downloaddate = '2024-03-18 10:00:00' where bookfileid = 1018");
		sql("update md_bookfile set downloadstat = 13, downloaddate = '2024-03-18 10:00:01' where bookfileid = 1019");
		ListView list = downloadingTab(2);
		assertEquals("共2集", head());
		assertEquals("[第18集, 第19集]", rows(list, "numberset").toString());
		assertEquals("[剑影长歌, 剑影长歌]", rows(list, "bookname").toString());

		// Audio is held so the first download cannot finish while the second row is clicked.
		server.holdAudio();
		confirm(R.id.buttonDownLoad);
		// Start all gives the two rows different states, 11 and 14.
		assertEquals("[11, 14]", rows(list, "downloadstat").toString());
		waitUntil(() -> app().getDownloadStat() == 1);
		// The second row, still waiting, stops alone: the first one goes on to its end and leaves the list.
		list.performItemClick(null, 1, 0);
		deliver();
		server.releaseAudio();
		// Once released, chapter 1018 finishes with state 12|0|0 and leaves the list, while 19
		// stays at 13.
		waitUntil(() -> state(1018).equals("12|0|0"));
		settle();
		assertEquals("[第19集]", rows(list, "numberset").toString());
		assertEquals("[13]", rows(list, "downloadstat").toString());
		assertEquals("共1集", head());
		// The saved file must equal the server's 53 KiB of bytes for B1001/18.mp3.
		assertArrayEquals(WebServiceStandIn.bytes("B1001/18.mp3", 53 * 1024), Files.readAllBytes(file("B1001", 18).toPath()));

		// Delete all leaves only the extra view, hides the head, resets 1019 to 0|0|0 and removes
		// its file, while the finished 18 keeps its own.
		confirm(R.id.buttonDelete);
		assertEquals(1, list.getCount());
		assertEquals("hidden 共0集", head());
		assertEquals("0|0|0", state(1019));
		assertFalse(file("B1001", 19).exists());
		assertTrue(file("B1001", 18).exists());
	}

	@Test
	public void theNextPageStartsAfterTheRowsShownAndTwoStopsAtTheBottomLoadItOnce() throws Exception {
		// B1001 and B1002 together give 62 chapters, but the first page shows 50.
		chapters("B1002");
		chapters("B1001");
		sql("update md_bookfile set downloadstat = 13, downloaddate = '2024-03-18 10:00:00' where bookid in ('B1001', 'B1002')");
		ListView list = downloadingTab(50);
		assertEquals("共62集", head());
		// the first row is queued again and downloaded: it leaves the list before the next page
		list.performItemClick(null, 0, 0);
		deliver();
		waitUntil(() -> state(1001).equals("12|0|0") && list.getCount() == 50);
		settle();

		// a frame measured before the stops and laid out after the page's worker finds the list unchanged
		measure(list);
		// Two stops at the bottom while a page may still be loading; the id list below has no
		// duplicates, so the page was appended once.
		scrollToTheEnd(list);
		scrollToTheEnd(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The workers finish without the looper being idled, so their results are still queued
		// when layOut runs.
		waitForWorkers();
		layOut(list);
		settle();
		// After 1001 leaves, the expected rows are 1002 to 1050 (49) and then 2001 to 2012 (12),
		// 61 in all.
		List<Object> ids = new ArrayList<Object>();
		for (int id = 1002; id <= 1050; id++) {
			ids.add(String.valueOf(id));
		}
		for (int id = 2001; id <= 2012; id++) {
			ids.add(String.valueOf(id));
		}
		assertEquals(ids, rows(list, "bookfileid"));
	}

	@Test
	public void aRebuiltViewListensOnceAndTheFragmentRemovedNoMore() {
		chapters("B1001");
		sql("update md_bookfile set downloadstat = 13 where bookfileid = 1018");
		downloadingTab(1);
		Fragment downloading = tab("menu2");
		FragmentManager manager = downloading.getFragmentManager();
		// Detaching and attaching rebuilds the fragment's view, which must leave exactly one
		// receiver registered.
		manager.beginTransaction().detach(downloading).commitNow();
		manager.beginTransaction().attach(downloading).commitNow();
		assertEquals(1, receivers(DownLoadingFragment.class));
		manager.beginTransaction().remove(downloading).commitNow();
		assertEquals(0, receivers(DownLoadingFragment.class));
	}

	@Test
	public void offlineARowAndStartAllAreRefusedWithANotice() {
		chapters("B1001");
		sql("update md_bookfile set downloadstat = 13 where bookfileid = 1018");
		ListView list = downloadingTab(1);
		setOnline(false);
		// Offline, the row click and start all each show a toast, 2 in all; no dialog opens and
		// 1018 keeps state 13.
		list.performItemClick(null, 0, 0);
		tab("menu2").getView().findViewById(R.id.buttonDownLoad).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app().getString(R.string.error_msg_IsConnectIP), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("13", state(1018).split("\\|")[0]);
		assertEquals("[13]", rows(list, "downloadstat").toString());
	}
}
