/*
 * Files a task attachment or a chat message into the personal or shared network disk by calling
 * the netdisk service on a new thread for each request. Both methods report through
 * OnNetdiskResultListener on that worker thread, so a listener must post any UI work itself.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.os.Handler;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

public class NetdiskUtil {

	private Context context;
	private Handler handler;
	private MeansApplication app;

	/**
	 * resultCode is 0 on success with an empty message, -1 with the server's message, or -2 with
	 * the exception message when the request or reading its reply throws.
	 */
	public interface OnNetdiskResultListener {
		public void onResult(int resultCode, String msg);
	}

	public NetdiskUtil(Context context) {
		this.context = context;
		// new Handler() binds to the constructing thread's Looper, so this object must be built on
		// a thread that has one, such as the main thread.
		this.handler = new Handler();
		this.app = Utility.GetApplication(context);
	}
	/**
	 * 
	 * @param look 0:表示保存到个人，1：保存到共享
	 * @param folderId 文件夹的ID，即parent_id
	 * @param fileCode 文件的文件码
	 */
	
	public void saveAsNetdisk(final int look, final int folderId,
			final String fileCode, final OnNetdiskResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
					map.put("folderId", folderId);
					map.put("fileCode", fileCode);
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk",
							look == 0 ? "personal/taskMsgToHere" : "public/taskMsgToHere",
									map, app);
					// A reply without a code key throws here and ends on the -2 path. A nonzero
					// code without a message key calls no listener at all.
					if (resMap.get("code").toString().equals("0")) {
						listener.onResult(0, "");
					} else {
						if (resMap.containsKey("message")) { 
							listener.onResult(-1, resMap.get("message").toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onResult(-2, e.getMessage());
				}
			}
		}).start();
	}
	/**
	 * 
	 * 如果要将一个消息归档，用这个函数
	 * @param look 0:表示保存到个人，1：保存到共享
	 * 
	 */
	public void saveAsNetdisk(final int look, final HashMap<String, Object> reqMap, final OnNetdiskResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// look 0 selects the personal path and any other value the shared one. Unlike
					// the other overload, no argument map is built here; reqMap goes to the
					// service as the caller filled it.
					String url = look == 0 ? "personal/chatToHere" : "public/chatToHere";
					Utility.DebugMsg(Utility.CreateGson().toJson(reqMap, app.mapTypeToken));
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", url, reqMap, app);
					Utility.DebugMsg(Utility.CreateGson().toJson(resMap, app.mapTypeToken));
					if (resMap.get("code").toString().equals("0")) {
						listener.onResult(0, "");
					} else {
						if (resMap.containsKey("message")) { 
							listener.onResult(-1, resMap.get("message").toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onResult(-2, e.getMessage());
				}
			}
		}).start();
	}
}
