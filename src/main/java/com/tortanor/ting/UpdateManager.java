/*
 * Prompts the user to update the app, downloads the package on a background thread, then opens the
 * system installer. checkUpdateInfo shows the first dialog; its download button leads to
 * showDownloadDialog, which shows a non-cancelable progress dialog and starts DownApkThread. The
 * thread reports only through mHandler on the main looper, and mHandler makes every UI change:
 * progress updates, and at the end either dismissing the dialog and installing, or dismissing it
 * and showing a toast. mContext must be an Activity, because showDownloadDialog casts it to reach
 * MyApplication.
 */
package com.tortanor.ting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.T;

/**
 * 软件升级：提示有新版本，下载安装包并打开安装程序。"1" 表示必须升级，没有"以后再说"。
 */
public class UpdateManager {

	/**
	 * Message codes for mHandler; the worker sends only these three.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;
	/** 下载的超时（毫秒） */
	private static final int TIMEOUT = 15000;

	private final Context mContext;
	private final String mustUpdate;
	private final String newVer;
	/**
	 * apkUrl and apkFile are set by checkUpdateInfo and showDownloadDialog before the worker
	 * starts, and are then read by the worker and the handler.
	 */
	private String apkUrl;
	private File apkFile;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	/**
	 * A percent from 0 to 100, written by the worker and read when DOWN_UPDATE arrives; the
	 * message itself carries no value.
	 */
	private int progress;

	/**
	 * Bound to the main looper, so the worker thread can post UI work whatever thread created this
	 * object.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				T.showShort(mContext, mContext.getString(R.string.sdcarderror));
				break;
			}
		}
	};

	public UpdateManager(Context context, String mustUpdate_, String newVer_) {
		mContext = context;
		mustUpdate = mustUpdate_;
		newVer = newVer_;
	}

	private boolean isMustUpdate() {
		return "1".equals(mustUpdate);
	}

	/**
	 * The server has already reported newVer, so the prompt shows at once.
	 */
	public void checkUpdateInfo(String apkUrl_) {
		apkUrl = apkUrl_;
		AlertDialog.Builder builder_ = new AlertDialog.Builder(mContext);
		builder_.setTitle("软件版本更新");
		builder_.setMessage(isMustUpdate() ? mContext.getString(R.string.text_mustupdate)
				: "有最新的软件包（V" + newVer + "），请下载！");
		// A required update cannot be closed with back or an outside touch, and it gets no "以后再说"
		// button below, so downloading is the only way out of the dialog.
		builder_.setCancelable(!isMustUpdate());
		builder_.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (!isMustUpdate()) {
			builder_.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder_.create().show();
	}

	private void showDownloadDialog() {
		View v_ = LayoutInflater.from(mContext).inflate(R.layout.updatemanager, null);
		mProgress = (ProgressBar) v_.findViewById(R.id.progressBar);
		AlertDialog.Builder builder_ = new AlertDialog.Builder(mContext);
		builder_.setTitle("软件版本更新");
		builder_.setView(v_);
		builder_.setCancelable(false);
		downloadDialog = builder_.create();
		downloadDialog.show();

		MyApplication app_ = (MyApplication) ((Activity) mContext).getApplication();
		// The file is named after the reported version: newVer "2.1" gives ting_2.1.apk in the
		// app's software folder.
		apkFile = new File(app_.MysoftDirectory + app_.MysoftBaseDirectory, "ting_" + newVer + ".apk");
		new Thread(new DownApkThread()).start();
	}

	private void installApk() {
		Intent intent_ = new Intent(Intent.ACTION_VIEW);
		intent_.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent_);
	}

	class DownApkThread implements Runnable {
		public void run() {
			HttpURLConnection conn_ = null;
			try {
				// The target folder is created first; the path passed ends with a slash.
				PublicMethod.DirIsExist(apkFile.getParent() + "/");
				conn_ = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn_.setConnectTimeout(TIMEOUT);
				conn_.setReadTimeout(TIMEOUT);
				// This is -1 when the server sends no length; progress then stays 0 and the size
				// check at the end is skipped.
				int length_ = conn_.getContentLength();
				InputStream in_ = conn_.getInputStream();
				FileOutputStream out_ = new FileOutputStream(apkFile);
				try {
					byte[] buf_ = new byte[4096];
					int count_ = 0;
					for (int n_; (n_ = in_.read(buf_)) > 0;) {
						out_.write(buf_, 0, n_);
						count_ += n_;
						// The long multiply avoids int overflow: 30,000,000 of 60,000,000 bytes
						// gives 3,000,000,000 / 60,000,000 = 50 percent.
						progress = length_ > 0 ? (int) (count_ * 100L / length_) : 0;
						// At most one update message is sent per buffer read of up to 4096 bytes.
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
				} finally {
					out_.close();
					in_.close();
				}
				// A known length must equal the file size exactly, so a stream cut short gives
				// DOWN_ERROR; an unknown length (-1) is accepted as finished.
				mHandler.sendEmptyMessage(length_ < 0 || apkFile.length() == length_ ? DOWN_OVER : DOWN_ERROR);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including opening the file or the connection, dismisses the dialog
				// through DOWN_ERROR and shows the sdcard error toast.
				mHandler.sendEmptyMessage(DOWN_ERROR);
			} finally {
				if (conn_ != null) {
					conn_.disconnect();
				}
			}
		}
	}
}
