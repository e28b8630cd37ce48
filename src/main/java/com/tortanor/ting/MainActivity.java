/*
 * Runs the app's main screen: a five-slot bottom tab bar hosting fragments, plus a round play
 * button that shows the cover of the book played most recently. At start-up the device ID is
 * stored in the shared MyApplication, the tabs are built, and the newest play record is read from
 * SQLite to decide whether the button can open BookPlayActivity. A receiver for the application's
 * play-book action swaps in the current book's cover and starts or stops the button's animation as
 * playback state changes. On destroy the receiver is unregistered and any running timer, download
 * or player service is stopped.
 */
package com.tortanor.ting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tortanor.ting.commom.Installation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;
import com.tortanor.ting.fragment.BookMainFragment;
import com.tortanor.ting.fragment.DownloadMainFragment;
import com.tortanor.ting.fragment.FootprintMainFragment;
import com.tortanor.ting.fragment.MemberMainFragment;
import com.tortanor.ting.playbook.BookPlayActivity;
import com.tortanor.ting.service.DownloadService;
import com.tortanor.ting.service.PlayerService;
import com.tortanor.ting.service.TimerService;

public class MainActivity extends FragmentActivity{
	private MyApplication app = null;
	/**
	 * True while no play record has been found, and reset to true at the start of every lookup;
	 * the play button uses it to choose between a warning toast and opening the player.
	 */
	private Boolean isFirstRun = true;
	private String appID_;
	public TabFragmentHost mTabHost = null;
	/* 注意此处的四个数组都必须保持一致 */
	private String[] MenuTag = { "menu1", "menu2","menu3","menu4","menu5" };
	/**
	 * Entry i of every array describes tab i, and InitTabView loops over MenuTag.length, so each
	 * array needs at least five entries.
	 */
	private Integer[] ImgTab = { R.layout.menu_1_text, R.layout.menu_2_text,
			R.layout.menu_3_text,R.layout.menu_4_text,R.layout.menu_5_text };
	/**
	 * The third slot has no fragment class; InitTabView gives its tab view its own click listener
	 * instead.
	 */
	private Class<?>[] ClassMenu = {  BookMainFragment.class,DownloadMainFragment.class,null,FootprintMainFragment.class,MemberMainFragment.class };
	private Integer[] StyleMenu = { R.color.menu_1_selected_backcolor,R.color.menu_1_selected_backcolor,
									R.color.menu_1_selected_backcolor, R.color.menu_1_selected_backcolor,R.color.menu_1_selected_backcolor };
	private ImageButton buttonPlay;
	private Bitmap buttonPlayImage;
	private Animation operatingAnim;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //沉浸式
		
		appID_ = Installation.GetDeviceID(getApplicationContext());
		
		app = (MyApplication) this.getApplication();
		// Later components read the device ID from the application object rather than computing it
		// again.
		app.setDeviceID(appID_);
		
		buttonPlay = (ImageButton) findViewById(R.id.buttonPlay);
		buttonPlay.setOnClickListener(new buttonPlayListener());
		
		setupView(); // 加载界面
		initValue(); // 初始化界面值
		
		// This call must come after buttonPlay is looked up, because a found record sets that
		// button's background.
		getLastPlayParam();
		
		operatingAnim = AnimationUtils.loadAnimation(this,R.anim.tip);
		// setFillAfter keeps the animation's end state once it finishes, and the linear
		// interpolator gives it a constant rate.
		operatingAnim.setFillAfter(true);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(app.PlayBookAction);     //按Action过滤广播
		broadcastReceiver = new UpdateUIBroadcastReceiver();
		// This receiver is unregistered in Clear, which runs from onDestroy.
		registerReceiver(broadcastReceiver, filter);
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override  
	public void onDestroy() {
		Clear();
		super.onDestroy();  
	}
	
	/**
	 * Called from onDestroy before super, so unregistering and stopping the services happen while
	 * the activity is still valid.
	 */
	private void Clear(){
		if(broadcastReceiver!=null){
			unregisterReceiver(broadcastReceiver);
		}
		// Each service is matched by its fully qualified class name and stopped only if
		// PublicMethod reports it running.
		if(PublicMethod.ServiceIsWorked("com.tortanor.ting.service.TimerService", this)){
			Intent intent_ = new Intent();
			intent_.setClass(this,TimerService.class);
			stopService(intent_);
		}
		if(PublicMethod.ServiceIsWorked("com.tortanor.ting.service.DownloadService", this)){
			Intent intent_ = new Intent();
			intent_.setClass(this,DownloadService.class);
			stopService(intent_);
		}
		if(PublicMethod.ServiceIsWorked("com.tortanor.ting.service.PlayerService", this)){
			Intent intent_ = new Intent();
			intent_.setClass(this,PlayerService.class);
			stopService(intent_);
		}
	}
	

	class buttonPlayListener implements View.OnClickListener {  
        @Override  
        public void onClick(View arg0) {  
        	if(isFirstRun == true){
	        	// The lookup is repeated here because a book may have been played since onCreate
	        	// found no record.
	        	getLastPlayParam();
	        }
	        if(isFirstRun == true){
	        	T.showShort(MainActivity.this, getString(R.string.error_msg_neverplay));
	        }else{
	            Intent intent_ = new Intent(MainActivity.this, BookPlayActivity.class);
	            // A play state of 1 means a book is already playing, so action_ 2 is passed to the
	            // player; otherwise no extra is set.
	            if(app.getPlayStat()==1){
		            intent_.putExtra("action_",2);
		    	 }
	            MainActivity.this.startActivity(intent_);            
	        }
        }  
    }
	
	/**
	 * Loads the newest play record and, if one exists, clears isFirstRun, copies its local-file
	 * flag into the application and sets the play button's rounded cover. With no record, the
	 * button's background is left as it was.
	 */
	private void getLastPlayParam(){
		isFirstRun = true;
		buttonPlayImage = null;
		
		// The join links each play record to its file title and book info; sorting by adddate
		// descending with limit 0,1 returns at most one row, the latest play.
		String SQLStr_ =  "select a.bookid, a.bookfileid, a.numberset, a.currentposition, a.adddate, a.isLoadlocalfile, b.title, c.bookname, c.indeximage "
										+ " from " +  app.BookPlayParamTableName + " a, "+  app.BookFileTableName +" b, "+  app.BookInfoTableName +" c"
										+ " where a.bookfileid=b.bookfileid and a.bookid=c.bookid"
										+ " order by a.adddate desc limit 0,1" ;
		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
		Cursor result_ = myHelper_.QueryRecord(false,app.BookPlayParamTableName, SQLStr_);
		if(result_.getCount()==1){
			result_.moveToFirst();
			isFirstRun = false;
			
			// Column 5 is isLoadlocalfile; only the text "1" (in any case) turns local loading on.
			if(result_.getString(5).equalsIgnoreCase("1")){
				app.setIsLoadLocalFile(true);
			}else{
				app.setIsLoadLocalFile(false);
			}
			// The cover is looked up under the book directory in a folder named by bookid (column
			// 0), with indeximage (column 8) as the file name; if that gives null, the bundled
			// book drawable is used instead.
			buttonPlayImage = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftBookDirectory, result_.getString(0) + "/",result_.getString(8));
			if (buttonPlayImage == null){
				buttonPlayImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.book);
			}
			if (buttonPlayImage != null){
				buttonPlayImage = PublicMethod.makeRoundCorner(buttonPlayImage);
				buttonPlay.setBackgroundDrawable(new BitmapDrawable(buttonPlayImage));
			}
		}
		result_.close();
		myHelper_.close();
	}
	
	
	/**
	 * Loads the cover for one book ID from the book info table, with the same fallback and
	 * rounding as getLastPlayParam. A null or empty ID does nothing and leaves buttonPlayImage
	 * unchanged.
	 */
	private void getButtonPlayImage(String infoid_){
		if (infoid_ != null && !infoid_.equalsIgnoreCase("")) {
			buttonPlayImage = null;
			// 单引号转义，防止SQL注入
			String SQLStr_ =  "select bookid, indeximage, filepath from " + app.BookInfoTableName + " where bookid='"+ infoid_.replace("'", "''") + "'";
			SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
			Cursor result_ = myHelper_.QueryRecord(false,app.BookPlayParamTableName, SQLStr_);
			if(result_.getCount()==1){
				result_.moveToFirst();
				buttonPlayImage = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftBookDirectory,  result_.getString(0) + "/",result_.getString(1));
			}
			result_.close();
			myHelper_.close();
			if (buttonPlayImage == null){
				buttonPlayImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.book);
			}
			if (buttonPlayImage != null){
				buttonPlayImage = PublicMethod.makeRoundCorner(buttonPlayImage);
				buttonPlay.setBackgroundDrawable(new BitmapDrawable(buttonPlayImage));
			}
		}
	}

	/********************* 所有关于选项卡的设置区 ****************************/
	private void setupView() {
		mTabHost = (TabFragmentHost) findViewById(android.R.id.tabhost);
		// The host must be set up with the fragment manager and content container before
		// InitTabView adds any tabs.
		mTabHost.setup(this, getSupportFragmentManager(),android.R.id.tabcontent);
	}

	/**
	 * 初始化界面控件值
	 */
	/* 设置底部菜单栏 */
	private void initValue() {
		InitTabView();
	}

	private void InitTabView() {
		// The same empty Bundle is passed as the arguments of every tab's fragment.
		Bundle b = new Bundle();
		for (int i = 0; i < MenuTag.length; i++) {
			View indicator = getIndicatorView(i);
			mTabHost.addTab(mTabHost.newTabSpec(MenuTag[i]).setIndicator(
					indicator), ClassMenu[i], b);
		}
		mTabHost.getTabWidget().setDividerDrawable(R.color.menu_1_backcolor);
		// Replacing the click listener on the third tab's view means a tap on it runs this empty
		// handler.
		mTabHost.getTabWidget().getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
		});
	}

	private View getIndicatorView(int i) {
		// Each tab's indicator is inflated from its own layout, and that layout's layout_back view
		// gets the tab's colour.
		View v = getLayoutInflater().inflate(ImgTab[i], null);
		/* 因为布局layout_menu_1_text是线性布局，所以必须是LinearLayout */
		LinearLayout tv_lay = (LinearLayout) v.findViewById(R.id.layout_back);
		tv_lay.setBackgroundResource(StyleMenu[i]);
		return v;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back on any tab other than the first returns to tab 0; on tab 0 it asks whether to exit,
		// minimise with moveTaskToBack, or cancel.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(mTabHost.getCurrentTab()!=0){
				mTabHost.setCurrentTab(0);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("您确定退出吗？");
				
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
				
				builder.setNeutralButton("最小化", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						moveTaskToBack(true);
					}
				});
	
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
				builder.create().show();
			}
			break;	
		}
		// True is returned for every key, so every key-up event stops here, not only Back.
		return true;
	};
	
	
    private UpdateUIBroadcastReceiver broadcastReceiver;    
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver { 
        @Override  
        public void onReceive(Context context_, Intent intent_) {
        	// An intent without an int under "action_" gives 0 here, so it changes nothing.
        	int action_ = intent_.getExtras().getInt("action_");
            if(action_ == 1){   //正在播放
           		// Both the action and the application's play state must show playing before the
           		// cover is refreshed and the animation started; a play state other than 1 clears
           		// the animation.
           		if(app.getPlayStat()==1){
	            	getButtonPlayImage(intent_.getExtras().getString("msg_"));
        			if(buttonPlayImage!=null){
        				buttonPlay.setBackgroundDrawable(new BitmapDrawable(buttonPlayImage));
        			}
            		buttonPlay.startAnimation(operatingAnim);
	            }else{
	            	buttonPlay.clearAnimation();
	            }
            }
        }    
    }
}
