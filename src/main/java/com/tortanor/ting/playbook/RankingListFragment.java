/*
 * Loads a ranked book list plus one header advert image and shows them in a ListView with a
 * clickable ad header and a footer. The first onCreateView calls getMainData, which shows a
 * loading dialog and runs getAdapterData on a worker thread. That method gets one flat string
 * array, from a SOAP service when online (cached to SQLite by saveData) or from SQLite when
 * offline, and turns each 17-slot record into a row map for MyListAdapter. The worker then posts
 * an empty message to MyHandler, which on the main thread reads the shared errorCode/errorMSG
 * fields and either reports the error or calls showMainData. Taps on a row's category go through
 * handler_ to selectClass.
 */
package com.tortanor.ting.playbook;

import android.annotation.SuppressLint;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortanor.ting.AboutUsSoftinfoActivity;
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

/*
 * 热门排行榜
 */
public class RankingListFragment  extends Fragment  {
	
	private Context myContext;
	private View myView;
	private MyApplication app;
	private ListView myListView;
	private View HeaderView;
	/**
	 * Written by the data methods on the worker thread and read by MyHandler: with a non-empty
	 * errorMSG, 0 means show a toast and non-zero means open ErrorActivity and finish the host
	 * activity.
	 */
	private int errorCode = 0;
	private String errorMSG = "";
	private String ResultCode_, ResultMSG_;
	/**
	 * Header slots at the front of every data array: slot 0 ad title, slot 1 ad image URL base,
	 * slot 2 ad image file name, slot 3 ad open URL; book records start at index 4.
	 */
	private int paramLength = 4;
	/**
	 * Fields per book record, in the column order of the offline SELECT (bookid first, indeximage
	 * at 13); record k starts at 4 + 17k.
	 */
	private int cloLength = 17;  
	/**
	 * Set in getMainData and cleared only in MyHandler after the worker reports back, so a second
	 * load cannot start while one is running.
	 */
	private boolean isProcessing = false;
	private LoadingOnlyAnimation dialog;
	private ImageView ImgADHeader = null;//广告
	private Bitmap Bitmap_AD_Header = null;
	private MyHandler myHandler;
	/**
	 * Created once, when the first records arrive; while non-null, a recreated view only rebinds
	 * it through showMainData instead of loading again.
	 */
	private MyListAdapter myAdapter=null;
	

    @Override    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {    
    	
        myContext = getActivity();
		myView = inflater.inflate(R.layout.fragment_book_rankinglist, null);
        app = (MyApplication) getActivity().getApplication();
        myListView = (ListView) myView.findViewById(R.id.listviewmain);
        //添加广告Header
        HeaderView = getActivity().getLayoutInflater().inflate(R.layout.listview_homepage_header, null);
	    ImgADHeader = (ImageView) HeaderView.findViewById(R.id.Img_ad_Header);
		  ImgADHeader.setOnClickListener(new ImgADHeaderListener());
		  // Added as not selectable; it shifts list positions by one, which selectClass
		  // compensates for.
		  myListView.addHeaderView(HeaderView, null, false);
	    //添加Footer
		  myListView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.listview_homepage_footer, null), null, false);
	    //点击操作
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
		        @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
				
				Intent  intent_ = new Intent(myContext, BookInfoActivity.class);
		    	// The book id from record slot 0 is passed as a string extra.
		    	intent_.putExtra("infoid_", String.valueOf( map.get("id") ) ); 
		    	startActivity(intent_);
				
				
				}
		       });
		
		//数据显示
		if (myAdapter == null)
		{
			// No adapter yet, so fetch on a worker thread; when the view is recreated while the
			// fragment keeps its fields, only rebinding is needed.
			getMainData();
		}
		else 
		{
			showMainData();
		}     
               
        return myView;
    }


	//读取整理数据
	private void getMainData()   
	{
		
			// A call while a load is running is ignored.
			if (isProcessing == false )
			{
				isProcessing=true;
				if (dialog == null)
					{
						dialog = new LoadingOnlyAnimation(myContext, false);
			        	dialog.setCanceledOnTouchOutside(false);
					}
				if (dialog.isShowing() == false ) 
				{
					dialog.show(); 
				}
				
				// Created here on the main thread, so the no-argument constructor binds it to the
				// main looper and handleMessage may touch views.
				myHandler = new MyHandler();
		         MyThread m = new MyThread();
		         new Thread(m).start(); 
			
			}
	}
	
	//myThread
	class MyThread implements Runnable
	{
		public void run()
		{
			try 
			{
				// All network, database and bitmap work runs here, off the main thread.
				getAdapterData();
				// The catch covers only this sleep(0), the one call that declares
				// InterruptedException.
				Thread.sleep(0);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			   Message msg = new Message();
	           // The message carries nothing; the handler reads the results from the fragment's
	           // fields, which the worker has finished writing by this point.
	           myHandler.sendMessage(msg);  //这里发送的是一个空消息
			
		}
	}
	
	class MyHandler extends Handler
	{
		   public MyHandler() {
	   }

	   public MyHandler(Looper L) {
	       super(L);
	   }

	   @Override
	   public void handleMessage(Message msg) {
	       super.handleMessage(msg);
	       // The screen was left while loading: the fragment has no activity any more.
	       if (!isAdded())
	       {
	    	   return;
	       }
	       // A non-empty errorMSG wins over any data that was loaded.
	       if (errorMSG.equalsIgnoreCase("") == false )
	 		{
	 			if ( errorCode != 0 )
	 			{
	 				// errorCode is non-zero only when the SOAP call returned no response.
	 				Intent  intent_ = new Intent(myContext, ErrorActivity.class);
	 		    	intent_.putExtra("msg_", errorMSG );
	 		    	startActivity(intent_);
	 		        getActivity().finish(); 
	 			}
	 			else
	 			{
	 				// Covers an empty request parameter and a non-zero service result code, where
	 				// errorCode stays 0.
	 				T.showShort(myContext, errorMSG);
	 			}
	 		}
	 		else
	 		{
	 			showMainData();
	 		}
	         // Runs on every outcome so the dialog closes and a later getMainData can start a new
	         // load.
	         if (dialog != null)
			        	dialog.dismiss();
	         isProcessing = false;	
	       
	   }
	
	}
	
	//获取数据
	private void getAdapterData() 
	{
		errorCode = 0;
		errorMSG = "";
		String[] myArray_ = null;
		
		//检测网络
		if (PublicMethod.IsHaveInternet(myContext)   == true)
		{
			// The ranking request always passes parameter "3"; the result is then cached so the
			// offline branch can serve it later, and saveData skips a null array.
			myArray_ =  getAdapterData_online("3");
			//保存数据
			saveData(myArray_);

		}
		else
		{
			myArray_ =  getAdapterData_offline();
		}
			   
	    	
	    	//处理数据
	    	if (myArray_ != null && myArray_.length > paramLength ) 
			{
	    		//取广告图片
		    	Bitmap_AD_Header = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftAdDirectory,"recommend/",myArray_[2]); 
		    	// Only reached with at least one value past the four header slots; an empty
		    	// offline result has length exactly 4, leaving myAdapter null and the list empty.
		    	// The ad image comes from the local cache by file name slot 2; if absent while
		    	// online it is downloaded from base URL slot 1 into the cache, and on download
		    	// failure fetched directly over HTTP.
		    	if (PublicMethod.IsHaveInternet(myContext)   == true  && Bitmap_AD_Header == null ) 
	              {  
	            	 if (PublicMethod.downloadImage(PublicMethod.IsHaveInternet(myContext) , true ,app.MysoftDirectory, app.MysoftAdDirectory, "recommend/", myArray_[2],myArray_[1], myArray_[2]))
	 	 			{
	            		 Bitmap_AD_Header = PublicMethod.getBitmap(app.MysoftDirectory,  app.MysoftAdDirectory,"recommend/",myArray_[2]);
	 	 			}
	 	 			else{
	 	 				Bitmap_AD_Header = PublicMethod.getHttpBitmap(PublicMethod.IsHaveInternet(myContext), (myArray_[1] + myArray_[2]) ) ;
	 	 			}
	              }
		    	// Steps 17 slots at a time, so the payload after the header must be whole records:
		    	// length 344 = 4 + 20 × 17 gives i = 4, 21, …, 327.
		    	for (int i=paramLength;   i <  myArray_.length;  i+= cloLength)
		    	{
		    		mMap = new HashMap<String, Object>();  
		    			
		    		mMap.put("id", myArray_[i ]);  
		    		mMap.put("title", myArray_[i + 1]);  
		            mMap.put("briefintroduction", myArray_[i + 2]);  
		            // Author, category and episode count are stored with display prefixes;
		            // selectClass strips the category prefix again.
		            mMap.put("author", "作者：" + myArray_[i + 3]); 
		            mMap.put("classname", "类别：" + myArray_[i + 5]);
		            mMap.put("numbersetcnt", "集数：" + myArray_[i + 11]); 
		            // Slot 9 is stat; only value "2" gets the status icon, other rows have no
		            // bookstat key.
		            if (myArray_[i + 9].equalsIgnoreCase("2") )
		    		{
		    			mMap.put("bookstat",   BitmapFactory.decodeResource(myContext.getResources(), R.drawable.book_stat )); 
		    		}
		            // Cover image is cached under the book id folder with file name slot 13; the
		            // download URL uses slot 12 (filepath) as the host prefix of the fixed domain,
		            // followed by the book id folder.
		            Bitmap bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftBookDirectory,myArray_[i + 0] + "/",myArray_[i + 13]);
		            if (PublicMethod.IsHaveInternet(myContext)   == true  && bitmap_ == null ) 
		    		{
		    				 if (PublicMethod.downloadImage(PublicMethod.IsHaveInternet(myContext) , true ,app.MysoftDirectory, app.MysoftBookDirectory, myArray_[i + 0] + "/",myArray_[i + 13],"http://" + myArray_[i + 12] + ".audiobooks.example/" + myArray_[i + 0] + "/",myArray_[i + 13]))
		 	 			{
		            		 bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftBookDirectory,myArray_[i + 0] + "/",myArray_[i + 13]);	            		  
		 	 			}
		 	 			else{
		 	 				bitmap_ = PublicMethod.getHttpBitmap(PublicMethod.IsHaveInternet(myContext),"http://" + myArray_[i + 12] + ".audiobooks.example/" + myArray_[i + 0] + "/" + myArray_[i + 13] ) ;
		 	 			}
		    			
		        	}
		    		
		            if ( bitmap_ == null )
		            {
		            		// Falls back to the bundled placeholder so every row gets a non-null
		            		// cover.
		            		bitmap_= BitmapFactory.decodeResource(myContext.getResources(), R.drawable.book);
		            }	
		            mMap.put("indeximage",  bitmap_); 
		            
		            
		            // mList is a field that is never cleared, so each run appends; the adapter
		            // holds this same list object.
		            mList.add(mMap); 
		    		
		    	}
		    	// Wired to handler_ so category taps reach selectClass.
		    	if (myAdapter== null)
		    	{
		    		myAdapter = new MyListAdapter(myContext, mList, R.layout.list_item_rankinglist,   
			    							mFrom, mTo);
		    		//放入action
		    		myAdapter.setHandler(handler_);
		    	}
		    	
		    	
			}
	    }

	
	
		//获取数据-在线
		private String[] getAdapterData_online(String param_) 
		{
			errorCode = 0;
			errorMSG = "";
			String[] myArray_ = null;
			// An empty parameter sets only errorMSG, which MyHandler shows as a toast.
			if (param_.equalsIgnoreCase("") == true)
			{
				errorMSG="出错了：参数不能为空！";
									
	        } 
			else
			{
				 
				String webServiceMethodName_ = "GetBookRecommendList";
			    String webServiceNS_ = "Ting.SampleNS";
			    String webServiceURL_ = "http://webservice.audiobooks.example/" + "ServiceGetBookRecommendList.asmx";
			    String webServiceSoapAction_ = webServiceNS_ + "/"   +   webServiceMethodName_;
			    int webServiceCNT_ = 3;
			    // Three name/value pairs: device id, control id "1_GetBookRecommendList", and
			    // webServiceCNT_ - 2 = 1 copy of the parameter.
			    String[][] request_ = new String[webServiceCNT_][2];
			    request_[0][0] = "CMark";
			    request_[0][1] = app.getDeviceID();
			    request_[1][0] = "controlID";
			    request_[1][1] = "1"+ "_" + webServiceMethodName_;
			    for (int w=0;   w <  webServiceCNT_ - 2;  w++)
			    {
			    	request_[w+2][0] =  "Param_";
			    	request_[w+2][1] =  param_;
			    }
			      
			    
			    
			    //获取数据
			    SoapObject response_ = PublicMethod.getWebService(webServiceNS_,webServiceURL_,webServiceMethodName_,
			    							webServiceSoapAction_,webServiceCNT_,request_);
			    // A null response means the call failed; only this path sets errorCode to 1.
			    if (response_ != null  ) 
				{
			    	// Property 0 is the result code and property 1 the message; code "0" means
			    	// success.
			    	ResultCode_ = response_.getPropertyAsString(0);
			    	ResultMSG_ = response_.getPropertyAsString(1);
					  if (ResultCode_.equalsIgnoreCase("0")) 
					     {
							    // list2 holds every book field as one flat sequence, copied after
							    // the four header slots, with the literal text "null" turned into
							    // an empty string.
							    SoapObject Data_ = (SoapObject) response_.getProperty("list2");
							    if (Data_ != null && Data_.getPropertyCount() > 0 )
								{
							    	myArray_ = new String[Data_.getPropertyCount() + paramLength];
								for(int i =0;i< Data_.getPropertyCount();i++)
								  {
									if (!Data_.getPropertyAsString(i).equalsIgnoreCase("null"))
										myArray_[ paramLength + i] = Data_.getPropertyAsString(i);
									else
										myArray_[ paramLength + i] = "";
								    
								   }
								
								}
							    // list1 fills the ad header only when books were returned and it
							    // has exactly four properties; slot 3 is set empty, so no open URL
							    // is kept.
							    SoapObject Data1_ = (SoapObject) response_.getProperty("list1");
							    if (myArray_ != null && Data1_ != null && Data1_.getPropertyCount() == paramLength )
								{
							    	myArray_[ 0] =  Data1_.getPropertyAsString(0);
							    	myArray_[ 1] =   Data1_.getPropertyAsString(1);
							    	myArray_[ 2] =   Data1_.getPropertyAsString(2);
							    	myArray_[ 3] =  "";
								}
					     }
					  else
					  {
						    // Service-level failure: errorCode stays 0, so the service's own
						    // message is toasted.
						    errorMSG=ResultMSG_; 
					  } 
				}else
				{
					errorCode = 1;
					errorMSG=myContext.getString(R.string.error_msg_getWebserviceError); 
				}
			    
			}
			return myArray_;
		}

	String[] mFrom ={"title","briefintroduction","author","indeximage","classname","numbersetcnt","bookstat"};
	int[] mTo = { R.id.book_Title, R.id.book_Briefintroduction,R.id.book_Author, R.id.tuijian_Img,R.id.book_Classname,R.id.book_NumbersetCNT,R.id.tuijian_ImgStat};
	List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	Map<String,Object> mMap = null;
	//获取数据-离线
	private String[] getAdapterData_offline() 
    {
		errorCode = 0;
		errorMSG = "";
		String[] myArray_ = null;
		SQLiteHelper myHelper_ = new SQLiteHelper(myContext, app.MasterDatabaseName, null, 1);
		if (myHelper_ != null)
		{
			int index_ =  paramLength;
			// Top 20 books by hit count, selecting the 17 columns in the record order the rest of
			// the class expects.
			String SQLStr_ = "select bookid,bookname,briefintroduction,author,hit,"
      				+"classname,classid,classaname,classaid,stat,adddate,cnt,filepath,indeximage,publish,publishname,xingji from " + app.BookInfoTableName + "  order by hit desc limit 0,20";
			Cursor result = myHelper_.QueryRecord(false,  app.BookInfoTableName, SQLStr_);
			// Row-major copy after the header: 20 rows give 20 × 17 + 4 = 344 slots, zero rows
			// give length 4.
			myArray_ = new String[result.getCount() * result.getColumnCount()+ paramLength];
			result.moveToFirst();
			while (!result.isAfterLast())
	        {
	            for (int i=0; i<result.getColumnCount(); i++)
	            {
	            	myArray_[index_] =    result.getString(i) ;
	                index_ += 1;   
	                
	            }
	            result.moveToNext();
	        }
			  result.close();
			//查询AD广告
		       SQLStr_ = "select title,indeximage from " + app.ADTableName + "  where areaindex = 3 limit 0,1";
		       result = myHelper_.QueryRecord(false,  app.ADTableName, SQLStr_);
		       if (result.getCount() == 1)
		       {
		    	   //将数据写入数组
		    	   result.moveToFirst();
		    	   myArray_[ 0] =    result.getString(0) ;  
		    	   // No URL base is stored offline, so the ad can only come from the local image
		    	   // cache.
		    	   myArray_[ 1] =  "" ;
		       		myArray_[ 2] = result.getString(1);
		    	   myArray_[ 3] =  "" ;
		       }
		       else
		       {
		    	   		// No ad row: header slots become empty strings rather than null.
		    	   		myArray_[ 0] =  "" ;
		    	   		myArray_[ 1] = "" ;
			       		myArray_[ 2] = "" ;
			       		myArray_[ 3] = "" ;
		       }
		       result.close();
			
		}
	    myHelper_.close();
	    
	    return myArray_;
		
	}

	
	//保存数据
	private void saveData(String[] myArray_) 
	{
		// Called on the worker thread right after an online fetch; a null array from a failed
		// fetch is skipped.
		if (myArray_ != null && myArray_.length >= paramLength)
		{
		    SQLiteHelper myHelper_ = new SQLiteHelper(myContext, app.MasterDatabaseName, null, 1);
			       //AD
			       String[] columnStr1_ ={"title","areaindex","indeximage","openurl"};
				   // Ad row stored under areaindex 3; slot 1 (URL base) is not stored.
				   String[] valuesStr1_ = {"" ,"3","","" };
	           
				   valuesStr1_[0] = myArray_[ 0];
			       valuesStr1_[2] = myArray_[ 2];
			       valuesStr1_[3] = myArray_[ 3];
			      
			       String whereStr_ = "areaindex = 3";
			       myHelper_.MyReplaceRecord(false, true, app.ADTableName, columnStr1_, valuesStr1_, whereStr_);
			       
			 
			 //BookInfo_
			   String[] columnStr2_ ={"bookid","bookname","briefintroduction","author","hit",
	    			"classname","classid","classaname","classaid","stat","adddate","cnt","filepath","indeximage","publish","publishname","xingji"};
		 
			   String[] valuesStr2_ = {"","","","","","","","","","","","","","","","","" };
			   // One replace per record keyed by bookid; valuesStr2_ is reused and all 17 columns
			   // are overwritten on each pass.
			   for (int i=paramLength;   i <  myArray_.length;  i+= cloLength)
		    	{
		           valuesStr2_[0] = myArray_[ i];
	         	   valuesStr2_[1] = myArray_[i + 1];
	         	   valuesStr2_[2] = myArray_[i + 2];
	         	   valuesStr2_[3] = myArray_[i + 3];
	         	   valuesStr2_[4] = myArray_[i + 4];
	         	   valuesStr2_[5] = myArray_[i + 5];
	         	   valuesStr2_[6] = myArray_[i + 6];
	         	   valuesStr2_[7] = myArray_[i + 7];
	         	   valuesStr2_[8] = myArray_[i + 8];
	         	   valuesStr2_[9] = myArray_[i + 9];
	         	   valuesStr2_[10] = myArray_[i + 10];
	         	   valuesStr2_[11] = myArray_[i + 11];
	         	   valuesStr2_[12] = myArray_[i + 12];
	         	   valuesStr2_[13] = myArray_[i + 13];
	         	   valuesStr2_[14] = myArray_[i + 14];
	         	   valuesStr2_[15] = myArray_[i + 15];
	         	   valuesStr2_[16] = myArray_[i + 16];
	         	   
	         	   // 单引号转义，避免拼接出错误的 SQL
	           	   whereStr_ = "bookid = '" + String.valueOf(myArray_[i]).replace("'", "''") + "'";
	        	   myHelper_.MyReplaceRecord(false, true, app.BookInfoTableName, columnStr2_, valuesStr2_, whereStr_);
		    	}
			   
			   myHelper_.close();
		}
		
    

	}

	//显示数据
	private void showMainData()
	{
    	// myAdapter can still be null here if no records arrived, which leaves the list empty.
    	myListView.setAdapter(myAdapter);
    	
    	if (Bitmap_AD_Header != null)
    	{
		    	ImgADHeader.setImageBitmap(Bitmap_AD_Header );

		}
		
    }
	
	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		     
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) 
            {
          	// Matches mTo[4], the category TextView whose id getView sends.
          	case R.id.book_Classname:
                   selectClass(msg.arg1);
                break;
              
            }
        };
    };

	// 点击
    private void selectClass(int position_)
    {
    	
    	if (position_ >= 0)
		{
    		String className_ ;
    		//获取选定的类别
    		@SuppressWarnings("unchecked")
    		HashMap<String, Object> map =
            		(HashMap<String, Object>) myListView.getItemAtPosition(position_ + myListView.getHeaderViewsCount());
    		// Removes the display prefix added in getAdapterData to recover the bare category
    		// name.
    		className_ = String.valueOf( map.get("classname") ).replace("类别：", "");
    		if (className_ != null && className_.equalsIgnoreCase("") == false )
    		{
    			Intent  intent_ = new Intent(myContext, BookListActivity.class);
   		    	intent_.putExtra("keyword_", className_ );
   		    	startActivity(intent_);
    		}
		}
    	
    }
	
	
	//自定义列表数据
	public class MyListAdapter extends BaseAdapter
	{
		private List<Map<String,Object>> maps_ = new ArrayList<Map<String,Object>>();
		private int layout_;
		private String[] mFrom_;
		private int[] mTo_;
		private Context con;
		private LayoutInflater lif;
		
		public MyListAdapter(Context context,List<Map<String,Object>> maps_,int layout,String[] from_,int[] to_)
	    {
			con = context;
			
			lif = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Keeps the caller's list object rather than a copy, so rows appended to mList later
			// show up in getCount.
			this.maps_ = maps_;
			this.layout_ = layout;
			this.mFrom_ = from_;
			this.mTo_ = to_;
	    }
	    
		 @Override
	 	public int getCount() {
		 
		        return maps_.size();
		}
		 
		 @Override
		 public Object getItem(int position) {
		  return maps_.get(position);
		 }
		 
		 @Override
		 public long getItemId(int position) {
		  return position;
		 }
		 
		 @Override
		 public View getView(final int position,View view,ViewGroup parent) {
		 
			ViewHolder holder = null;//定义ViewHolder对象
			// Only fresh views are inflated and looked up; recycled views reuse the holder stored
			// in their tag.
			if (view == null) {
					  view = lif.inflate(layout_, null);
					  
					  holder = new ViewHolder();
					  // mTo_ and mFrom_ are read by the same indices, so both arrays must keep the
					  // same order.
					  holder.Title = (TextView) view.findViewById(mTo_[0]);
					  holder.Briefintroduction = (TextView) view.findViewById(mTo_[1]);
					  holder.Author = (TextView) view.findViewById(mTo_[2]);
					  holder.BookInfoImg =  (ImageView) view.findViewById(mTo_[3]);
					  holder.Classname = (TextView) view.findViewById(mTo_[4]);
					  holder.NumbersetCNT = (TextView) view.findViewById(mTo_[5]);
					  holder.BookInfoImgStat =  (ImageView) view.findViewById(mTo_[6]);
					  
					  
					  view.setTag(holder);//将Holder存储到convertView中，利用setTag()方法     
			} else {
					  holder = (ViewHolder) view.getTag();//通过getTag()方法获取view中存储的holder     
			}													 					 
					  Map<String,Object> map = maps_.get(position);
					  holder.Title.setText(map.get(mFrom_[0]).toString());
					  holder.Briefintroduction.setText(map.get(mFrom_[1]).toString());
					  holder.Author.setText(map.get(mFrom_[2]).toString());
					  holder.BookInfoImg.setImageBitmap((Bitmap)map.get(mFrom_[3]));
					  holder.Classname.setText(map.get(mFrom_[4]).toString());
					  holder.NumbersetCNT.setText(map.get(mFrom_[5]).toString());
					  // bookstat is absent unless stat is "2"; the null bitmap then clears an icon
					  // left over from a recycled row.
					  holder.BookInfoImgStat.setImageBitmap((Bitmap)map.get(mFrom_[6]));
					  // Rebound on every call so a recycled view reports its current position.
					  holder.Classname.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								if (handler != null)
								{
									Message msg = handler.obtainMessage();
									msg.what = v.getId();
									msg.arg1 = position;
									handler.sendMessage(msg);
								}
								
							}
						});
				return view;
		 
			}
		 
		 public class ViewHolder {//自定义类ViewHolder
			TextView Title, Briefintroduction,Author,Classname,NumbersetCNT;
			ImageView BookInfoImg,BookInfoImgStat;
		  }	 
		 
		 
		 private Handler handler;
			/**
			 * Must be set for taps to be delivered; with no handler they are ignored.
			 */
			public void setHandler(Handler handler){
				this.handler = handler;
			}
		
	}
	
	//广告
  	class ImgADHeaderListener implements View.OnClickListener
  	{

  		@Override
  		public void onClick(View arg0) {
  			
  			// Every ad tap opens the same screen; the ad's data plays no part.
  			Intent  intent_ = new Intent(myContext, AboutUsSoftinfoActivity.class);
  	    	startActivity(intent_);
  		}
  		
  			
  	}
	
}
