/*
 * Tests BookInfoActivity: an introduction tab ("menu1") with the book and its recommendations, and
 * a chapters tab ("menu2") paged from the server. Also tested are its range dialog, its local
 * switch, error replies and the hand-off to PlayerService. home passes the guide and waits for the
 * home list and the version check, so no startup call mixes with the calls a test inspects. open
 * then builds the activity directly with the extras a row click would send. BookInfoActivity keeps
 * LastInfoID and mTabHost static across runs in the sandbox, so the first is reset before each
 * test. scrollTo stands in for a user scroll that stops, the event that makes the list fetch
 * another page.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.service.PlaySupport.chapters;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tortanor.ting.AppTest;
import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MainActivity;
import com.tortanor.ting.R;
import com.tortanor.ting.service.PlayerService;

public class BookInfoActivityTest extends AppTest {

	@Before
	public void forgetTheLastBook() {
		// The tests share one sandbox: a new run of the app starts with no book loaded before.
		ReflectionHelpers.setStaticField(BookInfoActivity.class, "LastInfoID", "");
	}

	/** Through the guide to the home tab, loaded, with its version check done. */
	private ListView home() {
		MainActivity main = passGuide();
		ListView home = (ListView) main.findViewById(R.id.listviewmain);
		// More than two rows, since the list carries rows besides the books.
		waitUntil(() -> home.getAdapter() != null && home.getAdapter().getCount() > 2 && server.lastCall("GetSoftVerInfo") != null);
		return home;
	}

	/** BookInfoActivity as the home tab's book row opens it. */
	private BookInfoActivity open(String id, int index) {
		home();
		Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", id);
		// With index 0 no index_ extra is put, leaving the activity's default tab.
		return Robolectric.buildActivity(BookInfoActivity.class, index == 0 ? intent : intent.putExtra("index_", index)).setup().get();
	}

	/** Scrolls so that the row is shown and stops: the list's scroll listener gets SCROLL_STATE_IDLE. */
	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The list's private scroll listener is fetched by reflection and told the scroll is idle,
		// after 50 ms of looper time has let the selection settle.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String headTitle(BookInfoActivity info) {
		return ((TextView) info.findViewById(R.id.TextView_HeadTitle)).getText().toString();
	}

	@Test
	public void aBookRowOpensTheBookWithItsRecommendationsAndARecommendationOpensItsBook() {
		ListView home = home();
		home.performItemClick(null, home.getHeaderViewsCount(), 0);
		BookInfoActivity info = next(BookInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.listviewmain);
		waitUntil(() -> list.getAdapter() != null);
		// The clicked row's book id reached GetSearchList as InfoID_.
		assertEquals("B1001", server.lastCall("GetSearchList").params.get("InfoID_"));

		assertEquals("剑影长歌", ((TextView) info.findViewById(R.id.TextViewTitle)).getText().toString());
		String shown = texts(list);
		for (String text : new String[] { "作者：柳青山", "类别：武侠", "集数：120", "播放：9800次", "更新：2024-03-18" }) {
			assertTrue(shown, shown.contains(text));
		}
		// The stored classaname differs from the category shown, so this checks what is saved, not
		// what is displayed.
		assertEquals("1", row("select count(*) from md_bookinfo where bookid = 'B1001' and cnt = 120 and classaname = '小说'"));
		assertTrue(new File(app().MysoftDirectory + app().MysoftBookDirectory + "B1001/cover.png").isFile());

		// The stand-in recommends the six most played other books of B1001's class.
		List<String> expected = new ArrayList<String>();
		// b.hit - a.hit orders the larger hit first; for hits 900 and 500 the comparison gives
		// -400, putting 900 ahead.
		server.catalog().books().stream().filter(b -> b.cls.name.equals("武侠") && !b.id.equals("B1001"))
				.sorted((a, b) -> b.hit - a.hit).limit(6).forEach(b -> expected.add(b.id));
		assertEquals(expected, rows(list, "id"));

		// Clicking a recommendation opens its own book screen and finishes this one.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent other = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(item(list, list.getHeaderViewsCount() + 1, "id"), other.getStringExtra("infoid_"));
		assertTrue(info.isFinishing());
	}

	@Test
	public void theIntroductionShownAgainAfterTheChaptersListsEachRecommendationOnce() {
		BookInfoActivity info = open("B1001", 0);
		ListView brief = (ListView) tab(info, "menu1").findViewById(R.id.listviewmain);
		waitUntil(() -> brief.getAdapter() != null);
		List<Object> shown = rows(brief, "id");
		// Going to the chapters and back to the introduction must not append the recommendations a
		// second time.
		chapters(info);
		BookInfoActivity.mTabHost.getTabWidget().getChildTabViewAt(0).performClick();
		settle();
		assertEquals(shown, rows((ListView) tab(info, "menu1").findViewById(R.id.listviewmain), "id"));
	}

	@Test
	public void chaptersLoadPageByPageBothWaysAndFromAChosenRange() throws InterruptedException {
		BookInfoActivity info = open("B1001", 0);
		ListView list = chapters(info);
		// One row besides the chapters, so the first page holds 50.
		assertEquals(50, list.getCount() - 1);
		assertEquals("共50/120集（在线）", headTitle(info));

		// a frame measured before the next page's worker ends and laid out after it finds the list as it was
		server.holdCalls();
		scrollTo(list, list.getCount() - 2);
		measure(list);
		server.releaseCalls();
		// The workers are waited out only once the page 2 call is recorded, and layout follows.
		waitForWorkers(() -> "2".equals(server.lastCall("GetBookFile").params.get("PageNumber_")));
		layOut(list);
		waitUntil(() -> list.getCount() - 1 == 100);
		assertEquals("2", server.lastCall("GetBookFile").params.get("PageNumber_"));
		assertEquals("第100集", item(list, 99, "numberset"));
		assertEquals("共100/120集（在线）", headTitle(info));

		info.findViewById(R.id.buttonNumberset).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Ranges go in steps of 50 up to 120; choosing the third, 101 to 120, loads 20 chapters.
		assertEquals("1－50\n51－100\n101－120\n", texts(dialog.findViewById(R.id.Layout_Area1)));
		dialog.findViewById(R.id.AreaItem_Layout3).performClick();
		waitUntil(() -> list.getCount() - 1 == 20);
		assertEquals("第101集", item(list, 0, "numberset"));

		// Scrolling to the top of a range that starts at 101 fetches the page before it with Desc_
		// 1. That puts chapters 51 to 100 ahead of 101 to 120, 70 rows in all.
		scrollTo(list, 0);
		waitUntil(() -> list.getCount() - 1 == 70);
		assertEquals("1", server.lastCall("GetBookFile").params.get("Desc_"));
		assertEquals("第51集", item(list, 0, "numberset"));
		assertEquals("第120集", item(list, 69, "numberset"));
		// All 120 chapters are now stored once each, across the pages fetched.
		assertEquals("120", row("select count(*) from md_bookfile where bookid = 'B1001'"));
	}

	@Test
	public void aBookWithoutRecommendationsShowsNoneOfTheBookOpenedBefore() {
		ListView before = (ListView) open("B1001", 0).findViewById(R.id.listviewmain);
		waitUntil(() -> before.getAdapter() != null);
		assertEquals(6, rows(before, "id").size());
		// offline, with no other book saved, B1004 has nothing to recommend
		setOnline(false);
		// B1004's own row stays, so its title still shows while nothing else is left to recommend.
		sql("delete from md_bookinfo where bookid <> 'B1004'");
		Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", "B1004");
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get();
		waitUntil(() -> ((TextView) info.findViewById(R.id.TextViewTitle)).getText().toString().equals("雨巷旧梦"));
		assertEquals("[]", rows((ListView) info.findViewById(R.id.listviewmain), "id").toString());
	}

	@Test
	public void theLastPlayedBookWithoutACoverNameShowsTheDefaultCover() {
		home();
		// A play entry for B1004 makes it the last played book, and clearing its cover name forces
		// the default cover.
		sql("insert into md_bookplayparam (bookid, bookfileid, numberset, adddate) values ('B1004', 4001, 1, '2024-03-18 10:00:00')");
		sql("update md_bookinfo set indeximage = null where bookid = 'B1004'");
		Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", "B1001");
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get();
		// Position 7 of the playing-file info holds the book id.
		assertEquals("B1004", app().getPlayingBookFileInfo()[7]);
		assertNotNull(((ImageView) info.findViewById(R.id.ImgeViewMagnifier)).getDrawable());
	}

	@Test
	public void aBookClosedBeforeItsCallFailsOpensNothing() throws InterruptedException {
		home();
		// Holding the calls keeps the failure back until after setup. Once the worker has it, the
		// screen is destroyed before the main looper delivers it, and no error screen opens.
		server.holdCalls();
		server.setAnswering(false);
		Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", "B1002");
		ActivityController<BookInfoActivity> info = Robolectric.buildActivity(BookInfoActivity.class, intent).setup();
		server.releaseCalls();
		waitForWorkers(() -> server.lastCall("GetSearchList") != null);
		info.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextIntent());
	}

	@Test
	public void theLocalSwitchShowsOnlyTheDownloadedChapters() {
		BookInfoActivity info = open("B1001", 0);
		ListView list = chapters(info);
		// Marking 1002 and 1005 done and switching to local lists chapters 2 and 5 from the
		// database without a GetBookFile call.
		sql("update md_bookfile set downloadstat = 12 where bookfileid in (1002, 1005)");
		server.clearCalls();

		info.findViewById(R.id.buttonNumberset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonExchange).performClick();
		waitUntil(() -> list.getCount() - 1 == 2);
		assertEquals("第2集", item(list, 0, "numberset"));
		assertEquals("第5集", item(list, 1, "numberset"));
		assertEquals("共2/120集（已下载）", headTitle(info));
		assertNull(server.lastCall("GetBookFile"));
	}

	@Test
	public void aChapterClickHandsItsBookfileidToThePlayerService() {
		ListView list = chapters(open("B1001", 0));
		// Position 2 is the row with bookfileid 1003, sent as a string with action_ 1.
		list.performItemClick(null, 2, 0);
		Intent play = shadowOf(app()).getNextStartedService();
		assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("action_", 0));
		assertEquals("1003", play.getStringExtra("bookfileid_"));
	}

	@Test
	public void aReplyWithAnErrorCodeShowsItsMessageOnEachTab() {
		// The server answers B9999 with an error code. Each tab toasts its own message and the
		// screen stays open.
		BookInfoActivity info = open("B9999", 0);
		waitUntil(() -> "没有找到该图书：B9999".equals(ShadowToast.getTextOfLatestToast()));
		BookInfoActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		waitUntil(() -> "没有该图书的章节：B9999".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(info.isFinishing());
	}

	@Test
	public void noReplyOpensTheErrorScreenAndFinishesTheBookInfo() {
		home();
		server.setAnswering(false);
		// Tab 0 with B1002 and tab 1 with B1003 each cover one load path: with no reply, each
		// opens ErrorActivity exactly once and finishes.
		for (int tab = 0; tab < 2; tab++) {
			Intent intent = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", "B100" + (2 + tab)).putExtra("index_", tab);
			BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get();
			waitUntil(() -> info.isFinishing());
			Intent error = nextIntent();
			assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
			assertEquals(app().getString(R.string.error_msg_getWebserviceError), error.getStringExtra("msg_"));
			assertNull(nextIntent());
		}
	}
}
