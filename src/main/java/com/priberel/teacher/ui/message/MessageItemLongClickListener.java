/*
 * Handles a long press on a message-group row by showing a two-choice dialog. Delete removes the
 * conversation's msg rows for the current user, then the group row, then the adapter item, and
 * updates the UI and badge. The toggle choice flips top_time between now and null, saves it and
 * reloads the list. The press is always reported as handled.
 */
package com.priberel.teacher.ui.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;

public class MessageItemLongClickListener implements
		AdapterView.OnItemLongClickListener {
	private MessageAdapter adapter;
	private MessageTabFragment fragment;

	public MessageItemLongClickListener(MessageAdapter adapter, MessageTabFragment fragment) {
		super();
		this.adapter = adapter;
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		final Context c = view.getContext();
		// Kept final so the dialog callback, which runs later, can reach the same group and
		// position.
		final Msg_group msg = (Msg_group) adapter.getItem(position);// 得到对应的类

		try {

			// The label follows the current state: a null top_time offers pinning, anything else
			// offers unpinning.
			String topString = msg.getTop_time()==null?"置顶":"取消置顶";
			String[] list = new String[]{
					"删除消息",
					topString
					};
			new DialogHelper(c).showDialogList(list, new DialogHelper.OnChoiceDialogListener() {
				@Override
				public void onClick(int which) {
					// Choice indexes follow the order of the list above: 0 deletes, 1 toggles
					// pinning.
					switch (which) {
						case 0:
							// 删除聊天记录
							try {
								DaoSession daoSession = DBHelper.getSession(c, true);
								QueryBuilder<Msg> qbMsg = daoSession.getMsgDao().queryBuilder();
								// Every delete is limited to the current user's rows.
								WhereCondition condition = MsgDao.Properties.User_id.eq(Utility.GetApplication(c).getCurrentUser(false).getUser_id());
								// App messages are matched only by type and app code, so deleting
								// one app group clears all of that app's messages.
								if (msg.getType().equals("app_msg")) {
									condition = qbMsg.and(condition, MsgDao.Properties.Type.eq(msg.getType()), MsgDao.Properties.App_code.eq(msg.getApp_code()));
								} else {
									// 如果是普通消息的话，需要根据group_type,group_id或者receiver_id信息来判定
									condition = qbMsg.and(condition, MsgDao.Properties.Type.notEq("app_msg"));

									// With no group type the conversation is one-to-one, matched
									// by the other party as sender or receiver among ungrouped
									// rows; otherwise both group type and group id must match.
									if (TextUtils.isEmpty(msg.getGroup_type())) {
										// 一对一对话方式(也可以是其他群消息过来)
										condition = qbMsg.and(condition, qbMsg.or(MsgDao.Properties.Receiver_id.eq(msg.getOther_id()), MsgDao.Properties.Sender_id.eq(msg.getOther_id())), MsgDao.Properties.Group_type.isNull());
									} else {
										// 群聊方式
										condition = qbMsg.and(condition, MsgDao.Properties.Group_type.eq(msg.getGroup_type()), MsgDao.Properties.Group_id.eq(msg.getGroup_id()));
									}
								}

								// 从数据库中删除消息及消息组对象
								qbMsg.where(condition).buildDelete().executeDeleteWithoutDetachingEntities();
								// The msg rows are removed by a bulk SQL delete before the group
								// entity itself.
								daoSession.getMsg_groupDao().delete(msg);

								// 从AdapterView中去除该组消息
								adapter.remove(position);
								fragment.updateUi(msg);

								// Recomputes the badge count after the deleted messages are gone.
								MessageHelper.badgeMsg(Utility.GetApplication(c));
							} catch (Exception e) {
								Utility.DebugError(e);
							}
							break;
						case 1: {
							//置顶操作
							try {
								DaoSession daoSession = DBHelper.getSession(c, true);
								msg.setTop_time(msg.getTop_time() == null ? new Date() : null);
								daoSession.getMsg_groupDao().update(msg);
								// The data is reloaded before the UI update so the new pin state
								// shows in the list.
								fragment.loadData(null, null);
								fragment.updateUi(null);
							} catch (Exception e) {
								Utility.DebugError(e);
							}
						}
						break;
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}


		// Returning true consumes the long press, so no normal item click follows it.
		return true;
	}
}
