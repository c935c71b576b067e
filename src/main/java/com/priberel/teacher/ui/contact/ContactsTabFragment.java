/*
 * Builds the contacts tab, which has three parts: an internal organisation tree filtered by the
 * current user's viewing permissions, a search over those people and over external contacts, and
 * an expandable list of external-contact groups. initData reads the organisation map held by the
 * application and derives canLookDeps and canLookUsers from the user's look flags. addDep then
 * fills elementsData with the visible departments and people, while elements holds only the rows
 * on screen. Typing in the search box rebuilds searchElements and outSearchData using the same
 * permission rules. External groups and people are cached in the application's outGroups and
 * outUsers lists and are fetched or changed on background threads through the contacts service,
 * with results applied through handler. Child activities started with request codes 1001, 1002 and
 * 1003 refresh the matching data in onActivityResult.
 */
package com.priberel.teacher.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.bean.CommonResult;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.mail.MailContactsActivity;
import com.priberel.teacher.ui.widget.MeansListView;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The tab keeps its own copies of the organisation maps and permission lists, so every change to
 * the application's org data must go through onOrgStructChange to rebuild them.
 */
public class ContactsTabFragment extends BaseTabFragment {
    private MeansListView treeView;
    private TreeViewAdapter treeViewAdapter;
    /**
     * Rows currently shown in the tree: root departments, plus the children that the expansion
     * pass in initData inserts directly after each expanded department.
     */
    private ArrayList<Element> elements;
    /**
     * Flat list of every visible department and person built by addDep; the tree adapter takes
     * child rows from it by parent id when a department is expanded.
     */
    private ArrayList<Element> elementsData;
    /**
     * Department map keyed by id string; each value is a map with parent_id, name, subDeps and
     * users entries.
     */
    private HashMap<String, Object> deps;
    /**
     * User map keyed by id string; each value holds name, sex, head_id, deps and optional left,
     * right, bottom, cc and fc entries.
     */
    private HashMap<String, Object> users;
    /**
     * Ids excluded from both the tree and the search; they are compared by toString, so numeric
     * and string ids match.
     */
    private Object[] hiddenUsers;
    private HashMap<String, Object> friends;
    private ArrayList<Element> searchElements;
    private OutSearchAdapter outSearchAdapter;
    /**
     * External people whose name or email contains the search text; it drives the ll_outSearch
     * section.
     */
    private ArrayList<OutGroupElement> outSearchData;

    private SearchAdapter searchAdapter;
    private ScrollView lineSearch;
    private ScrollView scrollView;
    /**
     * Last text passed to search, replayed when request 1002 returns so the results reflect the
     * updated contacts.
     */
    private String currentSearch;
    /**
     * Department ids the current user may see, gathered in initData from the bureau,
     * own-department and subordinate flags; duplicates are possible and harmless because the list
     * is only scanned.
     */
    private ArrayList canLookDeps;
    /**
     * User ids visible regardless of department, filled only from the leader list.
     */
    private ArrayList canLookUsers;
    private MeansListView listview_outSearch;
    /**
     * Level-1 external people, kept equal to the application's outUsers cache; outClick reads it
     * to find the members of a group.
     */
    private ArrayList<OutGroupElement> outUsersData;
    /**
     * Rows of the external list: groups at level 0, with their members inserted right after a
     * group while it is expanded; index 0 is the fixed friends group with id 0.
     */
    private ArrayList<OutGroupElement> outGroupElements;
    private OutGroupAdapter outGroupAdapter;
    private MeansListView listview_out;
    private LinearLayout ll_outSearch;
    /**
     * Progress dialog assigned inside a posted runnable, so it stays null until that runnable has
     * run.
     */
    private ProgressDialog pd;

    /**
     * Sets context before any view exists; onCreateView replaces it with the inflated view's
     * context.
     */
    public static ContactsTabFragment newInstance(Context context){
        ContactsTabFragment f = new ContactsTabFragment();
        f.context = context;
        return f;
    }

    /**
     * The title is passed to the host activity by onSelect.
     */
    public ContactsTabFragment() {
        title = "通讯录";
    }

    /**
     * Created in onCreateView on the main thread, so every runnable posted to it runs on the UI
     * thread, including those posted from the worker threads below.
     */
    private Handler handler;
    /**
     * Ids of departments that were expanded before the last rebuild; initData uses it to reopen
     * them.
     */
    private ArrayList<Integer> expands;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewForm = inflater.inflate(R.layout.fragment_contact, null);
        // Later code (getApp, dialogs, toasts) uses this context, so it must be set before
        // initData runs.
        context = viewForm.getContext();

        //data
        elements = new ArrayList<Element>();
        elementsData = new ArrayList<Element>();
        searchElements = new ArrayList<Element>();
        expands = new ArrayList<Integer>();
        handler = new Handler();
        outSearchData = new ArrayList<OutGroupElement>();
        outUsersData = new ArrayList<OutGroupElement>();
        outGroupElements = new ArrayList<OutGroupElement>();

        // The friends group with id 0 is seeded so the external list has a row before the server
        // list arrives; the list response re-adds it at the front.
        outGroupElements.add(new OutGroupElement(0,"我的好友",0));

        // initData runs before the adapters exist, so no notify call is needed here; a failure is
        // logged and leaves whatever the tree had gathered so far.
        try {
            initData();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // view
        ll_outSearch = (LinearLayout) viewForm.findViewById(R.id.ll_outSearch); // 检索区域
        treeView = (MeansListView)viewForm.findViewById(R.id.treeview);
        // The adapter shares the elements and elementsData lists, so any change to them has to be
        // followed by notifyDataSetChanged.
        treeViewAdapter = new TreeViewAdapter(elements,elementsData,inflater);
        TreeViewItemClickListener listener = new TreeViewItemClickListener(treeViewAdapter);
        treeView.setAdapter(treeViewAdapter);
        treeView.setOnItemClickListener(listener);
        treeView.setOnItemLongClickListener(new TreeViewItemLongClickListener(treeViewAdapter));

        //searchListView
        searchAdapter = new SearchAdapter(searchElements,inflater);
        MeansListView listSearch = (MeansListView) viewForm.findViewById(R.id.listSearch);
        listSearch.setAdapter(searchAdapter);
        listSearch.setOnItemClickListener(new SearchItemClickListener(searchAdapter));
        listSearch.setOnItemLongClickListener(new SearchItemLongClickListener(searchAdapter));

        //外部联系人检索
        outSearchAdapter = new OutSearchAdapter(context, outSearchData);
        listview_outSearch = (MeansListView) viewForm.findViewById(R.id.listview_outSearch);
        listview_outSearch.setAdapter(outSearchAdapter);
        // Only level-1 rows (people) open the detail screen; group rows in the search list ignore
        // clicks, and result 1003 reloads the external lists.
        listview_outSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OutGroupElement out = outSearchData.get(position);
                if (out.getLevel() == 1) {
                    Intent intent = new Intent(context, OutContractsDetailActivity.class);
                    intent.putExtra("data", out);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1003);
                }
            }
        });

        //外部联系人
        listview_out = (MeansListView) viewForm.findViewById(R.id.listview_out);
        outGroupAdapter = new OutGroupAdapter(context,outGroupElements);
        listview_out.setAdapter(outGroupAdapter);
        listview_out.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OutGroupElement out = outGroupElements.get(position);//点击的item对象
                try {
                    outClick(out,position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Position 0 is the fixed friends group, so a long press there is consumed without showing
        // the edit/delete menu; returning true stops a normal click from also firing.
        listview_out.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(position!=0){
                    outGroupItemLongClikListener(position);
                }
                return true;
            }
        });

        scrollView = (ScrollView) viewForm.findViewById(R.id.scrollView);
        lineSearch=(ScrollView) viewForm.findViewById(R.id.line_search);

        LinearLayout line_groupChat=(LinearLayout) viewForm.findViewById(R.id.line_groupChat);
        // Comparing through Integer.valueOf(1).equals treats a null disable_chat as chat allowed,
        // so the group-chat row stays visible.
        if(Integer.valueOf(1).equals(getApp(context).getCurrentUser(false).getDisable_chat())) {
            line_groupChat.setVisibility(View.GONE);
        }

        initSearchEdit(viewForm);

        // Cached groups are reused when the application already has them; otherwise the list is
        // fetched asynchronously and the adapter is updated when the response is posted back.
        if (getApp(context).outGroups.size() < 1) {
            Utility.DebugMsg("获取外部联系人分组");
            onOutGroupService("列表", null, null, null);
        }
        else {
            outGroupElements.clear();
            outGroupElements.addAll(getApp(context).outGroups);
            outGroupAdapter.notifyDataSetChanged();
        }
        // External people have no visible rows until a group is expanded, so here they are only
        // loaded into outUsersData for expansion and search.
        if (getApp(context).outUsers.size() < 1) {
            Utility.DebugMsg("获取当前用户的所有外部联系人");
            onContactsPersonService("人员列表", null, 0, null);
        }
        else {
            outUsersData.clear();
            outUsersData.addAll(getApp(context).outUsers);
        }

        return viewForm;
	}

    private void initSearchEdit(View viewForm) {
        final EditText editSearch = (EditText) viewForm.findViewById(R.id.et_search);
        final ImageView delete = (ImageView) viewForm.findViewById(R.id.delete);
        Drawable drawable = getResources().getDrawable(android.R.drawable.ic_search_category_default);
        // Shrinks the search icon to half its minimum size before placing it left of the text; for
        // example, a 48×48 minimum gives bounds of 24×24.
        drawable.setBounds(0,0, drawable.getMinimumWidth()-(drawable.getMinimumWidth()/2),drawable.getMinimumHeight()-(drawable.getMinimumHeight()/2));
        editSearch.setCompoundDrawables(drawable, null, null, null);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty: search(null) clears both result lists and
                // the tree view is shown again.
                if (editSearch.getText().toString().trim().equals("")) {
                    try {
                        search(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    lineSearch.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.GONE);
                } else {
                    // Non-empty text hides the tree and shows the results pane before searching,
                    // so results appear in place as the user types.
                    scrollView.setVisibility(View.GONE);
                    lineSearch.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);

                    try {
                        search(editSearch.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which restores the tree and hides this
                // button.
                currentSearch= "";
                editSearch.setText("");
            }
        });
    }

    @Override
    public void onSelect() {

        // 加好友的菜单
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        if (getApp(context).getCurrentUser(false).getAllow_add_friend()!=null&&getApp(context).getCurrentUser(false).getAllow_add_friend() == 1) {
            Map<String, Object >st=new HashMap<String,Object>();
            st.put("img",R.drawable.icon_add);
            st.put("text", "添加好友");
            st.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.launchActivity(ContactsTabFragment.this,FindUserActivity.class);
                }
            });

            list.add(st);
        }

        Map<String, Object >s=new HashMap<String,Object>();
        s.put("text", "刷新");
        s.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts three independent background requests, which may complete in any order;
                // each one posts its own UI update.
                syncOrgInfo();
                onOutGroupService("列表", null, null, null);
                onContactsPersonService("人员列表", null, 0, null);
            }
        });
        list.add(s);

        s = new HashMap<String,Object>();
        s.put("text", "添加联系人");
        s.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,MailContactsActivity.class);
                startActivityForResult(intent, 1003);
            }
        });
        list.add(s);

        ((TaskmsgActivity)context).createMoreMenu(list);

        ((TaskmsgActivity)context).changeTitle(title);

        // Restoring from the cached groups drops any member rows inserted by an earlier expansion,
        // and clearing each expanded flag keeps the groups consistent with the collapsed list; the
        // null check covers calls made before onCreateView.
        if (outGroupElements!=null) {
            outGroupElements.clear();
            outGroupElements.addAll(getApp(context).outGroups);
            for (OutGroupElement out : outGroupElements) {
                out.setExpanded(false);
            }
            outGroupAdapter.notifyDataSetChanged();
        }

	}

    /**
     * Shows the loading dialog and syncs the organisation structure on a new thread. A stateCode
     * of 0 rebuilds the tree, 1 shows an alert, and any other value shows a short toast with the
     * server message.
     */
    private void syncOrgInfo() {
        if (handler == null) handler = new Handler();

        showLoadingDialog();
        Utility.DebugMsg("准备同步组织结构...");

        new Thread(new Runnable() {
            // Held as a field of the runnable so that the posted alert can read the message after
            // run has assigned it.
            CommonResult result = null;
            @Override
            public void run() {
                try {
                    result = ServerHelper.syncOrgInfo(getApp(context), context, true);
                    if (result.stateCode == 0) {
                        Utility.DebugMsg("刷新组织结构成功");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 通知通讯录页面刷新组织结构
                                onOrgStructChange();
                            }
                        });
                    } else if (result.stateCode == 1) {
                        Utility.DebugMsg("刷新组织结构失败");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, result.message);
                            }
                        });
                    } else {
                        ApplicationHelper.toastShort(context, result.message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The finally block posts the hide step even when the sync throws; both steps
                    // go through the same handler queue, so the dialog is created before this
                    // dismissal runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only RESULT_OK is handled. 1001 means the organisation changed, 1002 means a friend request
     * was handled and the search is rerun, and 1003 means an external contact or group changed, so
     * both external lists are reloaded from the application caches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode==1001) {
                onOrgStructChange();
            } else if (requestCode==1002) { // 好友请求
                // 刷新通讯录
                try {
                    // currentSearch may be null or empty, in which case search only clears the
                    // results.
                    search(currentSearch);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 1003) {
                // The cached groups come back collapsed, and the people list is reset so that
                // expansion and search see the edits made in the child activity.
                outGroupElements.clear();
                outGroupElements.addAll(getApp(context).outGroups);
                for (OutGroupElement out : outGroupElements) {
                    out.setExpanded(false);
                }
                outGroupAdapter.notifyDataSetChanged();

                outUsersData.clear();
                outUsersData.addAll(getApp(context).outUsers);
            }
        }
    }

    /**
     * Rebuilds both result lists for the given text. Internal users go through the hidden-id check
     * and the same permission tests as addDep, except that the department test accepts a match
     * with any of the user's departments. A match is found in order through check on the element's
     * texts, then the cc field, then the fc field, and fc is consulted only when the query has two
     * or more characters. For example, "w" can match only through check or cc.
     */
    private void search(String text) throws Exception{
        // check search text, matching all
        currentSearch=text;
        searchElements.clear();

        if (!TextUtils.isEmpty(text)) {
            // The query is lowercased once here and used for every substring test below.
            String t = text.toLowerCase();
            for(String user_id : users.keySet()){
                HashMap<String, Object> user = (HashMap<String, Object>)users.get(user_id);

                if (hiddenUsers!=null) {
                    boolean bIgnore = false;
                    for(Object id : hiddenUsers) {
                        if (user_id.toString().equals(id.toString())) {
                            bIgnore = true;
                        }
                    }
                    if (bIgnore) continue;
                }
                // 查看权限
                boolean exists = false;
                // A look_all of 1 skips both permission scans and makes every user outside
                // hiddenUsers searchable.
                if (getApp(context).getCurrentUser(false).getLook_all() == 1)
                    exists = true;

                if (!exists) {
                    for (Object uid : canLookUsers) {
                        if (uid.toString().equals(user_id)) {
                            exists = true;
                            break;
                        }
                    }
                }

                if (!exists) {
                    // The user's deps array is compared with canLookDeps by toString; a match on
                    // any one department is enough.
                    Object[] deps = (Object[])user.get("deps");
                    for (Object clu : canLookDeps) {
                        for(Object dep : deps) {
                            if (clu.toString().equals(dep.toString())) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists) break;
                    }
                }

                if (!exists) continue;
                // name
                String name = user.get("name").toString();
                int html_u = Integer.parseInt(user.get("sex").toString());

                //head_id
                int head_id = Integer.parseInt(user.get("head_id").toString());
                // Results are a flat list, so each element gets level 0 and parent 0 and has no
                // children.
                Element element = new Element("user", name, 0, Integer.parseInt(user_id), 0,
                        false, false,html_u,head_id);
                if (user.containsKey("left") && user.get("left")!=null) {
                    element.setLeftInfo(user.get("left").toString());
                }
                if (user.containsKey("right") && user.get("right")!=null) {
                    element.setRightInfo(user.get("right").toString());
                    user.get("right").toString();
                }
                if (user.containsKey("bottom") && user.get("bottom")!=null) {
                    element.setBottomInfo(user.get("bottom").toString());
                }

                if (check(element, t)) {
                    searchElements.add(element);
                } else if(user.containsKey("cc") && user.get("cc").toString().indexOf(t)>-1) {
                    searchElements.add(element);
                } else if(t.length()>1 && user.containsKey("fc") && user.get("fc").toString().indexOf(t)>-1) {
                    searchElements.add(element);
                }

            }
        }

        // Internal results are shown straight away; the external section is updated through the
        // handler below.
        searchAdapter.notifyDataSetChanged();
        //search outUsers
        outSearchData.clear();
        // External people match on a substring of their name or email, using the lowercased query.
        if (!TextUtils.isEmpty(text)) {
            String t = text.toLowerCase();
            for (OutGroupElement out : outUsersData) {
                if (out.getName().contains(t) || out.getEmail().contains(t))
                    outSearchData.add(out);
            }
        }
        // The visibility of the external section follows whether anything matched, and the section
        // is hidden again when the search is cleared.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (outSearchData.size()>0)
                    ll_outSearch.setVisibility(View.VISIBLE);
                else
                    ll_outSearch.setVisibility(View.GONE);
                outSearchAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Depth-first build of the tree data. For each visible department whose parent_id equals
     * parentId, it adds a department element at the given level, then its visible users at
     * level+1, then recurses with that department as parent. For example, with dep 5 under 0 and
     * dep 7 under 5, the call ("0",0) adds 5 at level 0 and its users at level 1, and the call
     * ("5",1) then adds 7 at level 1 and its users at level 2. An invisible department is skipped
     * together with its subtree.
     */
    private void addDep(HashMap<String, Object>deps, HashMap<String, Object>users, String parentId, int level) throws Exception{
        // The whole department map is scanned on each recursive call to find the children of
        // parentId.
        for(String depId : deps.keySet()) {

            boolean exists = false;
            if (getApp(context).getCurrentUser(false).getLook_all() == 1)
                exists = true;

            if (!exists) {
                for (Object clu : canLookDeps) {
                    if (clu.toString().equals(depId)) {
                        exists = true;
                        break;
                    }
                }
            }

            if (!exists) continue;

            HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(depId);

            String pid = dep.get("parent_id").toString();
            if (!pid.equals(parentId)) continue;

            String name = dep.get("name").toString();
            dep.get("code");
            Object[] subDeps = (Object[])dep.get("subDeps");
            Object[] users0 = (Object[])dep.get("users");

            // hasChildren counts the raw subDeps and users arrays before any permission filtering,
            // so a department can show as expandable even when none of its children are visible.
            boolean hasChildren = (subDeps.length>0 || users0.length>0)? true : false;

            // The expanded state is restored from expands, which initData captured before clearing
            // the lists.
            boolean bExpanded = false;
            for (int expand : expands) {
                if (expand==Integer.parseInt(depId)) {
                    bExpanded = true;
                    break;
                }
            }
            Element tree = new Element("dep", name, level, Integer.parseInt(depId), Integer.parseInt(parentId), hasChildren, bExpanded,0,0);
            elementsData.add(tree);

            // Only top-level departments become visible rows at first; deeper rows appear when the
            // expansion pass or the adapter inserts them.
            if (parentId.equals("0"))
                elements.add(tree);

            // add users
            for(Object user_id : users0) {
                if (hiddenUsers!=null) {
                    boolean bIgnore = false;
                    for(Object id : hiddenUsers) {
                        if (user_id.toString().equals(id.toString())) {
                            bIgnore = true;
                        }
                    }
                    if (bIgnore) continue;
                }

                // 查看用户权限
                boolean userExists = false;
                if (getApp(context).getCurrentUser(false).getLook_all() == 1)
                    userExists = true;

                if (!userExists) {
                    for (Object uid : canLookUsers) {
                        if (uid.toString().equals(user_id.toString())) {
                            userExists = true;
                            break;
                        }
                    }
                }

                // Inside the tree, a user is visible through a department only when this
                // particular department is in canLookDeps, unlike search, which accepts any of the
                // user's departments.
                if (!userExists) {
                    for (Object clu : canLookDeps) {
                        //可见部门
                        String lookdepId = clu.toString();
                        if (lookdepId.equals(depId)) {
                            userExists = true;
                            break;
                        }
                    }
                }

                if (!userExists) continue;

                // Ids listed under a department but missing from the users map are skipped
                // silently.
                HashMap<String, Object> user = (HashMap<String, Object>)users.get(user_id.toString());
                if (user != null) {
                    String uname = user.get("name").toString();

                    int html_u = Integer.parseInt(user.get("sex").toString());

                    //head_id
                    int head_id = Integer.parseInt(user.get("head_id").toString());
                    // The parent id is the department id, which is how the expansion pass and the
                    // adapter find this leaf under its department.
                    Element leaf = new Element("user", uname, level+1, Integer.parseInt(user_id.toString()), Integer.parseInt(depId),
                            false, false,html_u,head_id);
                    if (user.containsKey("left") && user.get("left")!=null) {
                        leaf.setLeftInfo(user.get("left").toString());
                    }
                    if (user.containsKey("right") && user.get("right")!=null) {
                        leaf.setRightInfo(user.get("right").toString());
                    }
                    if (user.containsKey("bottom") && user.get("bottom")!=null) {
                        leaf.setBottomInfo(user.get("bottom").toString());
                    }
                    elementsData.add(leaf);
                }
            }

            // Recursion starts from each visible department after its users have been added, so
            // elementsData lists a department, then its users, then its subdepartments.
            addDep(deps, users, depId, level+1);
        }

    }
    /**
     * Rebuilds the permission lists and the tree data from the application's organisation map. The
     * order matters: the expanded ids are read from the old rows before the lists are cleared, and
     * the permission lists must be filled before addDep reads them. Exceptions from casts and
     * parseInt propagate to the caller, which logs them.
     */
    private void initData() throws Exception{
        expands.clear();
        for (Element e : elements) {
            if (e.isExpanded())
                expands.add(e.getId());
        }

        // With no context it returns after saving the expanded ids, leaving the lists untouched.
        if (context == null ) return;

        deps = (HashMap<String, Object>)getApp(context).getOrg().get("deps");
        users = (HashMap<String, Object>)getApp(context).getOrg().get("users");
        hiddenUsers = (Object[])getApp(context).getOrg().get("hiddenUsers");

        if (getApp(context).getOrg().containsKey("friends")) {
            friends = (HashMap<String, Object>)getApp(context).getOrg().get("friends");
        }

        elements.clear();
        elementsData.clear();

        // 形成本部门,本组织,下属,上司的可见部门/可见人员列表

        canLookDeps = new ArrayList();
        canLookUsers = new ArrayList();

        // The current user's own record gives their department ids; if the record or its deps
        // entry is missing, userDeps stays empty and the own-department and bureau rules add
        // nothing.
        HashMap<String, Object> curUser = (HashMap<String, Object>) users.get(getApp(context).getCurrentUser(false).getUser_id().toString());
        Object[] userDeps = new Object[0];
        if (curUser != null) {
            if (curUser.containsKey("deps"))
                userDeps = (Object[]) curUser.get("deps");
        }

        // 用列表保存当前用户所在部门
        ArrayList userDepsList = new ArrayList();
        for (Object ud : userDeps)
            userDepsList.add(ud);

        // getBureauDeps reads the deps field, so it must run after the assignment above.
        if (getApp(context).getCurrentUser(false).getLook_self_bureau() == 1) {
            // 查看本组织，逐级向上
            ArrayList lookDeps = getBureauDeps(userDeps);
            canLookDeps.addAll(lookDeps);
        }
        if (getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
            // 查看本部门
            canLookDeps.addAll(userDepsList);
        }
        // Subordinates are given as department ids and go into canLookDeps, while leaders are user
        // ids and go into canLookUsers.
        if (getApp(context).getCurrentUser(false).getLook_under() == 1) {
            // 查看下属
            int[] under = getApp(context).getCurrentUser(false).getUnder();
            ArrayList lookDeps = new ArrayList();
            for(int d : under)
                lookDeps.add(d);
            canLookDeps.addAll(lookDeps);
        }
        if (getApp(context).getCurrentUser(false).getLook_leader() == 1) {
            // 查看上级
            int[] leader = getApp(context).getCurrentUser(false).getLeader();
            ArrayList lookUsers = new ArrayList();
            for(int u : leader)
                lookUsers.add(u);
            canLookUsers.addAll(lookUsers);
        }

        // Tree building starts from departments whose parent_id is the string "0".
        addDep(deps, users, "0", 0);

        // 始终要看到部门的上一级，这样可以看下级
        if (elements.size()<userDeps.length
                && (getApp(context).getCurrentUser(false).getLook_all()==0 && getApp(context).getCurrentUser(false).getLook_self_bureau()==0 && getApp(context).getCurrentUser(false).getLook_self_dep()==1)
                ) {
            for(Object udep : userDeps) {

                HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(udep.toString());
                Object parent_id = dep.get("parent_id");

                if (!parent_id.toString().equals("0")) {
                    boolean bExists = false;
                    for(Object u : userDeps) {
                        if (u.toString().equals(parent_id.toString())) {
                            bExists = true;
                        }
                    }
                    if (!bExists) {
                        dep.get("name").toString();
                        dep.get("code");

                        Object[] subDeps = (Object[])dep.get("subDeps");
                        Object[] users0 = (Object[])dep.get("users");

                        boolean hasChildren = (subDeps.length>0 || users0.length>0)? true : false;

                        boolean bExpanded = false;
                        for (int expand : expands) {
                            if (expand==Integer.parseInt(udep.toString())) {
                                bExpanded = true;
                                break;
                            }
                        }

                        // This call adds the children of parent_id to elementsData; it adds
                        // nothing to elements because parent_id is not "0", so the root row is
                        // added separately below.
                        addDep(deps, users, parent_id.toString(), 0);

                        Element tree = new Element("dep", dep.get("name").toString(), 0,
                                Integer.parseInt(udep.toString()), 0, hasChildren, bExpanded,0,0);
                        elements.add(tree);

                    }
                }
            }

        }

        // Expansion pass: after each expanded department row, every elementsData entry whose
        // parent is that department is inserted collapsed, and the index then skips over the
        // inserted rows. For example, [A expanded, B], where A has children a1 and a2, becomes [A,
        // a1, a2, B]; i ends at 3, so the next row examined is B. Because inserted children are
        // collapsed, only the expanded state of the top rows survives a rebuild.
        int index = 0;
        while (index<elements.size()) {
            Element b = (Element)elements.get(index);

            if (b.getType().equals("dep")) {
                if (b.isExpanded()) {
                    //展开
                    int i = 1;
                    for (Element a : elementsData) {
                        if (a.getParendId() == b.getId()) {
                            a.setExpanded(false);
                            elements.add(index+i, a);
                            i++;
                        }
                    }
                    index+=i;
                } else {
                    index++;
                }
            } else {
                index++;
            }
        }
	}

    // 查看本组织
    private ArrayList getBureauDeps(Object[] deps2) throws Exception{
        //查看本组织要看自己部门——上上级的子部门+上级的另外子部门
        ArrayList lookDeps = new ArrayList();
        for(Object dep_id : deps2) {
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(dep_id.toString());
            Object parent_id = dep.get("parent_id");
            // The walk stops only on a parent_id of "0", so every ancestor on the chain must be
            // present in deps for the lookup to succeed.
            while(!parent_id.toString().equals("0")) {
                HashMap<String, Object> pp = (HashMap<String, Object>)deps.get(parent_id.toString());
                Object pid = pp.get("parent_id");
                lookDeps.add(parent_id);
                Object[] subDeps = (Object[])pp.get("subDeps");
                for(Object sub : subDeps) {
                    //加入平级的，但是不将自己的部门加入
                    if (!sub.toString().equals(dep_id.toString()))
                        lookDeps.add(sub);
                }
                parent_id = pid;
            }
        }

        return lookDeps;
    }

    /**
     * The null checks mean onCreateView has already run. It rebuilds the permission lists and the
     * tree, then reloads external people from the application cache; external groups are left as
     * they are.
     */
    public void onOrgStructChange() {
        if (elements!=null && elementsData!=null && treeViewAdapter!=null) {
            try {
                initData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            treeViewAdapter.notifyDataSetChanged();

            //重新载入外部联系人
            if(this.outUsersData!=null)
            {
                outUsersData.clear();
                outUsersData.addAll(getApp(context).outUsers);
            }
        }
    }

    /**
     * Handles clicks on two view ids: the group-chat row opens the group list, and the add button
     * opens the new-group dialog.
     */
    public void onViewClick(View v) {
        if (v.getId() == R.id.line_groupChat) {
            CommonUtils.launchActivity(this, ListGroupActivity.class);
        }
        else if (v.getId() == R.id.add_out_group) {
            createGroup("新建",null);
        }
    }

    /**
     * True when the query is a case-sensitive substring of the name, left, right or bottom text;
     * null or empty fields are skipped.
     */
    private boolean check(Element element, String s) {
        if ((!TextUtils.isEmpty(element.getContentText()) && element.getContentText().indexOf(s)>-1)
            || (!TextUtils.isEmpty(element.getLeftInfo()) && element.getLeftInfo().indexOf(s)>-1)
            || (!TextUtils.isEmpty(element.getRightInfo()) && element.getRightInfo().indexOf(s)>-1)
            || (!TextUtils.isEmpty(element.getBottomInfo()) && element.getBottomInfo().indexOf(s)>-1)
            )
        {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Posting the dialog creation lets this be called from any thread; pd is assigned only when
     * the runnable runs.
     */
    private void showLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(context, "刷新中...", true);
            }
        });
    }

    /**
     * Expects to run on the UI thread, and is reached through a posted runnable; pd is reset even
     * when dismiss throws, so a later call does not touch a stale dialog.
     */
    private void hideLoadingDialog() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pd = null;
        }
    }

    @Override
    public void onBackKey(int keyCode) {
        ((TaskmsgActivity) context).onBackKey();
    }

    // 外部联系人长按事件
    private void outGroupItemLongClikListener(final int position) {
        final OutGroupElement element =outGroupElements.get(position);
        String[] operations = new String[] { "修改", "删除" };
        new DialogHelper(context).showDialogList(operations, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int i) {
                switch (i) {
                    case 0:
                        if (element.getLevel() == 0) {
                            // The group id is passed as a string, which onOutGroupService sends as
                            // the id argument of updateGroup.
                            createGroup("修改", "" + element.getId());
                        } else {
                            // 修改联系人信息
                            Intent intent = new Intent(context, MailContactsActivity.class);
                            intent.putExtra("type", "修改");
                            intent.putExtra("update", element);
                            startActivityForResult(intent, 1003);
                        }
                        break;
                    case 1:
                        if (element.getLevel() == 0) {
                            try {
                                // A group that still has members in outUsersData is refused on the
                                // client with an alert, and no request is sent.
                                boolean exists = false;
                                for (int j = 0; j < outUsersData.size(); j++) {
                                    OutGroupElement out = (OutGroupElement) outUsersData.get(j);
                                    if (element.getId().intValue() == out.getGroup_id().intValue()) {
                                        exists =true;
                                        break;
                                    }
                                }
                                if (exists) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ApplicationHelper.Alert(context, "该组内还有人员,请先删除组内人员后才能删除该分组");
                                        }
                                    });

                                } else {
                                    // The runnable runs only after the server returns code 0, and
                                    // it runs on the UI thread through handler.
                                    onOutGroupService("删除", "" + element.getId(), null, new Runnable() {
                                        @Override
                                        public void run() {
                                            //成功后的操作

                                            try {
                                                outGroupElements.remove(position);
                                                outGroupAdapter.notifyDataSetChanged();

                                                ArrayList<OutGroupElement> tmp = getApp(context).outGroups;
                                                for (OutGroupElement out : tmp) {
                                                    if (out.getId().intValue() == element.getId().intValue()) {
                                                        // Breaking right after the removal keeps the
                                                        // for-each loop from going on over a modified list,
                                                        // which would throw ConcurrentModificationException.
                                                        tmp.remove(out);
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // 删除联系人
                            String msg = "确定要删除联系人: " + element.getName() + " 吗?";
                            new DialogHelper(context, msg).showDelDialog(new DialogHelper.OnDialogListener() {
                                @Override
                                public void onClick() {
                                    onContactsPersonService("人员删除", "" + element.getId(), position, new Runnable() {
                                        @Override
                                        public void run() {
                                            // 成功后执行的操作
                                            //修改本地数据集合
                                            try {

                                                // Removes the row, removes the person from
                                                // outUsersData by id, and then rewrites the
                                                // application cache from outUsersData so the two
                                                // stay equal.
                                                outGroupElements.remove(position);
                                                outGroupAdapter.notifyDataSetChanged();
                                                for (int j = 0; j < outUsersData.size(); j++) {
                                                    OutGroupElement out = (OutGroupElement) outUsersData.get(j);
                                                    if (out.getId().intValue() == element.getId().intValue()) {
                                                        outUsersData.remove(j);
                                                        break;
                                                    }
                                                }

                                                getApp(context).outUsers.clear();
                                                getApp(context).outUsers.addAll(outUsersData);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }});
                        }
                        break;
                }
            }
        });
    }

    // 外部联系人分组的ItemClick事件
    private void outClick(OutGroupElement out,int position) throws Exception {
        if (out.getLevel() == 0) {
            //分组，没展开时检查联系人内是否有人员，没有人时不展开，增加提示
            if (!out.isExpanded()) {
                //判断分组下是否存在联系人
                boolean exists = false;
                for (int j = 0; j < outUsersData.size(); j++) {
                    OutGroupElement outGroupElement = (OutGroupElement) outUsersData.get(j);
                    if (out.getId().intValue() == outGroupElement.getGroup_id().intValue()) {
                        exists =true;
                        break;
                    }
                }

                if (!exists) {
                    Toast.makeText(context, "该分组还没有添加成员!", Toast.LENGTH_SHORT).show();
                    return;
                }

                out.setExpanded(true);
                int i=1;
                for (OutGroupElement users : outUsersData) {
                    if(users.getGroup_id().intValue()==out.getId().intValue()) {
                        outGroupElements.add(position+i,users);
                        i++;
                    }
                }
                outGroupAdapter.notifyDataSetChanged();
            } else {
                out.setExpanded(false);//收缩
                ArrayList<OutGroupElement> tVisibleNode = new ArrayList<OutGroupElement>();
                // The scan stops at the first row whose level is not higher than the group's,
                // which is the next group, so only this group's members are removed.
                for (int k=position+1;k<outGroupElements.size();k++) {
                    if (out.getLevel() < outGroupElements.get(k).getLevel()) {
                        tVisibleNode.add(outGroupElements.get(k));
                    } else {
                        break;
                    }
                }
                outGroupElements.removeAll(tVisibleNode);
                outGroupAdapter.notifyDataSetChanged();
            }
        } else {
            Intent intent = new Intent(context,OutContractsDetailActivity.class);
            intent.putExtra("data",out);
            intent.putExtra("position", position);
            startActivityForResult(intent, 1003);
        }
    }

    //创建新建分组窗口
    private void createGroup(final String type,final String id) {
        final EditText et = new EditText(context);

        et.setBackgroundResource(R.drawable.edit_white_border);
        if (type.equals("新建"))
            et.setHint("请输入分组名称");
        else if (type.equals("修改"))
            et.setHint("请输入要修改的分组名称");

        // This local title is separate from the fragment's title field and affects only the
        // dialog.
        String title ="新建联系人分组";
        int icon= android.R.drawable.ic_input_add;
        if (type.equals("修改")) {
            title="修改联系人分组名称";
            icon=android.R.drawable.ic_dialog_info;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(20, 30, 20, 30);
        layout.addView(et, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setView(layout)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String gname = et.getText().toString();
                                if (!TextUtils.isEmpty(gname)) {
                                } else {
                                    Toast.makeText(context, "名称不能为空",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                onOutGroupService(type, id, gname, null);
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }

    //service
    // 外部联系人分组(新建，修改，删除，列表)
    private void onOutGroupService(final String type, final String id, final String name, final Runnable runnable) {
        //向服务器请求操作
        new Thread(new Runnable() {
            @Override
            public void run() { HashMap<String, Object> mapArgs = ServerHelper.createArgsMap(getApp(context), true);
                try {
                    String a = "";
                    if (type.equals("新建")) {
                        a="addGroup";
                        mapArgs.put("name", name);
                    } else if (type.equals("删除")) {
                        a="deleteGroup";
                        mapArgs.put("id", id);
                    } else if (type.equals("修改")) {
                        a="updateGroup";
                        mapArgs.put("id", id);
                        mapArgs.put("name", name);
                    } else if (type.equals("列表")) {
                        a="getListGroup";
                    }
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", a, mapArgs, getApp(context));
                    if (!resMap.get("code").toString().equals("0")) {
                        // An empty or missing server message falls back to the default text.
                        final String mmsg = resMap.containsKey("message") && !resMap.get("message").toString().equals("") ? resMap.get("message").toString() : "保存失败";
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, mmsg);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (type.equals("删除")) {
                                        Toast.makeText(context, "删除成功",
                                                Toast.LENGTH_SHORT).show();
                                        // Delete success runs the caller's runnable, which the
                                        // delete path provides to remove the row and its cache
                                        // entry.
                                        runnable.run();
                                    } else if (type.equals("新建")) {
                                        //修改本地数据集合
                                        int idd = Integer.parseInt(resMap.get("id").toString());
                                        // A new group is appended collapsed to the visible list
                                        // and, as a separate object built from the returned id, to
                                        // the application cache.
                                        outGroupElements.add(new OutGroupElement(idd,name,0));
                                        outGroupAdapter.notifyDataSetChanged();

                                        getApp(context).outGroups.add(new OutGroupElement(idd,name,0));
                                        Toast.makeText(context, "新建成功",
                                                Toast.LENGTH_SHORT).show();
                                    } else if (type.equals("修改")) {
                                        Toast.makeText(context, "修改成功",
                                                Toast.LENGTH_SHORT).show();
                                        //修改本地数据集合
                                        for (OutGroupElement out : outGroupElements) {
                                            // The edited row is found by comparing the id string
                                            // with each row id rendered as text.
                                            if (id.equals("" + out.getId())) {
                                                out.setName(name);
                                                break;
                                            }
                                        }
                                        outGroupAdapter.notifyDataSetChanged();
                                    } else if (type.equals("列表")) {
                                        // 获取外部联系人分组列表
                                        Object[] objs = (Object[]) resMap.get("rows");
                                        Gson gsong = Utility.CreateGson();
                                        ArrayList<OutGroupElement> data = gsong.fromJson(gsong.toJson(objs),
                                                new TypeToken<ArrayList<OutGroupElement>>() {
                                                }.getType());
                                        // The list is rebuilt with the friends row first, and the
                                        // cache copies it including that row, which is why
                                        // onSelect and onActivityResult can restore the list from
                                        // outGroups alone.
                                        outGroupElements.clear();
                                        outGroupElements.add(new OutGroupElement(0,"我的好友",0));
                                        outGroupElements.addAll(data);
                                        outGroupAdapter.notifyDataSetChanged();

                                        getApp(context).outGroups.clear();
                                        getApp(context).outGroups.addAll(outGroupElements);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (type.equals("删除")) {
                                Toast.makeText(context, "删除失败："+e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            } else if (type.equals("新建")) {
                                Toast.makeText(context, "新建失败："+e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            } else if (type.equals("修改")) {
                                Toast.makeText(context, "修改失败："+e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        }).start();
    }

    // 外部联系人(人员列表,删除)
    private void onContactsPersonService(final String type,final String id,final int position,final Runnable runnable) {
        //向服务器请求操作
        new Thread(new Runnable() {
            @Override
            public void run() { HashMap<String, Object> mapArgs = ServerHelper.createArgsMap(getApp(context), true);
                try {
                    String a = "";
                    if (type.equals("人员列表")) {
                        a="getList";
                        if (!TextUtils.isEmpty(id))
                            mapArgs.put("group_id", id);
                    } else if (type.equals("人员删除")) {
                        a="delete";
                        mapArgs.put("id", id);
                    }

                    final HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", a, mapArgs, getApp(context));
                    if (!resMap.get("code").toString().equals("0")) {
                        final String mmsg = resMap.containsKey("message") && !resMap.get("message").toString().equals("") ? resMap.get("message").toString() : "保存失败";
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context, mmsg);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (type.equals("人员删除")) {
                                        Toast.makeText(context, "删除成功",
                                                Toast.LENGTH_SHORT).show();
                                        runnable.run();
                                    } else if (type.equals("人员列表")) {

                                        Object[] objs = (Object[]) resMap.get("rows");
                                        Gson gsong = Utility.CreateGson();
                                        ArrayList<OutGroupElement> data = gsong.fromJson(gsong.toJson(objs),
                                                new TypeToken<ArrayList<OutGroupElement>>() {
                                                }.getType());

                                        // Server rows carry no level, so each is marked as level
                                        // 1; outClick and the search list rely on this to treat
                                        // them as people rather than groups.
                                        for (OutGroupElement outGroupElement : data) {
                                            outGroupElement.setLevel(1);
                                        }
                                        // The visible external list is not changed here; members
                                        // appear only when a group is next expanded.
                                        outUsersData.clear();
                                        outUsersData.addAll(data);
                                        getApp(context).outUsers.clear();
                                        getApp(context).outUsers.addAll(data);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // List failures show nothing to the user, so an initial load that
                            // fails leaves the external people empty until the next refresh.
                            if (type.equals("人员删除")) {
                                Toast.makeText(context, "人员删除失败："+e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        }).start();
    }
}
