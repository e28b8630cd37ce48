/*
 * A TabHost whose tabs switch fragments inside a container view instead of swapping tab content
 * views. setup must run before addTab and before the host is attached, because onTabChanged uses
 * the FragmentManager and container id it stores. addTab records each tag's fragment class and
 * arguments. onTabChanged runs on every tab switch and once on attach; it hides the fragment being
 * shown, then shows or creates the fragment for the new tag.
 */
package com.tortanor.ting;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

/**
 * The tab host of activity_main and activity_bookinfo. It keeps its tab fragments: choosing a tab
 * hides the current tab's fragment and shows the chosen one, adding it the first time, so each
 * fragment's view is created once for its screen. A tab with no fragment class shows none. The
 * first tab shown is the one current when the host is attached to its window.
 */
public class TabFragmentHost extends TabHost implements TabHost.OnTabChangeListener {
	private final Map<String, Class<?>> classes_ = new HashMap<String, Class<?>>();
	private final Map<String, Bundle> args_ = new HashMap<String, Bundle>();
	private Context context_;
	private FragmentManager manager_;
	private int containerId_;
	private Fragment current_;

	public TabFragmentHost(Context context) {
		super(context);
	}

	public TabFragmentHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		context_ = context;
		manager_ = manager;
		containerId_ = containerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		// TabHost needs content for each spec, so an empty View is given; the fragment placed in
		// containerId_ is what the tab actually shows.
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context_);
			}
		});
		classes_.put(tabSpec.getTag(), clss);
		args_.put(tabSpec.getTag(), args);
		addTab(tabSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Tab changes before attachment return early because the window token is null, so the
		// first tab's fragment is added here; executePendingTransactions runs that transaction at
		// once instead of on a later pass.
		onTabChanged(getCurrentTabTag());
		manager_.executePendingTransactions();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Without a window the fragment transaction would come too early; onAttachedToWindow
		// repeats the call once the window exists.
		if (getWindowToken() == null) {
			return;
		}
		FragmentTransaction ft_ = manager_.beginTransaction();
		if (current_ != null) {
			ft_.hide(current_);
		}
		// Fragments are tagged with their tab id, so a tab visited before is found again and only
		// shown, keeping its view and state.
		current_ = manager_.findFragmentByTag(tabId);
		if (current_ != null) {
			ft_.show(current_);
		} else if (classes_.get(tabId) != null) {
			current_ = Fragment.instantiate(context_, classes_.get(tabId).getName(), args_.get(tabId));
			ft_.add(containerId_, current_, tabId);
		}
		ft_.commit();
	}
}
