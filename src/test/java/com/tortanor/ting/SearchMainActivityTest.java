/*
 * Tests the search screen opened from the magnifier tab of the books tab. Hot keywords from the
 * server are shown four to a row, most counted first, and a later offline opening reads them back
 * without a request. Searches are stored in md_searchhistory with a count per keyword, listed most
 * searched first, and can be deleted one by one or all at once. Every search that goes through
 * starts BookListActivity with the trimmed keyword in keyword_. An empty box turns the button into
 * back, and a server that does not answer leads to the error screen.
 */
package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.playbook.BookListActivity;

import standin.Catalog;

public class SearchMainActivityTest extends AppTest {

	/**
	 * Tab 3 is the magnifier; next consumes the intent it queues and builds a fresh search screen
	 * from it on every call.
	 */
	private static SearchMainActivity openSearch(MainActivity main) {
		bookTab(main, 3);
		return next(SearchMainActivity.class);
	}

	/**
	 * Waits for the first row, then splits the visible texts, so each keyword button gives one
	 * entry in row order.
	 */
	private static List<String> hotKeywords(SearchMainActivity search) {
		LinearLayout rows = (LinearLayout) search.findViewById(R.id.LLHotKeywords);
		waitUntil(() -> rows.getChildCount() > 0);
		return Arrays.asList(texts(rows).split("\n"));
	}

	/**
	 * Consumes the next started intent and checks that it opens the book list.
	 */
	private static String keywordOfNextList() {
		Intent intent = nextIntent();
		assertEquals(BookListActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("keyword_");
	}

	/**
	 * Joins each keyword with its count in id order; for example 言情 searched once and 三国 twice
	 * give "言情1,三国2". An empty table yields a null aggregate, which is returned as "".
	 */
	private static String history() {
		Cursor c = new SQLiteHelper(app(), app().MasterDatabaseName, null, 1).QueryRecord(false, "",
				"select group_concat(keywords || cnt) from (select * from md_searchhistory order by id)");
		c.moveToFirst();
		return c.isNull(0) ? "" : c.getString(0);
	}

	@Test
	public void hotKeywordsShowInRowsOfFourOpenTheirListAndAreReadBackOffline() {
		MainActivity main = passGuide();
		SearchMainActivity search = openSearch(main);
		List<Catalog.Keyword> keywords = new ArrayList<Catalog.Keyword>(server.catalog().keywords());
		// Sorted by count, highest first, and compared as numbers, so "10" comes before "9".
		keywords.sort((a, b) -> Integer.parseInt(b.cnt) - Integer.parseInt(a.cnt));
		List<String> expected = new ArrayList<String>();
		for (Catalog.Keyword k : keywords) {
			expected.add(k.word);
		}
		assertEquals(expected, hotKeywords(search));
		LinearLayout rows = (LinearLayout) search.findViewById(R.id.LLHotKeywords);
		// Four keywords to a row, rounded up: 5 keywords give (5 + 3) / 4 = 2 rows.
		assertEquals((expected.size() + 3) / 4, rows.getChildCount());

		// buttonHotKeywords2 of the first row holds the second keyword of the sorted list.
		rows.getChildAt(0).findViewById(R.id.buttonHotKeywords2).performClick();
		assertEquals(expected.get(1), keywordOfNextList());
		assertTrue(search.isFinishing());

		setOnline(false);
		server.clearCalls();
		// Offline, the second opening shows the same list from the database and asks nothing.
		assertEquals(expected, hotKeywords(openSearch(main)));
		assertNull(server.lastCall("GetSearchKeywordsList"));
	}

	@Test
	public void historyIsCountedMostSearchedFirstAndDeletedOneByOneOrAllAtOnce() {
		MainActivity main = passGuide();
		EditText box = (EditText) openSearch(main).findViewById(R.id.etSearch);
		box.setText("言情");
		// The keyboard's search action submits the box like the button does.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("言情", keywordOfNextList());
		SearchMainActivity search = openSearch(main);
		((EditText) search.findViewById(R.id.etSearch)).setText(" 三国 ");
		// The box holds " 三国 " with blanks around it; both the list's keyword and the stored
		// history use the trimmed text.
		search.findViewById(R.id.buttonSearch).performClick();
		assertEquals("三国", keywordOfNextList());
		ListView list = (ListView) openSearch(main).findViewById(R.id.listviewmain);
		// Clicking the history row searches 三国 again, which raises its count to 2.
		list.performItemClick(null, rows(list, "search_keywords").indexOf("三国"), 0);
		assertEquals("三国", keywordOfNextList());
		assertEquals("言情1,三国2", history());

		search = openSearch(main);
		list = (ListView) search.findViewById(R.id.listviewmain);
		// The history is listed by count, so 三国 with 2 comes before 言情 with 1.
		assertEquals(Arrays.asList("三国", "言情"), rows(list, "search_keywords"));
		// getView builds the first row so its delete button can be clicked; idling then runs the
		// list's refresh.
		list.getAdapter().getView(0, null, list).findViewById(R.id.buttonDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("言情"), rows(list, "search_keywords"));
		assertEquals("言情1", history());

		Button clear = (Button) list.findViewById(R.id.buttonClearKeywords);
		assertEquals(search.getString(R.string.button_clearsearchkeywords), clear.getText().toString());
		// Clear asks through a dialog; once confirmed, the table is empty and the button shows the
		// no-keywords text.
		clear.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(list, "search_keywords").size());
		assertEquals("", history());
		assertEquals(search.getString(R.string.button_nosearchkeywords), clear.getText().toString());
	}

	@Test
	public void theDeleteIconEmptiesTheBoxAndAnEmptySearchGoesBack() {
		SearchMainActivity search = openSearch(passGuide());
		EditText box = (EditText) search.findViewById(R.id.etSearch);
		View delete = search.findViewById(R.id.ivDeleteText);
		Button button = (Button) search.findViewById(R.id.buttonSearch);
		// With an empty box the button reads back, and with text it reads query.
		assertEquals(search.getString(R.string.button_back), button.getText().toString());
		box.setText("武侠");
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertEquals(search.getString(R.string.button_query), button.getText().toString());
		delete.performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, delete.getVisibility());
		assertEquals(search.getString(R.string.button_back), button.getText().toString());

		// Text made only of blanks counts as empty: the button finishes the screen, starts nothing
		// and stores no history.
		box.setText("  ");
		button.performClick();
		assertTrue(search.isFinishing());
		assertNull(nextIntent());
		assertEquals("", history());
	}

	@Test
	public void noReplyOpensTheErrorScreenAndFinishesTheSearch() {
		passGuideOnly();
		// The server stops answering before the screen is built, so its keyword request fails and
		// it starts ErrorActivity and finishes.
		server.setAnswering(false);
		SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class,
				new Intent(app(), SearchMainActivity.class)).setup().get();
		waitUntil(search::isFinishing);
		Intent error = nextIntent();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(search.getString(R.string.error_msg_getWebserviceError), error.getStringExtra("msg_"));
		assertNotNull(server.lastCall("GetSearchKeywordsList"));
	}
}
