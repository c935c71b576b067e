/*
 * Handles taps on rows of a RenxinAdapter list. When adapter.getShow() is true, a tap only flips
 * the row's check flag and redraws the list. Otherwise the tap opens a detail screen for a result.
 * It then marks the matching unread group as viewed by cancelling its notification, updating msg
 * rows, saving the group and sending a local broadcast. A receive_status of 1 is finally changed
 * to 2 after a short delay.
 */
package com.priberel.teacher.ui.renxin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.List;

public class RenxinItemClickListener implements AdapterView.OnItemClickListener{
	private Context context;
	private RenxinAdapter adapter;
	/**
	 * Kept by reference, not copied, so rows the owner adds or removes later are seen by the
	 * lookup below.
	 */
	private List<Msg_group> unReadLists;
	private Handler handler;
	public RenxinItemClickListener(Context context,
			RenxinAdapter adapter, List<Msg_group> unReadLists) {
		this.context = context;
		this.adapter = adapter;
		this.unReadLists = unReadLists;
		// A Handler built with no Looper binds to the constructing thread's looper, so building
		// this listener on the UI thread makes every posted Runnable run there.
		this.handler = new Handler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast expects the adapter to hold RenXinElement items; any other item type throws
		// ClassCastException.
		final RenXinElement element = (RenXinElement) adapter.getItem(position);

		if (adapter.getShow()) {
			// The toggle is posted as a later message instead of run inside the click dispatch.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					element.setCheck(!element.isCheck());
					adapter.notifyDataSetChanged();
				}
			});
			
		} else {
			Intent intent;
			
			// A template_id of 0 marks a plain message; any other value opens the template detail
			// screen.
			if(element.getTemplate_id()==0){
				intent = new Intent(context, RenXinDetailActivity.class);
			}
			else{
				intent = new Intent(context, RenXinTemplateDetailActivity.class);
			}
			
			intent.putExtra("msgId", element.getId());
			intent.putExtra("title", element.getTitle());
			// The context must be an Activity for this cast; the caller's onActivityResult
			// receives request code 1002.
			CommonUtils.launchActivityForResult((Activity) context, intent,
					1002);
			// The detail screen is already launched, so a failure while marking the message read
			// is only printed and never stops navigation.
			try {
				MeansApplication app = Utility.GetApplication(view.getContext());
				Msg_group msgGroup =null;
				for(Msg_group mg:unReadLists){
					// Compares int values, because == on two Integer objects compares references
					// and fails for equal ids outside the boxed cache, e.g. 1000 and 1000.
					if(mg.getRecord_id().intValue()==element.getId().intValue()){
						msgGroup = mg;
						break;
					}
				}
				if (msgGroup != null) {
					App application = app.appMap.get(msgGroup.getApp_code());
					MessageHelper
							.cancelNotification(
									view.getContext(),
									MessageHelper.NotificationTag_APPBASE
											+ application.getApp_code(),
									application.getId());
					// For user 7 and app code abc this builds " user_id=7 and app_code='abc'";
					// sqlEscapeString adds the quotes and escapes the code.
					String where = " user_id="
							+ app.getCurrentUser(false).getUser_id()
							+ " and app_code="
							+ DatabaseUtils.sqlEscapeString(application.getApp_code());
					// Group apps mark every message of the app as viewed; other apps narrow the
					// update to this record_id.
					if (!application.isMsgGroup()) {
						if (msgGroup.getRecord_id() != null) {
							where += " and record_id=" + msgGroup.getRecord_id();
						}
					}
					DBHelper.executeSql(app.getApplicationContext(),
							"update msg set view_status = 1 where " + where, null);
					MessageHelper.saveMsgGroup("app_msg", application.getApp_code(),
							application.isMsgGroup(), msgGroup.getRecord_id(), null,
							null, msgGroup.getName(), null, app);
					// Tells listeners on the "com.priberel.teacher.chatMsgView" action that
					// "taskmsg" view state changed.
					BroadcastHelper.getInstance().sendNativeBroadcast(
							app.getApplicationContext(),
							"com.priberel.teacher.chatMsgView", "taskmsg");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (element.getReceive_status() == 1) {
				// After 300 ms a status of 1 becomes 2 and the row is redrawn.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						element.setReceive_status(2);
						adapter.notifyDataSetChanged();
					}
				}, 300);

			}
		}
	}

}
