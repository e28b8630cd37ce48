/*
 * Lists the books that have downloaded files in the local SQLite database and lets the user open
 * or delete each one. getMainData shows a loading dialog and starts a worker thread. The worker
 * reads the database through getAdapterData_offline, flattens the result into a string array, and
 * builds row maps with cover bitmaps in mNewList. MyHandler then appends those rows to mList on
 * the main thread and refreshes the adapter. Each row's delete button posts to handler_, which
 * asks for confirmation, removes the book's rows and folder, and reloads the list from scratch. A
 * registered broadcast receiver refreshes one row's downloaded count when action 31 arrives.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;
import com.tortanor.ting.playbook.BookInfoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFileFragment extends Fragment {
	private View myView;
	private Context myContext;
	private MyApplication app;

	private ListView myListView;
	private boolean hasCreate = false;
	private boolean isFirstLoadData = true;
	private View loadMoreView;
	private TextView textViewloadMore;
	/**
	 * Array index where the first book's fields start in the array from getAdapterData_offline; it
	 * is 0 until that method sets it to 3.
	 */
	private int paramLength = 0;
	/**
	 * Number of distinct books with downloaded files, set by the count query and shown as both
	 * numbers in the footer's x/x text.
	 */
	private int MaxCount = 0;
	private MyListAdapter myAdapter = null;

	private LoadingOnlyAnimation dialog;
	private Handler handler = new Handler();
	private MyHandler myHandler;
	private String errorMSG;
	private int errorCode;
	
	private UpdateUIBroadcastReceiver broadcastReceiver; 

	/**
	 * Row keys are paired by index with the view ids in mTo, and getView reads both by position,
	 * so the two arrays must keep the same order.
	 */
	String[] mFrom = { "title", "cnt", "downloadcnt", "indeximage",
			"downloadcnt_number", "bookstat" };
	int[] mTo = { R.id.BookInfo_Title, R.id.BookInfo_cnt,
			R.id.BookInfo_downloadcnt, R.id.BookInfo_Img, R.id.BookInfo_ImgStat, R.id.buttonDelete
			};
	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	// Rows built by the worker; MyHandler moves them into mList on the main thread.
	List<Map<String, Object>> mNewList = new ArrayList<Map<String, Object>>();
	/**
	 * Shared scratch reference for the worker loop; each book gets a fresh HashMap assigned here
	 * before it is added to mNewList.
	 */
	Map<String, Object> mMap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myContext = getActivity();
		myView = inflater.inflate(R.layout.fragment_download_localfile,
				null);

		app = (MyApplication) getActivity().getApplication();
		myListView = (ListView) myView.findViewById(R.id.listviewmain);
		// The header and footer are added as non-selectable, so item clicks come only from book
		// rows; the footer's text shows both the loading and the end-of-list status.
		myListView.addHeaderView(getActivity().getLayoutInflater().inflate(
				R.layout.listview_booklist_header, null), null, false);
		loadMoreView = getActivity().getLayoutInflater().inflate(
				R.layout.listview_booklist_footer, null);
		textViewloadMore = (TextView) loadMoreView
				.findViewById(R.id.textViewloadMore);
		myListView.addFooterView(loadMoreView, null, false);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts the header, but ListView's getItemAtPosition accounts for it
				// and returns the mList map for that row.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);

				Intent intent_ = new Intent(myContext,
						BookInfoActivity.class);
				intent_.putExtra("infoid_", String.valueOf(map.get("id")));
				intent_.putExtra("index_", 1);
				intent_.putExtra("localfile_", 1);
				startActivity(intent_);
			}
		});

		// Clears mList and resets the counters, so the load that follows starts from an empty
		// list.
		iniParam();
		// When only the view is rebuilt, this reattaches the existing adapter; before the first
		// load finishes, myAdapter is still null.
		myListView.setAdapter(myAdapter);
		if (hasCreate) {
			textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount) + "/"
					+ String.valueOf(MaxCount) + "）！");
		} else {
			getMainData();
		} // if
		hasCreate = true;
		
		// Registered once for the fragment, also when only its view is rebuilt.
		if (broadcastReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(app.PlayBookAction);
			broadcastReceiver = new UpdateUIBroadcastReceiver();
			myContext.registerReceiver(broadcastReceiver, filter);
		}

		return myView;
	}

	public void onDestroy() {
		// Balances the registration in onCreateView, which the null check limits to once per
		// fragment instance.
		myContext.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void iniParam() {

		isFirstLoadData = true;
		hasCreate = false;
		if (mList != null) {
			mList.clear();
			// Notifies a live adapter so the list empties on screen before the reload fills it
			// again.
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}
		paramLength = 0;
		MaxCount = 0;

	} // iniParam

	private void getMainData() {
		// The dialog is created once and reused; each call shows it, and MyHandler hides it when
		// the worker's message arrives.
		if (dialog == null) {
			dialog = new LoadingOnlyAnimation(myContext, false);
			dialog.setCanceledOnTouchOutside(false);
		}
		if (!(dialog.isShowing())) {
			dialog.show();
		}

		textViewloadMore.setText(getString(R.string.text_dialog_loading));
		// Created here on the main thread, so the worker's message is handled on that thread,
		// where views may be touched.
		myHandler = new MyHandler();
		MyThread thread = new MyThread();
		new Thread(thread).start();

	} // getMainData

	private void showMainData() {
		mList.addAll(mNewList);
		mNewList.clear();
		// The first load attaches the adapter built by the worker; later loads only need a
		// refresh, because that adapter already wraps mList.
		if (isFirstLoadData) {
			myListView.setAdapter(myAdapter);
		} else {
			myAdapter.notifyDataSetChanged();
		}// if
		if (myAdapter != null) {
			isFirstLoadData = false;
		}
		textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount) + "/"
				+ String.valueOf(MaxCount) + "）！");
	} // showMainData

	private void getAdapterData() {
		errorCode = 0;
		errorMSG = "";
		String[] myArray_ = getAdapterData_offline();
		if (myArray_ != null) {
			// Requires at least one slot past the leading header slots before any book is read.
			if (myArray_.length > paramLength) {
				MaxCount = Integer.parseInt(myArray_[0]);
				if (MaxCount > 0) {
					// Each book takes 7 slots: bookid, bookname, cnt, indeximage, filepath and
					// stat from the info table, then its downloaded count. With two books the
					// array has 2*6+2+3 = 17 slots, so i takes 3 and 10 and stops at 17.
					for (int i = paramLength; i < myArray_.length; i += 7) {
						mMap = new HashMap<String, Object>();
						mMap.put("id", myArray_[i]);
						mMap.put("title", myArray_[i + 1]);
						mMap.put("cnt", "集数：" + myArray_[i + 2]);
						mMap.put("downloadcnt_number", myArray_[i + 6]);
						mMap.put("downloadcnt", "已下载：" + myArray_[i + 6]);

						// Only stat "2" gets a status bitmap; other books leave the key absent, so
						// getView sets a null image and clears the status image of a recycled row.
						if (myArray_[i + 5].equalsIgnoreCase("2")) {
							mMap.put("bookstat",
									BitmapFactory.decodeResource(
											myContext.getResources(),
											R.drawable.book_stat));
						}

						// Cover lookup order is: the cached file in the book's folder, then a
						// download into that folder followed by a reread, then a direct HTTP
						// fetch, and finally the bundled default image.
						Bitmap bitmap_ = PublicMethod.getBitmap(
								app.MysoftDirectory, app.MysoftBookDirectory,
								myArray_[i]+"/", myArray_[i + 3]);
						if (bitmap_ == null) {
							if (PublicMethod.downloadImage(
									PublicMethod.IsHaveInternet(myContext),
									true,
									app.MysoftDirectory,
									app.MysoftBookDirectory,
									myArray_[i]+"/",
									myArray_[i + 3], "http://" + myArray_[i + 4]
											+ ".media.example/"
											+ myArray_[i]
											+ "/", myArray_[i + 3])) {
								bitmap_ = PublicMethod.getBitmap(
										app.MysoftDirectory,
										app.MysoftBookDirectory,
										myArray_[i]+"/", myArray_[i + 3]);
							} else {
								bitmap_ = PublicMethod.getHttpBitmap(
										PublicMethod.IsHaveInternet(myContext),
										"http://" + myArray_[i + 4]
												+ ".media.example/"
												+ myArray_[i] + "/"
												+ myArray_[i + 3]);
							}// if
						}// if
						if (bitmap_ == null) {
							bitmap_ = BitmapFactory.decodeResource(
									myContext.getResources(), R.drawable.book);
						}
						mMap.put("indeximage", bitmap_);
						
						mNewList.add(mMap);
					} // for

					// The adapter is built once, on the first load, and wraps mList itself, so
					// later loads only add to that list.
					if (isFirstLoadData) {
						myAdapter = new MyListAdapter(myContext, mList,
								R.layout.list_item_download_localfile, mFrom, mTo);
						myAdapter.setHandler(handler_);
					} // if
				} // if
			}// if
		}// if
	} // getAdapterData

	/**
	 * Builds the flat array read by getAdapterData, or returns null when no downloaded book has an
	 * info row.
	 */
	private String[] getAdapterData_offline() {
		String[] myArray_ = null;
		errorCode = 0;
		errorMSG = "";

		String addStr;
		String SQLStr_ = "";
		Cursor result_ = null;

		SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
				app.MasterDatabaseName, null, 1);
		if (myHelper_ != null) {

			// Counts distinct books that have an info row and at least one file with downloadstat
			// 12.
			SQLStr_ = "select count(distinct a.bookid) as cnt from "+app.BookInfoTableName+" a, "+app.BookFileTableName+" b where a.bookid=b.bookid and b.downloadstat=12";
			result_ = myHelper_.QueryRecord(false,
					app.BookInfoTableName, SQLStr_);
			result_.moveToFirst();
			MaxCount = Integer.parseInt(result_.getString(0));
			result_.close();

			
			addStr = "select distinct bookid from " + app.BookFileTableName;
			addStr += " where downloadstat=12 order by bookid";
			// Gets the downloaded count per book, grouped and ordered by bookid, so the j-th count
			// lines up with the j-th info row from the next query, which uses the same order.
			SQLStr_ = "select count(*) as cnt from " + app.BookFileTableName + " where downloadstat=12 and bookid in(select bookid from " + app.BookInfoTableName + " where bookid in(" + addStr + ")) group by bookid order by bookid";
			result_ = myHelper_.QueryRecord(false, app.BookFileTableName, SQLStr_);
			
			if (result_.getCount() > 0) {
				int i;
				String[] myArrayLoacl_ = new String[result_.getCount()];
				result_.moveToFirst();
				for(i=0;i<result_.getCount();i++) {
					myArrayLoacl_[i]=result_.getString(0);
					result_.moveToNext();
				}
				result_.close();


				SQLStr_ = "select bookid, bookname, cnt, indeximage, filepath, stat from " + app.BookInfoTableName + " where bookid in("+ addStr + ") order by bookid ";
				result_ = myHelper_.QueryRecord(false, app.BookInfoTableName, SQLStr_);
				if (result_.getCount() > 0) {
					paramLength = 3;
					// One slot for each info column, plus one count per book, plus the three
					// leading slots.
					myArray_ = new String[result_.getCount()
							* result_.getColumnCount() + myArrayLoacl_.length + paramLength];

					// 0,1: total count; 2: fixed flag; then each book's columns followed by its downloaded count
					myArray_[0] = String.valueOf(MaxCount);
					myArray_[1] = String.valueOf(MaxCount);
					myArray_[2] = "1";
					result_.moveToFirst();
					int j=0;
					int index_ = paramLength;
					while (!result_.isAfterLast()) {
						for (i = 0; i < result_.getColumnCount(); i++) {
							myArray_[index_] = result_.getString(i);
							index_ = index_ + 1;
						}
						// Appends the book's downloaded count right after its columns, which gives
						// the 7-slot stride that getAdapterData reads.
						myArray_[index_] = myArrayLoacl_[j];
						j++;
						index_ = index_ + 1;
						result_.moveToNext();
					} // while
				}// if
			}

			result_.close();
		} // if
		myHelper_.close();
		return myArray_;
	} // getAdapterData_offline
	
	/**
	 * Returns the count of this book's files with downloadstat 12 as a string, or an empty string
	 * if the query yields no row; the receiver calls it on the main thread.
	 */
	private String getNewNumberset(String infoid_) {
		Cursor result_ = null;
		String newNumberset_="";
		String SQLStr_;
		
		SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
				app.MasterDatabaseName, null, 1);
		if (myHelper_ != null) {
			SQLStr_ = "select count(bookid) as cnt from " + app.BookFileTableName + " where downloadstat=12 and bookid='" + infoid_ + "'";
			result_ = myHelper_.QueryRecord(false, app.BookFileTableName, SQLStr_);
			if (result_.getCount()>0) {
				result_.moveToFirst();
				newNumberset_=result_.getString(0);
			}
			result_.close();
		}
		myHelper_.close();
		
		return newNumberset_;
	}
	
	class MyThread implements Runnable {
		@Override
		public void run() {
			try {
				getAdapterData();
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Sent once getAdapterData returns, whether or not any rows were found, so the handler
			// still hides the dialog.
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	} // MyThread

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 此处可以更新UI
			if (!(errorMSG.equalsIgnoreCase(""))) {
				if (errorCode != 0) {
					Intent intent_ = new Intent(myContext,
							ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
				} else {
					T.showShort(myContext, errorMSG);
				} // if
			} else {
				showMainData();
			} // if
			if (dialog != null) {
				dialog.hide();
			} // if
		}
	} // MyHandler   

	/**
	 * Binds each row map to the item layout through a view holder; the list it wraps is mList
	 * itself, so changes to mList appear after notifyDataSetChanged.
	 */
	public class MyListAdapter extends BaseAdapter {
		private Context con;
		private LayoutInflater lif;
		private List<Map<String, Object>> maps_ = new ArrayList<Map<String, Object>>();
		private String[] mFrom_ = null;
		private int[] mTo_ = null;
		private int layout_;
		private Handler handler;

		public MyListAdapter(Context context, List<Map<String, Object>> maps_,
				int layout_, String[] mFrom_, int[] mTo_) {
			super();
			this.con = context;
			this.lif = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder h;
			if (convertView == null) {

				convertView = lif.inflate(layout_, null);
				h = new ViewHolder();

				// The order of mTo_ fixes which view each slot holds: index 4 is the status image
				// and index 5 is the delete button.
				h.Title = (TextView) convertView.findViewById(mTo_[0]);
				h.CNT = (TextView) convertView.findViewById(mTo_[1]);
				h.DownloadCNT = (TextView) convertView.findViewById(mTo_[2]);
				h.BookInfoImg = (ImageView) convertView.findViewById(mTo_[3]);
				h.BookInfoImgStat = (ImageView) convertView.findViewById(mTo_[4]);
				h.buttonDelete=(Button)convertView.findViewById(mTo_[5]);

				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = maps_.get(position);

			h.Title.setText(map.get(mFrom_[0]).toString());
			h.CNT.setText(map.get(mFrom_[1]).toString());
			h.DownloadCNT.setText(map.get(mFrom_[2]).toString());
			h.BookInfoImg.setImageBitmap((Bitmap) map
					.get(mFrom_[3]));
			// Reads mFrom_[5], the bookstat key, for the status image.
			h.BookInfoImgStat.setImageBitmap((Bitmap) map
					.get(mFrom_[5]));

			// A new listener is set on every bind, so a recycled row reports its current position.
			// The message carries the button id in what and the adapter position in arg1.
			h.buttonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = v.getId();
						msg.arg1 = position;
						handler.sendMessage(msg);
					}

				}
			});

			return convertView;
		}

		public class ViewHolder {
			TextView Title;
			TextView CNT;
			TextView DownloadCNT;
			ImageView BookInfoImg;
			ImageView BookInfoImgStat;
			Button buttonDelete;
		}
	} // MyListAdapter

	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case R.id.buttonDelete: {
				deleteLoaclBookFile(msg.arg1);
			}
				break;
			default:
				break;
			}
		}
	};

	private void deleteLoaclBookFile(int position_) {
		if (position_ >= 0) {
			final int newPosition_ = position_;
			new AlertDialog.Builder(myContext)
					.setTitle("提示")
					.setMessage("要将本书的所有下载文件删除吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String bookid_;
									@SuppressWarnings("unchecked")
									HashMap<String, Object> map = (HashMap<String, Object>) myListView
											.getItemAtPosition(newPosition_
													+ myListView
															.getHeaderViewsCount());
									bookid_ = String.valueOf(map.get("id"));							
									if (bookid_ != null && !bookid_.equalsIgnoreCase("")) {
										String whereStr_;

										SQLiteHelper myHelper_ = new SQLiteHelper(
												myContext, app.MasterDatabaseName,
												null, 1);
										if (myHelper_ != null) {
											whereStr_ = "bookid = '" + bookid_ + "'";
											
											SQLiteHelper myHelper_1 = new SQLiteHelper(
													myContext, app.MasterDatabaseName,
													null, 1);
											// Removes the book's rows from the info, file and
											// play-parameter tables by bookid, then deletes its
											// folder under the books directory.
											myHelper_1.DeleteRecord(app.BookInfoTableName, whereStr_);
											
											whereStr_ = "bookid = '" + bookid_ + "'";
											myHelper_1.DeleteRecord(app.BookFileTableName, whereStr_);
											
											whereStr_ = "bookid = '" + bookid_ + "'";
											myHelper_1.DeleteRecord(app.BookPlayParamTableName, whereStr_);

											myHelper_1.close();
											
											// 删除目录图片和目录
											File file_ = new File(app.MysoftDirectory
													+ app.MysoftBookDirectory + bookid_);
											PublicMethod.deleteDir(file_);

											// Reloads the whole list from the database instead of
											// removing one row, which also refreshes MaxCount in
											// the footer.
											iniParam();
											getMainData();
											hasCreate = true;
										} // if
									}//if
								}// onClick
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

		}
	}

	// 用于信息更新播放书籍的Receiver
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

		/**
		 * For action 31, finds the row whose id matches bookfileid_ and replaces it with a copy
		 * that carries a fresh downloaded count from the database, keeping the other fields
		 * unchanged. Stops at the first match.
		 */
		public void onReceive(Context context_, Intent intent_) {
			int action_;
			if (mList != null) {
				action_ = intent_.getExtras().getInt("action_");
				if (action_ == 31) {
					String bookid_=  intent_.getExtras().getString("bookfileid_");
					if (!bookid_.equalsIgnoreCase("")) {
						for(int i=0;i<mList.size();i++) {
						HashMap<String,Object> map_= (HashMap<String,Object>)mList.get(i);
							if (bookid_.equalsIgnoreCase(map_.get("id").toString())) {  
								Map<String, Object> mMap = new HashMap<String, Object>();
								mMap.put("id", map_.get("id"));
								mMap.put("title", map_.get("title"));   
								mMap.put("cnt", map_.get("cnt"));
								String numberset_=getNewNumberset(bookid_);
								mMap.put("downloadcnt", "已下载："+numberset_);
								mMap.put("downloadcnt_number", numberset_);
								mMap.put("indeximage", map_.get("indeximage"));      
								mMap.put("bookstat", map_.get("bookstat"));
								mList.set(i, mMap);
								myAdapter.notifyDataSetChanged();
								
								break;
							}//if
						}//for
					}//if					
				}//if
			}// if 
		}// onReceive
	}// UpdateUIBroadcastReceiver

}
