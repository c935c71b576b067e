/*
 * Switches fragments inside one container as the user checks radio buttons, pairing the i-th child
 * of the RadioGroup with the i-th fragment in the list. On each check it pauses the shown
 * fragment, then adds or resumes the target, then shows only the target and hides the rest.
 * currentTab tracks the shown fragment and nowCheckTab the last checked one. An optional listener
 * is told the checked id and index after each switch.
 */
package com.priberel.teacher.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

	private List<BaseTabFragment> fragments;
	private RadioGroup radioGroupTab;
	private int fragmentContentId;
	/**
	 * Starts at -1 until the first switch; getCurrentFragment must not be called before then,
	 * because list.get(-1) throws.
	 */
	private int currentTab = -1;
	private int nowCheckTab=-1;
	private Activity fragmentActivity;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public FragmentTabAdapter(Activity fragmentActivity,
			List<BaseTabFragment> fragments, int fragmentContentId,
			RadioGroup radioGroupTab) {
		this.fragments = fragments;
		this.radioGroupTab = radioGroupTab;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;
		this.radioGroupTab.setOnCheckedChangeListener(this);
	}

	/**
	 * checkId is a fragment index, not a view id. Adds the fragment hidden so its views exist
	 * before its tab is first chosen.
	 */
	public void onPreloadView(int checkId) {
		try {
		    BaseTabFragment fragment = fragments.get(checkId);
		    FragmentTransaction ft = obtainFragmentTransaction(checkId);

		    if (!fragment.isAdded()) {
		        try {
		            ft.add(fragmentContentId, fragment);
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }

		    ft.hide(fragment);
		    ft.commitAllowingStateLoss();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked id is matched by position; an id that matches no child, such as -1 after
		// clearCheck, changes nothing.
		for (int i = 0; i < radioGroupTab.getChildCount(); i++) {
			if (radioGroupTab.getChildAt(i).getId() == checkedId) {
				BaseTabFragment fragment = fragments.get(i);
				FragmentTransaction ft = obtainFragmentTransaction(i);
				if(currentTab!=-1){
					// onPause and onResume are called directly because hiding and showing a
					// fragment does not run those callbacks; this keeps the Umeng page timing in
					// BaseTabFragment in step with the visible tab.
					getCurrentFragment().onPause(); // 暂停当前tab									
				}
				nowCheckTab = i;
				if (fragment.isAdded()) {
					fragment.onResume(); // 启动目标tab的onResume()
				} else {
					try {
						ft.add(fragmentContentId, fragment);
					} catch (Exception ex) {
						ex.printStackTrace();
					}									
				}
				showTab(i); // 显示目标tab
				ft.commitAllowingStateLoss();
				
				if(onRgsExtraCheckedChangedListener!=null)
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(group, checkedId,i);
			}
		}
	}

	private void showTab(int idx) {
		// Reselecting the tab already shown skips the show and hide pass.
		if(idx==currentTab)
			return;
		
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			// Each fragment gets its own transaction, committed inside the loop.
			FragmentTransaction ft = obtainFragmentTransaction(currentTab);

			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commitAllowingStateLoss();
		}
		
		currentTab = idx; // 更新目标tab为当前tab
	}

	/**
	 * Begins a new transaction from the activity's FragmentManager on every call, whatever the
	 * index.
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		return fragmentActivity.getFragmentManager().beginTransaction();
	}

	public int getCurrentTab() {
		return currentTab;
	}
	
	public int getNowTab(){
		return nowCheckTab;
	}
	
	public BaseTabFragment getCurrentFragment() {
		return fragments.get(currentTab);
	}

	public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
		return onRgsExtraCheckedChangedListener;
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}
	
	/**
	 * Callers subclass this and override the method; the default does nothing.
	 */
	public static class OnRgsExtraCheckedChangedListener{
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId,int index){
			
		}
	}
}
