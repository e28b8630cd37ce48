/*
 * Holds the process-wide state shared by the app's activities and services: device IDs, screen
 * size, playback and download state, the user's login values, the book now playing, and fixed
 * names for the database, its tables, the web service and the storage folders. When created, it
 * reads the app label from the package manager, builds the storage root from the app's external
 * files directory, and passes that root and its three subfolders to PublicMethod.DirIsExist. Most
 * members are plain getters and setters with no checks, so any caller can replace a value at any
 * time.
 */
package com.tortanor.ting;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tortanor.ting.commom.PublicMethod;

public class MyApplication extends Application {
	private String MyApplicationName = "";
	private String DeviceID = ""; //设备ID
	private String DeviceRegisterID = "";

	private int MyDisplayMetricsHeight = 0;
	private int MyDisplayMetricsWidth = 0;
	
	/**
	 * MainActivity treats a value of 1 as a book playing.
	 */
	private int PlayStat = 0;
	private Boolean IsLoadLocalFile = false;
	private int DownloadStat = 0;
	
	private String PlayBookID = "";
	/**
	 * Starts at -1, unlike the other numeric state, which starts at 0.
	 */
	private int PlayTimer = -1;
	private int userLevel = 0;
	private String userID = "";
	private String passWord = "";
	private String userName = "";
	/**
	 * Nine empty slots by default; the getter returns this same array, so changes made by a caller
	 * through it also change the shared state.
	 */
	private String[] PlayingBookFileInfo = new String[]{"","","","","","","","",""};
	
	public final String apkUrl ="http://app.audiobook.example/";                                                             //apk下载
	public final String audioUrl =".audiobook.example/";   
	public final String webServiceIP ="webservice.audiobook.example";                       //互联网IP
	public final int webServicePort = 80;                                                //服务端口
	public final String webServiceURL = "http://" + webServiceIP + "/";                  //服务地址
	public final String webServiceNS = "Ting.ServiceNS";              //服务空间
	
	public String PlayBookAction = "com.tortanor.ting.service.playbook";
	public String DownLoadAction = "com.tortanor.ting.service.download";
	
	/**
	 * The database name, with the table names below, that MainActivity passes to SQLiteHelper and
	 * uses in its queries.
	 */
	public String MasterDatabaseName = "tingmasterdata";

	public String ParamTableName="cfg_param";                         //参数
	public String HelpTableName="md_help";						         //帮助文本
	public String ADTableName="md_ad";						     //广告
	public String BookInfoTableName="md_bookinfo";						 //书籍信息
	public String BookFileTableName="md_bookfile";						 //书籍文件明细
	public String BookPlayParamTableName="md_bookplayparam";							 //播放书籍的播放参数
	public String BookFootPrintTableName="md_bookfootprint";						//播放历史
	public String SearchHistoryTableName="md_searchhistory";						//搜索历史
	public String SearchHotKeywordsTableName="md_searchhotkeywords";						//热门搜索
	
	
	/**
	 * Stays empty until onCreate fills it; the subfolder names below end in "/" so they can be
	 * appended straight after it.
	 */
	public String MysoftDirectory="";
	public String MysoftBaseDirectory="ting_base_resource/";
	public String MysoftBookDirectory="ting_book_resource/";
	public String MysoftAdDirectory="ting_ad_resource/";
	
	@Override
	public void onCreate() {
		super.onCreate();
		setMyApplicationName(getApplicationName());
		// The device IDs keep their empty defaults here; MainActivity sets the device ID once it
		// starts.
		setDeviceID(DeviceID);
		setDeviceRegisterID(DeviceRegisterID);
		
         //自有存储不需要权限
		MysoftDirectory = getApplicationContext().getExternalFilesDir("/")+ "/";
   
        setMyDisplayMetricsHeight(MyDisplayMetricsHeight);
        setMyDisplayMetricsWidth(MyDisplayMetricsWidth);	
        
        // The root is passed first, then each subfolder under it.
        PublicMethod.DirIsExist(MysoftDirectory);
        PublicMethod.DirIsExist(MysoftDirectory+MysoftBaseDirectory);
        PublicMethod.DirIsExist(MysoftDirectory+MysoftBookDirectory);
        PublicMethod.DirIsExist(MysoftDirectory+MysoftAdDirectory);
	}
	
	public String getMyApplicationName() {
		return MyApplicationName;
	}
	
	public void setMyApplicationName(String value_) {
		MyApplicationName = value_;
	}
	
	public String getDeviceID() {
		return DeviceID;
	}
	
	public void setDeviceID(String value_) {
		DeviceID = value_;
	}
	
	public String getDeviceRegisterID() {
		return DeviceRegisterID;
	}
	
	/**
	 * Unlike the other setters, this one returns the value it stored.
	 */
	public String setDeviceRegisterID(String value_) {
		DeviceRegisterID = value_;
		return value_;
	}
	
	public int getMyDisplayMetricsHeight() {
		return MyDisplayMetricsHeight;
	}
	
	public void setMyDisplayMetricsHeight(int value_) {
		MyDisplayMetricsHeight = value_;
	}
	
	public int getMyDisplayMetricsWidth() {
		return MyDisplayMetricsWidth;
	}
	
	public void setMyDisplayMetricsWidth(int value_) {
		 MyDisplayMetricsWidth =  value_;
	}

    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            // The label is read from the ApplicationInfo of this app's own package, looked up with
            // flags 0.
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
    
    public Boolean getIsLoadLocalFile() {
		return IsLoadLocalFile;
	}

	public void setIsLoadLocalFile(Boolean value_) {
		IsLoadLocalFile = value_;
	}

	public int getPlayStat() {
		return PlayStat;
	}

	public void setPlayStat(int value_) {
		PlayStat = value_;
	}
	
	public int getDownloadStat() {
		return DownloadStat;
	}

	public void setDownloadStat(int value_) {
		DownloadStat = value_;
	}

	public String getPlayBookID() {
		return PlayBookID;
	}

	public void setPlayBookID(String value_) {
		PlayBookID = value_;
	}

	public int getPlayTimer() {
		return PlayTimer;
	}

	public void setPlayTimer(int value_) {
		PlayTimer = value_;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String value_) {
		userID = value_;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String value_) {
		passWord = value_;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value_) {
		userName = value_;
	}
	
	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int value_) {
		userLevel = value_;
	}
	
	public String[] getPlayingBookFileInfo() {
		return PlayingBookFileInfo;
	}

	public void setPlayingBookFileInfo(String[] value_) {
		PlayingBookFileInfo = value_;
	}

}
