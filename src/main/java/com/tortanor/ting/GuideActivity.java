/*
 * Shows a three-page swipeable introduction with a row of dot indicators, and ends the first run
 * from a button on its last page. onCreate inflates the page views once into pageViews, and both
 * GuidePageAdapter and the dot row take their size from that list, so adding a page layout adds
 * its dot as well. The page-change listener keeps exactly one dot focused. begin() creates the
 * database tables, stores isFirstRun = false in the "share" preferences, then opens MainActivity
 * and finishes, so the guide does not stay behind it.
 */
package com.tortanor.ting;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortanor.ting.commom.SQLiteHelper;

/**
 * First-run guide: three pages with dot indicators. ButtonBegin on the last page creates the
 * tables, marks the first run done and opens MainActivity.
 */
public class GuideActivity extends Activity {

	private MyApplication app;
	private ViewPager guidePages;
	/**
	 * Filled once in onCreate and not changed afterwards; index i is both page i and dot i.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private ImageView[] imageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		app = (MyApplication) getApplication();

		LayoutInflater inflater_ = getLayoutInflater();
		// Inflated with no parent so that the adapter can add and remove each view in the pager's
		// container itself.
		pageViews.add(inflater_.inflate(R.layout.activity_guide_item01, null));
		pageViews.add(inflater_.inflate(R.layout.activity_guide_item02, null));
		pageViews.add(inflater_.inflate(R.layout.activity_guide_item03, null));

		// 页面指示的小圆点
		ViewGroup group_ = (ViewGroup) findViewById(R.id.viewGroup);
		// One dot per page: three page views give three 20x20 dots with 5 px padding on each side.
		imageViews = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			imageViews[i] = new ImageView(this);
			imageViews[i].setLayoutParams(new LinearLayout.LayoutParams(20, 20));
			imageViews[i].setPadding(5, 0, 5, 0);
			// Page 0 is the page ViewPager shows first, so its dot starts focused.
			imageViews[i].setBackgroundResource(i == 0 ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
			group_.addView(imageViews[i]);
		}

		guidePages = (ViewPager) findViewById(R.id.guidePages);
		guidePages.setAdapter(new GuidePageAdapter());
		guidePages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position_) {
				// Every dot is repainted, not only the old and new ones, so the previous position
				// never needs to be tracked.
				for (int i = 0; i < imageViews.length; i++) {
					imageViews[i].setBackgroundResource(i == position_ ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
				}
			}
		});

		// Only the last page's layout holds ButtonBegin, so the lookup runs on that page view and
		// not on the activity layout.
		pageViews.get(pageViews.size() - 1).findViewById(R.id.ButtonBegin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				begin();
			}
		});
	}

	/**
	 * No other code creates the tables, so the first run creates all nine here.
	 */
	private void begin() {
		// The helper is opened at version 1, the nine table names from MyApplication are created
		// in order, and the helper is closed before the preferences are written.
		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
		String[] tables_ = { app.ParamTableName, app.HelpTableName, app.ADTableName, app.BookInfoTableName,
				app.BookFileTableName, app.BookPlayParamTableName, app.BookFootPrintTableName,
				app.SearchHistoryTableName, app.SearchHotKeywordsTableName };
		for (String table_ : tables_) {
			myHelper_.CreateTable(table_);
		}
		myHelper_.close();

		// commit() writes synchronously, so the flag is stored before MainActivity starts.
		SharedPreferences.Editor editor_ = getSharedPreferences("share", MODE_PRIVATE).edit();
		editor_.putBoolean("isFirstRun", false);
		editor_.commit();

		startActivity(new Intent(GuideActivity.this, MainActivity.class));
		finish();
	}

	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view_, Object object_) {
			// Each page object is its own view, because instantiateItem returns the view, so an
			// identity comparison matches them.
			return view_ == object_;
		}

		@Override
		public Object instantiateItem(ViewGroup container_, int position_) {
			// The kept view is reused, and destroyItem removes it again, so one view is never in
			// the container twice.
			container_.addView(pageViews.get(position_));
			return pageViews.get(position_);
		}

		@Override
		public void destroyItem(ViewGroup container_, int position_, Object object_) {
			container_.removeView(pageViews.get(position_));
		}
	}
}
