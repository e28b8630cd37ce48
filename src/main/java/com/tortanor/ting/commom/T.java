package com.tortanor.ting.commom;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示
 */
public class T {

	/**
	 * Shows the given text in a short Toast.
	 */
	public static void showShort(Context context, String message_) {
		Toast.makeText(context, message_, Toast.LENGTH_SHORT).show();
	}
}
