/*
 * Counts down a playback timer stored in the application object while running as a foreground
 * service. onStartCommand stores the timer_ extra, which is -1 when absent, with values below -1
 * raised to 0, and restarts a 1000 ms tick on the main-thread Handler. Each tick subtracts 1000,
 * floors the result at -1 and reposts while it stays positive; otherwise it stops the service, and
 * onDestroy sets the timer to -1.
 */
package com.tortanor.ting.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;

public class TimerService extends Service{
	private Handler myHandler;
	private final int timerStep = 1000;
	private MyApplication app;
	
	@Override
	public IBinder onBind(Intent intent){return null;}

	@Override
	public void onCreate(){
		super.onCreate();
		
		app = (MyApplication)getApplication();
		
		myHandler = new Handler();
	}

	@Override
	public void onDestroy(){
		stopForeground(true);
		
		//重新赋值
		app.setPlayTimer(-1);
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		int timer_;
		
		// A restart by the system after it stopped the service brings no intent: one without
		// extras stands for it.
		if(intent == null){
			intent = new Intent(this, TimerService.class);
		}
		
		//设置进程的一些属性
		Notification notification = new Notification(R.drawable.ic_launcher, this.getResources().getString(R.string.app_service_Timer_describe), System.currentTimeMillis());
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		notification.setLatestEventInfo(this, this.getResources().getString(R.string.app_name), this.getResources().getString(R.string.app_service_Timer_describe), pintent);
		
		//设置进程的一些属性
		startForeground(2, notification);
		
		//获取传过来的值
		timer_ = intent.getIntExtra("timer_", -1);
		if(timer_ < -1){
			timer_ = 0;
		}
		app.setPlayTimer(timer_);
		
		//启动定时
		myHandler.removeCallbacks(runnable);
		// Removing the pending tick first means a new start replaces the countdown rather than
		// running two ticks at once.
		myHandler.postDelayed(runnable, timerStep);
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Runnable runnable = new Runnable(){
		public void run(){
			int timer_;
			
			timer_ = app.getPlayTimer();
			// E.g. 2500 becomes 1500, then 500, then -500 floored to -1, which stops; -1 or 0 at
			// start stops on the first tick.
			timer_ = timer_ - timerStep;

			if(timer_ < -1){
				timer_ = -1;
			}
			
			//赋值
			app.setPlayTimer(timer_);

			// Repost only while time remains. Otherwise remove the callbacks, leave foreground and
			// stop the service.
			if(timer_ > 0){
				//重复执行
				myHandler.postDelayed(this, timerStep);
			}else{
				//退出
				finishThisService();
			}
		}
	};
	
	private void finishThisService(){
		myHandler.removeCallbacks(runnable);
		stopForeground(true);
		stopSelf();
	}
}
