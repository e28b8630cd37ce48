/*
 * Checks the classes tab of the book tabs. Online it lists every catalog class under its group
 * name, and each class opens a book list keyed by its name. Offline it builds the groups from the
 * books saved on the device and shows the cached header ad without calling the server.
 */
package com.tortanor.ting.playbook;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.tortanor.ting.MainActivity;
import com.tortanor.ting.AppTest;
import com.tortanor.ting.R;

import standin.Catalog;

public class ClassificationFragmentTest extends AppTest {

	private static LinearLayout classes(MainActivity main) {
		// Tab 1 is the classes tab. Layout_Area1 fills only after a worker's load, so the wait is
		// for its first child.
		bookTab(main, 1);
		LinearLayout area = (LinearLayout) main.findViewById(R.id.Layout_Area1);
		waitUntil(() -> area.getChildCount() > 0);
		return area;
	}

	private static String keywordOfNextList() {
		Intent intent = nextIntent();
		assertEquals(BookListActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("keyword_");
	}

	@Test
	public void onlineShowsTheClassesUnderTheirGroupsAndOpensTheirBookLists() {
		MainActivity main = passGuide();
		LinearLayout area = classes(main);
		StringBuilder expected = new StringBuilder();
		String group = null;
		for (Catalog.BookClass c : server.catalog().classes()) {
			// A group name line is added whenever the group id differs from the previous class's,
			// then one line per class name. This relies on the catalog listing classes grouped.
			expected.append(c.groupId.equals(group) ? "" : c.groupName + "\n").append(c.name).append('\n');
			group = c.groupId;
		}
		assertEquals(expected.toString(), texts(area));
		assertNotNull(((ImageView) main.findViewById(R.id.Img_ad_Header)).getDrawable());

		// Each clicked view must start a BookListActivity whose keyword_ is the text expected
		// here.
		area.getChildAt(0).findViewById(R.id.TextView_ClassName2).performClick();
		assertEquals("言情", keywordOfNextList());
		area.getChildAt(1).findViewById(R.id.TextView_ClassNameA).performClick();
		assertEquals("人文", keywordOfNextList());
	}

	@Test
	public void offlineShowsTheGroupsOfTheSavedBooksAndTheCachedAd() {
		// Opening the tab online first lets the app save books and the ad. With the device offline
		// and the calls cleared, a fresh main screen must then build the tab from what was saved.
		classes(passGuide());
		setOnline(false);
		server.clearCalls();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout area = classes(main);
		// the home tab saved the three newest books: 小说's 武侠 and 言情, and 人文's 评书
		assertEquals(2, area.getChildCount());
		assertEquals("小说\n武侠\n言情\n人文\n评书\n", texts(area));
		assertNotNull(((ImageView) main.findViewById(R.id.Img_ad_Header)).getDrawable());
		assertNull(server.lastCall("GetBookRecommendList"));
	}
}
