/*
 * Splash screen that shows the app version, then routes the user. On first run (the "isFirstRun"
 * flag in the "share" preferences defaults to true) it opens GuideActivity. Otherwise, with a
 * network connection, it shows a loading dialog, runs a device-registration web-service call on a
 * background thread, and opens MainActivity when that thread posts a message back to MyHandler.
 * Without a network it opens MainActivity after one second. Each path finishes this activity.
 */
package com.tortanor.ting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.tortanor.ting.commom.Installation;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;

public class WelcomeActivity extends Activity {

	private TextView TextView_Ver;
	private MyApplication app;
	private MyHandler myHandler;
	private LoadingOnlyAnimation dialog;
	/**
	 * Guards getMainData so that a second call made while the registration thread is still running
	 * starts no second thread; MyHandler clears it once the thread reports back.
	 */
	private boolean isProcessing = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.activity_welcome);
		
		app = (MyApplication) getApplication();
		
		
		TextView_Ver = (TextView) findViewById(R.id.TextView_Ver);
		TextView_Ver.setText("V " + PublicMethod.getVerName(this));
		
		SharedPreferences prefs = getSharedPreferences("share", MODE_PRIVATE);
		boolean isFirstRun = prefs.getBoolean("isFirstRun", true);
		if (isFirstRun) {

			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finish();

		} else {

			if ( PublicMethod.IsHaveInternet(WelcomeActivity.this)) {
				getMainData();
			}
			else
			{
				// Created on the UI thread, so the runnable also runs on the UI thread, 1000 ms
				// later.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(
								WelcomeActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				}, 1000);
			}
		}
	}
	
	private void getMainData()
	{
		if(!isProcessing)
		{
			isProcessing = true;
			
			if(dialog == null)
			{
			dialog = new LoadingOnlyAnimation(WelcomeActivity.this,false);
			dialog.setCanceledOnTouchOutside(false);
			}
			if(! dialog.isShowing())
			{
			dialog.show();
			}
			
			// Created on the UI thread before the worker starts, because MyThread posts to it; the
			// no-argument Handler binds to this thread's Looper, so handleMessage runs on the UI
			// thread.
			myHandler = new MyHandler();
	
			MyThread myThread = new MyThread(); //创建线程
			new Thread(myThread).start();
		}
	}
	
	private void showMainData( )
	{	
		Intent intent = new Intent(WelcomeActivity.this,	MainActivity.class);
		startActivity(intent);
		finish();
				 
	}
	
	
	
	/**
	 * Sends three name/value pairs (device ID, control ID "1_DeviceRegister" and app version) to
	 * the web service's DeviceRegister method; nothing from the call is kept here.
	 */
	private void getAdapterData_online( )
	{
		// 定义WebService名字空间
		String webServiceNS_ = "Ting.ExampleNS";
		// 定义WebService的请求URL
		String webServiceURL_ = "http://webservice.ting.example/" + "ServiceDeviceRegister.asmx";
		
		String webServiceMethodName_ ="DeviceRegister";
		
		// 定义WebService中的SoapAction
		String webServiceSoapAction_ = webServiceNS_ + "/"+ webServiceMethodName_;
		
		int paramNum = 3;
	
		String params[][] = new String[paramNum][2];
		params[0][0] = "CMark";
		params[0][1] = Installation.GetDeviceID(getApplicationContext());
		
		params[1][0] = "controlID";
		params[1][1] = "1_" + webServiceMethodName_;
		
		params[2][0] = "Ver_";
		params[2][1] =  PublicMethod.getVerName(this);
		
		PublicMethod.getWebService(webServiceNS_, webServiceURL_, webServiceMethodName_, webServiceSoapAction_,paramNum, params);
		
		
	}
	
	class MyThread implements Runnable // 一个实现Runnable的类
	{
		public void run() {
			try {
				
				getAdapterData_online();

				Thread.sleep(0);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reached after the call returns or after an interruption is caught; the empty message
			// only signals completion, and nothing is sent if the call throws any other exception.
			Message msg = new Message(); // 创建一条空的Message

			myHandler.sendMessage(msg);
		}
	}
	
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 接受数据
		@Override
		public void handleMessage(Message msg) {
			// 此处可以更新UI
			super.handleMessage(msg);
			
			// Opens MainActivity and finishes this activity, then dismisses the dialog and clears
			// the flag.
			showMainData();
			
			if (dialog != null) {
				dialog.dismiss();
			}
			isProcessing = false;
		}
	}
}
