/*
 * Drives the book search list through the app's screens and checks what it shows and what it asks
 * the server for. Each test reaches a BookListActivity, either by typing a keyword on the search
 * screen or by starting it with a keyword_ extra. It then reads the list footer, which leaves its
 * loading text once the page's request ends, and compares the rows with the calls the server
 * recorded. The tests cover the first page with covers and row clicks, paging at the list's end up
 * to the total, a refusal shown in place, and no reply, which opens the error screen.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.AppTest;
import com.tortanor.ting.R;
import com.tortanor.ting.SearchMainActivity;

import standin.Catalog;
import standin.WebServiceStandIn;

public class BookListActivityTest extends AppTest {

	/** From the main screen's magnifier: types the keyword and presses the keyboard's search key. */
	private static BookListActivity search(String keyword) {
		// Tab 3 of the book tabs is the one that starts the search screen, which the next call
		// then expects.
		bookTab(passGuide(), 3);
		EditText box = (EditText) next(SearchMainActivity.class).findViewById(R.id.etSearch);
		box.setText(keyword);
		// The keyboard's search action is used rather than a button, so this is the path the typed
		// search takes.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return next(BookListActivity.class);
	}

	/** Waits until the list's footer tells the result, and returns it. */
	private static String footer(BookListActivity books) {
		TextView footer = (TextView) books.findViewById(R.id.textViewloadMore);
		// While the page's request runs, the footer holds the loading text. Any other text means
		// the result has arrived, so the wait ends at the first change.
		waitUntil(() -> !footer.getText().toString().equals(books.getString(R.string.text_dialog_loading)));
		return footer.getText().toString();
	}

	@Test
	public void aSearchFindsTheBooksOfEveryTermWithCoversAndANewSearchFromItsBoxFindsNone() {
		BookListActivity books = search("人文，评书");
		// Two books match, so the footer counts 2 shown of 2 in all.
		assertEquals("已经到底，没有更多数据（2/2）！", footer(books));
		WebServiceStandIn.Call call = server.lastCall("GetSearchList");
		assertEquals("人文，评书", call.params.get("SearchKeywords_"));
		// A keyword search sends InfoID_ empty.
		assertEquals("", call.params.get("InfoID_"));
		ListView list = (ListView) books.findViewById(R.id.listviewmain);
		assertEquals(Arrays.asList("B1007", "B1008"), rows(list, "id"));
		assertEquals(Arrays.asList("茶馆笑谈", "铁骑传奇"), rows(list, "title"));
		// Downloaded covers are 96 pixels high, which tells them apart from a placeholder image.
		for (Object cover : rows(list, "indeximage")) {
			assertEquals(96, ((Bitmap) cover).getHeight());
		}
		assertTrue(server.fileRequests().contains("f1.bookapp.example /B1007/cover.png"));
		// Header views take the first positions in a ListView, so the first book's row sits at
		// getHeaderViewsCount().
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("状态：正常", ((TextView) row.findViewById(R.id.tuijian_Stat)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.tuijian_ImgStat)).getDrawable());

		// One past the header count is the second book, so the info screen must be opened for
		// B1008.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent info = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("B1008", info.getStringExtra("infoid_"));

		((EditText) books.findViewById(R.id.etSearch)).setText("评书 三国");
		books.findViewById(R.id.buttonSearch).performClick();
		assertEquals("已经到底，没有更多数据（0/0）！", footer(books));
		assertEquals("评书 三国", server.lastCall("GetSearchList").params.get("SearchKeywords_"));
		assertEquals(0, rows(list, "id").size());
	}

	@Test
	public void theNextPageIsLoadedAtTheListsEndUntilTheTotal() throws InterruptedException {
		// Collects, in catalog order, the ids of the books in the searched group; the list must
		// show them in the same order.
		List<Object> ids = new ArrayList<Object>();
		for (Catalog.Book b : server.catalog().books()) {
			if (b.cls.groupName.equals("小说")) {
				ids.add(b.id);
			}
		}
		// More than one page of 25 is needed, so that a second page exists to load.
		assertTrue(ids.size() > 25);
		BookListActivity books = search("小说");
		assertEquals("向上滑动加载更多数据（25/" + ids.size() + "）", footer(books));
		ListView list = (ListView) books.findViewById(R.id.listviewmain);
		assertEquals(ids.subList(0, 25), rows(list, "id"));

		// a frame whose measure comes before the page's worker ends and whose layout after it
		server.holdCalls();
		scrollToTheEnd(list);
		measure(list);
		server.releaseCalls();
		waitForWorkers(() -> server.lastCall("GetSearchList").params.get("PageNumber_").equals("2"));
		layOut(list);
		// Both pages together reach the total, so the footer switches to its end-of-list text.
		assertEquals("已经到底，没有更多数据（" + ids.size() + "/" + ids.size() + "）！", footer(books));
		assertEquals("2", server.lastCall("GetSearchList").params.get("PageNumber_"));
		assertEquals(ids, rows(list, "id"));

		// Once the total is shown, scrolling to the end again must start no new request, so the
		// calls are cleared and none may appear.
		server.clearCalls();
		scrollToTheEnd(list);
		assertNull(server.lastCall("GetSearchList"));
	}

	@Test
	public void aRefusedSearchShowsTheServersMessageAndNoReplyOpensTheErrorScreen() {
		passGuideOnly();
		// A keyword of 51 characters is one the server refuses with a message that starts with the
		// too-long text.
		char[] keyword = new char[51];
		Arrays.fill(keyword, '书');
		// The screen is built directly with the keyword_ extra, the way the class and ranking
		// screens open it.
		BookListActivity books = Robolectric.buildActivity(BookListActivity.class,
				new Intent(app(), BookListActivity.class).putExtra("keyword_", new String(keyword))).setup().get();
		String message = footer(books);
		assertTrue(message, message.startsWith("搜索词太长"));
		// The refusal appears both in the footer and in a toast, and the screen stays open.
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFalse(books.isFinishing());

		// With the server not answering, a search must make the list finish itself and start the
		// error screen with the web-service error message in msg_.
		server.setAnswering(false);
		((EditText) books.findViewById(R.id.etSearch)).setText("武侠");
		books.findViewById(R.id.buttonSearch).performClick();
		waitUntil(books::isFinishing);
		Intent error = nextIntent();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(books.getString(R.string.error_msg_getWebserviceError), error.getStringExtra("msg_"));
	}
}
