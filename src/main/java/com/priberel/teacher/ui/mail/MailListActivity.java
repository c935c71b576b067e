/*
 * Shows one IMAP mail folder as a paged list with the newest mail first, and lets the user search
 * it, pull to reload, push to load older pages, and mark, delete or move the mails they select.
 * Each network action runs on a new thread that connects with the stored account and posts its
 * results back through handler to the main thread. There the visible list elements and the full
 * backup datas are updated together. A long press switches the adapter into selection mode, swaps
 * the toolbar button for a cancel entry and shows the bottom action bar, and onCancel undoes all
 * of this. Paging state (toPage, pageCount) is shared by loadData, the pull and push listeners and
 * the scroll listener, while the compose and detail screens report back through onActivityResult.
 */
package com.priberel.teacher.ui.mail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.renxin.RenXinFolderElement;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;

/*
 *  邮件列表界面
 */
public class MailListActivity extends BaseActivity {
    /**
     * The adapter renders this list directly, and search replaces its contents with a filtered
     * subset of datas, so list positions and item clicks index this list, not datas.
     */
    private List<MailElement> elements;//邮件集合
    /**
     * Grows page by page alongside elements; any removal from elements has to be mirrored here,
     * otherwise clearing the search copies removed mails back into the visible list.
     */
    private List<MailElement> datas;//备份最初数据，用于查找过滤
    private ImageView headerImageView;
    private TextView headerTextView;
    private ProgressBar headerProgressBar;
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;
    private ListView listView;
    private ListView listSearch;
    private MailListAdapter adapter;
    private Handler handler;
    private ProgressDialog pd;
    /**
     * USERNAME and PASSWORD are filled once in onCreate from the stored mail account and reused by
     * every loadData and onMailMethod connection.
     */
    private String USERNAME;//邮箱登陆账号
    private String PASSWORD;//邮箱登陆密码
    /**
     * HOST and PORT are overwritten from EmailServiceEnity at the start of each worker thread, in
     * both loadData and onMailMethod.
     */
    private String HOST;//邮箱的服务器地址
    private String PORT;//邮箱的协议端口
    private int pageSize = 15;//每页展示的邮件个数
    /**
     * Counts the pages already fetched: loadData derives the next message range from it and then
     * increments it, and a pull refresh or a successful compose result resets it to 0 before a
     * clearing load.
     */
    private int toPage = 0;//邮件分页显示的运算基数
    /**
     * Number of pageSize pages in the folder at the last load, rounded up, so 31 messages give 3.
     * Load more and the scroll listener only act while this exceeds toPage.
     */
    private int pageCount = 0;//总的页数
    /**
     * start and end are the 1-based, inclusive IMAP message numbers of the page fetched last.
     */
    private int start = 1;//当前邮件数的开始位置
    private int end = 1;//当前邮件数的结束位置
    private EditText editSearch;
    private TextView notice;
    private TextView titleView;
    /**
     * Comes from the "type" intent extra; it is also the server folder name whenever
     * EmailServiceEnity maps it to an empty name, and it is compared with the literal folder names
     * 草稿箱 and 已删除.
     */
    private String type;//文件夹名称(收件箱,已发送...)
    /**
     * Rebuilt on every loadData from the base folders plus the server's top-level folder list;
     * onMoveClick offers these names as move destinations.
     */
    private List<RenXinFolderElement> folderLists;//文件夹
    private PopupWindow popMoreMenu;
    private LinearLayout ll_bottom;
    private ImageView iv_sel;//全选
    private ImageView iv_del;//删除
    private ImageView iv_move;//移动
    private ImageView iv_read;//标记已读
    /**
     * Tracks the select-all toggle so that a second tap on iv_sel unchecks every visible mail
     * again.
     */
    private boolean isSelectAll = false;//全选
    private Button bt_text;
    private SuperSwipeRefreshLayout swipe_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_list_activity);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        listView = (ListView) findViewById(R.id.listview);
        listSearch = (ListView) findViewById(R.id.listview);
        notice = (TextView) findViewById(R.id.notice);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        iv_del = (ImageView) findViewById(R.id.iv_del);
        iv_read = (ImageView) findViewById(R.id.iv_read);
        iv_sel = (ImageView) findViewById(R.id.iv_sel);
        iv_move = (ImageView) findViewById(R.id.iv_move);
        titleView = (TextView) findViewById(R.id.txt_title);
        // The extra must be present, because type is dereferenced at once. The title shows only
        // what follows the first slash, so a type of "INBOX/Work" shows "Work".
        type = getIntent().getStringExtra("type");
        titleView.setText(type.contains("/") ? type.substring(type.indexOf("/")+1,type.length()) : type);
        // Created on the main thread, so every runnable posted from the worker threads runs on the
        // UI thread and may touch views and the adapter.
        handler = new Handler();
        elements = new ArrayList<>();
        datas = new ArrayList<>();
        folderLists = new ArrayList<>();
        // The adapter holds the elements list itself, so changing that list and then calling
        // notifyDataSetChanged is how every change reaches the screen.
        adapter = new MailListAdapter(this, elements);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position refers to elements, which may be a search-filtered subset of datas.
                final MailElement element = elements.get(position);
                // In normal mode the detail screen opens with request 1002 and gets the position
                // back, and onActivityResult uses that position to update or remove the same row.
                if (adapter.getShow() == false) {
                    Intent intent = new Intent(MailListActivity.this, MailDetailActivity.class);
                    intent.putExtra("data", element);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1002);
                } else {
                    // In selection mode a tap only flips the row's checked flag and redraws.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            element.setChecked(!element.isChecked());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        });
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each long press resets the select-all toggle and its icon before entering
                // selection mode; the checked flags already on the rows are left as they are.
                isSelectAll = false;
                iv_sel.setImageResource(R.drawable.icon_mail_nosel);
                adapter.setShow(true);
                adapter.notifyDataSetChanged();
                // In the drafts folder only select-all and delete stay available, because the move
                // and mark-read buttons are hidden there.
                if (type.equals("草稿箱")) {
                    iv_move.setVisibility(View.GONE);
                    iv_read.setVisibility(View.GONE);
                } else {
                    iv_move.setVisibility(View.VISIBLE);
                    iv_read.setVisibility(View.VISIBLE);
                }
                ll_bottom.setVisibility(View.VISIBLE);
                // Replaces the compose button in the toolbar with a single "取消" text entry that
                // calls onCancel.
                changeMenu();
                return true;
            }
        });
        // onSelect sets the toolbar button, and onSwipeRefresh builds the header and footer views
        // whose fields the pull and push callbacks write into.
        onSelect();
        initSearchEdit();
        onSwipeRefresh();
        // The stored account is keyed by the current user id plus "_mail"; both worker methods
        // read the credentials from USERNAME and PASSWORD.
        MailBean data = MailUtil.getData(this, app.getCurrentUser(false).getUser_id() + "_mail");
        USERNAME = data.getCurrent_account();
        PASSWORD = data.getCurrent_password();
        // The first load appends page zero to the empty lists, so no clear is needed.
        loadData(false);//加载邮件的操作代码
    }

    /**
     * Fetches the next older page of the current folder on a new thread and appends it, or
     * replaces both lists when isClear is true. Callers that clear also reset toPage to 0 first,
     * so the fetched page starts again from the newest mail.
     */
    private void loadData(final boolean isClear) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is kept in pd so that the finally block can dismiss it once
                // the thread ends, whether it succeeded or not.
                pd = UIHelper.showLoadingDialog(MailListActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every call opens its own connection and closes it in finally, so no session
                // survives between loads.
                final EmailServiceEnity emailServiceEnity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                HOST = emailServiceEnity.getHOST();
                PORT = emailServiceEnity.getPORT();
                Session session = emailServiceEnity.getSession();
                try {
                    // store and folder are the fields shared with onMailMethod, and the finally
                    // block closes whatever those fields reference when it runs.
                    store = (IMAPStore) session.getStore("imap");
                    store.connect(HOST, USERNAME, PASSWORD);
                    // A mapped server name is preferred; an empty mapping falls back to the
                    // displayed type string.
                    String folderName = emailServiceEnity.getMailFolderName(type);
                    if (TextUtils.isEmpty(folderName)) {
                        folderName = type;
                    }
                    Utility.DebugMsg("------->" + folderName);
                    folder = (IMAPFolder) store.getFolder(folderName);
                    // Opened read-only, because listing changes no flags; it is closed with false
                    // below, so nothing is expunged.
                    folder.open(Folder.READ_ONLY);
                    Folder[] fs = store.getDefaultFolder().list();
                    // The folder list is refreshed on every load, so onMoveClick always offers the
                    // folders known at the latest load.
                    folderLists.clear();
                    folderLists.addAll(emailServiceEnity.getBaseFolders());
                    folderLists.addAll(emailServiceEnity.getFolders(fs));
                    // The total is read again on each load, so page boundaries are relative to the
                    // message count at that moment.
                    final int total = folder.getMessageCount();
                    // Rounds up, so a partial last page still counts: 30 messages give 2 pages and
                    // 31 give 3.
                    if (total % pageSize == 0) {
                        pageCount = total / pageSize;
                    } else {
                        pageCount = total / pageSize + 1;
                    }
                    // With toPage 0 the page ends at the newest message; otherwise it ends toPage
                    // full pages below the current total.
                    if (toPage == 0) {
                        end = total;
                    } else {
                        end = total - toPage * pageSize;
                    }
                    // With total 40: toPage 0 fetches 26..40, toPage 1 fetches 11..25, and toPage
                    // 2 gives end 10 and start -4, clamped to 1, so 1..10. pageCount is 3, and
                    // once toPage reaches 3 load more stops.
                    start = end - pageSize + 1;
                    if (start < 1) {
                        start = 1;
                    }
                    final Message[] messages = folder.getMessages(start, end);
                    // Advanced right after the range is fetched, so the next call targets the
                    // following older page.
                    toPage++;
                    final List<MailElement> lists = new ArrayList<>();
                    //以下代码是邮件数据进行适配转化存储到集合及显示列表UI的设置
                    for (Message msg : messages) {
                        MailElement element = new MailElement();
                        element.setMsgnum(msg.getMessageNumber());
                        // The IMAP SEEN flag is what the list shows as read or unread.
                        if (msg.getFlags().contains(Flags.Flag.SEEN)) {
                            element.setRead(true);// 设置已读标志
                        } else {
                            element.setRead(false);
                        }
                        // The UID is kept because onMailMethod reopens the folder and finds
                        // messages by UID, which stays stable while message numbers shift after an
                        // expunge.
                        element.setUid(folder.getUID(msg));
                        String subject = MailUtil.getSubject(msg.getSubject());
                        element.setSubject(subject);
                        String from = MailUtil.getFrom(msg, false);
                        element.setFrom(from);
                        String to = MailUtil.getMailAddress(msg, "TO");
                        element.setTo(to);
                        String cc = MailUtil.getMailAddress(msg, "CC");
                        element.setCc(cc);
                        Date sentdata = msg.getSentDate();
                        element.setSentdata(sentdata);
                        element.setType(type);
                        // A failure while inspecting attachments is only logged, and the mail is
                        // still listed with its attachment flag unset.
                        try {
                            element.setHaveAttach(MailUtil.isContainAttach(msg));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lists.add(element);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getMessages returns the range in ascending message-number order;
                            // reversing it puts the newest first, and the older pages fetched
                            // later are appended below.
                            Collections.reverse(lists);//采用倒序逆向的方式
                            // The clear happens on the UI thread just before the new page is
                            // added, so the old list stays visible during the network wait.
                            if (isClear) {
                                elements.clear();
                                datas.clear();
                            }
                            elements.addAll(lists);//软件打开显示最新的邮件，加载更早的邮件向后加载
                            datas.addAll(lists);
                            adapter.notifyDataSetChanged();//记得写上更换后的通知更新代码啊
                            System.out.println("接收完毕！");
                            // The notice view shows only when no mail is listed.
                            if (elements.size() > 0) {
                                notice.setVisibility(View.GONE);
                            } else {
                                notice.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                    // Only these two message texts produce a toast; every other failure is only
                    // logged, and the list keeps its previous contents.
                    if (e.getMessage() != null && e.getMessage().contains("Failed to load IMAP envelope")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "数据加载失败,请重新刷新加载", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (e.getMessage() != null && e.getMessage().contains("Host is unresolved")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posted in finally, so the dialog closes on every path, including the
                    // NoSuchProviderException and generic exception paths.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MailListActivity.this);
                        }
                    });
                    try {
                        // close(false) leaves any DELETED-flagged messages in place; only
                        // onMailMethod closes with expunge.
                        if (folder != null && folder.isOpen()) {
                            folder.close(false);
                        }
                        if (store != null && store.isConnected()) {
                            store.close();
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
    private void initSearchEdit() {
        editSearch = (EditText) findViewById(R.id.et_search);
        final ImageView delete = (ImageView) findViewById(R.id.delete);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or whitespace-only input restores the full list and hides the clear icon;
                // any other input is passed untrimmed as the filter.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search(null);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides this icon and restores
                // the full list.
                editSearch.setText("");//已经监听了变化则不需要再次监听
            }
        });
    }

    /**
     * Rebuilds elements from datas: null or empty text copies everything, and any other text keeps
     * mails whose sender or subject contains it as a case-sensitive substring. Every loaded mail
     * must have a non-null from and subject for the filter to run.
     */
    private void search(String text) {
        if (TextUtils.isEmpty(text)) {
            elements.clear();
            elements.addAll(datas);
        } else {
            elements.clear();
            for (MailElement element : datas) {
                if (element.getFrom().contains(text) || element.getSubject().contains(text)) {
                    elements.add(element);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * btn_more reaches the popup here only after createMoreMenu has built one for two or more
     * entries; with a single entry its own listener replaces this route.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        }else if (view.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * 正常的显示列表的初始化listview选项设置
     */
    private void onSelect() {
        // Builds the one-entry normal menu: an icon button that opens the compose screen with
        // request 1001, whose OK result reloads the folder from page zero.
        ArrayList<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        map.put("text", "");
        map.put("onClick", new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MailListActivity.this, MailSendActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        menus.add(map);
        createMoreMenu(menus);
    }

    /**
     * 改变界面的列表选项为取消选项
     */
    private void changeMenu() {
        // A text-only entry, so createMoreMenu shows the word 取消 on the toolbar button instead of
        // an icon.
        ArrayList<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        map = new HashMap<String, Object>();
        map.put("text", "取消");
        map.put("onClick", new OnClickListener() {
            public void onClick(View view) {
                onCancel();
            }
        });
        menus.add(map);
        createMoreMenu(menus);
    }

    /**
     * Everything is posted through handler, so onMailMethod's worker thread can call this after an
     * action finishes.
     */
    private void onCancel() {
        handler.post(new Runnable() {
            public void run() {
                adapter.setShow(false);
                adapter.notifyDataSetChanged();
                ll_bottom.setVisibility(View.GONE);
                if (elements.size() > 0) {
                    notice.setVisibility(View.GONE);
                } else {
                    notice.setVisibility(View.VISIBLE);
                }
                onSelect();//取消选择的状态下要回复到原来的显示状态
                for (MailElement element : elements) {
                    if (element.isChecked()) {
                        element.setChecked(false);//重置取消所有选择模式下的选择状态为不选则
                    }
                }
            }
        });
    }

    /**
     * Goes through goBack, so leaving by the back key also reports RESULT_OK.
     */
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        // The result is set before finish so that the starting activity receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Dispatches the bottom-bar buttons by view id.
     */
    public void onMethodClick(View v) {
        if (v.getId() == R.id.iv_read) {//标记成已读或未读
            onSignClick();
        } else if (v.getId() == R.id.iv_del) {//删除所选的邮件
            onDelClick();
        } else if (v.getId() == R.id.iv_move) {//移动选择的邮件
            onMoveClick();
        } else if (v.getId() == R.id.iv_sel) {//全选
            onAllClick();
        }
    }
    /**
     * Toggles isSelectAll and applies it to every mail in elements, so under an active search only
     * the visible, filtered mails change.
     */
    private void onAllClick() {
        if (isSelectAll) {
            isSelectAll = false;
            iv_sel.setImageResource(R.drawable.icon_mail_nosel);
            for (MailElement element : elements) {
                element.setChecked(false);
            }
        } else {
            isSelectAll = true;
            iv_sel.setImageResource(R.drawable.icon_mail_sel);
            for (MailElement element : elements) {
                element.setChecked(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Offers one option based on the selection: if any checked mail is unread the choice is
     * "标为已读", otherwise "标为未读". A selection of one read and one unread mail therefore offers mark
     * as read.
     */
    public void onSignClick() {
        boolean isRead=false;
        for (MailElement msg : elements){
            if (msg.isChecked() && !msg.isRead()){
                isRead=true;
                break;
            }
        }
        final String[] items;
        if (isRead) {
            items = new String[]{"标为已读"};
        } else {
            items = new String[]{"标为未读"};
        }
        DialogHelper helper = new DialogHelper(this);
        helper.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                // The choice is resolved by comparing labels, not positions, since each list holds
                // a single item.
                if (items[position].equals("标为未读")) {
                    onMethod("标记", "标为未读");
                } else {
                    onMethod("标记", "标为已读");
                }
            }
        });
    }

    public void onDelClick() {
        // Deletion goes through onMethod, which confirms it first when the current folder is 已删除.
        onMethod("删除", null);
    }

    /**
     * The local datas list of folder names shadows the field of the same name. The current folder,
     * 已删除 and 草稿箱 are excluded as destinations.
     */
    public void onMoveClick() {
        try {
            List<String> datas = new ArrayList<>();
            for (RenXinFolderElement folderElement : folderLists) {
                if (!type.equals(folderElement.getName()) && !folderElement.getName().equals("已删除") && !folderElement.getName().equals("草稿箱")) {
                    datas.add(folderElement.getName());
                }
            }
            String[] items = new String[datas.size()];
            int i = 0;
            for (String item : datas) {
                // Only the label is shortened to the part after the first slash; datas keeps the
                // full folder name that is passed on to the move.
                if (item.contains("/")) {
                    item = item.substring(item.indexOf("/")+1, item.length());
                }
                items[i++] = item;
            }
            DialogHelper helper = new DialogHelper(this);
            helper.showDialogWithImgList(items, new DialogHelper.OnChoiceDialogListener() {
                @Override
                public void onClick(int position) {
                    // items and datas were filled in the same order, so the chosen position picks
                    // the matching full folder name.
                    onMethod("移动", datas.get(position));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type parameter is the mark choice or the destination folder, and it shadows the field;
     * the current folder is read as this.type. Checked mails are collected here first, and an
     * empty selection only shows a toast.
     */
    private void onMethod(final String method, final String type) {
        final List<MailElement> lists = new ArrayList<>();//记录选择的邮件
        for (MailElement element : elements) {
            if (element.isChecked()) {
                lists.add(element);
            }
        }
        if (lists.size() < 1) {
            Toast.makeText(this, "请选择邮件", Toast.LENGTH_SHORT).show();
            return;
        }
        // Deleting inside 已删除 is permanent, so it waits for confirmation; every other action
        // starts at once.
        if (method.equals("删除")&&this.type.equals("已删除")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper dialog = new DialogHelper(MailListActivity.this,"删除后邮件将无法恢复，您确定要删除吗?");
                    dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                        @Override
                        public void onClick() {
                            onMailMethod(method, type, lists);
                        }
                    });
                }
            });
        } else {
            onMailMethod(method, type, lists);
        }

    }
    /**
     * Removes the same element objects from both lists on the UI thread, so a later cleared search
     * cannot bring them back.
     */
    private void removeMessages(final List<MailElement> lists) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                elements.removeAll(lists);
                datas.removeAll(lists);
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * These fields are shared by the loadData and onMailMethod worker threads, each of which
     * assigns them and then closes them in its finally block.
     */
    IMAPStore store = null;
    IMAPFolder folder = null;

    /**
     * Applies method to the selected mails on a new connection with the current folder opened
     * read-write. Removals are posted through removeMessages, and onCancel leaves selection mode
     * at the end, so a failure keeps the selection for another try.
     */
    private void onMailMethod(final String method, final String type, final List<MailElement> lists) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(MailListActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final EmailServiceEnity emailServiceEnity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                HOST = emailServiceEnity.getHOST();
                PORT = emailServiceEnity.getPORT();
                Session session = emailServiceEnity.getSession();
                try {
                    store = (IMAPStore) session.getStore("imap");
                    store.connect(HOST, USERNAME, PASSWORD);
                    // The source folder is resolved the same way as in loadData, with a fallback
                    // to the displayed type.
                    String folderName = emailServiceEnity.getMailFolderName(MailListActivity.this.type);
                    folderName=TextUtils.isEmpty(folderName)?MailListActivity.this.type: folderName;
                    folder = (IMAPFolder) store.getFolder(folderName);
                    folder.open(Folder.READ_WRITE);//修改权限，允许修改邮件的标志及删除邮件实体，以写的权限
                    if (method.equals("标记")) {
                        // Read flags on the elements change on this thread, and the list redraws
                        // when onCancel's posted notifyDataSetChanged runs.
                        for (MailElement element : lists) {
                            if (element.isChecked()) {
                                // Looked up by the UID stored at load time, so the right message
                                // is hit even if message numbers have shifted.
                                Message msg = folder.getMessageByUID(element.getUid());
                                if (type.equals("标为未读")) {
                                    element.setRead(false);
                                    msg.setFlag(Flags.Flag.SEEN, false);
                                } else {
                                    element.setRead(true);
                                    msg.setFlag(Flags.Flag.SEEN, true);
                                }
                            }
                        }
                    }else if (method.equals("删除")) {
                        // In the deleted folder mails are only flagged DELETED, and the
                        // close(true) in finally then expunges them for good.
                        if (MailListActivity.this.type.equals("已删除")) {
                            for (MailElement element : lists) {
                                Message msg = folder.getMessageByUID(element.getUid());
                                msg.setFlag(Flags.Flag.DELETED, true);
                            }
                        } else {
                            //收件箱到删除箱保存邮件源
                            List<Message> trash1 = new ArrayList<Message>();
                            Message[] m1 = new Message[lists.size()];
                            int i = 0;
                            for (MailElement element : lists) {
                                Message msg = folder.getMessageByUID(element.getUid());
                                m1[i++] = msg;
                                trash1.add(msg);
                            }
                            // Elsewhere a delete copies the mails into the folder named by
                            // EmailServiceEnity.getName(USERNAME), then flags the originals, so
                            // the expunge on close leaves only the copies.
                            Folder destFolder = store.getFolder(EmailServiceEnity.getName(USERNAME));
                            folder.copyMessages(m1, destFolder);
                            // copyMessages needs no open destination; it is closed with expunge
                            // only if it ended up open.
                            if (destFolder != null && destFolder.isOpen()) {
                                destFolder.close(true);
                            }
                            for (Message msg : trash1) {
                                msg.setFlag(Flags.Flag.DELETED, true);
                            }
                        }
                        // The removed messages are taken out of elements and datas on the UI
                        // thread.
                        removeMessages(lists);
                    } else if (method.equals("移动")) {
                        // A move uses the same copy-then-flag pattern, with the destination name
                        // resolved like the source and falling back to the raw folder name.
                        List<Message> trash1 = new ArrayList<Message>();
                        Message[] m1 = new Message[lists.size()];
                        int i = 0;
                        for (MailElement element : lists) {
                            Message msg = folder.getMessageByUID(element.getUid());
                            m1[i++] = msg;
                            trash1.add(msg);
                        }

                        String reFolderName = emailServiceEnity.getMailFolderName(type);
                        reFolderName=TextUtils.isEmpty(reFolderName)?type:reFolderName;
                        Folder destFolder = store.getFolder(reFolderName);
                        folder.copyMessages(m1, destFolder);
                        if (destFolder != null && destFolder.isOpen()) {
                            destFolder.close(true);
                        }
                        for (Message msg : trash1) {
                            msg.setFlag(Flags.Flag.DELETED, true);
                        }
                        removeMessages(lists);
                    }
                    // Reached only when the action succeeded; removeMessages was posted earlier,
                    // so the rows are gone before onCancel resets checked flags and redraws.
                    onCancel();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null && e.getMessage().contains("Failed to load IMAP envelope")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "数据加载失败,请重新刷新加载", Toast.LENGTH_LONG).show();
                            }
                        });
                    }  else if (e.getMessage() != null && e.getMessage().contains("Host is unresolved")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MailListActivity.this);
                        }
                    });
                    try {
                        if (folder != null && folder.isOpen()) {
                            // close(true) expunges every message flagged DELETED above, which
                            // completes deletes and moves on the server.
                            folder.close(true);
                        }
                        if (store != null && store.isConnected()) {
                            store.close();
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }

    /**
     * Wires pull to refresh, push to load more and the scroll gate that decides when the swipe
     * layout may react.
     */
    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // The arrow flips and the label changes once the pull passes the release
                // threshold.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }

            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // Clearing the search first fires the watcher, which restores elements from datas
                // before the reload replaces both lists.
                if (!TextUtils.isEmpty(editSearch.getText().toString())) {
                    editSearch.setText("");
                }
                if (adapter.getShow()) {
                    onCancel();
                }
                // Resetting toPage before a clearing load makes the fetch start again at the
                // newest page.
                toPage = 0;
                loadData(true);
                // loadData returns at once because its work runs on a thread; its own loading
                // dialog covers the wait, so the pull indicator is stopped here.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }
        });
        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // Older mail is fetched only while pages remain; the search and selection mode are
                // reset first so the appended page lands in the full list.
                if (pageCount > toPage) {
                    if (!TextUtils.isEmpty(editSearch.getText().toString())) {
                        editSearch.setText("");
                    }
                    if (adapter.getShow()) {
                        onCancel();
                    }
                    loadData(false);
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean enable) {
                // Same threshold feedback as the header, with the arrow rotated the other way.
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstChild = view.getChildAt(firstVisibleItem);
                // At the very top, pull to refresh is always allowed; further down the layout
                // stays enabled only while older pages remain, so push to load works, and is
                // disabled once everything is loaded.
                if (firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    if (pageCount > toPage) {
                        swipe_refresh.setEnabled(true);
                    } else {
                        swipe_refresh.setEnabled(false);
                    }
                }
            }
        });
    }
    private View createFooterView() {
        //加载listview最底部的布局
        View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) view.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) view.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");

        return view;
    }

    private View createHeaderView() {
        // Assigns the header fields that the pull callbacks update, so it must run before the
        // first pull.
        View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        headerTextView = (TextView) view.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) view.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results act: 1001 means a mail was sent, so the folder reloads from page zero.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                toPage = 0;
                loadData(true);//加载邮件的操作代码
            } else if (requestCode == 1002) {
                // The position is the one the detail screen got from onItemClick, so elements must
                // not have changed in the meantime.
                int pos = data.getIntExtra("position", 0);
                if (data.hasExtra("isDele")) {
                    // elements.remove returns the removed element, which is then removed from
                    // datas as well, keeping both lists consistent.
                    datas.remove(elements.remove(pos));
                } else {
                    // Otherwise the detail screen reports the read state under "seen", defaulting
                    // to unread.
                    boolean isRead = data.getBooleanExtra("seen", false);
                    elements.get(pos).setRead(isRead);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void createMoreMenu(final List<Map<String, Object>> menus) {
        // Configures the single toolbar button from menus: no entries leaves it hidden, one entry
        // puts that entry's icon or text and click handler directly on the button, and more
        // entries build a popup list that btn_more shows.
        final Button button = (Button) findViewById(R.id.btn_more);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {//更多的按钮动作
                onToolButtonClick(button);//这个button才是按钮
            }
        });
        //默认设置
        button.setText("");
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // The button starts hidden and is shown again only in the one-entry and multi-entry
        // branches.
        button.setVisibility(View.INVISIBLE);
        if (menus.size() == 0) {
            return;
        } else if (menus.size() == 1) {
            // The cast requires a HashMap entry, which is what onSelect and changeMenu build.
            HashMap<String, Object> map = (HashMap<String, Object>) menus.get(0);
            Integer img = (Integer) map.get("img");
            if (img == null) {
                // Text-only entries clear the drawables, and spaces are stripped from the label.
                button.setText(map.get("text").toString().replaceAll(" ", ""));
                button.setCompoundDrawables(null, null, null, null);
            } else {
                button.setText("");
                Drawable icon = getResources().getDrawable(img);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                button.setCompoundDrawables(null, null, icon, null);
            }
            // The entry's own listener replaces the default one set above, so the popup path is
            // bypassed.
            button.setOnClickListener((View.OnClickListener) map.get("onClick"));
            button.setVisibility(View.VISIBLE);
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            View view = layoutInflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) view.findViewById(R.id.list_moremenu);
            SimpleAdapter simpleAdapter = new SimpleAdapter(this, menus,
                    R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{
                    R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(simpleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Map<String, Object> map = menus.get(position);
                    ((View.OnClickListener) map.get("onClick")).onClick(view);
                    if (MailListActivity.this != null && !MailListActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            popMoreMenu = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable together with a background drawable let a touch
            // outside the popup dismiss it.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);//用于响应弹出菜单框外部的点击事件
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            button.setVisibility(View.VISIBLE);
        }
    }
}
