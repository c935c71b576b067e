/*
 * Handles taps on search result rows: in selection mode it toggles the tapped element's check
 * flag, otherwise it opens the message and marks its unread records as viewed. Opening uses
 * RenXinDetailActivity for template id 0 and a web page for other templates. It then looks up the
 * element's entry in the shared unread list to clear its notification, database rows and group
 * state.
 */
package com.priberel.teacher.ui.renxin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.List;

public class RenXinSearchItemClickListener implements AdapterView.OnItemClickListener {

	private Context context;
	private Handler handler;
	private List<Msg_group> unReadLists;
	private RenXinSearchAdapter adapter;

	public RenXinSearchItemClickListener(Context context,
			RenXinSearchAdapter adapter, List<Msg_group> unReadLists) {
		this.context = context;
		this.adapter = adapter;
		this.unReadLists = unReadLists;
		// Created on the constructing thread, so posted runnables run on that thread's looper.
		handler = new Handler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			final long id) {
		final RenXinElement element = (RenXinElement) adapter.getItem(position);
		if (adapter.getShow()) {
			// Posting defers the toggle until after the click callback returns;
			// notifyDataSetChanged then redraws the check marks.
			handler.post(new Runnable() {
				public void run() {
					element.setCheck(!element.isCheck());
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			try {
				if (element.getTemplate_id().intValue() == 0) {
					Intent intent = new Intent(context,
							RenXinDetailActivity.class);
					intent.putExtra("msgId", element.getId());
					intent.putExtra("title", element.getTitle());
					// Started for result with request code 1002 so the calling activity can react
					// when the detail screen closes.
					CommonUtils
							.launchActivityForResult((Activity) context,
									intent,
									1002);
				} else {
					// The placeholder is replaced with the element id, so id 15 gives
					// "...detail.html?id=15".
					String url = "/sys/taskmsg/mobile/detail.html?id={appDataId}";
					url = url.replace("{appDataId}", "" + element.getId());

					ApplicationHelper.openBlankWindow(view.getContext(), url,
							"返回", element.getTitle(), true);
				}

				MeansApplication app = Utility.GetApplication(view
						.getContext());

				// Only the first unread group whose record id equals the element id is handled;
				// its app is looked up by app code in the application's app map.
				for (Msg_group lptm : unReadLists) {
					if (lptm.getRecord_id().intValue() == element.getId()
							.intValue()) {
						App temp_app = app.appMap.get(lptm.getApp_code());

						MessageHelper
								.cancelNotification(view.getContext(),
										MessageHelper.NotificationTag_APPBASE
												+ temp_app.getApp_code(),
										temp_app.getId());
						// Message-group apps mark every message of that app and user as viewed;
						// other apps narrow the update to the one record id.
						String where = " user_id="
								+ app.getCurrentUser(false).getUser_id()
								+ " and app_code='" + temp_app.getApp_code()
								+ "'";
						if (!temp_app.isMsgGroup()
								&& lptm.getRecord_id() != null) {
							where += " and record_id=" + lptm.getRecord_id();
						}

						DBHelper
								.executeSql(
										app.getApplicationContext(),
										"update msg set view_status = 1 where "
												+ where, null);
						MessageHelper.saveMsgGroup("app_msg",
								temp_app.getApp_code(), temp_app.isMsgGroup(),
								lptm.getRecord_id(), null, null,
								lptm.getName(), null, app);
						BroadcastHelper.getInstance().sendNativeBroadcast(
								app.getApplicationContext(),
								"com.priberel.teacher.chatMsgView",
								"taskmsg");
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Sits outside the try so it runs even if opening or marking failed; after 300 ms
			// receive status 1 becomes 2, which the search adapter shows in blue rather than red
			// for send status 0.
			if (element.getReceive_status() == 1) {
				handler.postDelayed(new Runnable() {
					public void run() {
						element.setReceive_status(2);
						adapter.notifyDataSetChanged();
					}
				}, 300);
			}
		}
	}
}
