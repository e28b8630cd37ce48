/*
 * Tests the help list. Online, it shows the server's help entries numbered from 1 and stores them
 * in md_help; offline, it shows the stored entries without calling GetHelpList; when the server
 * does not answer, it finishes and opens ErrorActivity with the web service error text. rows waits
 * for the list's adapter and then reads each row's map.
 */
package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Catalog;

public class HelpMainActivityTest extends AppTest {

	/** Each row as "title|text" once the list has its rows. */
	private static List<String> rows(HelpMainActivity help) {
		ListView list = (ListView) help.findViewById(R.id.listviewmain);
		// The list is filled after a background load, so the rows are read only once an adapter is
		// set.
		waitUntil(() -> list.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
			rows.add(row.get("helptitle") + "|" + row.get("helpbriefintroduction"));
		}
		return rows;
	}

	@Test
	public void onlineShowsNumberedQuestionsAndSavesThem() {
		memberTab().findViewById(R.id.RL_Question).performClick();
		List<String> shown = rows(next(HelpMainActivity.class));
		List<String> expected = new ArrayList<String>();
		for (Catalog.Help h : server.catalog().helps()) {
			// Expected titles are numbered by position: a first help titled "Q" becomes "1.Q".
			expected.add((expected.size() + 1) + "." + h.title + "|" + h.text);
		}
		assertEquals(expected, shown);
		// The first page of help entries is the one requested.
		assertEquals("1", server.lastCall("GetHelpList").params.get("PageNumber_"));
		// Each shown entry is saved exactly once, so the table's row count equals the list length.
		assertEquals(String.valueOf(expected.size()), row("select count(*) from md_help"));
	}

	@Test
	public void offlineShowsTheQuestionsSavedBefore() {
		memberTab().findViewById(R.id.RL_Question).performClick();
		List<String> online = rows(next(HelpMainActivity.class));
		setOnline(false);
		// Cleared so that a null lastCall proves the offline screen made no request.
		server.clearCalls();
		assertEquals(online, rows(Robolectric.buildActivity(HelpMainActivity.class).setup().get()));
		assertNull(server.lastCall("GetHelpList"));
	}

	@Test
	public void noAnswerOpensTheErrorScreen() {
		server.setAnswering(false);
		HelpMainActivity help = Robolectric.buildActivity(HelpMainActivity.class).setup().get();
		// The error path finishes the help screen, so once it is finishing the ErrorActivity
		// intent has already been sent.
		waitUntil(() -> help.isFinishing());
		Intent error = nextIntent();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(help.getString(R.string.error_msg_getWebserviceError), error.getStringExtra("msg_"));
	}
}
