/*
 * Shows and controls playback of one audiobook, with the playing itself done by PlayerService.
 * onCreate loads the book's newest play record from SQLite into the nine-slot bookPlayVariable
 * array. If no book id results, it opens an error screen and finishes; otherwise it wires the
 * views, registers a receiver for service broadcasts and asks the service to play. Each control
 * click goes through playMusic, which starts the service with an action and offset, and the
 * service reports back through broadcasts whose action code picks the view to update. A
 * Handler-posted runnable redraws the sleep-timer text every second while the app's timer is
 * positive.
 */
package com.tortanor.ting.playbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;
import com.tortanor.ting.service.PlayerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BookPlayActivity extends Activity {
	private MyApplication app;
	private ImageView ImgeViewBack; //返回
	private TextView TextViewTitle;

	private ImageView ImgeViewMagnifier; //放大
	private TextView TextViewPlaytitle;//播放集名
	private TextView TextViewLastplaydate; //上次播放时间
	private TextView TextViewfilefrom; //文件来源
	private Button buttonNumberset;//到选集页面
	private TextView TextViewNumberset;
	private LinearLayout LLNumberset;
	private LinearLayout LLClock;

	private Button buttonPlay;
	private Button buttonPre;
	private Button buttonNext;
	private Button buttonClock;
	private ImageView PlayImageButton; 
	private Animation operatingAnim;
	private TextView TextViewClock;
	private SeekBar musicProgress;  
	private TextView TextView_progress;  
	private TextView TextView_progress_all; 
	private Handler myHandler;
	/**
	 * Slots follow the column order of the query in loadlistVariableByID. After a load every slot
	 * holds a string, never null, and slot 0 also carries the incoming book id into that load.
	 */
	private String[] bookPlayVariable = {"","","","","","","","",""};
//	0			bookid 	'书籍ID',
//	1			bookfileid 	'本集ID',
//	2			numberset 	'集数',
//	3			currentposition 	'集播放位置',
//	4			adddate 	'添加日期',
//	5			title 	'标题',
//	6			bookname 	'书名',
//	7			downloadstat 	'下载状态',
//	8			indeximage 	'封面图片文件名',

	private UpdateUIBroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookplay);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);   
		app = (MyApplication)getApplication();

		Intent myintent = getIntent(); 
		// Defaults to 1 when the extra is absent; the value is forwarded unchanged to the service
		// at the end of onCreate.
		int action_ = myintent.getIntExtra("action_", 1);   //接收启动时传入的信息
		String infoid_ = myintent.getStringExtra("infoid_");
		// Without an extra, slot 0 stays "" and the lookup falls back to the most recently added
		// play record of any book.
		if (infoid_ != null)  bookPlayVariable[0] = infoid_;
		
		// The id string is passed by value, so the method clearing the array first does not lose
		// it.
		loadlistVariableByID(bookPlayVariable[0]);
		
		// Slot 0 is empty only if no row matched or the row's bookid was null. In that case no
		// view is looked up and TextViewTitle stays null, which onResume relies on.
		if (bookPlayVariable[0].equalsIgnoreCase("")) {
			Intent errorintent = new Intent(BookPlayActivity.this, ErrorActivity.class);
			errorintent.putExtra("msg_", getString(R.string.error_msg_infoid));
			BookPlayActivity.this.startActivity(errorintent);
			finish();
		} else {
						
			ImgeViewBack = (ImageView)findViewById(R.id.ImgeViewBack);
			ImgeViewBack.setOnClickListener(new ImgeViewBackListener());
			
			TextViewTitle = (TextView)findViewById(R.id.TextViewTitle);
			TextViewTitle.setOnClickListener(new ImgeViewBackListener());

			ImgeViewMagnifier = (ImageView)findViewById(R.id.ImgeViewMagnifier);
			ImgeViewMagnifier.setVisibility(View.INVISIBLE);

			TextViewPlaytitle = (TextView) findViewById(R.id.TextView_playtitle);
			TextViewLastplaydate = (TextView) findViewById(R.id.TextView_lastplaydate);
			TextViewfilefrom = (TextView) findViewById(R.id.TextView_filefrom);
			
			PlayImageButton=(ImageView) findViewById(R.id.PlayImageButton);
			PlayImageButton.setOnClickListener(new buttonPlayListener());			
			
			LLNumberset = (LinearLayout) findViewById(R.id.LLNumberset);
			LLNumberset.setOnClickListener(new NumbersetListener());

			LLClock = (LinearLayout) findViewById(R.id.LLClock);
			LLClock.setOnClickListener(new ClockListener());

			buttonNumberset = (Button)findViewById(R.id.buttonNumberset);
			buttonNumberset.setOnClickListener(new NumbersetListener());
			TextViewNumberset = (TextView)findViewById(R.id.TextViewNumberset);
			TextViewNumberset.setOnClickListener(new NumbersetListener());	

			buttonPre = (Button)findViewById(R.id.buttonPre);   		    			   		    		
			buttonPre.setOnClickListener(new buttonPreListener());
			buttonPlay = (Button)findViewById(R.id.buttonPlay);   		    			
			buttonPlay.setOnClickListener(new buttonPlayListener());
			buttonNext = (Button)findViewById(R.id.buttonNext);   		   
			buttonNext.setOnClickListener(new buttonNextListener());
			buttonClock = (Button)findViewById(R.id.buttonClock);   		    			
			buttonClock.setOnClickListener(new ClockListener());
			TextViewClock = (TextView)findViewById(R.id.TextViewClock);
			TextViewClock.setOnClickListener(new ClockListener());

			musicProgress = (SeekBar) findViewById(R.id.music_progress);  
			musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());  
			TextView_progress = (TextView) findViewById(R.id.TextView_progress);  
			TextView_progress_all=(TextView) findViewById(R.id.TextView_progress_all);  

			operatingAnim = AnimationUtils.loadAnimation(BookPlayActivity.this, R.anim.tip);
			operatingAnim.setFillAfter(true);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);

			// The cover file is looked up in the folder named after the book id. The bundled book
			// drawable replaces it when the lookup returns null, and rounded corners are applied
			// in either case.
			Bitmap bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftBookDirectory, bookPlayVariable[0]+"/", bookPlayVariable[8]); 
			if(bitmap_ == null) {
				bitmap_ = BitmapFactory.decodeResource(getResources(), R.drawable.book);
			}
			bitmap_ = PublicMethod.makeRoundCorner(bitmap_);  
			PlayImageButton.setBackgroundDrawable(new BitmapDrawable(bitmap_));

			setViewStat();
			
			TextView_progress.setText(getResources().getString(R.string.text_clock));
			// Placeholder texts only; the clock label is replaced by showTimerText below, and the
			// progress label by the first progress broadcast.
			TextViewClock.setText(getResources().getString(R.string.text_loading));

			IntentFilter filter = new IntentFilter();// 创建IntentFilter对象   
	        filter.addAction(app.PlayBookAction);// 注册一个广播，用于接收Service发送过来的消息  
	        broadcastReceiver = new UpdateUIBroadcastReceiver();// 创建BroadcastReceiver  
	        // Registered before playMusic so that broadcasts the service sends in reply to the
	        // start command reach this screen.
	        registerReceiver(broadcastReceiver, filter);// 注册BroadcastReceiver  
	        
	        // Offset 0 asks the service to act on the current episode rather than step to another.
	        playMusic(action_, 0);
			
			myHandler = new Handler();
			
			int timer_ = app.getPlayTimer();
			showTimerText(timer_);
			// removeCallbacks before posting keeps at most one runnable chain ticking, the same
			// pattern the receiver uses for action 21.
			if (timer_>0) {
				myHandler.removeCallbacks(runnable);
				myHandler.postDelayed(runnable, 1000);
			}
		}
	}
	
	@Override  
	public void onDestroy() {  
		// The receiver and handler are null when onCreate took the error branch.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);// 取消注册的BroadcastReceiver  
		}
		// The countdown ends with the screen.
		if (myHandler != null) {
			myHandler.removeCallbacks(runnable);
		}
		super.onDestroy();  
	}  
	
	@Override
	public void onResume() {
		// Reloads the stored record so the labels match the database whenever the screen returns
		// to the foreground.
		loadlistVariableByID(bookPlayVariable[0]);
		if (TextViewTitle != null) {  //界面未初始化时不更新
			setViewStat();
		}
		super.onResume();
	}
	
	/**
	 * Redraws every label from bookPlayVariable and the app state. The listening mode comes from
	 * app.getIsLoadLocalFile(), the file-source wording from download state "12", and play state 1
	 * shows the pause image and starts the cover animation.
	 */
	private void setViewStat() {
		TextViewTitle.setText(bookPlayVariable[6]);
		TextViewPlaytitle.setText("第 " + bookPlayVariable[2] +" 集    " +bookPlayVariable[5]);
		TextViewLastplaydate.setText("上次播放： "+bookPlayVariable[4]);
		if (app.getIsLoadLocalFile()) {
			if (bookPlayVariable[7].equalsIgnoreCase("12")) {
				TextViewfilefrom.setText("播音模式： 下载听（文件来源为本地）");
			} else {
				TextViewfilefrom.setText("播音模式： 下载听（文件来源为网络）");
			}
		} else {
			if (bookPlayVariable[7].equalsIgnoreCase("12")) {
				TextViewfilefrom.setText("播音模式： 在线听（文件来源为本地）");
			} else {
				TextViewfilefrom.setText("播音模式： 在线听（文件来源为网络）");
			}	
		}
		if (app.getPlayStat() == 1) {
			buttonPlay.setBackgroundResource(R.drawable.player_pause);
			PlayImageButton.startAnimation(operatingAnim);
		} else {
			buttonPlay.setBackgroundResource(R.drawable.player_play);
			PlayImageButton.clearAnimation();
		}
	}

	private void PlayAndPause(int param_, int offset_) {
			playMusic(param_, offset_);
	}	

	/**
	 * Builds a three-table join of play record, episode file and book info. Quotes in the id are
	 * doubled so it stays inside the SQL string literal.
	 */
	private void loadlistVariableByID(String infoid_) {
		for(int i=0; i<bookPlayVariable.length; i++) {  //初始化bookPlayVariable
			bookPlayVariable[i] = "";
		}

		String SQLStr_ ;
		if (infoid_!=null&&!infoid_.equalsIgnoreCase("")) {
			SQLStr_ = "select a.bookid, a.bookfileid, a.numberset, a.currentposition, a.adddate, b.title, c.bookname, b.downloadstat, c.indeximage from " + app.BookPlayParamTableName +" a, "+app.BookFileTableName+" b, "
					+app.BookInfoTableName+" c where a.bookid = '"+infoid_.replace("'", "''")+"' and a.bookfileid=b.bookfileid and a.bookid=c.bookid order by a.adddate desc " ;
		} else {
			// With no id, the newest record across all books is taken.
			SQLStr_ = "select a.bookid, a.bookfileid, a.numberset, a.currentposition, a.adddate, b.title, c.bookname, b.downloadstat, c.indeximage from " + app.BookPlayParamTableName +" a, "+app.BookFileTableName+" b, "
					+app.BookInfoTableName+" c where a.bookfileid=b.bookfileid and a.bookid=c.bookid order by a.adddate desc ";	
		}
		
		// Both branches end in a space, so appending here still gives valid SQL; at most one row
		// is returned.
		SQLStr_ = SQLStr_ + "limit 0,1";		
		
		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
		if (myHelper_!=null) {
			Cursor result_=myHelper_.QueryRecord(false, app.BookPlayParamTableName, SQLStr_);

			// When the count is not exactly 1, every slot keeps the "" set at the top of the
			// method.
			if ( result_.getCount() == 1) {                   //进行一次数据预处理，将没有的数据赋值为""，并进行null判断
				result_.moveToFirst();
				// Column indexes 0 to 8 map one to one onto the array slots listed above the
				// field.
				bookPlayVariable[0] = result_.getString(0);
				bookPlayVariable[1] = result_.getString(1);
				bookPlayVariable[2] = result_.getString(2);
				bookPlayVariable[3] = result_.getString(3);
				bookPlayVariable[4] = result_.getString(4);
				bookPlayVariable[5] = result_.getString(5);
				bookPlayVariable[6] = result_.getString(6);
				bookPlayVariable[7] = result_.getString(7);
				bookPlayVariable[8] = result_.getString(8);

				for(int i=0; i<bookPlayVariable.length; i++) {
					if(null==bookPlayVariable[i]) bookPlayVariable[i] = "";
				}
			} 
			result_.close();
		}
		myHelper_.close();  //关闭数据库的连接
	}	
	
	/**
	 * Each call starts the service again with fresh extras. Offset 1 means next episode, -1
	 * previous and 0 current; every button here sends action 1.
	 */
	private void playMusic(int action_, int offset_) {
		Intent ic = new Intent();
		ic.putExtra("action_", action_); //播放动作
		ic.putExtra("offset_", offset_); //1：下一个；-1：上一个
		ic.setClass(this, PlayerService.class);
		startService(ic);
	}
		
	/**
	 * timer_ is read as milliseconds and formatted in GMT so the duration is not shifted by the
	 * local zone. For example, 90000 gives 00:01:30, while 0 or less shows the plain clock string.
	 */
	private void showTimerText(int timer_) {
		if (timer_>0) {
			SimpleDateFormat format_ = new SimpleDateFormat("HH:mm:ss");
			format_.setTimeZone(TimeZone.getTimeZone("GMT+0"));  
			Date date_= new Date();  
			date_.setTime(timer_);  
			TextViewClock.setText(format_.format(date_));	
		} else {
			TextViewClock.setText(getResources().getString(R.string.text_clock));
		}
	}
	
	/**
	 * Progress values are milliseconds, because the service sets the maximum and progress in ms
	 * through actions 3 and 4.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int newProgress;  
		public void onProgressChanged(SeekBar seekBar,  
				int progress, boolean fromUser) {
			// This also fires for setProgress from the service broadcast, so newProgress follows
			// playback when the user is not dragging.
			newProgress = progress;  
			
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat format_ = new SimpleDateFormat("HH:mm:ss");
			format_.setTimeZone(TimeZone.getTimeZone("GMT+0"));  
			Date date_= new Date();  
			date_.setTime(progress);  
			TextView_progress.setText(format_.format(date_));	
			
			// The total length is read from the service's static player on every change, not only
			// when action 3 arrives.
			date_.setTime(PlayerService.mMediaPlayer.getDuration());  
			TextView_progress_all.setText(format_.format(date_));  
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking only on release avoids a seek for every intermediate drag position;
			// newProgress holds the last value reported.
			PlayerService.mMediaPlayer.seekTo(newProgress);  
		}
	}

	class ImgeViewBackListener implements View.OnClickListener{
		public void onClick(View v) {
			BookPlayActivity.this.finish(); //关闭窗口 
		}
	}
	
	class buttonPlayListener implements View.OnClickListener{		
		public void onClick(View v) {
			PlayAndPause( 1, 0);			
		}
	}

	class buttonPreListener implements View.OnClickListener{

		public void onClick(View v) {
			PlayAndPause(1, -1);
		}
	}

	class buttonNextListener implements View.OnClickListener{

		public void onClick(View v) {
			PlayAndPause(1, 1);
		}
	}

	class ClockListener implements View.OnClickListener{
		public void onClick(View v) {
           Intent intent_ = new Intent(BookPlayActivity.this, PlayTimerActivity.class);
		   BookPlayActivity.this.startActivity(intent_);  
		}
	}

	class NumbersetListener implements View.OnClickListener{
		public void onClick(View v) {
			Intent intent_ = new Intent(BookPlayActivity.this, BookInfoActivity.class);
			intent_.putExtra("infoid_", bookPlayVariable[0]);
			intent_.putExtra("index_", 1);
			if (app.getIsLoadLocalFile()) {
				intent_.putExtra("localfile_", 1);   //传入参数，使用本地文件
			}
			BookPlayActivity.this.startActivity(intent_);  
		}
	}
	
	//接收Service发送的广播，更新界面
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {  

		@Override  
		public void onReceive(Context context_, Intent intent_) {  
			// Action codes: 1 play state, 2 episode title, 3 duration in ms, 4 position in ms, 6
			// or 7 toast, 8 last-played text, 9 mode suffix, 21 timer change.
			int action_ = intent_.getExtras().getInt("action_");  
			String msg_ = intent_.getExtras().getString("msg_");  

			if(action_ == 1) {  //播放状态变化
				if (app.getPlayStat() == 1) {
					buttonPlay.setBackgroundResource(R.drawable.player_pause);
					PlayImageButton.startAnimation(operatingAnim);
				} else {
					buttonPlay.setBackgroundResource(R.drawable.player_play);
					PlayImageButton.clearAnimation();
				}	
			} else if(action_ == 2) {  //文件名
				TextViewPlaytitle.setText(msg_);
			} else if(action_ == 3) {  //最大值
				// The maximum must be set before progress values near the end arrive, or
				// setProgress would clamp them.
				musicProgress.setMax(Integer.parseInt(msg_));
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat format_ = new SimpleDateFormat("HH:mm:ss");
				format_.setTimeZone(TimeZone.getTimeZone("GMT+0"));  
				Date date_= new Date();  
				date_.setTime(Integer.parseInt(msg_));  
				TextView_progress_all.setText(format_.format(date_));

			} else if(action_ == 4) { //播放进度
				// setProgress also fires onProgressChanged, which redraws both time labels; the
				// text set below repeats the position label.
				musicProgress.setProgress(Integer.parseInt(msg_));
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat format_ = new SimpleDateFormat("HH:mm:ss");
				format_.setTimeZone(TimeZone.getTimeZone("GMT+0"));  
				Date date_= new Date();  
				date_.setTime(Integer.parseInt(msg_));  
				TextView_progress.setText(format_.format(date_));  		
			} else if(action_ == 6 || action_ == 7) { //提示
				T.showShort(BookPlayActivity.this, msg_);
			} else if(action_ == 8) { //更新最后播放时间
				TextViewLastplaydate.setText("上次播放： "+msg_);				
			} else if(action_ == 9) {  //播音模式
				if (app.getIsLoadLocalFile()) {
					TextViewfilefrom.setText("播音模式： 下载听"+msg_);
				} else {
					TextViewfilefrom.setText("播音模式： 在线听"+msg_);
				}
			} else if(action_ == 21) { //定时播放
				int timer_ = app.getPlayTimer();
				showTimerText(timer_);
				if (timer_>0) {
				myHandler.removeCallbacks(runnable);
				myHandler.postDelayed(runnable, 1000);
				} else {
					myHandler.removeCallbacks(runnable); 
				}				
			}
		}  
	} 
	
	//倒计时动态启动的方法  
	  private Runnable runnable = new Runnable(){

		// Reads the app's timer on every tick instead of counting down locally, so the display
		// follows whatever value the app holds.
		@Override
		public void run() {
			// Reposts itself every second until action 21 arrives with no timer left or the screen
			// is destroyed.
			int timer_ = app.getPlayTimer();
			showTimerText(timer_);	
			myHandler.postDelayed(this, 1000);//1000为时间间隔  
		}  
	};   
}
