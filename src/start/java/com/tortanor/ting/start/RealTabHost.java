package com.tortanor.ting.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own TabHost and TabSpec shadows keeps tabs in a list of its own and puts no
 * indicator into the TabWidget. These shadows replace them with nothing, so Android's TabHost runs as
 * on a device. Named in robolectric.properties for the tests and the start.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Likewise for the tab specs, whose indicators Robolectric's shadow keeps to itself. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
