/*
 * Checks that the promotion screen shows its msg_ extra in textView_Msg, hides its title and
 * finishes when the back image is pressed.
 */
package com.tortanor.ting;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the plain Robolectric runner rather than AppTest, so no server or database is prepared; the
 * screen needs only the extra in its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {

	@Test
	public void showsItsMessageAndBackClosesIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionActivity.class).putExtra("msg_", "新书上架，畅听一夏");
		PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
		assertEquals("新书上架，畅听一夏", ((TextView) promotion.findViewById(R.id.textView_Msg)).getText().toString());
		assertEquals(View.GONE, promotion.findViewById(R.id.TextViewTitle).getVisibility());
		promotion.findViewById(R.id.ImgeViewBack).performClick();
		assertTrue(promotion.isFinishing());
	}
}
