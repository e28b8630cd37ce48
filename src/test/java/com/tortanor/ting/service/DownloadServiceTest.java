/*
 * Checks chapter downloads through DownloadService, with md_bookfile rows as queue and progress.
 * The tests show downloadstat 14 on a queued chapter and 12 on a done one with both sizes zeroed.
 * A stopped one shows 13 with downloadsize and restsize kept, and 11 marks one left downloading.
 * The tests press row buttons or the batch dialog and hold the server's audio to stop a transfer
 * midway. They then compare the file on disk, and any byte-range request a resume makes, with the
 * bytes the server serves.
 */
package com.tortanor.ting.service;

import static com.tortanor.ting.TestSupport.*;
import static com.tortanor.ting.service.PlaySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tortanor.ting.R;
import com.tortanor.ting.playbook.BookInfoActivity;

import standin.WebServiceStandIn;

public class DownloadServiceTest extends DownloadTest {

	/** Presses the download button on the chapter's row and lets the services take what it starts. */
	public static void press(ListView chapters, int numberset) {
		chapters.getAdapter().getView(position(chapters, numberset), null, chapters).findViewById(R.id.buttonDownLoad).performClick();
		// Idling the main looper runs the click's posted work before deliver hands the started
		// service intents on.
		shadowOf(Looper.getMainLooper()).idle();
		deliver();
	}

	/** The chapter's file in its book's folder, with the stand-in's bytes when it is whole. */
	public static File file(String bookid, int numberset) {
		// Chapter 19 of B1001, for example, is the file 19.mp3 in the B1001 folder.
		return new File(app().MysoftDirectory + app().MysoftBookDirectory + bookid + "/" + numberset + ".mp3");
	}

	private static void assertWhole(String bookid, int numberset, int kb) throws Exception {
		// Whole means byte-equal to the server's bytes for that path, kb times 1024 long.
		assertArrayEquals(WebServiceStandIn.bytes(bookid + "/" + numberset + ".mp3", kb * 1024), Files.readAllBytes(file(bookid, numberset).toPath()));
	}

	/** The chapter's downloadstat, downloadsize and restsize. */
	public static String state(int bookfileid) {
		// The three fields come joined by |, as "12|0|0" for a done chapter.
		return row("select downloadstat, downloadsize, restsize from md_bookfile where bookfileid = " + bookfileid);
	}

	@Test
	public void theBatchDialogQueuesTheChosenChaptersAndEachIsDownloadedWhole() throws Exception {
		ListView list = chapters("B1001");
		((Activity) list.getContext()).findViewById(R.id.buttonDownLoad).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText begin = (EditText) dialog.findViewById(R.id.editText_NumbersetBgein);
		EditText end = (EditText) dialog.findViewById(R.id.editText_NumbersetEnd);
		TextView msg = (TextView) dialog.findViewById(R.id.TextView_Msg);
		assertEquals("1-50", begin.getText() + "-" + end.getText());
		// An empty end shows the message, and a begin after the end (3 to 2) shows the wrong-count
		// text; editing begin hides it again.
		end.setText("");
		dialog.findViewById(R.id.buttonDownload).performClick();
		assertEquals(View.VISIBLE, msg.getVisibility());
		begin.setText("3");
		end.setText("2");
		dialog.findViewById(R.id.buttonDownload).performClick();
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals("下载章节数错误，请重新输入！", msg.getText().toString());

		begin.setText("2");
		assertEquals(View.GONE, msg.getVisibility());
		end.setText("3");
		dialog.findViewById(R.id.buttonDownload).performClick();
		assertFalse(dialog.isShowing());
		// Only chapters 2 and 3 (1002, 1003) are queued, at 14.
		assertEquals("14|14", row("select group_concat(downloadstat, '|') from md_bookfile where bookfileid between 1001 and 1004 and downloadstat > 0"));
		deliver();
		assertForeground(DownloadService.class);
		// Both chapters end at 12|0|0, with files of 23 and 30 KB equal to the served bytes.
		waitUntil(() -> state(1002).equals("12|0|0") && state(1003).equals("12|0|0"));
		assertWhole("B1001", 2, 23);
		assertWhole("B1001", 3, 30);
		assertTrue(server.fileRequests().contains("f1.audiobooks.example /B1001/2.mp3"));
		// The list's rows then show chapters 2 and 3 as done.
		waitUntil(() -> "[0, 12, 12, 0]".equals(rows(list, "downloadstat").subList(0, 4).toString()));
	}

	@Test
	public void aStoppedDownloadResumesFromItsSizeWithRangeAndEndsWhole() throws Exception {
		ListView list = chapters("B1001");
		// With audio held, the file stops growing at 30720 bytes, and a second press of the same
		// chapter stops its download.
		server.holdAudio();
		press(list, 19);
		waitUntil(() -> file("B1001", 19).length() == 30720);
		press(list, 19);
		server.releaseAudio();
		// Some bytes may still arrive after the release before the stop takes hold. The saved size
		// lies between 30 and 60 KB, and restsize is 61440 minus it.
		waitUntil(() -> state(1019).matches("13\\|[1-9]\\d*\\|\\d+"));
		int size = Integer.parseInt(state(1019).split("\\|")[1]);
		assertTrue(state(1019), size > 30720 && size < 61440);
		assertEquals("13|" + size + "|" + (61440 - size), state(1019));
		assertEquals(size, file("B1001", 19).length());
		assertEquals("13", String.valueOf(rows(list, "downloadstat").get(18)));
		// The chapter list opened again, after another book's, shows the percentage the stopped row showed.
		assertEquals(size * 100 / 61440 + "%", rows(list, "filesize").get(18));
		chapters("B1002");
		list = chapters("B1001");
		assertEquals(size * 100 / 61440 + "%", rows(list, "filesize").get(18));

		// A third press resumes with a range from the saved size to 61440 and ends with the whole
		// 60 KB file.
		press(list, 19);
		waitUntil(() -> state(1019).equals("12|0|0"));
		assertTrue(server.fileRequests().toString(), server.fileRequests().contains("f1.audiobooks.example /B1001/19.mp3 bytes=" + size + "-61440"));
		assertWhole("B1001", 19, 60);
	}

	@Test
	public void aStoppedDownloadWhoseFileWasCutIsFetchedWholeAgain() throws Exception {
		ListView list = chapters("B1001");
		// stopped at 30 KB of 60, its file then cut to 10 KB
		Files.write(file("B1001", 19).toPath(), Arrays.copyOf(WebServiceStandIn.bytes("B1001/19.mp3", 61440), 10240));
		sql("update md_bookfile set downloadstat = 13, downloadsize = 30720, restsize = 30720 where bookfileid = 1019");
		press(list, 19);
		waitUntil(() -> state(1019).equals("12|0|0"));
		assertTrue(server.fileRequests().contains("f1.audiobooks.example /B1001/19.mp3"));
		assertWhole("B1001", 19, 60);
	}

	@Test
	public void aChapterLeftDownloadingIsResumedAndOneWithoutAFileNameIsPassedBy() throws Exception {
		ListView list = chapters("B1001");
		// chapter 5 was downloading when the app stopped; chapter 6 waits without a file name
		sql("update md_bookfile set downloadstat = 11, downloaddate = '2024-03-18 10:00:00' where bookfileid = 1005");
		sql("update md_bookfile set downloadstat = 14, filename = '', downloaddate = '2024-03-18 10:00:01' where bookfileid = 1006");
		// Pressing chapter 7 starts the service, which finishes chapter 5 (left at 11) and chapter
		// 7. Chapter 6, with an empty file name, stays at 14.
		press(list, 7);
		waitUntil(() -> state(1005).equals("12|0|0") && state(1007).equals("12|0|0"));
		assertWhole("B1001", 5, 44);
		assertEquals("14", state(1006).split("\\|")[0]);
	}

	@Test
	public void theServiceStoppedDuringADownloadStartsNoOther() throws Exception {
		ListView list = chapters("B1001");
		server.holdAudio();
		press(list, 19);
		waitUntil(() -> file("B1001", 19).length() == 30720);
		press(list, 18);
		// The service ends while chapter 19's transfer is held and chapter 18 is queued. After the
		// release, chapter 18 stays at 14 and its file is never requested.
		endService(DownloadService.class);
		server.releaseAudio();
		settle();
		assertEquals("14", state(1018).split("\\|")[0]);
		assertFalse(server.fileRequests().toString(), server.fileRequests().toString().contains("/B1001/18.mp3"));
	}

	@Test
	public void aChapterOverTwentyOneMegabytesStoppedNearItsEndShowsItsPercentageAndEndsWhole() throws Exception {
		// The file is 102400 bytes short of 23142400. size * 100 is 2,304,000,000, past
		// Integer.MAX_VALUE, yet the row must show 23040000 of 23142400 as 99%.
		int total = 22600 * 1024, size = total - 102400;
		chapters("B1001");
		Files.write(file("B1001", 20).toPath(), Arrays.copyOf(WebServiceStandIn.bytes("B1001/20.mp3", total), size));
		sql("update md_bookfile set downloadstat = 13, downloadsize = " + size + ", restsize = 102400 where bookfileid = 1020");
		// Opening another book's list and then this one again makes the list read the stopped row
		// afresh.
		chapters("B1002");
		ListView list = chapters("B1001");
		assertEquals("99%", rows(list, "filesize").get(19));

		press(list, 20);
		waitUntil(() -> state(1020).equals("12|0|0"));
		// The resume asks for the range from the saved size to the total.
		assertTrue(server.fileRequests().contains("f1.audiobooks.example /B1001/20.mp3 bytes=" + size + "-" + total));
		assertWhole("B1001", 20, 22600);
	}

	@Test
	public void offlineAButtonOnlyRemovesADoneFileAndTheBatchQueuesOnlyChaptersNeitherWaitingNorDone() throws Exception {
		ListView list = chapters("B1001");
		// Chapters 2 and 4 get 1 KB files and state 12, and chapter 3 is marked stopped at 13.
		for (int n : new int[] { 2, 4 }) {
			Files.write(file("B1001", n).toPath(), WebServiceStandIn.bytes("B1001/" + n + ".mp3", 1024));
		}
		sql("update md_bookfile set downloadstat = 12 where bookfileid in (1002, 1004)");
		sql("update md_bookfile set downloadstat = 13 where bookfileid = 1003");
		String states = "select group_concat(downloadstat, '|') from (select downloadstat from md_bookfile"
				+ " where bookfileid between 1001 and 1005 order by bookfileid)";
		setOnline(false);
		// Offline, chapter 1's button only shows the connect notice. Chapter 2's button deletes
		// its done file and resets the row to 0.
		press(list, 1);
		assertEquals(app().getString(R.string.error_msg_IsConnectIP), ShadowToast.getTextOfLatestToast());
		press(list, 2);
		assertFalse(file("B1001", 2).exists());
		assertEquals("0|0|13|12|0", row(states));

		// The service the batch starts is not run here: the states are the queue it finds.
		setOnline(true);
		Activity info = (Activity) list.getContext();
		info.findViewById(R.id.buttonDownLoad).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText_NumbersetEnd)).setText("5");
		dialog.findViewById(R.id.buttonDownload).performClick();
		// A batch of 1 to 5 queues every chapter not done, chapter 3 included, and leaves the done
		// chapter 4 at 12.
		assertEquals("14|14|14|12|14", row(states));

		// On the downloaded chapters, as the local files tab opens them, the batch button asks for the online list first.
		Intent local = new Intent(app(), BookInfoActivity.class).putExtra("infoid_", "B1001").putExtra("index_", 1).putExtra("localfile_", 1);
		// localfile_ 1 opens the downloaded view, whose menu2 tab must list two chapters before
		// the batch button is tried.
		BookInfoActivity downloaded = Robolectric.buildActivity(BookInfoActivity.class, local).setup().get();
		ListView chapters = (ListView) tab(downloaded, "menu2").findViewById(R.id.listviewmain);
		waitUntil(() -> chapters.getAdapter() != null && chapters.getCount() == 2);
		downloaded.findViewById(R.id.buttonDownLoad).performClick();
		assertEquals(app().getString(R.string.error_msg_ChangeToOnline), ShadowToast.getTextOfLatestToast());
	}
}
