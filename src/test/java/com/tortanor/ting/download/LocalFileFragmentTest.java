/*
 * Drives the main screen's local-files list through Robolectric against a prepared database and
 * book folders. It checks which books the list shows, their chapter counts, and how those counts
 * follow chapters that are finished, removed or found missing. localTab opens the download tab and
 * waits until the inner fragment's list holds the expected rows. It reaches that fragment through
 * tab, which goes by way of the outer "menu2" fragment's child manager. done fakes finished
 * chapters, so a test calls chapters first to get the rows, then done, then localTab.
 */
package com.tortanor.ting.download;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.service.DownloadServiceTest.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tortanor.ting.service.DownloadTest;
import com.tortanor.ting.R;
import com.tortanor.ting.playbook.BookInfoActivity;

import standin.WebServiceStandIn;

public class LocalFileFragmentTest extends DownloadTest {

	/** The main screen's download tab (1) on its first tab, the local files, once it lists that many books. */
	static ListView localTab(int books) {
		// Index 1 is the download tab, and the click only starts the switch, so the fragment and
		// its view are polled for next.
		main.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		waitUntil(() -> tab("menu1") != null && tab("menu1").getView() != null);
		ListView list = (ListView) tab("menu1").getView().findViewById(R.id.listviewmain);
		// getCount holds two rows beyond the books, so two books means waiting for four. Waiting
		// on the count as well as the adapter keeps a half-filled list from being returned.
		waitUntil(() -> list.getAdapter() != null && list.getCount() == books + 2);
		return list;
	}

	/** A tab of the download tab: "menu1" the local files, "menu2" the downloading. */
	static Fragment tab(String tag) {
		Fragment downloads = main.getSupportFragmentManager().findFragmentByTag("menu2");
		// Null covers both a missing outer fragment and one not yet added, so callers polling
		// through waitUntil treat both as not ready.
		return downloads == null || !downloads.isAdded() ? null : downloads.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** The chapters are done: their rows at 12 and their files in the book's folder. */
	private static void done(String bookid, int... numbersets) throws Exception {
		for (int n : numbersets) {
			Files.write(file(bookid, n).toPath(), WebServiceStandIn.bytes(bookid + "/" + n + ".mp3", 1024));
			// The file is written before the row is set to 12, so a row marked done already has
			// its file in place.
			sql("update md_bookfile set downloadstat = 12 where bookid = '" + bookid + "' and numberset = " + n);
		}
	}

	private static String counts(ListView list) {
		return rows(list, "downloadcnt").toString();
	}

	@Test
	public void theBooksWithDoneChaptersAreListedWithTheirCountsAndADownloadDoneCountsAtOnce() throws Exception {
		// B1002's chapter list is loaded first, so B1001's list is the one kept for the press at
		// the end.
		chapters("B1002");
		ListView b1001 = chapters("B1001");
		done("B1002", 1);
		done("B1001", 1, 2);
		// With row 1004 set to 13, the counts asserted below stay at two and one, so a row in that
		// state is not counted as downloaded.
		sql("update md_bookfile set downloadstat = 13 where bookfileid = 1004");
		// Done chapters of a book with no row of its own are left out, and the counts stay with their books.
		sql("insert into md_bookfile (bookid, bookfileid, numberset, downloadstat) values ('B1000', 1, 1, 12)");
		ListView list = localTab(2);
		assertEquals("[B1001, B1002]", rows(list, "id").toString());
		assertEquals("[剑影长歌, 侠客行路]", rows(list, "title").toString());
		assertEquals("[集数：120, 集数：12]", rows(list, "cnt").toString());
		assertEquals("[已下载：2, 已下载：1]", counts(list));
		// The footer reads shown over total books, 2/2 here.
		assertEquals("已经到底，没有更多数据（2/2）！", ((TextView) list.findViewById(R.id.textViewloadMore)).getText().toString());

		// Pressing chapter 3 in B1001's chapter list ends with B1001's count at 3 in the list that
		// is still open, without reopening the tab.
		press(b1001, 3);
		waitUntil(() -> "[已下载：3, 已下载：1]".equals(counts(list)));
	}

	@Test
	public void aBookOpensOnItsDoneChaptersAndIsDeletedWithItsRowsAndFolder() throws Exception {
		chapters("B1002");
		chapters("B1001");
		done("B1002", 1);
		done("B1001", 1, 2);
		ListView list = localTab(2);
		// The first row after the header is B1001. It opens BookInfoActivity on index 1 with
		// localfile 1, the chapters tab limited to downloaded chapters.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent open = nextIntent();
		assertEquals("B1001|1|1", open.getStringExtra("infoid_") + "|" + open.getIntExtra("index_", 0) + "|" + open.getIntExtra("localfile_", 0));
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, open).setup().get();
		ListView chapters = (ListView) info.getSupportFragmentManager().findFragmentByTag("menu2").getView().findViewById(R.id.listviewmain);
		// Three rows means the two done chapters plus one extra row.
		waitUntil(() -> chapters.getAdapter() != null && chapters.getCount() == 3);
		assertEquals("[第1集, 第2集]", rows(chapters, "numberset").toString());
		assertEquals("共2/120集（已下载）", ((TextView) info.findViewById(R.id.TextView_HeadTitle)).getText().toString());

		// getView builds the row from the adapter. Its delete button asks for confirmation, which
		// the positive button accepts.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.buttonDelete).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click empties the list and starts the reload: a frame measured before it and laid out
		// once the reload's worker has ended finds the list as the click left it.
		measure(list);
		// After one main-looper task the book's folder is already gone, while the list's reload is
		// still with its worker.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(new File(app().MysoftDirectory + app().MysoftBookDirectory + "B1001").exists());
		waitForWorkers();
		layOut(list);
		// One book left plus the two extra rows makes three.
		waitUntil(() -> list.getCount() == 3);
		assertEquals("[B1002]", rows(list, "id").toString());
		// B1001 is gone from all three tables, while B1002's file, checked next, is untouched.
		assertEquals("0|0|0", row("select (select count(*) from md_bookinfo where bookid = 'B1001'), (select count(*) from md_bookfile where bookid = 'B1001'),"
				+ " (select count(*) from md_bookplayparam where bookid = 'B1001')"));
		assertTrue(file("B1002", 1).exists());
	}

	@Test
	public void aDoneChapterRemovedFromTheChapterListLowersItsBooksCount() throws Exception {
		ListView b1001 = chapters("B1001");
		done("B1001", 1, 2);
		ListView list = localTab(1);
		// Removing chapter 2 from the chapter list deletes its file and zeroes row 1002, and the
		// open list's count drops from 2 to 1.
		press(b1001, 2);
		assertFalse(file("B1001", 2).exists());
		assertEquals("0|0|0", state(1002));
		waitUntil(() -> "[已下载：1]".equals(counts(list)));
	}

	@Test
	public void aDoneChapterWhoseFileThePlayerFindsGoneLowersItsBooksCount() throws Exception {
		ListView b1001 = chapters("B1001");
		done("B1001", 1, 2);
		ListView list = localTab(1);
		// The file disappears while its row still says done. Playing it is what brings the count
		// down.
		assertTrue(file("B1001", 1).delete());
		play(b1001, 1);
		waitUntil(() -> "[已下载：1]".equals(counts(list)));
	}
}
