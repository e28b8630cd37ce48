/*
 * Plays book files in a started foreground service and reports its state to the rest of the app
 * through broadcasts. Each intent either names a bookfileid or acts on the most recent play
 * record. Play records live in the play-parameter table, and the row with the newest adddate
 * counts as current. Switching files therefore means saving a row first; getPlayListParam then
 * builds its path or URL, and playMusic prepares it. A progress loop in run() broadcasts position
 * every second and applies the play timer, while onCompletion moves to the next numberset of the
 * same book.
 */
package com.tortanor.ting.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The service is its own Runnable for progress threads and its own completion listener.
 */
public class PlayerService extends Service implements Runnable,
		MediaPlayer.OnCompletionListener {
	private MyApplication app;
	private final int timerStep = 1000;
	/**
	 * Static, so a player left by an earlier instance of the service in the same process can still
	 * be found and released in onCreate.
	 */
	public static MediaPlayer mMediaPlayer = null;
	/**
	 * Only ever assigned false here; playMusic passes it to setLooping, so onCompletion fires at
	 * the end of each file.
	 */
	private static boolean isLoop = false;
	/**
	 * Source currently loaded into the player; playMusic compares it with the requested path to
	 * resume instead of preparing again.
	 */
	private String playingURL = "";
	/**
	 * Duration in ms from the last prepare, zero until then; onStartCommand reads it to decide
	 * between resuming and preparing, and run() loops only below it.
	 */
	private int playingLength = 0;
	/**
	 * Cleared on every pause so the progress loop stops at its next check; set again before each
	 * new progress thread.
	 */
	private Boolean handlerIsRunning = false;
	// The progress thread started last; an older one ends at its next turn.
	private Thread progressThread;
	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (MyApplication) getApplication();
		iniParam();
		// A static player outlives the instance that made it, so any leftover one is reset and
		// released before the fresh player is created.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				// The position is read before stop and release, since a released player can no
				// longer report it.
				sendMessage(1,"","");
				int CurrentPosition_ = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				// Only a positive position is saved, onto the newest row, stamped with the current
				// time as formatted here.
				if (CurrentPosition_ > 0) {
					String bookfileid_ = "";
					SQLiteHelper myHelper_ = new SQLiteHelper(this,
							app.MasterDatabaseName, null, 1);
					String SQLStr_ = "select bookfileid from "
							+ app.BookPlayParamTableName
							+ " order by adddate desc limit 0,1";
					Cursor result_ = myHelper_.QueryRecord(false,
							app.BookPlayParamTableName, SQLStr_);
					if (result_.getCount() == 1) {
						result_.moveToFirst();
						bookfileid_ = result_.getString(0);
					}
					result_.close();
					String[] columnStr_ = { "currentposition", "adddate" };
					String[] valuesStr_ = { "", "" };
					valuesStr_[0] = String.valueOf(CurrentPosition_);
					SimpleDateFormat curDate_ = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String s_ = curDate_.format(new Date());
					valuesStr_[1] = s_;
					String whereStr_ = "bookfileid = " + bookfileid_;
					myHelper_.MyReplaceRecord(false, false,
							app.BookPlayParamTableName, columnStr_, valuesStr_,
							whereStr_);
					myHelper_.close();
				}
			} else {
				// A paused or idle player is released too.
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		// 移除通知
		stopForeground(true);
		// 取消播放
		app.setPlayStat(0);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart by the system after it stopped the service brings no intent: one without
		// extras stands for it.
		if (intent == null) {
			intent = new Intent(this, PlayerService.class);
		}
		// The notification is rebuilt on each start; its PendingIntent wraps this same intent, so
		// tapping it delivers the same extras again.
		Notification notification = new Notification(R.drawable.ic_launcher,
				getResources().getString(R.string.app_service_play_describe),
				System.currentTimeMillis());
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		notification.setLatestEventInfo(
				this,
				getResources().getString(R.string.app_name),
				getResources().getString(R.string.app_service_play_describe),
				pintent);

		// 将前台服务与通知关联
		startForeground(1, notification);
		int action_ = intent.getIntExtra("action_", 2);// 1 toggles play/pause,
														// 2 only prepares
		int offset_ = intent.getIntExtra("offset_", 0);// offset number,0 is just
														// play current
		String bookfileid_ = intent.getStringExtra("bookfileid_");
		// A bookfileid extra names a specific file; without one, the request acts on the newest
		// play record.
		if (bookfileid_ != null && !bookfileid_.equalsIgnoreCase("")) {
			// Only an optional minus sign followed by digits goes on, since the id is joined
			// unquoted into the SQL below; anything else returns at once.
			if (!bookfileid_.matches("-?\\d+")) {
				return super.onStartCommand(intent, flags, startId);
			}
			String bookfileidnow_="";
			SQLiteHelper myHelper_ = new SQLiteHelper(this,
					app.MasterDatabaseName, null, 1);
			String SQLStr_ = "";
			Cursor result_;
			//save now play recard
			if (mMediaPlayer.isPlaying()) {
				SQLStr_ = "select bookfileid from "
						+ app.BookPlayParamTableName
						+ " order by adddate desc limit 0,1";
				result_ = myHelper_.QueryRecord(false,
						app.BookPlayParamTableName, SQLStr_);
				if (result_.getCount() == 1) {
					result_.moveToFirst();
					bookfileidnow_ = result_.getString(0);
				}
				result_.close();
				if (bookfileidnow_ != null
						&& !bookfileidnow_.equalsIgnoreCase("")) {
					savePlaylistVariable(
							bookfileidnow_,
							"-1",
							"",
							String.valueOf(mMediaPlayer
									.getCurrentPosition()));
				}
			}
			
			
			String bookid_ = "";
			String numberset_ = "";
			// Starts at "0" when the requested file has no saved play record.
			String currentposition_ = "0";
			int downloadstat_ = 0;
			SQLStr_ = "select currentposition from "
					+ app.BookPlayParamTableName + " where bookfileid = "
					+ bookfileid_;
			result_ = myHelper_
					.QueryRecord(false, app.BookPlayParamTableName, SQLStr_);
			if (result_.getCount() == 1) {
				result_.moveToFirst();
				currentposition_ = result_.getString(0);
			}
			result_.close();
			SQLStr_ = "select bookid, numberset,downloadstat from "
					+ app.BookFileTableName + " where bookfileid = "
					+ bookfileid_;
			result_ = myHelper_.QueryRecord(false, app.BookFileTableName,
					SQLStr_);
			if (result_.getCount() == 1) {
				result_.moveToFirst();
				bookid_ = result_.getString(0);
				numberset_ = result_.getString(1);
				downloadstat_ = result_.getInt(2);
			}
			result_.close();
			myHelper_.close();

			// Goes on only with a network connection or when the file's downloadstat is 12. Saving
			// the row first makes it the newest, which getPlayListParam then reads.
			if (PublicMethod.IsHaveInternet(this) || downloadstat_ == 12) {
				savePlaylistVariable(bookfileid_, bookid_, numberset_,
						currentposition_);

				// Requesting the file that is playing pauses it; any other case goes through
				// playMusic.
				if (bookfileid_.equalsIgnoreCase(bookfileidnow_)) {
					if (mMediaPlayer.isPlaying()) {
						app.setPlayStat(0);
						sendMessage(1,bookid_,bookfileid_);
						mMediaPlayer.pause();
						handlerIsRunning = false;
						
					} else {
						String[] myArray_=getPlayListParam();
						playMusic(1,myArray_);
					}
				} else {
					String[] myArray_=getPlayListParam();
					playMusic(1,myArray_);
				}
				
			}
		}else{
			String[] myArray_=getPlayListParam();
			// An empty path means no usable newest record or no path could be built, and the
			// request is ignored.
			if (!myArray_[1].equalsIgnoreCase("")) {
				if (action_ == 1) {
					String bookid_ = "";
					String bookfileidnow_="";
					int numberset_ = 0;
					String SQLStr_ = "";
					//save now play recard
					if (!app.getIsLoadLocalFile()&&PublicMethod.IsHaveInternet(this)) {
						SQLStr_ = "select bookid, bookfileid, numberset from "
								+ app.BookPlayParamTableName
								+ " order by adddate desc limit 0,1";
					} else {
						SQLStr_ = "select bookid, bookfileid, numberset from "
								+ app.BookPlayParamTableName
								+ " where bookfileid in(select bookfileid from "
								+ app.BookFileTableName + " where downloadstat=12)"
								+ " order by adddate desc limit 0,1";
					}
					SQLiteHelper myHelper_ = new SQLiteHelper(this,
							app.MasterDatabaseName, null, 1);
					Cursor result_ = myHelper_.QueryRecord(false,
							app.BookPlayParamTableName, SQLStr_);
					if (result_.getCount() == 1) {
						result_.moveToFirst();
						bookid_ = result_.getString(0);
						bookfileidnow_= result_.getString(1);
						numberset_ = result_.getInt(2);
					}
					result_.close();
					myHelper_.close();
					// The current position is saved before the record is switched or paused.
					if (mMediaPlayer.isPlaying()&&!bookfileidnow_.equalsIgnoreCase("")) {
						savePlaylistVariable(
								bookfileidnow_,
								"-1",
								"",
								String.valueOf(mMediaPlayer.getCurrentPosition()));
					}
					
					
					// Example: numberset 3 with offset -1 asks for numberset 2. A match is saved
					// with position 0, becomes the newest record and plays from the start; no
					// match broadcasts code 6 with a first- or last-episode notice.
					if (offset_ != 0) {
						String[] newParam_ = getBookfileidByOffset(bookid_,
								numberset_, offset_);
						if (!newParam_[0].equalsIgnoreCase("")) {
							savePlaylistVariable(newParam_[0], bookid_,
									String.valueOf(newParam_[1]), "0");
							myArray_=getPlayListParam();
							playMusic(1,myArray_);
						} else {
							if (offset_ == -1) {
								sendMessage(6,"已经是第一集了！","");
							}
							if (offset_ == 1) {
								sendMessage(6,"已经是最后一集了！","");
							}
						}
					}else{
						// Offset 0 toggles. A playing file pauses; a paused one resumes in place
						// when playingLength shows something was prepared, otherwise playMusic
						// prepares it.
						if (mMediaPlayer.isPlaying()) {
							app.setPlayStat(0);
							sendMessage(1,bookid_,bookfileidnow_);
							mMediaPlayer.pause();
							handlerIsRunning = false;
						}else{
							if (playingLength>0) {
								app.setPlayStat(1);
								app.setPlayBookID(bookid_);
								sendMessage(1,bookid_,bookfileidnow_);
								mMediaPlayer.start();
								handlerIsRunning = true;
								(progressThread = new Thread(this)).start();
							}else{
								playMusic(1,myArray_);
							}
						}
					}
				} else if (action_ == 2) {
					// Action 2 prepares and seeks only while nothing plays, so a running file is
					// never interrupted.
					if (!mMediaPlayer.isPlaying()) {
						playMusic(2,myArray_);
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Resets the playback fields and publishes stat 0; onCreate calls it before the player is
	 * created.
	 */
	private void iniParam() {
		isLoop = false;
		playingURL = "";
		playingLength = 0;
		handlerIsRunning = false;
		app.setPlayStat(0);
	}

	/**
	 * myArray_ comes from getPlayListParam: [0] bookfileid, [1] path or URL, [2] title, [3] saved
	 * position, [5] bookid. Action 1 plays, while action 2 only prepares and seeks.
	 */
	public void playMusic(int action_, String[] myArray_) {
		if (!myArray_[1].equalsIgnoreCase("")) {
			try {
				if (action_ == 1) {
					app.setPlayStat(1);
					app.setPlayBookID(myArray_[5]);
					sendMessage(1,myArray_[5],myArray_[0]);
					 // With an unchanged source the player resumes without reset, keeping its own
					 // position rather than the saved one.
					 if (playingURL.equalsIgnoreCase(myArray_[1])) {
						 mMediaPlayer.start();
						 handlerIsRunning = true;
						 (progressThread = new Thread(this)).start();
					 return; }
				}
				mMediaPlayer.reset();
				playingURL = myArray_[1];
				mMediaPlayer.setDataSource(playingURL);
				// prepare() is synchronous, so the call waits here until the source is ready or
				// throws.
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(isLoop);
				playingLength = mMediaPlayer.getDuration();
				// Example: a saved 125000 against a duration of 120000 starts at 0. A file that
				// onCompletion saved with position equal to its length also restarts from the
				// beginning.
				if (Integer.parseInt(myArray_[3])>= playingLength) {
					myArray_[3]="0";
				}
				// Broadcasts the title (2), duration (3), start position (4), the adddate held in
				// the app's play info (8) and a source label (9).
				sendMessage(2,myArray_[2],"");
				sendMessage(3,String.valueOf(playingLength),"");
				sendMessage(4,myArray_[3],"");
				sendMessage(8,app.getPlayingBookFileInfo()[4],"");
				String isloadlocalfile_ = "0";
				if (playingURL.indexOf("http://") < 0) {
					isloadlocalfile_ = "1";
					sendMessage(9,"（文件来源为本地）","");
				} else {
					sendMessage(9,"（文件来源为网络）","");
				}
				mMediaPlayer.seekTo(Integer.parseInt(myArray_[3]));
				// Only when playing: records a footprint for the book with the current time,
				// starts the player and launches a progress thread that supersedes any older one.
				if (action_ != 2) {
					SimpleDateFormat curDate_ = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String s_ = curDate_.format(new Date());
					saveFootprintByID(myArray_[5], isloadlocalfile_, s_);
					mMediaPlayer.start();
					handlerIsRunning = true;
					(progressThread = new Thread(this)).start();
				}
			} catch (IOException e) {
				// The source could not be opened: nothing plays, and nothing is prepared to resume.
				playingURL = "";
				app.setPlayStat(0);
				sendMessage(1,"","");
			}
		}
	}

	/**
	 * Runs on a separate thread started by playMusic or onStartCommand, reading the shared static
	 * player.
	 */
	@Override
	public void run() {
		// Every 1000 ms the loop broadcasts the duration (3) and the position (4). It ends when
		// the flag is cleared, the player is null, the position reaches playingLength, or a newer
		// progress thread has started.
		int CurrentPosition_ = 0;
		// CurrentPosition_ starts at 0, so with playingLength 0 the loop body never runs.
		while (handlerIsRunning && mMediaPlayer != null
				&& CurrentPosition_ < playingLength && progressThread == Thread.currentThread()) {
			try {
				Thread.sleep(timerStep);
				// A timer of -1 is ignored. Any other value at or below zero pauses playback,
				// saves the position from the play info ([1] bookfileid, [7] bookid, [2]
				// numberset) as a full record and resets the timer to -1.
				int timer_ = app.getPlayTimer();
				if (timer_ != -1) {
					if (timer_ <= 0) {
						if (mMediaPlayer.isPlaying()) {
							app.setPlayTimer(-1);
							app.setPlayStat(0);
							String[] myArray_ = app.getPlayingBookFileInfo();
							savePlaylistVariable(
									myArray_[1],
									myArray_[7],
									myArray_[2],
									String.valueOf(mMediaPlayer
											.getCurrentPosition()));
							sendMessage(1,"","");
							mMediaPlayer.pause();
							handlerIsRunning = false;
						}
					}
				}
				if (mMediaPlayer != null) {
					CurrentPosition_ = mMediaPlayer.getCurrentPosition();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// These broadcasts also go out on the pass that pauses, so listeners get the final
			// position.
			sendMessage(3,String.valueOf(playingLength),"");
			sendMessage(4,String.valueOf(CurrentPosition_),"");
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stat 0 and code 1 go out first, even when a next file is about to start.
		app.setPlayStat(0);
		sendMessage(1,"","");
		String bookfileid1_ = "";
		String bookfileid2_ = "";
		String bookid_ = "";
		String title_ = "";
		int numberset_ = 0;
		SQLiteHelper myHelper_ = new SQLiteHelper(this,
				app.MasterDatabaseName, null, 1);
		String SQLStr_ = "select bookfileid, bookid, numberset from "
				+ app.BookPlayParamTableName
				+ " order by adddate desc limit 0,1";
		Cursor result_ = myHelper_.QueryRecord(false,
				app.BookPlayParamTableName, SQLStr_);
		if (result_.getCount() == 1) {
			result_.moveToFirst();
			bookfileid1_ = result_.getString(0);
			bookid_ = result_.getString(1);
			numberset_ = result_.getInt(2);
			result_.close();
			// The next file is the lowest numberset above the current one in the same book.
			// Offline or in local mode only downloadstat 12 counts, so from 4, with 5 absent
			// locally and 7 present, it moves to 7.
			SQLStr_ = "select bookfileid, title, numberset from "
					+ app.BookFileTableName + " where bookid = '" + bookid_
					+ "' and numberset > " + String.valueOf(numberset_);
			if (app.getIsLoadLocalFile()||!PublicMethod.IsHaveInternet(this)) {
				SQLStr_ += " and downloadstat = 12";
			}
			SQLStr_ += " order by numberset limit 0,1";
			result_ = myHelper_.QueryRecord(false, app.BookFileTableName,
					SQLStr_);
			if (result_.getCount() > 0) {
				result_.moveToFirst();
				bookfileid2_ = result_.getString(0);
				numberset_ = result_.getInt(2);
				title_ = "第 " + String.valueOf(numberset_) + " 集" + "    "
						+ result_.getString(1);
			}
		}
		result_.close();
		myHelper_.close();

		// A next file is saved with position 0, announced with its title (2) and id (5), then
		// played through getPlayListParam.
		if (bookfileid2_ != null && !bookfileid2_.equalsIgnoreCase("")) {
			savePlaylistVariable(bookfileid2_, bookid_,
					String.valueOf(numberset_), "0");
			sendMessage(2,title_,"");
			sendMessage(5,String.valueOf(bookfileid2_),"");
			sendMessage(8,app.getPlayingBookFileInfo()[4],"");
			String[] myArray_ = getPlayListParam();
			if (!myArray_[1].equalsIgnoreCase("")) {
				playMusic(1,myArray_);
			}
		} else {
			// With no next file, the last record keeps a position equal to playingLength;
			// playMusic later treats that as finished and starts at 0.
			savePlaylistVariable(bookfileid1_, "-1", "",
					String.valueOf(playingLength));
		}
	}

	/**
	 * Returns {bookfileid, numberset}, or two empty strings when bookid is empty, numberset is 0
	 * or less, or the query yields other than exactly one row.
	 */
	private String[] getBookfileidByOffset(String bookid_, int numberset_,
			int offset_) {
		String[] myArray_ = { "", "" };
		if (!bookid_.equalsIgnoreCase("") && numberset_ > 0) {
			String temp_ = String.valueOf(numberset_ + offset_);
			String SQLStr_ = "";
			if (!app.getIsLoadLocalFile()&&PublicMethod.IsHaveInternet(this)) {
				SQLStr_ = "select bookfileid, numberset from "
						+ app.BookFileTableName + " where bookid = '" + bookid_
						+ "'"+ " and numberset = " + temp_;
			} else {
				SQLStr_ = "select bookfileid, numberset from "
						+ app.BookFileTableName
						+ " where downloadstat=12 and bookid = '" + bookid_
						+ "'";
				// Offline picks the nearest downloadstat-12 file in the offset's direction:
				// numberset 5 with local files 4 and 8 gives 8 for offset 1 and 4 for offset -1.
				if (offset_ > 0) {
					SQLStr_ += " and numberset >= " + temp_
							+ " order by numberset limit 0,1";
				} else {
					SQLStr_ += " and numberset <= " + temp_
							+ " order by numberset desc limit 0,1";
				}
			}
			SQLiteHelper myHelper_ = new SQLiteHelper(this,
					app.MasterDatabaseName, null, 1);
			Cursor result_ = myHelper_.QueryRecord(false,
					app.BookFileTableName, SQLStr_);
			if (result_.getCount() == 1) {
				result_.moveToFirst();
				myArray_[0] = result_.getString(0);
				myArray_[1] = result_.getString(1);
			}
			result_.close();
			myHelper_.close();
		}
		return myArray_;
	}

	/**
	 * Does nothing for an empty bookfileid. Bookid "-1" updates only position and adddate on an
	 * existing row; otherwise bookid, numberset and position must all be non-empty, and a full row
	 * stamped now becomes the newest record.
	 */
	private void savePlaylistVariable(String bookfileid_, String bookid_,
			String numberset_, String currentPosition_) {
		if (!bookfileid_.equalsIgnoreCase("")) {
			if (bookid_.equalsIgnoreCase("-1")
					&& !currentPosition_.equalsIgnoreCase("")) {
				String[] columnStr_ = { "currentposition", "adddate" };
				String[] valuesStr_ = { "", "" };
				valuesStr_[0] = currentPosition_;
				SimpleDateFormat curDate_ = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String s_ = PublicMethod.getDiffDateStr(
						curDate_.format(new Date()), 2, 2, 6);
				valuesStr_[1] = s_;
				String whereStr_ = "bookfileid = " + bookfileid_;
				SQLiteHelper myHelper_ = new SQLiteHelper(this,
						app.MasterDatabaseName, null, 1);
				myHelper_.MyReplaceRecord(false, false,
						app.BookPlayParamTableName, columnStr_, valuesStr_,
						whereStr_);
				myHelper_.close();
			} else {
				if (!bookid_.equalsIgnoreCase("")
						&& !numberset_.equalsIgnoreCase("")
						&& !currentPosition_.equalsIgnoreCase("")) {
					String[] columnStr_ = { "bookfileid", "bookid",
							"numberset", "currentposition", "adddate",
							"isLoadlocalfile" };
					String[] valuesStr_ = { "", "", "", "", "", "" };
					valuesStr_[0] = bookfileid_;
					valuesStr_[1] = bookid_;
					valuesStr_[2] = numberset_;
					valuesStr_[3] = currentPosition_;
					SimpleDateFormat curDate_ = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String s_ = curDate_.format(new Date());
					valuesStr_[4] = s_;
					// Stores the app's current mode, which getPlayListParam reads back into play
					// info slot 6.
					if (app.getIsLoadLocalFile()) {
						valuesStr_[5] = "1";
					} else {
						valuesStr_[5] = "0";
					}
					String whereStr_ = "bookfileid = " + bookfileid_;
					SQLiteHelper myHelper_ = new SQLiteHelper(this,
							app.MasterDatabaseName, null, 1);
					myHelper_.MyReplaceRecord(false, true,
							app.BookPlayParamTableName, columnStr_, valuesStr_,
							whereStr_);
					myHelper_.close();
				}
			}
		}
	}

	/**
	 * Clears the app's play info first, so it stays empty whenever no path results. The default
	 * array has "-1" as id and "0" as position.
	 */
	private String[] getPlayListParam() {
		String[] PlayingBookFileInfo_ = { "", "", "", "", "", "", "", "", "" };
		app.setPlayingBookFileInfo(PlayingBookFileInfo_);
		String[] myArray_ = { "-1", "", "", "0", "", "" };
		String SQLStr_ = "";
		if (!app.getIsLoadLocalFile()&&PublicMethod.IsHaveInternet(this)) {
			SQLStr_ = "select bookfileid, currentposition, adddate, isLoadlocalfile from "
					+ app.BookPlayParamTableName
					+ " order by adddate desc limit 0,1";
		} else {
			SQLStr_ = "select bookfileid, currentposition, adddate, isLoadlocalfile from "
					+ app.BookPlayParamTableName
					+ " where bookfileid in(select bookfileid from "
					+ app.BookFileTableName	+ " where downloadstat=12)"
					+ " order by adddate desc limit 0,1";
		}
		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName,
				null, 1);
		Cursor result_ = myHelper_.QueryRecord(false,
				app.BookPlayParamTableName, SQLStr_);
		if (result_.getCount() == 1) {
			result_.moveToFirst();
			String bookfileid_=result_.getString(0);
			String currentposition_ = result_.getString(1);
			String adddate_ = result_.getString(2);
			String isLoadlocalfile_ = result_.getString(3);
			result_.close();
			if (!bookfileid_.equalsIgnoreCase("")) {
				SQLStr_ = "select a.bookfileid, a.bookid, a.filepath, a.filename, a.numberset, a.title, b.bookname, a.downloadstat, b.indeximage from "
						+ app.BookFileTableName
						+ " a, "
						+ app.BookInfoTableName
						+ " b "
						+ " where a.bookid = b.bookid and a.bookfileid = "
						+ bookfileid_;
				result_ = myHelper_.QueryRecord(false,
						app.BookFileTableName, SQLStr_);
				if (result_.getCount() > 0) {
					result_.moveToFirst();
					// A path needs both bookid and filename; otherwise the default array is
					// returned.
					if (result_.getString(1) != null
							&& !result_.getString(1).equalsIgnoreCase("")
							&& (result_.getString(3) != null && !result_
									.getString(3).equalsIgnoreCase(""))) {
						// At downloadstat 12 a local path is built under the app directories. If
						// that file is missing, a network URL is built from filepath instead, the
						// download columns are zeroed and code 31 carries the bookid.
						if (result_.getString(7) != null
								&& result_.getInt(7) == 12) {
							myArray_[1] = app.MysoftDirectory
									+ app.MysoftBookDirectory
									+ result_.getString(1) + "/"
									+ result_.getString(3);
							File file_ = new File(myArray_[1]);
							if (!file_.exists()) {
								// 本地文件丢失，改用网络地址
								myArray_[1] = "http://"
										+ result_.getString(2)
										+ ".media-host.example/"
										+ result_.getString(1) + "/"
										+ result_.getString(3);
								// 更新下载状态
								String[] columnStr_ = { "downloadstat",
										"downloadsize", "restsize",
										"downloaddate" };
								String[] valuesStr_ = { "0", "0", "0", "" };
								String whereStr_ = "bookfileid = "
										+ bookfileid_;
								myHelper_.MyReplaceRecord(false, false,
										app.BookFileTableName, columnStr_,
										valuesStr_, whereStr_);
								sendMessage(31,"",result_.getString(1));
							}
						} else if (result_.getString(2) != null
								&& !result_.getString(2).equalsIgnoreCase("")) {
							myArray_[1] = "http://"
									+ result_.getString(2)
									+ ".media-host.example/"
									+ result_.getString(1) + "/"
									+ result_.getString(3);
						}
						// 找到路径的情况下
						if (!myArray_[1].equalsIgnoreCase("")) {
							myArray_[0] = result_.getString(0);
							myArray_[2] = "第" + result_.getString(4) + "集 "
									+ result_.getString(5);
							myArray_[3] = currentposition_;
							myArray_[4] = result_.getString(6);
							myArray_[5] = result_.getString(1);
							PlayingBookFileInfo_[0] = myArray_[1];
							PlayingBookFileInfo_[1] = result_.getString(0);
							PlayingBookFileInfo_[2] = result_.getString(4);
							PlayingBookFileInfo_[3] = currentposition_;
							PlayingBookFileInfo_[4] = adddate_;
							PlayingBookFileInfo_[5] = result_.getString(7);
							PlayingBookFileInfo_[6] = isLoadlocalfile_;
							PlayingBookFileInfo_[7] = result_.getString(1);
							PlayingBookFileInfo_[8] = result_.getString(8);
							app.setPlayingBookFileInfo(PlayingBookFileInfo_);
						}
					}
				}
			}
		}
		result_.close();
		myHelper_.close();
		return myArray_;
	}

	/**
	 * Keeps one footprint row per bookid; all three values must be non-empty or nothing is
	 * written.
	 */
	private void saveFootprintByID(String infoid_, String isloadlocalfile_,
			String adddate_) {
		if (!infoid_.equalsIgnoreCase("")
				&& !isloadlocalfile_.equalsIgnoreCase("")
				&& !adddate_.equalsIgnoreCase("")) {
			String[] columnStr1_ = { "bookid", "isloadlocalfile", "adddate" };
			String[] valuesStr1_ = { infoid_, isloadlocalfile_, adddate_ };
			String whereStr_ = "bookid = '" + infoid_ + "'";
			SQLiteHelper myHelper_ = new SQLiteHelper(this,
					app.MasterDatabaseName, null, 1);
			myHelper_.MyReplaceRecord(false, true, app.BookFootPrintTableName,
					columnStr1_, valuesStr1_, whereStr_);
			myHelper_.close();
		}

	}

	/**
	 * Every state change leaves as a broadcast on app.PlayBookAction carrying an int code and two
	 * strings.
	 */
	private void sendMessage(int action_,String msg_,String bookfileid_) {
		Intent intent_ = new Intent();
		intent_.setAction(app.PlayBookAction);
		intent_.putExtra("action_", action_);
		intent_.putExtra("msg_", msg_);
		intent_.putExtra("bookfileid_", bookfileid_);
		sendBroadcast(intent_);
	}
}
