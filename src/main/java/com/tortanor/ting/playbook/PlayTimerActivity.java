/*
 * Lets the user set the playback sleep timer and shows the remaining time. A choice from the
 * preset list, or a toggle of the switch, passes a duration in milliseconds to TimerService
 * through startService. Each change also broadcasts action 21 on app.PlayBookAction. A Handler
 * runnable rereads app.getPlayTimer() every second and redraws the countdown until it is removed.
 */
package com.tortanor.ting.playbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.service.TimerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class PlayTimerActivity extends Activity {

	private MyApplication app;
	private ImageView ImgeViewBack, ImgeViewMagnifier;
	private Switch PlayTimer_Switch;
	private TextView PlayTimer_Value;
	private RelativeLayout RR_Value;
	private ListView myListView;
	/**
	 * Matched to mTo by position: each map's "title" fills PlayTimer_Title and its "timer" fills
	 * PlayTimer_Value.
	 */
	String[] mFrom = new String[] { "title", "timer" };
	int[] mTo = new int[] { R.id.PlayTimer_Title, R.id.PlayTimer_Value };

	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter myAdapter;
	Map<String, Object> mMap = null;
	private Handler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playtimer);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		app = ((MyApplication) getApplication());

		ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);
		ImgeViewBack.setOnClickListener(new ImgeViewBackListener());

		ImgeViewMagnifier = (ImageView) findViewById(R.id.ImgeViewMagnifier);
		ImgeViewMagnifier.setVisibility(View.GONE);

		PlayTimer_Value = (TextView) findViewById(R.id.PlayTimer_Value);
		RR_Value = (RelativeLayout) findViewById(R.id.RR_Value);

		PlayTimer_Switch = (Switch) findViewById(R.id.PlayTimer_Switch);
		PlayTimer_Switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning the switch on keeps any remaining time. When nothing remains it starts a
				// 30-minute timer (1,800,000 ms). Turning it off sends -1.
				int timer_ = app.getPlayTimer();
				if (PlayTimer_Switch.isChecked() && timer_ <= 0)
					timer_ = 30 * 60 * 1000;
				else if (!PlayTimer_Switch.isChecked())
					timer_ = -1;
				loadChangeTimerService(timer_);

				if (PlayTimer_Switch.isChecked()) {
					showTimerText(timer_);
					myHandler.removeCallbacks(runnable);
					myHandler.postDelayed(runnable, 1 * 1000);
				} else {
					PlayTimer_Value.setText("");
					myHandler.removeCallbacks(runnable);
					RR_Value.setVisibility(View.GONE);
				}
				// 改变图标提示
				sendMessage(21, "");
			}
		});

		myListView = (ListView) findViewById(R.id.listviewmain);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The map holds an Integer. String.valueOf plus parseInt turns it back into
				// milliseconds, for example 600000 for the first entry.
				int timer_ = Integer.parseInt(String.valueOf(((HashMap<String, Object>) parent
						.getItemAtPosition(position)).get("timer")));
				showTimerText(timer_);
				loadChangeTimerService(timer_);
				myHandler.removeCallbacks(runnable);
				myHandler.postDelayed(runnable, 1 * 1000);

				// Choosing a duration implies the timer is on, so the switch is brought into line
				// with the list.
				if (!PlayTimer_Switch.isChecked())
					PlayTimer_Switch.setChecked(true);

				// 改变图标提示
				sendMessage(21, "");
			}
		});
		loadData();
		// Created before the check below posts the first refresh. If a timer is already running
		// when the screen opens, the countdown resumes.
		myHandler = new Handler();
		int timer_ = app.getPlayTimer();
		if (timer_ > 0) {
			showTimerText(timer_);
			PlayTimer_Switch.setChecked(true);
			myHandler.removeCallbacks(runnable);
			myHandler.postDelayed(runnable, 1 * 1000);
		}
	}

	private void sendMessage(int action_, String msg_) {
		Intent intent_ = new Intent();
		intent_.setAction(app.PlayBookAction);
		intent_.putExtra("action_", action_);
		intent_.putExtra("msg_", msg_);
		sendBroadcast(intent_);
	}

	@SuppressLint("HandlerLeak")
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int timer_ = app.getPlayTimer();
			showTimerText(timer_);
			// Reposts itself every second until removeCallbacks is called.
			myHandler.postDelayed(this, 1 * 1000);
		}
	};

	@Override
	protected void onDestroy() {
		// The one-second refresh ends with the screen.
		myHandler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void loadChangeTimerService(int timer_) {
		Intent intent = new Intent();
		intent.putExtra("timer_", timer_);
		intent.setClass(PlayTimerActivity.this, TimerService.class);
		startService(intent);
	}

	private void showTimerText(int timer_) {
		// Zero or negative means no timer is running: the value is hidden and the switch
		// unchecked. setChecked does not fire the OnClickListener, so no -1 is sent to the service
		// from here.
		if (timer_ > 0) {
			RR_Value.setVisibility(View.VISIBLE);
			SimpleDateFormat format_ = new SimpleDateFormat("HH:mm:ss");
			// Treats the millisecond count as time since the epoch in GMT, so it prints as a
			// duration with no local offset. Example: 5,400,000 ms gives 01:30:00.
			format_.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Date date_ = new Date();
			date_.setTime(timer_);
			PlayTimer_Value.setText(format_.format(date_));
		} else {
			RR_Value.setVisibility(View.GONE);
			PlayTimer_Value.setText("");
			if (PlayTimer_Switch.isChecked())
				PlayTimer_Switch.setChecked(false);
		}
	}

	private void loadData() {
		mMap = new HashMap<String, Object>();
		// Each entry pairs a label with its duration in milliseconds. Shorter labels are padded
		// with leading spaces so they line up with the three-digit ones.
		mMap.put("title", "  10分钟");
		mMap.put("timer", 10 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "  20分钟");
		mMap.put("timer", 20 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "  30分钟");
		mMap.put("timer", 30 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "  45分钟");
		mMap.put("timer", 45 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "  60分钟");
		mMap.put("timer", 60 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "  90分钟");
		mMap.put("timer", 90 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "120分钟");
		mMap.put("timer", 120 * 60 * 1000);
		mList.add(mMap);

		mMap = new HashMap<String, Object>();
		mMap.put("title", "150分钟");
		mMap.put("timer", 150 * 60 * 1000);
		mList.add(mMap);

		myAdapter = new SimpleAdapter(this, mList, R.layout.list_item_playtimer,
				mFrom, mTo);
		myListView.setAdapter(myAdapter);
	}

	class ImgeViewBackListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

}
