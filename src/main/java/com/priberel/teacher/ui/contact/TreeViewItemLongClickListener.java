/*
 * Shows an action menu when a user row in the contact tree is long-pressed, unless the row is the
 * current user. A dialog titled with the contact's name opens at once with a "start chat" entry if
 * chat is enabled for the current user. A background thread meanwhile fetches the contact from the
 * server and collects any mobile, short and work numbers. It then posts them to the main thread,
 * which appends them to the menu. Tapping an entry opens the chat or the dialer and closes the
 * dialog.
 */
package com.priberel.teacher.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeViewItemLongClickListener implements AdapterView.OnItemLongClickListener 
{
	/*
	 * reference to the TreeViewAdapter of the TreeView
	 */
	private TreeViewAdapter treeViewAdapter;
	/**
	 * Handler() binds to the looper of the thread that builds the listener; here it carries the
	 * worker thread's results back to the UI thread.
	 */
	private Handler handler;
	
	/**
	 * LongClick listener for the TreeView element.
	 */
	public TreeViewItemLongClickListener(TreeViewAdapter treeViewAdapter)
	{
		this.treeViewAdapter = treeViewAdapter;
		this.handler = new Handler();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		final Context context = view.getContext();
		final Element element = (Element)(treeViewAdapter.getItem(position));
		
		// Non-user rows and the user's own row consume the press without showing a menu.
		if (!element.getType().equals("user"))
			return true;
		
		//# 自已不能发送聊天
		if (Utility.GetApplication(context).getCurrentUser(false).getUser_id() == element.getId())
			return true;

        final LinearLayout lnoContainer = new LinearLayout(context);
        LinearLayout.LayoutParams lllframe_page = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lnoContainer.setLayoutParams(lllframe_page);
        
        ListView lv = new ListView(context);
		// menuTitle backs the list adapter and menuValue holds the matching numbers; when the chat
		// entry is present, titles sit one index ahead of values.
		final List<String> menuTitle = new ArrayList<String>();
		final ArrayList<String> menuValue = new ArrayList<String>();
		
		if (Utility.GetApplication(context).getCurrentUser(false).getDisable_chat() == 0)
			menuTitle.add("发起聊天");
		
		final ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(context, R.layout.listitem_simple, R.id.tv_text, menuTitle);
		lv.setAdapter(menuAdapter);
        lnoContainer.addView(lv);
        
        final AlertDialog dialog = new AlertDialog.Builder(context)
	        .setView(lnoContainer)
	        .setTitle(element.getContentText())
	        .show();
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = null;

				if (Utility.GetApplication(context).getCurrentUser(false).getDisable_chat() == 0)
				{
					// Example with chat enabled and titles [chat, mobile, work]: position 2 dials
					// menuValue.get(1), the work number.
					if (position == 0)
					{
						ApplicationHelper.openChat(context, "" + element.getId(), null, null, null, null, null);
					}
					else
					{
						intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + menuValue.get(position -1)));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				}
				else
				{
					intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + menuValue.get(position)));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}

				dialog.dismiss();
			}
        });

        // Results are gathered in separate lists on the worker thread and merged into the
        // adapter's list only on the UI thread, because the adapter's backing list must change on
        // the UI thread.
        final List<String> titles = new ArrayList<String>();
        final List<String> values = new ArrayList<String>();
        new Thread(new Runnable(){
			@Override
			public void run() {
			
        		try
        		{
    		        HashMap<String, Object> params = new HashMap<String, Object>();
    		        params.put("userId", element.getId());
    		        
    		        // The server is asked for this user's record; code "0" marks success, and any
    		        // other code leaves the menu unchanged.
    		        HashMap<String, Object> result= ServerHelper.RequestService("sys", "user/get", params, Utility.GetApplication(context));
    		        HashMap<String, Object> user = (HashMap<String, Object>)result.get("user");
    		
    				boolean success = result.get("code").toString().equals("0") ? true : false;
    				if (!success)
    					return;
    				
    				// Each number is added only when present and non-empty, always in the order
    				// mobile, short, work.
    				if (user.get("mobile") != null && !TextUtils.isEmpty(user.get("mobile").toString()))
    				{
    					titles.add("拨打手机：" + user.get("mobile"));
    					values.add(user.get("mobile").toString());
    				}

    				if (user.get("tel_short") != null && !TextUtils.isEmpty(user.get("tel_short").toString()))
    				{
    					titles.add("拨打小号：" + user.get("tel_short"));
    					values.add(user.get("tel_short").toString());
    				}

    				if (user.get("tel_work") != null && !TextUtils.isEmpty(user.get("tel_work").toString()))
    				{
    					titles.add("拨打办公电话：" + user.get("tel_work"));
    					values.add(user.get("tel_work").toString());
    				}
        		}
        		catch (Exception ex)
        		{
        			Utility.DebugError(ex);
        		}
        		finally
        		{
            		// Runs even after a failed request, in which case the lists are empty and
            		// nothing is added; if the dialog was already dismissed, no update is posted.
            		if (dialog != null && dialog.isShowing())
            		{
		                handler.post(new Runnable(){
							@Override
							public void run() {
								menuTitle.addAll(titles);
								menuValue.addAll(values);
								menuAdapter.notifyDataSetChanged();
							}
		                	
		                });
            		}
        		}
        	}
        }).start();

        // Returning true consumes the long press, so no ordinary item click follows.
        return true;
	}
}
