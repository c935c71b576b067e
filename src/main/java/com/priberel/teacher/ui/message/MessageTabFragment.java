/*
 * Shows the current user's message groups, read from the local greenDAO database, in a list with a
 * search box, and builds the host activity's title and "more" menu. loadData queries the groups
 * into msgList, which the adapter shows, and copies them into datas; search then filters datas
 * back into msgList in memory, so the adapter always keeps the same list object. The chat and
 * app-message callbacks reload through loadData. onActivityResult creates a temporary group chat
 * on a background thread after the user selector returns.
 */
package com.priberel.teacher.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_groupDao;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.ui.set.SetFeedbackActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageTabFragment extends BaseTabFragment
{
    private Handler handler;
    /**
     * The list the adapter holds. It is only cleared and refilled, never reassigned after the
     * adapter is built, so the adapter keeps seeing the current rows.
     */
    private List<Msg_group> msgList;
    /**
     * Unfiltered copy of the last non-empty query result. search rebuilds msgList from this list.
     */
    private List<Msg_group> datas;
    private ListView listViewMsg;
    private MessageAdapter adapter;
    private LinearLayout ll_search;//搜索的框
    private EditText editSearch;//输入搜索的内容
    private ImageView delete;//叉

    //--------------构造方法区----------
    public static MessageTabFragment newInstance(Context context)
    {
        MessageTabFragment messageTabFragment = new MessageTabFragment();
        // Holds the caller's context until onCreateView replaces it with the inflated view's
        // context.
        messageTabFragment.context = context;
        return messageTabFragment;
    }

    public MessageTabFragment()
    {
        // Read back by onSelect, which passes it to the host activity's changeTitle.
        title = "消息";
    }

    //-----------------生命周期-----------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_message, null);
        context = view.getContext();

        listViewMsg = (ListView) view.findViewById(R.id.list_message);

        ll_search = (LinearLayout) view.findViewById(R.id.ll_search);
        initSearchEdit(view);

        handler = new Handler();

        datas = new ArrayList<>();
        msgList = new ArrayList<>();
        // The adapter is still null on this call, so loadData skips notifyDataSetChanged; the
        // adapter built next wraps the msgList that has just been filled.
        loadData(null, null);

        adapter = new MessageAdapter(msgList, context);
        listViewMsg.setAdapter(adapter);
        listViewMsg.setOnItemClickListener(new MessageItemClickListener(
                adapter, this));
        listViewMsg
                .setOnItemLongClickListener(new MessageItemLongClickListener(
                        adapter, this));

        MessageHelper.badgeMsg(getApp(context));

        // Reads the current user's new task message count and updates that badge on the handler
        // after a 500 ms delay, not inline with the other two badges.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int count = getApp(context).getCurrentUser(false)
                        .getNewTaskMsgCount();
                MessageHelper.badgeRenxin(getApp(context), count);
            }
        }, 500);

        MessageHelper.badgeMore(getApp(context),
                getApp(context).getAppNewMsgCount());

        return view;
    }

    /**
     * 查询朋友圈点赞和评论的未读消息，没有时再查询朋友圈未读消息
     */
    public void showUnreadMsg(MeansApplication app) throws Exception
    {
        // Returns with no query when work circle is disabled (flag equal to 1); a null flag counts
        // as enabled.
        if (app.getCurrentUser(false).getDisable_work_circle() != null
                && app.getCurrentUser(false).getDisable_work_circle() == 1)
        {
            return;
        }

        WhereCondition where_user_id = MsgDao.Properties.User_id.eq(app
                .getCurrentUser(false).getUser_id());

        // 查询消息列表
        QueryBuilder<Msg> qb = DBHelper.getSession(
                app.getApplicationContext(), true).getMsgDao().queryBuilder();
        // Matches this user's unread (View_status 0) praise or discussion messages, newest
        // Msg_time first, capped at 20.
        WhereCondition where = qb.and(where_user_id,
                MsgDao.Properties.App_code.in("sys_workcircle_praise",
                        "sys_workcircle_discuss"),
                MsgDao.Properties.View_status.eq(0));

        List<Msg> list = new ArrayList<Msg>();
        list = qb.where(where).orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(20)
                .offset(0).list();

        // Only when no unread praise or discussion exists does it fall back to the single unread
        // "workcircle" message query.
        if (list == null || list.size() <= 0)
        {
            showWorkciclePoint(app);
        }
    }

    /**
     * 查询一条朋友圈未读消息
     *
     * @throws Exception
     */
    private void showWorkciclePoint(MeansApplication app) throws Exception
    {
        @SuppressWarnings("unused")
        Msg msg;
        WhereCondition where_user_id = MsgDao.Properties.User_id.eq(app
                .getCurrentUser(false).getUser_id());

        // 查询消息列表
        QueryBuilder<Msg> qb = DBHelper.getSession(
                app.getApplicationContext(), true).getMsgDao().queryBuilder();
        WhereCondition where = qb.and(where_user_id,
                MsgDao.Properties.Type.eq("workcircle"),
                MsgDao.Properties.View_status.eq(0));
        // With limit(1), unique() yields that one row or null when none matches.
        msg = qb.where(where).limit(1).unique();

    }

    /**
     * Both filters are optional; null or empty arguments list every group of the current user. Any
     * exception is logged and the adapter is still notified, so the list stays as it was.
     */
    public void loadData(String app_code, String record_id)
    {
        // Guards calls made before onCreateView has created the lists.
        if (msgList == null)
        {
            msgList = new ArrayList<Msg_group>();
            datas = new ArrayList<Msg_group>();
        }
        try
        {
            QueryBuilder<Msg_group> queryBuilder = DBHelper.getSession(context, false)
                    .getMsg_groupDao().queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(getApp(context)
                    .getCurrentUser(false).getUser_id());
            if (!TextUtils.isEmpty(app_code))
            {
                where = queryBuilder.and(where,
                        Msg_groupDao.Properties.App_code.eq(app_code));
            }
            if (!TextUtils.isEmpty(record_id))
            {
                where = queryBuilder.and(where,
                        Msg_groupDao.Properties.Record_id.eq(Integer.valueOf(record_id)));
            }

            // Pinned rows come first: Top_time descending, then Msg_time descending, with
            // Create_time and Sender_name ascending as tie-breakers.
            List<Msg_group> list = queryBuilder
                    .where(where)
                    .orderDesc(Msg_groupDao.Properties.Top_time,
                            Msg_groupDao.Properties.Msg_time)
                    .orderAsc(Msg_groupDao.Properties.Create_time,
                            Msg_groupDao.Properties.Sender_name).list();
            msgList.clear();
            for (Msg_group i : list)
            {
                msgList.add(i);
            }

            // The search snapshot is refreshed and the search bar shown only when rows exist and
            // the view is built. An empty result leaves datas holding the previous rows.
            if (msgList.size() > 0 && ll_search != null)
            {
                datas.clear();
                datas.addAll(msgList);
                delete.setVisibility(View.GONE);
                ll_search.setVisibility(View.VISIBLE);
            }
        } catch (Exception e)
        {
            Utility.DebugError(e);
        }
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void initSearchEdit(View view)
    {
        editSearch = (EditText) view.findViewById(R.id.et_search);
        delete = (ImageView) view.findViewById(R.id.delete);

        editSearch.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Whitespace-only text counts as empty and shows all rows. Other text is passed
                // untrimmed, so " a" looks for a leading space.
                if (editSearch.getText().toString().trim().equals(""))
                {
                    delete.setVisibility(View.GONE);
                    search(null);
                } else
                {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }
            }

        });

        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires afterTextChanged, which hides this icon and restores the
                // full list.
                editSearch.setText("");
            }
        });
    }

    /**
     * Case-sensitive substring match on name or content. For example, key "abc" keeps a group
     * named "xabcx" and drops one named "ABC". A null or empty key copies all of datas back.
     */
    private void search(String key)
    {
        msgList.clear();
        if (!TextUtils.isEmpty(key))
        {
            for (Msg_group mu : datas)
            {
                if (mu.getName().contains(key) || mu.getContent().contains(key))
                {
                    msgList.add(mu);
                }
            }
        } else
        {
            msgList.addAll(datas);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops the removed group from the search snapshot by equals and hides the search bar once
     * none are left. Setting empty text then fires the watcher, which rebuilds msgList from datas.
     */
    public void updateUi(Msg_group msg_group)
    {
        if (msg_group != null)
        {
            datas.remove(msg_group);
        }
        if (datas.size() == 0)
        {
            ll_search.setVisibility(View.GONE);
        }
        editSearch.setText("");
        delete.setVisibility(View.GONE);
    }

    @Override
    public void onSelect()
    {
        // Each entry is a map with the keys img, text and onClick, the form passed to
        // createMoreMenu.
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        Local_user local_user = getApp(context).getCurrentUser(false);
        Integer disable_taskmsg = local_user.getDisable_taskmsg();
        Integer disable_chat = local_user.getDisable_chat();
        Integer disable_msg_center = local_user.getDisable_msg_center();

        // A null task-message flag counts as enabled, like 0.
        if (disable_taskmsg == null || disable_taskmsg == 0)
        {
            // 菜单项
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", R.drawable.icon_add);
            map.put("text", "发送任信");
            map.put("onClick", new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, RenXinSendActivity.class);
                    context.startActivity(intent);
                }
            });
            data.add(map);
        }

        // Group chat needs Create_group equal to 1, with neither chat nor the message center
        // disabled. A null chat or message-center flag counts as not disabled.
        if (getApp(context).getCurrentUser(false).getCreate_group() == 1 && !Integer.valueOf(1).equals(disable_msg_center) && !Integer.valueOf(1).equals(disable_chat))
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", R.drawable.icon_add);
            map.put("text", "发起群聊");
            map.put("onClick", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Request code 1000 ties the selector's result to onActivityResult.
                    ApplicationHelper.openUserSelector(MessageTabFragment.this,
                            "发起群聊", null, null, true, false, 1000);
                }
            });
            data.add(map);
        }

        // The feedback entry is added in every case.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        map.put("text", "意见反馈");
        map.put("onClick", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtils.launchActivity(context, SetFeedbackActivity.class);
            }
        });
        data.add(map);

        ((TaskmsgActivity) context).createMoreMenu(data);

        ((TaskmsgActivity) context).changeTitle(title);
        ((TaskmsgActivity) context).changeLeftIcon(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1000 && data != null)
            {
                if (data.hasExtra("args"))
                {
                    // The current user's id is always appended to the selected ids. For example,
                    // args "5,7" with own id 3 gives "5,7,3".
                    final String finalUserIds = data.getStringExtra("args")
                            + ","
                            + getApp(context).getCurrentUser(false)
                            .getUser_id();
                    if (finalUserIds.equals(""))
                    {
                        ApplicationHelper.toastShort(getActivity(),"请添加群组成员");
                        return;
                    }

                    String[] userIdArray = finalUserIds.split(",");
                    // Requires three or more ids, the current user included. "5,7,3" passes, while
                    // "5,3", or an empty args giving ",3", has two elements and shows the toast.
                    if (userIdArray.length < 3)
                    {   ApplicationHelper.toastShort(getActivity(),"至少需要3个参与者");
                        return;
                    }

                    // The server call runs off the main thread.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // 向服务器发送创建讨论组的请求
                                MeansApplication app = getApp(context);
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("type", "temp");
                                params.put("userIdList", finalUserIds);
                                HashMap<String, Object> map = ServerHelper
                                        .RequestService("sys", "group/add",
                                                params, app);

                                // A response code of "0" means the group was created, and the
                                // response then carries groupId and groupName.
                                if (map.get("code").toString().equals("0"))
                                {
                                    // 创建成功
                                    Group group = new Group();
                                    group.setId(Integer.parseInt(map.get(
                                            "groupId").toString()));
                                    group.setName(map.get("groupName")
                                            .toString());

                                    group.setUser_id(app
                                            .getCurrentUser(false).getUser_id());
                                    group.setType("temp");
                                    String[] userIdArray = finalUserIds
                                            .split(",");
                                    int[] userIds = new int[userIdArray.length];
                                    for (int i = 0; i < userIdArray.length; i++)
                                    {
                                        // A non-numeric id throws here, and the catch below shows
                                        // the generic creation error.
                                        userIds[i] = Integer
                                                .parseInt(userIdArray[i]);
                                    }
                                    group.setUsers(userIds);

                                    // 在界面中显示群聊窗口
                                    ApplicationHelper.openChat(context, null,
                                            "temp",
                                            "" + group.getId(),
                                            group.getName(), null, null);
                                    // 插入通知消息
                                    MessageHelper.insertNoticeMessage(app, "您将"
                                                    + UserHelper.getUserNamesByIds(finalUserIds, context, true, true)
                                                    + "加入群聊", group.getType()
                                            , Integer.valueOf(group.getId()), group.getName(), null);

                                } else
                                {
                                    // 显示错误信息
                                    if (map.containsKey("message"))
                                    {
                                        ApplicationHelper.Alert(context, map.get("message").toString());
                                    }
                                }
                            } catch (Exception ex)
                            {
                                ApplicationHelper.Alert(context, "创建临时群出错");

                                Utility.DebugError(ex);
                            }

                        }

                    }).start();

                } else if (data.hasExtra("groupType"))
                {
                    // 选择的为现有的群组
                    String groupType = data.getStringExtra("groupType");
                    String groupId = data.getStringExtra("groupId");
                    String groupName = data.getStringExtra("groupName");
                    ApplicationHelper.openChat(context, null, groupType, groupId
                            , groupName, null, null);
                }
            }
        }
    }

    /**
     * This and the following chat and file callbacks re-query every group without filters. That
     * refreshes datas, but an active search filter is replaced by the full list while the search
     * text remains.
     */
    public void onChat(String param)
    {
        loadData(null, null);
    }

    public void onChatMsgView(String param)
    {
        loadData(null, null);
    }

    public void onAppmsg()
    {
        loadData(null, null);
    }

    public void onGroupChange(String param)
    {
        loadData(null, null);
    }

    public void onSendChatMsgSuccess(String param)
    {
        loadData(null, null);
    }

    public void onSendChatMsgFail(final String param)
    {
        loadData(null, null);
    }

    public void onChatFileStart(final String param)
    {
        loadData(null, null);
    }

    public void onChatFileFinish(final String param)
    {
        loadData(null, null);
    }

    public void onChatFileFail(final String param)
    {
        loadData(null, null);
    }

    /**
     * Only redraws the existing rows, with no database query.
     */
    public void onHeaderChange(final String param)
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackKey(int keyCode)
    {
        ((TaskmsgActivity) context).onBackKey();
    }


}
