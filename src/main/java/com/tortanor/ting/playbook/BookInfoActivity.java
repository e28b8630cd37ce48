/*
 * Shows one book's screen, with an introduction tab, a chapter-list tab and a round cover icon for
 * the book now playing, which spins while playback runs. onCreate reads the book id from the
 * intent and loads that book's newest play row into the static lastPlayVariable. It then sets the
 * public static IsLoadLocalFile and IsFreshData flags. If the application holds no playing book,
 * the newest play row in the database fills it in. A broadcast receiver registered in onCreate and
 * removed in onDestroy redraws the icon and starts or stops its spin.
 */
package com.tortanor.ting.playbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.TabFragmentHost;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;

public class BookInfoActivity extends FragmentActivity {
	public static String InfoID = "";
	public static Boolean IsFreshData = true;//是否刷新数据，当用户打开已听过的书时，不需要重新刷新
	public static Boolean IsLoadLocalFile=false;//是否加载本地播放列表
	/**
	 * Every slot is reset to "" before each lookup, and null columns become "", so callers can use
	 * equalsIgnoreCase on any entry without a null check; index 6 holds "1" when the last play
	 * used local files.
	 */
	public static String[] lastPlayVariable = {"","","","","","",""};//上次播放参数:bookid;bookfileid;numberset;currentposition;adddate;downloadstat;IsLoadLocalFile
	private MyApplication app;
	private TextView TextViewTitle;
	private ImageView ImgeViewBack;
	//播放图标
	private ImageView ImgeViewMagnifier;
	private Animation operatingAnim;//播放动画
	public static TabFragmentHost mTabHost = null;
	private String[] MenuTag = { "menu1", "menu2"};
	private Integer[] ImgTab = { R.layout.menu_playbook_briefintroduction_text, R.layout.menu_playbook_chapterlist_text};
	private Class[] ClassMenu = {
			BriefintroductionFragment.class,//简介
			ChapterListFragment.class};
	private Integer[] StyleMenu = { R.color.menu_2_selected_backcolor,
			R.color.menu_2_selected_backcolor };
	/**
	 * Static, so it outlives this activity instance. It is compared with InfoID on the next
	 * opening to decide whether the tabs must reload.
	 */
	private static String LastInfoID = "";//上次加载BOOKID
	
	private UpdateUIBroadcastReceiver broadcastReceiver;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_bookinfo);  
        
  		getWindow().addFlags(
  				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
  		app = (MyApplication) getApplication();
  		//获取当前打开哪个页面
  		Intent intent = getIntent();
		int index = intent.getIntExtra("index_", 0);
		InfoID = intent.getStringExtra("infoid_");
		// A missing or empty id falls back to "1", so the lookup below always runs with a
		// non-empty id.
		if (InfoID==null||InfoID.equalsIgnoreCase(""))
			InfoID = "1";
		//获取图书播放表最后一次播放参数
        loadlastPlayVariableByID(InfoID);
  		//判断是从【已下载】【已播放】点击【播放】红色标志进入图书
  		if (intent.getIntExtra("localfile_", 0)==1){//播放本地图书
  			IsLoadLocalFile = true;
  			IsFreshData = true;
  		}else{//不设定直接打开
  			// Without the localfile_ flag, local mode follows the stored isLoadlocalfile column;
  			// with no play row the slot is "" and local mode is off.
  			if (lastPlayVariable[6].equalsIgnoreCase("1"))
  				IsLoadLocalFile = true;
  			else
  	  			IsLoadLocalFile = false;
  			//是否刷新数据
  			if (InfoID.equalsIgnoreCase(LastInfoID))
  				IsFreshData = false;//本次ID与上次ID一致，不刷新
  			else
  				IsFreshData = true;
  		}
  		//返回
  		ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);
  		ImgeViewBack.setOnClickListener(new ImgeViewBackListener());
		//播放图标
		ImgeViewMagnifier = (ImageView) findViewById(R.id.ImgeViewMagnifier);
		//播放转动画
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		//获取图标
		String[] myArray =app.getPlayingBookFileInfo();//正在播放的图书、章节信息
		// Index 7 is the bookid and index 8 the cover image name; an empty bookid means the
		// application knows of no playing book.
		if (myArray[7].equalsIgnoreCase("")){//无上次播放时，找图书播放表中最后播放参数
			String[] playingBookFileInfo = { "", "", "", "", "", "", "", "","" };
			//根据是否接入网络与是否只播放本地
			String sqlStr="";
			// With a network and no local-only mode, the newest play row of any book is taken;
			// otherwise only rows whose file has downloadstat 12 count.
			if (!app.getIsLoadLocalFile() && PublicMethod.IsHaveInternet(this))//有网络且不限定播放本地文件
				sqlStr="select a.bookid, b.indeximage from "+app.BookPlayParamTableName+" a, "+
				app.BookInfoTableName+" b  where a.bookid=b.bookid order by a.adddate desc limit 0,1";
			else //仅播放本地文件
				sqlStr="select a.bookid, b.indeximage from "+app.BookPlayParamTableName+" a, "+
				app.BookInfoTableName+" b  where a.bookid=b.bookid and a.bookfileid in(select bookfileid from "
								+app.BookFileTableName+" where downloadstat=12) order by a.adddate desc limit 0,1";
			SQLiteHelper helper = new SQLiteHelper(this, app.MasterDatabaseName,null, 1);
			Cursor result = helper.QueryRecord(false, app.BookPlayParamTableName,sqlStr);
			// With no match, the all-empty array is still stored in the application, so later
			// checks of index 7 keep seeing "".
			if (result.getCount()==1) {
				result.moveToFirst();
				playingBookFileInfo[7] = result.getString(0);//bookid
				// A book without a cover image has a null indeximage: it becomes "".
				playingBookFileInfo[8] = result.isNull(1) ? "" : result.getString(1);//indeximage
				// The local array is also filled so the icon drawn below shows the book just
				// found.
				myArray[7] = result.getString(0);//bookid
				myArray[8] = playingBookFileInfo[8];//indeximage	
				
			}
			result.close();
			helper.close();
			//赋值
			app.setPlayingBookFileInfo(playingBookFileInfo);
		}
		
		Bitmap bitmap=null;
		// The cover file is read only when both the id and the image name are known; if either is
		// empty or loading gives null, the bundled book drawable is used.
		if (!myArray[7].equalsIgnoreCase("")&&!myArray[8].equalsIgnoreCase(""))
			bitmap = PublicMethod.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,myArray[7]+"/",myArray[8]);
		if(bitmap==null)bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.book);
		//correct a Bitmap into a round picture
		bitmap = PublicMethod.makeRoundCorner(bitmap);
		ImgeViewMagnifier.setImageBitmap(bitmap);
		
		if (app.getPlayStat()==1){//图片是否转动，0停止，1转动
			ImgeViewMagnifier.startAnimation(operatingAnim);
		}
	    ImgeViewMagnifier.setOnClickListener(new ImgeViewMagnifierListener());
  		
  		TextViewTitle = (TextView) findViewById(R.id.TextViewTitle);
  		TextViewTitle.setOnClickListener(new ImgeViewBackListener());
  		
  		setupView();
  		initValue();
        //切换到指定标签页
  		if (index==1){
  			// Only index 1 opens the chapter list; any other value keeps the first tab and records
  			// this id as LastInfoID.
  			mTabHost.setCurrentTab(index);
  		}else{
  			LastInfoID = InfoID;
  		}
  		
  		//注册广播
  		IntentFilter filter = new IntentFilter();
  		filter.addAction(app.PlayBookAction);
  		broadcastReceiver = new UpdateUIBroadcastReceiver();
  		// The receiver is registered after the icon view and animation exist, because onReceive
  		// uses both.
  		registerReceiver(broadcastReceiver, filter);
    } 

    /**
     * Unregistering here pairs with the registration at the end of onCreate; the receiver stays
     * active for the activity's whole lifetime.
     */
    @Override  
    public void onDestroy() {  
        //销毁在onCreate()中注册的广播接收器  
        unregisterReceiver(broadcastReceiver);  
        super.onDestroy();  
    }
    
    private void setupView() {
        // mTabHost is static, so it is reachable from outside this activity; setup must run before
        // InitTabView adds tabs, which is why setupView comes before initValue.
        mTabHost = (TabFragmentHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(),
				android.R.id.tabcontent);
	}
    private void initValue() {
		InitTabView();
	}

	private void InitTabView() {
		Bundle bundle = new Bundle();
		// MenuTag, ImgTab, ClassMenu and StyleMenu are parallel arrays read at the same index, so
		// they must keep the same length; every tab gets the same empty Bundle.
		for (int i = 0; i < MenuTag.length; i++) {
			View indicator = getIndicatorView(i);
			mTabHost.addTab(
					mTabHost.newTabSpec(MenuTag[i]).setIndicator(indicator),
					ClassMenu[i], bundle);
		}
		mTabHost.getTabWidget().setDividerDrawable(R.color.menu_2_backcolor);
	}
	
	private View getIndicatorView(int i) {
		// Each indicator is inflated from its tab's own layout, and its layout_back container
		// takes the matching background color.
		View v = getLayoutInflater().inflate(ImgTab[i],
				null);
		LinearLayout tv_lay = (LinearLayout) v.findViewById(R.id.layout_back);
		tv_lay.setBackgroundResource(StyleMenu[i]);
		return v;
	}
	
	/**
	 * load PlaylistVariable in playlist database：
	 * 读取最后一次播放参数
	 * @return 最后播放的bookid
	 */
	private String loadLastPlaylistVariable(){
		//the variable to return
		String id="";
		// 创建和打开数据库
		SQLiteHelper helper = new SQLiteHelper(this, app.MasterDatabaseName,null, 1);
		// Returns the bookid of the newest play row of any book, or "" when the table is empty.
		String sqlStr="select bookid from "+app.BookPlayParamTableName+" order by adddate desc limit 0,1";
		Cursor result = helper.QueryRecord(false, app.BookPlayParamTableName,sqlStr);
		if (result.getCount()==1) {//存在
			result.moveToFirst();
			id =result.getString(0);
		}
		result.close();
		helper.close();
		return  id; 
	}
    /**
     * 读取指定图书的最后一次播放参数
     * @param infoid
     */
    private void loadlastPlayVariableByID(String infoid){
    	// An empty id leaves the array as it was, holding the previous book's values.
    	if (!infoid.equalsIgnoreCase("")){
    		for (int i=0;i<lastPlayVariable.length;i++)
    			lastPlayVariable[i]="";
    		SQLiteHelper helper = new SQLiteHelper(this, app.MasterDatabaseName,null, 1);
			// The inner join drops play rows whose bookfileid has no row in the file table. Single
			// quotes in the id are doubled, so the id stays a single SQL string literal.
			String sqlStr="select a.bookid, a.bookfileid, a.numberset, a.currentposition, a.adddate, b.downloadstat, a.isLoadlocalfile from "+app.BookPlayParamTableName+" a, "+
			app.BookFileTableName+" b  where a.bookfileid=b.bookfileid and a.bookid = '"+
			infoid.replace("'", "''")+"' order by a.adddate desc limit 0,1";
			Cursor result = helper.QueryRecord(false, app.BookPlayParamTableName,sqlStr);
			if (result.getCount()==1) {
				result.moveToFirst();
				lastPlayVariable[0] = result.getString(0);
				lastPlayVariable[1] = result.getString(1);
				lastPlayVariable[2] = result.getString(2);
				lastPlayVariable[3] = result.getString(3);
				lastPlayVariable[4] = result.getString(4);
				lastPlayVariable[5] = result.getString(5);
				lastPlayVariable[6] = result.getString(6);
				// Null columns, such as an unset position, become "" to keep the equalsIgnoreCase
				// checks in onCreate from throwing.
				for (int i=0;i<lastPlayVariable.length;i++){
					if (lastPlayVariable[i]==null)
						lastPlayVariable[i]="";
				}
			}
    		result.close();
    		helper.close();
    	}
    }
    
    /**
  	 * 继承BroadcastReceiver的内部类，用于接受广播
  	 * 更新UI的方法
  	 *
  	 */
  	private class UpdateUIBroadcastReceiver extends BroadcastReceiver{ 		
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			// Only action 1 is handled; a missing extra reads as 0 and does nothing.
 			int action = intent.getExtras().getInt("action_");
 			if (action==1){
 				//图标刷新,动画Start（如果播放、图片转动，如果暂停、图片停止）
 	    		String[] myArray =app.getPlayingBookFileInfo();//正在播放的图书、章节信息
 	    		//设置图标
 	    		Bitmap bitmap=null;
 	    		if (!myArray[7].equalsIgnoreCase("")&&!myArray[8].equalsIgnoreCase(""))
 	    			bitmap = PublicMethod.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,myArray[7]+"/",myArray[8]);
		 		if(bitmap==null)bitmap = BitmapFactory.decodeResource(BookInfoActivity.this.getResources(), R.drawable.book);
		 		//correct a Bitmap into a round picture
		 		bitmap = PublicMethod.makeRoundCorner(bitmap);
	 			ImgeViewMagnifier.setImageBitmap(bitmap);
 	    		// A playing state restarts the spin, and any other state stops it, so the icon
 	    		// follows both play and pause.
 	    		if (app.getPlayStat()==1){//图片是否转动，0停止，1转动
 					ImgeViewMagnifier.startAnimation(operatingAnim);
 				}else{
 	    			ImgeViewMagnifier.clearAnimation();
 				}
 			}
 		}
  	}
  	
	/**
	 * Opens the player with action_ 2 only when a playing book id exists, then closes this screen;
	 * otherwise it shows a short never-played message.
	 */
	class ImgeViewMagnifierListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			//判断播放图标是否为空，如果是空提示，否则进入播放界面
			if (!app.getPlayingBookFileInfo()[7].equalsIgnoreCase("")){
				Intent intent = new Intent(BookInfoActivity.this, BookPlayActivity.class);
				intent.putExtra("action_", 2);//传入参数
				startActivity(intent);   
				//关闭BookInfoActivity页面
				BookInfoActivity.this.finish();
			}else{
				T.showShort(BookInfoActivity.this, getString(R.string.error_msg_neverplay));
			}
		}
	}
	
	/**
	 * Also set on the title text, so tapping the title closes the screen like the back icon.
	 */
	class ImgeViewBackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
}
