/*
 * Dialog using the transparent loading style and a layout with a progress spinner. Passing true to
 * the public constructor hides the spinner once onCreate sets the layout, and passing false keeps
 * it visible, as WelcomeActivity does.
 */
package com.tortanor.ting.commom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.tortanor.ting.R;

/**
 * 仅仅动画的转圈圈效果
  */
public class LoadingOnlyAnimation extends Dialog {

	private ProgressBar progressBarApp;
	private Boolean isShowFlash = false;

	private LoadingOnlyAnimation(Context context, int theme) {
		super(context, theme);
	}

	public LoadingOnlyAnimation(Context context,Boolean isShowFlash_) {
		super(context, R.style.loadingDialogStyleTransparent);
		isShowFlash = isShowFlash_;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_loadingonlyanimation);
		
		if(isShowFlash)
		{
		progressBarApp = (ProgressBar)this.findViewById(R.id.progressBarApp);
		progressBarApp.setVisibility(View.GONE);
		}
	}

}
