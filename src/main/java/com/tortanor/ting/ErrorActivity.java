/*
 * Full-screen error page that shows the message passed in the "msg_" extra and offers two ways
 * out. Retry starts MainActivity and finishes this page; exit sends the user to the home screen
 * and ends the process. onKeyUp swallows Back, so only these buttons leave the page.
 */
package com.tortanor.ting;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ErrorActivity extends Activity {

	private MyApplication app; // 获得全局变量
	private ImageView ImgeViewBack;
	private ImageView ImgeViewMagnifier;
	private TextView TextViewTitle;
	private TextView textViewErrorMsg;
	private Button buttonMsgRetry;
	private Button buttonMsgExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		app = (MyApplication) getApplication(); // 获得全局变量

		ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);
		ImgeViewBack.setVisibility(View.GONE);

		TextViewTitle = (TextView) findViewById(R.id.TextViewTitle);
		TextViewTitle.setText(getString(R.string.text_errorActivity_title));

		ImgeViewMagnifier = (ImageView) findViewById(R.id.ImgeViewMagnifier);
		ImgeViewMagnifier.setVisibility(View.GONE);

		// 获取传递过来的参数
		Intent intent_ = getIntent();
		// Null when the caller sets no extra, in which case the view shows empty text.
		String Msg_ = intent_.getStringExtra("msg_");

		textViewErrorMsg = (TextView) findViewById(R.id.textViewErrorMsg);
		textViewErrorMsg.setText(Msg_);

		buttonMsgRetry = (Button) findViewById(R.id.buttonMsgRetry);
		buttonMsgRetry.setOnClickListener(new buttonMsgRetryListener());

		buttonMsgExit = (Button) findViewById(R.id.buttonMsgExit);
		buttonMsgExit.setOnClickListener(new buttonMsgExitListener());
	}

	class buttonMsgRetryListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(ErrorActivity.this, MainActivity.class);
			startActivity(intent);
			// Finishing here keeps the error page off the back stack behind the new MainActivity.
			ErrorActivity.this.finish();
		}
	}

	class buttonMsgExitListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Above API level 7 this goes to the home screen first and then ends the whole process
			// with System.exit, which drops every activity and all in-memory state. Older levels
			// use ActivityManager.restartPackage instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				System.exit(0);
			} else {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
			}
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key, so Back neither finishes this page nor returns to
			// the screen that failed.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
}
