/*
 * On a long press of a "user" row, shows a dialog titled with the row's text that lists actions
 * for that person. The list holds a chat entry when the current user's disable_chat flag is 0,
 * followed by call entries. The dialog appears at once, while a background thread asks the "sys"
 * service "user/get" for the mobile, short and work numbers. The Handler posts those results back
 * so the labels and the numbers grow together on the UI thread. Picking an entry opens chat or the
 * dialer and then closes the dialog.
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

public class SearchItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private SearchAdapter searchAdapter;
	
	/**
	 * A Handler created with no arguments binds to the looper of the thread that builds the
	 * listener; the worker thread posts its list updates through it.
	 */
	private Handler handler;

	public SearchItemLongClickListener(SearchAdapter searchAdapter)
	{
		this.searchAdapter = searchAdapter;
        this.handler = new Handler();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		 final Context context = view.getContext();
		 final Element element = (Element)searchAdapter.getItem(position);
		 
		 if(element.getType().equals("user"))
		 {
		    	LinearLayout layout = new LinearLayout(context);
		    	layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		    	ListView listView = new ListView(context);
		    	
		    	// typeItems holds the dialog labels and numbers holds the matching dial strings.
		    	// When the chat entry is present it sits at index 0, so entry i dials numbers[i -
		    	// 1]. Example: chat plus mobile and work gives [chat, mobile, work] and [mobile,
		    	// work], and tapping index 2 dials numbers.get(1), the work number.
		    	final List<String> typeItems = new ArrayList<String>();
		    	final ArrayList<String> numbers = new ArrayList<String>();
		    	
		    	if(Utility.GetApplication(context).getCurrentUser(false).getDisable_chat().intValue() == 0)
		    		typeItems.add("发起聊天");
		    	
		    	// The ArrayAdapter wraps typeItems itself, so the later addAll plus
		    	// notifyDataSetChanged updates the visible list.
		    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,  R.layout.listitem_simple, R.id.tv_text,typeItems);
		    	listView.setAdapter(adapter);

		    	layout.addView(listView);
		    	
		    	// show() returns the dialog, so the item listener can dismiss it and the worker
		    	// can check isShowing.
		    	final AlertDialog dialog = new AlertDialog.Builder(context)
	    		.setView(layout)
	    		.setTitle(element.getContentText())
	    		.show();
		    			    	
		    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    		public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		    			// The flag is read again at tap time to get the same index offset the list
		    			// was built with.
		    			if(Utility.GetApplication(context).getCurrentUser(false).getDisable_chat().intValue() == 0)
		    			{
					    	if(which == 0)
					    	{
					    		// The element id is passed as a string; the remaining arguments
					    		// are left null.
					    		ApplicationHelper.openChat(context, "" + element.getId(), null, null, null, null, null);
					    	}
					    	else
					    	{
				    			Intent phoneIntent =new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(which - 1)));
			    		        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    				context.startActivity(phoneIntent);
					    	}
		    			}
		    			else
		    			{
				    		Intent phoneIntent =new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(which)));
			    	        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    			context.startActivity(phoneIntent);
		    			}
		    	    	dialog.dismiss();
		    		}});
		    	
		    	 // RequestService returns the response map directly and blocks until it does, so
		    	 // the request runs off the UI thread.
		    	 Thread thread = new Thread(new Runnable() {
		    		public void run() {
		    			final List<String> newItems = new ArrayList<String>();
		    			final List<String> newNumbers = new ArrayList<String>();
		    			try
		    			{
			   	    		HashMap<String,Object>  parms = new HashMap<String,Object>();
			   	    		parms.put("userId", element.getId());
			   	    		HashMap<String,Object> hr = ServerHelper.RequestService("sys", "user/get", parms, Utility.GetApplication(context));
			   	    		
			   	    		HashMap<String,Object> user = (HashMap<String,Object>)hr.get("user");
			   	    		
			   	    		// Numbers are added only when code is "0". Each of mobile, tel_short
			   	    		// and tel_work is added, in that order, only when present and
			   	    		// non-empty, and always as a label and number pair, so both lists stay
			   	    		// index-aligned.
			   	    		if (hr.get("code").toString().equals("0"))
			   	    		{
			   	    			if(user.get("mobile") != null && !TextUtils.isEmpty(user.get("mobile").toString()))
			   	    			{
			   	    				newItems.add("拨打手机：" + user.get("mobile"));
			   	    				newNumbers.add(user.get("mobile").toString());
			   	    			}
			   	    			if(user.get("tel_short") != null && !TextUtils.isEmpty(user.get("tel_short").toString()))
			   	    			{
			   	    				newItems.add("拨打小号：" + user.get("tel_short"));
			   	    				newNumbers.add(user.get("tel_short").toString());
			   	    			}
			   	    			if(user.get("tel_work") != null && !TextUtils.isEmpty(user.get("tel_work").toString()))
			   	    			{
			   	    				newItems.add("拨打办公电话：" + user.get("tel_work"));
			   	    				newNumbers.add(user.get("tel_work").toString());
			   	    			}
			   	    		}
		    			}
		    			catch(Exception ex)
		    			{
		    				// Any failure is logged, and the finally block still posts whatever
		    				// pairs were gathered, which may be none.
		    				Utility.DebugError(ex);
		    			}
		        		finally
		        		{
		        			// Results are merged only while the dialog is still showing. The merge
		        			// is posted to the handler so that typeItems, numbers and the adapter
		        			// change on the UI thread.
		        			if(dialog != null && dialog.isShowing())
		        				handler.post(new Runnable(){public void run() { typeItems.addAll(newItems); numbers.addAll(newNumbers); adapter.notifyDataSetChanged();}});
		        		}
		    		}
		    	  });
		    	 
		    	 thread.start();
		 }
		 
		 // Returning true consumes the long press, so no normal item click follows it.
		 return true;
	}
}
