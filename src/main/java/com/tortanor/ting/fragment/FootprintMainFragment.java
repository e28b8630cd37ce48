/*
 * Shows the books most recently played, read from the local SQLite footprint table joined with
 * book info, as a list with a header, a footer that shows the row count, and a delete button on
 * each row. getMainData shows a loading dialog and starts MyThread, which calls getAdapterData on
 * a worker thread; that method turns the flat string array from getAdapterData_offline into row
 * maps in mList and builds the adapter on the first load. The worker then posts to MyHandler,
 * which runs showMainData on the UI thread to attach or refresh the list. A row's delete button
 * posts its position to handler_, which removes the footprint record and the row. A broadcast with
 * action 31 or 32 resets all state through iniParam and reloads.
 */
package com.tortanor.ting.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FootprintMainFragment extends Fragment {

	private Context myContext;
	private View myView;
	private MyApplication app;

	private ImageView ImgeViewBack;
	private ImageView ImgeViewMagnifier;
	private TextView TextViewTitle;

	private int errorCode = 0;
	private String errorMSG = "";

	/**
	 * True once a view has been built and data requested; a rebuilt view then reuses mList and
	 * myAdapter instead of querying again.
	 */
	private boolean hasCreate = false;
	/**
	 * While true, getAdapterData builds a new adapter and showMainData attaches it; after that,
	 * showMainData only calls notifyDataSetChanged.
	 */
	private boolean isFirstLoadData = true;

	private ListView myListView; // 列表数据
	/**
	 * Number of header slots at the front of the array from getAdapterData_offline: total count,
	 * page size and start row; row data begins at this index.
	 */
	private int paramLength = 3;
	/**
	 * Rows loaded, at most PageSize; it is shown twice in the footer text, so it reads as n/n.
	 */
	private int MaxCount = 0;
	private int PageSize = 100;

	private LoadingOnlyAnimation dialog;
	private TextView textViewloadMore;
	private MyHandler myHandler;
	private View FooterView;

	private MyListAdapter myAdapter = null;

	/**
	 * Row map keys read by getView, in order; index i fills the view whose id is mTo[i].
	 */
	String[] mFrom = { "title", "cnt", "downloadcnt", "indeximage", "adddate",
			"isloadlocalfile", "bookstat" };
	/**
	 * Holds one id more than mFrom: the last is the delete button, which gets a click listener
	 * instead of data.
	 */
	int[] mTo = { R.id.BookInfo_Title, R.id.BookInfo_cnt,
			R.id.BookInfo_downloadcnt, R.id.BookInfo_Img, R.id.BookInfo_adddate,
			R.id.BookInfo_isloadlocalfile, R.id.BookInfo_ImgStat,
			R.id.buttonDelete };

	/**
	 * The same list object is handed to MyListAdapter, so adding to or removing from mList changes
	 * what the adapter shows.
	 */
	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	Map<String, Object> mMap = null;

	private UpdateUIBroadcastReceiver broadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myContext = this.getActivity();
		myView = inflater.inflate(R.layout.fragment_footprintmain, null);
		app = (MyApplication) this.getActivity().getApplication();

		ImgeViewBack = (ImageView) myView.findViewById(R.id.ImgeViewBack);
		ImgeViewMagnifier = (ImageView) myView
				.findViewById(R.id.ImgeViewMagnifier);

		ImgeViewBack.setVisibility(View.INVISIBLE);
		ImgeViewMagnifier.setVisibility(View.INVISIBLE);

		TextViewTitle = (TextView) myView.findViewById(R.id.TextViewTitle);
		TextViewTitle.setText("近期的播放清单");

		myListView = (ListView) myView.findViewById(R.id.listviewmain);
		// Header
		myListView.addHeaderView(getActivity().getLayoutInflater().inflate(
				R.layout.listview_booklist_header, null), null, false);
		// Footer
		FooterView = getActivity().getLayoutInflater().inflate(
				R.layout.listview_booklist_footer, null);
		textViewloadMore = (TextView) FooterView
				.findViewById(R.id.textViewloadMore);
		myListView.addFooterView(FooterView, null, false);

		// 获取数据项
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// position counts the header view, and the list's getItemAtPosition allows for it, so
			// map_ is the clicked row's map.
			@SuppressWarnings({ "unchecked" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取数据项
				HashMap<String, Object> map_ = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				// 获取指定详细数据
				Intent intent_ = new Intent(myContext, BookInfoActivity.class);
				// The detail screen gets the book id and index 1; localfile_ is added only for
				// rows whose isloadlocalfile is "1".
				intent_.putExtra("infoid_", String.valueOf(map_.get("id")));
				intent_.putExtra("index_", 1);
				// 是否加载本地文件
				if (String.valueOf(map_.get("isloadlocalfile"))
						.equalsIgnoreCase("1")) {
					// Stays 0 unless the book has at least one file with downloadstat 12 that also
					// has a play-parameter record.
					int isloadlocalfile_ = 0;
					SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
							app.MasterDatabaseName, null, 1);
					if (myHelper_ != null) {
						String SQLStr_ = "select a.bookfileid from "
								+ app.BookFileTableName + " a, "
								+ app.BookPlayParamTableName + " b "
								+ " where a.bookfileid = b.bookfileid "
								+ "and a.downloadstat=12 and a.bookid='"
								+ map_.get("id") + "'";
						Cursor result_ = myHelper_.QueryRecord(false,
								app.BookFileTableName, SQLStr_);
						if (result_.getCount() > 0) {
							isloadlocalfile_ = 1;
						}
						result_.close();
					}
					myHelper_.close();
					intent_.putExtra("localfile_", isloadlocalfile_);
				}
				startActivity(intent_);
			}
		});

		// On first creation myAdapter is still null, and the adapter is set in showMainData; on a
		// rebuilt view this reattaches the existing adapter.
		myListView.setAdapter(myAdapter);

		// On a rebuilt view the data is already in mList, so only the footer text is restored.
		if (hasCreate) {
			textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount)
					+ "/" + String.valueOf(MaxCount) + "）！");
		} else {
			// 加载指定数据
			getMainData();
		}
		hasCreate = true;

		// 注册监听操作: once for the fragment, also when only its view is rebuilt
		if (broadcastReceiver == null) {
			// The null check keeps one registration for the fragment's lifetime; onDestroy undoes
			// it.
			IntentFilter filter = new IntentFilter();
			filter.addAction(app.PlayBookAction);
			broadcastReceiver = new UpdateUIBroadcastReceiver();
			myContext.registerReceiver(broadcastReceiver, filter);
		}

		return myView;
	}

	@Override
	public void onDestroy() {
		// 注销监听操作
		if (broadcastReceiver != null) {
			myContext.unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Resets every field so the next getMainData behaves like a first load: a new adapter is built
	 * and attached, and the list is detached until then.
	 */
	private void iniParam() {
		isFirstLoadData = true;
		hasCreate = false;

		mList.clear();
		myAdapter = null;
		myListView.setAdapter(myAdapter);

		paramLength = 3;
		MaxCount = 0;
		PageSize = 100;
	}

	// 加载指定数据
	private void getMainData() {
		// The dialog is created once and reused; MyHandler hides it when loading ends.
		if (dialog == null) {
			dialog = new LoadingOnlyAnimation(myContext, false);
			dialog.setCanceledOnTouchOutside(false);
		}
		if (!dialog.isShowing())
			dialog.show();
		textViewloadMore.setText(getString(R.string.text_dialog_loading));
		// Created here, on the UI thread, so the message posted by the worker is handled on the UI
		// thread.
		myHandler = new MyHandler();
		MyThread m = new MyThread();
		new Thread(m).start();
	}

	private void showMainData() {
		// On a first load where no rows were found, getAdapterData still builds an adapter over
		// the empty mList, so the footer reads 0/0.
		if (isFirstLoadData) {
			myListView.setAdapter(myAdapter);
		} else {
			myAdapter.notifyDataSetChanged();
		}
		if (myAdapter != null) {
			isFirstLoadData = false;
		}
		textViewloadMore.setText("已经到底，没有更多数据（" + String.valueOf(MaxCount)
				+ "/" + String.valueOf(MaxCount) + "）！");
	}

	// 获取数据集合
	@SuppressWarnings("deprecation")
	private void getAdapterData() {
		errorCode = 0;
		errorMSG = "";
		String[] myArray_ = getAdapterData_offline();
		// The array holds data only if it is longer than the three header slots.
		if (myArray_ != null && myArray_.length > paramLength) {
			MaxCount = Integer.parseInt(myArray_[0]);
			if (MaxCount <= 0) {
				return;
			}

			// Each row takes 9 slots, matching the 9 columns of the second query: bookid,
			// bookname, cnt, indeximage, downloadcnt, adddate, isloadlocalfile, filepath, stat.
			// With 2 rows the array has 21 entries and rows start at 3 and 12.
			for (int i = paramLength; i < myArray_.length; i += 9) {
				// 加载数据集
				mMap = new HashMap<String, Object>();
				mMap.put("id", myArray_[i]);
				mMap.put("title", myArray_[i + 1]);
				mMap.put("cnt", "集数：" + myArray_[i + 2]);
				mMap.put("downloadcnt", "已下载：" + myArray_[i + 4]);
				mMap.put("adddate", "上次播放：" + myArray_[i + 5]);
				mMap.put("isloadlocalfile", myArray_[i + 6]);
				// The stat image is set only when stat is "2"; otherwise the key is absent, and
				// getView sets a null bitmap, which clears a recycled row's image.
				if (myArray_[i + 8].equalsIgnoreCase("2")) {
					mMap.put("bookstat", BitmapFactory.decodeResource(
							myContext.getResources(), R.drawable.book_stat));
				}
				// 获取图片
				Bitmap bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory,
						app.MysoftBookDirectory, myArray_[i] + "/",
						myArray_[i + 3]);
				// The cover is tried in order: a cached file under the book's folder, then a
				// download into that folder followed by a reread, then a direct HTTP fetch. If all
				// of these fail, the default book drawable is used.
				if (bitmap_ == null) {
					if (PublicMethod.downloadImage(
							PublicMethod.IsHaveInternet(myContext), true,
							app.MysoftDirectory, app.MysoftBookDirectory,
							myArray_[i] + "/", myArray_[i + 3], "http://"
									+ myArray_[i + 7] + ".bookcdn.example/"
									+ myArray_[i] + "/", myArray_[i + 3])) {
						bitmap_ = PublicMethod.getBitmap(app.MysoftDirectory,
								app.MysoftBookDirectory, myArray_[i] + "/",
								myArray_[i + 3]);
					} else {
						bitmap_ = PublicMethod
								.getHttpBitmap(PublicMethod
										.IsHaveInternet(myContext),
										"http://" + myArray_[i + 7]
												+ ".bookcdn.example/"
												+ myArray_[i] + "/"
												+ myArray_[i + 3]);
					}
				}
				if (bitmap_ == null) {
					bitmap_ = BitmapFactory.decodeResource(
							myContext.getResources(), R.drawable.book);
				}
				mMap.put("indeximage", bitmap_);
				mList.add(mMap);
			}
		}
		// Runs even when no rows were added, so a first load always yields an adapter.
		if (isFirstLoadData) {
			// 获取信息
			myAdapter = new MyListAdapter(myContext, mList,
					R.layout.list_item_footprintmain, mFrom, mTo);
			// 设置操作
			myAdapter.setHandler(handler_);
		}
	}

	// 获取离线输配置
	private String[] getAdapterData_offline() {
		// Builds one flat string array: the header slots, then 9 columns for each footprint row,
		// newest first, with column 4 set to the book's count of downloaded files.
		String[] myArray_ = null;
		errorCode = 0;
		errorMSG = "";
		MaxCount = 0;

		SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
				app.MasterDatabaseName, null, 1);
		if (myHelper_ != null) {
			String SQLStr_;
			// 已下载集合
			SQLStr_ = "select bookid, count(bookid) as cnt from "
					+ app.BookFileTableName
					+ " where downloadstat=12 and bookid in(select bookid from "
					+ app.BookFootPrintTableName + ") group by bookid";

			// First query: for each book in the footprint table, the number of its files with
			// downloadstat 12, kept as bookid and count pairs in myArrayLoacl_.
			Cursor result_ = myHelper_.QueryRecord(false,
					app.BookInfoTableName, SQLStr_);
			String[][] myArrayLoacl_ = null;
			if (result_.getCount() > 0) {
				myArrayLoacl_ = new String[result_.getCount()][2];
				result_.moveToFirst();
				for (int i = 0; i < result_.getCount(); i++) {
					myArrayLoacl_[i][0] = result_.getString(0);
					myArrayLoacl_[i][1] = result_.getString(1);
					result_.moveToNext();
				}
			}
			result_.close();

			// Second query: the footprint rows joined with book info, newest adddate first, capped
			// at PageSize rows; column 4 is a literal '0' placeholder.
			SQLStr_ = "select a.bookid, b.bookname, b.cnt, b.indeximage, '0' as downloadcnt, a.adddate, a.isloadlocalfile, b.filepath, b.stat "
					+ "from "
					+ app.BookFootPrintTableName
					+ " a, "
					+ app.BookInfoTableName
					+ " b "
					+ " where a.bookid=b.bookid "
					+ "order by a.adddate desc limit 0, " + PageSize;

			// SELECT TABLE结果
			result_ = myHelper_.QueryRecord(false,
					app.BookFootPrintTableName, SQLStr_);
			// With no rows, myArray_ stays null and MaxCount stays 0.
			if (result_.getCount() > 0) {
				// 获取记录条数
				MaxCount = result_.getCount();
				// 共用头部参数数组：0 共多少条；1每次获取多少条；2起始条数
				myArray_ = new String[result_.getCount()
						* result_.getColumnCount() + paramLength];
				myArray_[0] = String.valueOf(MaxCount);
				myArray_[1] = String.valueOf(PageSize);
				myArray_[2] = "1";
				result_.moveToFirst();
				// 显示数据
				int index_ = paramLength;
				while (!result_.isAfterLast()) {
					// 列数保持不变
					for (int i = 0; i < result_.getColumnCount(); i++) {
						myArray_[index_] = result_.getString(i);
						// 本地下载还是网络
						if (i == 4 && myArrayLoacl_ != null) {
							// When a book has downloaded files, its count replaces the '0' in
							// column 4; for example, a book with 5 files in state 12 shows "5".
							// Books with none keep "0".
							for (int j = 0; j < myArrayLoacl_.length; j++) {
								if (myArrayLoacl_[j][0].equalsIgnoreCase(result_
										.getString(0))) {
									// 设置下载集数
									myArray_[index_] = myArrayLoacl_[j][1];
									break;
								}
							}
						}
						index_++;
					}
					result_.moveToNext();
				}
			}
			result_.close();
			myHelper_.close();
		}

		return myArray_;
	}

	// 操作
	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		// Messages come from the row delete buttons: what is the button's view id and arg1 is the
		// adapter position.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case R.id.buttonDelete:
				// 删除浏览记录
				deleteFootPrint(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	// 删除浏览记录
	@SuppressWarnings("rawtypes")
	private void deleteFootPrint(int position_) {
		if (position_ >= 0) {
			// position_ is 0-based in the adapter, but the list's own positions include the
			// header, so the header count is added; with one header, row 0 is list position 1.
			String bookid_ = String
					.valueOf(((HashMap) myListView
							.getItemAtPosition(myListView.getHeaderViewsCount()
									+ position_)).get("id"));
			// 删除记录
			if (bookid_ != null && !bookid_.equalsIgnoreCase("")) {
				SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
						app.MasterDatabaseName, null, 1);
				if (myHelper_ != null) {
					String whereStr_ = "bookid = '" + bookid_ + "'";
					SQLiteHelper myHelper_1 = new SQLiteHelper(myContext,
							app.MasterDatabaseName, null, 1);
					// 删除操作
					myHelper_1.DeleteRecord(app.BookFootPrintTableName,
							whereStr_);
					myHelper_1.close();

					// Removing by position_ from mList removes the same row from the adapter,
					// because both refer to the same list.
					mList.remove(position_);
					myAdapter.notifyDataSetChanged();
					// Keeps the footer count in step with the deleted row.
					MaxCount--;
					textViewloadMore.setText("已经到底，没有更多数据（"
							+ String.valueOf(MaxCount) + "/"
							+ String.valueOf(MaxCount) + "）！");
				}
			}
		}
	}

	// =============================
	// 自定义MyAdapter，定义个内部类
	// =============================
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater lif;
		// 传递过来的字段名
		private String[] mFrom_;
		// 传递过来每个字段要放到的组件的id
		private int[] mTo_;
		// 要加载的XML文件
		private int layout_;

		private List<Map<String, Object>> maps_ = new ArrayList<Map<String, Object>>();
		private Context con;

		// 处理View的
		private Handler handler;

		// 范型List类型的maps-----传递过来的list型的map
		public MyListAdapter(Context context,
				List<Map<String, Object>> maps_, int layout_,
				String[] from_, int[] to_) {
			// 获取布局
			con = context;
			lif = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Keeps a reference to the caller's list, not a copy, which is why the fragment's
			// changes to mList appear after notifyDataSetChanged.
			this.maps_ = maps_;
			this.layout_ = layout_;
			this.mFrom_ = from_;
			this.mTo_ = to_;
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

		// 生成某行的视图对象
		// 参数：position当前行数，从0开始的；convertView是当前的视图对象
		@Override
		public View getView(final int position, View convertView_,
				ViewGroup parent_) {

			// Views are looked up once per inflated row and cached in the tag; recycled rows reuse
			// the holder.
			ViewHolder holder;
			// 如果返回的View对象是空的，就从定义的layout中创建
			if (convertView_ == null) {
				// 根据layout文件创建view
				convertView_ = lif.inflate(layout_, null);
				holder = new ViewHolder();
				holder.Title = (TextView) convertView_
						.findViewById(mTo_[0]);
				holder.CNT = (TextView) convertView_
						.findViewById(mTo_[1]);
				holder.DownloadCNT = (TextView) convertView_
						.findViewById(mTo_[2]);
				holder.BookInfoImg = (ImageView) convertView_
						.findViewById(mTo_[3]);
				holder.Adddate = (TextView) convertView_
						.findViewById(mTo_[4]);
				holder.IsLoadLocalFile = (TextView) convertView_
						.findViewById(mTo_[5]);
				holder.BookInfoImgStat = (ImageView) convertView_
						.findViewById(mTo_[6]);
				holder.buttonDelete = (Button) convertView_
						.findViewById(mTo_[7]);
				convertView_.setTag(holder);
			} else {// 直接重用已有的view
				holder = (ViewHolder) convertView_.getTag();
			}
			// 取得对应行索引的数据集
			final Map<String, Object> map = maps_.get(position);
			// Every key except bookstat is always set by getAdapterData, so these toString calls
			// have a value to read.
			holder.Title.setText(map.get(mFrom_[0]).toString());
			holder.CNT.setText(map.get(mFrom_[1]).toString());
			holder.DownloadCNT.setText(map.get(mFrom_[2]).toString());
			holder.BookInfoImg
					.setImageBitmap((Bitmap) map.get(mFrom_[3]));
			holder.Adddate.setText(map.get(mFrom_[4]).toString());
			holder.IsLoadLocalFile.setText(map.get(mFrom_[5]).toString());
			holder.BookInfoImgStat.setImageBitmap((Bitmap) map
					.get(mFrom_[6]));

			// 设置响应
			holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
				// The listener is set again on every bind, so a recycled row reports its current
				// position, not the one it was inflated for.
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = v.getId();
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				}
			});

			return convertView_;

		}

		/** Holder */
		public class ViewHolder {
			TextView Title;
			TextView CNT;
			TextView DownloadCNT;
			ImageView BookInfoImg;
			TextView Adddate;
			TextView IsLoadLocalFile;
			ImageView BookInfoImgStat;
			Button buttonDelete;
		}
	}

	// ---------------
	// 自定义线程
	// ---------------
	class MyThread implements Runnable {

		/**
		 * Loading and image fetching run on this worker thread; the empty message sent afterwards
		 * only signals completion.
		 */
		public void run() {
			try {
				// 获取数据
				getAdapterData();
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		/**
		 * A non-empty errorMSG opens the error screen when errorCode is non-zero, or shows a short
		 * message when it is zero; otherwise the data is shown. In every case the dialog is
		 * hidden.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!errorMSG.equalsIgnoreCase("")) {
				if (errorCode != 0) {
					// 异常页面
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
				} else {
					T.showShort(myContext, errorMSG);
				}
			} else {
				showMainData();
			}
			if (dialog != null) {
				dialog.hide();
			}
		}
	}

	// ----------
	// 广播接收
	// ----------
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context_, Intent intent_) {
			// Only actions 31 and 32 reload the list. hasCreate is set true again afterwards, so a
			// later view rebuild reuses the reloaded data.
			int action_ = intent_.getExtras().getInt("action_");
			// 指定动作时更新列表
			if (action_ == 31 || action_ == 32) {
				// 初始化
				iniParam();
				// 更新列表状态
				getMainData();
				hasCreate = true;
			}
		}
	}
}
