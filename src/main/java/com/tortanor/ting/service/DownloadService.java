/*
 * Runs a foreground service that downloads queued book files one at a time. A start command or an
 * action-19 broadcast calls getDownBookfileID. It reads the earliest row with downloadstat 11 or
 * 14 from the master database, marks it 11 and starts MyThread. The thread runs downloadBigFile,
 * which streams the file over HTTP and resumes with a Range request when it can, broadcasting
 * progress as it goes. It then posts to MyHandler, which saves the outcome through showMainData
 * and selects the next row unless stopStat is 2. The fields for the current row, the app's
 * download stat (1 while a transfer reads) and isProcessing are shared between the main thread and
 * the worker.
 */
package com.tortanor.ting.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	private MyApplication app;
	private MyHandler myHandler;
	/**
	 * True from the moment a worker thread starts until MyHandler handles its message, so
	 * getMainData never starts a second transfer while one is pending.
	 */
	private Boolean isProcessing = false;
	private UpdateUIBroadcastReceiver broadcastReceiver;
	/**
	 * 0 lets a transfer run; 1 or 2 makes the read loop end after the current chunk, and 2 also
	 * keeps MyHandler from selecting another row.
	 */
	private int stopStat = 0;
	private String bookID = "";
	private String bookfileID = "";
	/**
	 * Byte offset already written to the local file; totalSize is either this plus the stored
	 * restsize or the connection's content length on a fresh start.
	 */
	private int downloadSize;
	private int totalSize;
	private String filePath = "";
	private String fileName = "";
	private String fileSize = "";
	
	@Override
	public IBinder onBind(Intent intent){return null;}

	@Override
	public void onCreate(){
		super.onCreate();
		
		app = (MyApplication)getApplication();
		
		//监听广播
		IntentFilter filter = new IntentFilter();
		// The receiver acts only on action_ 19 sent on this action.
		filter.addAction(app.DownLoadAction);
		broadcastReceiver = new UpdateUIBroadcastReceiver();
		this.registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onDestroy(){
		//解除广播
		if(broadcastReceiver != null){
			unregisterReceiver(broadcastReceiver);
		}
		
		//重新赋值: stopStat 2 after iniParam, so that a running download starts no next one
		iniParam();
		stopStat = 2;
		
		//设置进程的一些属性
		stopForeground(true);
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		//操作
		int action_;
		
		// A restart by the system after it stopped the service brings no intent: one without
		// extras stands for it.
		if(intent == null){
			intent = new Intent(this, DownloadService.class);
		}
		
		//设置进程的一些属性
		Notification notification = new Notification(R.drawable.ic_launcher, this.getResources().getString(R.string.app_service_play_describe), System.currentTimeMillis());
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		notification.setLatestEventInfo(this, this.getResources().getString(R.string.app_name), this.getResources().getString(R.string.app_service_play_describe), pintent);
		
		//设置进程的一些属性
		startForeground(3, notification);
		
		//获取传过来的值
		action_ = intent.getIntExtra("action_", 0);
		
		// With no transfer reading, any start command looks for the next queued row; while one
		// reads, the action_ extra (0 when absent) becomes stopStat, so 1 or 2 halts it.
		if(app.getDownloadStat() == 0){
			stopStat = 0;
			getDownBookfileID();
		}else{
			//赋值
			stopStat = action_;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void iniParam(){
		isProcessing = false;
		app.setDownloadStat(0);
		stopStat = 0;
		downloadSize = 0;
		totalSize = 0;
		bookID = "";
		bookfileID = "";
		filePath = "";
		fileName = "";
		fileSize = "";
	}
	
	private void getDownBookfileID(){
		if(app.getDownloadStat() == 0){
			bookID = "";
			bookfileID = "";
			downloadSize = 0;
			totalSize = 0;
			filePath = "";
			fileName = "";
			fileSize = "";
			
			//主庫
			SQLiteHelper myHelper_ = new SQLiteHelper(DownloadService.this, app.MasterDatabaseName, null, 1);
			
			// The limit returns at most one row: the earliest by downloaddate, then bookid and
			// numberset, among rows with status 11 or 14 and a nonempty id, path and name.
			String SQLStr_ = "select bookid, bookfileid, downloadsize, restsize, filepath, filename, filesize"
					+ " from " + app.BookFileTableName
					+ " where bookfileid is not null and filePath is not null and fileName is not null "
					+ "and bookfileid != '' and filePath != '' and fileName != '' "
					+ "and (downloadstat = 11 or downloadstat = 14)"
					+ " order by downloaddate, bookid, numberset limit 0,1";
			
			Cursor result_ = myHelper_.QueryRecord(false, app.BookFileTableName, SQLStr_);
			if(result_.getCount() > 0){
				result_.moveToFirst();
				bookID = result_.getString(0);
				bookfileID = result_.getString(1);
				downloadSize = result_.getInt(2);
				// restsize holds the bytes still to come, so the sum restores the full length,
				// e.g. 300000 read plus 700000 rest gives 1000000.
				totalSize = downloadSize + result_.getInt(3);
				filePath = result_.getString(4);
				fileName = result_.getString(5);
				fileSize = result_.getString(6);
				
				if(!fileSize.equalsIgnoreCase("")){
					int fileSize_ = Integer.parseInt(fileSize);
					// Rounds to one decimal after dividing by 1024, e.g. 1536 gives 1.5, times 10
					// is 15, back to "1.5M".
					fileSize = String.valueOf(Math.round(fileSize_ / 1024.0F * 10.0) / 10.0) + "M";
				}
			}
			result_.close();
			myHelper_.close();
			
			// An empty id means no row matched, so nothing starts until the next start command or
			// broadcast.
			if(!bookfileID.equalsIgnoreCase("")){
				//重新入庫，置为正在下载
				String whereStr_ = "bookfileid = " + bookfileID;
				String[] columnStr2_ = {"downloadstat"};
				String[] valuesStr2_ = {"11"};
				myHelper_ = new SQLiteHelper(DownloadService.this, app.MasterDatabaseName, null, 1);
				myHelper_.MyReplaceRecord(false, false, app.BookFileTableName, columnStr2_, valuesStr2_, whereStr_);
				myHelper_.close();
				
				//如果下载大小为0，则将显示百分比重置
				if(downloadSize == 0){
					// Action 11 carries the percentage shown for this file; a fresh start resets
					// it to 0%.
					sendMessage(11, bookfileID, "0%", "");
				}
				
				//处理下载数据
				getMainData();
			}
		}
	}
	
	private void getMainData(){
		if(!isProcessing){
			isProcessing = true;
			myHandler = new MyHandler();
			MyThread m = new MyThread();
			new Thread(m).start();
		}
	}
	
	/**
	 * A known total means the file is unfinished: save 13 with the bytes read and the bytes still
	 * to come, which the lists and the next resume read. Otherwise save 12 with both zeroed.
	 */
	private void showMainData(){
		if(totalSize > 0){
			saveDownLoadStat("13", String.valueOf(downloadSize), String.valueOf(totalSize - downloadSize));
		}else{
			saveDownLoadStat("12", "0", "0");
		}
	}
	
	/**
	 * Does nothing when no row is selected; only status "12" also broadcasts action 31 with bookID
	 * and the formatted size.
	 */
	private void saveDownLoadStat(String downloadStat_, String downloadSize_, String restSize_){
		if(!bookfileID.equalsIgnoreCase("")){
			SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
			if(myHelper_ != null){
				String[] columnStr_ = {"downloadstat", "downloadsize", "restsize"};
				String[] valuesStr_ = {downloadStat_, downloadSize_, restSize_};
				String whereStr_ = "bookfileid = " + bookfileID;
				myHelper_.MyReplaceRecord(false, false, app.BookFileTableName, columnStr_, valuesStr_, whereStr_);
				
				if(downloadStat_.equalsIgnoreCase("12")){
					sendMessage(31, bookID, fileSize, "");
				}
			}
			
			myHelper_.close();
		}
	}
	
	/**
	 * Returns at once if any path piece is empty or mustDown_ is false; the local file is
	 * appDir_+secondDir_+threeDir_+filename_ and the URL is urlDir_+urlFilename_.
	 */
	private void downloadBigFile(Boolean mustDown_, String appDir_, String secondDir_, String threeDir_, String filename_, String urlDir_, String urlFilename_){
		//重要，此处有自定义的return
		
		if(appDir_.equalsIgnoreCase("")
			 || secondDir_.equalsIgnoreCase("")
			 || threeDir_.equalsIgnoreCase("")
			 || filename_.equalsIgnoreCase("")
			 || urlDir_.equalsIgnoreCase("")
			 || urlFilename_.equalsIgnoreCase("")){
			return;
		}
		
		try{
			if(mustDown_){
				// Stat 1 both marks the service busy and keeps the read loop running; setting it
				// to 0 anywhere ends the loop.
				app.setDownloadStat(1);
				
				// Each directory level is ensured in order, parent first.
				PublicMethod.DirIsExist(appDir_);
				PublicMethod.DirIsExist(appDir_ + secondDir_);
				PublicMethod.DirIsExist(appDir_ + secondDir_ + threeDir_);

				URL url = new URL(urlDir_ + urlFilename_);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				
				// Resume only when a partial offset is below the total: request the byte range
				// from downloadSize to totalSize. Otherwise start again from zero.
				if(downloadSize > 0 && downloadSize < totalSize){
					conn.setAllowUserInteraction(true);
					conn.setRequestProperty("User-Agent", "NetFox");
					// E.g. 300000 bytes saved of 1000000 sends "bytes=300000-1000000".
					conn.setRequestProperty("Range", "bytes=" + String.valueOf(downloadSize) + "-" + String.valueOf(totalSize));
				}else{
					downloadSize = 0;
				}
				
				if(downloadSize == 0){
					totalSize = conn.getContentLength();
				}
				
				Boolean append_ = false;		//是否续写
				File file_ = new File(appDir_ + secondDir_ + threeDir_ + filename_);
				if(file_.exists()){
					// Appending is allowed only when the file's length equals the saved offset;
					// any other length is discarded by recreating the file empty.
					if(downloadSize != file_.length()){
						file_.delete();
						file_.createNewFile();
					}else{
						append_ = true;
					}
				}else{
					file_.createNewFile();
				}
				// A file that does not hold the saved offset is fetched whole again, without Range.
				if(!append_ && downloadSize > 0){
					// A new connection is needed because the first one may already carry the Range
					// header.
					conn = (HttpURLConnection)url.openConnection();
					downloadSize = 0;
					totalSize = conn.getContentLength();
				}
				
				FileOutputStream os_ = new FileOutputStream(file_, append_);
				
				//开始读取數据
				byte[] buff_ = new byte[1024];
				// count_ cycles 1, 2, 3, 1, so a progress broadcast goes out only on chunks where
				// count_ is 1.
				int hasRead_ = 0, progress_ = 0, count_ = 1;
				
				InputStream is_ = conn.getInputStream();
				
				while(app.getDownloadStat() == 1){
					//读出数据
					hasRead_ = is_.read(buff_);
					
					//数据读取失败，退出
					if(hasRead_ <= 0){
						break;
					}
					
					//外部设置停止
					if(stopStat == 1 || stopStat == 2){
						// Clearing the stat ends the loop after this chunk is written and counted.
						app.setDownloadStat(0);
					}
					
					//写入文件
					os_.write(buff_, 0, hasRead_);
					
					//设置进度
					if(downloadSize > totalSize){
						downloadSize = totalSize;
					}else{
						downloadSize += hasRead_;
					}
					// E.g. 523000 of 1000000 bytes gives 52; a broadcast follows only when the
					// whole percent rises and count_ is 1.
					if((downloadSize * 100L / totalSize) > progress_){
						progress_ = (int) (downloadSize * 100L / totalSize);
						if(count_ == 1){
							sendMessage(11, bookfileID, String.valueOf(progress_) + "%", "");
						}
					}
					
					//控制
					if(count_ > 2){
						count_ = 1;
					}else{
						count_ += 1;
					}
					
					//稍作停顿
					Thread.sleep(5);
				}
				
				//下载结束
				app.setDownloadStat(0);
				// Only exactly 100 percent counts as finished: action 12 is broadcast and the
				// sizes are zeroed so showMainData saves status 12; otherwise action 13 reports
				// the last percent and the offsets stay for a resume.
				if(progress_ == 100){
					sendMessage(12, bookfileID, fileSize, "");
					downloadSize = 0;
					totalSize = 0;
				}else{
					sendMessage(13, bookfileID, String.valueOf(progress_) + "%", "");
				}
				os_.flush();
				os_.close();
				is_.close();
			}
		}catch(Exception e){
			// Any failure clears the stat and keeps the last offsets, so showMainData saves them
			// as partial when totalSize > 0.
			app.setDownloadStat(0);
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcasts action_, msg_ and the id on app.PlayBookAction unless set_ names another action.
	 */
	private void sendMessage(int action_, String bookfileid_, String msg_, String set_){
		String actionName_;
		
		//执行
		actionName_ = set_.equalsIgnoreCase("") ? app.PlayBookAction : set_;
		
		//执行广播
		Intent intent_ = new Intent();
		intent_.setAction(actionName_);
		intent_.putExtra("action_", action_);
		intent_.putExtra("msg_", msg_);
		intent_.putExtra("bookfileid_", bookfileid_);
		sendBroadcast(intent_);
	}
	
	class MyThread implements Runnable {
		public void run(){
			try {
				// The URL is built from filePath, bookID and fileName; the local file goes in a
				// bookID folder under the app's book directory.
				downloadBigFile(true, app.MysoftDirectory, app.MysoftBookDirectory, bookID + "/", fileName, "http://" + filePath + ".audiobooks.example/" + bookID + "/", fileName);

				// 线程睡眠为0
				Thread.sleep(0);
			} catch (InterruptedException e){
				e.printStackTrace();
			}

			Message msg = new Message();
			// Posted whatever the outcome, so every run ends with showMainData on the thread that
			// created MyHandler.
			myHandler.sendMessage(msg);
		}
	}
	
	class MyHandler extends Handler {
		public MyHandler() {}
		public MyHandler(Looper L){
			//这里也是继承了父类的构造函数，调用super()函数，重载了Handler中带有Looper类型的构造函数
			super(L);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// 操作
			showMainData();
			// Cleared only after the save, so the next getDownBookfileID can start a new worker.
			isProcessing = false;
			
			//继续循环
			if(stopStat != 2){
				//已经下载或者下载错误，从头开始
				stopStat = 0;
				
				getDownBookfileID();
			}
		}
	}

	private class UpdateUIBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context_, Intent intent_){
			int action_;
			
			//执行
			action_ = intent_.getExtras().getInt("action_");

			//判断需要干什么
			if(action_ == 19){
				String bookfileid_;

				//执行
				bookfileid_ = intent_.getStringExtra("bookfileid_");
				
				//赋值
				stopStat = 0;
				
				// While a transfer reads, only a broadcast naming the current file stops it; when
				// idle, the broadcast starts the next queued row.
				if(app.getDownloadStat() == 1){
					if(!bookfileID.equalsIgnoreCase("") && bookfileID.equalsIgnoreCase(bookfileid_)){
						stopStat = 1;
					}
				}else{
					getDownBookfileID();
				}
			}
		}
	}
}
