/*
 * Shows a search screen with an input box, a grid of hot keywords and a list of past searches, and
 * passes any chosen keyword to BookListActivity. onCreate loads up to 50 history rows from the
 * local SQLite database into mList and binds them through MyListAdapter. getMainData then starts a
 * background thread that fetches hot keywords from a SOAP web service when online, caching them
 * locally, or reads the cached ones when offline. The thread and the UI share hotSearchKeywords,
 * errorCode and errorMSG; MyHandler, created on the main thread before the thread starts, reads
 * them once the thread posts its message. Every search goes through beginSearch(String), which
 * raises the keyword's count in the history table before switching screens.
 */
package com.tortanor.ting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;
import com.tortanor.ting.playbook.BookListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class SearchMainActivity extends  FragmentActivity {
	private ImageView ImgeViewBack;
	private MyApplication app;  // 获取应用程序中的变量(因为有的变量要用于保存临时数据)	
	private MyHandler myHandler;
	private LoadingOnlyAnimation dialog;
	/**
	 * Set to 1 only when the web service returns nothing; a nonzero value makes MyHandler open
	 * ErrorActivity instead of showing a toast.
	 */
	private int errorCode;
	/**
	 * An empty string means success; it is written by the worker thread and read by MyHandler on
	 * the main thread.
	 */
	private String errorMSG;
	/**
	 * Filled from the "keyword_" extra; it prefills the box and is also sent to the hot-keyword
	 * service.
	 */
	private String SearchKeywords = "";
	
	private Button buttonSearch;
	private EditText etSearch;
	private ImageView ivDeleteText;
	
	private Button buttonClearKeywords;
	private ListView myListView;
	private View loadMoreView;
	private int columnCount_hotSearchKeywords = 2; // keywords(0), cnt(1)
	/**
	 * Rows of {keyword, count}, filled by MyThread and drawn by showMainData; null when the online
	 * request fails.
	 */
	private String[][] hotSearchKeywords;
	private Boolean isFirstLoadData_SearchHistory = true;
	/**
	 * Stays null when the history table is empty, because getAdapterData_SearchHistory builds it
	 * only for a non-empty result.
	 */
	private MyListAdapter myAdapter = null;
	private Handler handler = new Handler();
	/**
	 * Keeps getMainData from starting a second fetch while one is running; MyHandler clears it
	 * when the result arrives.
	 */
	private Boolean isProcessing = false;
	private Boolean hasCreate = false;
	private String ResultCode_;
	private String ResultMSG_;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchmain);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		app = (MyApplication) getApplication(); // 获取应用程序中的变量(因为有的变量要用于保存临时数据)
		
		ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);
		ImgeViewBack.setOnClickListener(new ImgeViewBackListener());
		
		buttonSearch = (Button) findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new buttonSearchListener());
		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchTextListener();
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {   
			@Override
			public boolean onEditorAction(TextView v, int actionId,  
						KeyEvent event) {
				boolean ret = false;
				// 修改回车键功能: 搜索键开始搜索
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					beginSearch();					
					// Returning true consumes the search key so the keyboard does not handle it
					// further.
					ret = true;
				}
				return ret;
				
			  }   
			});
		
		// getStringExtra gives null when the extra is absent, hence the null check; the cursor is
		// then placed after the prefilled text.
		SearchKeywords = getIntent().getStringExtra("keyword_");
		if(SearchKeywords != null && !SearchKeywords.equalsIgnoreCase("")) {
			etSearch.setText(SearchKeywords);
			Editable etext = etSearch.getText(); 
			etSearch.setSelection(etext.length());
			etSearch.requestFocus();
		}
		
		// 将原来的布局文件转换为视图对象
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_searchmain_footer, null);
		
		buttonClearKeywords = (Button) loadMoreView.findViewById(R.id.buttonClearKeywords);		
		buttonClearKeywords.setOnClickListener(new clearKeywordsListener());
		
		myListView = (ListView) findViewById(R.id.listviewmain);
		// Added as a non-selectable footer, so it never fires the item click, and list positions
		// still match mList indices.
		myListView.addFooterView(loadMoreView, null, false); 
		myListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				String keywords_ =  String.valueOf(((HashMap<?, ?>)parent.getItemAtPosition(position)).get("search_keywords"));
				if(keywords_ != null && !keywords_.equalsIgnoreCase("")) {
					beginSearch(keywords_);
				}				
			}
	    });
		
			
		if(hasCreate) {
			myListView.setAdapter(myAdapter);
		} else {
			// The history is read first: it resets errorCode and errorMSG, which the hot keywords'
			// worker then fills.
			getAdapterData_SearchHistory();  // 读取数据绑定到适配器
			showMainData_SearchHistory(); // 显示数据到页面上
			getMainData();
			
		}		
		
		hasCreate = true;
	}
	
	private void searchTextListener() {
		ivDeleteText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
		etSearch.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				// Returning false lets the touch continue to the EditText's normal handling.
				return false;
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// An empty box turns the search button into a back button, matching beginSearch(),
			// which closes the screen on empty input.
			public void afterTextChanged(Editable s) {
				if (s.length() <= 0) {
					ivDeleteText.setVisibility(View.GONE);
					buttonSearch.setText(getString(R.string.button_back));
				} else {
					ivDeleteText.setVisibility(View.VISIBLE);
					buttonSearch.setText(getString(R.string.button_query));
				}
			}
		});
	}
	
	private void beginSearch() {
		// Whitespace-only input trims to empty and closes the screen instead of searching.
		String keyword_ = etSearch.getText().toString().trim();
		if(keyword_.length() > 0){
			beginSearch(keyword_);	
		} else {
			finish();
		}		
	}
	/**
	 * Records the keyword in the history table, then opens the result list; null or empty keywords
	 * do nothing.
	 */
	private void beginSearch(String keyword_) {
		if(keyword_ != null && !keyword_.equalsIgnoreCase("")) {
			// 记录搜索历史
			SQLiteHelper myHelper_ = new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);
			if(myHelper_ != null) {
				int cnt_ = 0;
				// Single quotes are doubled to form an SQL string literal, e.g. it's becomes
				// 'it''s'.
				String SQLStr_ = "select cnt from " + app.SearchHistoryTableName
							   + " where keywords = '" + keyword_.replace("'", "''") + "'";
				Cursor result = myHelper_.QueryRecord(false, app.SearchHistoryTableName, SQLStr_);
				if(result.getCount() > 0) {
					result.moveToFirst();
					cnt_ = result.getInt(0);
				}
				result.close();
				// A new keyword starts at 0 and is stored with cnt 1; one already searched 3 times
				// is stored with 4.
				cnt_ = cnt_ + 1;
				String[] columnStr_ = {"keywords", "cnt"};
				String[] valuesStr_ = {keyword_, String.valueOf(cnt_)};
				String whereStr_ = "keywords = '" + keyword_.replace("'", "''") + "'";
				// Hands both columns and the matching where clause to SQLiteHelper's replace call
				// for the history table.
				myHelper_.MyReplaceRecord(false, true, app.SearchHistoryTableName, columnStr_, valuesStr_, whereStr_);
			}
			myHelper_.close();
			
			Intent intent_ = new Intent(SearchMainActivity.this, BookListActivity.class);
			intent_.putExtra("keyword_", keyword_);
			startActivity(intent_);	
			// The search screen closes once BookListActivity starts, so going back from the
			// results skips it.
			finish();
		}		
	}
	
	class buttonSearchListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			beginSearch();
		}
	}
	
	class ImgeViewBackListener implements OnClickListener {		
		@Override
		public void onClick(View arg0) {
				finish();
		}
	}
	
	class clearKeywordsListener implements OnClickListener {		
		@Override
		public void onClick(View arg0) {
			// The dialog is offered only when history rows exist, which also means myAdapter has
			// been built.
			if(mList != null && mList.size() > 0) {
				
				new AlertDialog.Builder(SearchMainActivity.this).setTitle("提示").setMessage("确定要清空历史搜索记录吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteHelper myHelper_ =  new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);				
						if(myHelper_ != null) {
							SQLiteHelper myHelper_1 =  new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);
							// The database rows are removed first, then mList is cleared and the
							// adapter notified, so the list and footer label stay in step.
							myHelper_1.DeleteRecord(app.SearchHistoryTableName, "");
							myHelper_1.close();
							mList.clear();
							myAdapter.notifyDataSetChanged();
							buttonClearKeywords.setText(getString(R.string.button_nosearchkeywords));		
						}					
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

				    }
				}).show();
				
			}
			
		}
	}


	/**
	 * Shows the loading dialog and starts the worker; MyHandler must exist before the thread
	 * starts, because the thread posts to it when done.
	 */
	private void getMainData() {		
		if(!isProcessing) {
			isProcessing = true;
			// The dialog is built once and reused by later calls.
			if (dialog == null) {
				dialog = new LoadingOnlyAnimation(this,false);
				dialog.setCanceledOnTouchOutside(false);// 点击加载框以外的区域不关闭
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
			
			// Built here on the main thread, so the no-argument constructor binds it to the main
			// looper and handleMessage may touch views.
			myHandler = new MyHandler();
			
			MyThread m = new MyThread();// 新建线程类对象
			Thread t = new Thread(m);// 新建Thread对象，表示一个线程
			t.start();// 启动线程，实际上是调用了该线程中的run方法
		}		
		
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 接收子线程的消息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// An empty errorMSG means the hot keywords loaded and can be drawn.
			if (!errorMSG.equalsIgnoreCase("")) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// Only a missing service response sets errorCode, so that case leaves the screen,
				// while a server-reported error is only toasted.
				if (errorCode != 0) {
					Intent intent_ = new Intent(SearchMainActivity.this,
							ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
					finish(); // 显示错误页面然后退出
				} else {
					T.showShort(SearchMainActivity.this, errorMSG); // 给出消息提示
				}
			} else {
				// 显示热门搜索词
				showMainData();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			// Cleared on every path so a later getMainData call can fetch again.
			isProcessing = false;
		}
	}

	/**
	 * 获取热门搜索词的线程，完成后通知主线程更新界面
	 */
	class MyThread implements Runnable {
		@Override
		public void run() {
			try {
				if(PublicMethod.IsHaveInternet(SearchMainActivity.this)){ // 有网络，初始化数据
					// Requests 12 keywords on page 1, using the keyword passed in the intent.
					hotSearchKeywords = getAdapterData_online(SearchKeywords, 12, 12, 1);
					// Each fetched list is cached so the offline branch can show it later.
					saveHotSearchKeywords(hotSearchKeywords);
				} else {
					hotSearchKeywords = getAdapterData_offline();
				}
				Thread.sleep(0);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The message carries no data; the handler reads the shared fields the thread has just
			// set.
			Message msg = new Message();
			myHandler.sendMessage(msg);// 将要修改UI的信息要告诉主线程。
		}
	}

	/**
	 * Lays the hot keywords out in rows of four buttons, inflating one row layout per group of
	 * four.
	 */
	private void showMainData() {
		if (hotSearchKeywords != null && hotSearchKeywords.length > 0) {
			LinearLayout mainLinearLayoutContent_ = (LinearLayout) findViewById(R.id.LLHotKeywords);
			int[] Button_ = {R.id.buttonHotKeywords1, R.id.buttonHotKeywords2, R.id.buttonHotKeywords3, R.id.buttonHotKeywords4};
			int index_ = 0;
			// Rounds up: 10 keywords give 10/4 = 2, and since 8 < 10 it becomes 3 rows, the last
			// showing two buttons.
			int cnt_ = hotSearchKeywords.length/Button_.length;
			
			if(Button_.length * cnt_ < hotSearchKeywords.length) {
				cnt_ = cnt_ + 1;
			}
			for (int i = 0; i < cnt_; i++) {
				View itemViewArea_ = View
						.inflate(SearchMainActivity.this,
								R.layout.list_item_searchmain_hotkeywords, null);
				mainLinearLayoutContent_.addView(itemViewArea_);
				for (int j = 0; j < Button_.length; j++) {
					if (index_ < hotSearchKeywords.length) {
						index_++;
						// Keyword at row i, column j is element 4*i + j; index_ stops filling
						// buttons once every keyword is placed.
						final String keywords_ = hotSearchKeywords[Button_.length
								* i + j][0];
						
						Button buttonHotKeywords_ = (Button) itemViewArea_
								.findViewById(Button_[j]);
						buttonHotKeywords_.setText(keywords_);
						buttonHotKeywords_.setVisibility(View.VISIBLE);
						buttonHotKeywords_.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if(keywords_ != null && !keywords_.equalsIgnoreCase("")) {
									beginSearch(keywords_);	
								}									
							}
						});
					}

				}
			}
		}

	}


	/**
	 * Caches each fetched {keyword, count} pair in the hot keywords table, keyed by keyword, so a
	 * repeat keyword updates its row.
	 */
	private void saveHotSearchKeywords(String[][] myArray) {
		if (myArray != null && myArray.length > 0) {
			SQLiteHelper myHelper_ = new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);
			if(myHelper_ != null) {
				String[] columnStr_ = {"keywords", "cnt"};
				// One values array is reused for every row, overwritten before each replace call.
				String[] valuesStr_ = {"", ""};
				for (int i = 0; i < myArray.length; i++) {
					valuesStr_[0] = myArray[i][0];
					valuesStr_[1] = myArray[i][1];
					String whereStr_ = "keywords = '" + String.valueOf(myArray[i][0]).replace("'", "''") + "'";
					myHelper_.MyReplaceRecord(false, true, app.SearchHotKeywordsTableName, columnStr_, valuesStr_, whereStr_);
				}
			}
			myHelper_.close();
		}		
	}

	/**
	 * 获取服务端数据
	 */
	private String[][] getAdapterData_online(String SearchKeywords_, int firstpagesize_, int pagesize_, int pagenumber_) {
		// Resets the shared error fields so a result from an earlier call does not linger.
		errorCode = 0;
		errorMSG = "";
		String[][] myArray_ = null;
		
		String webServiceNS_, webServiceURL_,webServiceMethodName_, webServiceSoapAction_;
		webServiceMethodName_ = "GetSearchKeywordsList";
		webServiceNS_ = "Ting.ServiceNS";
		webServiceURL_ = "http://webservice.company.example/" + "servicegetsearchkeywordslist.asmx";

		webServiceSoapAction_ = webServiceNS_ + "/" + webServiceMethodName_;
		// Eight name/value pairs, passed in this order to the web service call.
		String[][] request_ = new String[8][2];
		request_[0][0] = "CMark"; request_[0][1] = app.getDeviceID();
		request_[1][0] = "controlID";request_[1][1] = "1_" + webServiceMethodName_;
		request_[2][0] = "Infoid_";   request_[2][1] = "";
		request_[3][0] = "Sortid_";   request_[3][1] = "";
		request_[4][0] = "SearchKeywords_";   request_[4][1] = SearchKeywords_; 
		request_[5][0] = "FirstPageSize_";   request_[5][1] = String.valueOf(firstpagesize_); 
		request_[6][0] = "PageSize_";   request_[6][1] = String.valueOf(pagesize_); 
		request_[7][0] = "PageNumber_";   request_[7][1] = String.valueOf(pagenumber_); 
		SoapObject soapObject_ = PublicMethod.getWebService(webServiceNS_,webServiceURL_, webServiceMethodName_,
												webServiceSoapAction_, request_.length,request_);	

		if (soapObject_ != null) { 
			// Property 0 is the result code, where "0" means success, and property 1 is the
			// message.
			ResultCode_ = soapObject_.getPropertyAsString(0);   // 返回错误代码 0代表没有错误 
			ResultMSG_ = soapObject_.getPropertyAsString(1);
			if(ResultCode_.equalsIgnoreCase("0")) {
				SoapObject soapChilds_=(SoapObject)soapObject_.getProperty("list");
				// 每条记录: keywords(0), cnt(1)
				myArray_ = new String[soapChilds_.getPropertyCount()/columnCount_hotSearchKeywords][columnCount_hotSearchKeywords];
				for(int i=0;i<soapChilds_.getPropertyCount()/columnCount_hotSearchKeywords;i++)
				{
					myArray_[i][0] = soapChilds_.getProperty(columnCount_hotSearchKeywords * i).toString();
					myArray_[i][1] = soapChilds_.getProperty(columnCount_hotSearchKeywords * i + 1).toString();
				}
			} else {
				// errorCode stays 0 here, so MyHandler only toasts this message.
				errorMSG = ResultMSG_;
			}
		} else {
			// A missing response sets errorCode to 1, which sends the user to ErrorActivity.
			errorCode = 1;
			errorMSG = getString(R.string.error_msg_getWebserviceError);
		}	
		return myArray_;
	}
	
	/**
	 * Reads the cached hot keywords, at most 12, in descending cnt order; an empty table yields a
	 * zero-length array, which showMainData skips.
	 */
	private String[][] getAdapterData_offline() {
		errorCode = 0;
		errorMSG = "";
		String[][] myArray_ = null;
		
		SQLiteHelper myHelper_ = new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);
		if(myHelper_ != null) {
			String SQLStr_ = "select keywords, cnt from " + app.SearchHotKeywordsTableName + " order by cnt desc limit 0,12";
			Cursor result_ = myHelper_.QueryRecord(false, app.SearchHotKeywordsTableName, SQLStr_);
			// Sized from the cursor, so each row has the two selected columns, keywords and cnt.
			myArray_ = new String[result_.getCount()][result_.getColumnCount()];
			result_.moveToFirst();
			for (int i = 0; i < result_.getCount(); i++) {
	            for (int j = 0; j < result_.getColumnCount(); j++) {
	            	myArray_[i][j] = result_.getString(j);
	            }
	            result_.moveToNext();
	        }				
			result_.close();			
		}
		myHelper_.close();
		
		return myArray_;
	}
	
	
	/**
	 * Binds each history map to a row holding a keyword TextView and a delete button; mTo_[0] must
	 * be the TextView and mTo_[1] the button.
	 */
	public class MyListAdapter extends BaseAdapter {
		private List<Map<String, Object>> maps_ = new ArrayList<Map<String, Object>>();
		private LayoutInflater lif;
		private int layout_;
		private String[] mFrom_;
		private int[] mTo_;
		private Context con;
		private Handler handler;

		public MyListAdapter(Context context, List<Map<String, Object>> maps_, int layout_, String[] mFrom_, int[] mTo_) {
			con = context;
			this.lif = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.maps_ = maps_;
			this.layout_ = layout_;
			this.mFrom_ = mFrom_;
			this.mTo_ = mTo_;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so findViewById runs only when a new row is
			// inflated.
			if (convertView == null) {
				convertView = lif.inflate(layout_, null);
				holder = new ViewHolder();
				holder.Search_Keywords = (TextView) convertView.findViewById(mTo_[0]);
				holder.buttonDelete = (Button) convertView.findViewById(mTo_[1]);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 绑定数据
			Map<String, Object> map = maps_.get(position);
			// The row text is read from the map under mFrom_[0], "search_keywords" here.
			holder.Search_Keywords.setText(map.get(mFrom_[0]).toString());

			/**
			 * 此处添加Button事件
			 */
			holder.buttonDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						// The message's what is the clicked view's id and arg1 is the row
						// position; handler_ dispatches on the id.
						msg.what = v.getId();
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				}
			});

			return convertView;
		}

		public class ViewHolder {
			TextView Search_Keywords;
			Button buttonDelete;
		}

	}

	/**
	 * Runs on the main thread, so deleteKeywords can update the list directly.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case R.id.buttonDelete:
				deleteKeywords(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Removes one history keyword from the database, from mList and from the list view, and
	 * updates the footer label when none remain.
	 */
	private void deleteKeywords(int position_) {
		if (position_ >= 0) {
			// The list has no header views, so the adapter position equals both the list view
			// position and the mList index.
			String keywords_ = String.valueOf(((HashMap<?, ?>)myListView.getItemAtPosition(position_)).get("search_keywords"));
			
			if(keywords_ != null && !keywords_.equalsIgnoreCase("")) {
				SQLiteHelper myHelper_ =  new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);				
				if(myHelper_ != null) {
					String whereStr_ = "keywords = '" + keywords_.replace("'", "''") + "'";
					SQLiteHelper myHelper_1 =  new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);				
					myHelper_1.DeleteRecord(app.SearchHistoryTableName, whereStr_);
					myHelper_1.close();
					mList.remove(position_);
					myAdapter.notifyDataSetChanged();
					if(mList.size() <=0) {
						buttonClearKeywords.setText(getString(R.string.button_nosearchkeywords));		
					}
				}
			}		
		}
	}

	String[] mFrom = { "search_keywords"};
	/**
	 * The first id receives the keyword text and the second is the delete button, matching
	 * MyListAdapter's use of mTo_.
	 */
	int[] mTo = { R.id.Search_Keywords, R.id.buttonDelete};
	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	Map<String, Object> mMap = null;

	/**
	 * Labels the footer button by whether history exists, and binds the adapter on the first call
	 * only, later calls just refreshing it.
	 */
	private void showMainData_SearchHistory() {	
		if (mList != null && mList.size() > 0) {	
			buttonClearKeywords.setText(getString(R.string.button_clearsearchkeywords));
		} else {
			buttonClearKeywords.setText(getString(R.string.button_nosearchkeywords));
		}

		if (isFirstLoadData_SearchHistory) {
			myListView.setAdapter(myAdapter);
		} else {
			myAdapter.notifyDataSetChanged();
		}
		isFirstLoadData_SearchHistory = false;
	}

	/**
	 * Turns each history row into a map that MyListAdapter and the click handlers read by key.
	 */
	private void getAdapterData_SearchHistory() {
		errorCode = 0;
		errorMSG = "";
		String[][] myArray_ = getData_SearchHistory();
		if (myArray_ != null && myArray_.length > 0) {
			for(int i = 0; i < myArray_.length; i++) {
				mMap = new HashMap<String, Object>();
				// Both keys hold the keyword; the click and delete handlers read
				// "search_keywords".
				mMap.put("id", myArray_[i][0]);// id
				mMap.put("search_keywords", myArray_[i][0]);// 搜索词				
				mList.add(mMap);
			}			

			// The adapter keeps a reference to mList, so later removals show after
			// notifyDataSetChanged.
			if (myAdapter == null) {
				// 第三个参数指定每一个列表项的布局文件，第四个参数应该是一个字符串数组来表明要用Map中的哪些键值来填充列表项
				myAdapter = new MyListAdapter(this, mList, R.layout.list_item_searchkeyword, mFrom, mTo);
				myAdapter.setHandler(handler_);
			}
		}
	}

	private String[][] getData_SearchHistory() {
		errorCode = 0;
		errorMSG = "";
		String[][] myArray_ = null;
			
		SQLiteHelper myHelper_ = new SQLiteHelper(SearchMainActivity.this, app.MasterDatabaseName, null, 1);
		if(myHelper_ != null) {
			// Takes at most the 50 most-searched keywords, highest cnt first.
			String SQLStr_ = "select keywords from " + app.SearchHistoryTableName + " order by cnt desc limit 0,50";
			Cursor result_ = myHelper_.QueryRecord(false, app.SearchHistoryTableName, SQLStr_);
			myArray_ = new String[result_.getCount()][result_.getColumnCount()];
			result_.moveToFirst();
			for (int i = 0; i < result_.getCount(); i++) {
	            for (int j = 0; j < result_.getColumnCount(); j++) {
	            	myArray_[i][j] = result_.getString(j);
	            }
	            result_.moveToNext();
	        }				
			result_.close();			
		}
		myHelper_.close();
		
		return myArray_;
	}


}
