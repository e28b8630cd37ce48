/*
 * Builds the member screen: it inflates the layout, sets the row labels and the version text, and
 * attaches a click handler to the login icon, the login text and each row. The news, points and
 * login entries open the member login screen, the question row opens help, and the share row opens
 * the software info screen. The check-update row, when a connection exists, starts a worker thread
 * that calls PublicMethod.CheckSoftVer and stores its four results in fields of this fragment. The
 * worker then posts an empty message to MyHandler, which reads those fields on the main thread and
 * shows an error screen, a toast, an optional update prompt or a forced-update screen.
 */
package com.tortanor.ting.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortanor.ting.AboutUsSoftinfoActivity;
import com.tortanor.ting.ErrorActivity;
import com.tortanor.ting.HelpMainActivity;
import com.tortanor.ting.MyApplication;
import com.tortanor.ting.R;
import com.tortanor.ting.UpdateManager;
import com.tortanor.ting.commom.PublicMethod;
import com.tortanor.ting.commom.T;
import com.tortanor.ting.member.MemberLoginActivity;

public class MemberMainFragment extends Fragment {

	private Context myContext; // 当前Activity的上下文
	private View myView;
	private int errorCode = 0;
	private String errorMSG = "";
	private String MustUpdate = "";
	private String SoftVer = "";

	private RelativeLayout RLNews, // 消息中心
			RLPlayIntegral, // 播放历史和积分：我的积分
			RLShare, // 分享给小伙伴
			RLQuestion, // 常见问题
			RLSponsor, // 友情捐助
			RLCheckVer; // 检查更新

	private ImageView ImageViewLogin; // 登录图标

	private TextView TextViewNews,
					TextViewIntegral,
					TextViewShare,
					TextViewQuestion,
					TextViewSponsor,
					TextViewCheckVer,
					TextViewTextLogin, // 登录文字
					TextViewVer; // 版本号

	private MyHandler myHandler;
	private MyApplication app;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		myContext = getActivity();
		// With a null parent, the root layout parameters declared in the XML are not applied to
		// the returned view.
		myView = inflater.inflate(R.layout.fragment_membermain, null); 
		
		// Kept so the worker thread can read the device ID when it asks for version info.
		app = (MyApplication) getActivity().getApplication();

		// 登录
		ImageViewLogin = (ImageView) myView.findViewById(R.id.ImageView_Login);
		ImageViewLogin.setOnClickListener(new buttonLoginListener());

		TextViewTextLogin = (TextView) myView.findViewById(R.id.TextView_TextLogin);
		TextViewTextLogin.setOnClickListener(new buttonLoginListener());

		// 获取控件
		RLNews = (RelativeLayout) myView.findViewById(R.id.RL_News);
		RLNews.setOnClickListener(new NewsListener());

		RLShare = (RelativeLayout) myView.findViewById(R.id.RL_Share);
		RLShare.setOnClickListener(new ShareListener());

		RLPlayIntegral = (RelativeLayout) myView.findViewById(R.id.RL_Integral);
		RLPlayIntegral.setOnClickListener(new IntegralListener());

		RLQuestion = (RelativeLayout) myView.findViewById(R.id.RL_Question);
		RLQuestion.setOnClickListener(new QuestionListener());

		RLSponsor = (RelativeLayout) myView.findViewById(R.id.RL_Sponsor);
		RLSponsor.setOnClickListener(new SponsorListener());

		RLCheckVer = (RelativeLayout) myView.findViewById(R.id.RL_CheckVer);
		RLCheckVer.setOnClickListener(new CheckVerListener());

		//TextView
		TextViewNews = (TextView) myView.findViewById(R.id.TextView_News);
		TextViewNews.setText("消息中心");
		TextViewIntegral = (TextView) myView.findViewById(R.id.TextView_PlayHistory);
		TextViewIntegral.setText("我的积分");
		TextViewShare = (TextView) myView.findViewById(R.id.TextView_Share);
		TextViewShare.setText("分享给小伙伴");
		TextViewQuestion = (TextView) myView.findViewById(R.id.TextView_Question);
		TextViewQuestion.setText("常见问题");
		TextViewSponsor = (TextView) myView.findViewById(R.id.TextView_Sponsor);
		TextViewSponsor.setText("友情捐助");
		TextViewCheckVer = (TextView) myView.findViewById(R.id.TextView_CheckVer);
		TextViewCheckVer.setText("检查更新");
		TextViewVer = (TextView) myView.findViewById(R.id.TextView_Ver);
		// The "V " prefix is joined to the version name that PublicMethod.getVerName returns,
		// giving text such as "V 2.1".
		TextViewVer.setText("V " + PublicMethod.getVerName(myContext));

		return myView;
	}

	// region 读取网络,获取版本号数据
	private void getMainData() {
		// The handler is created here on the clicking UI thread, so it binds to the main looper.
		// It must exist before the thread starts, because run ends by sending to it. Each tap
		// replaces it and starts another request.
		myHandler = new MyHandler();
		MyThread m = new MyThread();
		new Thread(m).start();
	}

	// 消息处理
	class MyHandler extends Handler {
		/**
		 * With no Looper argument, the handler uses the looper of the thread that creates it.
		 */
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 子类必须重写此函数，接收数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The screen was left before the reply: the fragment has no activity any more.
			if (!isAdded()) {
				return;
			}

			// An empty errorMSG means the request succeeded. Otherwise a non-zero errorCode opens
			// ErrorActivity and finishes the host activity, and a zero errorCode only shows a
			// toast.
			if (!errorMSG.equalsIgnoreCase("")) {
				if (errorCode != 0) {

					Intent intent_ = new Intent(myContext, ErrorActivity.class);
					intent_.putExtra("msg_", errorMSG);
					startActivity(intent_);
					getActivity().finish();

				} else {
					T.showShort(myContext,
							errorMSG);
				}
			} else {

				// The update flag is compared as text: "0" offers an update the user may skip, "1"
				// forces the info screen and finishes the host. Any other value, such as "" when
				// no update is needed, does nothing.
				if ( MustUpdate.equalsIgnoreCase("0")) { // 提示更新，可以忽略


					// The download address passed to checkUpdateInfo is built from SoftVer, so
					// version "2.1" gives a file named ting_2.1.apk.
					UpdateManager updateManager_ = new UpdateManager(
							myContext,
							MustUpdate,
							SoftVer);
					// 检查软件更新
					updateManager_.checkUpdateInfo("https://app.player.example/"
							+ "ting_"
							+ SoftVer
							+ ".apk");

				} else if ( MustUpdate.equalsIgnoreCase("1")) {// 必须更新，不能忽略

					Intent intent_ = new Intent(myContext,
							AboutUsSoftinfoActivity.class);
					intent_.putExtra("param_", MustUpdate); // 是否强制升级
					intent_.putExtra("ver_", SoftVer); // 版本号
					startActivity(intent_);
					getActivity().finish();
				}

				
			}
		}
	}

	// MyThread实现了Runnable接口，是一个典型的多线程应用
	class MyThread implements Runnable {
		public void run() {

			String[] myArray_;
			try {
				
				// The result array is read by position: 0 is a numeric error code, 1 the message,
				// 2 the update flag and 3 the newest version. At least four elements are expected.
				myArray_ = PublicMethod.CheckSoftVer(
						myContext,
						"GetSoftVerInfo",
						"Ting.SampleNS",
						"https://webservice.player.example/" + "ServiceGetSoftVerInfo.asmx",
						app.getDeviceID(),
						PublicMethod.getVerName(myContext));

				errorCode = Integer.valueOf(myArray_[0]);
				errorMSG = myArray_[1];
				MustUpdate = myArray_[2];
				SoftVer = myArray_[3];

				// This call is the only statement inside the try that declares
				// InterruptedException.
				Thread.sleep(0);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			// The message carries no data; the handler reads the fields set above.
			Message msg = new Message();
			myHandler.sendMessage(msg);
		}
	}

	// 检查版本号是否需要更新
	class CheckVerListener implements View.OnClickListener {
		public void onClick(View v) {

			// Without a connection only a toast is shown, and no thread or handler is created.
			if (PublicMethod.IsHaveInternet(myContext)) {
				getMainData();
			} else {
				T.showShort(myContext,
						getString(R.string.error_msg_IsConnectIP));
			}

		}
	}

	// 友情捐助
	class SponsorListener implements View.OnClickListener {
		public void onClick(View v) {
		}
	}

	// 常见问题
	class QuestionListener implements View.OnClickListener {
		public void onClick(View v) {

			// Opens help without finishing this screen, so Back returns here.
			Intent intent_ = new Intent(myContext,
					HelpMainActivity.class);
			startActivity(intent_);
		}
	}

	// 关于我们
	class ShareListener implements View.OnClickListener {
		public void onClick(View v) {

			Intent intent_ = new Intent(myContext,
					AboutUsSoftinfoActivity.class);
			startActivity(intent_);
		}
	}

	// 作为登录,进入 积分管理
	class IntegralListener implements View.OnClickListener {
		public void onClick(View v) {

			Intent intent_ = new Intent(myContext,
					MemberLoginActivity.class);
			startActivity(intent_);
		}
	}

	// 作为登录,进入 消息中心
	class NewsListener implements View.OnClickListener {
		public void onClick(View v) {


			Intent intent_ = new Intent(myContext,
					MemberLoginActivity.class);
			startActivity(intent_);
		}
	}

	// 作为登录,进入 登录界面
	class buttonLoginListener implements View.OnClickListener {
		public void onClick(View v) {

			Intent intent_ = new Intent(myContext,
					MemberLoginActivity.class);
			startActivity(intent_);
		}
	}

}
