/*
 * Shows a book's chapters page by page, either fetched from a SOAP web service and cached in a
 * local SQLite table, or, in local mode, read only from the table rows marked as downloaded. Each
 * load runs on a worker thread (MyThread). It fills loadedArray and the shared counters, then
 * posts to MyHandler, which on the UI thread turns the rows into maps in the static mList
 * (updateAdapter) and redraws the header, footer and list (showMainData). Scrolling to either end
 * widens the loaded page range, the select-episodes dialog jumps to a single page, and its mode
 * button swaps between online and local. Row buttons and the batch-download dialog change download
 * states in the table and in mList, then start or broadcast to DownloadService. A registered
 * receiver writes progress broadcasts back onto mList.
 */
package com.tortanor.ting.playbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;
import com.tortanor.ting.service.DownloadService;
import com.tortanor.ting.service.PlayerService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * The list data and paging counters are static, so they outlive this fragment's view and instance;
 * onCreateView reuses them unless BookInfoActivity.IsFreshData is set or the list is empty.
 */
public class ChapterListFragment extends Fragment
{
	private Context myContext;							
	private View myView;  
	private Button buttonNumberset;		
	private Button buttonDownLoad;		
	private TextView TextView_HeadTitle;

	private ListView myListView;
	private View loadMoreView;  
	private TextView textViewloadMore;

	private Dialog mySelectDialog;
	private EditText editTextBegin;
	private EditText editTextEnd;
	private TextView TextViewMsg;
	
	private MyListAdapter myAdapter=null;
	/**
	 * One map per chapter, keyed by the names in mFrom plus "id". The adapter holds this same list
	 * object, so every set or add here followed by notifyDataSetChanged is what the user sees.
	 */
	private static List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	
	/**
	 * True until the first load has built the adapter; while true, showMainData attaches the
	 * adapter and scrolls to the last played chapter instead of only notifying it.
	 */
	private boolean isFirstLoadData=true;           
	/**
	 * Lets only one worker load run at a time; MyHandler clears it on both the success and the
	 * error path.
	 */
	private boolean isProcessing = false;           
	/**
	 * Direction of the current load: true prepends a lower page requested in descending order,
	 * false appends the next higher page.
	 */
	private boolean isScrollUp = false;	
	
	/**
	 * True while the list shows only downloaded chapters from the local table; scroll paging is
	 * off then, and the online and offline loaders set it themselves.
	 */
	private static Boolean exchangeModeIsLoadLocalFile=false;	
	
	/**
	 * Total chapter count, from the service's "param" block online or from the info table's cnt
	 * offline; hasLoadCount is how many rows have been added so far.
	 */
	private static int MaxCount = 0;			
	private static int hasLoadCount = 0;
	
	/**
	 * Smallest and largest numberset among loaded rows, 0 meaning none yet; MaxNumberset below
	 * MaxCount allows bottom loading, and both bound the batch-download inputs.
	 */
	private static int MinNumberset = 0;	
	private static int MaxNumberset = 0;	
	
	/**
	 * Range of pages already loaded; page 1 holds FirstPageSize rows and each later page PageSize
	 * rows, so with both at 50, page 3 is chapters 101 to 150.
	 */
	private static int MinPageNumber = 1;	
	private static int MaxPageNumber = 1;	
	
	private MyApplication app;
	private LoadingOnlyAnimation dialog;
	private MyHandler myHandler;	
	/**
	 * Written by the worker thread and read by MyHandler only after the posted message arrives, so
	 * rows are applied on the UI thread.
	 */
	private String[][] loadedArray;	//子线程取得的一页数据
	private String ResultCode_;
	private String ResultMSG_;
	/**
	 * An empty errorMSG means success; errorCode 1 sends the user to ErrorActivity, while 0 with a
	 * message only shows a toast.
	 */
	private String errorMSG;	
	private int errorCode=0;
	
	private int FirstPageSize = 50;	
	private int PageSize = 50;					
	/**
	 * Values per chapter in the service's flat "list" property; arrays built from it have
	 * infoColCNT+4 = 12 columns: bookid, the 8 service values, then downloadstat, downloadsize and
	 * restsize.
	 */
	private int infoColCNT = 8;
	
	private Handler handler=new Handler();
	/**
	 * MyListAdapter reads these keys by index: 0 to 3 for the id, numberset, title and size text,
	 * and 10 to 12 for download state, downloaded bytes and remaining bytes.
	 */
	String[] mFrom ={"bookfileid","numberset","title","filesize","filepath","filename","filetype","numbersetint","filesizeint","stat","downloadstat","downloadsize","restsize"};
	/**
	 * View ids in the order getView binds them; index 4 is the row's download button, and its id
	 * is the value handler_ switches on.
	 */
	int[]    mTo ={R.id.TextView_bookfileID,R.id.TextView_Numberset,R.id.TextView_Title,R.id.TextView_FileSize,R.id.buttonDownLoad,R.id.TextView_downloadStat,R.id.TextView_downloadSize,R.id.TextView_restSize};
				
	/**
	 * Scratch map shared by updateAdapter and downloadBookFile; each use assigns a new HashMap
	 * before filling it, so rows already in mList are never changed through it.
	 */
	Map<String, Object> mMap = null;

	/**
	 * Chooses between reloading and reusing the static rows, wires item clicks and scroll paging,
	 * then either rebinds the kept rows with their saved counters or starts the first load through
	 * getMainData.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
    	myContext=getActivity();
		myView= inflater.inflate(R.layout.fragment_chapterlist, null);//关联布局文件
			
		app = ((MyApplication)getActivity().getApplication());
			
		if(BookInfoActivity.IsFreshData)
		{
			// A fresh open drops the rows kept from the previous book, so the empty check below
			// triggers a new load.
			mList.clear();
		}
		if (mList.size()<=0)
		{
			exchangeModeIsLoadLocalFile = BookInfoActivity.IsLoadLocalFile;	//上一次播放章节的模式（网络/本地）
			// Counters are reset first so that setPageNumber can move the starting page to the
			// last played chapter.
			iniParam();				
			setPageNumber();	
		}
		else
		{
			// The rows already exist, so showMainData must only notify the adapter, not reattach
			// it or scroll again.
			isFirstLoadData=false;
		}
		
		buttonNumberset=(Button) myView.findViewById(R.id.buttonNumberset);
		buttonNumberset.setOnClickListener(new buttonNumbersetListener());
		buttonDownLoad=(Button) myView.findViewById(R.id.buttonDownLoad);
		buttonDownLoad.setOnClickListener(new buttonDownLoadListener());
		TextView_HeadTitle=(TextView) myView.findViewById(R.id.TextView_HeadTitle);
				
		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.listview_booklist_footer, null);
		textViewloadMore=(TextView) loadMoreView.findViewById(R.id.textViewloadMore);

		myListView=(ListView) myView.findViewById(R.id.listviewmain);
		// The footer is not selectable but is counted by the ListView, which is why bottom
		// detection compares against getCount() - 1.
		myListView.addFooterView(loadMoreView, null, false);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				// Playback is allowed when connected, or offline only when the table marks this
				// chapter as downloaded (downloadstat 12); the state is read from the table rather
				// than from the row map.
				HashMap<String, Object> map = (HashMap<String, Object>)parent.getItemAtPosition(position);
				//开始 播放所选章节
				String bookfileid_=String.valueOf(map.get("bookfileid"));	
				int downloadstat_=0;
				SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
				if (myHelper_!=null)
				{
					String SQLStr_="select downloadstat from "+app.BookFileTableName+" where bookfileid = "+DatabaseUtils.sqlEscapeString(bookfileid_);
					Cursor result_= myHelper_.QueryRecord(false,app.BookFileTableName,SQLStr_);	
					if(result_.getCount()>0)
					{ 
						result_.moveToFirst();
						downloadstat_=result_.getInt(0);
					}
					result_.close();
					myHelper_.close();

					if (PublicMethod.IsHaveInternet(myContext) || downloadstat_==12)
					{
						// Highlights the chosen row, tells the application which mode the chapter
						// came from, starts PlayerService with action 1 and broadcasts action 32
						// on PlayBookAction.
						selectMyListViewItem(myListView,BookInfoActivity.InfoID,bookfileid_);
						app.setIsLoadLocalFile(exchangeModeIsLoadLocalFile);	
						playMusic(1,bookfileid_);	
						sendMessage(32,"",app.PlayBookAction);
					}
					else
					{
					    T.showShort(myContext, getString(R.string.error_msg_IsConnectIP));
					}	
				}
			}
		});
			
		// getView never sets text colours, so recycled rows keep the colour of their previous
		// chapter; onScroll recolours the visible rows on every callback.
		myListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) 
			{
				if (myListView.getCount() >1)
				{
					// When the book in lastPlayVariable[0] matches element 7 of the playing file
					// info, the playing file's element 1 is highlighted; otherwise
					// lastPlayVariable[1] is.
					String[] myArray_ =app.getPlayingBookFileInfo();
					if (BookInfoActivity.lastPlayVariable[0].equalsIgnoreCase(myArray_[7]))					
					{
						setIsPlayingItemTextColor(myArray_[1]);
					}				
					else
					{
						setIsPlayingItemTextColor(BookInfoActivity.lastPlayVariable[1]);
					}
				}
			}
				
			// Pages load only when idle, online, connected and not already loading. At the top
			// with MinPageNumber above 1 the previous page is fetched; with the footer last
			// visible and MaxNumberset below MaxCount, the next one is. With only page 3 loaded,
			// scrolling to the top requests page 2 in descending order and prepends it.
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1)
			{
				if ((!isProcessing) && (!exchangeModeIsLoadLocalFile) && (PublicMethod.IsHaveInternet(myContext)))
				{
					if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)  // 当停止滚动时
					{
						if (arg0.getFirstVisiblePosition()==0 && MinPageNumber>1)
						{
							isScrollUp=true;
							loadMoreDataTop();
						}
						else
						{
							if (arg0.getLastVisiblePosition() == (arg0.getCount() - 1) && MaxNumberset<MaxCount)
							{
								isScrollUp=false;
								loadMoreDataBottom();
							}
						}
					}
				}
			}
		});
			
		// For kept rows, a new adapter is bound to the new ListView and the header and footer are
		// redrawn from the static counters without any load.
		if (mList.size()>0)		
		{
			myAdapter=new MyListAdapter(myContext,mList, R.layout.list_item_chapter, mFrom, mTo);
			myAdapter.setHandler(handler_);
			myListView.setAdapter(myAdapter);
			if (exchangeModeIsLoadLocalFile)
			{
				TextView_HeadTitle.setText("共"+String.valueOf(hasLoadCount)+"/"+String.valueOf(MaxCount)+"集（已下载）");
			}
			else
			{
				TextView_HeadTitle.setText("共"+String.valueOf(hasLoadCount)+"/"+String.valueOf(MaxCount)+"集（在线）");
			}
			if (hasLoadCount<MaxCount && (!exchangeModeIsLoadLocalFile))
			{
				textViewloadMore.setText("上下滑动加载更多数据（"+String.valueOf(hasLoadCount)+"/"+String.valueOf(MaxCount)+"）");
			}
			else
			{
				textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(hasLoadCount)+"/"+String.valueOf(hasLoadCount)+"）！");
			}
		}
		else
		{
			getMainData();	
		}
			
    	if (broadcastReceiver == null)	//once for the fragment, also when only its view is rebuilt
    	{
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(app.PlayBookAction);
    		broadcastReceiver = new UpdateUIBroadcastReceiver();
    		myContext.registerReceiver(broadcastReceiver, filter);
    	}
		return myView;
	}
		
	/**
	 * Undoes the registration made in onCreateView and dismisses the loading dialog along with the
	 * fragment.
	 */
	@Override
	public void onDestroy()
	{
		myContext.unregisterReceiver(broadcastReceiver);
		if (dialog != null)
		{
			dialog.dismiss();
		}
	    super.onDestroy();
	}	
	
	/**
	 * Sets all paging counters to an empty state on page 1; the callers shown either find mList
	 * already empty or clear it next, so counters and rows agree.
	 */
	private void iniParam()
	{
		MaxCount = 0;			//当前绑定的图书信息总记录数	
		MinNumberset = 0;		//已经load数据中最小集数
		MaxNumberset = 0;		//已经load数据中最大集数
		FirstPageSize =50;		//第一次load数据的条数	
		PageSize = 50;			//第二次以后load数据的条数	
		MinPageNumber = 1;		//已经load数据中的最小页次
		MaxPageNumber = 1;		//已经load数据中的最大页次
		hasLoadCount=0;			//已经获取的数据条数（和已经显示的一致）
	}
	
	/**
	 * Starts on the page that holds the last played chapter number (lastPlayVariable[2]) when it
	 * and lastPlayVariable[0] are set. The page is (n - FirstPageSize - 1) / PageSize + 2: n = 120
	 * gives 69/50 + 2 = 3, n = 51 gives 2, and n up to 50 stays on page 1. Both bounds match
	 * because only that page loads first.
	 */
	private void setPageNumber()
	{
		if (!BookInfoActivity.lastPlayVariable[0].equalsIgnoreCase("") && !BookInfoActivity.lastPlayVariable[2].equalsIgnoreCase(""))
		{
			int numberset_=Integer.parseInt(BookInfoActivity.lastPlayVariable[2]);
			if (numberset_>FirstPageSize)
			{
				MaxPageNumber=(numberset_-FirstPageSize-1)/PageSize+2;
				MinPageNumber=MaxPageNumber;
			}
		}
	}

	/**
	 * Registered once in onCreateView for PlayBookAction broadcasts and unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver;
		  
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver
	{ 
		/**
		 * Action 5 carries a chapter id to highlight. Actions 11 to 14 carry bookfileid_ and a
		 * size text in msg_; the matching row is replaced by a copy whose filesize is msg_ and
		 * whose downloadstat is the action number, stopping at the first match. Other actions are
		 * ignored.
		 */
		public void onReceive(Context context_, Intent intent_) 
		{ 
	    	int action_ = intent_.getExtras().getInt("action_");	
	    	String msg_=intent_.getExtras().getString("msg_");
		    if (action_==5)	//播放状态
		    {
		    	setIsPlayingItemTextColor(msg_);
		    }
		    else
		    {
			    if(action_==11 || action_==12 || action_==13 || action_==14)
			    {
			    //下载中更新下载状态（下载进度）
			    	if (mList==null)
			    	{
			    		return;
			    	}
			    	String bookfileid_=intent_.getExtras().getString("bookfileid_");	
			    	if (!bookfileid_.equalsIgnoreCase(""))
			    	{	
				    	for (int i=0; i<mList.size(); i++)
				    	{
				    		HashMap<String, Object> map_ = (HashMap<String, Object>)mList.get(i);
				    		if (bookfileid_.equalsIgnoreCase(map_.get("bookfileid").toString()))
				    		{
								Map<String, Object> mMap = new HashMap<String, Object>();
								mMap.put("id",map_.get("id"));
								mMap.put("bookfileid",map_.get("bookfileid"));
								mMap.put("title", map_.get("title"));
								mMap.put("numberset", map_.get("numberset"));
								mMap.put("filesize", msg_);
								mMap.put("filepath", map_.get("filepath"));
								mMap.put("filename",map_.get("filename"));
								mMap.put("filetype",map_.get("filetype"));
								mMap.put("numbersetint", map_.get("numbersetint"));
								mMap.put("filesizeint", map_.get("filesizeint"));
								mMap.put("stat",map_.get("stat"));
								mMap.put("downloadstat",action_);
								mMap.put("downloadsize",map_.get("downloadsize"));
								mMap.put("restsize",map_.get("restsize"));
								mList.set(i, mMap);
					    		myAdapter.notifyDataSetChanged();
				    			return;
				    		}
				    	}
			    	}
			    }
		    }
		}
	}		

	/**
	 * Requests the page below MinPageNumber and prepends it. The decrement comes before the load
	 * because MyThread reads MinPageNumber when isScrollUp is true; when all rows are loaded or in
	 * local mode, only the footer changes.
	 */
	public void loadMoreDataTop()
	{
		if (hasLoadCount<MaxCount && (!exchangeModeIsLoadLocalFile))
		{
			isScrollUp=true;
			MinPageNumber--;
			getMainData();
		}
		else
		{
			textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(hasLoadCount)+"/"+String.valueOf(hasLoadCount)+"）！");
		}
	}

	/**
	 * Mirror of loadMoreDataTop for the bottom: MaxPageNumber is raised first, and MyThread
	 * requests that page in ascending order.
	 */
	public void loadMoreDataBottom()
	{
		if (hasLoadCount<MaxCount && (!exchangeModeIsLoadLocalFile))
		{
			isScrollUp=false;
			MaxPageNumber++;
			getMainData();
		}
		else
		{
			textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(hasLoadCount)+"/"+String.valueOf(hasLoadCount)+"）！");
		}
	}
	
	/**
	 * Starts one background load. It shows the reused loading dialog, which cannot be dismissed by
	 * touching outside, and marks the footer as loading. MyHandler is created here on the UI
	 * thread, so its messages run on that thread's looper. Calls made while isProcessing is set
	 * are ignored.
	 */
	private void getMainData()	
	{
		if (!isProcessing)
		{
			isProcessing=true;
			if (dialog==null)
			{
				dialog=new LoadingOnlyAnimation(myContext,false);
				dialog.setCanceledOnTouchOutside(false);
			}
			if( !dialog.isShowing())
			{
				dialog.show();  
			}
			textViewloadMore.setText(getString(R.string.text_dialog_loading));
			
			myHandler = new MyHandler();
			MyThread m = new MyThread(); 
			new Thread(m).start();	
		}
	}
			
	/**
	 * Runs on the UI thread after updateAdapter. It redraws the loaded/total header with the mode
	 * suffix, attaches or refreshes the adapter, and on the first load scrolls to the row whose
	 * bookfileid equals lastPlayVariable[1]. The footer shows loaded/total while online rows
	 * remain, otherwise the end text with loaded/loaded.
	 */
	private void showMainData()	
	{
		if (exchangeModeIsLoadLocalFile)
		{
			TextView_HeadTitle.setText("共"+String.valueOf(hasLoadCount)+"/"+String.valueOf(MaxCount)+"集（已下载）");
		}
		else
		{
			TextView_HeadTitle.setText("共"+String.valueOf(hasLoadCount)+"/"+String.valueOf(MaxCount)+"集（在线）");
		}

		if (isFirstLoadData)
		{
			myListView.setAdapter(myAdapter);
		}
		else
		{
			myAdapter.notifyDataSetChanged();
		}
		if (isFirstLoadData && myListView.getCount() >1 && (!BookInfoActivity.lastPlayVariable[1].equalsIgnoreCase("")))
		{
			for (int i=0; i<mList.size(); i++)
			{
				HashMap<String, Object> map_ = (HashMap<String, Object>)mList.get(i);
				if (BookInfoActivity.lastPlayVariable[1].equalsIgnoreCase(map_.get("bookfileid").toString()))
				{
					myListView.setSelection(i);		
					break;
				}
			}
		}
		// The first load counts as done only once an adapter exists; an empty first result leaves
		// isFirstLoadData true, so a later load still attaches the adapter.
		if (myAdapter!=null) isFirstLoadData=false;

		if (hasLoadCount<MaxCount && (!exchangeModeIsLoadLocalFile))
		{
			textViewloadMore.setText("上下滑动加载更多数据（"+String.valueOf(hasLoadCount)+"/"+String.valueOf(MaxCount)+"）");
		}
		else
		{
			textViewloadMore.setText("已经到底，没有更多数据（"+String.valueOf(hasLoadCount)+"/"+String.valueOf(hasLoadCount)+"）！");
		}
	}		

	/**
	 * Sets downloadstat on the rows from the one with bookfileidBegin_ to the one with
	 * bookfileidEnd_, inclusive, by list position. The end is searched from the begin index
	 * onward, and an id that is not found leaves its index at 0. Rows are replaced by copies
	 * holding stat_ as a String, which the adapter reads through toString just like the int
	 * states.
	 */
	private void changeDownloadStat(String stat_,String bookfileidBegin_,String bookfileidEnd_)	
	{
		int indexBegin_=0;	int indexEnd_=0;
	    for(int i=0; i<mList.size(); i++)
		{
	    	HashMap<String, Object> map_ = (HashMap<String, Object>)mList.get(i);
	    	if (bookfileidBegin_.equalsIgnoreCase(map_.get("bookfileid").toString()))
	    	{
	    		indexBegin_=i;
	    		break;
	    	}
	    }	
	
	    for (int i=indexBegin_; i < mList.size(); i++)
	    {
	    	HashMap<String, Object> map_ = (HashMap<String, Object>)mList.get(i);
	    	if (bookfileidEnd_.equalsIgnoreCase(map_.get("bookfileid").toString()))
	    	{
	    		indexEnd_=i;
	    		break;
	    	}
	    }	
		for(int i=indexBegin_; i <= indexEnd_; i++)
		{
	    	HashMap<String, Object> map_ = (HashMap<String, Object>)mList.get(i);
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("id",map_.get("id"));
			mMap.put("bookid",map_.get("bookid"));
			mMap.put("bookfileid",map_.get("bookfileid"));
			mMap.put("title", map_.get("title"));
			mMap.put("numberset", map_.get("numberset"));
			mMap.put("filesize", map_.get("filesize"));
			mMap.put("filepath", map_.get("filepath"));
			mMap.put("filename",map_.get("filename"));
			mMap.put("filetype",map_.get("filetype"));
			mMap.put("numbersetint", map_.get("numbersetint"));
			mMap.put("filesizeint", map_.get("filesizeint"));
			mMap.put("stat",map_.get("stat"));
			mMap.put("downloadstat",stat_);
			mMap.put("downloadsize",map_.get("downloadsize"));
			mMap.put("restsize",map_.get("restsize"));
			mMap.put("bookname",map_.get("bookname"));
			mList.set(i, mMap);
		}
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Receives row-button clicks from MyListAdapter, where what is the clicked view's id and arg1
	 * the row position; only the row download button is handled.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
				
			switch(msg.what)
			{
				case R.id.buttonDownLoad:
				    downloadBookFile(msg.arg1);
				    break;
			}
		}
	};
		
	/**
	 * Fetches one page from GetBookFile on the worker thread, saves it to the local table, then
	 * rereads those rows so the stored download columns replace the zeros. Desc_ is "1" for upward
	 * loads, so the page comes back in descending order. On failure it returns null with errorMSG
	 * set; a nonzero service result code leaves errorCode 0, which gives only a toast.
	 */
	private String[][] getAdapterData_online(String infoid_,int firstPagesize_,int pagesize_,int pagenumber_)
	{
	    exchangeModeIsLoadLocalFile=false;
	    errorCode = 0;
		errorMSG = "";
			
		String[][] myArray_=null;
		String webServiceMethodName_="GetBookFile";	
		String webServiceNS_ = "Ting.Sample";	
		String webServiceURL_ = "http://webservice.example/"+"ServiceGetBookFile.asmx";
		String webServiceSoapAction_ = webServiceNS_ + "/" + webServiceMethodName_;
			
		String[][] request_=new String[8][2]; 
		request_[0][0]="CMark";	request_[0][1]=app.getDeviceID();
		request_[1][0]="controlID";	request_[1][1]="1_"+webServiceMethodName_;
		request_[2][0]="InfoID_";	request_[2][1]="";
		request_[3][0]="BookID_";	request_[3][1]=infoid_;
		request_[4][0]="FirstPageSize_";	request_[4][1]=String.valueOf(firstPagesize_);
		request_[5][0]="PageSize_";	request_[5][1]=String.valueOf(pagesize_);
		request_[6][0]="PageNumber_";	request_[6][1]=String.valueOf(pagenumber_);
		request_[7][0]="Desc_";	
		if (isScrollUp)		request_[7][1]="1";
		else request_[7][1]="0"; 
	
		SoapObject object = PublicMethod.getWebService(webServiceNS_,webServiceURL_,webServiceMethodName_,webServiceSoapAction_,8,request_);	
		if (object != null)
		{	
			ResultCode_=object.getPropertyAsString(0);
			ResultMSG_=object.getPropertyAsString(1);
			if (ResultCode_.equalsIgnoreCase("0"))
			{
				SoapObject soapChilds_ = (SoapObject)object.getProperty("param");
				if (soapChilds_.getPropertyCount()<=0)
				{
					errorCode=1;
					errorMSG=myContext.getString(R.string.error_msg_getWebserviceError);
				}
				else
				{
					// The first "param" value is the total chapter count used for paging, the
					// header and the footer.
					MaxCount=Integer.parseInt(soapChilds_.getPropertyAsString(0));	//	获取数据总数（MaxCount）
					soapChilds_ = (SoapObject)object.getProperty("list");  
					int m_=0;
					// The "list" property is flat, with infoColCNT values per chapter: 16 values
					// give 2 rows, and row m takes values 8m to 8m+7 into columns 1 to 8.
					myArray_ = new String[soapChilds_.getPropertyCount()/infoColCNT][infoColCNT+4];
					for (int i = 0; i < soapChilds_.getPropertyCount(); i=i+infoColCNT)	
					{ 
						myArray_[m_][0] = BookInfoActivity.InfoID;
						for (int j = 0; j < infoColCNT; j++)
						{
	  						myArray_[m_][j+1] = soapChilds_.getPropertyAsString(infoColCNT*m_+j);	
						}
						myArray_[m_][9] = "0";		//downloadstate	下载状态（0，未下载；12，已下载）
						myArray_[m_][10] = "0";		//downloadsize	已经下载字节数
						myArray_[m_][11] = "0";		//restsize	剩余字节数
						m_=m_+1;
					}
					// Columns 0 to 8 go to the file table, and numberset goes to the play-param
					// table, both matched by bookfileid.
					saveBookFileInfo(BookInfoActivity.InfoID,myArray_);
						
					// Builds an escaped IN list of this page's ids and blanks every cell, so the
					// rows are refilled below in query order.
					String bookfileidStr_=""; 
					for (int i=0; i<myArray_.length; i++)
					{
						if (bookfileidStr_.equalsIgnoreCase(""))
						{
							bookfileidStr_=DatabaseUtils.sqlEscapeString(myArray_[i][1]);
						}	
						else
						{
							bookfileidStr_=bookfileidStr_+","+DatabaseUtils.sqlEscapeString(myArray_[i][1]);
						}

						for (int j=0; j<infoColCNT+4; j++)
						{
							myArray_[i][j]="";
						}
					}

					SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
					// The columns come back in the array's own order; on upward loads the
					// descending sort gives updateAdapter the order it expects for prepending.
					String SQLStr_="select bookid,bookfileid,title,numberset,filesize,filepath,filename,filetype,stat,downloadstat,downloadsize,restsize from "+app.BookFileTableName+" where bookid = '"+BookInfoActivity.InfoID+"' and bookfileid in("+bookfileidStr_+") order by numberset";				    	
					if (isScrollUp) SQLStr_=SQLStr_+" desc";
					
					Cursor result_= myHelper_.QueryRecord(false,app.BookFileTableName,SQLStr_);	
					if(result_.getCount()>0)
					{ 
						result_.moveToFirst();
						for(int i=0; i<result_.getCount(); i++)
						{ 
							for (int j=0;j<result_.getColumnCount();j++)
							{
		    						// Null numeric columns (bookid, bookfileid, numberset,
		    						// filesize, stat, downloadstat, downloadsize, restsize) become
		    						// "0" so Integer.parseInt in updateAdapter gets a number; null
		    						// text columns become "".
		    						if (result_.getString(j)==null)
		    						{
		    							if ((j==0) || (j==1) || (j==3) || (j==4) || (j==8) || (j==9) || (j==10) || (j==11))
		    							{
		    								myArray_[i][j]="0";
		    							}
		    							else
		    							{
		    								myArray_[i][j]="";
		    							}
		    						}
		    						else
		    						{
		    							myArray_[i][j]=result_.getString(j);
		    						}
							}
							result_.moveToNext();
						}
					}
					result_.close();
					myHelper_.close();
				}
			}
			else
			{
				errorMSG=ResultMSG_;
			}
		}
		else
		{
			errorCode=1;
			errorMSG=myContext.getString(R.string.error_msg_getWebserviceError);
		}
			
		return myArray_;	
	}
	
	/**
	 * Local mode returns every chapter of the book whose downloadstat is 12, in numberset order,
	 * joined with the info table to read the total from b.cnt. The array drops that last column,
	 * so it has the same 12 columns as the online result. When nothing is downloaded, MaxCount
	 * stays 0 and null is returned.
	 */
	private String[][] getAdapterData_offline(String infoid_,int firstPagesize_,int pagesize_,int pagenumber_)
	{
		exchangeModeIsLoadLocalFile=true;
		
		String[][] myArray_=null;
		errorCode=0;
		errorMSG="";
			
		MaxCount = 0;		
		SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
		String SQLStr_="select a.bookid,a.bookfileid,a.title,a.numberset,a.filesize,a.filepath,a.filename,a.filetype,a.stat,a.downloadstat,a.downloadsize,a.restsize,b.cnt from "+app.BookFileTableName+" a, "
										      								+app.BookInfoTableName+" b where a.bookid=b.bookid and a.downloadstat = 12 and a.bookid = '"+BookInfoActivity.InfoID+"' order by a.numberset";
		Cursor result_= myHelper_.QueryRecord(false,app.BookFileTableName,SQLStr_);	
		if(result_.getCount()>0)
		{ 
			myArray_=new String[result_.getCount()][result_.getColumnCount()-1];
			result_.moveToFirst();
			MaxCount = result_.getInt(12);				//当前绑定的图书信息总记录数	
			for(int i=0; i<result_.getCount(); i++)
			{ 
				for (int j=0;j<result_.getColumnCount()-1;j++)
				{
					if (result_.getString(j)==null)
					{
						if ((j==0) || (j==1) || (j==3) || (j==4) || (j==8) || (j==9) || (j==10) || (j==11))
						{
							myArray_[i][j]="0";
						}
						else
						{
							myArray_[i][j]="";
						}
					}
					else
					{
						myArray_[i][j]=result_.getString(j);
					}
				}
				result_.moveToNext();
			}
		}
		result_.close();
		myHelper_.close();

		return myArray_;	
	}
		
	/**
	 * Upserts each chapter's nine service columns into the file table and its bookid and numberset
	 * into the play-param table, matched by bookfileid. Nothing is written for an empty info id or
	 * a null or empty array.
	 */
	private void saveBookFileInfo(String infoid_,String[][] myArray_)		
	{
		if ((!infoid_.equalsIgnoreCase(""))&&(myArray_!=null))
		{
			if (myArray_.length>0)
			{
				SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
				String[] columnStr1_ = {"bookid","bookfileid","title","numberset","filesize","filepath","filename","filetype","stat"};
				String[] valuesStr1_ = new String[infoColCNT+1];	
        		String whereStr_="";
		    	for (int i=0; i < myArray_.length; i++)
		    	{
		    		for(int j = 0; j < infoColCNT+1; j++)
		    		{
		    			valuesStr1_[j] = myArray_[i][j];
		    		}
		    		whereStr_="bookfileid = "+DatabaseUtils.sqlEscapeString(myArray_[i][1]);					
		    		myHelper_.MyReplaceRecord(false,true,app.BookFileTableName, columnStr1_,valuesStr1_,whereStr_);	
				}
						
				String[] columnStr2_ = {"bookid","numberset"};
				String[] valuesStr2_ = new String[2];	
		    	for (int i=0; i < myArray_.length; i++)
		    	{
		    		valuesStr2_[0] = myArray_[i][0];
		    		valuesStr2_[1] = myArray_[i][3];
		    		whereStr_="bookfileid = "+DatabaseUtils.sqlEscapeString(myArray_[i][1]);					
		    		myHelper_.MyReplaceRecord(false,false,app.BookPlayParamTableName, columnStr2_, valuesStr2_,whereStr_);	
				}
				myHelper_.close();	//关闭数据库
			}
		}
	}
		
	/**
	 * Turns a 12-column page into row maps on the UI thread: numberset is wrapped in the episode
	 * label, and filesize becomes display text. Local and downward pages are appended. Upward
	 * pages arrive descending and each row is inserted at 0, so rows 100, 99, …, 51 end up as
	 * 51..100 ahead of the existing rows. MinNumberset and MaxNumberset then widen to cover the
	 * page.
	 */
	private void updateAdapter(String[][] myArray_)
	{
		if (myArray_!=null)	
		{
			int m_=0;
			if (myArray_.length>0)
			{
				for (int i=0;i<myArray_.length;i++)
				{
					mMap = new HashMap<String, Object>();
					mMap.put("id",myArray_[i][1]);
							
					mMap.put("bookfileid",myArray_[i][1]);
					mMap.put("title", myArray_[i][2]);
					mMap.put("numberset", "第"+myArray_[i][3]+"集");
					String Str_="";
						
					// State 11 while the application's download state is 1 shows the loading text.
					// States 13 and 14 show the percent done: 300 downloaded and 700 remaining
					// give 300*100/1000 = 30%. Any other state shows filesize/1024 to one decimal,
					// so 2560 gives 2.5M.
					if (app.getDownloadStat()==1 && (myArray_[i][9].equalsIgnoreCase("11")))
					{
						Str_=getString(R.string.text_loading);
					}
					else
					{
						if ((myArray_[i][9].equalsIgnoreCase("13")) || (myArray_[i][9].equalsIgnoreCase("14")))
						{
							int downloadSize_=Integer.parseInt(myArray_[i][10]);
							int restSize_=Integer.parseInt(myArray_[i][11]);
							if (downloadSize_==0)
							{
								Str_="0%";
							}
							else
							{
								// The long multiply keeps downloadSize_*100 from overflowing int
								// before the division.
								Str_=String.valueOf(downloadSize_*100L/(downloadSize_+restSize_))+"%";
							}
						}
						else
						{
							int fileSize_=Integer.parseInt(myArray_[i][4]);
							Str_=String.valueOf(Math.round(fileSize_/1024f*10.0)/10.0)+"M";
						}
					}
						
					mMap.put("filesize", Str_);
					mMap.put("filepath", myArray_[i][5]);
					mMap.put("filename",myArray_[i][6]);
					mMap.put("filetype",myArray_[i][7]);
					mMap.put("numbersetint", myArray_[i][3]);
					mMap.put("filesizeint", Integer.parseInt(myArray_[i][4]));
					mMap.put("stat",myArray_[i][8]);
					mMap.put("downloadstat",myArray_[i][9]);
					mMap.put("downloadsize",myArray_[i][10]);
					mMap.put("restsize",myArray_[i][11]);

					if (exchangeModeIsLoadLocalFile || (!isScrollUp))
					{
						mList.add(mMap);
					}
					else
					{
						mList.add(0, mMap);
					}
				}
			
				// On upward online pages the smallest numberset is in the last row, otherwise in
				// the first row; the largest is at the other end. A 0 there skips both updates.
				if ((!exchangeModeIsLoadLocalFile) && isScrollUp)
				{
				 	m_=Integer.parseInt(myArray_[myArray_.length-1][3]);
				}
				else
				{
					m_=Integer.parseInt(myArray_[0][3]);
				}
				if (m_>0)
				{
					if (MinNumberset==0)
					{
						MinNumberset=m_;
					}
					else
					{
						if (MinNumberset>m_)
						{
							MinNumberset=m_;
						}
					}
				
					if ((!exchangeModeIsLoadLocalFile) && isScrollUp)
					{
					 	m_=Integer.parseInt(myArray_[0][3]);
					}
					else
					{
						m_=Integer.parseInt(myArray_[myArray_.length-1][3]);
					}
					
					if (MaxNumberset<m_)
					{
						MaxNumberset=m_;
					}
				}
				// Only the first load creates the adapter; it wraps mList itself, so later loads
				// just notify it.
				if (isFirstLoadData) 
				{
					myAdapter=new MyListAdapter(myContext,mList, R.layout.list_item_chapter, mFrom, mTo);
					myAdapter.setHandler(handler_);
				}
			}
		}
	}
		
    //播放音乐
	private void playMusic(int action_,String bookfileid_)	
	{
        // PlayerService receives the action code and the chapter id as extras.
        Intent intent =new Intent();
        intent.putExtra("action_",action_);
        intent.putExtra("bookfileid_",bookfileid_);
        intent.setClass(myContext, PlayerService.class);
        myContext.startService(intent);
	}

	/**
	 * Colours the visible row whose hidden bookfileID text equals the id and greys every other
	 * visible row; rows that scroll in later are recoloured by onScroll.
	 */
	private void setIsPlayingItemTextColor(String bookfileid_)
	{
		if (myListView!=null && (!bookfileid_.equalsIgnoreCase("")))
		{
			for (int i=0; i < myListView.getChildCount()-1; i++)		//不处理最后一个子项
			{
				View view_ = myListView.getChildAt(i);  
				if (view_ != null)
				{
					TextView tv_=(TextView) view_.findViewById(R.id.TextView_bookfileID);
					if(tv_.getText().toString().equalsIgnoreCase(bookfileid_))
					{
						tv_=(TextView) view_.findViewById(R.id.TextView_Numberset);
						tv_.setTextColor(getResources().getColor(R.color.menu_2_backcolor));
						tv_=(TextView) view_.findViewById(R.id.TextView_Title);
						tv_.setTextColor(getResources().getColor(R.color.menu_2_backcolor));
					}
					else
					{
						tv_=(TextView) view_.findViewById(R.id.TextView_Numberset);
						tv_.setTextColor(getResources().getColor(R.color.gray));
						tv_=(TextView) view_.findViewById(R.id.TextView_Title);
						tv_.setTextColor(getResources().getColor(R.color.gray));
					}
				}
			}									
		}	
	}
	
	/**
	 * When the list has no child views yet, the colouring is posted to the list's queue so the
	 * rows exist when it looks them up.
	 */
	private void selectMyListViewItem(ListView listview_,final String bookid_,final String bookfileid_)	
	{
		if (listview_!=null && (!bookid_.equalsIgnoreCase("")) && (!bookfileid_.equalsIgnoreCase("")))
		{
			if (listview_.getChildCount()<=0)
			{
				listview_.post(new Runnable(){ 
					public void run() 
					{ 
						setIsPlayingItemTextColor(bookfileid_);
					} 
				});
			}
			else
			{
				setIsPlayingItemTextColor(bookfileid_);
			}
		}	 
	}
	
	/**
	 * A new one is created per load in getMainData; the worker posts one empty message, and all
	 * results travel through the fragment's fields.
	 */
	class MyHandler extends Handler
	{
		public MyHandler()
		{}
  
		public MyHandler(Looper L)
		{
			super(L);
		}
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (!isAdded()) return;		//页面已关闭
			// Errors hide the dialog and release isProcessing without touching the list; errorCode
			// 0 only shows a toast, while any other code opens ErrorActivity with the message and
			// closes the host activity.
			if (!errorMSG.equalsIgnoreCase(""))
			{
				if (dialog!=null)	dialog.hide();
				isProcessing=false;
			
				if (errorCode!=0)
				{
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_",errorMSG);
					startActivity(intent_);	
					getActivity().finish();
				}
				else
				{
					T.showShort(myContext, errorMSG);  
				}
			}
			else
			{
				if (loadedArray!=null) updateAdapter(loadedArray);	//装载信息，在主线程
				showMainData();						//显示主信息
				if (dialog!=null)	dialog.hide();
				isProcessing=false;
			}
		}
	}
	
	/**
	 * Picks the page number by direction, loads online when not in local mode and connected,
	 * otherwise from the local table, updates hasLoadCount and stores the rows in loadedArray. The
	 * message is sent after the try block, so MyHandler runs even if the sleep is interrupted.
	 */
	class MyThread implements Runnable
	{
		public void run()
		{
			try	
			{
				int pagenumber_ = MaxPageNumber;	//滑动到底加载更多数据的取法
				if (isScrollUp) pagenumber_ = MinPageNumber;	
   
  				String[][] myArray_=null;
  				if ((!exchangeModeIsLoadLocalFile) && PublicMethod.IsHaveInternet(myContext))
  				{
  					myArray_=getAdapterData_online(BookInfoActivity.InfoID,FirstPageSize,PageSize,pagenumber_);
  					if (myArray_ != null && myArray_.length >0)
  					{
  						// An online page adds at most its page size to hasLoadCount: page 1 adds
  						// min(rows, FirstPageSize) and later pages min(rows, PageSize), so 30 rows
  						// on a third page after two full ones make 50+50+30 = 130.
  						int addCount_=0;
  						if (pagenumber_==1)
  						{
  							addCount_=0;
  							if (myArray_.length<FirstPageSize)
  							{
  								addCount_=myArray_.length;
  							}
  							else
  							{
  								addCount_=FirstPageSize;
  							}
  						}
  						else
  						{
  							if (myArray_.length<PageSize)
  							{
  								addCount_=myArray_.length;
  							}
  							else
  							{
  								addCount_=PageSize;
  							}
  						}
  						
  						if (hasLoadCount==0)
  						{
  							hasLoadCount=addCount_;
  						}
  						else
  						{
  							hasLoadCount=hasLoadCount+addCount_;
  						}
  					}	  					
  				}
  				else
  				{
  					// This branch also runs in online mode when there is no connection, and
  					// getAdapterData_offline then switches the fragment to local mode; the count
  					// is replaced because the whole downloaded set comes back in one call.
  					myArray_=getAdapterData_offline(BookInfoActivity.InfoID,FirstPageSize,PageSize,pagenumber_);		
  					if (myArray_ != null && myArray_.length >0)
  					{
  						hasLoadCount=myArray_.length;
  					}
  					else
  					{
  						hasLoadCount=0;
  					}
  				}
  				loadedArray=myArray_;				//由MyHandler在主线程装载
				Thread.sleep(0);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
		     }
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	}  

	/**
	 * Binds text from the keys in mFrom to the views in mTo through a ViewHolder, and forwards
	 * clicks on each row's download button to the Handler given by setHandler.
	 */
	public class MyListAdapter extends BaseAdapter
	{
		private Context con;
		private LayoutInflater lif;
		private List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		private int layout;
		private String[] mFrom;
		private int[] mTo;
		private Handler handler;

	    public void setHandler(Handler handler)
	    {
	        this.handler = handler;
	    }
		
		public MyListAdapter(Context context, List<Map<String, Object>> maps,int layout, String[] mFrom, int[] mTo) {
			this.con = context;
			this.lif = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.maps = maps;
			this.layout = layout;
			this.mFrom = mFrom;
			this.mTo = mTo;
		}

		@Override
		public int getCount()
		{
			return maps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return maps.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Recycled views reuse the holder stored in their tag; all texts, the button icon and the
		 * click listener are rebound on every call, so the listener always carries the current
		 * position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = lif.inflate(layout, null);
				viewHolder = new ViewHolder();				
				viewHolder.bookfileID = (TextView) convertView.findViewById(mTo[0]);
				viewHolder.Numberset = (TextView) convertView.findViewById(mTo[1]);
				viewHolder.Title = (TextView) convertView.findViewById(mTo[2]);
				viewHolder.FileSize = (TextView) convertView.findViewById(mTo[3]);
				viewHolder.buttonDownLoad = (Button) convertView.findViewById(mTo[4]);
				viewHolder.downloadStat = (TextView) convertView.findViewById(mTo[5]);
				viewHolder.downloadSize = (TextView) convertView.findViewById(mTo[6]);
				viewHolder.restSize = (TextView) convertView.findViewById(mTo[7]);

				convertView.setTag(viewHolder);				
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = maps.get(position);			
			viewHolder.bookfileID.setText(map.get(mFrom[0]).toString());
			viewHolder.Numberset.setText(map.get(mFrom[1]).toString());
			viewHolder.Title.setText(map.get(mFrom[2]).toString());
			
			// Icon by download state: 11 and 14 show pause, 12 delete, 13 download-stop, and any
			// other value, including 0, the plain download icon.
			String downloadStat_=map.get(mFrom[10]).toString();
			if (downloadStat_.equalsIgnoreCase("11"))		
			{
				viewHolder.buttonDownLoad.setBackgroundResource(R.drawable.player_pause);
			}
			else
			{
				if (downloadStat_.equalsIgnoreCase("12"))	
				{
					viewHolder.buttonDownLoad.setBackgroundResource(R.drawable.player_delete);
				}
				else
				{
					if (downloadStat_.equalsIgnoreCase("13"))	
					{
						viewHolder.buttonDownLoad.setBackgroundResource(R.drawable.player_download_stop);
					}
					else
					{
						if (downloadStat_.equalsIgnoreCase("14"))	
						{
							viewHolder.buttonDownLoad.setBackgroundResource(R.drawable.player_pause);
						}
						else
						{
							viewHolder.buttonDownLoad.setBackgroundResource(R.drawable.player_download);
						}
					}
				}
			}
			
			viewHolder.FileSize.setText(map.get(mFrom[3]).toString());
			viewHolder.downloadStat.setText(map.get(mFrom[10]).toString());
			viewHolder.downloadSize.setText(map.get(mFrom[11]).toString());
			viewHolder.restSize.setText(map.get(mFrom[12]).toString());

			// With no handler set, a click does nothing.
			viewHolder.buttonDownLoad.setOnClickListener(new View.OnClickListener() 
			{
		        @Override
		        public void onClick(View v)
		        {
		            if (handler != null)
		            {
		                Message msg = handler.obtainMessage();
		                msg.what = v.getId();
		                msg.arg1 = position;
		                handler.sendMessage(msg);
		            }
		        }
		    });
			
			return convertView;
		}
		
		public class ViewHolder
		{
			TextView bookfileID;
			TextView Numberset;
			TextView Title;
			TextView FileSize;
			Button  buttonDownLoad;
			TextView downloadStat;
			TextView downloadSize;
			TextView restSize;

		}
	}

	/**
	 * In online mode this builds one cell per page, four cells per inflated row, each labelled
	 * with its chapter range and highlighted when it equals MinPageNumber. In local mode the
	 * dialog holds only the mode-switch button.
	 */
	class buttonNumbersetListener implements View.OnClickListener
	{	
    	public void onClick(View arg0)	
    	{
    		AlertDialog.Builder customDialog = new AlertDialog.Builder(myContext);
    		View viewDia = LayoutInflater.from(myContext).inflate(R.layout.listview_chapterheader_numberset, null);
    		
    		if (!exchangeModeIsLoadLocalFile)
    		{
        		int cnt1_			=0;
        		int cnt2_			=0;
        		
        		LinearLayout mainLinearLayoutContent_ = (LinearLayout) viewDia.findViewById(R.id.Layout_Area1);
        		if (MaxCount>0) 
        		{
        			// cnt1_ is one less than the page count, and cnt2_ is the number of four-cell
        			// rows. For MaxCount 120, cnt1_ = 69/50 + 1 = 2 and cnt2_ = 1, and the index_
        			// > cnt1_ check allows 3 cells: 1-50, 51-100 and 101-120. With MaxCount 0, no
        			// cells are made.
        			cnt1_ = (MaxCount-FirstPageSize-1)/PageSize +1; 	//数据页码总数量
        			if (cnt1_ <=0) cnt1_=1;
        			cnt2_= cnt1_/4 +1;		//生成item框数量
        		}
    			int index_=0;
        		for (int i=0; i < cnt2_; i++)	
        		{
        			int[] AreaItem_ = {R.id.AreaItem_Layout1,R.id.AreaItem_Layout2,R.id.AreaItem_Layout3,R.id.AreaItem_Layout4};
        			int[] ImageView_ = {R.id.ImageView_Numberset1,R.id.ImageView_Numberset2,R.id.ImageView_Numberset3,R.id.ImageView_Numberset4};		  
        			int[] TextView_ = {R.id.TextView_Numberset1,R.id.TextView_Numberset2,R.id.TextView_Numberset3,R.id.TextView_Numberset4};
        				        	
        			View itemViewArea_ = View.inflate(myContext, R.layout.list_item_chapterheader_dialog_numberset, null);
        			mainLinearLayoutContent_.addView(itemViewArea_);
        					
        			for (int j=0; j<4; j++)
        			{
        				// index_ counts the cells made so far and ends up equal to this cell's
        				// page number, i*4+j+1.
        				if (index_>cnt1_) break;
        				index_++;
        				LinearLayout AreaItem_Layout_=(LinearLayout)itemViewArea_.findViewById(AreaItem_[j]);
     					ImageView ImageView_Numberset_=(ImageView)itemViewArea_.findViewById(ImageView_[j]);
 						TextView TextView_Numberset_=(TextView)itemViewArea_.findViewById(TextView_[j]);
     					int b_,e_;
 	        			if (i==0 && j==0)
 	        			{
 	        				b_=1;
 	        				e_=FirstPageSize;
 	        			}
 	        			else
 	        			{
 	        				// Cell k = i*4+j after the first covers FirstPageSize+(k-1)*PageSize+1
 	        				// to FirstPageSize+k*PageSize, so k = 2 gives 101 to 150, cut to
 	        				// MaxCount.
 	        				b_=FirstPageSize+(i*4+j-1)*PageSize+1;
 	        				e_=FirstPageSize+(i*4+j)*PageSize;
 	        			}
 	        			if (e_>MaxCount) e_=MaxCount;
 	        			TextView_Numberset_.setText(String.valueOf(b_)+"－"+String.valueOf(e_));
 	        			
 	        			if (index_==MinPageNumber)
 	        			{
 	        				ImageView_Numberset_.setVisibility(View.VISIBLE);
 	        				TextView_Numberset_.setTextColor(getResources().getColor(R.color.orange));
 	        			}
 	        			TextView_Numberset_.setVisibility(View.VISIBLE);

 	        			final int selectPage_ = i*4+j+1;
       					AreaItem_Layout_.setOnClickListener(new View.OnClickListener() 
       					{
       				        @Override
       				        public void onClick(View arg0)
       				        {
       				    		// Picking another page discards all loaded rows and loads just
       				    		// that page; picking the current page only closes the dialog.
       				    		if (selectPage_!=MinPageNumber)
       				    		{
       		    					MaxCount = 0;			//当前绑定的图书信息总记录数	
       		    					hasLoadCount=0;			//已经获取的数据条数
       		    					MinNumberset = 0;		//已经load数据中最小集数
 	       		    				MaxNumberset = 0;		//已经load数据中最大集数
 	       		    				MinPageNumber = selectPage_;	//已经load数据中的最小页次
 	       		    				MaxPageNumber = selectPage_;	//已经load数据中的最大页次
       								mList.clear();
       								getMainData();
       				    		}
       				    		mySelectDialog.dismiss();
       				        }
       				    });
       					
 	        			// With 50 or fewer chapters, cnt1_ is still 1, so without this stop a
 	        			// second cell labelled from 51 would follow the only real page.
 	        			if (cnt1_==1 && MaxCount <= FirstPageSize)
 	        			{
 	        				break;
 	        			}
        			}
        		}
    		}

	    	customDialog.setView(viewDia);
    		customDialog.setTitle("选集");

    		Button buttonExchange=(Button) viewDia.findViewById(R.id.buttonExchange);	
    		if (exchangeModeIsLoadLocalFile)
    		{
    			buttonExchange.setText(getString(R.string.button_chapterhead_ChangeToOnline));
    		}
    		else
    		{
    			buttonExchange.setText(getString(R.string.button_chapterhead_ChangeToOfline));
    		}
    		
    		buttonExchange.setOnClickListener(new ExchangeListener());

    		mySelectDialog=customDialog.show();
    	}
	}

	/**
	 * Closes the dialog and, only with a connection, flips between online and local mode, resets
	 * the counters, clears the rows and reloads page 1 in the new mode.
	 */
	class ExchangeListener implements View.OnClickListener	
    {
    	public void onClick(View arg0)	
    	{
    		mySelectDialog.dismiss();
        	if (!PublicMethod.IsHaveInternet(myContext))
        	{
        		T.showShort(myContext, getString(R.string.error_msg_IsConnectIP));
        	}
        	else
        	{
        		exchangeModeIsLoadLocalFile = !exchangeModeIsLoadLocalFile;
        		iniParam();
        		mList.clear();
        		getMainData();	
        	}
    	}
    }
	
	/**
	 * The batch dialog opens only in online mode with a known total; filling the begin field with
	 * MinNumberset triggers its watcher, which fills the end field.
	 */
	class  buttonDownLoadListener implements View.OnClickListener
    {
    	public void onClick(View arg0)	
    	{
    		if (exchangeModeIsLoadLocalFile)
    		{
        		T.showShort(myContext, getString(R.string.error_msg_ChangeToOnline));
    		}
    		else
    		{
    			if (MaxCount<=0)
    			{
            		T.showShort(myContext, "没有可供下载的章节！");
    			}
    			else
    			{
	    			AlertDialog.Builder customDialog = new AlertDialog.Builder(myContext);
		    		View viewDia = LayoutInflater.from(myContext).inflate(R.layout.listview_chapterheader_download, null);
		    		TextViewMsg=(TextView)viewDia.findViewById(R.id.TextView_Msg);
		    		editTextEnd=(EditText) viewDia.findViewById(R.id.editText_NumbersetEnd);
		    		editTextEnd.addTextChangedListener(watcher_editTextEnd);
		    		
		    		editTextBegin=(EditText) viewDia.findViewById(R.id.editText_NumbersetBgein);
		    		editTextBegin.addTextChangedListener(watcher_editTextBegin);
		    		editTextBegin.setText(String.valueOf(MinNumberset));
		    		
    				customDialog.setView(viewDia);
    				customDialog.setTitle("批量下载");

    				Button buttonDownload=(Button) viewDia.findViewById(R.id.buttonDownload);
    				buttonDownload.setOnClickListener(new DownLoadFileListener());
		    		
    				mySelectDialog=customDialog.show();
    			}
    		}
    	}
    }		

	/**
	 * Checks the typed range against MaxCount; empty or non-numeric input leaves 0 and fails. It
	 * then gives state 14 and a timestamp to every chapter in range whose state is null or not 11,
	 * 12 or 14, copies the change to the listed rows, and starts DownloadService when the
	 * application's download state is 0.
	 */
	class DownLoadFileListener implements View.OnClickListener	
   	{
	   	public void onClick(View arg0)	
	   	{
        	int begin_ = 0, end_ = 0;
        	try
        	{
        		begin_ = Integer.valueOf(editTextBegin.getText().toString());
        		end_ = Integer.valueOf(editTextEnd.getText().toString());
        	}
        	catch (NumberFormatException e)
        	{
        		//空的或过长的数字按输入错误提示
        	}

        	if (begin_<=0 || begin_>MaxCount || end_<begin_)
        	{
        		TextViewMsg.setText("下载章节数错误，请重新输入！");
        		TextViewMsg.setVisibility(View.VISIBLE);
        	}
        	else
    		{
        		mySelectDialog.dismiss();
        		// Without a book id, the user is sent to ErrorActivity and the host activity is
        		// closed.
        		if (BookInfoActivity.InfoID == null || BookInfoActivity.InfoID.equalsIgnoreCase(""))
        		{
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_", getString(R.string.error_msg_infoid));
					startActivity(intent_);	
					getActivity().finish();
        		}
        		else
        		{
        			if (PublicMethod.IsHaveInternet(myContext))
        			{
        				//开始 修改下载状态为【等待下载】
        				String addSQL="";
        				String bookfileidBegin_="";	
        				String bookfileidEnd_="";	
						SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
						// Sorting by numberset makes the first and last ids the range ends that
						// changeDownloadStat uses to locate rows in mList.
						String SQLStr_="select bookfileid from "+app.BookFileTableName+" where (downloadstat is null or downloadstat not in(11,12,14)) and numberset>="+
						                String.valueOf(begin_)+" and numberset<="+String.valueOf(end_)+" and bookid='"+BookInfoActivity.InfoID+"' order by numberset";
						Cursor result_= myHelper_.QueryRecord(false,app.BookFileTableName,SQLStr_);	
						if(result_.getCount()>0)
						{ 
							result_.moveToFirst();
							for(int i=0; i<result_.getCount(); i++)
							{
								if (addSQL.equalsIgnoreCase(""))
								{
									addSQL=DatabaseUtils.sqlEscapeString(result_.getString(0));
								}
								else
								{
									addSQL=addSQL+","+DatabaseUtils.sqlEscapeString(result_.getString(0));
								}
								
								if (i==0)
								{
									bookfileidBegin_=result_.getString(0);
								}
								if (i==result_.getCount()-1)
								{
									bookfileidEnd_=result_.getString(0);
								}
								result_.moveToNext();
							}
						}
						result_.close();
						
						if (!addSQL.equalsIgnoreCase(""))
						{
			    			String Stat_="14";			
			    			
			    			String[] columnStr2_ = {"downloadstat","downloaddate"};
			    			String[] valuesStr2_ = {"",""};
			    			SimpleDateFormat curDate_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    			String s_=curDate_.format(new Date());
			    			valuesStr2_[0]=Stat_;
			    			valuesStr2_[1]=s_;
				    		String whereStr_ = "bookfileid in ("+addSQL+")";
				    		myHelper_.close();
				    		myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
				    		myHelper_.MyReplaceRecord(false,false,app.BookFileTableName, columnStr2_,valuesStr2_,whereStr_);	
				    		
				    		// After the update, the two fields show the first and last chapter ids
				    		// that were queued.
				    		editTextBegin.setText(bookfileidBegin_);		
				    		editTextEnd.setText(bookfileidEnd_);		
				    		changeDownloadStat(Stat_,bookfileidBegin_,bookfileidEnd_);
							if (app.getDownloadStat()==0)	startDdownLoadService(0);			//  通知后台下载
						}
						myHelper_.close();
        			}
        			else
        			{
        				T.showShort(myContext, getString(R.string.error_msg_IsConnectIP));
        			}
        		}
	         }
        }
    }		

	/**
	 * Keeps the batch range in bounds while the begin number is typed. Above MaxNumberset, both
	 * fields become MaxNumberset; otherwise end becomes begin + PageSize, capped at MaxNumberset,
	 * so begin 10 with MaxNumberset 100 gives end 60. Setting text here calls the watcher again,
	 * so for a typed 0 the field becomes 1 but the end is still 0 + 50 = 50.
	 */
	private TextWatcher watcher_editTextBegin = new TextWatcher()
	{					     			  
        public void beforeTextChanged(CharSequence s, int start,int count, int after)	{}
        public void onTextChanged(CharSequence s, int start, int before, int count){}
	 
        public void afterTextChanged(Editable s)
        {
        	if (!s.toString().equalsIgnoreCase(""))
        	{
        		if (editTextEnd!=null)
        		{
	        		int i_=Integer.valueOf(s.toString());
	        		if (i_ > MaxNumberset)
	        		{
		        		editTextBegin.setText(String.valueOf(MaxNumberset));
		        		editTextEnd.setText(String.valueOf(MaxNumberset));
	        		}
	        		else
	        		{
		        		if  (i_ <=0)
		        		{
		        			editTextBegin.setText("1");	
		        		}

		        		i_=i_+PageSize;
	        			if (i_>MaxNumberset) i_=MaxNumberset;
		        		editTextEnd.setText(String.valueOf(i_));
	        		}
	        		
	            	if (TextViewMsg.getVisibility()==View.VISIBLE)
	        		{
	            		TextViewMsg.setVisibility(View.GONE);
	        		}
        		}
        	}
        }
	};

	/**
	 * Clamps the end number into 1..MaxNumberset as it is typed and hides any earlier error text.
	 */
	private TextWatcher watcher_editTextEnd = new TextWatcher()
	{					     			  
        public void beforeTextChanged(CharSequence s, int start,int count, int after){}
        public void onTextChanged(CharSequence s, int start, int before, int count){}
	 
        public void afterTextChanged(Editable s)
        {
        	if (!s.toString().equalsIgnoreCase(""))
        	{
        		int i_=Integer.valueOf(s.toString());
        		if (i_ > MaxNumberset)
        		{
	        		editTextEnd.setText(String.valueOf(MaxNumberset));
        		}
        		else
        		{
	        		if  (i_ <=0)
	        		{
	        			editTextEnd.setText("1");	
	        		}
        		}

            	if (TextViewMsg.getVisibility()==View.VISIBLE)
        		{
            		TextViewMsg.setVisibility(View.GONE);
        		}
        	}
        }
	};

	/**
	 * DownloadService receives the action code as an extra; this class only ever sends 0.
	 */
	private void startDdownLoadService(int action_)	
	{
        Intent intent =new Intent();
        intent.putExtra("action_",action_);
        intent.setClass(myContext, DownloadService.class);
        myContext.startService(intent);
	}
	
	/**
	 * Broadcasts an action code and a chapter id; an empty set_ sends on the application's
	 * DownLoadAction, otherwise on the given action.
	 */
	private void sendMessage(int action_,String bookfileid_,String set_)
	{
		if (set_.equalsIgnoreCase(""))
		{
			set_=app.DownLoadAction;		
		}
		Intent intent_ = new Intent();    
		intent_.setAction(set_);
		intent_.putExtra("action_",action_);  
		intent_.putExtra("bookfileid_",bookfileid_);  
		getActivity().sendBroadcast(intent_);
	}
	
	/**
	 * Reads the chapter's state from the table and moves it: 11 to 13, 13 to 14, 14 to 13, 12 to
	 * deletion, anything else to 14. Deletion resets the download columns, broadcasts 31 with the
	 * book id on PlayBookAction and removes the file from the book's folder. Other moves store the
	 * new state and time; 13 broadcasts 19 while the application's download state is 1, and 14
	 * starts DownloadService while it is 0.
	 */
	private void downloadBookFile(int position_)
	{
		if (position_>=0)
		{
			// The footer comes after the rows, so a row position from the adapter indexes mList
			// directly.
			HashMap<String, Object> map = (HashMap<String, Object>)myListView.getItemAtPosition(position_);
			String bookfileid_=String.valueOf(map.get("bookfileid"));	
			if (bookfileid_!=null && !bookfileid_.equalsIgnoreCase(""))
			{
				SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
				String SQLStr_="";
				int downloadstat_=0;
				int downloadstat_old_=0;
				String filename_="";
				if (myHelper_!=null)
				{
	    			SQLStr_="select downloadstat, filename from "+app.BookFileTableName+" where bookfileid = "+DatabaseUtils.sqlEscapeString(bookfileid_);
    				Cursor result_= myHelper_.QueryRecord(false,app.BookFileTableName,SQLStr_);	
    				if(result_.getCount()>0)
    				{ 
						result_.moveToFirst();
						downloadstat_old_=result_.getInt(0);
						filename_ = result_.getString(1);
						if (downloadstat_old_ == 11)
						{
							downloadstat_=13;	
						}
        				else
        				{
        					if (downloadstat_old_ == 12)
        					{
        						downloadstat_=12;		
        					}
        					else
        					{
        						if (downloadstat_old_ == 13)
        						{
        							downloadstat_=14;	
        						}
        						else
        						{
	        						if (downloadstat_old_ == 14)
	        						{
	        							downloadstat_=13;		
	        						}
	        						else
	        						{
	        							downloadstat_=14;		
	        						}
        						}
        					}
        				}
        			}
    				result_.close();
    				if ( downloadstat_!= 0)
    				{
    					// Deleting a downloaded chapter works offline; every other change needs a
    					// connection.
    					if (PublicMethod.IsHaveInternet(myContext) || downloadstat_==12)
    					{
    						// State 12 becomes 0, so the row gets the plain download icon and the
    						// deletion branch below runs.
    						if (downloadstat_==12) downloadstat_=0;
    						//开始 修改下载状态
    						if (downloadstat_old_ != 11 || app.getDownloadStat()!=1)
    						{
    							// The row is left unchanged when the old state is 11 and the
    							// application's download state is 1; otherwise it is replaced by a
    							// copy with the new state.
    							mMap = new HashMap<String, Object>();
    							mMap.put("id",map.get("id"));
    							mMap.put("bookfileid",map.get("bookfileid"));
    							mMap.put("title", map.get("title"));
    							mMap.put("numberset", map.get("numberset"));
    							mMap.put("filesize", map.get("filesize"));
    							mMap.put("filepath", map.get("filepath"));
    							mMap.put("filename", map.get("filename"));
    							mMap.put("filetype", map.get("filetype"));
    							mMap.put("numbersetint", map.get("numbersetint"));
    							mMap.put("filesizeint", map.get("filesizeint"));		//字节数用Int格式存储
    							mMap.put("stat",map.get("stat"));
    							mMap.put("downloadstat",downloadstat_);
    							mMap.put("downloadsize",map.get("downloadsize"));
    							mMap.put("restsize",map.get("restsize"));

    							mList.set(position_, mMap);
    							myAdapter.notifyDataSetChanged();
    						}
	
    						if (downloadstat_==0)	
    				    	{
    				    			String[] columnStr_ = {"downloadstat","downloadsize","restsize","downloaddate"};
    				    			String[] valuesStr_ = {"0","0","0",""};
    				    		    String whereStr_="bookfileid = "+DatabaseUtils.sqlEscapeString(bookfileid_);	
    				    			SQLiteHelper myHelper_1 = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
    				    		    myHelper_1.MyReplaceRecord(false,false,app.BookFileTableName, columnStr_,valuesStr_,whereStr_);	
    				    		    myHelper_1.close();
    				    		   
    				    	    	//通知已下载列表并删除已下载文件
    				    		    sendMessage(31,BookInfoActivity.InfoID,app.PlayBookAction);
    								if (!BookInfoActivity.InfoID.equalsIgnoreCase("") && (!filename_.equalsIgnoreCase("")))
    								{
    									File file_= new File(app.MysoftDirectory+app.MysoftBookDirectory+BookInfoActivity.InfoID+"/"+filename_);
    									if (file_.exists())
    										file_.delete();
    								}
    				    	}
    				    	else
							{
								if (PublicMethod.IsHaveInternet(myContext))
								{
									SimpleDateFormat curDate_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String s_ = curDate_.format(new Date());
									String[] columnStr2_ = {"downloadstat","downloaddate"};
									String[] valuesStr2_ = {String.valueOf(downloadstat_),s_};
									String whereStr_="bookfileid = "+DatabaseUtils.sqlEscapeString(bookfileid_);	
									SQLiteHelper myHelper_1 = new SQLiteHelper(myContext,app.MasterDatabaseName,null,1);
									myHelper_1.MyReplaceRecord(false,false,app.BookFileTableName, columnStr2_,valuesStr2_,whereStr_);	
									myHelper_1.close();
									
									if (downloadstat_==13)
									{
										if (app.getDownloadStat()==1)	//正在下载
										{
											sendMessage(19,String.valueOf(map.get("bookfileid")),"");	//通知后台暂停下载
										}
									}
									else
									{
										if (downloadstat_==14)
										{
											if (app.getDownloadStat()==0)
											{
												startDdownLoadService(0);		//  通知后台开始下载
											}
										}
									}
								}
							}
    					}
    					else
    					{
    						T.showShort(myContext, getString(R.string.error_msg_IsConnectIP));
    					}
    				}
				}
			}
		}
	} 
}
