/*
 * Shows one book's details in a list header, with a list of recommended books below it, inside a
 * tab of BookInfoActivity. onCreateView builds the list and its header and footer, then either
 * starts a background load or redraws from data left by an earlier load, depending on
 * BookInfoActivity.IsFreshData. The worker thread runs getAdapterData, which reads a SOAP web
 * service when online (caching the book row into SQLite) or the local table when offline. It fills
 * myArray, the cover bitmap, the adapter and the errorCode/errorMSG pair. An empty message to
 * MyHandler then lets the main thread show either the error or the data.
 */
package com.tortanor.ting.playbook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class BriefintroductionFragment extends Fragment {
	private MyApplication app;
	private Context myContext;
	private View myView;
	private View HeaderView;
	private LoadingOnlyAnimation dialog;
	/**
	 * Static, so it outlives this fragment instance and is shared with any other instance;
	 * showMainData reuses it when IsFreshData is false.
	 */
	private static SimpleAdapter myAdapter;
	private ListView myListView;
	private MyHandler myHandler;
	private TextView TextViewTitle;
	private LinearLayout LL_BookInfo;
	private RelativeLayout RL_BookInfo_Img;
	private TextView BookInfo_LRJJ,TextView_Tuijian;
	private TextView BookInfo_Title;
	private TextView BookInfo_classname;
	private TextView BookInfo_cnt;
	private TextView BookInfo_author;
	private TextView BookInfo_xingji;
	private TextView BookInfo_publish;
	private TextView BookInfo_hit;
	private TextView BookInfo_adddate;
	private TextView BookInfo_briefintroduction;
	private ImageView BookInfo_Img,BookInfo_ImgStat;
	/**
	 * Static like myArray, so a redraw without a new load shows the cover from the last load.
	 */
	private static Bitmap BookInfo_bitmap=null;//书的图片
	/**
	 * Book row in the column order of the offline query and saveBookInfoData: 0 bookid, 1
	 * bookname, 2 stat, 4 classname, 5 cnt, 6 author, 7 xingji, 9 publishname, 10 hit, 11 adddate,
	 * 12 briefintroduction, 13 filepath, 14 indeximage.
	 */
	private static String[] myArray;	
	private ImageView BookInfo_play;
	/**
	 * A ResultCode_ of "0" means success; any other code leaves ResultMSG_ as the message to show.
	 */
	private String ResultCode_,ResultMSG_;//WEB服务返回结果码、描述信息
	/**
	 * Non-zero makes MyHandler open ErrorActivity; zero with a message only shows a toast.
	 */
	private int errorCode;//错误代码
	/**
	 * Empty means the load succeeded; every load resets it.
	 */
	private String errorMSG;//错误消息
	/**
	 * Values per recommended book, matching both the 10 offline query columns and the flat online
	 * tjlist.
	 */
	private int tjbooklistCol = 10;	
	/**
	 * Decides whether the list gets setAdapter or notifyDataSetChanged, and whether getAdapterData
	 * builds a new SimpleAdapter.
	 */
	private Boolean isFirstLoadData=true;
	
	//ListView的数据绑定
	String[] mFrom = new String[] {"title","hit","adddate","briefintroduction","indeximage","numbersetcnt","bookstat"
			}; 
	/**
	 * Pairs by position with mFrom, so title goes to tuijian_Title and indeximage to tuijian_Img.
	 * The "id" key in each row is not displayed but is read by the click listener.
	 */
	int[] mTo = new int[] {R.id.tuijian_Title,R.id.tuijian_hit,R.id.tuijian_adddate,R.id.tuijian_briefintroduction,
			R.id.tuijian_Img,R.id.tuijian_NumbersetCNT,R.id.tuijian_Stat
	};
	/**
	 * The adapter wraps this same list, so notifyDataSetChanged shows rows appended to it.
	 */
	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	/**
	 * Scratch map; a fresh one is made for each recommended book.
	 */
	Map<String, Object> mMap = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		myContext = getActivity();
		//载入XML文件
		myView = inflater.inflate(R.layout.fragment_briefintroduction, null);	
		app = (MyApplication)getActivity().getApplication();
		myListView = (ListView) myView.findViewById(R.id.listviewmain);
		//获取headerView // get head view
		HeaderView = getActivity().getLayoutInflater().inflate(
				R.layout.listview_briefintroduction_header, null);
		// The header is not selectable. List positions now include it, which is why the click
		// listener asks the list for its item instead of indexing mList.
		myListView.addHeaderView(HeaderView, null, false);
		//底部留白符
		myListView.addFooterView(getActivity().getLayoutInflater().inflate(
				R.layout.listview_briefintroduction_footer, null),null,false);		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition accounts for the header, so position 1 yields the first row's
				// map. The cast holds because getAdapterData builds HashMaps.
				HashMap<String,Object> map = (HashMap<String, Object>)parent.getItemAtPosition(position);   
				Intent intent_=new Intent(myContext,BookInfoActivity.class);
				// "id" carries the bookid column of the recommendation row.
				intent_.putExtra("infoid_", String.valueOf(map.get("id")));
				startActivity(intent_);
				// Finishing this activity makes the new detail screen replace it.
				getActivity().finish();
			}
		});
		//控件绑定
		initControl();
		//获取数据
		if(BookInfoActivity.IsFreshData){
			// While myArray is null, showMainData draws nothing.
			myArray = null;
			getMainData();
		}else{
			// No new load: redraws from the static myArray, cover and adapter.
			showMainData();
		}
		return myView;
	}
	
	/**
	 * Shows a loading dialog that can't be dismissed by touching outside it, then loads on a new
	 * thread.
	 */
	private void getMainData(){
		//加载数据等待框
		if (dialog == null) {
			dialog = new LoadingOnlyAnimation(myContext,false);
			dialog.setCanceledOnTouchOutside(false);
		}
		if (false == dialog.isShowing()) {
			dialog.show();
		}			
		//初始化子线程
		myHandler = new MyHandler();
		// myHandler is assigned just above because run sends its message to that field. It is
		// created on the calling thread, the main thread in onCreateView.
		MyThread thread = new MyThread();
		new Thread(thread).start();
	}
	
	class MyThread implements Runnable {
		public void run() {
			try {					
				//载入数据
				getAdapterData(BookInfoActivity.InfoID);
				// The sleep is the only call here that throws InterruptedException, which lets the
				// catch below compile.
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 通知消息处理器结束对话框的显示
			Message msg = new Message();
			// The message carries nothing; the handler reads errorCode, errorMSG and the static
			// data written by the thread.
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Only the no-argument constructor is used here, which binds the handler to the main looper.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}
		public MyHandler(Looper L) {
			super(L);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The screen was left while loading: the fragment has no activity any more.
			if (!isAdded()) {
				return;
			}
			//填充数据和事件绑定
			// 判断错误消息是否为空
			if (!errorMSG.equalsIgnoreCase("")) {
				// 结束对话框
				if(dialog != null)
					dialog.dismiss();
				// 判断错误消息错误代码
				if (errorCode != 0) {
					// 转到ErrorActivity.class
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					// 错误消息传到errorActivity显示
					intent_.putExtra("msg_", errorMSG);
					// errorCode 1 comes from a null web service response or a book with no local
					// row. A server result code other than "0" leaves errorCode at 0, so that case
					// only shows a toast.
					startActivity(intent_);
					getActivity().finish(); // 结束当前的activity	
				} else {
					//显示提示信息
					T.showShort(myContext, errorMSG);						
				}
			} else {
				//显示数据
				showMainData();
				// The dialog closes only after the views are filled.
				if(dialog != null)
					dialog.dismiss();
			}
		}

	}
	
	/**
	 * Fills the header from myArray. If no book row was loaded, the header keeps the hidden or
	 * blank state set by initControl.
	 */
	private void showMainData(){
		if((myArray!=null)&&(myArray.length>0)){			
			RL_BookInfo_Img.setVisibility(View.VISIBLE);
	        BookInfo_LRJJ.setText("内容简介");
	        TextView_Tuijian.setText("精彩推荐");
	        TextViewTitle.setText(myArray[1]);
			BookInfo_Title.setText(myArray[1]);
			BookInfo_classname.setText("类别："+myArray[4]);
			BookInfo_cnt.setText("集数："+myArray[5]);
			BookInfo_author.setText("作者："+myArray[6]);
			BookInfo_xingji.setText("星级："+myArray[7]);
			BookInfo_publish.setText("发布："+myArray[9]);
			BookInfo_hit.setText("播放："+myArray[10]+"次");
			BookInfo_adddate.setText("更新："+myArray[11]);
			BookInfo_briefintroduction.setText(myArray[12]);
			// A stat value of exactly "2" shows the status icon; any other value hides it.
			if(myArray[2].equalsIgnoreCase("2")){
				BookInfo_ImgStat.setVisibility(View.VISIBLE);
			}else{
				BookInfo_ImgStat.setVisibility(View.GONE);
			}
			//设置封面
			BookInfo_Img = (ImageView) myView.findViewById(R.id.BookInfo_Img);
			// When no cover was loaded, the default book drawable is decoded once and kept in the
			// static field.
			if (BookInfo_bitmap == null) {
				BookInfo_bitmap = BitmapFactory
						.decodeResource(getResources(),
								R.drawable.book);
				BookInfo_Img.setImageBitmap(BookInfo_bitmap);
			} else {
				BookInfo_Img.setImageBitmap(BookInfo_bitmap);
			}
			// If getAdapterData built no adapter, this attaches null and isFirstLoadData stays
			// true for the next load.
			if (isFirstLoadData == true) {
				myListView.setAdapter(myAdapter);
			} else {
				myAdapter.notifyDataSetChanged();
			}	
			if(myAdapter!=null){
				isFirstLoadData=false;
			}
			// The play icon appears only once a book row exists.
			BookInfo_play.setVisibility(View.VISIBLE);
		}
	}
	
	//获取数据	
	private void getAdapterData(String infoID_){
		// Receives the recommendation rows, which are separate from the book row in myArray.
		String[][] myArray_=null;
		errorCode = 0;
		errorMSG = "";	
		// The static cover, book array and recommendations are cleared before loading, so a failed
		// load or a book without recommendations never shows the previous book's. showMainData only
		// fills the header when myArray is non-null.
		BookInfo_bitmap=null;
		myArray=null;//重置
		myAdapter=null;
		// The network check picks the source. Both sources set myArray as a side effect and return
		// the recommendations.
		if(PublicMethod.IsHaveInternet(myContext)){
			myArray_=getAdapterData_online(infoID_);
			//获取图片
			if (myArray != null) {
				//1、获取图书简介封面
				if (PublicMethod.downloadImage(PublicMethod.IsHaveInternet(myContext),true,
						app.MysoftDirectory,app.MysoftBookDirectory, myArray[0]+"/",
						myArray[14], "http://"+myArray[13]+".audiobooks.example/"+myArray[0]+"/",myArray[14])==true) {
					// The cover lives in a folder named by bookid (myArray[0]) under file name
					// indeximage (myArray[14]), with filepath (myArray[13]) forming the start of
					// the host. When the download fails, the image is fetched over HTTP without
					// saving.
					BookInfo_bitmap = PublicMethod
							.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,
									myArray[0]+"/", myArray[14]);
				}else{
					BookInfo_bitmap = PublicMethod
							.getHttpBitmap(PublicMethod.IsHaveInternet(myContext),
									"http://"+myArray[13]+".audiobooks.example/"+myArray[0]+"/"+myArray[14]);
				}
			}
		}else{
			//离线数据(推荐阅读)	
			myArray_=getAdapterData_offline(infoID_);
			// Offline the cover comes only from local storage. A null result makes showMainData
			// use the default drawable.
			if (myArray != null) {
				BookInfo_bitmap = PublicMethod
						.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,
								myArray[0]+"/", myArray[14]);
			}
		}
		if(myArray_!=null){
			// Row layout: 0 bookid, 1 bookname, 2 author, 3 hit, 4 adddate, 5 briefintroduction, 6
			// filepath, 7 indeximage, 8 stat, 9 cnt.
			for(int i=0;i<myArray_.length;i++){
				mMap = new HashMap<String, Object>();
				mMap.put("id", myArray_[i][0]);
				mMap.put("title", myArray_[i][1]);
				mMap.put("hit", "播放："
						+ myArray_[i][3] + "次");
				mMap.put("adddate", "更新："
						+ myArray_[i][4]);
				mMap.put("numbersetcnt", "集数："
						+ myArray_[i][9]);
				mMap.put("briefintroduction", myArray_[i][5]);
				// Rows whose stat is not "2" get no bookstat entry.
				if(myArray_[i][8].equalsIgnoreCase("2")){
					mMap.put("bookstat", R.drawable.book_stat);
				}
				//获取网络图片
				//1、尝试从本地获取图片封面
				Bitmap bitmap_=PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftBookDirectory,myArray_[i][0]+"/",myArray_[i][7]);
				if(bitmap_==null){
					//尝试从服务器上下载图片到本地后获取
					if (PublicMethod.downloadImage(PublicMethod.IsHaveInternet(myContext),true,
							app.MysoftDirectory,app.MysoftBookDirectory, myArray_[i][0]+"/",
							myArray_[i][7], "http://"+myArray_[i][6]+".audiobooks.example/"+myArray_[i][0]+"/",myArray_[i][7])==true) {
						bitmap_ = PublicMethod
								.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,
										myArray_[i][0]+"/", myArray_[i][7]);
					}else{
						//3、尝试从服务器中获取数据
						bitmap_ = PublicMethod.getHttpBitmap(PublicMethod.IsHaveInternet(myContext),
								"http://"+myArray_[i][6]+".audiobooks.example/"+myArray_[i][0]+"/"+myArray_[i][7]);
					}			
				}			
				// The fallback is an Integer resource id, which SimpleAdapter binds itself; the
				// view binder handles only Bitmaps.
				if(bitmap_==null){
					mMap.put("indeximage", R.drawable.book);
				}else{
					mMap.put("indeximage", bitmap_);
				}
				mList.add(mMap);					
			}				
			if (isFirstLoadData == true) {
				myAdapter = new SimpleAdapter(myContext, mList, R.layout.list_item_briefintroduction, mFrom, mTo);				
			}	
			// By default SimpleAdapter fills an ImageView only from a resource id or a string, so
			// Bitmap covers need this binder. Returning false leaves all other views to the
			// default binding.
			myAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {				
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					//判断是否为我需要处理的控件，PS：当列表项数据与列表项控件不匹配的时候
	                if( (view instanceof ImageView) & (data instanceof Bitmap) ) {
	                    ImageView iv = (ImageView) view;
	                    Bitmap bmp = (Bitmap) data;
	                    iv.setImageBitmap(bmp);//设置图片
	                    return true;
	                }
	                return false;
				}
			});								
		}				
	}	
	//获取在线调用数据
	private String[][] getAdapterData_online(String infoID_){		
		// Reset here as well, so only the outcome of this call decides the error state.
		errorCode = 0;
		errorMSG = "";		
		String[][] myArray_=null;
		String webServiceMethodName_ = "GetSearchList";
		String webServiceNS_ = "Ting.Sample";
		String webServiceURL_ = "http://webservice.audiobooks.example/" + "Service" + webServiceMethodName_ + ".asmx";
		String webServiceSoapAction_ = webServiceNS_ + "/" + webServiceMethodName_;		
		// Nine name/value pairs. Only the device id, controlID, Param_ and the book id carry
		// values.
		int typeNum = 9;
		String[][] request_ = new String[typeNum][2];
		request_[0][0] = "CMark";
		request_[0][1] = app.getDeviceID();
		request_[1][0] = "controlID";
		request_[1][1] = "1_" + webServiceMethodName_;
		request_[2][0] = "Param_";
		request_[2][1] = "1";
		request_[3][0] = "InfoID_";
		request_[3][1] = infoID_;
		request_[4][0] = "Class_";
		request_[4][1] = "";
		request_[5][0] = "SearchKeywords_";
		request_[5][1]= "";
		request_[6][0] = "FirstPageSize_";
		request_[6][1]= "";
		request_[7][0] = "PageSize_";
		request_[7][1]= "";
		request_[8][0] = "PageNumber_";
		request_[8][1]= "";
		// A null response is treated as a service failure and sets errorCode to 1.
		SoapObject response =PublicMethod.getWebService(webServiceNS_,webServiceURL_,webServiceMethodName_,webServiceSoapAction_,typeNum,request_);
		if(response!=null){
			// Property 0 holds the result code and property 1 its message.
			ResultCode_ = response.getPropertyAsString(0);
			ResultMSG_ = response.getPropertyAsString(1);
			if(ResultCode_.equalsIgnoreCase("0")){
				//1、首先填充主要的数据
				SoapObject soapChilds_ = (SoapObject) response.getProperty("list");
				// An empty "list" leaves myArray null with no error set, so the header stays
				// blank. A non-empty one is saved so the book can later be shown offline.
				if(soapChilds_.getPropertyCount()>0){
					myArray = new String[soapChilds_.getPropertyCount()];
					for (int i = 0; i < soapChilds_.getPropertyCount(); i++) {								
						myArray[i] = soapChilds_.getPropertyAsString(i);
					}
					saveBookInfoData(infoID_,myArray);
				}
				//2、其次填充推荐阅读数据
				soapChilds_ = (SoapObject) response.getProperty("tjlist");
				// tjlist is one flat sequence with tjbooklistCol (10) values per book, so 30
				// values give 3 rows. Integer division drops a trailing partial row, so 25 values
				// also give 2 rows. With fewer than 10 values myArray_ stays null and no
				// recommendations are listed.
				int length_= soapChilds_.getPropertyCount() / tjbooklistCol;
				if (length_ > 0) {
					myArray_= new String[length_][tjbooklistCol];
					for (int i = 0; i < length_; i++) {
						for (int j = 0; j < tjbooklistCol; j++) {
							myArray_[i][j] = soapChilds_
									.getPropertyAsString(i*tjbooklistCol + j);
						}
					}
				}
			}else{
				// errorCode stays 0, so the server message is shown as a toast.
				errorMSG = ResultMSG_;
			}
		} else {
			errorCode = 1;
			errorMSG = myContext.getString(R.string.error_msg_getWebserviceError);
		}
		return myArray_;
	}
	//获取离线调用数据
	private String[][] getAdapterData_offline(String infoID_){		
		errorCode = 0;
		errorMSG = "";
		String SQLStr_;
		String[][] myArray_=null;
		// A new helper per call, closed after both queries.
		SQLiteHelper myHelper_= new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
		//1、首先填充主要的数据				
		//当前的数据
		SQLStr_= "select bookid,bookname,stat,classid,classname,cnt,author,xingji,publish,publishname,hit,adddate,briefintroduction,filepath,indeximage,classaid,classaname from ";
		// escapeSql doubles quotes so the id stays inside the SQL string literal.
		SQLStr_= SQLStr_ + app.BookInfoTableName+ " where bookid='" + escapeSql(infoID_)+"'";
		Cursor result_= myHelper_.QueryRecord(false, app.BookInfoTableName,SQLStr_);
		// Exactly one matching row is required; zero rows, or more than one, report the
		// missing-cache error.
		if(result_.getCount()==1){
			myArray=new String[result_.getColumnCount()];
			result_.moveToFirst();	//将指针移动到首行
			for (int i=0;i<result_.getColumnCount();i++){								
				myArray[i]=result_.getString(i);					
			}
		}else {
			errorCode = 1;
			errorMSG = "选中的书籍没有本地缓存数据，请联网后再试！";
		}
		// The cursor is closed even when no row matched, before it is reused for the second query.
		result_.close();
		//2、其次填充推荐阅读数据
		//最多6条不相同的随机数据
		SQLStr_="select bookid,bookname,author,hit,adddate,briefintroduction,filepath,indeximage,stat,cnt from ";
		// Picks at most 6 random books other than the current one, and only those with stat above
		// 0. The 10 selected columns give the row layout that getAdapterData reads.
		SQLStr_= SQLStr_ + app.BookInfoTableName+" where bookid <> '"+escapeSql(infoID_)+"' and stat>0 order by random() limit 0,6";
		result_= myHelper_.QueryRecord(false, app.BookInfoTableName,SQLStr_);
		if((result_.getCount()>0)){					
			// The cursor's first 10 columns are copied into each row, in the order of the select
			// list.
			myArray_= new String[result_.getCount()][tjbooklistCol];
			result_.moveToFirst();	//将指针移动到首行
			for(int i=0;i<result_.getCount();i++){						
				for (int j=0;j<tjbooklistCol;j++){								
					myArray_[i][j]=result_.getString(j);					
				}
				//转到下行
				result_.moveToNext();					
			}
		}		
		result_.close();
		// Both cursors are closed before the helper.
		myHelper_.close();//关闭资源
		return myArray_;
	}
	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// For example, O'Brien becomes O''Brien; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	//控件初始化
	private void initControl(){
		// Each new view starts with setAdapter rather than notifyDataSetChanged.
		isFirstLoadData=true;
		// The title view is looked up in the activity's layout, not in the header.
		TextViewTitle = (TextView)getActivity().findViewById(R.id.TextViewTitle);			
		LL_BookInfo = (LinearLayout) HeaderView.findViewById(R.id.LL_BookInfo); 
		// Tapping the book info area switches to the second tab.
		LL_BookInfo.setOnClickListener(new showChapterListener());
		RL_BookInfo_Img=(RelativeLayout) HeaderView.findViewById(R.id.RL_BookInfo_Img);
		BookInfo_LRJJ = (TextView) HeaderView.findViewById(R.id.BookInfo_LRJJ);
	    TextView_Tuijian= (TextView) HeaderView.findViewById(R.id.TextView_Tuijian);
		BookInfo_Title=(TextView) HeaderView.findViewById(R.id.BookInfo_Title);
		BookInfo_classname=(TextView) HeaderView.findViewById(R.id.BookInfo_classname);
		BookInfo_cnt=(TextView) HeaderView.findViewById(R.id.BookInfo_cnt);
		BookInfo_author=(TextView) HeaderView.findViewById(R.id.BookInfo_author);
		BookInfo_xingji=(TextView) HeaderView.findViewById(R.id.BookInfo_xingji);
		BookInfo_publish=(TextView) HeaderView.findViewById(R.id.BookInfo_publish);
		BookInfo_hit=(TextView) HeaderView.findViewById(R.id.BookInfo_hit);
		BookInfo_adddate=(TextView) HeaderView.findViewById(R.id.BookInfo_adddate);
		BookInfo_briefintroduction=(TextView) HeaderView.findViewById(R.id.BookInfo_briefintroduction);
		BookInfo_ImgStat=(ImageView) HeaderView.findViewById(R.id.BookInfo_ImgStat);
		// The status and play icons stay hidden until showMainData has a book row.
		BookInfo_ImgStat.setVisibility(View.GONE);
		BookInfo_play = (ImageView) HeaderView.findViewById(R.id.BookInfo_play);
		BookInfo_play.setVisibility(View.GONE);			
	}	
	
	/****************************************************************************************
	 * 设置按钮点击事件监听器
	 ***************************************************************************************/
	class showChapterListener implements View.OnClickListener {
		/**
		 * Uses BookInfoActivity's static mTabHost; index 1 is the second tab.
		 */
		@Override
		public void onClick(View v) {
			// 点击按钮时切换TabHost的显示
			BookInfoActivity.mTabHost.setCurrentTab(1);
		}
	}
	//保存图书简介数据
	private void saveBookInfoData(String infoID_,String[] myArray_) {
		// Saves only with a non-empty id and a loaded row.
		if(!infoID_.equalsIgnoreCase("")&&(myArray_!=null)){
			SQLiteHelper myHelper_= new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
			// The order must match the indices of myArray, because values are paired with these
			// columns by position.
			String[] columnStr_={"bookid","bookname","stat","classid","classname","cnt","author","xingji","publish","publishname","hit","adddate","briefintroduction","filepath","indeximage","classaid","classaname"};
			String[] valuesStr_=myArray_;
			String whereStr_="bookid = '"+escapeSql(infoID_)+"'";
			myHelper_.MyReplaceRecord(false,true,app.BookInfoTableName,columnStr_,valuesStr_,whereStr_);			
		}
	}	

}
