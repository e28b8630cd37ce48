/*
 * Checks the ranking tab. Online it lists the catalog's 20 most-hit books, fetches each cover once
 * into the book's folder, and opens a book's info screen or its class list. Offline it shows the
 * same titles from saved data with the cached covers and makes no ranking call. One test makes the
 * load fail after the main screen is destroyed, and checks that the late failure opens no screen.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.tortanor.ting.MainActivity;
import com.tortanor.ting.AppTest;
import com.tortanor.ting.R;

import standin.Catalog;

public class RankingListFragmentTest extends AppTest {

	private static ListView ranking(MainActivity main) {
		// Tab 2 is the ranking. The wait is for an adapter and more than two entries, so that the
		// rows have arrived.
		bookTab(main, 2);
		ListView list = (ListView) main.findViewById(R.id.listviewmain);
		waitUntil(() -> list.getAdapter() != null && list.getCount() > 2);
		return list;
	}

	/** Covers are 96 pixels high; the bundled placeholder is not. */
	private static void assertCovers(ListView list) {
		for (Object cover : rows(list, "indeximage")) {
			assertEquals(96, ((Bitmap) cover).getHeight());
		}
	}

	@Test
	public void onlineShowsTheTopBooksWithCoversFetchedOnceAndOpensBooksAndClasses() {
		ListView list = ranking(passGuide());
		List<Catalog.Book> top = server.catalog().byHit(20);
		List<Object> titles = new ArrayList<Object>();
		for (Catalog.Book b : top) {
			titles.add(b.name);
			// Each cover is requested from a host built from the book's filepath, then kept as
			// cover.png in that book's folder.
			assertTrue(server.fileRequests().contains(b.filepath + ".audiobooks.example /" + b.id + "/cover.png"));
			assertTrue(new File(app().MysoftDirectory + app().MysoftBookDirectory + b.id + "/cover.png").isFile());
		}
		assertEquals(titles, rows(list, "title"));
		assertCovers(list);

		int first = list.getHeaderViewsCount();
		list.performItemClick(null, first, 0);
		Intent info = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(top.get(0).id, info.getStringExtra("infoid_"));
		// A tap on the second row's class name opens a BookListActivity keyed by that book's class
		// name. The idle runs the work the click posts.
		list.getAdapter().getView(first + 1, null, list).findViewById(R.id.book_Classname).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent books = nextIntent();
		assertEquals(BookListActivity.class.getName(), books.getComponent().getClassName());
		assertEquals(top.get(1).cls.name, books.getStringExtra("keyword_"));

		// A second main screen must show 96-pixel covers with no cover.png fetched, so the saved
		// files are the source.
		server.clearFileRequests();
		assertCovers(ranking(Robolectric.buildActivity(MainActivity.class).setup().get()));
		assertFalse(server.fileRequests().toString(), server.fileRequests().toString().contains("cover.png"));
	}

	@Test
	public void aLoadThatFailsAfterTheMainScreenClosedOpensNothing() throws InterruptedException {
		passGuideOnly();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the home tab's version check and its worker to end, so that their calls do not
		// mix with the ranking's.
		waitUntil(() -> server.lastCall("GetSoftVerInfo") != null && !running(RecommendFragment.class.getName() + "$MyThread"));
		// the ranking's call fails once the tab is shown, and its message comes after the screen closed
		server.holdCalls();
		server.setAnswering(false);
		bookTab(main.get(), 2);
		server.releaseCalls();
		// Waits for the ranking's request, the GetBookRecommendList call with Param_ 3, and for
		// the workers to finish.
		waitForWorkers(() -> server.lastCall("GetBookRecommendList").params.get("Param_").equals("3"));
		// The screen is destroyed before the main looper delivers the failure, so handling it
		// afterwards must start nothing.
		main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextIntent());
	}

	@Test
	public void offlineShowsTheSavedBooksByHitWithTheirCachedCovers() {
		// The titles shown online are the ones expected again when offline.
		List<Object> online = rows(ranking(passGuide()), "title");
		setOnline(false);
		server.clearCalls();

		ListView list = ranking(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(online, rows(list, "title"));
		assertCovers(list);
		assertNull(server.lastCall("GetBookRecommendList"));
	}
}
