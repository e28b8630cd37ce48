/*
 * Builds a two-tab download screen the same way as the book screen. It inflates the shared tab
 * layout and binds the FragmentTabHost to the child fragment manager. It then adds one tab for
 * each entry of the parallel arrays: the first tab hosts LocalFileFragment and the second hosts
 * DownLoadingFragment. No tab gets a custom click listener.
 */
package com.tortanor.ting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.tortanor.ting.R;
import com.tortanor.ting.download.DownLoadingFragment;
import com.tortanor.ting.download.LocalFileFragment;

public class DownloadMainFragment extends Fragment {

	/**
	 * The field is static, so the host from the most recently created view is shared by all
	 * instances and can be reached from other classes without an instance.
	 */
	public static FragmentTabHost  mTabHost = null;
 	private String[] MenuTag = new String[]{"menu1","menu2"};
	private Integer[] ImgTab = new Integer[] {R.layout.menu_2_1_text,  R.layout.menu_2_2_text};
	/**
	 * This array is indexed in step with MenuTag, ImgTab and StyleMenu, so each of them must hold
	 * two entries.
	 */
	private Class[] ClassMenu = new Class[] {LocalFileFragment.class,   DownLoadingFragment.class};  
	private Integer[] StyleMenu = new Integer[]{R.color.menu_2_selected_backcolor,  R.color.menu_2_selected_backcolor};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookmain, null);
		
		setupView(view);
		initValue();  
		return view;
	}

	private void setupView(View view) {
		mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		
	}

	private void initValue() {
		InitTabView();		
	}

	private void InitTabView(){
		
		Bundle b = new Bundle();
		
		for(int i=0; i< MenuTag.length; i++){

			View indicator = getIndicatorView(i);
			mTabHost.addTab(mTabHost.newTabSpec(MenuTag[i]).setIndicator(indicator), ClassMenu[i], b);

		}

		mTabHost.getTabWidget().setDividerDrawable(R.color.menu_2_backcolor);  

	}
	private View getIndicatorView(int i) { 
		View v = getActivity().getLayoutInflater().inflate(ImgTab[i], null); 
		LinearLayout tv_lay = (LinearLayout) v.findViewById(R.id.layout_back); 
		LayoutParams LP_tv = new LayoutParams(0, LayoutParams.WRAP_CONTENT); 

		// With two tabs, i is only 0 or 1, so each indicator takes the weight-1 centered branch.
		if(i==3){ 
			LP_tv.weight = 3.0f; 
			tv_lay.setGravity(Gravity.RIGHT); 
		} else { 
			LP_tv.weight = 1.0f; 
			tv_lay.setGravity(Gravity.CENTER); 
		} 
		tv_lay.setLayoutParams(LP_tv); 
		tv_lay.setBackgroundResource(StyleMenu[i]);  
		return v; 

	}
	
}
