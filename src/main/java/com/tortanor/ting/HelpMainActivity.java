/*
 * Lists help topics. onCreate calls getMainData, which shows a loading dialog and runs MyThread
 * off the UI thread. MyThread calls getAdapterData, which fetches rows from a SOAP web service and
 * caches them in SQLite when online, or reads the SQLite cache when offline, then fills mList and
 * builds myAdapter. MyHandler, created on the UI thread, then either binds the adapter or reports
 * the error left in errorCode and errorMSG, fields the worker writes and the handler reads.
 * isProcessing keeps only one load running at a time.
 */
package com.tortanor.ting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class HelpMainActivity extends FragmentActivity {
	private MyApplication app;
	private LoadingOnlyAnimation dialog;
	/**
	 * Created in getMainData on the UI thread, so its messages are handled there even though
	 * MyThread sends them.
	 */
	private MyHandler myHandler;
	/**
	 * 0 means a failure can be shown as a short toast; non-zero means the web service call itself
	 * failed and ErrorActivity takes over.
	 */
	private int errorCode;
	/**
	 * An empty string means success; MyHandler tests this before errorCode.
	 */
	private String errorMSG;
	private ImageView ImgeViewBack;
	private ImageView ImgeViewMagnifier;
	private TextView TextViewTitle;
	private ListView myListView;
	/**
	 * Fields per help record (id, title, brief introduction, sort), used both to split the flat
	 * SOAP list into rows and to check the SQLite column count.
	 */
	private int columnCount = 4;
	/**
	 * Blocks a second load while one is running; it is cleared at the end of
	 * MyHandler.handleMessage.
	 */
	private Boolean isProcessing = false;
	private Boolean hasCreate = false;
	private MyListAdapter myAdapter = null;
	private Handler handler = new Handler();
	private String ResultCode_;
	private String ResultMSG_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helpmain);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		app = (MyApplication) getApplication(); // 获得全局变量

		ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);
		ImgeViewBack.setOnClickListener(new ImgeViewBackListener());

		ImgeViewMagnifier = (ImageView) findViewById(R.id.ImgeViewMagnifier);
		ImgeViewMagnifier.setVisibility(View.INVISIBLE);

		TextViewTitle = (TextView) findViewById(R.id.TextViewTitle);
		TextViewTitle.setText("常见问题");

		myListView = (ListView) findViewById(R.id.listviewmain);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// 判断是否已经创建过Adapter，避免再次联网读取数据
		if (hasCreate) {
			myListView.setAdapter(myAdapter);
		} else {
			getMainData();
		}
		hasCreate = true;
	}

	/**
	 * A repeat call while busy is ignored. The dialog is created once and reused. A fresh
	 * MyHandler is made before the thread starts, so the thread never sends to a null handler.
	 */
	private void getMainData() {
		if (!isProcessing) {
			isProcessing = true;
			if (dialog == null) {
				dialog = new LoadingOnlyAnimation(this, false);
				dialog.setCanceledOnTouchOutside(false);
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
			myHandler = new MyHandler();
			MyThread m = new MyThread();
			new Thread(m).start();
		}
	}

	private void showMainData() {
		// 将适配器的数据填充到ListView视图上
		myListView.setAdapter(myAdapter);
	}

	class MyThread implements Runnable {
		public void run() {
			try {
				getAdapterData();
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The message carries no data; the handler reads the results from the activity's
			// fields.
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

		@Override
		// 子类必须重写此方法,接受数据
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// getAdapterData resets errorMSG to "" before any work, so it is non-null here.
			if (!errorMSG.equalsIgnoreCase("")) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// 如果有异常需要用户自己解决
				if (errorCode != 0) {
					// 显示Activity进行详细描述和提供重新尝试操作
					Intent intent_ = new Intent(HelpMainActivity.this, ErrorActivity.class);
					// ErrorActivity reads this as "msg_". Finishing here means a retry there
					// starts MainActivity rather than returning to this list.
					intent_.putExtra("msg_", errorMSG);
					HelpMainActivity.this.startActivity(intent_);
					HelpMainActivity.this.finish();
				} else {
					// errorCode 0 with a message comes from a non-"0" service result code; the
					// toast shows the server text and the list is not bound.
					T.showShort(HelpMainActivity.this, errorMSG);
				}
			} else {// 正常显示数据
				showMainData();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			// Cleared on every path so a later getMainData call can start a new load.
			isProcessing = false;
		}
	}

	class ImgeViewBackListener implements View.OnClickListener {

		public void onClick(View arg0) {
			HelpMainActivity.this.finish();
		}
	}

	/**
	 * mFrom keys and mTo view ids pair up by index: mFrom[0] fills mTo[0], and mFrom[1] fills
	 * mTo[1].
	 */
	String[] mFrom = new String[] { "helptitle", "helpbriefintroduction" };
	int[] mTo = new int[] { R.id.HelpTitle, R.id.HelpBriefintroduction };
	/**
	 * Filled on the worker thread before the adapter is bound on the UI thread; each load appends
	 * its rows.
	 */
	List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	Map<String, Object> mMap = null;

	private void getAdapterData() {
		errorCode = 0;
		errorMSG = "";
		String[][] myArray_;
		if (PublicMethod.IsHaveInternet(this)) {
			// 如果联网
			myArray_ = getAdapterData_online(100, 100, 1);
			// Rows received online are written to SQLite so the offline path can show them later.
			saveHelpInfo(myArray_);
		} else {
			// 如果不联网则从本地获取
			myArray_ = getAdapterData_offline();
		}

		// 填充视图
		if (myArray_ != null && myArray_.length > 0) {
			for (int i = 0; i < myArray_.length; i++) {
				mMap = new HashMap<String, Object>();
				mMap.put("id", myArray_[i][0]);
				// Titles get a 1-based number, so the third row with title "X" shows "3.X".
				mMap.put("helptitle", String.valueOf(i + 1) + "." + myArray_[i][1]);
				mMap.put("helpbriefintroduction", myArray_[i][2]);
				mList.add(mMap);
			}
		}
		// 获取Adapter
		if (myAdapter == null) {
			myAdapter = new MyListAdapter(this, mList, R.layout.list_item_helpmain, mFrom, mTo);
			myAdapter.setHandler(handler_);
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private List<Map<String, Object>> maps_ = new ArrayList<Map<String, Object>>();
		private LayoutInflater lif;
		private Context con;
		private int layout_; // 对应的布局文件id
		private String[] mFrom_; // map的key
		private int[] mTo_; // 要填充数据的控件id
		private Handler handler;

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public MyListAdapter(Context context, List<Map<String, Object>> maps_, int layout_, String[] mFrom_, int[] mTo_) {
			this.con = context;
			this.lif = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.maps_ = maps_;
			this.layout_ = layout_;
			this.mFrom_ = mFrom_;
			this.mTo_ = mTo_;
		}

		public int getCount() {
			return maps_.size();
		}

		public Object getItem(int position) {
			return maps_.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * When the list recycles a row, its convertView and ViewHolder are reused, so findViewById
		 * runs only when a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// 根据界面布局文件，获得一个View对象，用它来克隆所选的某个行
				convertView = lif.inflate(layout_, null);
				holder = new ViewHolder();
				holder.HelpTitle = (TextView) convertView.findViewById(mTo_[0]);
				holder.HelpBriefintroduction = (TextView) convertView.findViewById(mTo_[1]);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> dataMap_ = maps_.get(position);
			// getAdapterData always puts both keys, so these lookups return the stored strings.
			holder.HelpTitle.setText(dataMap_.get(mFrom_[0]).toString());
			holder.HelpBriefintroduction.setText(dataMap_.get(mFrom_[1]).toString());

			return convertView;
		}

		public class ViewHolder {
			TextView HelpTitle;
			TextView HelpBriefintroduction;

		}

	}

	@SuppressLint("HandlerLeak")
	Handler handler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Calls the GetHelpList service with the device id and paging values; on result code "0" it
	 * turns the flat "list" property into rows of columnCount strings. It returns null in three
	 * cases: the call fails (errorCode 1), the service reports an error (errorMSG set to its
	 * message, errorCode 0), or fewer than columnCount values arrive.
	 */
	private String[][] getAdapterData_online(int firstpagesize_, int pagesize_, int pagenumber_) {
		String[][] myArray_ = null;
		errorCode = 0;
		errorMSG = "";

		// 调用web
		String webServiceMethodName_ = "GetHelpList";
		String webServiceNS_ = "Ting.AppMaker";
		String webServiceURL_ = "http://webservice.appvendor.example/ServiceGetHelpList.asmx";
		String webServiceSoapAction_ = webServiceNS_ + "/" + webServiceMethodName_;
		// Seven name/value pairs are sent as request parameters, with the paging arguments as
		// decimal strings.
		String[][] request_ = new String[7][2];
		request_[0][0] = "CMark";
		request_[0][1] = app.getDeviceID();
		request_[1][0] = "controlID";
		request_[1][1] = "1_" + webServiceMethodName_;
		request_[2][0] = "InfoID_";
		request_[2][1] = "";
		request_[3][0] = "FirstPageSize_";
		request_[3][1] = String.valueOf(firstpagesize_);
		request_[4][0] = "PageSize_";
		request_[4][1] = String.valueOf(pagesize_);
		request_[5][0] = "PageNumber_";
		request_[5][1] = String.valueOf(pagenumber_);
		request_[6][0] = "Desc_";
		request_[6][1] = "";

		SoapObject soap_ = PublicMethod.getWebService(webServiceNS_, webServiceURL_, webServiceMethodName_, webServiceSoapAction_, request_.length, request_);
		if (soap_ != null) {
			// Property 0 is the result code and property 1 its message.
			ResultCode_ = soap_.getPropertyAsString(0);
			ResultMSG_ = soap_.getPropertyAsString(1);
			if (ResultCode_.equalsIgnoreCase("0")) {
				// 处理返回的数据
				SoapObject soapChilds_ = (SoapObject) soap_.getProperty("list"); // 值已经取得
				if (soapChilds_.getPropertyCount() >= columnCount) {
					// 读取有多少行
					myArray_ = new String[soapChilds_.getPropertyCount() / columnCount][columnCount];
					for (int i = 0; i < (soapChilds_.getPropertyCount() / columnCount); i++) {
						myArray_[i][0] = soapChilds_.getProperty(i * columnCount).toString(); // id
						myArray_[i][1] = soapChilds_.getProperty(i * columnCount + 1).toString(); // title
						myArray_[i][2] = soapChilds_.getProperty(i * columnCount + 2).toString(); // briefIntroduction
						myArray_[i][3] = soapChilds_.getProperty(i * columnCount + 3).toString(); // sort
					}
				}
			} else {
				errorMSG = ResultMSG_;
			}
		} else {
			errorCode = 1;
			errorMSG = this.getString(R.string.error_msg_getWebserviceError);
		}
		return myArray_;
	}

	/**
	 * Reads cached help rows ordered by sort. It returns null when the table is empty or its
	 * column count differs from columnCount. errorMSG stays empty in that case, so the handler
	 * binds whatever mList holds.
	 */
	private String[][] getAdapterData_offline() {
		String[][] resultValue = null;
		errorCode = 0;
		errorMSG = "";
		SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
		if (myHelper_ != null) {
			String SQLStr_ = "select helpid, title, briefintroduction, sort from " + app.HelpTableName + " order by sort";
			Cursor result_ = myHelper_.QueryRecord(false, app.HelpTableName, SQLStr_);
			if (result_.getCount() > 0) {
				// 判断有多上个字段与要读取的字段是否符合
				if (result_.getColumnCount() == columnCount) {
					// 读取有多少行
					resultValue = new String[result_.getCount()][result_.getColumnCount()];
					// A query cursor starts before the first row, so moveToFirst is needed before
					// reading.
					result_.moveToFirst();
					for (int i = 0; i < result_.getCount(); i++) {
						for (int j = 0; j < result_.getColumnCount(); j++) {
							resultValue[i][j] = result_.getString(j);
						}
						result_.moveToNext();
					}
				}
			}
			result_.close();
		}
		myHelper_.close();
		return resultValue;
	}

	/**
	 * valuesStr_ is reused across rows, with each pass overwriting all four slots before
	 * MyReplaceRecord is called with a where clause on that row's helpid.
	 */
	private void saveHelpInfo(String[][] myArray_) {
		if (myArray_ != null && myArray_.length > 0) {
			SQLiteHelper myHelper_ = new SQLiteHelper(this, app.MasterDatabaseName, null, 1);
			if (myHelper_ != null) {
				String[] columnStr_ = { "helpid", "title", "briefintroduction", "sort" };
				String[] valuesStr_ = { "", "", "", "" };
				String whereStr_ = "";
				for (int i = 0; i < myArray_.length; i++) {
					valuesStr_[0] = myArray_[i][0];
					valuesStr_[1] = myArray_[i][1];
					valuesStr_[2] = myArray_[i][2];
					valuesStr_[3] = myArray_[i][3];
					// 保持数据库是最新数据；单引号转义以免破坏SQL语句
					whereStr_ = "helpid = " + "'" + myArray_[i][0].replace("'", "''") + "'";
					myHelper_.MyReplaceRecord(false, true, app.HelpTableName, columnStr_, valuesStr_, whereStr_);
				}
			}
			myHelper_.close();
		}
	}

}
