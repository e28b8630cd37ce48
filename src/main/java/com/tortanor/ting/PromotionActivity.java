/*
 * Shows a message page: the text passed in the intent's "msg_" extra fills the message view, the
 * magnifier and title views are hidden, and the back image closes the activity.
 */
package com.tortanor.ting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PromotionActivity extends Activity {
	 private ImageView ImgeViewBack;
	 private ImageView ImgeViewMagnifier; 
	 private TextView TextViewTitle;
	 private TextView textView_Msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //沉浸式

		ImgeViewBack = (ImageView)findViewById(R.id.ImgeViewBack);
		ImgeViewBack.setOnClickListener(new ImgeViewBackListener()); 
		ImgeViewMagnifier = (ImageView)findViewById(R.id.ImgeViewMagnifier);
		ImgeViewMagnifier.setVisibility(View.GONE);
		TextViewTitle = (TextView)findViewById(R.id.TextViewTitle);
		TextViewTitle.setVisibility(View.GONE);
		
		String Msg_ = this.getIntent().getStringExtra("msg_");
		
		textView_Msg = (TextView)findViewById(R.id.textView_Msg);
		textView_Msg.setText(Msg_);
	}
	
	class ImgeViewBackListener implements View.OnClickListener {  
        @Override  
        public void onClick(View arg0) {  
       	 	// Finishing returns the user to the screen that started this page.
       	 	PromotionActivity.this.finish();
        }  
    }
}
