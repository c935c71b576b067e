/*
 * Lets the user pick departments, or users grouped under departments, from a hierarchy passed in
 * the launching intent, and returns the picks as a string extra. onCreate parses the payload into
 * id-keyed maps, builds a flat row list that one adapter renders as a tree, and pre-checks any ids
 * passed in. Whether users were supplied picks the mode: either a department-only list holding the
 * whole hierarchy at once, or a tree whose department rows expand in place to show their users and
 * subdepartments. Check changes from clicks, preselection and the cascade go through
 * processElement, which keeps selectedElements unique by id. That list backs the "selected" panel
 * and is what ok() serializes, while the search box swaps the contents of elements.
 */
package com.priberel.teacher.plugin;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeDataActivity extends BaseActivity {
    PopupWindow popMoreMenu;//更多菜单

    /**
     * Parent id value that marks a top-level department. The tree builders start from it, and it
     * is parsed into the root elements' parent id.
     */
    private static final String NO_PARENT = "-1";

    /**
     * In tree mode, the top-level department rows. They are restored, collapsed, when the search
     * text is cleared.
     */
    private List<Element> originalTreeDatas;
    /**
     * Every element built so far. In department-only mode this is the full hierarchy; in tree mode
     * it is the top-level departments plus each row created by expanding. Department-only search
     * and the selectDepAll cascade both read from it.
     */
    private List<Element> originalElementDatas;//原始数据
    /**
     * Rows currently shown by treeAdapter, in display order. Tree item clicks index straight into
     * it, so it must stay in step with what the adapter renders.
     */
    private List<Element> elements;
    private List<Element> elementsData;
    /**
     * Scratch list used by onSelectOkClick to collect the selections that are still checked.
     */
    private List<Element> searcDatas;//搜索数据
    /**
     * Current selection, kept unique by id through processElement. It is also the data behind
     * searchAdapter, so the selected panel shows exactly this list.
     */
    private ArrayList<Element> selectedElements;//选中数据
    private TreeDataAdapter treeAdapter;
    private TreeDataAdapter searchAdapter;
    private ListView listTree;
    private ListView listSearch;

    private String title;
    private String ids;
    /**
     * Raw payload from the "data" extra. dealData expects an array under "dep" and optionally one
     * under "user".
     */
    private HashMap<String,Object> resMap = null;
    /**
     * Users keyed by their id as a string, in payload order. It stays null when the payload has no
     * "user" entry, which selects department-only mode.
     */
    private HashMap<String,Object> users;
    private HashMap<String,Object> deps;
    /**
     * When false, a single click on a selectable row replaces the selection and returns the result
     * at once.
     */
    private boolean isMutiSelect;
    /**
     * When true in multi-select mode, checking a department gives all its built descendants the
     * same check state.
     */
    private boolean isSelectAll;
    private TextView tv_title,select_status,tv_num;
    private LinearLayout lineList;
    private LinearLayout lineSearch;
    /**
     * Defers UI updates to a later turn of the main thread's queue, after the current handler
     * returns.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treedata);
        lineList = (LinearLayout)findViewById(R.id.line_list);
        lineSearch = (LinearLayout)findViewById(R.id.line_search);
        listTree = (ListView) findViewById(R.id.listTree);
        listSearch = (ListView) findViewById(R.id.listSearch);
        tv_title = (TextView)findViewById(R.id.txt_title);
        select_status = (TextView)findViewById(R.id.select_status);
        tv_num = (TextView)findViewById(R.id.tv_num);
        this.originalTreeDatas = new ArrayList<Element>();
        this.originalElementDatas = new ArrayList<Element>();
        this.elements = new ArrayList<Element>();
        this.elementsData = new ArrayList<Element>();
        this.searcDatas = new ArrayList<Element>();
        this.selectedElements = new ArrayList<Element>();
        this.handler =new Handler();


        Intent intent = getIntent();
        if(intent.hasExtra("title")) {
            this.title = intent.getStringExtra("title");
        }
        if(intent.hasExtra("data")) {
            resMap = (HashMap<String,Object>)intent.getSerializableExtra("data");
        }
        ids = intent.getStringExtra("ids");

        isMutiSelect = intent.getBooleanExtra("isMutiSelect", false);
        isSelectAll = intent.getBooleanExtra("isSelectAll", false);

        tv_title.setText(title);
        // The tree list renders elements and the selected panel renders selectedElements directly,
        // so changing those lists and notifying is how both views update.
        this.treeAdapter = new TreeDataAdapter(this, this.elements);
        listTree.setAdapter(treeAdapter);
        this.searchAdapter = new TreeDataAdapter(this,this.selectedElements);
        listSearch.setAdapter(searchAdapter);
        initSearchEdit();
        onClickListener();

        // dealData fills the rows and sets the adapter mode that the preselection below depends
        // on. A failure is only logged, leaving the list empty.
        try {
            dealData();
        }catch (Exception eex){
            eex.printStackTrace();
        }

        // A single menu entry, so createMoreMenu turns the title bar button into a direct "确定"
        // button that calls ok().
        ArrayList<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        Map<String, Object> menu = new HashMap<String, Object>();
        menu.put("text", "确定");
        menu.put("onClick", new View.OnClickListener() {
            public void onClick(View v) {
                ok();
            }
        });
        menus.add(menu);
        createMoreMenu(menus);
        // Preselects comma-separated ids; for example "3,7" checks ids 3 and 7. The count first
        // shows the number of ids, then the posted updates from processElement replace it with the
        // number actually matched.
        if(!TextUtils.isEmpty(ids)){
           try {
               String[] ids1 = ids.split(",");
               tv_num.setText("选中数量:" + ids1.length);

               for (String str : ids1) {
                   // In department-only mode every department row already exists, so the match is
                   // checked in place. In tree mode the user row may not exist yet, so a detached
                   // user element goes into the selection, and expanding its department later
                   // checks the new row by id.
                   if (this.treeAdapter.getIsOnlyDep()) {
                       for (Element e : elements) {
                           // A non-numeric id makes parseInt throw, and the catch below then skips
                           // all remaining ids.
                           if (e.getId() == Integer.parseInt(str)){
                               e.setIsChecked(true);
                               processElement(e);
                               break;
                           }
                       }
                   }else {
                       for (Object o : this.users.keySet()) {
                           HashMap<String, Object> user = (HashMap<String, Object>) users.get(o.toString());
                           if (user != null) {
                               if (o.equals("" + str)) {
                                   String name = user.get("name").toString();
                                   Element element = new Element("user",name,0, Integer.parseInt(o.toString()),
                                           Integer.parseInt(user.get("parentId").toString()),false,false,0,0);
                                   element.setCode(user.get("code").toString());
                                   element.setIsChecked(true);
                                   processElement(element);
                                   break;
                               }
                           }
                       }
                   }
               }

               this.treeAdapter.notifyDataSetChanged();
           }catch (Exception ex){
               ex.printStackTrace();
           }
        }
    }

    /**
     * Normalizes each array entry to a map by round-tripping it through Gson with the app's map
     * type, then indexes departments and users by id. LinkedHashMap keeps payload order, which
     * becomes sibling order in the tree. resMap must be non-null and hold a "dep" array, otherwise
     * this throws and onCreate logs it.
     */
    private void dealData() throws Exception {
        this.deps = new LinkedHashMap<String,Object>();

        Gson gson = Utility.CreateGson();
        Object[] depsArray = (Object[])resMap.get("dep");
        for(Object o:depsArray){
            HashMap<String,Object> dep = gson.fromJson(gson.toJson(o), app.mapTypeToken);
            this.deps.put(dep.get("id").toString(),dep);
        }

        //users
        if(resMap.get("user")!= null){
            this.users = new LinkedHashMap<String,Object>();
            Object[] usersArray = (Object[])resMap.get("user");
            for(Object o:usersArray){
                HashMap<String,Object> user = gson.fromJson(gson.toJson(o), app.mapTypeToken);
                this.users.put(user.get("id").toString(),user);
            }
        }

        initData(deps, users);
    }

    /**
     * Rebuilds the row lists from scratch and chooses the mode from whether users were supplied.
     */
    private void initData(HashMap<String,Object> deps,final HashMap<String,Object> users) {
        this.originalTreeDatas.clear();
        this.originalElementDatas.clear();
        this.elements.clear();
        this.elementsData.clear();

        if(users == null){
            this.treeAdapter.setIsOnlyDep(true);
            try {
                addDep(deps,NO_PARENT,0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try {
                setTreeData(deps, NO_PARENT, 0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The adapter mode is reapplied and the list refreshed on a later turn of the main loop.
        // Nothing is posted when there are no rows.
        if(this.elements.size() > 0){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(users == null){
                        treeAdapter.setIsOnlyDep(true);
                    }else{
                        treeAdapter.setIsOnlyDep(false);
                    }
                    treeAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Adds only the departments whose parent is pid, without recursing; deeper levels are created
     * on demand when a row is expanded. The same element object goes into all four lists.
     */
    private void setTreeData(HashMap<String,Object> deps,String pid, int level) throws Exception{
        for(Object o:deps.keySet()){
            HashMap<String,Object> dep = (HashMap<String,Object> )deps.get(o);
            if(dep.get("parentId").toString().equals(pid)) {
                String name = dep.get("name").toString();
                Element element = new Element("dep",name,level,Integer.parseInt(o.toString()),Integer.parseInt(pid),true,false,0,0);
                this.elements.add(element);
                this.originalTreeDatas.add(element);
                this.elementsData.add(element);
                this.originalElementDatas.add(element);
            }
        }
    }

    /**
     * Runs a search on every edit. Blank or whitespace-only text restores the normal view and
     * hides the clear icon; other text is searched untrimmed. The clear icon only empties the
     * field, which triggers this watcher again.
     */
    private void initSearchEdit() {
        final EditText editSearch = (EditText)findViewById(R.id.et_search);
        final ImageView delete = (ImageView)findViewById(R.id.delete);
        editSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) { //得到输入框中的待搜索内容
                try {
                    if (editSearch.getText().toString().trim().equals("")){
                        delete.setVisibility(View.GONE);
                        searchUserOrDep(null);
                    }
                    else{
                        delete.setVisibility(View.VISIBLE);
                        searchUserOrDep(editSearch.getText().toString());
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editSearch.setText("");
            }
        });
    }

    /**
     * Matching is a case-sensitive substring test. In department-only mode it filters the existing
     * rows, so check states carry over. In tree mode it matches users only, building fresh level-0
     * user rows that are checked when their id is already selected. For example, with user 12
     * selected, typing part of that user's name lists a new row for 12 that is already checked.
     */
    private void searchUserOrDep(String searchText) throws Exception{
        this.elements.clear();
        this.elementsData.clear();
        if(!TextUtils.isEmpty(searchText)){
            this.treeAdapter.setSearch(true);
            if(this.treeAdapter.getIsOnlyDep()){
                for(Element e:this.originalElementDatas){
                    if(e.getContentText().indexOf(searchText) > -1){
                        this.elements.add(e);
                    }
                }
            }else{
                for(Object o:this.users.keySet()){
                    HashMap<String,Object> user = (HashMap<String,Object>)users.get(o.toString());
                    if(user!= null) {
                        if (user.get("name").toString().contains(searchText)){
                            String name = user.get("name").toString();
                            Element element = new Element("user",name,0,Integer.parseInt(o.toString()),Integer.parseInt(user.get("parentId").toString()),false,false,0,0);
                            element.setCode(user.get("code").toString());
                            for(Element element1:selectedElements){
                                if(element.getId() == element1.getId()){
                                    element.setIsChecked(true);
                                    break;
                                }
                            }
                            this.elements.add(element);
                        }
                    }
                }
            }
         }else{
            // An empty search restores the starting view. That is either the whole hierarchy, or
            // the top-level departments with their expanded flags reset, since rows added by
            // expansion are no longer in the list.
            if(this.treeAdapter.getIsOnlyDep()) {
                this.elements.addAll(this.originalElementDatas);
            }else{
                for (Element e : this.originalTreeDatas) {
                    e.setExpanded(false);
                }
                this.elements.addAll(this.originalTreeDatas);
                this.elementsData.addAll(this.originalElementDatas);
            }
            this.treeAdapter.setSearch(false);
        }
        this.treeAdapter.notifyDataSetChanged();
    }

    /**
     * Switches to the selected panel only when something is selected. It sets both searchAdapter
     * flags to true before showing the panel and hiding the tree list.
     */
    public void onSelectClick(View v){
        if(this.selectedElements.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    searchAdapter.setIsOnlyDep(true);
                    searchAdapter.setSearch(true);
                    lineSearch.setVisibility(View.VISIBLE);
                    lineList.setVisibility(View.GONE);
                    searchAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The label text doubles as the toggle state. While it reads "全部取消", a tap unchecks every
     * selected element; otherwise it checks them all. Unchecked entries stay in the list until
     * onSelectOkClick prunes them.
     */
    public void onSelectStatusClick(View v){
        if(select_status.getText().toString().equals("全部取消")){
            select_status.setText("全部选中");
            for(Element element:selectedElements){
                element.setIsChecked(false);
            }
        }else {
            select_status.setText("全部取消");
            for(Element element:selectedElements){
                element.setIsChecked(true);
            }
        }
        searchAdapter.notifyDataSetChanged();
    }

    public void onSelectOkClick(View v){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // In tree mode a selection may be a detached copy made by search or preselection.
                // Its check state is therefore copied by id onto the matching visible row.
                if(!treeAdapter.getIsOnlyDep()) {
                    for (Element element : selectedElements) {
                        for (Element element1 : elements) {
                            if (element.getId() == element1.getId()) {
                                element1.setIsChecked(element.isChecked());
                                break;
                            }
                        }
                    }
                }
                searcDatas.clear();
                for (Element e : selectedElements) {
                    if (e.isChecked()) {
                        searcDatas.add(e);
                    }
                }
                // Prunes unchecked entries. For example, five selected with two unchecked leaves
                // three, and the count shows 3.
                if(searcDatas.size() != selectedElements.size()){
                    selectedElements.clear();
                    selectedElements.addAll(searcDatas);
                }
                tv_num.setText("选中数量:" + searcDatas.size());
                searchAdapter.setIsOnlyDep(false);
                searchAdapter.setSearch(false);
                lineSearch.setVisibility(View.GONE);
                lineList.setVisibility(View.VISIBLE);
                treeAdapter.notifyDataSetChanged();
            }
        });

    }
    /**
     * 数据项点击事件处理
     * */
    private void onClickListener() {
        listTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The row index maps directly to elements, which is the list the tree adapter
                // renders.
                Element element = elements.get(i);
                try {
                    // User rows toggle and update the row's checkbox view directly instead of
                    // refreshing the whole list. In single-select mode the selection is replaced
                    // and returned at once, so tapping an already checked user returns "[]".
                    if(element.getType().equals("user")){
                        element.setIsChecked(!element.isChecked());
                        CheckBox chk = (CheckBox)view.findViewById(R.id.nodeCheckbox);
                        chk.setChecked(element.isChecked());
                        if(!isMutiSelect){
                            selectedElements.clear();
                            processElement(element);
                            ok();
                        }else {
                            processElement(element);
                        }
                    }else {
                        if(treeAdapter.getIsOnlyDep()){//树形结构只有部门列表
                            element.setIsChecked(!element.isChecked());
                            treeAdapter.notifyDataSetChanged();
                            if(!isMutiSelect){
                                selectedElements.clear();
                                processElement(element);
                                ok();
                            }else {
                                processElement(element);
                                // Passing null makes the cascade also add or remove each
                                // descendant from the selection.
                                if(isSelectAll){
                                    //子结点跟随当前结点的选中状态
                                    selectDepAll(element.getId(),element.isChecked(),null);
                                }
                            }

                        }else{
                            // Department rows in tree mode never become checked here. A tap only
                            // expands or collapses them, and does nothing for rows without
                            // children.
                            if (!element.isHasChildren())
                                return;

                            // Removes the contiguous rows after this one that are deeper than it,
                            // stopping at the first row at the same or a shallower level. For
                            // example, a level-0 row at index 2 followed by levels 1, 2, 1, 0
                            // loses indices 3 to 5.
                            if (element.isExpanded()) {
                                element.setExpanded(false);
                                ArrayList<Element> collapse = new ArrayList<Element>();
                                for (int j = i+1; j < elements.size(); j++) {
                                    if (element.getLevel() >= elements.get(j).getLevel())
                                        break;
                                    collapse.add(elements.get(j));
                                }
                                elements.removeAll(collapse);
                                treeAdapter.notifyDataSetChanged();
                            } else {
                                // Inserts children right after the row, one level deeper and in
                                // map order: users whose parent is this department come first,
                                // then child departments. Collapsing discards these objects, so
                                // re-expanding rebuilds nested departments from scratch.
                                element.setExpanded(true);
                                int level = element.getLevel();
                                int k = i + 1;
                                for(Object o:users.keySet()) {
                                    HashMap<String, Object> user = (HashMap<String, Object>) users.get(o.toString());
                                    if (user != null) {
                                        if (user.get("parentId").toString().equals("" + element.getId())) {
                                            String name = user.get("name").toString();
                                            Element subElement = new Element("user",name,level + 1,Integer.parseInt(o.toString()),element.getId(),false,false,0,0);
                                            subElement.setCode(user.get("code").toString());
                                            elementsData.add(subElement);
                                            originalElementDatas.add(subElement);
                                            // A new user row is checked when its id is already
                                            // selected, so picks made through search or
                                            // preselection show up here.
                                            for(Element e:selectedElements){
                                                if(subElement.getId() == e.getId()){
                                                    subElement.setIsChecked(true);
                                                    break;
                                                }
                                            }
                                            elements.add(k,subElement);

                                            k++;
                                        }
                                    }
                                }
                                for(Object o:deps.keySet()) {
                                    HashMap<String, Object> child = (HashMap<String, Object>) deps.get(o.toString());
                                    if (child != null) {
                                        if (child.get("parentId").toString().equals("" + element.getId())) {
                                            String name = child.get("name").toString();
                                            Element subElement = new Element("dep",name,level + 1,Integer.parseInt(o.toString()),element.getId(),true,false,0,0);
                                            elementsData.add(subElement);
                                            originalElementDatas.add(subElement);
                                            elements.add(k,subElement);
                                            k++;
                                        }
                                    }
                                }
                                treeAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // A click in the selected panel toggles the entry itself, and the change only reaches the
        // selection when onSelectOkClick prunes it. In single-select mode ok() returns at once and
        // emits only the checked entries.
        listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Element element = selectedElements.get(position);
                element.setIsChecked(!element.isChecked());
                if(!isMutiSelect){
                    ok();
                }else {
                    // "SELECT" makes selectDepAll change the descendants' check state without
                    // adding them to or removing them from the selection.
                    if(element.getType().equals("dep") && isSelectAll){

                        //子结点跟随当前结点的选中状态
                        selectDepAll(element.getId(),element.isChecked(),"SELECT");
                    }
                }
                searchAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Depth-first walk over originalElementDatas that gives every descendant of id the same check
     * state, handling each child's subtree before its next sibling. With a null isSelect, each
     * change also goes through processElement. Only elements already built are reached, and parent
     * links must not form a cycle or the recursion never ends.
     */
    public void selectDepAll(int id,boolean isChecked,String isSelect){
        for(Element e:originalElementDatas){
            // An element whose own id equals id is skipped, so it is never treated as its own
            // child.
            if(e.getId() == id) continue;
            if(e.getParendId() == id){
                e.setIsChecked(isChecked);
                if(isSelect == null)
                    processElement(e);
                selectDepAll(e.getId(),isChecked,isSelect);
            }
        }
        treeAdapter.notifyDataSetChanged();
    }

    /**
     * Reconciles the selection with the element's check state by id. A checked, absent element is
     * added; an unchecked, present one is removed at its index; otherwise the list is left alone,
     * so repeated calls never duplicate. Matching by id lets a search copy and a tree row of the
     * same user count as one selection.
     */
    public void processElement(Element element){
        boolean ishasChild = false;
        int index = -1;
        for (int i = 0; i < selectedElements.size(); i++) {
            if (selectedElements.get(i).getId() == element.getId()) {
                ishasChild = true;
                index = i;
                break;
            }
        }
        if(element.isChecked() && !ishasChild){//选中
            selectedElements.add(element);
        }else if(!element.isChecked() && ishasChild){//取消
            selectedElements.remove(index);
        }
        // The label is set through the handler, so it shows the size when the post runs, after any
        // further changes made in the same pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv_num.setText("选中数量:" + selectedElements.size());
            }
        });
    }

    /**
     * Recursively adds every department under pid depth-first, each followed immediately by its
     * own subtree, so elements holds the full hierarchy in display order. For example, with map
     * order 1, 2, 4, where 1 and 4 are roots and 2 sits under 1, the rows are 1, 2, 4 at levels 0,
     * 1, 0.
     */
    private void addDep(HashMap<String,Object> deps,String pid,int level)throws Exception{
        for(Object o:deps.keySet()){
            HashMap<String,Object> dep = (HashMap<String,Object> ) deps.get(o);
            if(dep.get("parentId").toString().equals(pid)){
                String name = dep.get("name").toString();
                Element element = new Element("dep",name,level,Integer.parseInt(o.toString()),Integer.parseInt(pid),true,true,0,0);
                this.elements.add(element);
                this.originalElementDatas.add(element);
                addDep(deps, o.toString(), level + 1);
            }
        }
    }

    private void addDep(HashMap<String,Object> deps, HashMap<String,Object> users,String pid,int level) throws Exception{
        for(Object o:deps.keySet()){
            HashMap<String,Object> dep = (HashMap<String,Object> ) deps.get(o);
            if(dep.get("parentId").toString().equals(pid)){
                String name = dep.get("name").toString();
                Object[] usersInDep = (Object[])dep.get("users");
                Element element = new Element("dep",name,level,Integer.parseInt(o.toString()),Integer.parseInt(pid),true,false,0,0);
                element.setCode(dep.get("code").toString());
                this.elementsData.add(element);
                this.originalElementDatas.add(element);
                if(pid.equals(NO_PARENT)) {
                    this.elements.add(element);
                    this.originalTreeDatas.add(element);
                }
                //处理结点用户
                for(Object u:usersInDep){
                    HashMap<String,Object> user = (HashMap<String,Object> )users.get(u.toString());
                    if(user!= null) {
                        String nameU = user.get("name").toString();
                        Element elementU = new Element("user",nameU,level + 1,Integer.parseInt(u.toString()),Integer.parseInt(o.toString()),false,false,0,0);
                        elementU.setCode(user.get("code").toString());
                        this.elementsData.add(elementU);
                        this.originalElementDatas.add(elementU);

                    }
                }
                addDep(deps, users, o.toString(), level + 1);
            }
        }
    }

    /**
     * Serializes the checked selections as an array literal with unquoted keys and single-quoted
     * strings. For example, two picks give "[{id:5,name:'A',code:'x',parentId:2},{id:9,...}]" and
     * none gives "[]". Each entry is prefixed with a comma, and the first comma is stripped
     * afterwards.
     */
    public void ok(){
        String userMap = "";
        for (Element node : selectedElements){
            if(!node.isChecked()) continue;

            userMap += ",{id:" + node.getId() + ",name:'" + node.getContentText() + "',code:'" + node.getCode() +"',parentId:"+ node.getParendId() +"}";
        }

        userMap = "[" + (userMap.equals("") ? userMap : userMap.substring(1)) + "]";

        // The string goes back to the caller in the "args" extra with RESULT_OK, and the activity
        // then closes.
        Intent intent = new Intent();
        intent.putExtra("args", userMap);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }

    //标题栏按钮点击响应事件
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {//返回按钮
            finish();
        } else if (v.getId() == R.id.btn_more) {//更多功能
            popMoreMenu.showAsDropDown(v, 0, 0); 		// 设置pop显示在btn_more控件下方
        }
    }

    //创建右上角菜单
    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) {//不用显示菜单
            return;
        }

        if(dataList.size() == 1)
        {
            HashMap<String, Object> map = (HashMap<String, Object>)dataList.get(0);
            Integer img = (Integer)map.get("img");
            if(img == null) {
                btnMore.setText(map.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            }else {
                btnMore.setText("");
                Drawable drawable = getResources().getDrawable(img);
                // 设置图标边界,否则setCompoundDrawables不会显示
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawable, null);
            }
            // The entry's "onClick" value must be a View.OnClickListener. It replaces the listener
            // set above, so the button runs the action directly.
            btnMore.setOnClickListener((View.OnClickListener) map.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        }else
        {
            final View loginSetView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView)loginSetView.findViewById(R.id.list_moremenu);

            SimpleAdapter adapter = new SimpleAdapter(this, dataList, R.layout.listview_moremenu,
                    new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((View.OnClickListener)((Map<String, Object>)dataList.get(position)).get("onClick")).onClick(view);
                    // The entry's action may finish the activity, as ok() does, so the popup is
                    // dismissed only while the activity is still running.
                    if(TreeDataActivity.this != null && !TreeDataActivity.this.isFinishing())
                        popMoreMenu.dismiss();
                }
            });

            //创建PupupWindow
            popMoreMenu = new PopupWindow(loginSetView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 使其获得焦点,以便响应菜单里控件的事件
            popMoreMenu.setFocusable(true);
            // 设置点击menu以外其他地方以及返回键退出
            popMoreMenu.setOutsideTouchable(true);
            // 设置背景
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

}
