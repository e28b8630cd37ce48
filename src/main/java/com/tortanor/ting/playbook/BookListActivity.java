/*
 * Searches the book catalogue by keyword and shows the results as a paged list with a loading
 * footer. beginSearch records the keyword in a search-history table, resets paging and calls
 * getMainData, which shows a loading dialog and starts MyThread. The worker runs getAdapterData.
 * With a network it fetches a page from a SOAP service and caches the rows in the local book
 * table; without one it reads every match from that table. Either way it turns the result into row
 * maps in mNewList, then posts to MyHandler, which on the main thread reports an error or appends
 * the rows to mList. isProcessing stays true from getMainData until the handler runs, so only one
 * load is in flight; stopping a scroll at the bottom asks for the next page.
 */
package com.tortanor.ting.playbook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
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

@SuppressWarnings("rawtypes")
public class BookListActivity  extends Activity {

	private ImageView ImgeViewBack;
	private Button buttonSearch;
	private ImageView ivDeleteText;
	private EditText etSearch;
	
	private ListView myListView ;
	private SimpleAdapter myAdapter ;
	
	private TextView textViewloadMore;
	/**
	 * hasCreate is set false just before it is tested in onCreate, so the load-from-intent branch
	 * is the one taken there.
	 */
	private boolean hasCreate = false;
	/**
	 * While true, showMainData attaches the adapter with setAdapter instead of
	 * notifyDataSetChanged; it becomes false once an adapter exists.
	 */
	private boolean isFirstLoadData = true;
	
	private String ResultCode_;
	private String ResultMSG_;
	
	/**
	 * Written by onScroll and read by onScrollStateChanged, so a page is requested only when the
	 * list comes to rest at its last item.
	 */
	private boolean haseGoBottom = false;
	/**
	 * Set in getMainData and cleared at the end of MyHandler.handleMessage; while true, searches
	 * and further page loads are ignored.
	 */
	private boolean isProcessing = false;
	/**
	 * Number of header slots at the start of the flat result array: slot 0 holds the total match
	 * count.
	 */
	private int paramLength = 4;
	/**
	 * Fields per book in the flat array, the same count as the columns in the offline select and
	 * in saveData; with 2 books the array has 4 + 34 = 38 slots and records start at 4 and 21.
	 */
	private int cloLength = 17;
	
	/**
	 * MaxCount is the total number of matches reported by the source; hasLoadCount is the progress
	 * number shown in the footer.
	 */
	private int MaxCount = 0;
	private int hasLoadCount = 0;
	private int PageSize = 25;  //分页时每页的条数
	private int PageNumber = 1; //当前的页数
	
	private LoadingOnlyAnimation dialog;
	private MyHandler myHandler;
	
	//获取系统状态
	private int errorCode ;
	private String errorMSG;
	
	/**
	 * mFrom and mTo are parallel: each row-map key is shown in the view at the same index. The
	 * "id" key is not listed, so it is not displayed; item clicks still use it.
	 */
	String[] mFrom = { "title", "author" , "hit" , "adddate" , "briefintroduction" ,"indeximage" , "numbersetcnt" ,"stat" , "bookstat" };
	int[] mTo = {R.id.tuijian_Title,R.id.tuijian_author,R.id.tuijian_hit,R.id.tuijian_adddate,R.id.tuijian_briefintroduction,R.id.tuijian_Img,R.id.tuijian_NumbersetCNT,R.id.tuijian_Stat,R.id.tuijian_ImgStat };
    /**
     * Backs the adapter and is only changed on the main thread, by showMainData and beginSearch.
     */
    List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    // Rows of a page built by the worker; MyHandler moves them into mList on the main thread.
    List<Map<String, Object>> mNewList = new ArrayList<Map<String, Object>>();
    /**
     * Reused by the worker for the row map it is currently building.
     */
    Map<String, Object> mMap = null;
    
    private View FooterView;
    
    /**
     * Starts from the "keyword_" intent extra and is replaced by beginSearch; the worker reads it
     * when it builds a request.
     */
    private String SearchKeywords = "";
    
    private MyApplication app; 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist);

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	 	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	 	app=(MyApplication)getApplication();
	 	
	 	ImgeViewBack = (ImageView)findViewById(R.id.ImgeViewBack);
	 	ImgeViewBack.setOnClickListener(new ImgeViewBackListener());
	 	
	 	buttonSearch = (Button)findViewById(R.id.buttonSearch);
	 	buttonSearch.setOnClickListener(new buttonSearchListener());
	 	
	 	ivDeleteText = (ImageView)findViewById(R.id.ivDeleteText);
	 	etSearch = (EditText)findViewById(R.id.etSearch);
	 	searchTextListener();
	 	// The keyboard's search action starts the same search as the search button.
	 	etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					//搜索
					beginSearch();
					ret = true;
				}
				return ret;
			}
		});
	 	
       	// getStringExtra gives null when the extra is absent, hence the null checks below.
       	SearchKeywords = getIntent().getStringExtra("keyword_");
       	
       	if (SearchKeywords != null && !SearchKeywords.equalsIgnoreCase("") )
    	{
    		// Puts the passed keyword in the box with the cursor at its end.
    		etSearch.setText(SearchKeywords);
    		Editable etext = etSearch.getText();
    		etSearch.setSelection(etext.length());
    		etSearch.requestFocus();
    	}
       	
	 	myListView = (ListView)findViewById(R.id.listviewmain);
	 	// The header is not selectable, but it still takes list position 0, so clicks look rows up
	 	// through getItemAtPosition rather than by index into mList.
	 	this.myListView.addHeaderView(getLayoutInflater().inflate(R.layout.listview_booklist_header, null), null, false);
	 	
	 	//进入脚部
        FooterView = getLayoutInflater().inflate(R.layout.listview_booklist_footer, null);
        textViewloadMore = (TextView)FooterView.findViewById(R.id.textViewloadMore);
        
	 	// The footer's text shows loading state and progress as loaded/total.
	 	this.myListView.addFooterView(FooterView,null,false);
	 	
	 	this.myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	 		// arg1 is the new scroll state; a page is requested only when scrolling has stopped
	 		// and the last onScroll saw the bottom.
	 		public void onScrollStateChanged(AbsListView arg0, int arg1) 
	 		{
	 			if ( (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
	 					&& haseGoBottom)
	 			{
	 			    loadMoreData();
	 			}
	 		}

	 		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) 
	 		{
	 			// arg1 is the first visible position, arg2 the visible count and arg3 the item
	 			// total including header and footer; for example 20 + 7 == 27 means the last item
	 			// is on screen.
	 			if ( (arg2 + arg1) == arg3)
	 			{
	 				haseGoBottom = true;
	 			}
	 			else
	 			{
	 				haseGoBottom = false;
	 			}
	 		}
	 	});
	 	
	 	this.myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{					
				 // Each row is the HashMap built in getAdapterData, and "id" holds the book id
				 // from slot 0 of its record.
				 HashMap<String,Object> map =(HashMap<String, Object>) parent.getItemAtPosition(position);
				 Intent intent_ = new Intent(BookListActivity.this, BookInfoActivity.class); 
	        	 intent_.putExtra("infoid_", String.valueOf(map.get("id")));
	        	 startActivity(intent_);
	        	 
			}

	 	});
	 	
	 	hasCreate = false;
	 	isFirstLoadData = true;
	 	
	 	// myAdapter is still null on a fresh start; the real adapter is attached by showMainData
	 	// after the first load.
	 	iniParam();
	 	myListView.setAdapter(myAdapter);
	 	
	 	if (hasCreate)
	 	{
	 		if (hasLoadCount < MaxCount)
	 		{
	 			textViewloadMore.setText("向上滑动加载更多数据（"+String.valueOf(hasLoadCount) +"/"+ String.valueOf(MaxCount)+"）");
	 		}
	 		else
	 		{
	 			textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(MaxCount) +"/"+ String.valueOf(MaxCount)+"）！");
	 		}
	 	}
	 	else
	 	{
	 		// A keyword passed in the intent is loaded directly, without going through
	 		// beginSearch, so it is not counted in the search history.
	 		if (SearchKeywords != null && !SearchKeywords.equalsIgnoreCase("") )
	    	{
	 			getMainData();
	    	}
	 	}
	 	
	 	hasCreate = true;
	}

	private void beginSearch()
	{
		// Ignored while a load is running.
		if (!isProcessing)
		{
			String keyword_ = etSearch.getText().toString().trim();
			// An empty keyword closes the screen; the button then reads "back" (see
			// afterTextChanged).
			if (keyword_.length() <= 0)
			{
				//返回上页
				finish();
			}
			else
			{
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,  InputMethodManager.HIDE_NOT_ALWAYS);		
				
				SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);  
				if (myHelper_ != null)
		        {
					// cnt_ is the stored count for this keyword, or 0 if it has none, plus one; a
					// keyword already stored with 2 is written back with 3.
					int		cnt_ = 0;
					// 单引号转义，避免拼接SQL出错
					String safeKeyword_ = keyword_.replace("'", "''");
					//查询表
					String SQLStr_ = "select cnt from "+app.SearchHistoryTableName
							        +" where keywords = '"+ safeKeyword_+"'";
			        //查询
			    	Cursor result = myHelper_.QueryRecord(false, app.SearchHistoryTableName, SQLStr_);
			    	if (result.getCount() > 0)
			    	{
			    		result.moveToFirst();
			    		cnt_ = result.getInt(0);
			    	}
			    	result.close();
			    		
			    	cnt_++;
	
		    		String[] columnStr_ = { "keywords","cnt" };
					String[] valuesStr_ = { keyword_,String.valueOf(cnt_) };
				
					String whereStr_ = "keywords = '"+ safeKeyword_+"'";
					//更新
					myHelper_.MyReplaceRecord(false, true, app.SearchHistoryTableName, columnStr_, valuesStr_, whereStr_);
					myHelper_.close();
		        }
                
				// Clears rows from the previous search so the new results replace them instead of
				// being appended.
				if (mList.size()>0)
				{
					mList.clear();
					myAdapter.notifyDataSetChanged();
				}
				// Resets paging so the worker asks for page 1 of the new keyword.
				iniParam();
				SearchKeywords = keyword_;
			    getMainData();
			}
		}
	}
	
	/**
	 * Resets paging before each new search; the page size is always 25.
	 */
	private void iniParam()
    {
        haseGoBottom = false;
        MaxCount = 0;
        hasLoadCount = 0;
        //取数
    	PageSize = 25;  //分页时每页的条数
        PageNumber = 1; //当前的页数
    }
    
	private void searchTextListener()
	{
		ivDeleteText.setOnClickListener(new OnClickListener() {
			@Override		
			public void onClick(View v) {
			// Emptying the box fires afterTextChanged, which hides this button and turns the
			// search button into "back".
			etSearch.setText("");
			}
			});
		
		etSearch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false leaves touch handling to the EditText itself.
				return false;
			}
		});
		
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override		
			public void onTextChanged(CharSequence s, int start, int before,
			int count) {
			}
	
			@Override		
			public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			/**
			 * 编辑框的内容发生改变之前的回调方法
			 */
			}
	
			@Override		
			public void afterTextChanged(Editable s) {
			/**
			 * 编辑框的内容发生改变之后的回调方法
			 */
				if(s.length()<=0){
				//设置清除按钮不可见
					ivDeleteText.setVisibility(View.GONE);
					buttonSearch.setText(getString(R.string.button_back));
				}else{
					//设置清除按钮可见
					ivDeleteText.setVisibility(View.VISIBLE);	
					buttonSearch.setText(getString(R.string.button_query));
				}
			}
		});
	}
	
	private void getMainData()
	{
		if (!isProcessing)
	    {
			// Set here and cleared only in MyHandler, which the worker always reaches, even when
			// the fetch fails.
			isProcessing = true;
			// One dialog is created per activity and reused for every load.
			if (dialog == null)
			{
				dialog = new LoadingOnlyAnimation(this, false);
				dialog.setCanceledOnTouchOutside(false);
			}
			if (!dialog.isShowing())
			{
				dialog.show();
			}
			
			textViewloadMore.setText(getString(R.string.text_dialog_loading));
			
			// Built on the main thread, so the handler runs its messages there and may touch
			// views.
			myHandler= new MyHandler();
		    MyThread m = new MyThread();
		    new Thread(m).start();
	    }
	}
	
	/**
	 * Runs on the main thread, moving the worker's rows into the adapter's list and updating the
	 * footer.
	 */
	private void showMainData()
	{
		mList.addAll(mNewList);
		mNewList.clear();
		// If the first load made no adapter (no matches), setAdapter gets null and isFirstLoadData
		// stays true until an adapter exists.
		if (isFirstLoadData || myAdapter == null)
		{
			myListView.setAdapter(myAdapter);
		}
		else
		{
			myAdapter.notifyDataSetChanged();
		}
		if (myAdapter != null)
		{
		   isFirstLoadData = false;
		}

		// For example, 25 of 60 loaded shows the "swipe up for more (25/60)" text; once
		// hasLoadCount reaches 60 it shows the end text with 60/60.
		if (hasLoadCount < MaxCount)
		{
	       textViewloadMore.setText("向上滑动加载更多数据（"+String.valueOf(hasLoadCount) +"/"+ String.valueOf(MaxCount)+"）");
		}
		else
		{
		   textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(MaxCount) +"/"+ String.valueOf(MaxCount)+"）！");
		}
	};
	
	public void loadMoreData() 
	{
		// Requests the next page only while fewer rows have been counted than the total reported.
		if (MaxCount > hasLoadCount)
		{
			//获取系统数据
			getMainData();
		}
		else
		{
			textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(MaxCount) +"/"+ String.valueOf(MaxCount)+"）！");
        }
	}
	 
	/**
	 * Runs on the worker thread. It fills mNewList and the paging counters, and on failure it only
	 * sets errorCode and errorMSG.
	 */
	private void getAdapterData(String classid_,String keyword_,int pagesize_,int pagenumber_)
	{		
		errorCode = 0;
		errorMSG = ""; 
		
		String[] myArray_ = null;
		if (PublicMethod.IsHaveInternet(this))
		{
			//有网取在线数据库数据
			myArray_ = getAdapterData_online(classid_,SearchKeywords,pagesize_,pagenumber_);
			
		    //保存
			saveData(myArray_);
		}
		else
		{
			//无网取离线数据库的数据
			myArray_ = getAdapterData_offline(SearchKeywords);
			// Offline, every match comes back at once, so the page size becomes the match count
			// and page 1 accounts for all of them.
			pagesize_ = Integer.parseInt(myArray_[0]);
		}
        
        // Without anything past the header (a null array, or a header only), the counters and
        // mNewList stay as they were.
        if (myArray_ != null && myArray_.length > paramLength)
        {
    		// With a page size of 25 and 60 matches: page 1 gives 25, page 2 gives 50 and page 3
    		// gives 75, which the footer shows as 60/60 because it is at least MaxCount.
    		if (PageNumber<=1)
    		{
    			hasLoadCount = pagesize_;
    		}
    		else
    		{
    			hasLoadCount = hasLoadCount + PageSize;
    		}
    		PageNumber = PageNumber + 1;
    		
    		MaxCount = Integer.parseInt(myArray_[0]);
    		if (MaxCount > 0)
    		{
    			// Steps one record of 17 slots at a time. Offsets used: 0 id, 1 title, 2 author, 3
    			// plays, 4 update date, 5 introduction, 6 host prefix, 7 cover file name, 8
    			// status, 9 episode count.
    			for (int i=paramLength; i< (myArray_.length) ;i=i+cloLength)
    			{              
					mMap = new HashMap<String, Object>();
					mMap.put("id", myArray_[i]);						
					mMap.put("title",myArray_[i+1]);				
					mMap.put("author", "作者："+myArray_[i+2]);
					mMap.put("hit", "播放："+myArray_[i+3]+"次");
					mMap.put("adddate", "更新："+myArray_[i+4]);
					mMap.put("numbersetcnt", "集数："+myArray_[i+9]);
					mMap.put("briefintroduction", myArray_[i+5]);
					
					// Status "2" adds a status icon as well as the normal text, "1" shows the
					// normal text only, and anything else shows the stopped text.
					if (myArray_[i+8].equalsIgnoreCase("2"))
					{
						mMap.put("bookstat", R.drawable.book_stat);
						mMap.put("stat", "状态：正常");
				    }
					else if (myArray_[i+8].equalsIgnoreCase("1"))
					{
						mMap.put("stat", "状态：正常");	
					}
					else
					{
						mMap.put("stat", "状态：停播");	
					}
					
					// Looks first for the cover cached under the book id. When online and it is
					// missing, it downloads it into the cache and reads it back; if that fails, it
					// fetches the image over HTTP without caching it.
					Bitmap bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,myArray_[i+0] +"/",myArray_[i+7]);
					if (PublicMethod.IsHaveInternet(this) && bitmap_ == null)
					{
						if (PublicMethod.downloadImage(PublicMethod.IsHaveInternet(this), true, app.MysoftDirectory,app.MysoftBookDirectory, myArray_[i+0] +"/",myArray_[i+7],"http://"+myArray_[i+6]+".bookapp.example/"+myArray_[i+0] +"/",myArray_[i+7]))
				    	{
				    		bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory,app.MysoftBookDirectory,myArray_[i+0] +"/",myArray_[i+7]);
				       	}
				        else
				        {
				    	   bitmap_ = PublicMethod.getHttpBitmap(PublicMethod.IsHaveInternet(this),"http://"+myArray_[i+6]+".bookapp.example/"+myArray_[i+0] +"/"+myArray_[i+7]);
				        }
					}
					// Falls back to the default book drawable when no bitmap could be obtained.
					if (bitmap_ == null)
				    {
				      	mMap.put("indeximage", R.drawable.book);
				    }
				    else
				    {
				      	mMap.put("indeximage", bitmap_);
				    }
					mNewList.add(mMap);    
				}
    			// Created once and bound to mList, not mNewList, so new rows appear only after
    			// MyHandler moves them over.
    			if (myAdapter == null)
    			{
    				myAdapter = new SimpleAdapter(this, mList,R.layout.list_item_book,mFrom, mTo);
    			}
    			
    			// Bitmaps go to ImageViews through setImageBitmap; returning false lets
    			// SimpleAdapter bind text and drawable resource ids itself.
    			myAdapter.setViewBinder(new ViewBinder() {
				    public boolean setViewValue(View view,
				     Object data, String textRepresentation) {
				    	boolean bln_ = false;
					    if( (view instanceof ImageView) & (data instanceof Bitmap) ) {
					     ImageView iv = (ImageView) view;
					     Bitmap bm = (Bitmap) data;
					     iv.setImageBitmap(bm);
					     bln_ = true;
					    }
					    return bln_;
				    }
				   });
    		}
        }
	}
	
	/**
	 * Calls the SOAP search service and flattens the reply: four header values followed by the
	 * list's items as strings. It returns null on any failure.
	 */
	private String[] getAdapterData_online(String class_,String keyword_,int pagesize_,int pagenumber_)
	{
		errorCode = 0;
		errorMSG = ""; 
		
		String[] myArray_ = null;
		
		String webServiceMethodName_ = "GetSearchList";  
		String webServiceNS_ = "Ting.SampleNS" ;           //NS 
		String webServiceURL_ = "http://webservice.bookapp.example/"+"ServiceGetSearchList.asmx";		//URL
		String webServiceSoapAction_ = webServiceNS_+"/"+ webServiceMethodName_;  //SoapAction
		 
		int typeNum = 9;

		// The same page size is sent both as the first-page size and as the regular page size.
		String[][] request_ = new String[typeNum][2];
		request_[0][0] = "CMark";
		request_[0][1] = app.getDeviceID();
		request_[1][0] = "controlID";
		request_[1][1] = "1"+"_"+webServiceMethodName_;
		request_[2][0] = "Param_";
		request_[2][1] = "1";
		request_[3][0] = "InfoID_";
		request_[3][1] = "";
		request_[4][0] = "Class_";
		request_[4][1] = class_;
		request_[5][0] = "SearchKeywords_";
		request_[5][1] = keyword_;
		request_[6][0] = "FirstPageSize_";
		request_[6][1] = String.valueOf(pagesize_);
		request_[7][0] = "PageSize_";
		request_[7][1] = String.valueOf(pagesize_);
		request_[8][0] = "PageNumber_";
		request_[8][1] = String.valueOf(pagenumber_);
		
	    SoapObject object = PublicMethod.getWebService(webServiceNS_,webServiceURL_,webServiceMethodName_,webServiceSoapAction_,typeNum,request_) ;
		if (object!=null)
		{
			  // Property 0 is the result code and property 1 the message; only "0" counts as
			  // success.
			  ResultCode_ = object.getPropertyAsString(0);
			  ResultMSG_=  object.getPropertyAsString(1);
			  
			  if (ResultCode_.equalsIgnoreCase("0"))
			  {   
				  SoapObject soapChildsParam_ = (SoapObject) object.getProperty("param");
				  SoapObject soapChilds_ = (SoapObject) object.getProperty("list");
				  
				  // The header must have exactly paramLength children, or the reply is reported as
				  // a query error.
				  if (paramLength != soapChildsParam_.getPropertyCount())
				  {
					  errorMSG = "查询出错了，请重新查询！";
				  }
				  else
				  {
					    myArray_ = new String[paramLength + (soapChilds_.getPropertyCount())] ;
					    
					    myArray_[0] = soapChildsParam_.getPropertyAsString(0);
					    myArray_[1] = soapChildsParam_.getPropertyAsString(1);
					    myArray_[2] = soapChildsParam_.getPropertyAsString(2);
					    myArray_[3] = soapChildsParam_.getPropertyAsString(3);
					    
					    for (int i=paramLength; i<(paramLength + (soapChilds_.getPropertyCount()));i++)
					    {
					    	myArray_[i] = soapChilds_.getPropertyAsString(i - paramLength);
					    }
				  }
			  }
			  else
			  {
				  // A server-side failure keeps errorCode 0, so the user gets its message as a
				  // toast rather than the error screen.
				  errorMSG = ResultMSG_;
			  }
		 }
		 else
		 {
			 // No reply at all sets errorCode 1, which sends the user to the error screen.
			 errorCode = 1;
			 errorMSG = getString(R.string.error_msg_getWebserviceError);
		 }
		
		 return myArray_;
	}
	
	/**
	 * Offline search over the local book table: it returns every match in the same flat layout as
	 * the online path and sets MaxCount to the match count.
	 */
	private String[] getAdapterData_offline(String keyword_)
	{
		errorCode = 0;
		errorMSG = "";      
		
		String[] Str_temp = null; 
        // Starting from an always-true condition lets each term be added as another "and" clause,
        // and leaves every row matching when there are no terms.
        String 	AddStr = "1>0";
				
		if(keyword_ != null && !keyword_.equalsIgnoreCase(""))
		{
			// Terms may be split by full-width commas, spaces or commas; "a b" adds one clause
			// requiring a and one requiring b in a class name or the book name.
			Str_temp = keyword_.trim().replace("，", ",").replace(" ", ",").split(",");
			for (int i=0;i <Str_temp.length;i++)
			{
				// 单引号转义，避免拼接SQL出错
				String temp_str = Str_temp[i].trim().replace("'", "''");
				if (!temp_str.equalsIgnoreCase(""))
				{
					AddStr = AddStr+" and (classname like '%"+temp_str+"%' or classaname like '%"+temp_str+"%' or bookname like '%"+ temp_str +"%')"; 
				}
				
			}
		}
		
		String[] myArray_ = null;
		
		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);  
        if (myHelper_ != null)
        {
        	//查询表
			String SQLStr_ = "select count(*) as cnt from "+app.BookInfoTableName+" where "+AddStr;
	        //查询
	    	Cursor result_ = myHelper_.QueryRecord(false, app.BookInfoTableName, SQLStr_);
	    	result_.moveToFirst();
	        // The count query always returns one row, and that number becomes the total used for
	        // paging.
	        MaxCount = Integer.parseInt(result_.getString(0));
	    	result_.close();
			
			
			// 查询表
			SQLStr_ = "select bookid,bookname,author,hit,adddate,briefintroduction,filepath,indeximage,stat,cnt,classid,classname,classaid,classaname,publish,publishname,xingji from "+ app.BookInfoTableName +" where "+AddStr+" order by bookid";
			// 查询
			result_ = myHelper_.QueryRecord(false, app.BookInfoTableName,SQLStr_);
			
			paramLength = 4;
			// Sized rows × columns after the header; the select lists 17 columns in the same order
			// as the online record fields.
			myArray_ = new String[paramLength + (result_.getCount() * result_.getColumnCount())];
			// Slots 0–2 hold the count; getAdapterData reads slot 0 both as MaxCount and as the
			// page size.
			myArray_[0] = String.valueOf(MaxCount);
			myArray_[1] = String.valueOf(MaxCount);
			myArray_[2] = String.valueOf(MaxCount);
			myArray_[3] = "1";
			
			int index_ = paramLength;
			
			// 处理结果集
		    result_.moveToFirst();
		    // Copies the cursor row by row, column by column, continuing right after the header.
		    while (!result_.isAfterLast())
		    {
			    for (int i = 0; i < (result_.getColumnCount()); i++)
				{
					myArray_[index_] = result_.getString(i);
					
					index_++;
				}
			    result_.moveToNext();
			}
			result_.close();
    	}
        myHelper_.close();
		
		return myArray_;
	}
	
	/**
	 * Caches fetched books in the local book table so the offline search can find them. Each
	 * 17-slot record replaces the row with the same bookid, and a null array is skipped.
	 */
	private void saveData(String[] myArray_)
	{
		if(myArray_ != null && myArray_.length >= paramLength)
		{
			String[] columnStr2_ = { "bookid", "bookname", "author", "hit", "adddate", "briefintroduction", "filepath", "indeximage", "stat","cnt","classid","classname","classaid","classaname","publish","publishname","xingji" };
    		// One values array is refilled for every record before it is written.
    		String[] valuesStr2_ = { "", "", "", "", "", "", "", "", "","","","","","","","","" };
    	    
    		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);  
    		for (int i = paramLength; i< (myArray_.length) ;i=i+cloLength)
    		{
    				
    			valuesStr2_[0] = myArray_[i+0];	
    			valuesStr2_[1] = myArray_[i+1];	
    			valuesStr2_[2] = myArray_[i+2];
    			valuesStr2_[3] = myArray_[i+3];
    			valuesStr2_[4] = myArray_[i+4];
    			valuesStr2_[5] = myArray_[i+5];
    			valuesStr2_[6] = myArray_[i+6];
    			valuesStr2_[7] = myArray_[i+7];
    			valuesStr2_[8] = myArray_[i+8];
    			valuesStr2_[9] = myArray_[i+9];	
    			valuesStr2_[10] = myArray_[i+10];	
    			valuesStr2_[11] = myArray_[i+11];
    			valuesStr2_[12] = myArray_[i+12];
    			valuesStr2_[13] = myArray_[i+13];
    			valuesStr2_[14] = myArray_[i+14];
    			valuesStr2_[15] = myArray_[i+15];
    			valuesStr2_[16] = myArray_[i+16];
    			
    			// 单引号转义，避免拼接SQL出错
    			String whereStr_ = "bookid = '"+ String.valueOf(myArray_[i+0]).replace("'", "''")+"'";
    			//更新
    			myHelper_.MyReplaceRecord(false, true, app.BookInfoTableName, columnStr2_, valuesStr2_, whereStr_);	
    				
    		}
	    	myHelper_.close();
		}
	}

	class ImgeViewBackListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	}
	
	class buttonSearchListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			beginSearch();
		}
	}
		
	/**
	 * Does the load, then always posts to MyHandler, so isProcessing is cleared even when the
	 * fetch failed.
	 */
	class MyThread implements Runnable {
        public void run() {
            try 
            {
                getAdapterData("",SearchKeywords,PageSize,PageNumber);
                // Thread.sleep(0) is the only call here that declares InterruptedException, which
                // the catch handles.
                Thread.sleep(0);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }

            // The message carries nothing; the handler reads the results from the activity's
            // fields.
            Message m = new Message();
            myHandler.sendMessage(m);
        }
     }

	class MyHandler extends Handler
	{
		    /**
		     * The no-argument form binds to the creating thread's Looper, the main thread's when
		     * built by getMainData.
		     */
		    public MyHandler() {
		    }

		    public MyHandler(Looper L) {
		        super(L);
		    }

		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);

		        // Errors close the dialog and leave the list unchanged; on success the new rows
		        // are shown before the dialog closes.
		        if (!errorMSG.equalsIgnoreCase("") )
		        {
			    	if (dialog != null)
				    {
				    	dialog.dismiss();
				    }	
		        	if (errorCode != 0)
		        	{
		        		//跳转至异常页
		        		Intent intent_ = new Intent(BookListActivity.this, ErrorActivity.class); 
		            	intent_.putExtra("msg_", errorMSG);
		            	startActivity(intent_);
		            	
		            	finish();
		        	}
		        	else
		        	{
		        		//提示异常信息
		        		textViewloadMore.setText(errorMSG);

		        		// Errors with errorCode 0 are shown in the footer and as a short toast,
		        		// and the user may search again.
		        		T.showShort(BookListActivity.this, errorMSG);
		        	}
		        }
		        else
		        {
		        	showMainData();
		        	
		        	if (dialog != null)
			    	{
				        dialog.dismiss();
				    }
		        }

		        isProcessing = false;
		    }
	}
}
