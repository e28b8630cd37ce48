package com.tortanor.ting;

import static com.tortanor.ting.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the about screen reached from the member tab: it shows the version, copies the download
 * address to the clipboard with a toast, shares through a chooser, and finishes when its back
 * image is clicked.
 */
public class AboutUsSoftinfoActivityTest extends AppTest {

	@Test
	public void showsTheVersionCopiesTheAddressSharesAndGoesBack() {
		memberTab().findViewById(R.id.RL_Share).performClick();
		AboutUsSoftinfoActivity about = next(AboutUsSoftinfoActivity.class);
		String text = texts(about.getWindow().getDecorView());
		assertTrue(text, text.contains("分享给小伙伴") && text.contains("当前版本号：1.0"));

		about.findViewById(R.id.textView_download_url).performClick();
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://app.appvendor.example/ting.apk", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("下载网址已经复制到剪贴板！", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.button_share).performClick();
		// The share button wraps an ACTION_SEND text intent in a chooser with the same title the
		// screen shows; the inner intent is read from EXTRA_INTENT.
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享给小伙伴", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String body = share.getStringExtra(Intent.EXTRA_TEXT);
		// The body must name the app between 《 and 》 and carry the package name.
		assertTrue(body, body.contains("《" + about.getString(R.string.app_name) + "》") && body.contains("pkgname=com.tortanor.ting"));

		about.findViewById(R.id.ImgeViewBack).performClick();
		assertTrue(about.isFinishing());
	}
}
