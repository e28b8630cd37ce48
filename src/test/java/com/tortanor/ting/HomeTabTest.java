/*
 * Tests the home tab of the main screen, starting each time from a first run through the guide so
 * the tables exist. Online, the tab asks GetBookRecommendList, shows the catalog's three newest
 * books, saves them to md_bookinfo and lists every class group in its footer. Offline, a later
 * launch shows the same titles read back with no request. Clicking a book row or a footer class
 * starts the info or list screen with the matching extra.
 */
package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.tortanor.ting.playbook.BookInfoActivity;
import com.tortanor.ting.playbook.BookListActivity;

import standin.Catalog;

public class HomeTabTest extends AppTest {

	/**
	 * The rows arrive from a worker thread, so the list is returned only once its adapter exists
	 * and reports more than two items.
	 */
	private static ListView homeList(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listviewmain);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return list;
	}

	/**
	 * A set, so the comparison ignores the order in which rows are shown.
	 */
	private static Set<Object> titles(ListView list) {
		return new HashSet<Object>(rows(list, "title"));
	}

	@Test
	public void onlineShowsAndSavesTheStandInsBooksAndClasses() {
		ListView list = homeList(passGuide());
		assertEquals("1", server.lastCall("GetBookRecommendList").params.get("Param_"));

		Set<String> expected = new HashSet<String>();
		for (Catalog.Book book : server.catalog().newest(3)) {
			expected.add(book.name);
		}
		assertEquals(expected, titles(list));
		// These three saved rows are what the offline test reads back later.
		assertEquals("3", row("select count(*) from md_bookinfo"));

		// The footer's visible texts must contain every group name the catalog has.
		String footer = texts(list.findViewById(R.id.Layout_Area1));
		for (String group : server.catalog().groups().values()) {
			assertTrue(footer, footer.contains(group));
		}
		// The tab also asks GetSoftVerInfo; the test ends only once that request has been made.
		waitUntil(() -> server.lastCall("GetSoftVerInfo") != null);
	}

	@Test
	public void offlineShowsTheBooksSavedBefore() {
		MainActivity online = passGuide();
		Set<Object> shown = titles(homeList(online));
		// The first screen is finished and the call log cleared, so any recommend request from the
		// offline launch would show up below.
		online.finish();
		setOnline(false);
		server.clearCalls();

		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(shown, titles(homeList(offline)));
		// No request was made, so the titles came from the database.
		assertNull(server.lastCall("GetBookRecommendList"));
	}

	@Test
	public void aBookOpensItsInfoAndAClassItsList() {
		ListView list = homeList(passGuide());
		// The first data row sits after the header views, and its position is what the click and
		// the "id" lookup use.
		int first = list.getHeaderViewsCount();
		String id = item(list, first, "id");
		list.performItemClick(null, first, 0);
		Intent info = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(id, info.getStringExtra("infoid_"));

		LinearLayout classes = (LinearLayout) list.findViewById(R.id.Layout_Area1);
		TextView name = (TextView) classes.findViewById(R.id.TextView_ClassName1);
		// The class area's click carries its TextView_ClassName1 text as keyword_.
		classes.findViewById(R.id.AreaItem_Layout1).performClick();
		Intent books = nextIntent();
		assertEquals(BookListActivity.class.getName(), books.getComponent().getClassName());
		assertEquals(name.getText().toString(), books.getStringExtra("keyword_"));
	}
}
