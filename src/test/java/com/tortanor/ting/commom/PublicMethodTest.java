/*
 * Tests PublicMethod helpers. getWebService gives null when the server does not answer or the host
 * does not resolve, and the home tab then opens the error screen. getBitmap decodes only an
 * existing, named file. CheckSoftVer gives four strings for each outcome, and getDiffDateStr moves
 * a date back in the same format.
 */
package com.tortanor.ting.commom;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.AppTest;
import com.tortanor.ting.R;

public class PublicMethodTest extends AppTest {

	private static final String VER_URL = "http://webservice.audiobooks.example/ServiceGetSoftVerInfo.asmx";
	@Test
	public void noAnswerGivesNullAndTheHomeTabOpensTheErrorScreen() {
		server.setAnswering(false);
		String[][] params = { { "CMark", "x" } };
		assertNull(PublicMethod.getWebService("Ting.ExampleNS", "http://webservice.ting.example/ServiceDeviceRegister.asmx",
				"DeviceRegister", "Ting.ExampleNS/DeviceRegister", 1, params));
		// A host under .invalid never resolves, so this takes the failure path without any server.
		assertNull("a host that does not resolve", PublicMethod.getWebService("Ting.ExampleNS",
				"http://nowhere.invalid/ServiceDeviceRegister.asmx", "DeviceRegister", "Ting.ExampleNS/DeviceRegister", 1, params));

		// With the server silent, the home tab's request fails on a worker, so the test polls for
		// the ErrorActivity intent with the web service error in msg_.
		passGuide();
		waitUntil(() -> {
			Intent next = nextIntent();
			return next != null && next.getComponent().getClassName().equals(ErrorActivity.class.getName())
					&& app().getString(R.string.error_msg_getWebserviceError).equals(next.getStringExtra("msg_"));
		});
	}

	@Test
	public void getBitmapReadsOnlyAnExistingNamedFile() throws Exception {
		String dir = app().MysoftDirectory;
		// A missing file, an empty name and a null name all give null.
		assertNull(PublicMethod.getBitmap(dir, "ting_book_resource/", "B0/", "missing.png"));
		assertNull(PublicMethod.getBitmap(dir, "ting_book_resource/", "B0/", ""));
		assertNull(PublicMethod.getBitmap(dir, "ting_book_resource/", "B0/", null));

		PublicMethod.DirIsExist(dir + "ting_book_resource/B0/");
		Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(dir + "ting_book_resource/B0/c.png"))) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The PNG is written at dir + "ting_book_resource/" + "B0/" + "c.png", and getBitmap finds
		// it from the same four parts.
		assertNotNull(PublicMethod.getBitmap(dir, "ting_book_resource/", "B0/", "c.png"));
	}

	@Test
	public void checkSoftVerGivesTheFourValuesOfEachOutcome() {
		// With app version 1.0, ("1.1", "1.0") gives third value 0 and ("2.0", "1.5") gives 1, and
		// the fourth value is the first version set. Equal versions give a non-empty second value,
		// and no answer gives "1" with the error text.
		server.setVersions("1.1", "1.0");
		assertArrayEquals(new String[] { "0", "", "0", "1.1" }, check());
		server.setVersions("2.0", "1.5");
		assertArrayEquals(new String[] { "0", "", "1", "2.0" }, check());
		server.setVersions("1.0", "1.0");
		String[] same = check();
		assertEquals("0", same[0]);
		assertFalse(same[1].isEmpty());
		server.setAnswering(false);
		assertArrayEquals(new String[] { "1", app().getString(R.string.error_msg_getWebserviceError), "", "" }, check());
	}

	private String[] check() {
		return PublicMethod.CheckSoftVer(app(), "GetSoftVerInfo", "Ting.BookService", VER_URL, "dev", "1.0");
	}

	@Test
	public void getDiffDateStrGivesAnEarlierDateInTheSameFormat() {
		// PlayerService dates the chapter left so, and the chapter chosen in the same second sorts newest.
		String now = "2024-03-01 00:00:05";
		String earlier = PublicMethod.getDiffDateStr(now, 2, 2, 6);
		// Ten seconds before 2024-03-01 00:00:05 crosses into the leap day; the fixed-width format
		// makes string order match time order.
		assertEquals("2024-02-29 23:59:55", earlier);
		assertTrue(earlier.compareTo(now) < 0);
	}
}
