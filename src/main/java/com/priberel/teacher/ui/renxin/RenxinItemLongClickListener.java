/*
 * Handles long presses on rows of a RenxinAdapter list shown under a tag ("标签") or folder ("文件夹")
 * view. For those two types it asks for confirmation in a dialog. It then runs delete, which calls
 * the server on a new thread and posts the outcome back through the handler. A code of "0" reloads
 * the activity; anything else shows the server message or a toast. The method returns true in
 * every case, so the press is consumed even when msgType matches neither type.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

public class RenxinItemLongClickListener implements AdapterView.OnItemLongClickListener{
		private RenxinAdapter adapter;
		/**
		 * Expected to be "标签" or "文件夹"; any other value turns long presses into no-ops.
		 */
		private String msgType;
		/**
		 * Sent to the server as dir_id, but only for the folder type.
		 */
		private int msgTypeId;
		RenXinActivity renXinActivity;
		private Handler handler;
		MeansApplication app;
		public RenxinItemLongClickListener(RenXinActivity renXinActivity,RenxinAdapter adapter,String msgType,int msgTypeId) {
			this.adapter = adapter;
			this.msgType = msgType;
			this.msgTypeId = msgTypeId;
			this.renXinActivity = renXinActivity;
			// Bound to the constructing thread's looper; the worker thread in delete hands all UI
			// work back through it.
			handler = new Handler();
			app = Utility.GetApplication(renXinActivity);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final Context context = view.getContext();
			final RenXinElement element = (RenXinElement)adapter.getItem(position);
			
			if(msgType.equals("标签")||msgType.equals("文件夹")){
			
				String msg = "";
				if(msgType.equals("标签")){
					msg="取消标签";
				}
				else if(msgType.equals("文件夹")){
					msg = "移除文件夹";
				}
				new DialogHelper(context, msg).showDialog(new DialogHelper
						.OnDialogListener() {
					@Override
					public void onClick() {
						delete(view.getContext(), element.getId());
					}
	
				});
			}
			
			return true;
		}
		
		/**
		 * The network request runs on a fresh thread so the UI thread is not blocked; every UI
		 * change goes through handler.post.
		 */
		public void delete(final Context context,int msgId) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
					map.put("msg_id", msgId);
					// Stays null unless msgType is one of the two handled types; delete is only
					// reached from the dialog shown for those types.
					String url = null;
					if (msgType.equals("标签")) {
						url = "taskmsg/tag/deleteMsg";
					} 
					else if(msgType.equals("文件夹")){
						url = "taskmsg/dir/deleteMsg";
						map.put("dir_id", msgTypeId);
					}
					String errMessage = null;
					try {
						HashMap<String, Object> result = ServerHelper
								.RequestService("sys", url, map,app);
						// Success is the code rendered as the string "0"; a result without "code"
						// throws here and is reported by the catch block.
						if (result.get("code").toString().equals("0")) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									renXinActivity.onLoad();
									
								}
							});
						} else {
							// A server-supplied message is shown as an alert and leaves errMessage
							// null, so the finally block shows no toast.
							if (result.containsKey("message")) {
								final String message = result.get("message").toString();
								handler.post(new Runnable() {

									@Override
									public void run() {
										ApplicationHelper.Alert(context, message);
									}
								});
							} else {
								errMessage = msgType + "取消失败";
							}
						}

					} catch (Exception ex) {
						Utility.DebugError(ex);
						errMessage = msgType + "取消失败：" + ex.getMessage();
					} finally {
						// Always posts, but a toast appears only when errMessage was set, so the
						// user sees either the alert or the toast, not both.
						final String finalError = errMessage;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!TextUtils.isEmpty(finalError)) {
									Toast.makeText(context, finalError,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}).start();
		}

	}
