/*
 * Shows book classes grouped under their parent groups, with an advertisement image above them.
 * Loading runs on a worker thread and then hands off to a main-thread Handler; the two share the
 * fields myArray, errorCode, errorMSG and Bitmap_AD_Header. When a network connection is present,
 * the list comes from a SOAP web service and the ad header row is cached in SQLite. Without a
 * connection, both come from the local database. Every source fills one flat string array:
 * paramLength header slots, then one group of cloLength strings per class. showMainData later
 * walks that array two classes per row.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortanor.ting.AboutUsSoftinfoActivity;
import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.SQLiteHelper;
import com.tortanor.ting.commom.T;

import org.ksoap2.serialization.SoapObject;

public class ClassificationFragment extends Fragment {

	/**
	 * The hosting activity, used for dialogs, intents, string resources and the database helper.
	 * Setting it in onCreateView means the background load can only start after this field exists.
	 */
	private Context myContext;
	private MyApplication app;
	private ImageView ImgADHeader;
	private View myView;

	/**
	 * 0 means a message the user may see, shown as a toast. Any other value sends the user to
	 * ErrorActivity and finishes the host. An empty errorMSG means the load succeeded.
	 */
	private int errorCode = 0;
	private String errorMSG = "";
	/**
	 * Number of header slots at the front of myArray. Slot 0 holds a title, slot 1 a base address,
	 * slot 2 an image file name and slot 3 an open address. Class records start at this index.
	 */
	private int paramLength = 4;
	/**
	 * Strings per class record in myArray: class id, class name, group id, group name, and one
	 * padding column.
	 */
	private int cloLength = 5;
	private LoadingOnlyAnimation dialog;
	/**
	 * Keeps a second load from starting before the Handler has finished the current one.
	 */
	private boolean isProcessing = false;
	private Bitmap Bitmap_AD_Header = null;
	
	/**
	 * Survives view re-creation. When onCreateView finds it already filled, it rebinds the old
	 * data instead of loading again.
	 */
	private String[] myArray;
	private MyHandler myHandler;

	private LinearLayout LL_whiteLine;

	private String ResultCode_;
	private String ResultMSG_;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myContext = getActivity();

		myView = inflater.inflate(R.layout.fragment_book_classification, null);

		app = ((MyApplication) getActivity().getApplication());

		ImgADHeader = (ImageView) myView.findViewById(R.id.Img_ad_Header);
		ImgADHeader.setOnClickListener(new ImgADHeaderListener());
		LL_whiteLine = (LinearLayout) myView.findViewById(R.id.LL_whiteLine);

		// showMainData needs myView and ImgADHeader, so it may only run after the lookups above.
		if (myArray == null)
			getMainData();
		else
			showMainData();

		return myView;
	}

	private void getMainData() {
		if (!isProcessing) {
			isProcessing = true;
			if (dialog == null) {
				dialog = new LoadingOnlyAnimation(myContext, false);
				dialog.setCanceledOnTouchOutside(false);
			}

			if (!dialog.isShowing())
				dialog.show();

			// Created here on the main thread, so handleMessage runs on the UI looper and may
			// touch views.
			myHandler = new MyHandler();
			MyThread m = new MyThread(); // 注意这里，因为MyThread是实现Runnable接口，
			new Thread(m).start(); // 因此用此方式启动线程。
		}
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 子类必须重写此方法,接受数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The screen was left while loading: the fragment has no activity any more.
			if (!isAdded())
				return;
			// 此处可以更新UI
			if (!errorMSG.equalsIgnoreCase("")) {
				if (errorCode != 0) {// 提示错误 用户看不到的错误信息，跳转到错误页面
					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
					getActivity().finish();
				} else { // 用户看到的错误信息，Toast提示
					T.showShort(myContext, errorMSG);
				}
			} else {
				showMainData();
			}
			if (dialog != null)
				dialog.dismiss();

			isProcessing = false;
		}
	}

	class MyThread implements Runnable {
		public void run() {
			try {
				getAdapterData();
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The message carries no data. The Handler reads the result from the shared fields
			// that getAdapterData wrote.
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	}

	// 加载数据
	private void getAdapterData() {
		// Cleared first so a stale error from an earlier load cannot hide this result.
		errorCode = 0;
		errorMSG = "";

		if (PublicMethod.IsHaveInternet(myContext)) {
			myArray = getAdapterData_online("2");
			// Only the online result is cached. saveData ignores a null array, so a failed request
			// leaves the old cache untouched.
			saveData(myArray);
		} else {
			myArray = getAdapterData_offline();
		}

		// 加载广告图片文件
		if (myArray != null && myArray.length > paramLength) {
			Bitmap_AD_Header = PublicMethod.getBitmap(app.MysoftDirectory,
					app.MysoftAdDirectory, "recommend/", myArray[2]);
			// The offline path leaves slot 1 empty and this branch needs a connection, so offline
			// only the cached file is used.
			if (PublicMethod.IsHaveInternet(myContext)
					&& Bitmap_AD_Header == null) {
				// 下载远程图片
				if (PublicMethod.downloadImage(PublicMethod
						.IsHaveInternet(myContext), true,
						app.MysoftDirectory, app.MysoftAdDirectory,
						"recommend/", myArray[2], myArray[1], myArray[2])) {
					Bitmap_AD_Header = PublicMethod.getBitmap(
							app.MysoftDirectory, app.MysoftAdDirectory,
							"recommend/", myArray[2]);
				} else {
					// Last fallback: fetch the image directly from base address plus file name,
					// without writing it to the cache.
					Bitmap_AD_Header = PublicMethod.getHttpBitmap(PublicMethod
							.IsHaveInternet(myContext), myArray[1] + myArray[2]);
				}
			}
		}
	}

	// 加载在线map数据
	private String[] getAdapterData_online(String param_) {
		errorCode = 0;
		errorMSG = "";
		String[] myArray_ = null;
		// An empty parameter skips the request with errorCode 0, so the user only sees a toast.
		if (param_.equalsIgnoreCase(""))
			errorMSG = "出错了：参数不能为空！";
		else {

			String webServiceMethodName_ = "GetBookRecommendList";
			String webServiceNS_ = "Ting.Example";
			String webServiceURL_ = "http://webservice.example/"
					+ "ServiceGetBookRecommendList.asmx";
			String webServiceSoapAction_ = webServiceNS_ + "/"
					+ webServiceMethodName_;
			String[][] request_ = new String[3][2];
			request_[0][0] = "CMark";
			request_[0][1] = app.getDeviceID();
			request_[1][0] = "controlID";
			request_[1][1] = "1" + "_" + webServiceMethodName_;
			request_[2][0] = "Param_";
			request_[2][1] = param_;

			SoapObject object = PublicMethod.getWebService(webServiceNS_,
					webServiceURL_, webServiceMethodName_, webServiceSoapAction_
							, 3, request_);

			if (object != null) {
				ResultCode_ = object.getPropertyAsString(0);
				ResultMSG_ = object.getPropertyAsString(1);

				// Result code "0" means success. Any other code turns the server's message into a
				// user-visible toast, because errorCode stays 0.
				if (ResultCode_.equalsIgnoreCase("0")) {
					SoapObject soapChilds_ = (SoapObject) object.getProperty("list2");
					if (soapChilds_ != null
							&& soapChilds_.getPropertyCount() > 0) {
						// Every property of list2 is copied as one flat string, so showMainData
						// expects list2 to hold cloLength entries per class.
						myArray_ = new String[soapChilds_.getPropertyCount()
								+ paramLength];
						for (int i = 0; i < soapChilds_.getPropertyCount(); i++) {
							// The literal text "null" from the service becomes an empty string, so
							// later string comparisons do not hit a null.
							if (!soapChilds_.getPropertyAsString(i)
									.equalsIgnoreCase("null"))
								myArray_[paramLength + i] = soapChilds_
										.getPropertyAsString(i);
							else
								myArray_[paramLength + i] = "";
						}
					}
					soapChilds_ = (SoapObject) object.getProperty("list1");
					// The header is copied only when list1 has exactly paramLength entries and
					// list2 produced an array.
					if (myArray_ != null && soapChilds_ != null
							&& soapChilds_.getPropertyCount() == paramLength) {
						myArray_[0] = soapChilds_.getPropertyAsString(0);
						myArray_[1] = soapChilds_.getPropertyAsString(1);
						myArray_[2] = soapChilds_.getPropertyAsString(2);
						myArray_[3] = "";
						myArray_[4] = "";
					}
				} else {
					errorMSG = ResultMSG_;
				}
			} else {
				// A null SOAP reply is treated as an internal failure that routes to
				// ErrorActivity.
				errorCode = 1;
				errorMSG = myContext.getString(R.string.error_msg_getWebserviceError);
			}

		}

		return myArray_;
	}

	// 加载离线数据
	private String[] getAdapterData_offline() {
		errorCode = 0;
		errorMSG = "";
		SQLiteHelper myHelper_;
		Cursor result;
		String SQLStr_;
		String[] myArray_ = null;
		int index_;
		myHelper_ = new SQLiteHelper(myContext, app.MasterDatabaseName, null, 1);
		if (myHelper_ != null) {
			index_ = paramLength;
			// One row per class. The constant sumhit column pads each row to cloLength columns.
			// Ordering by classaid keeps the classes of one group next to each other, which
			// showMainData relies on to print each heading once. Example: 3 rows give 3 * 5 + 4 =
			// 19 slots.
			SQLStr_ = "select classid, classname, classaid, classaname, 0 as sumhit from "
					+ app.BookInfoTableName
					+ " where classaid > 0 and classaname is not null group by classaid, classaname, classid, classname order by classaid, classid";
			result = myHelper_.QueryRecord(false, app.BookInfoTableName,
					SQLStr_);

			// Sized as rows times columns plus the header. With zero rows the array has only the
			// header slots, so showMainData adds no rows.
			myArray_ = new String[result.getCount() * result.getColumnCount()
					+ paramLength];
			result.moveToFirst();
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped.
			while (!result.isAfterLast()) {
				for (int i = 0; i < result.getColumnCount(); i++) {
					myArray_[index_] = result.getString(i);
					index_ += 1;
				}
				result.moveToNext();
			}

			result.close();

			SQLStr_ = "select title,indeximage from " + app.ADTableName
					+ "  where areaindex = 2 limit 0,1";
			result = myHelper_.QueryRecord(false, app.ADTableName, SQLStr_);
			// The cached ad row is the one saveData writes under areaindex 2. Without it the
			// header slots are set to empty strings rather than left null.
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

		}
		myHelper_.close();

		return myArray_;
	}

	/**
	 * Writes header slots 0, 2 and 3 as the areaindex 2 row, using "areaindex = 2" as the where
	 * clause. This is the row getAdapterData_offline reads back.
	 */
	private void saveData(String[] myArray_) {
		if (myArray_ != null && myArray_.length >= paramLength) {

			SQLiteHelper myHelper_ = new SQLiteHelper(myContext,
					app.MasterDatabaseName, null, 1);
			String[] columnStr1_ = { "title", "areaindex", "indeximage",
					"openurl" };
			String[] valuesStr1_ = { "", "2", "", "" };
			valuesStr1_[0] = myArray_[0];
			valuesStr1_[2] = myArray_[2];
			valuesStr1_[3] = myArray_[3];
			String whereStr_ = "areaindex = 2";
			myHelper_.MyReplaceRecord(false, true, app.ADTableName,
					columnStr1_, valuesStr1_, whereStr_);
			myHelper_.close();
		}
	}

	// 绑定界面视图
	private void showMainData() {
		// A reply without classes leaves no array: nothing to bind.
		if (myArray == null)
			return;
		if (Bitmap_AD_Header != null) {
			ImgADHeader.setImageBitmap(Bitmap_AD_Header);
		}
		String classIdA_ = "";
		LinearLayout AreaItem_LayoutA_;
		LinearLayout mainLinearLayoutContent_ = (LinearLayout) myView
				.findViewById(R.id.Layout_Area1);
		TextView myTextView_;
		ImageView myImageView_;
		View itemViewArea_;
		Bitmap bitmap_;
		// Each pass builds one row holding up to two classes of the same group, so i can advance
		// by one or two records. This relies on the array length minus paramLength being a
		// multiple of cloLength. Example with groups A, A, A, B at 4, 9, 14 and 19 (length 24):
		// row 1 shows heading A plus records 4 and 9. Row 2 has no heading, shows record 14 and
		// leaves cell 2 blank because 19 is in group B. Row 3 shows heading B, record 19 and a
		// blank cell 2.
		for (int i = paramLength; i < myArray.length; i += cloLength) {
			itemViewArea_ = View.inflate(myContext,
					R.layout.list_item_classification, null);
			mainLinearLayoutContent_.addView(itemViewArea_);
			AreaItem_LayoutA_ = (LinearLayout) itemViewArea_
					.findViewById(R.id.AreaItem_LayoutA);
			// A heading is drawn only when the group id changes from the previous record, so each
			// group's name appears once.
			if (!myArray[i + 2].equalsIgnoreCase(classIdA_)) {
				bitmap_ = BitmapFactory.decodeResource(
						myContext.getResources(), R.drawable.seek_thumb);
				myImageView_ = (ImageView) itemViewArea_
						.findViewById(R.id.ImageView_ClassA);
				myImageView_.setImageBitmap(bitmap_);

				myTextView_ = (TextView) itemViewArea_
						.findViewById(R.id.TextView_ClassNameA);
				myTextView_.setText(myArray[i + 3]);
				// A group id of "0" still shows its name but gets no click handler. The offline
				// query already excludes such groups.
				if (!myArray[i + 2].equalsIgnoreCase("0")) {
					final String className0_ = myArray[i + 3];
					myTextView_.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent_ = new Intent(myContext,
									BookListActivity.class);
							intent_.putExtra("keyword_", className0_);
							startActivity(intent_);
						}
					});
				}
				// The first row drops its divider lines.
				if (i == paramLength) {
					((LinearLayout) itemViewArea_.findViewById(R.id.LL_whiteLine))
							.setVisibility(View.GONE);
					((LinearLayout) itemViewArea_.findViewById(R.id.LL_grayLine))
							.setVisibility(View.GONE);
				}
			} else {
				AreaItem_LayoutA_.setVisibility(View.GONE);
				((LinearLayout) itemViewArea_.findViewById(R.id.LL_whiteLine))
						.setVisibility(View.GONE);
				((LinearLayout) itemViewArea_.findViewById(R.id.LL_grayLine))
						.setVisibility(View.GONE);
			}

			// Area 1
			myTextView_ = (TextView) itemViewArea_
					.findViewById(R.id.TextView_ClassName1);
			myTextView_.setText(myArray[i + 1]);
			final String className1_ = myArray[i + 1];
			myTextView_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent_ = new Intent(myContext,
							BookListActivity.class);
					intent_.putExtra("keyword_", className1_);
					startActivity(intent_);
				}
			});
			classIdA_ = myArray[i + 2];

			// Area 2
			i += cloLength;
			myTextView_ = (TextView) itemViewArea_
					.findViewById(R.id.TextView_ClassName2);
			if (i < myArray.length) {
				if (myArray[i + 2].equalsIgnoreCase(classIdA_)) {
					myTextView_.setText(myArray[i + 1]);
					final String className2_ = myArray[i + 1];
					myTextView_.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent_ = new Intent(myContext,
									BookListActivity.class);
							intent_.putExtra("keyword_", className2_);
							startActivity(intent_);
						}
					});
				} else {
					myTextView_.setVisibility(View.INVISIBLE);
					// That record starts a new group, so step back; the loop's own increment then
					// lands on it and it opens the next row.
					i -= cloLength;
				}
				classIdA_ = myArray[i + 2];
			} else {
				myTextView_.setVisibility(View.INVISIBLE);
			}
		}

		// The outer divider is shown only when at least one class was bound.
		if (myArray.length > paramLength) {
			LL_whiteLine.setVisibility(View.VISIBLE);
		}
	}

	class ImgADHeaderListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent_ = new Intent(myContext,
					AboutUsSoftinfoActivity.class);
			startActivity(intent_);
		}
	}
}
