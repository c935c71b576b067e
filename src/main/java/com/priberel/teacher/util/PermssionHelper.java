/*
 * Requests Android runtime permissions for an Activity: checkPermission filters the permission
 * list down to those not yet granted and asks for them with request code 1990, and the Activity
 * must forward its onRequestPermissionsResult here so the reply is checked and a warning toast is
 * shown if any permission was refused.
 */
package com.priberel.teacher.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description 权限检测处理辅助类
 *
 */
public class PermssionHelper {
	private Activity mActivity;
	private static final int REQUEST_CODE_PERMISSIONS = 1990;  // Unique request code.
	/**
	 * Default list; checkPermission(String[]) replaces it for the rest of this instance's life.
	 */
	private String[] permissions = {
			Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	}; // Manifest中用的是什么写什么
	
	public PermssionHelper(Activity activity) {
		mActivity = activity;
	}
	
	//工作入口之一：发起权限请求
	public boolean checkPermission(){
		// Below API 23 nothing is requested and false is returned.
		if (Build.VERSION.SDK_INT >= 23)
			return setPermission();	//如果API版本>=23，运行时动态申请基本权限
		else
			return false;
	}

	public boolean checkPermission(String[] p){
		permissions = p;
		return checkPermission();
	}


	/**
	 * 启动权限申请
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean setPermission(){
		List<String> mPermissionList = new ArrayList<String>();  // 将需要申请的权限筛选出来申请
		boolean ret;
		for(int i = 0; i < permissions.length; i++){
			String p = permissions[i];
			if(!addPermission(p)){
				mPermissionList.add(p);
			}
		}
		// Returns true only when every listed permission is already granted; otherwise it requests
		// the missing ones and returns false before the user answers.
		if(mPermissionList.size() > 0){//有权限没有通过，需要申请
			mActivity.requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), REQUEST_CODE_PERMISSIONS);
			ret = false;
		}
		else{
			ret = true;
		}
		return ret;
	}

	/**
	 * 权限校验
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermission(String s) {
		int pc =  mActivity.checkSelfPermission(s);
		return pc == PackageManager.PERMISSION_GRANTED;
	}

	//校验授权的权限项
	private boolean verifyPermissions(int[] grantResults) {
		// An empty result array, which Android delivers when the request is interrupted, counts as
		// refused.
		if(grantResults.length < 1)
			return false;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	//工作入口之二：该方法为用户对权限申请的处理回复入口，通过该方法反馈用户是否允许了权限
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Replies for other request codes are ignored.
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			if(verifyPermissions(grantResults)) {
				Utility.DebugMsg("------------1111--------------");
			} else {
				Toast.makeText(mActivity, "未完全开启应用所需的权限,将会影响部分功能使用", Toast.LENGTH_LONG).show();
			}
		}
	}

}
