/*
 * Lets the user pick people from the organisation tree held by the application and returns their
 * ids, or a chosen group, to the calling screen. onCreate reads the launch options, and initData
 * fills one flat, depth-first list of departments and users that pass the current user's
 * visibility rules. It also keeps the top-level departments in a separate list for the tree view.
 * The tree adapter, the search adapter and the horizontal bar of selected people all share those
 * Element objects and the selectedElements list, so each change to a check mark has to be mirrored
 * across them. ok() or okWithGroup() sets the result and finishes the activity.
 */
package com.priberel.teacher.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseActivity;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds four Element lists. elements holds only root departments; elementsData holds every visible
 * department and user; searchElements holds copies built per query; selectedElements backs the
 * selection bar.
 */
public class SelectUserActivity extends BaseActivity {
    private ArrayList<Element> elements;
    private ArrayList<Element> elementsData;
    private SelectorTreeViewAdapter treeViewAdapter;

    private LinearLayout lineList;
    private LinearLayout lineSearch;
    private ArrayList<Element> searchElements;
    private SelectorSearchAdapter searchAdapter;

    private ArrayList<Element> selectedElements;
    private GalleryAdapter adapterSelected;
    private RecyclerView recyclerSelected;

    private Local_user currentUser;

    /**
     * The users and deps maps come from the application's org map and are keyed by id strings.
     * Each entry is itself a map with fields such as name, parent_id, subDeps, users and deps.
     */
    private HashMap<String, Object> users;
    private HashMap<String, Object> deps;
    private Object[] hiddenUsers;

    /**
     * These lists hold ids as raw objects, Integer or whatever the org map holds. Every lookup
     * compares them through toString, so 5 and "5" match.
     */
    private ArrayList canLookDeps;
    private ArrayList canLookUsers;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectuser);

        Intent intent = getIntent();
        String title = null;
        if (intent.hasExtra("title"))
            title = intent.getStringExtra("title");
        // ids is a comma-separated list of user ids to preselect, and each entry must parse as an
        // integer.
        ids = intent.getStringExtra("ids");
        limitIds = intent.getStringExtra("limitIds");
        showGroup = intent.getBooleanExtra("showGroup", false);
        showSelf = intent.getBooleanExtra("showSelf", false);
        // Multi-select defaults to true. Only in that mode do the long-click handler, the
        // select-all/none dialog and the confirm button get wired.
        isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
        forWeb = intent.getBooleanExtra("forWeb", false);

        if (TextUtils.isEmpty(title))
            title = "选择用户";

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(title);

        ll_group = (LinearLayout) findViewById(R.id.ll_group);
        lineList = (LinearLayout) findViewById(R.id.line_list);
        lineSearch = (LinearLayout) findViewById(R.id.line_search);
        recyclerSelected = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);

        LayoutInflater mInflater = getLayoutInflater();

        if (showGroup)
            ll_group.setVisibility(View.VISIBLE);


        // The user is fetched once here because initData and search read its look_* flags from
        // this field.
        currentUser = app.getCurrentUser(false);

        elements = new ArrayList<Element>();
        elementsData = new ArrayList<Element>();

        searchElements = new ArrayList<Element>();

        selectedElements = new ArrayList<Element>();


        // init data
        initData();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerSelected.setLayoutManager(linearLayoutManager);
        adapterSelected = new GalleryAdapter(this, selectedElements);
        // Tapping a person in the selection bar deselects them. Search rows are separate copies,
        // so they are unchecked on their own. Elements are matched by type plus id because one id
        // can be both a department and a user.
        adapterSelected.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            public void onItemClick(View view, int position) {
                try {
                    Element element = selectedElements.get(position);
                    for (Element elementData : elementsData) {
                        if (elementData.getType().equals(element.getType()) && elementData.getId() == element.getId()) {
                            elementData.setIsChecked(false);
                            break;
                        }
                    }

                    for (Element elementData : searchElements) {
                        if (elementData.getType().equals(element.getType()) && elementData.getId() == element.getId()) {
                            elementData.setIsChecked(false);
                            searchAdapter.notifyDataSetChanged();

                            break;
                        }
                    }

                    for (Element elementData : elements) {
                        if (elementData.getType().equals(element.getType()) && elementData.getId() == element.getId()) {
                            elementData.setIsChecked(false);
                            treeViewAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    // The item is removed by position only after the three lists are unchecked,
                    // because position indexes selectedElements and the element read from it is
                    // needed for the matching above.
                    selectedElements.remove(position);
                    adapterSelected.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        recyclerSelected.setAdapter(adapterSelected);


        // Preselection needs adapterSelected to exist already, because each matched user is passed
        // to processElement. Only user entries are matched, and unknown ids are skipped silently.
        if (!TextUtils.isEmpty(ids)) {
            String[] arr = ids.split(",");
            for (String id : arr) {
                for (Element elementData : elementsData) {
                    if (elementData.getType().equals("user") && elementData.getId() == Integer.parseInt(id)) {
                        elementData.setIsChecked(true);
                        adapterSelected.processElement(elementData);
                        break;
                    }
                }
            }
        }

        //实例化控件  
        treeViewAdapter = new SelectorTreeViewAdapter(elements, elementsData, mInflater);
        ListView treeView = (ListView) findViewById(R.id.treeview);
        // The click listener gets both adapters and this activity, so a tap in the tree can update
        // the selection bar as well.
        SelectorTreeViewItemClickListener listener = new SelectorTreeViewItemClickListener(treeViewAdapter, adapterSelected, this, isMutiSelect);
        treeView.setAdapter(treeViewAdapter);           //绑定数据适配器  
        treeView.setOnItemClickListener(listener);//绑定监听事件  
        if (isMutiSelect)
            treeView.setOnItemLongClickListener(new SelectorTreeViewItemLongClickListener(treeViewAdapter, adapterSelected));


        searchAdapter = new SelectorSearchAdapter(searchElements, elementsData, mInflater);
        ListView listSearch = (ListView) findViewById(R.id.listSearch);           //绑定数据适配器
        listSearch.setAdapter(searchAdapter);
        listSearch.setOnItemClickListener(new SelectorSearchItemClickListener(searchAdapter, treeViewAdapter, adapterSelected, this, isMutiSelect));

        initSearchEdit();

        // menuList gets exactly one entry in multi-select mode. createMoreMenu then turns the
        // button into a text button labelled 确定 that calls ok() directly.
        final ArrayList<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        if (isMutiSelect) {
            // A long press on the more button offers select all or select none. Both act only on
            // user rows in elementsData and pass each one to processElement after setting its
            // check mark.
            btnMore.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(SelectUserActivity.this).setItems(new String[]{"全选", "全不选"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            switch (which) {
                                case 0:
                                    for (Element element : elementsData) {
                                        if (element.getType().equals("user")) {
                                            element.setIsChecked(true);
                                            adapterSelected.processElement(element);
                                        }
                                    }

                                    treeViewAdapter.notifyDataSetChanged();        //数据集变化后,通知adapter
                                    searchAdapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    for (Element element : elementsData) {
                                        if (element.getType().equals("user")) {
                                            element.setIsChecked(false);
                                            adapterSelected.processElement(element);
                                        }
                                    }

                                    treeViewAdapter.notifyDataSetChanged();        //数据集变化后,通知adapter
                                    searchAdapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    }).show();

                    return true;
                }

            });

            HashMap<String, Object> menu1 = new HashMap<String, Object>();
            menu1.put("text", "确定");
            menu1.put("onClick", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ok();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });
            menuList.add(menu1);

            createMoreMenu(menuList);
        }
    }

    private String ids;
    private String limitIds;

    /**
     * Scrolls the selection bar to its last item, which is where a newly added person appears.
     */
    public void scrollSelected() {
        recyclerSelected.scrollToPosition(selectedElements.size() - 1);
    }


    /**
     * The search box swaps between the tree and the result list. Empty text shows the tree and
     * clears the results, and any other text hides the tree and runs search on each edit.
     */
    private void initSearchEdit() {
        final EditText edit_search = (EditText) findViewById(R.id.et_search);

        // 搜索框图标
        final Drawable search_img = getResources().getDrawable(android.R.drawable.ic_search_category_default);
        // The search icon is drawn at half its minimum size; a 48-pixel icon becomes 48 - 24 = 24.
        search_img.setBounds(0, 0,
                search_img.getMinimumWidth() - search_img.getMinimumWidth() / 2,
                search_img.getMinimumHeight() - search_img.getMinimumHeight() / 2);
        // 删除图标
        final Drawable delete_img = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The clear icon keeps two thirds of its size; 48 becomes 48 - 16 = 32.
        delete_img.setBounds(0, 0,
                delete_img.getMinimumWidth() - delete_img.getMinimumWidth() / 3,
                delete_img.getMinimumHeight() - delete_img.getMinimumHeight() / 3);
        edit_search.setCompoundDrawables(search_img, null, null, null); // 设置左右图标
        edit_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 内容变化
                if (edit_search.getText().toString().trim().equals("")) {
                    edit_search.setCompoundDrawables(search_img, null, null, null); // 根据需要设置drawableRight，left，top，bottom
                    try {
                        search(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    lineSearch.setVisibility(View.GONE);
                    lineList.setVisibility(View.VISIBLE);
                } else {
                    // The clear icon is attached only while there is text, which is what the touch
                    // handler below checks at index 2, the right-hand drawable.
                    edit_search.setCompoundDrawables(search_img, null, delete_img, null); // 根据需要设置drawableRight，left，top，bottom
                    lineList.setVisibility(View.GONE);
                    lineSearch.setVisibility(View.VISIBLE);

                    try {
                        search(edit_search.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        edit_search.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the clear icon when its raw X falls within the
                    // icon's width from the box's right edge. Clearing the text fires
                    // afterTextChanged, which restores the tree.
                    if (edit_search.getCompoundDrawables()[2] != null) {
                        // 点在删除图标上
                        if (event.getRawX() >= (edit_search.getRight() - edit_search.getCompoundDrawables()[2].getBounds().width())) {
                            edit_search.setText("");
                            return true;
                        }
                    }
                }
                return false;
            }

        });
    }


    /**
     * Rebuilds searchElements from user rows of elementsData. A null or empty query leaves it
     * empty. Each hit is a new Element copying the row's check state, so checking in search does
     * not change the tree rows by itself.
     */
    private void search(String searchStr) throws Exception {
        searchElements.clear();

        if (!TextUtils.isEmpty(searchStr)) {
            String cc = searchStr.toLowerCase();

            for (Element element : elementsData) {
                if (!element.getType().equals("user"))
                    continue;

                String userId = element.getId() + "";

                // Unless showSelf is set, the current user never appears in results, matching the
                // same rule in addDep.
                if (!showSelf && userId.equals(app.getCurrentUser(false).getUser_id().toString())) {
                    continue;
                }

                HashMap<String, Object> userTmp = (HashMap<String, Object>) users.get(userId);
                if (hiddenUsers != null) {
                    boolean isHidden = false;
                    for (Object id : hiddenUsers) {
                        if (userId.toString().equals(id.toString())) {
                            isHidden = true;
                        }
                    }
                    if (isHidden)
                        continue;
                }

                // A user is visible if the current user may look at everyone, or the user's id is
                // in canLookUsers, or any of the user's own departments is in canLookDeps.
                boolean can = (currentUser.getLook_all() == 1);
                if (!can) {
                    for (Object id : canLookUsers) {
                        if (id.toString().equals(userId)) {
                            can = true;
                            break;
                        }
                    }
                }

                if (!can) {
                    Object[] deps = (Object[]) userTmp.get("deps");
                    for (Object after : canLookDeps) {
                        for (Object id1 : deps) {
                            if (after.toString().equals(id1.toString())) {
                                can = true;
                                break;
                            }
                        }
                        if (can)
                            break;
                    }
                }

                if (!can) {
                    continue;
                }

                String name = userTmp.get("name").toString();
                Integer sex = Integer.parseInt(userTmp.get("sex").toString());
                Integer head_id = Integer.parseInt(userTmp.get("head_id").toString());
                Element user = new Element("user", name, 0, Integer.parseInt(userId), 0, false, false, sex, head_id);
                user.setIsChecked(element.isChecked());
                // The name match ignores case. Query "Li" becomes "li" and matches "Lily". The cc
                // field is tried next, and the fc field only for queries of two or more
                // characters, so "a" never matches on fc.
                if (name.toLowerCase().indexOf(cc) > -1) {
                    searchElements.add(user);
                } else if (userTmp.containsKey("cc") && userTmp.get("cc").toString().indexOf(cc) > -1) {
                    searchElements.add(user);
                } else if (cc.length() > 1 && userTmp.containsKey("fc") && userTmp.get("fc").toString().indexOf(cc) > -1) {
                    searchElements.add(user);
                }
            }
        }

        searchAdapter.notifyDataSetChanged();
    }

    /**
     * 递归添加 parent_id 下可见的部门及其可见用户
     */
    private void addDep(HashMap<String, Object> deps, HashMap<String, Object> users, String parent_id, int depLevel) throws Exception {
        Object[] deps_ids = deps.keySet().toArray();
        //查询所有子部门
        for (Object id : deps_ids) {
            boolean can = (currentUser.getLook_all() == 1);
            if (!can) {
                for (Object after : canLookDeps) {
                    if (after.toString().equals(id.toString())) {
                        can = true;
                        break;
                    }
                }
            }

            if (!can) {
                continue;
            }

            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(id.toString());
            // Departments are compared by string form, so the root call with "0" picks those whose
            // parent_id prints as 0.
            if (dep.get("parent_id").toString().equals(parent_id)) {
                String depName = dep.get("name").toString();
                Object[] subDeps = (Object[]) dep.get("subDeps");
                Object[] users1 = (Object[]) dep.get("users");
                boolean isHaveChild = false;
                // isHaveChild counts raw subDeps and users entries before any visibility filter,
                // so a department can report children that never appear.
                if (subDeps.length > 0 || users1.length > 0)
                    isHaveChild = true;

                // Example: root department 5 at level 0 yields ("dep", name, 0, 5, 0, ...). Its
                // user 12 yields ("user", name, 1, 12, 5, ...), and child department 7 is added by
                // the recursive call at level 1 with parent 5.
                Element dep1 = new Element("dep", depName, depLevel, Integer.parseInt(id.toString()), Integer.parseInt(parent_id), isHaveChild, false, 0, 0);
                elementsData.add(dep1);
                // Only root departments go into elements; deeper rows exist only in elementsData.
                if (parent_id.equals("0"))
                    elements.add(dep1);

                for (Object userId : users1) {
                    if (!showSelf && userId.toString().equals(app.getCurrentUser(false).getUser_id().toString())) {
                        continue;
                    }

                    if (hiddenUsers != null) {
                        boolean isHidden = false;
                        for (Object id1 : hiddenUsers) {
                            if (userId.toString().equals(id1.toString())) {
                                isHidden = true;
                            }
                        }
                        if (isHidden)
                            continue;
                    }

                    can = (currentUser.getLook_all() == 1);

                    if (!can) {
                        for (Object after : canLookUsers) {
                            if (after.toString().equals(userId.toString())) {
                                can = true;
                                break;
                            }
                        }
                    }

                    if (!can) {
                        for (Object after : canLookDeps) {
                            if (after.toString().equals(id.toString())) {
                                can = true;
                                break;
                            }
                        }
                    }

                    if (can) {
                        final HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                        // A user id with no entry in the users map is skipped rather than added as
                        // an empty row.
                        if (user != null) {
                            String name = user.get("name").toString();
                            Integer sex = Integer.parseInt(user.get("sex").toString());
                            Integer head_id = Integer.parseInt(user.get("head_id").toString());
                            Element user1 = new Element("user", name, depLevel + 1, Integer.parseInt(userId.toString()), Integer.parseInt(id.toString()), false, false, sex, head_id);
                            elementsData.add(user1);
                        }
                    }
                }

                addDep(deps, users, id.toString(), depLevel + 1);
            }
        }
    }


    /**
     * Rebuilds both tree lists and the visibility lists from the application's org map, then walks
     * the tree from root "0". The order of the grants below does not matter because each only
     * appends. An exception inside addDep is only printed, leaving whatever rows were added before
     * it.
     */
    private void initData() {
        deps = (HashMap<String, Object>) app.getOrg().get("deps");
        users = (HashMap<String, Object>) app.getOrg().get("users");
        hiddenUsers = (Object[]) app.getOrg().get("hiddenUsers");

        elements.clear();
        elementsData.clear();

        canLookDeps = new ArrayList();
        canLookUsers = new ArrayList();
        // The current user's own entry gives their departments. If the entry is missing, the
        // bureau and own-department grants are both skipped.
        HashMap<String, Object> obj = (HashMap<String, Object>) users.get(currentUser.getUser_id().toString());
        if (obj != null) {
            Object[] deps = (Object[]) obj.get("deps");

            ArrayList list = new ArrayList();
            for (Object after : deps) {
                list.add(after);
            }
            // look_self_bureau grants the ancestors of the user's departments and the sibling
            // departments found on the way up; see getBureauDeps.
            if (currentUser.getLook_self_bureau() == 1) {
                //获取上级部门，也就是当前用户所在的院
                try {
                    ArrayList deps1 = getBureauDeps(deps);
                    canLookDeps.addAll(deps1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (currentUser.getLook_self_dep() == 1)
                canLookDeps.addAll(list);
        }

        // look_under grants the department ids in getUnder, and look_leader grants the user ids in
        // getLeader; the ints are boxed to Integer.
        if (currentUser.getLook_under() == 1) {
            int[] under = currentUser.getUnder();

            ArrayList list = new ArrayList();
            for (Object after : under) {
                list.add(after);
            }
            canLookDeps.addAll(list);
        }

        if (currentUser.getLook_leader() == 1) {
            int[] leader = currentUser.getLeader();

            ArrayList list = new ArrayList();
            for (Object after : leader) {
                list.add(after);
            }
            canLookUsers.addAll(list);
        }

        try {
            addDep(deps, users, "0", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each of the user's departments, this walks parent links up to the root "0" and collects
     * each ancestor id and that ancestor's subDeps. Only the starting department is left out of
     * the subDeps. Example: dep 9 under 4, which is under 2, which is under 0, adds 4 and 4's
     * children except 9, then 2 and all of 2's children, including 4 again. Duplicates are kept.
     */
    private ArrayList getBureauDeps(Object[] deps) throws Exception {
        ArrayList list = new ArrayList();

        for (Object id : deps) {
            HashMap<String, Object> obj1 = (HashMap<String, Object>) this.deps.get(id.toString());
            Object parent_id = obj1.get("parent_id");

            while (!parent_id.toString().equals("0")) {

                obj1 = (HashMap<String, Object>) this.deps.get(parent_id.toString());
                list.add(parent_id);
                Object[] subDeps = (Object[]) obj1.get("subDeps");
                for (Object id1 : subDeps) {
                    if (!id1.toString().equals(id.toString()))
                        list.add(id1);
                }

                obj1 = (HashMap<String, Object>) this.deps.get(parent_id.toString());
                parent_id = obj1.get("parent_id");
            }
        }

        return list;
    }

    /**
     * 组织结构更新后调用此方法来更新UI
     */
    public void onOrgStructChange() {
        // The guard lets a structure change that arrives before onCreate finished be ignored.
        if (elements == null || elementsData == null || treeViewAdapter == null)
            return;

        initData();

        // 从新数据反应到UI界面 初始化数据
        treeViewAdapter.notifyDataSetChanged();
    }


    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

    /**
     * 在标题栏右侧显示“更多”图标(...)，点击时，显示下拉列表
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> menuItems) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener is replaced below when there is exactly one item, so
                // onToolButtonClick is reached only in the popup case.
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (menuItems.size() == 0)
            return;

        if (menuItems.size() == 1) {
            Map<String, Object> menuItem = menuItems.get(0);
            // An item without an "img" resource id shows its "text" as the label. With one, the
            // image is drawn on the right with no text.
            Integer resId = (Integer) menuItem.get("img");
            if (resId == null) {
                btnMore.setText(menuItem.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable d = getResources().getDrawable(resId);
                d.setBounds(0, 0,
                        d.getMinimumWidth(),
                        d.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, d, null);
            }

            btnMore.setOnClickListener((View.OnClickListener) menuItem.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View popContentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView vMenuItems = (ListView) popContentView.findViewById(R.id.list_moremenu);
            moreMenuList = menuItems;

            SimpleAdapter adapter = new SimpleAdapter(
                    SelectUserActivity.this,
                    moreMenuList, //数据源
                    R.layout.listview_moremenu, //ListItem的XML实现
                    //动态数组与ImageItem对应的子项
                    new String[]{"img", "text"},
                    //ListItem的XML文件里面对应的控件ID
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu}
            );

            //添加并且显示
            vMenuItems.setAdapter(adapter);
            vMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item's own listener runs before the popup is dismissed. The isFinishing
                    // check skips the dismiss when that listener already closed the screen, as
                    // ok() does.
                    View.OnClickListener onListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onListener.onClick(view);

                    if (SelectUserActivity.this == null || SelectUserActivity.this.isFinishing()) {
                        return;
                    }

                    popMoreMenu.dismiss();
                }

            });

            // The popup is sized to its content. A background drawable is set so outside touches
            // can close it, as the comment below says.
            popMoreMenu = new PopupWindow(popContentView, ListPopupWindow.WRAP_CONTENT,
                    ListPopupWindow.WRAP_CONTENT);
            //设置PopupWindow是否能响应外部点击事件
            popMoreMenu.setOutsideTouchable(true);
            //设置PopupWindow是否能响应点击事件
            popMoreMenu.setFocusable(true);

            // 设置背景，使点击外部时可关闭弹出菜单
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // popMoreMenu is only built by createMoreMenu when it gets two or more items.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    boolean isMutiSelect;
    boolean forWeb;

    // 转义单引号字符串中的反斜杠和单引号
    private static String escapeQuoted(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds the result from selectedElements in order. Plain mode gives ids like "3,8". forWeb
     * gives a script-style array such as [{id:3,name:'A\'B',code:'',sex:1}], with code left empty
     * when the user has no map entry. Each part starts with a comma and the first one is cut off.
     * If an exception occurs, the string built so far is still returned.
     */
    public void ok() throws Exception {
        String ids = "";
        try {
            for (Element element : selectedElements) {
                if (forWeb) {

                    String code = "";
                    if (users.containsKey(element.getId() + ""))
                        code = ((HashMap<String, Object>) users.get(element.getId() + "")).get("code").toString();
                    ids += ",{id:" + element.getId() + ",name:'" + escapeQuoted(element.getContentText()) + "',code:'" + escapeQuoted(code) + "',sex:" + element.getSex() + "}";
                } else
                    ids += "," + element.getId();
            }
            if (!ids.equals(""))
                ids = ids.substring(1);

            if (forWeb)
                ids = "[" + ids + "]";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent();
        // The caller reads the chosen people from the "args" extra; the group path returns
        // groupType, groupId and groupName instead.
        intent.putExtra("args", ids);

        //设置返回码和返回携带的数据
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean showGroup;
    private boolean showSelf;
    private LinearLayout ll_group;

    /**
     * Opens the group list in select mode with request code 1000, which onActivityResult checks
     * for.
     */
    public void onGroupClick(View v) {
        Intent intent = new Intent(this, ListGroupActivity.class);
        intent.putExtra("selectMode", true);

        CommonUtils.launchActivityForResult(this, intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to request 1000 is handled. It ends this screen at once with the
        // chosen group and not with any selected users.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            String groupType = data.getStringExtra("groupType");
            String groupId = data.getStringExtra("groupId");
            String groupName = data.getStringExtra("groupName");

            okWithGroup(groupType, groupId, groupName);
        }
    }


    /**
     * The chosen group replaces any individual selection: the result carries only the three group
     * fields, not the args extra.
     */
    public void okWithGroup(String groupType, String groupId, String groupName) {
        Intent intent = new Intent();
        intent.putExtra("groupType", groupType);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);

        //设置返回码和返回携带的数据
        setResult(RESULT_OK, intent);
        finish();
    }

}
