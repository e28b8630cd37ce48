package com.tortanor.ting;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The tab host of activity_main and activity_bookinfo: a FragmentTabHost that the layouts name.
 */
public class TabFragmentHost extends FragmentTabHost {

	public TabFragmentHost(Context context) {
		super(context);
	}

	public TabFragmentHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
