/*
 * Turns a tap on a message-group row into navigation. Chat-type groups open a chat, and app groups
 * open a list screen, a share screen, a task view, or a web window built from the app's URL
 * template. Some app branches then call clearNotice, which cancels the app's notification, marks
 * matching msg rows as viewed, re-saves the group and sends a native broadcast. After every tap,
 * even one that throws, a fragment refresh is queued 1.5 seconds later so the unread counts can
 * catch up.
 */
package com.priberel.teacher.ui.message;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.ui.contact.FriendApplyListActivity;
import com.priberel.teacher.ui.contact.RoleApplyListActivity;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.ui.netdisc.MyShareActivity;
import com.priberel.teacher.ui.notice.NoticeListActivity;
import com.priberel.teacher.ui.task.TaskListActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

public class MessageItemClickListener implements AdapterView.OnItemClickListener {
	private MessageAdapter adapter;
	private MessageTabFragment fragment;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the listener.
	 */
	private Handler handler;

	public MessageItemClickListener(MessageAdapter adapter, MessageTabFragment fragment) {
		this.adapter = adapter;
		this.fragment = fragment;
		handler = new Handler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The whole dispatch below sits in one try, so any exception skips the rest of the
		// navigation but not the delayed refresh.
		final Msg_group msg = (Msg_group) adapter.getItem(position);
		try {
			MeansApplication app = Utility.GetApplication(view.getContext());
			// Both plain chat messages and file messages open the same chat screen.
			if (msg.getType().equals("im_msg")
					|| msg.getType().equals("im_file")) {
				// Ids are passed as strings, and a null id stays null instead of becoming the text
				// "null".
				String groupId = msg.getGroup_id() == null ? null : msg
						.getGroup_id().toString();
				String record_id = msg.getRecord_id() == null ? null : msg
						.getRecord_id().toString();
				String other_id = msg.getOther_id() != null ? msg
						.getOther_id().toString() : null;
				ApplicationHelper.openChat(view.getContext(), other_id,
                        msg.getGroup_type(), groupId, msg.getName(),
						msg.getApp_code(), record_id);
			} else if (msg.getType().equals("app_msg")) {

				if(msg.getApp_code().equals("task")){
					CommonUtils.launchActivity(view.getContext(), TaskListActivity.class);
				}else if(msg.getApp_code().equals("notice")){
					CommonUtils.launchActivity(view.getContext(), NoticeListActivity.class);
				}else if(msg.getApp_code().equals("sys_friend")){
					//好友请求
					CommonUtils.launchActivity(view.getContext(), FriendApplyListActivity.class);
				}else if(msg.getApp_code().equals("sys_applyRole")){
					//关联请求
					CommonUtils.launchActivity(view.getContext(), RoleApplyListActivity.class);
				}else if(msg.getApp_code().equals("netdisk.share")){
                    //资源任务的资源共享接收
                    Intent intent = new Intent(view.getContext(),MyShareActivity.class);

                    //type是页面要显示的主标题：**的共享
                    intent.putExtra("type", UserHelper.getUserNameById(msg.getSender_id(),view.getContext(),"")+"的共享");
                    // The share screen gets the sender as creator, plus the data type and record
                    // id, so it can show that one share.
                    intent.putExtra("create_uid",msg.getSender_id());
                    intent.putExtra("curType",msg.getApp_data_type());
                    intent.putExtra("dataId",msg.getRecord_id());
                    view.getContext().startActivity(intent);
                }else if(msg.getApp_code().equals("taskmsg")){
                    // A positive template id opens the template view; a null, zero or negative id
                    // falls through to openRenXin.
                    if(msg.getTemplateId()!=null&&msg.getTemplateId()>0){
                        //模板任务,打开模板信息
                        ApplicationHelper.openTemplate(view.getContext(),msg.getRecord_id(),msg.getName());
                    }else{
                        //默认模板任务，打开任信
                        ApplicationHelper.openRenXin(view.getContext(),msg.getRecord_id(),msg.getName(),false);
                    }
                    // 任务消息被查看过之后，设置所有的任务消息清零
                    if (msg.getUnread_count() != null && msg.getUnread_count() > 0) {
                        // Marking as read only runs when the group shows unread messages.
                        clearNotice(view,app,msg);
                    }
                }else {
					
					// Any other app code is resolved through the application's app map; an unknown
					// code opens nothing, though the refresh still runs.
					App msgApp = app.appMap.get(msg.getApp_code());
					if (msgApp != null) {
						String url = msgApp.getUrl();

						// The detail URL replaces the base URL only for apps that are not message
						// groups and only when it is non-empty.
						if (!msgApp.isMsgGroup() && !TextUtils.isEmpty(msgApp.getDetailUrl())) {
							url = msgApp.getDetailUrl();
						}

						// Placeholders are filled in, or blanked when missing. For example,
						// "?id={appDataId}&t={appDataType}" with record 42 and no data type
						// becomes "?id=42&t=".
						if (msg.getRecord_id() != null) {
							url = url.replace("{appDataId}", msg.getRecord_id() + "");
						} else {
							url = url.replace("{appDataId}", "");
						}

						if (!TextUtils.isEmpty(msg.getApp_data_type())) {
							url = url.replace("{appDataType}", msg
									.getApp_data_type());
						} else {
							url = url.replace("{appDataType}", "");
						}
						ApplicationHelper.openBlankWindow(view.getContext(),
								url, "返回", msgApp.getApp_name(), true);

						//清空该消息组的未读消息
						clearNotice(view, app, msg);

					}
				}

			}
		} catch (Exception e) {
			// Failures are only printed, with no message to the user.
			e.printStackTrace();
		}

		// 更新未读数目
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Passing null asks the fragment for a plain refresh, which by now can reflect
				// rows marked viewed by clearNotice.
				fragment.updateUi(null);
			}
		}, 1500);

	}

    /**
     * 消息查看事件的处理
     * @param view
     * @param meanApp
     * @param msg_group
     */
    public void clearNotice(View view,MeansApplication meanApp,Msg_group msg_group){
        // The group's app code must be present in appMap, since the result is used right away.
        App msgApp =  meanApp.appMap.get(msg_group.getApp_code());
        //清楚通知用的是程序的Id。
        MessageHelper.cancelNotification(view.getContext(),MessageHelper.NotificationTag_APPBASE + msgApp.getApp_code(), msgApp.getId());

        // Filters to the current user and app. Non-group apps with a record id narrow further,
        // e.g. user 7, record 42 gives "user_id=7 and app_code='…' and record_id=42"; group apps
        // mark every message of the app.
        String where = " user_id=" + meanApp.getCurrentUser(false).getUser_id() + " and app_code='" + msgApp.getApp_code() + "'";
        if (!msgApp.isMsgGroup() && msg_group.getRecord_id() != null) {
            where += " and record_id=" + msg_group.getRecord_id();
        }
        // Setting view_status to 1 marks these rows as viewed.
        DBHelper.executeSql(meanApp.getApplicationContext(), "update msg set view_status = 1 where " + where, null);

        // Runs after the update, so the group is re-saved against rows that are already marked
        // viewed.
        MessageHelper.saveMsgGroup("app_msg", msgApp.getApp_code(),
                msgApp.isMsgGroup(), msg_group.getRecord_id(),
                msg_group.getApp_data_type(), null, null, msg_group
                        .getName(), null, meanApp);

        BroadcastHelper.getInstance();
        // Announces with an empty payload that messages were viewed, so listeners of this action
        // can refresh.
        BroadcastHelper.sendNativeBroadcast(meanApp.getApplicationContext(),"com.priberel.teacher.chatMsgView",
                "");
    }
}
