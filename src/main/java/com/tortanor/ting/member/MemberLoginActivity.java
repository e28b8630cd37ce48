/*
 * Runs the member login screen: a title bar that closes the screen, username and password fields,
 * and a login button. A tap checks that both fields are filled and a connection exists, then
 * getMainData shows a loading dialog and starts a worker thread. The worker calls
 * checkLogin_online, which sends a SOAP GetUserLogin request and records the account in
 * MyApplication or sets errorCode and errorMSG. Those two fields carry the result to MyHandler on
 * the main thread, which closes the dialog, reports the error or calls showMainData, and clears
 * isProcessing.
 */
package com.tortanor.ting.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.commom.LoadingOnlyAnimation;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.T;

import org.ksoap2.serialization.SoapObject;

// 会员及积分等功能登录界面
public class MemberLoginActivity extends Activity {

	private ImageView ImgeViewMagnifier, ImgeViewBack;
	private TextView TextViewTitle;

	private EditText etUserName, etPassWord;
	private Button buttonLogin;

	private MyApplication app = null;
	private int errorCode = 0;
	private String errorMSG = "";

	private MyHandler myHandler;
	private LoadingOnlyAnimation dialog;
	private boolean isProcessing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memberlgoin);

		// 沉浸式状态栏：透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


		app = (MyApplication) getApplication();

		// 公共控件
		{
			// region 公共控件

			// 放大镜
			ImgeViewMagnifier = (ImageView) findViewById(R.id.ImgeViewMagnifier);
			// INVISIBLE hides the magnifier but keeps its space in the title bar layout.
			ImgeViewMagnifier.setVisibility(View.INVISIBLE);// 本界面不显示放大镜

			// 返回
			ImgeViewBack = (ImageView) findViewById(R.id.ImgeViewBack);

			ImgeViewBack
					.setOnClickListener(new ImgeViewBackListener());

			// 标题栏
			TextViewTitle = (TextView) findViewById(R.id.TextViewTitle);
			TextViewTitle.setText("会员登录");
			// Tapping the title also closes the screen, the same as the back icon.
			TextViewTitle
					.setOnClickListener(new ImgeViewBackListener());

			// endregion 公共控件

		}
		
		//常规注册控件
		{
			etUserName = (EditText) findViewById(R.id.etUserName);
			etPassWord = (EditText) findViewById(R.id.etPassWord);
			buttonLogin = (Button)findViewById(R.id.buttonLogin);
			buttonLogin.setOnClickListener(new buttonLoginListener());
		}

	}

	// region 读取Webservice数据，使用线程

	private void getMainData() {

		// isProcessing blocks a second request while one is running. It is cleared only at the end
		// of handleMessage, so a second tap before the reply is ignored.
		if (!isProcessing) {
			isProcessing = true;
		} else {
			return;
		}

		// The dialog is built once and reused on later attempts; a touch outside it does not close
		// it.
		if (dialog == null) {
			dialog = new LoadingOnlyAnimation(this, false);
			dialog.setCanceledOnTouchOutside(false);// 单击屏幕，不取消
		}

		if (!dialog.isShowing()) {
			dialog.show();
		}

		myHandler = new MyHandler();
		MyThread m = new MyThread();
		new Thread(m).start();
	}

	// 消息处理
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 子类必须重写此函数，接收数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// An empty errorMSG means the login went through. A non-zero errorCode opens
			// ErrorActivity and finishes this screen; otherwise the message appears as a toast.
			if (!errorMSG.equalsIgnoreCase("")) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (errorCode != 0) {

					Intent intent_ = new Intent(MemberLoginActivity.this,
							ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
					finish();
				} else {
					T.showShort(MemberLoginActivity.this, errorMSG);
				}

			} else {
				showMainData();// 显示数据

				if (dialog != null) {
					dialog.dismiss();
				}
			}
			isProcessing = false;
		}
	}

	// MyThread实现了Runnable接口，是一个典型的多线程应用
	class MyThread implements Runnable {
		public void run() {

			try {
				// If the connection is gone by now, checkLogin_online is skipped and the handler
				// shows the no-connection notice.
				if (PublicMethod.IsHaveInternet(MemberLoginActivity.this)) {

					// The connection is checked again because it can drop between the tap and the
					// start of this thread.
					checkLogin_online(etUserName.getText().toString(), etPassWord.getText().toString());
				} else {
					// errorCode 0 makes the handler show a toast rather than the error screen.
					errorCode = 0;
					errorMSG = getString(R.string.error_msg_IsConnectIP);
				}

				Thread.sleep(0);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	}

	// 显示查询查询数据结果
	private void showMainData() {

		T.showShort(MemberLoginActivity.this, "会员功能受限，请联系在线客服！");

	}

	private String ResultCode_;
	private String ResultMSG_;

	// 用户登录
	private void checkLogin_online(String username_, String password_) {

		// The user state is cleared first, so any failed attempt leaves user level 0 and an empty
		// ID and name.
		errorCode = 0;
		errorMSG = "";
		app.setUserLevel(0);
		app.setUserID("");
		app.setUserName("");

		String webServiceMethodName_ = "GetUserLogin";
		String webServiceNS_ = "Ting.SampleNS";
		String webServiceURL_ = "https://webservice.player.example/" + "ServiceGetUserLogin.asmx";
		String webServiceSoapAction_ = webServiceNS_ + "/"
				+ webServiceMethodName_;

		// controlID_ 用于区分一个Activity中多个webservice方法

		String[][] request_ = new String[3][2];

		request_[0][0] = "controlID";
		// The control ID becomes "1_GetUserLogin".
		request_[0][1] = "1" + "_" + webServiceMethodName_;

		request_[1][0] = "userName";
		request_[1][1] = username_;

		request_[2][0] = "passWord";
		request_[2][1] = password_;

		// typeNum matches the three name/value rows in request_.
		int typeNum = 3;
		SoapObject response_ = PublicMethod.getWebService(
				webServiceNS_, webServiceURL_, webServiceMethodName_,
				webServiceSoapAction_, typeNum, request_);

		if (response_ != null) {

			// The response is read by position: 0 is the result code and 1 its message. Only for
			// code "0" are 2 to 6 read: password, display name, email, active flag and user level.
			ResultCode_ = response_.getPropertyAsString(0);
			ResultMSG_ = response_.getPropertyAsString(1);
			if (ResultCode_.equalsIgnoreCase("0")) {

				String pwd_ = response_.getPropertyAsString(2);
				String uname_ = response_.getPropertyAsString(3);
				String email_ = response_.getPropertyAsString(4);
				String isactive_ = response_.getPropertyAsString(5);
				String userLevel_ = response_.getPropertyAsString(6);

				// Only accounts whose active flag is "1" are stored. For any other value the
				// message is set while errorCode stays 0, so the user sees a toast.
				if (isactive_.equalsIgnoreCase("1")) {

					// The user ID stored is the name the user typed, not a value from the
					// response.
					app.setUserID(username_);
					app.setPassWord(pwd_);
					app.setUserName(uname_);
					app.setUserLevel(Integer.parseInt(userLevel_));

				} else {
					errorMSG = getString(R.string.error_msg_userstat);
				}

			} else {

				errorMSG = ResultMSG_;
			}

		} else {
			// A null response means the service could not be reached; errorCode 1 sends the user
			// to the error screen.
			errorCode = 1;
			errorMSG = getString(R.string.error_msg_getWebserviceError);
		}

	}

	// endregion

	// region 按钮点击事件：返回

	class ImgeViewBackListener implements View.OnClickListener {
		public void onClick(View v) {

			finish();

		}
	}

	// endregion

	//region 按钮点击事件：登录
	class buttonLoginListener implements View.OnClickListener {
		public void onClick(View v) {


			// The username is checked before the password, and focus moves to the first empty
			// field.
			if (etUserName.getText().toString().equalsIgnoreCase("")) {
				etUserName.requestFocus();
				T.showShort(MemberLoginActivity.this, getString(R.string.error_msg_username));

			} else if (etPassWord.getText().toString().equalsIgnoreCase("")) {
				etPassWord.requestFocus();
				T.showShort(MemberLoginActivity.this, getString(R.string.error_msg_password));

			} else {
				// Focus returns to the username field before the request is sent.
				etUserName.requestFocus();
				// 网络未连接
				if (!PublicMethod.IsHaveInternet(MemberLoginActivity.this)) {

					T.showShort(MemberLoginActivity.this,getString(R.string.error_msg_IsConnectIP));

				} else {
					getMainData();
				}
			}


		}
	}
	//endregion

}
