/*
 * Shows the app's version with either a forced-upgrade screen or a share screen. onCreate picks
 * the screen from the "param_" and "ver_" intent extras. In upgrade mode the back controls are
 * hidden and never wired, the content names the new version, and an UpdateManager is started with
 * a package address built from ver_. Otherwise the back icon and the title close the activity. In
 * both modes the download icon and text copy a fixed download address to the clipboard, and the
 * share button sends a text invitation through the system chooser.
 */
package com.tortanor.ting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.T;

public class AboutUsSoftinfoActivity extends Activity {

	private MyApplication app; // 获得全局变量
	private ImageView ImgeViewBack;
	private ImageView ImgeViewMagnifier;
	private TextView TextViewTitle;
	private TextView textViewContent = null;
	private ImageView ImageView_download_url;
	private TextView textView_download_url;
	private Button button_share;

	/**
	 * Created only in upgrade mode; it stays null on the share screen.
	 */
	private UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutussoftinfo);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		app = (MyApplication) getApplication(); // 获得全局变量

		textViewContent = (TextView) findViewById(R.id.textViewContent);
		textViewContent.setMovementMethod(ScrollingMovementMethod.getInstance());

		TextViewTitle = (TextView) findViewById(R.id.TextViewTitle);

		ImageView_download_url = (ImageView) findViewById(R.id.ImageView_download_url);
		ImageView_download_url.setOnClickListener(new textView_download_urlListener());
		textView_download_url = (TextView) findViewById(R.id.textView_download_url);
		textView_download_url.setOnClickListener(new textView_download_urlListener());

		ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);
		button_share = (Button) findViewById(R.id.button_share);
		button_share.setOnClickListener(new button_shareListener());

		ImgeViewMagnifier = (ImageView) findViewById(R.id.ImgeViewMagnifier);
		ImgeViewMagnifier.setVisibility(View.GONE);

		// 获取传递过来的参数
		Intent intent_ = getIntent();
		String Param_ = intent_.getStringExtra("param_");
		String ver_ = intent_.getStringExtra("ver_");
		// Upgrade mode needs param_ equal to "1" in any case and a non-empty ver_. For example,
		// param_ "1" with ver_ "2.3" shows the upgrade text and requests ting_2.3.apk, while a
		// missing ver_ falls through to the share screen.
		if (Param_ != null && Param_.equalsIgnoreCase("1") && ver_ != null && !ver_.equalsIgnoreCase("")) {
			// The back icon is hidden and gets no listener, and the title is not wired either, so
			// the upgrade screen offers no on-screen way back.
			ImgeViewBack.setVisibility(View.GONE);
			TextViewTitle.setText("在线升级");
			String Html_ = "<p>当前版本：" + PublicMethod.getVerName(AboutUsSoftinfoActivity.this) + "</p>";
			Html_ = Html_ + "<p>有新版本（V" + ver_ + "），必须升级才能使用！</p>";
			setTextViewContent(Html_);

			mUpdateManager = new UpdateManager(this, Param_, ver_);
			// The package address is derived from ver_, so the file requested follows the version
			// named in the extra.
			mUpdateManager.checkUpdateInfo("https://app.appvendor.example/ting_" + ver_ + ".apk");
		} else {
			ImgeViewBack.setOnClickListener(new ImgeViewBackListener());
			TextViewTitle.setOnClickListener(new ImgeViewBackListener());
			TextViewTitle.setText("分享给小伙伴");
			String Html_ = "<p>当前版本号：" + PublicMethod.getVerName(AboutUsSoftinfoActivity.this) + "</p>";
			setTextViewContent(Html_);
		}
	}

	/**
	 * Parses the HTML fragment into styled text. The reset is needed because the view scrolls
	 * through ScrollingMovementMethod and could otherwise keep an earlier scroll offset.
	 */
	private void setTextViewContent(String html_) {
		textViewContent.setText(Html.fromHtml(html_));
		// 插入代码后滚动到顶部
		textViewContent.scrollTo(0, 0);
	}

	class textView_download_urlListener implements View.OnClickListener {

		/**
		 * The suppression covers android.text.ClipboardManager, the deprecated clipboard API,
		 * which holds plain text only.
		 */
		@SuppressWarnings("deprecation")
		public void onClick(View arg0) {
			ClipboardManager clip_ = (ClipboardManager) AboutUsSoftinfoActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
			clip_.setText("http://app.appvendor.example/ting.apk");
			T.showShort(AboutUsSoftinfoActivity.this, "下载网址已经复制到剪贴板！");
		}

	}

	class button_shareListener implements View.OnClickListener {

		public void onClick(View arg0) {
			String Str_ = "http://a.app.qq.com/o/simple.jsp?pkgname=com.tortanor.ting";
			// 创建分享Intent
			Intent share_intent = new Intent(Intent.ACTION_SEND);
			// 设置分享内容的类型
			share_intent.setType("text/plain");
			// 添加分享内容标题
			share_intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			// 添加分享内容
			share_intent.putExtra(Intent.EXTRA_TEXT, "嗨，我最近迷上了《" + AboutUsSoftinfoActivity.this.getResources().getString(R.string.app_name) + "》，快来试试：" + Str_);
			// 弹出分享方式选择框
			share_intent = Intent.createChooser(share_intent, "分享给小伙伴");
			// The chooser wraps the send intent, so the user picks the target app each time
			// instead of a saved default.
			startActivity(share_intent);
		}

	}

	class ImgeViewBackListener implements View.OnClickListener {

		public void onClick(View arg0) {
			AboutUsSoftinfoActivity.this.finish();
		}
	}
}
