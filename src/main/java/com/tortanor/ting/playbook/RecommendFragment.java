/*
 * Shows the recommended-books screen: a list of up to a few book rows, an ad image in the list
 * header, and a footer grid of category buttons. onCreateView calls getMainData, which shows a
 * loading dialog and starts MyThread. On a background thread, MyThread fills shared fields
 * (errorCode, errorMSG, mList, FooterArray, Bitmap_AD_Header), either from the web service or from
 * the local SQLite cache, then sends an empty message. MyHandler reads those fields on the UI
 * thread. After a successful list load it switches getMainDataType to 2, draws the list and starts
 * a second run that checks the app version.
 */
package com.tortanor.ting.playbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortanor.ting.AboutUsSoftinfoActivity;
import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.UpdateManager;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class RecommendFragment extends Fragment {
	private View myView;					//返回的View
	private Context myContext;				//上下文信息
	private MyApplication app;				//全局变量
	private ListView myListView;
	private View HeaderView; 	// 头文件
	private View FootView; 		// 尾文件

	private int errorCode = 0;
	private String errorMSG = "";
	private String ResultCode_;
	private String ResultMSG_;
	/**
	 * Number of leading ad slots in the flat result array. Book records start at this index, so
	 * index 4 is the first book's id.
	 */
	private int paramLength = 4;
	/**
	 * Fields per book record. This matches the twelve columns selected offline and saved by
	 * saveData, so record k occupies indices 4+12k through 15+12k.
	 */
	private int cloLength = 12;
	/**
	 * Flat list of category pairs, id then name. It is filled by whichever loader ran and read by
	 * showFooterData.
	 */
	private String[] FooterArray;
	/**
	 * Width of one category pair in FooterArray.
	 */
	private int footercloLength = 2;
	/**
	 * Set by getMainData and cleared by MyHandler, so a second call while a worker is running does
	 * nothing.
	 */
	private boolean isProcessing = false;	// 是否正在处理
	private ImageView ImgADHeader = null; // 广告 图片
	private ImageView ImageView_title_newdisplay;	// 分类标题图片
	private Bitmap Bitmap_AD_Header = null;
	private MyListAdapter myAdapter = null;

	/**
	 * The worker thread reads this to pick its job, and MyHandler reads it to pick the follow-up.
	 * MyHandler moves it from 1 to 2 only after the list loads without an error message.
	 */
	private int getMainDataType = 1; // 1：获取列表数据，2：获取版本信息
	
	private String MustUpdate = ""; // 更新标志："0" 或 "1"
	private String SoftVer = ""; // 远程服务器上的版本号
	
	// 进度条
	private LoadingOnlyAnimation dialog;
	private MyHandler myHandler;

	/**
	 * mFrom and mTo are parallel arrays: getView puts the value for key mFrom[k] into view mTo[k],
	 * so reordering one without the other mislabels the row views.
	 */
	String[] mFrom = new String[] { "title", "briefintroduction", "hit",
			"indeximage", "classname", "numbersetcnt" };
	int[] mTo = new int[] { R.id.book_Title, R.id.book_Briefintroduction,
			R.id.book_Hit, R.id.ImageView_Img, R.id.book_ClassName,
			R.id.book_NumbersetCNT };
	/**
	 * Row maps appended by getAdapterData on the worker thread. The adapter keeps this same list
	 * object, not a copy.
	 */
	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	Map<String, Object> mMap = null;
	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case R.id.book_ClassName:
				selectClass(msg.arg1);
				break;
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myContext = this.getActivity();
		myView = inflater.inflate(R.layout.fragment_book_recommend, null);
		app = (MyApplication) this.getActivity().getApplication();
		myListView = (ListView) myView.findViewById(R.id.listviewmain);
		// 给listview 添加头文件
		HeaderView = this.getActivity().getLayoutInflater()
				.inflate(R.layout.listview_homepage_header, null);
		ImgADHeader = (ImageView) HeaderView.findViewById(R.id.Img_ad_Header);
		ImgADHeader.setOnClickListener(new ImgADHeaderListener());
		// Passing false makes the header unselectable, but it still counts in the positions the
		// list reports, which is why selectClass adds the header count.
		myListView.addHeaderView(HeaderView, null, false);

		// 给listview 添加尾文件
		FootView = this.getActivity().getLayoutInflater()
				.inflate(R.layout.listview_recommend_footer, null);
		myListView.addFooterView(FootView, null, false);

		// position counts the header, and getItemAtPosition takes that into account, returning the
		// row map whose "id" was stored from record index i.
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent_ = new Intent(myContext, BookInfoActivity.class);
				intent_.putExtra("infoid_", String.valueOf(map.get("id")));
				startActivity(intent_);
			}
		});

		getMainDataType = 1;
		
		// If the view is rebuilt after the adapter already exists, the list is redrawn from memory
		// without loading again.
		if (myAdapter == null) {
			getMainData();
		} else {
			showMainData();
		}
		return myView;
	}

	/**
	 * 获取数据并线程控制进度条控制
	 */
	private void getMainData() {
		// Only one load runs at a time; a repeat call while isProcessing is true is ignored.
		if (isProcessing == false) {
			isProcessing = true;
			if (dialog == null) {
				dialog = new LoadingOnlyAnimation(myContext, false);
				dialog.setCanceledOnTouchOutside(false);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
			// A Handler built with no Looper argument binds to the calling thread's Looper, so
			// because this runs on the UI thread, handleMessage later runs there too.
			myHandler = new MyHandler();
			MyThread worker = new MyThread();
			new Thread(worker).start();
		}
	}

	/**
	 * 获取数据内容
	 */
	private void getAdapterData() {
		// Runs on the worker thread. Everything it produces goes into fields that MyHandler reads
		// after the completion message.
		errorCode = 0;
		errorMSG = "";

		String[] myArray_;
		if (PublicMethod.IsHaveInternet(myContext)) {
			myArray_ = getAdapterData_online("1");
			// Online results are written to the local cache before display, so a later offline
			// start shows the last fetched books.
			saveData(myArray_);
		} else {
			myArray_ = getAdapterData_offline();
		}

		// The list is built only when there is at least one element past the four ad slots.
		if (myArray_ != null && myArray_.length > paramLength) {

			// The ad image is first looked up in the local "recommend/" cache by name (slot 2).
			// When online and not cached, it is downloaded using the prefix in slot 1 and read
			// back from the cache; if the download fails, it is fetched directly from prefix+name.
			Bitmap_AD_Header = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftAdDirectory, "recommend/", myArray_[2]);
			// 如果获得的图片为空，并且有网络环境
			if (PublicMethod.IsHaveInternet(myContext) && Bitmap_AD_Header == null) {
				if (PublicMethod.downloadImage(
						PublicMethod.IsHaveInternet(myContext), true,
						app.MysoftDirectory, app.MysoftAdDirectory,
						"recommend/", myArray_[2], myArray_[1], myArray_[2])) {
					Bitmap_AD_Header = PublicMethod.getBitmap(app.MysoftDirectory, app.MysoftAdDirectory,
							"recommend/", myArray_[2]);
				} else {
					Bitmap_AD_Header = PublicMethod.getHttpBitmap(PublicMethod.IsHaveInternet(myContext), myArray_[1] + myArray_[2]);
				}
			}

			// Steps one record at a time: i=4 is the first book, i=16 the second, i=28 the third.
			for (int i = paramLength; i < myArray_.length; i = i + cloLength) {
				mMap = new HashMap<String, Object>();

				mMap.put("id", myArray_[i]);
				mMap.put("title", myArray_[i + 1]);
				mMap.put("briefintroduction", myArray_[i + 2]);
				// The display labels are stored in the map itself. selectClass removes the "类别："
				// prefix again to get the bare category name.
				mMap.put("hit", "播放：" + myArray_[i + 3]);

				mMap.put("classname", "类别：" + myArray_[i + 4]);
				mMap.put("numbersetcnt", "集数：" + myArray_[i + 11]);
				
				Bitmap Bitmap_MyImageView_;
				// The first row (i=4) gets the shangjia icon, the second (i=16) the paihang icon,
				// and every later row the tuijian icon.
				if (i == paramLength) {
					Bitmap_MyImageView_ = BitmapFactory.decodeResource(
							myContext.getResources(),
							R.drawable.homepage_shangjia);
				} else if (i == paramLength + cloLength) {
					Bitmap_MyImageView_ = BitmapFactory.decodeResource(
							myContext.getResources(),
							R.drawable.homepage_paihang);
				} else {
					Bitmap_MyImageView_ = BitmapFactory.decodeResource(
							myContext.getResources(),
							R.drawable.homepage_tuijian);
				}
				mMap.put("indeximage", Bitmap_MyImageView_);

				mList.add(mMap);
			}

			// The adapter is built once. Later loads only change mList, which the adapter already
			// holds.
			if (myAdapter == null) {
				myAdapter = new MyListAdapter(myContext, mList,
						R.layout.list_item_recommend, mFrom, mTo);
				myAdapter.setHandler(handler_);
			}
		}
	}

	/**
	 * 获取webservice数据内容
	 * 
	 * @param param_
	 */
	private String[] getAdapterData_online(String param_) {
		String[] myArray_ = null;
		errorCode = 0;
		errorMSG = "";
		FooterArray = null;
		// An empty parameter returns null with errorCode left at 0, so MyHandler shows errorMSG as
		// a toast instead of opening the error screen.
		if (param_.equalsIgnoreCase("")) {
			errorMSG = "出错了：参数不能为空！";
			return myArray_;
		}

		String webServiceMethodName_ = "GetBookRecommendList";
		String webServiceNS_ = "Ting.BookService";
		String webServiceURL_ = "http://webservice.audiobooks.example/"
				+ "ServiceGetBookRecommendList.asmx";
		String webServiceSoapAction_ = webServiceNS_ + "/"
				+ webServiceMethodName_;

		// 参数名，参数值
		String[][] request_ = new String[3][2];
		request_[0][0] = "CMark";
		request_[0][1] = app.getDeviceID();
		request_[1][0] = "controlID";
		request_[1][1] = "1_" + webServiceMethodName_;
		request_[2][0] = "Param_";
		request_[2][1] = param_;

		SoapObject response_ = PublicMethod.getWebService(webServiceNS_,
				webServiceURL_, webServiceMethodName_, webServiceSoapAction_,
				3, request_);
		if (response_ != null) {
			// Property 0 is the result code and property 1 its message. A code of "0" means
			// success; any other code leads to the else branch.
			ResultCode_ = response_.getPropertyAsString(0);
			ResultMSG_ = response_.getPropertyAsString(1);
			if (ResultCode_.equalsIgnoreCase("0")) {
				// 获取图书信息
				SoapObject soapChilds_ = (SoapObject) response_.getProperty("list2");
				if (soapChilds_ != null
						&& soapChilds_.getPropertyCount() > 0) {
					// list2 is a flat run of values copied in after the four ad slots. Literal
					// "null" strings become "".
					myArray_ = new String[soapChilds_.getPropertyCount()
							+ paramLength];
					for (int i = 0; i < soapChilds_.getPropertyCount(); i++) {
						if (soapChilds_.getPropertyAsString(i)
								.equalsIgnoreCase("null") == false) {
							myArray_[i + paramLength] = soapChilds_
									.getPropertyAsString(i);
						} else {
							myArray_[i + paramLength] = "";
						}
					}
				}
				// 获取广告信息
				SoapObject Child1_ = (SoapObject) response_.getProperty("list1");
				// The ad slots are filled only when list1 has exactly four properties and a book
				// array exists; otherwise slots 0 to 3 stay null.
				if (myArray_ != null && Child1_ != null && Child1_.getPropertyCount() == paramLength) {
					myArray_[0] = Child1_.getPropertyAsString(0);
					myArray_[1] = Child1_.getPropertyAsString(1);
					myArray_[2] = Child1_.getPropertyAsString(2);
					myArray_[3] = "";
				}

				// 获取图书分类列表
				SoapObject Child2_ = (SoapObject) response_.getProperty("list3");
				if (Child2_ != null && Child2_.getPropertyCount() > 0) {
					FooterArray = new String[Child2_.getPropertyCount()];
					for (int i = 0; i < Child2_.getPropertyCount(); i++) {
						if (Child2_.getPropertyAsString(i).equalsIgnoreCase(
								"null") == false) {
							FooterArray[i] = Child2_.getPropertyAsString(i);
						} else {
							FooterArray[i] = "";
						}
					}
				}
			} else {
				// A non-zero result code leaves errorCode at 0, so the server message is shown as
				// a toast.
				errorMSG = ResultMSG_;
			}
		} else {
			// No response at all sets errorCode 1, which makes MyHandler open ErrorActivity and
			// finish the activity.
			errorCode = 1;
			errorMSG = myContext.getString(R.string.error_msg_getWebserviceError);
		}

		return myArray_;
	}

	/**
	 * 获取本地数据库的内容
	 */
	private String[] getAdapterData_offline() {
		String SQLStr_;
		errorCode = 0;
		errorMSG = "";
		String[] myArray_ = null;

		SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
				app.MasterDatabaseName, null, 1);
		Cursor result;

		if (myHelper_ != null) {
			// 获取图书信息
			int index_ = paramLength;
			// Picks three random cached books. The columns are in the same order as an online
			// record. Example: 3 rows of 12 columns give an array of 3*12+4 = 40.
			SQLStr_ = "select bookid,bookname,briefintroduction,hit,classname,classid,classaname,classaid,author,stat,adddate,cnt"
					+ " from " + app.BookInfoTableName + " order by random() limit 0,3";
			result = myHelper_.QueryRecord(false, app.BookInfoTableName, SQLStr_);
			myArray_ = new String[result.getCount() * result.getColumnCount()
					+ paramLength];

			result.moveToFirst();
			while (result.isAfterLast() == false) {
				for (int i = 0; i < result.getColumnCount(); i++) {
					myArray_[index_] = result.getString(i);
					index_ = index_ + 1;
				}
				result.moveToNext();
			}
			result.close();

			// 获取广告
			SQLStr_ = "select title,indeximage from " + app.ADTableName
					+ "  where areaindex = 1 limit 0,1";
			result = myHelper_.QueryRecord(false, app.ADTableName, SQLStr_);
			if (result.getCount() == 1) {
				result.moveToFirst();
				myArray_[0] = result.getString(0);
				myArray_[1] = "";
				myArray_[2] = result.getString(1);
				myArray_[3] = "";
			} else {
				myArray_[0] = "";
				myArray_[1] = "";
				myArray_[2] = "";
				myArray_[3] = "";
			}
			result.close();

			FooterArray = null;
			// One row per distinct category with a positive id, ordered by id. Each row adds an
			// id/name pair, so FooterArray length is rows*2.
			SQLStr_ = "select classaid, classaname from "
					+ app.BookInfoTableName
					+ " where classaid > 0 and classaname is not null group by classaid, classaname order by classaid";
			result = myHelper_.QueryRecord(false, app.BookInfoTableName, SQLStr_);
			// 获取图书分类信息
			FooterArray = new String[result.getCount() * result.getColumnCount()];

			index_ = 0;
			result.moveToFirst();
			while (result.isAfterLast() == false) {
				for (int i = 0; i < result.getColumnCount(); i++) {
					FooterArray[index_] = result.getString(i);
					index_ = index_ + 1;
				}
				result.moveToNext();
			}
			result.close();
			
		}
		myHelper_.close();

		return myArray_;
	}

	/**
	 * 把获取到的数据存储数据库
	 * 
	 * @param myArray_
	 */
	private void saveData(String[] myArray_) {
		// Without the four ad slots there is nothing to save.
		if(myArray_ == null  || myArray_.length < paramLength){
			return;
		}
		SQLiteHelper myHelper_ = new SQLiteHelper(myContext,app.MasterDatabaseName, null, 1);

		// 保存广告
		String[] columnStr1_ = { "title", "areaindex", "indeximage", "openurl" };
		String[] valuesStr1_ = { "", "1", "", "" };
		valuesStr1_[0] = myArray_[0];
		valuesStr1_[2] = myArray_[2];
		valuesStr1_[3] = myArray_[3];
		String whereStr_ = "areaindex = 1";
		// A single ad row keyed by areaindex = 1 is replaced on every save, and
		// getAdapterData_offline reads that same row back.
		myHelper_.MyReplaceRecord(false, true, app.ADTableName, columnStr1_, valuesStr1_, whereStr_);

		// 保存图书
		String[] columnStr2_ = { "bookid", "bookname", "briefintroduction",
				"hit", "classname", "classid", "classaname", "classaid",
				"author", "stat", "adddate", "cnt" };
		String[] valuesStr2_ = { "", "", "", "", "", "", "", "", "", "", "",
				"" };
		for (int i = paramLength; i < myArray_.length; i = i + cloLength) {
			valuesStr2_[0] = myArray_[i];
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
			// The book id is quoted with sqlEscapeString before it is placed in the where clause.
			whereStr_ = "bookid = " + DatabaseUtils.sqlEscapeString(String.valueOf(myArray_[i]));
			myHelper_.MyReplaceRecord(false, true, app.BookInfoTableName, columnStr2_, valuesStr2_, whereStr_);
		}
		
		myHelper_.close();		
	}

	/**
	 * 显示主数据
	 */
	private void showMainData() {
		// Called on the UI thread, either from MyHandler after a load or from onCreateView when
		// reusing data.
		myListView.setAdapter(myAdapter);
		if (Bitmap_AD_Header != null) {
			ImgADHeader.setImageBitmap(Bitmap_AD_Header);
		}

		showFooterData();
	}

	/**
	 * 显示尾数据（图书分类）
	 */
	private void showFooterData() {
		// With no categories, the footer title image is hidden instead.
		if (FooterArray != null && FooterArray.length > 0) {
			final LinearLayout mainLinearLayoutContent_ = (LinearLayout) FootView
					.findViewById(R.id.Layout_Area1);

			// Each pass fills one row with up to two categories. Example: length 6 gives pairs at
			// 0, 2 and 4. The first pass uses 0 and 2, the second uses 4 and leaves the right slot
			// empty, and i then reaches 8 and the loop ends.
			for (int i = 0; i < FooterArray.length; i = i + footercloLength) {
				// 动态添加分类区域，每行两个分类
				View itemViewArea_ = View.inflate(myContext,
						R.layout.list_item_recommend_classification, null);
				mainLinearLayoutContent_.addView(itemViewArea_);

				Bitmap bitmap_ = BitmapFactory.decodeResource(
						myContext.getResources(), R.drawable.seek_thumb);
				ImageView myImageView_ = (ImageView) itemViewArea_
						.findViewById(R.id.ImageView_Class1);
				myImageView_.setImageBitmap(bitmap_);

				TextView myTextView_ = (TextView) itemViewArea_
						.findViewById(R.id.TextView_ClassName1);
				// i points at the category id, so the name is at i+1.
				myTextView_.setText(FooterArray[i + 1]);
				final String className1_ = FooterArray[i + 1];
				LinearLayout AreaItem_Layout_ = (LinearLayout) itemViewArea_
						.findViewById(R.id.AreaItem_Layout1);
				AreaItem_Layout_.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent_ = new Intent(myContext,
								BookListActivity.class);

						intent_.putExtra("keyword_", className1_);
						startActivity(intent_);
					}
				});

				// Moves to the next pair for the right-hand slot. The loop header adds another 2,
				// so each pass uses four entries.
				i = i + footercloLength;
				if (i < FooterArray.length) {
					bitmap_ = BitmapFactory.decodeResource(
							myContext.getResources(), R.drawable.seek_thumb);
					myImageView_ = (ImageView) itemViewArea_
							.findViewById(R.id.ImageView_Class2);
					myImageView_.setImageBitmap(bitmap_);

					myTextView_ = (TextView) itemViewArea_
							.findViewById(R.id.TextView_ClassName2);
					myTextView_.setText(FooterArray[i + 1]);
					final String className2_ = FooterArray[i + 1];
					AreaItem_Layout_ = (LinearLayout) itemViewArea_
							.findViewById(R.id.AreaItem_Layout2);
					AreaItem_Layout_
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent_ = new Intent(myContext,
											BookListActivity.class);
									intent_.putExtra("keyword_", className2_);
									startActivity(intent_);
								}
							});
				}
				// An empty LinearLayout with a 2-pixel bottom margin is added after each row as a
				// spacer.
				LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LP_FW.setMargins(0, 0, 0, 2);
				LinearLayout newSingleRL = new LinearLayout(myContext);
				mainLinearLayoutContent_.addView(newSingleRL, LP_FW);
			}
		} else {
			ImageView_title_newdisplay = (ImageView) FootView
					.findViewById(R.id.ImageView_title_newdisplay);
			ImageView_title_newdisplay.setVisibility(View.GONE);
		}
	}

	private void selectClass(int position_) {
		// The adapter position does not count the header, so the header count is added. Example:
		// with one header, adapter position 0 maps to list position 1.
		if (position_ >= 0) {

			String className_ = String.valueOf(((HashMap) myListView.getItemAtPosition(
					myListView.getHeaderViewsCount() + position_)).get(
					"classname"));
			// Removes the label added in getAdapterData so only the bare category name is sent as
			// the keyword.
			className_ = className_.replace("类别：", "");

			if (className_ != null && !className_.equalsIgnoreCase("")) {
				Intent intent_ = new Intent(myContext, BookListActivity.class);
				intent_.putExtra("keyword_", className_);
				startActivity(intent_);
			}
		}
	}

	/**
	 * 获取版本号信息
	 */
	private void getSoftVerData() {
		// When offline, the fields are left unchanged, and errorMSG is already "" because this
		// stage only starts after a clean list load.
		if (PublicMethod.IsHaveInternet(this.myContext) == true) {
			String webServiceMethodName_ = "GetSoftVerInfo";
			String webServiceNS_ = "Ting.BookService";
			String webServiceURL_ = "http://webservice.audiobooks.example/"
					+ "ServiceGetSoftVerInfo.asmx";
			String[] myArray_ = PublicMethod.CheckSoftVer(myContext,
					webServiceMethodName_, webServiceNS_, webServiceURL_,
					app.getDeviceID(), PublicMethod.getVerName(myContext));

			// Layout of the CheckSoftVer result: error code, message, update flag, remote version.
			errorCode = Integer.valueOf(myArray_[0]);
			errorMSG = myArray_[1];
			MustUpdate = myArray_[2];
			SoftVer = myArray_[3];
		}
	}

	// 线程控制
	class MyThread implements Runnable {
		@Override
		public void run() {
			try {
				// Picks the job set before the thread started. The value is not changed again
				// until MyHandler runs.
				if (getMainDataType == 1) {
					getAdapterData();
				} else if (getMainDataType == 2) {
					getSoftVerData();
				}
				Thread.sleep(1000 * 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The empty message only signals completion; all results travel through the fragment's
			// fields.
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 显示线程控制进度条
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 接收线程结束消息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 页面已关闭（Fragment 已脱离 Activity），不再处理结果
			if (!isAdded()) {
				return;
			}

			// A non-zero errorCode opens the error screen. A zero code with a message shows a
			// toast, but only for the list stage; version-check messages are dropped.
			if (!errorMSG.equalsIgnoreCase("")) {
				if (errorCode != 0) {
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
					getActivity().finish();
				} else if (getMainDataType != 2) {
					T.showShort(myContext, errorMSG);
				}
			} else {
				// On success, the list stage chains into the version stage.
				if(getMainDataType == 1){
					isProcessing = false;
					// getMainDataType and isProcessing must both be set before getMainData is
					// called; otherwise its guard would reject the second run and the worker would
					// repeat the list job.
					getMainDataType = 2;
					showMainData();
					getMainData();
				}else if(getMainDataType == 2){
					// Flag "0" hands the remote version to UpdateManager, whose download address
					// is built from SoftVer. Flag "1" opens AboutUsSoftinfoActivity with the flag
					// and version and finishes this activity. Any other value does nothing.
					if (MustUpdate.equalsIgnoreCase("0")) {
						UpdateManager updateManager = new UpdateManager(myContext, MustUpdate, SoftVer);
						updateManager.checkUpdateInfo("https://app.audiobooks.example/ting_" + SoftVer + ".apk");
					} else if (MustUpdate.equalsIgnoreCase("1")) {
						Intent intent_ = new Intent(myContext, AboutUsSoftinfoActivity.class);
						intent_.putExtra("param_", MustUpdate);
						intent_.putExtra("ver_", SoftVer);
						startActivity(intent_);
						getActivity().finish();
					}
				}
			}
			if (dialog != null) {
				dialog.dismiss();
			}
			// Clearing this after either outcome lets a later getMainData start a new worker.
			isProcessing = false;
		}
	}

	class ImgADHeaderListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent_ = new Intent(myContext, AboutUsSoftinfoActivity.class);
			startActivity(intent_);
		}
	}

	/**
	 * Binds each row map to the views of list_item_recommend by pairing mFrom keys with mTo ids.
	 * It forwards category taps to the handler set through setHandler.
	 */
	public class MyListAdapter extends BaseAdapter {
		private List<Map<String, Object>> maps_ = new ArrayList<Map<String, Object>>();
		private Context con;
		private LayoutInflater lif;
		private int layout_;
		private String[] mFrom_;
		private int[] mTo_;
		private Handler handler;

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public MyListAdapter(Context context,
				List<Map<String, Object>> maps_,int layout_, String[] mFrom_, int[] mTo_) {
			this.con = context;
			lif = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Keeps the caller's list reference, so later changes to mList appear in the count and
			// the rows.
			this.maps_ = maps_;
			this.layout_ = layout_;
			this.mFrom_ = mFrom_;
			this.mTo_ = mTo_;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New row views are inflated once, and their children are cached in a ViewHolder
			// stored as the tag. Recycled views reuse that holder.
			if (convertView == null) {
				convertView = lif.inflate(layout_, null);
				holder = new ViewHolder();

				holder.Title = (TextView) convertView.findViewById(mTo_[0]);
				holder.Briefintroduction = (TextView) convertView.findViewById(mTo_[1]);
				holder.Hit = (TextView) convertView.findViewById(mTo_[2]);
				holder.ImageViewImg = (ImageView) convertView.findViewById(mTo_[3]);
				holder.Classname = (TextView) convertView.findViewById(mTo_[4]);
				holder.NumbersetCNT = (TextView) convertView.findViewById(mTo_[5]);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = maps_.get(position);

			holder.Title.setText(map.get(mFrom_[0]).toString());
			holder.Briefintroduction.setText(map.get(mFrom_[1]).toString());
			holder.Hit.setText(map.get(mFrom_[2]).toString());
			// The "indeximage" value is a Bitmap, not text, so it is cast instead of using
			// toString.
			holder.ImageViewImg.setImageBitmap((Bitmap) map.get(mFrom_[3]));
			holder.Classname.setText(map.get(mFrom_[4]).toString());
			holder.NumbersetCNT.setText(map.get(mFrom_[5]).toString());

			// The listener is set again on every bind, so a recycled view reports its current
			// position and not the one it was first built for.
			holder.Classname.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						// The id of the tapped view (mTo[4]) becomes msg.what, and it matches the
						// case tested in handler_.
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
			TextView Briefintroduction;
			TextView Hit;
			ImageView ImageViewImg;
			TextView Classname;
			TextView NumbersetCNT;
		}

	}

}
