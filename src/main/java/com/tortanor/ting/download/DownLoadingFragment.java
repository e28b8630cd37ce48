/*
 * Shows, pages and controls the list of book files whose download status is 11, 13 or 14, read
 * from the local SQLite tables, and drives a separate DownloadService. onCreateView wires the list
 * and buttons, then getMainData starts MyThread, which fills mNewList through getAdapterData and
 * getAdapterData_offline; MyHandler then merges those rows into mList on the main thread and
 * refreshes the header and footer. Row taps, the per-row button via handler_, the bulk delete,
 * stop and start buttons, and broadcasts caught by UpdateUIBroadcastReceiver all change status
 * codes in the table, in the row maps MyListAdapter draws, or both. MaxCount, hasLoadCount and
 * PageNumber are paging state shared by all these paths.
 */
package com.tortanor.ting.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//下载
//当前下载文件列表
public class DownLoadingFragment extends Fragment {
	/**
	 * Rows currently shown. MyListAdapter holds this same list object, so any change here appears
	 * after notifyDataSetChanged; each row is a map keyed by the names in mFrom plus "id".
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	// Rows of a page built by the worker; MyHandler moves them into mList on the main thread.
	private List<Map<String, Object>> mNewList = new ArrayList<Map<String, Object>>();

	/**
	 * Recreated by every getMainData call on the main thread, so the completion message from
	 * MyThread is handled there.
	 */
	private MyHandler myHandler;
	private Context myContext;

	private MyApplication app;

	private View myView;

	private ListView myListView; // 文件列表

	private View loadMoreView; // 加载更多数据

	private TextView textViewloadMore;

	private LinearLayout LLHead;

	private MyListAdapter myAdapter = null;

	private TextView TextView_HeadTitle;

	private String TextMsg1 = "";
	private String TextMsg2 = "";

	private LoadingOnlyAnimation dialog; // 等待信息

	private int errorCode; // 错误信息
	private String errorMSG;

	/**
	 * Stays true once the first view was built; a later onCreateView on the same instance then
	 * redraws from these fields instead of querying again.
	 */
	private boolean hasCreate = false;

	/**
	 * While true, getAdapterData builds a new adapter and showMainData attaches it instead of only
	 * notifying the old one.
	 */
	private boolean isFirstLoadData = true; // 记录是否是第一次加载数据

	private boolean haseGoBottom = false; // 是否到了底部

	private boolean isProcessing = false; // 是否正在加载

	/**
	 * Number of header slots before row data in the array from getAdapterData_offline: 0 until a
	 * query returns rows, then 3.
	 */
	private int paramLength = 0;

	/**
	 * Total from the count query; lowered locally by one each time a row is deleted or removed by
	 * a broadcast.
	 */
	private int MaxCount = 0; // 记录最大行数

	/**
	 * Grows by PageSize per loaded page, not by the rows actually returned; compared with MaxCount
	 * to pick the footer text.
	 */
	private int hasLoadCount = 0; // 已加载数据

	private int PageSize = 50; // 每页显示数据

	/**
	 * Page to load next; incremented by getAdapterData only when a page returns rows. The query
	 * offset itself comes from mList.size().
	 */
	private int PageNumber = 1;

	/**
	 * Main-thread handler used only for the delayed load in loadMoreData.
	 */
	private Handler handler = new Handler();

	private Button buttonDelete;
	private Button buttonStop;
	private Button buttonDownLoad;
	private Button buttonEdit;

	/**
	 * Read by MyListAdapter by index (0 to 3 and 10 to 13), so reordering this array changes which
	 * value each view shows.
	 */
	String[] mFrom = new String[] {
			"bookfileid",
			"numberset",
			"title",
			"filesize",
			"filepath",
			"filename",
			"filetype",
			"numbersetint",
			"filesizeint",
			"stat",
			"downloadstat",
			"downloadsize",
			"restsize",
			"bookname",
			"bookid" };

	/**
	 * View ids read by index when a row view is first inflated; index 4 is the row button, whose
	 * id handler_ matches to route clicks to downloadBookFile.
	 */
	int[] mTo = new int[] { R.id.TextView_bookfileID, R.id.TextView_Numberset,
			R.id.TextView_Title, R.id.TextView_FileSize, R.id.buttonDownLoad,
			R.id.TextView_downloadStat, R.id.TextView_downloadSize,
			R.id.TextView_restSize, R.id.TextView_BookName };

	/**
	 * Scratch map shared by getAdapterData on the worker thread and by downloadBookFile; each use
	 * assigns a fresh map before filling it.
	 */
	Map<String, Object> mMap = null;

	// UI广播
	private UpdateUIBroadcastReceiver broadcastReceiver;

	/**
	 * Builds the view on every call but loads data only on the first; later calls redisplay the
	 * retained mList through the existing adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myContext = getActivity();

		myView = inflater.inflate(R.layout.fragment_download_downloading, null);

		app = (MyApplication) getActivity().getApplication();

		myListView = (ListView) myView.findViewById(R.id.listviewmain);

		LLHead = (LinearLayout) myView.findViewById(R.id.LLHead);

		TextView_HeadTitle = (TextView) myView
				.findViewById(R.id.TextView_HeadTitle);

		buttonDelete = (Button) myView.findViewById(R.id.buttonDelete);
		buttonDelete.setOnClickListener(new buttonDeleteListener());
		buttonDelete.setOnClickListener(new buttonDeleteListener());

		buttonStop = (Button) myView.findViewById(R.id.buttonStop);
		buttonStop.setOnClickListener(new buttonStopListener());

		buttonDownLoad = (Button) myView.findViewById(R.id.buttonDownLoad);
		buttonDownLoad.setOnClickListener(new buttonDownLoadListener());

		buttonEdit = (Button) myView.findViewById(R.id.buttonEdit);
		buttonEdit.setOnClickListener(new buttonEditListener());

		loadMoreView = getActivity().getLayoutInflater().inflate(
				R.layout.listview_booklist_footer, null);

		textViewloadMore = (TextView) loadMoreView
				.findViewById(R.id.textViewloadMore);

		myListView = (ListView) myView.findViewById(R.id.listviewmain);

		// Added as non-selectable, and it counts in totalItemCount, which onScroll uses to detect
		// the bottom.
		myListView.addFooterView(loadMoreView, null, false);

		myListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The only extra view is the non-selectable footer, so position equals the row's
				// index in mList.
				downloadBookFile(position);

			}
		});

		myListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading waits until scrolling stops at the bottom, so a fling does not start
				// several loads; getMainData also ignores calls while a load runs.
				if (scrollState == SCROLL_STATE_IDLE && haseGoBottom == true) {
					loadMoreData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 10 visible items from index 42 with 52 total (51 rows plus the footer)
				// gives 52, so the footer is on screen.
				if ((visibleItemCount + firstVisibleItem) == totalItemCount) {
					haseGoBottom = true;
				} else {
					haseGoBottom = false;
				}
			}
		});

		// On the first call myAdapter is still null; showMainData attaches the adapter once the
		// first page arrives.
		myListView.setAdapter(myAdapter);

		// A second onCreateView on the same instance, after its view was destroyed and rebuilt,
		// takes this branch and reuses the loaded rows.
		if (hasCreate == true) { // 回显示
			if (hasLoadCount < MaxCount) { // 显示加载更多
				textViewloadMore.setText("向上滑动加载更多数据（" + String.valueOf(hasLoadCount) + "/" + String.valueOf(MaxCount) + "）");
			}else{
				textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount) + "/" + String.valueOf(MaxCount) + "）！");
			}
			
			if (MaxCount == 0) { // 默认不显示Head
				LLHead.setVisibility(View.INVISIBLE);
			} else {
				LLHead.setVisibility(View.VISIBLE);
			}
		} else {
			// iniParam must run before getMainData so the offset, counters and list start from
			// zero.
			iniParam();
			getMainData();
		}

		hasCreate = true;

		// 注册消息广播: once for the fragment, also when only its view is rebuilt
		if (broadcastReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(app.PlayBookAction);
			broadcastReceiver = new UpdateUIBroadcastReceiver();
			myContext.registerReceiver(broadcastReceiver, filter);
		}

		// Runs on every view creation, not only the first: with app download state 0 the service
		// is started with action 0.
		if(app.getDownloadStat()==0){
		    startDdownLoadService(0);
		}
		return myView;
	}

	/**
	 * Unregisters on fragment destruction, pairing with the single registration made in
	 * onCreateView.
	 */
	@Override
	public void onDestroy() {

		// 注销消息广播
		myContext.unregisterReceiver(broadcastReceiver);

		super.onDestroy();
	}

	/**
	 * Resets paging to the first page and clears the shown rows; the adapter is notified so the
	 * empty list is drawn before new rows arrive.
	 */
	private void iniParam() {

		isFirstLoadData = true;
		hasCreate = false;
		haseGoBottom = false; // 是否到了底部

		if (mList != null) {
			mList.clear();
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}

		paramLength = 0;

		MaxCount = 0; // 记录最大行数

		hasLoadCount = 0; // 已加载数据

		PageNumber = 1;

		LLHead.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Replaces every shown row with a copy whose downloadstat is stat_, other keys unchanged, then
	 * redraws once; rows are not filtered by their current status. Each row must be a HashMap, as
	 * every row built in this class is.
	 */
	private void changeDownloadStat(String stat_){
		for (int i = 0; i < mList.size(); i++) {
			
			HashMap<String, Object> map_ = (HashMap<String, Object>)mList.get(i);
			
			Map<String, Object> mMap = new HashMap<String, Object>();
			
			mMap.put("id", map_.get("id"));
			mMap.put("bookid", map_.get("bookid"));
			mMap.put("bookfileid", map_.get("bookfileid"));
			mMap.put("title", map_.get("title"));
			mMap.put("numberset", map_.get("numberset"));
			mMap.put("filesize", map_.get("filesize"));
			mMap.put("filepath", map_.get("filepath"));
			mMap.put("filename", map_.get("filename"));
			mMap.put("filetype", map_.get("filetype"));
			mMap.put("numbersetint", map_.get("numbersetint"));
			mMap.put("filesizeint", map_.get("filesizeint"));
			mMap.put("stat", map_.get("stat"));
			mMap.put("downloadstat", stat_);
			mMap.put("downloadsize", map_.get("downloadsize"));
			mMap.put("restsize", map_.get("restsize"));
			mMap.put("bookname", map_.get("bookname"));
			
			mList.set(i, mMap);
		}
		
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the wait dialog, sets the footer to the loading string and starts MyThread; MyHandler
	 * hides the dialog and clears isProcessing when the worker posts back.
	 */
	private void getMainData() {

		// One load at a time: isProcessing is cleared in MyHandler.
		if (isProcessing)
			return;
		isProcessing = true;

		if (this.dialog == null) {
			this.dialog = new LoadingOnlyAnimation(myContext, false);
			this.dialog.setCanceledOnTouchOutside(false);
		}

		if (this.dialog.isShowing() == false)
			this.dialog.show();

		textViewloadMore.setText(getString(R.string.text_dialog_loading));

		// 加载数据
		myHandler = new MyHandler();
		MyThread m = new MyThread();
		new Thread(m).start();
	}

	/**
	 * Runs on the main thread through MyHandler: moves the worker's page into mList and updates
	 * the header count and footer.
	 */
	private void showMainData() {

		mList.addAll(mNewList);
		mNewList.clear();

		// On the first page the adapter built by getAdapterData is attached. If that page had no
		// rows myAdapter is still null, setAdapter receives null and isFirstLoadData stays true
		// for the next attempt.
		if (isFirstLoadData == true) {
			myListView.setAdapter(myAdapter);
		} else {
			myAdapter.notifyDataSetChanged(); // 重新设置数据
		}

		if (myAdapter != null) {
			isFirstLoadData = false;
		}

		TextView_HeadTitle.setText("共" + String.valueOf(MaxCount) + "集");

		// Example with MaxCount 120: after page 1 hasLoadCount is 50 and the footer shows 50/120;
		// after page 3 it is 150, not below 120, so the end text shows 120/120.
		if (hasLoadCount < MaxCount) { // 显示加载更多
			textViewloadMore.setText("向上滑动加载更多数据（" + String.valueOf(hasLoadCount) + "/" + String.valueOf(MaxCount) + "）");
		}else{
			textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount) + "/" + String.valueOf(MaxCount) + "）！");
		}
		
		if (MaxCount == 0) { // 默认不显示Head
			LLHead.setVisibility(View.INVISIBLE);
		} else {
			LLHead.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Called when scrolling stops at the bottom. Precomputes the loading text and the text to show
	 * afterwards, then loads after 300 ms.
	 */
	public void loadMoreData() {

		if (MaxCount > hasLoadCount) {

			// Example: hasLoadCount 50 and MaxCount 120 give 100/120 in both texts; hasLoadCount
			// 100 gives 150, not below 120, so both use 120/120.
			if ((hasLoadCount + PageSize) < MaxCount) {
				TextMsg1 = "数据（" + String.valueOf(hasLoadCount + PageSize) + "/"
						+ String.valueOf(MaxCount) + "）加载中，请稍候...";
				TextMsg2 = "向上滑动加载更多数据（" + String.valueOf(hasLoadCount + PageSize)
						+ "/"+ String.valueOf(MaxCount) + "）";
			} else {
				TextMsg1 = "数据（" + String.valueOf(MaxCount) + "/"
						+ String.valueOf(MaxCount) + "）加载中，请稍候...";
				TextMsg2 = "已经到底，没有更多数据（" + String.valueOf(MaxCount) + "/"
						+ String.valueOf(MaxCount) + "）！";
			}

			textViewloadMore.setText(TextMsg1);

			// The delay lets the loading text appear first; the count is checked again when the
			// task runs because a delete or broadcast may have changed it meanwhile.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (MaxCount > hasLoadCount) {

						getMainData(); // 重新加载数据

						// getMainData has just set the footer to the loading string; TextMsg2
						// replaces it until showMainData writes the final text.
						textViewloadMore.setText(TextMsg2);

					} else {

						textViewloadMore.setText(TextMsg2);
					}

				}
			}, 300);

		} else {
			textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount)
					+ "/" + String.valueOf(MaxCount) + "）！");
		}

	}

	// 后台读取列表数据
	class MyThread implements Runnable {

		@Override
		public void run() {

			// Runs on a background thread, so the paging fields are changed off the main thread. The
			// rows wait in mNewList, and the UI is updated only after MyHandler receives the message.
			try {
				getAdapterData(PageSize, PageNumber);
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The empty message only signals completion; the results are read from the fragment's
			// fields.
			Message msg = new Message();
			myHandler.sendMessage(msg);

		}
	}

	/**
	 * Handles the single completion message from MyThread on the looper it was created with.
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

			// A message with a nonzero errorCode opens ErrorActivity, with a zero code shows a
			// short toast, and an empty message means success and shows the rows. getAdapterData
			// resets both fields at the start of each load.
			if (!errorMSG.equalsIgnoreCase("")) {
				if (errorCode != 0) {
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
				} else {
					T.showShort(myContext, errorMSG);
				}
			} else {
				showMainData();
			}

			if (dialog != null)
				dialog.hide();
			// Cleared only here, so another load can start only after this one's rows were merged.
			isProcessing = false;
		}

	}

	/**
	 * Runs on the worker thread: fetches one page as a flat string array and turns each 13-value
	 * group into a row map in mNewList. Paging fields change only when the array holds at least
	 * one row past the header.
	 */
	private void getAdapterData(int pagesize_, int pagenumber_) {

		this.errorCode = 0;
		this.errorMSG = "";

		String[] myArray_ = getAdapterData_offline(pagesize_, pagenumber_);

		// 返回数据
		if (myArray_ != null && myArray_.length > this.paramLength) {

			if (PageNumber <= 1) {
				this.hasLoadCount = PageSize;
			} else {
				this.hasLoadCount += PageSize;
			}

			PageNumber++;

			// Slot 0 carries the result of the count query, so MaxCount is set to the value
			// getAdapterData_offline already stored.
			MaxCount = Integer.parseInt(myArray_[0]);

			if (MaxCount > 0) {
				// After the 3 header slots come 13 values per row in SELECT order: with 2 rows the
				// array has 29 entries and i takes 3 and 16.
				for (int i = this.paramLength; i < myArray_.length; i += 13) {

					mMap = new HashMap<String, Object>();
					
					// id takes the bookfileid column, offset 1, the same value as bookfileid.
					mMap.put("id", myArray_[i + 1]);
					mMap.put("bookid", myArray_[i]);
					mMap.put("bookfileid", myArray_[i + 1]);
					mMap.put("title", myArray_[i + 2]);
					mMap.put("numberset", "第" + myArray_[i + 3] + "集");
					String Str_ = "";
					// Offset 9 is downloadstat. A status-11 row shows the text_loading string when
					// the app download state is 1; otherwise statuses 11, 13 and 14 show a
					// percentage, and any other status shows the file size.
					if (app.getDownloadStat() == 1 && myArray_[i + 9].equalsIgnoreCase("11")) {
						Str_ = getString(R.string.text_loading);
					} else if (myArray_[i + 9].equalsIgnoreCase("11") == true || myArray_[i + 9].equalsIgnoreCase("13") == true || myArray_[i + 9].equalsIgnoreCase("14") == true){
						int downloadSize_ = Integer.parseInt(myArray_[i + 10]);
						int restSize_ = Integer.parseInt(myArray_[i + 11]);

						// A restsize of 0 is shown as 0%, which also keeps the division below from
						// dividing by zero when downloadsize is 0 too.
						if (restSize_ == 0) {
							Str_ = "0%";
						} else {
							// Multiplying by 100L keeps the product in long range. Example:
							// downloadsize 300 and restsize 700 give 30000 / 1000 = 30%.
							Str_ = String.valueOf(downloadSize_ * 100L/ (downloadSize_ + restSize_)) + "%";
						}
					} else {
						int fileSize_ = Integer.parseInt(myArray_[i + 4]);
						// Divides filesize by 1024 and rounds to one decimal: 3500 gives 3.418,
						// times 10 is 34.18, rounded to 34, shown as 3.4M.
						Str_ = String.valueOf(Math.round(fileSize_ / 1024.0F * 10.0) / 10.0) + "M";
					}
					mMap.put("filesize", Str_);
					mMap.put("filepath", myArray_[i + 5]);
					mMap.put("filename", myArray_[i + 6]);
					mMap.put("filetype", myArray_[i + 7]);
					mMap.put("numbersetint", myArray_[i + 3]);
					// Stored as an Integer; parseInt here relies on getAdapterData_offline turning
					// a null size into "0".
					mMap.put("filesizeint", Integer.parseInt(myArray_[i + 4]));
					mMap.put("stat", myArray_[i + 8]);
					mMap.put("downloadstat", myArray_[i + 9]);
					mMap.put("downloadsize", myArray_[i + 10]);
					mMap.put("restsize", myArray_[i + 11]);
					mMap.put("bookname", myArray_[i + 12]);

					mNewList.add(mMap);
				}

				// Built off the main thread but attached only by showMainData; it wraps mList
				// itself, which is still empty until the rows are merged.
				if (isFirstLoadData == true) {
					myAdapter = new MyListAdapter(myContext, mList,
							R.layout.list_item_download_downloading, mFrom, mTo);
					myAdapter.setHandler(handler_);
				}
			}
		}
	}

	/**
	 * Runs two queries on the local database, a count of the listed statuses and then one page of
	 * them, flattened into a string array behind a 3-value header of count, page size and page
	 * number. Returns null when the page is empty or pagenumber_ is below 1.
	 */
	private String[] getAdapterData_offline(int pagesize_, int pagenumber_) {

		this.errorCode = 0;
		this.errorMSG = "";

		String[] myArray_ = null;

		// 首先从离线数据库读取
		if (pagenumber_ >= 1) {

			int Top_ = mList.size();

			// 从本地数据库获得数据
			SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
					app.MasterDatabaseName, null, 1);

			if (myHelper_ != null) {

				// Uses the same join and status filter as the page query, so MaxCount counts
				// exactly the rows paging can reach.
				String SQLStr_ = "select count(a.bookfileid) as cnt from "
						+ app.BookFileTableName + " a,"
						+ app.BookInfoTableName
						+ " b where a.bookid=b.bookid and a.downloadstat in(11,13,14)";

				Cursor result_ = myHelper_.QueryRecord(false,
						app.BookFileTableName, SQLStr_);

				// When the count query returns no row, MaxCount keeps its earlier value.
				if (result_.getCount() > 0) {

					result_.moveToFirst();

					MaxCount = result_.getInt(0);

				}

				result_.close();

				// The column order here is what the fixed offsets in getAdapterData and the null
				// checks below depend on. A page starts after the rows the list shows, so a row
				// removed from it meanwhile moves the start back by one instead of being skipped.
				SQLStr_ = "select a.bookid,a.bookfileid,a.title,a.numberset,a.filesize,a.filepath,a.filename,a.filetype,a.stat,a.downloadstat,a.downloadsize,a.restsize,b.bookname from "
						+ app.BookFileTableName
						+ " a,"
						+ app.BookInfoTableName
						+ " b where a.bookid=b.bookid and a.downloadstat in(11,13,14) order by a.downloaddate, a.bookid, a.numberset limit "
						+ Top_ + "," + String.valueOf(pagesize_);

				result_ = myHelper_.QueryRecord(false, app.BookFileTableName,
						SQLStr_);

				if (result_.getCount() > 0) {

					paramLength = 3; // 数组前三项为总数、页大小、页码

					// Sized as rows times columns plus the header; with 13 selected columns the
					// fixed offsets used in getAdapterData line up.
					myArray_ = new String[result_.getCount()
							* result_.getColumnCount() + paramLength];

					myArray_[0] = String.valueOf(MaxCount);
					myArray_[1] = String.valueOf(pagesize_);
					myArray_[2] = String.valueOf(pagenumber_);

					result_.moveToFirst();

					int index_ = this.paramLength;

					while (!result_.isAfterLast()) {

						for (int i = 0; i < result_.getColumnCount(); i++) {

							// Null numeric columns (bookid, bookfileid, numberset, filesize, stat,
							// downloadstat, downloadsize, restsize) become "0" so parseInt and the
							// status comparisons get a number; null text columns become empty
							// strings.
							if (result_.getString(i) == null) {
								if (i == 0 || i == 1 || i == 3 || i == 4
										|| i == 8 || i == 9 || i == 10
										|| i == 11) {
									myArray_[index_] = "0";
								} else {
									myArray_[index_] = "";
								}
							} else {
								myArray_[index_] = result_.getString(i);
							}

							index_ += 1;
						}
						result_.moveToNext();
					}

				}

				result_.close();

			}
			myHelper_.close();
		}

		return myArray_;
	}
	
	/**
	 * Toggles one file's status from a row tap or its button. It reads the current status from the
	 * table rather than the row, picks the next status, updates the row and the table, and then
	 * starts or signals the service, or deletes the file, as the new status needs.
	 */
	private void downloadBookFile(int position_){
		
		if(position_>=0){
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map_ = (HashMap<String, Object>) myListView.getItemAtPosition(position_);
			
			String bookfileid_ = String.valueOf(map_.get("bookfileid"));

			if (bookfileid_ != null && !(bookfileid_.equalsIgnoreCase(""))) {

				SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName, null, 1);

				if (myHelper_ != null) {

					// 获取原下载文件状态

					int downloadstat_old_ = 0;
					int downloadstat_ = 0;
					String bookid_ = "";
					String filename_ = "";

					String SQLStr_ = "select downloadstat, filename, bookid from "+ app.BookFileTableName + " where bookfileid = "+ bookfileid_;

					Cursor result_ = myHelper_.QueryRecord(false,app.BookFileTableName, SQLStr_);

					if (result_.getCount() > 0) {

						result_.moveToFirst();

						downloadstat_old_ = result_.getInt(0);
						filename_ = result_.getString(1);
						bookid_ = result_.getString(2);

						// Transitions: 11 to 13, 13 to 14, 14 to 13, 12 stays 12, and any other
						// stored status goes to 14. With no matching table row downloadstat_ stays
						// 0 and nothing below runs.
						if (downloadstat_old_ == 11) { // 下载中
							downloadstat_ = 13; // 下载停止
						} else if (downloadstat_old_ == 12) {
							downloadstat_ = 12;
						} else if (downloadstat_old_ == 13) { // 下载暂停
							downloadstat_ = 14;
						} else if (downloadstat_old_ == 14) {
							downloadstat_ = 13;
						} else {
							downloadstat_ = 14;
						}
					}

					result_.close();
					myHelper_.close();

					if (downloadstat_ != 0) {

						// Without a network connection only status 12 is handled; any other status
						// shows a toast and changes nothing.
						if (PublicMethod.IsHaveInternet(myContext) == false&& downloadstat_ != 12) {
							T.showShort(myContext,getString(R.string.error_msg_IsConnectIP));
						} else {

							// Status 12 becomes 0 here, which selects the delete branch below.
							if (downloadstat_ == 12)
								downloadstat_ = 0;

							// When the row was 11 and the app download state is 1 the shown row is
							// left as is; otherwise it is replaced by a copy holding the new
							// status.
							if (!(downloadstat_old_ == 11 && app.getDownloadStat() == 1)) { // 下载中

								mMap = new HashMap<String, Object>();
								mMap.put("id", map_.get("id"));
								mMap.put("bookid", map_.get("bookid"));
								mMap.put("bookfileid", map_.get("bookfileid"));
								mMap.put("title", map_.get("title"));
								mMap.put("numberset", map_.get("numberset"));
								mMap.put("filesize", map_.get("filesize"));
								mMap.put("filepath", map_.get("filepath"));
								mMap.put("filename", map_.get("filename"));
								mMap.put("filetype", map_.get("filetype"));
								mMap.put("numbersetint",map_.get("numbersetint"));
								mMap.put("filesizeint",map_.get("filesizeint"));
								mMap.put("stat", map_.get("stat"));
								mMap.put("downloadstat", downloadstat_);
								mMap.put("downloadsize",map_.get("downloadsize"));
								mMap.put("restsize", map_.get("restsize"));
								mMap.put("bookname", map_.get("bookname"));

								// position_ indexes mList directly, which holds because only a
								// non-selectable footer is added to the ListView.
								mList.set(position_, mMap);

								myAdapter.notifyDataSetChanged();

							}

							// Resets the status and progress columns, removes the file at
							// MysoftDirectory + MysoftBookDirectory + bookid/filename if present,
							// lowers MaxCount and drops the row from the list.
							if (downloadstat_ == 0) { // 删除

								String[] columnStr_ = { "downloadstat","downloadsize", "restsize", "downloaddate" };

								String[] valuesStr_ = { "0", "0", "0", "" };

								String whereStr_ = "bookfileid = " + bookfileid_;

								SQLiteHelper myHelper_1 = new SQLiteHelper(myContext, app.MasterDatabaseName, null, 1);

								myHelper_1.MyReplaceRecord(false, false,app.BookFileTableName, columnStr_, valuesStr_,whereStr_);

								myHelper_1.close();
								
								if(bookid_.equalsIgnoreCase("")==false&&filename_.equalsIgnoreCase("")==false){
									
									File file_ = new File(app.MysoftDirectory+ app.MysoftBookDirectory + bookid_+ "/"+ filename_);
									
									if(file_.exists()==true)
										file_.delete();
								}

								MaxCount -= 1;
								TextView_HeadTitle.setText("共"+ String.valueOf(MaxCount)+ "集");

								mList.remove(position_);
								myAdapter.notifyDataSetChanged();
								
							} else {

								// The table is written only while connected; downloaddate is set
								// to now as yyyy-MM-dd HH:mm:ss and is the first sort key of the
								// page query.
								if (PublicMethod.IsHaveInternet(myContext)) {

									SimpleDateFormat curDate_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
									String s_ = curDate_.format(new Date());

									String[] columnStr2_ = { "downloadstat","downloaddate" };

									String[] valuesStr2_ = {String.valueOf(downloadstat_), s_};

									String whereStr_ = "bookfileid = " + bookfileid_;

									SQLiteHelper myHelper_1 = new SQLiteHelper(myContext,app.MasterDatabaseName, null, 1);
									myHelper_1.MyReplaceRecord(false, false,app.BookFileTableName, columnStr2_,valuesStr2_, whereStr_);
									myHelper_1.close();

									// For 13, a broadcast with action 19 and this bookfileid goes
									// to app.DownLoadAction only when the app download state is 1;
									// for 14 the service is started with action 0 only when that
									// state is 0.
									if (downloadstat_ == 13) { // 停止
										
										if(app.getDownloadStat()==1)
										    sendMessage(19, String.valueOf(map_.get("bookfileid")), "");

									} else if (downloadstat_ == 14 ) { // 加入下载队列

										if (app.getDownloadStat() == 0) { // 开始下载
											startDdownLoadService(0);
										}
									}
									
								}
							}
						}
					}
				}
			}
		}
	}

	// 自定义ListView适配器 主要方法继续BaseAdapter
	public class MyListAdapter extends BaseAdapter {
		private List<Map<String, Object>> maps_ = new ArrayList<Map<String, Object>>();

		private Context con;

		private LayoutInflater lif;

		private String[] mFrom_;

		private int[] mTo_;

		private int layout_;

		/**
		 * Keeps the list object passed in, not a copy, so it draws mList directly and needs only
		 * notifyDataSetChanged after changes.
		 */
		public MyListAdapter(Context context,
				List<Map<String, Object>> maps_, int layout_, String[] from,
				int[] to) {

			this.con = context;
			this.lif = (LayoutInflater) this.con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.maps_ = maps_;

			this.layout_ = layout_;

			this.mFrom_ = from;

			this.mTo_ = to;
		}

		/**
		 * Set by getAdapterData to handler_ right after construction; while null, row button
		 * clicks are ignored.
		 */
		private Handler handler;

		public void setHandler(Handler handler) {
			this.handler = handler;
		}


		public int getCount() {
			return maps_.size();
		}

		public Object getItem(int position) {
			return maps_.get(position);
		}

		/**
		 * The position doubles as the id; rows carry no stable ids.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row view through its ViewHolder, then fills it from the row map by
		 * mFrom index; every key read must be present and non-null because toString is called on
		 * it.
		 */
		public View getView(final int position, View view,
				ViewGroup parent) {

			ViewHolder holder;

			if (view == null) {

				view = lif.inflate(layout_, null);// 取得layout

				holder = new ViewHolder();

				holder.bookfileID = (TextView) view.findViewById(mTo_[0]);

				holder.Numberset = (TextView) view.findViewById(mTo_[1]);

				holder.Title = (TextView) view.findViewById(mTo_[2]);

				holder.FileSize = (TextView) view.findViewById(mTo_[3]);

				holder.buttonDownLoad = (Button) view.findViewById(mTo_[4]);

				holder.downloadStat = (TextView) view.findViewById(mTo_[5]);

				holder.downloadSize = (TextView) view.findViewById(mTo_[6]);

				holder.restSize = (TextView) view.findViewById(mTo_[7]);
				
				holder.BookName = (TextView) view.findViewById(mTo_[8]);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			Map<String, Object> map = maps_.get(position);

			holder.bookfileID.setText(map.get(mFrom_[0]).toString());

			holder.Numberset.setText(map.get(mFrom_[1]).toString());

			holder.Title.setText(map.get(mFrom_[2]).toString());
			
			holder.BookName.setText(map.get(mFrom_[13]).toString());

			String downloadStat_ = map.get(mFrom_[10]).toString();

			// Statuses 11 and 14 share the pause icon, 12 shows the delete icon, 13 the stop icon,
			// and anything else, including 0, the download icon.
			if (downloadStat_.equalsIgnoreCase("11")) { // 下载中
				holder.buttonDownLoad.setBackgroundResource(R.drawable.player_pause);
			} else if (downloadStat_.equalsIgnoreCase("12")) {
				holder.buttonDownLoad.setBackgroundResource(R.drawable.player_delete);
			} else if (downloadStat_.equalsIgnoreCase("13")) { // 下载暂停
				holder.buttonDownLoad.setBackgroundResource(R.drawable.player_download_stop);
			} else if (downloadStat_.equalsIgnoreCase("14")) { // 下载等待
				holder.buttonDownLoad.setBackgroundResource(R.drawable.player_pause);
			} else { // 下载未开始
				holder.buttonDownLoad.setBackgroundResource(R.drawable.player_download);
			}

			holder.FileSize.setText(map.get(mFrom_[3]).toString());

			holder.downloadStat.setText(map.get(mFrom_[10]).toString());

			holder.downloadSize.setText(map.get(mFrom_[11]).toString());

			holder.restSize.setText(map.get(mFrom_[12]).toString());

			// A new listener is bound on every getView, so a recycled view always reports its
			// current position.
			holder.buttonDownLoad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (handler != null) {
						Message m = handler.obtainMessage();
						// what is the button's id, mTo_[4], which handler_ matches; arg1 carries
						// the row position.
						m.what = v.getId();
						m.arg1 = position;
						handler.sendMessage(m);
					}
				}
			});

			return view;
		}

		public class ViewHolder {

			TextView bookfileID;

			TextView Numberset;

			TextView Title;
			
			TextView BookName;

			TextView FileSize;

			TextView downloadStat;

			TextView downloadSize;

			TextView restSize;

			Button buttonDownLoad;
		}
	}

	/**
	 * Routes row button clicks to downloadBookFile with arg1 as the row position; a plain Handler
	 * binds to the looper of the thread that constructs the fragment.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case R.id.buttonDownLoad:

				downloadBookFile(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Asks for confirmation, then clears the whole downloading list in the table, on disk and on
	 * screen.
	 */
	class buttonDeleteListener implements OnClickListener {

		@Override
		public void onClick(View view) {

			if (mList != null && mList.size() > 0) {
				new AlertDialog.Builder(myContext)
						.setTitle("提示")
						.setMessage("要删除所有下载任务吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										
										// With app download state 1 the service gets action 2
										// before any file or row is removed.
										if(app.getDownloadStat()==1)
										    startDdownLoadService(2);

										String SQLStr_ = "select bookid, filename from "+ app.BookFileTableName
												+ " where downloadstat in(11,13,14) order by bookid, numberset";

										SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName, null, 1);
										
										Cursor result_ = myHelper_.QueryRecord(false, app.BookFileTableName, SQLStr_);
										
										if(result_.getCount()>0){
											
											result_.moveToFirst();
											
											// Deletes each listed file under MysoftDirectory +
											// MysoftBookDirectory + bookid/filename; missing files
											// are skipped.
											for (int i = 0; i < result_.getCount(); i++) {
												
												File file_ = new File(app.MysoftDirectory + app.MysoftBookDirectory + result_.getString(0) + "/"+ result_.getString(1));
												
												if(file_.exists()==true)
													file_.delete();
												
												result_.moveToNext();
											}
											
					
											// One update resets status, sizes and downloaddate for
											// all rows in statuses 11, 13 and 14, the same filter
											// used to list them. If no such row exists this block
											// is skipped and the list is left unchanged.
											String[] columnStr_ = { "downloadstat","downloadsize", "restsize", "downloaddate" };

											String[] valuesStr_ = { "0", "0", "0", "" };

											String whereStr_ = "downloadstat in(11,13,14)";

											myHelper_.MyReplaceRecord(false, false, app.BookFileTableName, columnStr_, valuesStr_,whereStr_);
				
											mList.clear();
											myAdapter.notifyDataSetChanged();
											
											MaxCount = 0;
											TextView_HeadTitle.setText("共"+ String.valueOf(MaxCount) + "集");
											LLHead.setVisibility(View.INVISIBLE);
											textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount)+ "/" + String.valueOf(MaxCount) + "）！");
										}
										result_.close();
										myHelper_.close();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}

		}
	}

	/**
	 * After confirmation, sends action 2 to the service if the app download state is 1, moves
	 * every 11 or 14 table row to 13, and marks each shown row 13.
	 */
	class buttonStopListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			
			if(mList!=null&&mList.size()>0){
			
				new AlertDialog.Builder(myContext)
						.setTitle("提示")
						.setMessage("要暂停所有下载任务吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										
									    if(app.getDownloadStat()==1)
									        startDdownLoadService(2);
					
										String Stat_ = "13";
										
										SQLiteHelper myHelper_ = new SQLiteHelper(
												myContext,
												app.MasterDatabaseName, null, 1);
										
										if (myHelper_ != null) {
											String[] columnStr_ = { "downloadstat" };
					
											String[] valuesStr_ = { Stat_ };
											String whereStr_ = "downloadstat = 11 or downloadstat = 14";
					
											myHelper_.MyReplaceRecord(false, false,
													app.BookFileTableName,
													columnStr_, valuesStr_, whereStr_);
										}
										
										myHelper_.close();
										
										changeDownloadStat(Stat_);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}
	}

	/**
	 * Needs a connection. After confirmation it starts the service if the app download state is 0,
	 * moves every 13 table row to 14, and marks each shown row 14 through changeDownloadStat,
	 * whatever its previous status.
	 */
	class buttonDownLoadListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			
			if(mList!=null&&mList.size()>0){
				
				if(PublicMethod.IsHaveInternet(myContext)==false){
					T.showShort(myContext,getString(R.string.error_msg_IsConnectIP));
				}else{
				
					new AlertDialog.Builder(myContext)
							.setTitle("提示")
							.setMessage("要开始所有下载任务吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
		
										    if(app.getDownloadStat()==0)
										        startDdownLoadService(0);
		
											String Stat_ = "14";
		
											SQLiteHelper myHelper_ = new SQLiteHelper(
													myContext,
													app.MasterDatabaseName, null, 1);
											
											if (myHelper_ != null) {
												
												String[] columnStr_ = { "downloadstat" };
		
												String[] valuesStr_ = { Stat_ };
												String whereStr_ = "downloadstat = 13";
		
												myHelper_.MyReplaceRecord(false, false,
														app.BookFileTableName,
														columnStr_, valuesStr_, whereStr_);
											}
											
											myHelper_.close();
											
											changeDownloadStat(Stat_);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
										}
									}).show();
				}
			}

		}
	}

	class buttonEditListener implements OnClickListener {

		@Override
		public void onClick(View view) {

		}
	}

	/**
	 * Applies status broadcasts for app.PlayBookAction to the shown rows; only rows already loaded
	 * into mList are touched.
	 */
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context_, Intent intent_) {

			if(mList!=null){
				// getExtras() is read without a check, so every broadcast for this action must
				// carry extras, and bookfileid_ for actions 11 to 14.
				int action_ = intent_.getExtras().getInt("action_");
				String msg_ = intent_.getExtras().getString("msg_"); // 附加信息
		
				// For 11, 13 and 14 the first row with this bookfileid gets msg_ as its size or
				// progress text and action_ as its status.
				if (action_ == 11
						|| action_ == 13
						|| action_ == 14) {
		
					String bookfileid_ = intent_.getExtras().getString(
							"bookfileid_");
					
					if (bookfileid_.equalsIgnoreCase("") == false) {
		
						for (int i = 0; i < mList.size(); i++) {
		
							HashMap<String, Object> map_ = (HashMap<String, Object>) mList.get(i);
							
							if(bookfileid_.equalsIgnoreCase(map_.get("bookfileid").toString())){
								
								Map<String, Object> mMap = new HashMap<String, Object>();

								mMap.put("id", map_.get("id"));
								mMap.put("bookid", map_.get("bookid"));
								mMap.put("bookfileid", map_.get("bookfileid"));
								mMap.put("title", map_.get("title"));
								mMap.put("numberset", map_.get("numberset"));
								mMap.put("filesize", msg_);
								mMap.put("filepath", map_.get("filepath"));
								mMap.put("filename", map_.get("filename"));
								mMap.put("filetype", map_.get("filetype"));
								mMap.put("numbersetint", map_.get("numbersetint"));
								mMap.put("filesizeint", map_.get("filesizeint"));
								mMap.put("stat", map_.get("stat"));
								mMap.put("downloadstat", action_);
								mMap.put("downloadsize", map_.get("downloadsize"));
								mMap.put("restsize", map_.get("restsize"));
								mMap.put("bookname", map_.get("bookname"));
								
								mList.set(i, mMap);
								
								myAdapter.notifyDataSetChanged();
								
								break;
							}
						}
					}
				} else if (action_ == 12) {
					// Status 12 removes the matching row and lowers hasLoadCount and MaxCount by
					// one each, so the footer fraction and the next page offset follow the shorter
					// list.
					String bookfileid_ = intent_.getExtras().getString("bookfileid_");
					
					if (bookfileid_.equalsIgnoreCase("") == false) {
						
						for (int i = 0; i < mList.size(); i++) {
		
							HashMap<String, Object> map_ = (HashMap<String, Object>) mList.get(i);
							
							if(bookfileid_.equalsIgnoreCase(map_.get("bookfileid").toString())){
								
								mList.remove(i);

								myAdapter.notifyDataSetChanged();

								hasLoadCount -= 1;
								MaxCount -= 1;

								TextView_HeadTitle.setText("共" + String.valueOf(MaxCount) + "集");

								if (hasLoadCount < MaxCount) { // 显示加载更多
									textViewloadMore.setText("向上滑动加载更多数据（" + String.valueOf(hasLoadCount) + "/" + String.valueOf(MaxCount) + "）");
								}else{
									textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount) + "/" + String.valueOf(MaxCount) + "）！");
								}
								
								if (MaxCount == 0) {
									LLHead.setVisibility(View.INVISIBLE);
								} else {
									LLHead.setVisibility(View.VISIBLE);
								}
		
								break;
							}
		
						}
		
					}
				}
			}
		}
	}

	// 启动下载服务
	private void startDdownLoadService(int action_) {

		// Passes action_ as an extra to DownloadService; startService delivers the intent to the
		// running service or starts it first.
		Intent intent = new Intent();
		intent.putExtra("action_", action_);
		intent.setClass(myContext, DownloadService.class);
		myContext.startService(intent);
	}

	//发送消息
	private void sendMessage(int action_, String bookfileid_, String set_) {

		// An empty set_ falls back to app.DownLoadAction, which downloadBookFile relies on when it
		// passes an empty string.
		if (set_.equalsIgnoreCase(""))
			set_ = app.DownLoadAction;

		Intent intent_ = new Intent();
		intent_.setAction(set_);
		intent_.putExtra("action_", action_);
		intent_.putExtra("bookfileid_", bookfileid_);
		// getActivity() must be non-null here, so this is only called while the fragment is
		// attached.
		getActivity().sendBroadcast(intent_);
	}
}
