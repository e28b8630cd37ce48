/*
 * Builds a tabbed book screen. onCreateView inflates the layout, binds the FragmentTabHost to this
 * fragment's child fragment manager, then adds one tab for each entry of four parallel arrays:
 * tag, indicator layout, fragment class and background color. The first three tabs host fragments.
 * The fourth has no fragment class and starts SearchMainActivity when tapped. setupView must run
 * before InitTabView because tabs can only be added to a host that has been set up.
 */
package com.tortanor.ting.fragment;

import android.content.Intent;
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
import com.tortanor.ting.SearchMainActivity;
import com.tortanor.ting.playbook.ClassificationFragment;
import com.tortanor.ting.playbook.RankingListFragment;
import com.tortanor.ting.playbook.RecommendFragment;

public class BookMainFragment extends Fragment {

	FragmentTabHost  mTabHost = null;
	/**
	 * The four arrays are read by the same index i, so they must keep the same length and order.
	 * The loop is bounded by MenuTag.length, so a shorter array elsewhere throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] MenuTag = new String[]{"menu1","menu2","menu3","menu4"};
	private Integer[] ImgTab = new Integer[] {R.layout.menu_1_1_text,  R.layout.menu_1_2_text,  R.layout.menu_1_3_text,  R.layout.menu_magnifier};
	private Class[] ClassMenu = new Class[] {RecommendFragment.class,   ClassificationFragment.class,  RankingListFragment.class,  null};  
	private Integer[] StyleMenu = new Integer[]{R.color.menu_2_selected_backcolor,  R.color.menu_2_selected_backcolor,  R.color.menu_2_selected_backcolor,  R.color.menu_2_selected_backcolor};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookmain, null);
		
		setupView(view);
		initValue();  
		return view;
	}

	private void setupView(View view) {
		mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// Using the child fragment manager nests the tab fragments inside this fragment rather
		// than in the activity.
		mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		
	}

	private void initValue() {
		InitTabView();		
	}

	private void InitTabView(){
		
		Bundle b = new Bundle();
		
		for(int i=0; i< MenuTag.length; i++){

			View indicator = getIndicatorView(i);
			// The same empty Bundle is passed as the arguments for every tab.
			mTabHost.addTab(mTabHost.newTabSpec(MenuTag[i]).setIndicator(indicator), ClassMenu[i], b);

		}

		mTabHost.getTabWidget().setDividerDrawable(R.color.menu_2_backcolor);  
		
		// the last tab has no fragment; it opens the search screen instead
		int lastIndex_ = ClassMenu.length-1; 
		// This listener replaces the tab's own click handling, so the search tab is never
		// selected. lastIndex_ is 3 here.
		mTabHost.getTabWidget().getChildTabViewAt(lastIndex_).setOnClickListener(new View.OnClickListener() { 
            @Override 
            public void onClick(View v) { 
            	Intent intent_ = new Intent(getActivity(), SearchMainActivity.class);  
                startActivity(intent_);   
            } 
        });


	}
	private View getIndicatorView(int i) { 
		View v = getActivity().getLayoutInflater().inflate(ImgTab[i], null); 
		LinearLayout tv_lay = (LinearLayout) v.findViewById(R.id.layout_back); 
		LayoutParams LP_tv = new LayoutParams(0, LayoutParams.WRAP_CONTENT); 

		// Index 3, the search tab, gets weight 3 and right alignment; every other tab gets weight
		// 1 and centering. A width of 0 lets the weight decide the width inside a LinearLayout
		// parent.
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
