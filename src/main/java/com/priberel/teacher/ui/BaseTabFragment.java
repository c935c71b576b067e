/*
 * Base for tab pages switched by FragmentTabAdapter: each page supplies selection and back-key
 * handling and reports its title to Umeng on resume and pause.
 */
package com.priberel.teacher.ui;

import android.app.Fragment;
import android.content.Context;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.util.Utility;

public abstract class BaseTabFragment extends Fragment{
	
	public String title = "";
	
	/**
	 * Never assigned here; subclasses set it, since both analytics calls pass it on.
	 */
	public Context context;
	
	public abstract void onSelect();
	
	public abstract void onBackKey(int i);
	
	public MeansApplication getApp(Context context){
		return Utility.GetApplication(context);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    UmengHelper.onFragmentResume(context, title);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    UmengHelper.onFragmentPause(context, title);
	}
}
