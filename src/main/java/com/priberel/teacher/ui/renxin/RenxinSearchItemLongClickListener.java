/*
 * Handles long presses on rows of a RenXinSearchAdapter search result list, using the same flow as
 * the plain list listener. For the tag ("标签") or folder ("文件夹") types it shows a confirmation
 * dialog. On confirmation, delete sends the removal request from a worker thread. Success reloads
 * the owning RenXinActivity, and failures surface as an alert or a toast through the handler. The
 * press is always reported as handled.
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

public class RenxinSearchItemLongClickListener implements AdapterView.OnItemLongClickListener{
		private RenXinSearchAdapter adapter;
		/**
		 * Only "标签" and "文件夹" trigger the dialog and pick an endpoint; other values do nothing.
		 */
		private String msgType;
		/**
		 * Added to the request as dir_id only when removing from a folder.
		 */
		private int msgTypeId;
		RenXinActivity renXinActivity;
		private Handler handler;
		MeansApplication app;
		public RenxinSearchItemLongClickListener(RenXinActivity renXinActivity,RenXinSearchAdapter adapter,String msgType,int msgTypeId) {
			this.adapter = adapter;
			this.msgType = msgType;
			this.msgTypeId = msgTypeId;
			this.renXinActivity = renXinActivity;
			// Created on the constructing thread's looper so posts from the worker thread land
			// there.
			handler = new Handler();
			app = Utility.GetApplication(renXinActivity);
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final Context context = view.getContext();
			// The cast expects RenXinElement items in the search adapter.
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
			
			// Returning true consumes the long press even when no dialog is shown.
			return true;
		}
		
		/**
		 * The request runs off the UI thread; the caller's thread is not blocked.
		 */
		public void delete(final Context context,int msgId) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
					map.put("msg_id", msgId);
					String url = null;
					if (msgType.equals("标签")) {
						url = "taskmsg/tag/deleteMsg";
					} 
					else if(msgType.equals("文件夹")){
						url = "taskmsg/dir/deleteMsg";
						// The folder endpoint needs the folder id as well as the message id.
						map.put("dir_id", msgTypeId);
					}
					String errMessage = null;
					try {
						HashMap<String, Object> result = ServerHelper
								.RequestService("sys", url, map,app);
						// Only a code whose string form is "0" counts as success and reloads the
						// list.
						if (result.get("code").toString().equals("0")) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									renXinActivity.onLoad();
									
								}
							});
						} else {
							if (result.containsKey("message")) {
								final String message = result.get("message").toString();
								handler.post(new Runnable() {

									@Override
									public void run() {
										ApplicationHelper.Alert(context, message);
									}
								});
							} else {
								// Built when the server fails without a message, e.g. "标签取消失败" for
								// the tag type.
								errMessage = msgType + "取消失败";
							}
						}

					} catch (Exception ex) {
						Utility.DebugError(ex);
						// Exceptions, including a missing "code" key, become a toast that appends
						// the exception message.
						errMessage = msgType + "取消失败：" + ex.getMessage();
					} finally {
						final String finalError = errMessage;
						handler.post(new Runnable() {

							@Override
							public void run() {
								// An empty or null finalError means success or an alert was
								// already shown, so no toast appears.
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
