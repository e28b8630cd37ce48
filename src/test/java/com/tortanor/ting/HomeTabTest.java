package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.content.Intent;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.playbook.BookInfoActivity;
import com.tortanor.ting.playbook.BookListActivity;

import standin.Catalog;

public class HomeTabTest extends AppTest {

	private static ListView homeList(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listviewmain);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return list;
	}

	private static Set<String> titles(ListView list) {
		Set<String> titles = new HashSet<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get("title")));
		}
		return titles;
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
		Cursor saved = new SQLiteHelper(app(), app().MasterDatabaseName, null, 1).QueryRecord(false, "",
				"select count(*) from md_bookinfo");
		saved.moveToFirst();
		assertEquals(3, saved.getInt(0));

		String footer = texts(list.findViewById(R.id.Layout_Area1));
		for (String group : server.catalog().groups().values()) {
			assertTrue(footer, footer.contains(group));
		}
		waitUntil(() -> server.lastCall("GetSoftVerInfo") != null);
	}

	@Test
	public void offlineShowsTheBooksSavedBefore() {
		MainActivity online = passGuide();
		Set<String> shown = titles(homeList(online));
		online.finish();
		setOnline(false);
		server.clearCalls();

		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(shown, titles(homeList(offline)));
		assertNull(server.lastCall("GetBookRecommendList"));
	}

	@Test
	public void aBookOpensItsInfoAndAClassItsList() {
		ListView list = homeList(passGuide());
		int first = list.getHeaderViewsCount();
		String id = String.valueOf(((Map<?, ?>) list.getItemAtPosition(first)).get("id"));
		list.performItemClick(null, first, 0);
		Intent info = nextIntent();
		assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(id, info.getStringExtra("infoid_"));

		LinearLayout classes = (LinearLayout) list.findViewById(R.id.Layout_Area1);
		TextView name = (TextView) classes.findViewById(R.id.TextView_ClassName1);
		classes.findViewById(R.id.AreaItem_Layout1).performClick();
		Intent books = nextIntent();
		assertEquals(BookListActivity.class.getName(), books.getComponent().getClassName());
		assertEquals(name.getText().toString(), books.getStringExtra("keyword_"));
	}
}
