/*
 * Builds either a new named group or a temporary group chat from a grid of members, depending on
 * the "type" extra ("user" or "temp"). The member list starts with the current user, may add a
 * second user from the "otherId" extra, and ends with the "btnAdd" and "btnDel" entries. A result
 * from the people picker (request code 1000) rebuilds the list in the same order. A single save
 * item placed directly on the toolbar button calls save(). save() checks the members and, on a
 * background thread, posts group/add (plus group/addUser for named groups), writes a notice
 * message and finishes the activity.
 */
package com.priberel.teacher.ui.contact;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AddGroupActivity extends BaseActivity {
    /**
     * Either "temp" (group chat, name field hidden) or "user" (named group). It is read once in
     * onCreate and used by save() to pick the creation path; any other value shows the name field
     * but makes save() do nothing.
     */
    private String groupType;

    GridView gridUsers;
    EditText editGroupName;
    GroupAddAdapter adapter;
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;
    
    /**
     * Mutable list behind the grid adapter: user entries first, then the two button entries.
     * onActivityResult clears and refills it in place, then calls notifyDataSetChanged on the
     * adapter built from it.
     */
    private ArrayList<Element> elements;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addgroup);
        
        Intent intent = getIntent();
        groupType = intent.getStringExtra("type");
        String pageTitle;
        if(groupType.equals("temp")) pageTitle = "新建群聊";
        else pageTitle = "新建群组";
        
        TextView txtTitle = (TextView)findViewById(R.id.txt_title);
        txtTitle.setText(pageTitle);
        
        elements = new ArrayList<Element>();

        // 添加 + 与 - 两个按钮
        try{
            // The current user always goes first. The last two arguments, which picker entries
            // fill with the user's sex and head_id, are 0 here.
            Element e = new Element("user",app.getCurrentUser(false).getName(),0,app.getCurrentUser(false).getUser_id(),0,false,false,0,0);
            elements.add(e);
            
            if(intent.hasExtra("otherId")){
                int oid = intent.getIntExtra("otherId", 0);
                // Skips otherId when it equals the current user, so the creator is not listed
                // twice.
                if(app.getCurrentUser(false).getUser_id()!=oid){
                    String otherName = UserHelper.getUserNameById(oid, this, "");
                    
                    Element e2 = new Element("user",otherName,0,oid,0,false,false,0,0);
                    elements.add(e2);
                }
            }
            
            // The two button entries are appended after all users; onActivityResult rebuilds the
            // list in this same order.
            Element add = new Element("btnAdd", "", 0,0,0, false, false, 0, 0);
            Element del = new Element("btnDel","", 0,0,0, false, false, 0, 0);
            elements.add(add);
            elements.add(del);
                        
        }catch(Exception ex){
            // A failure here, such as a missing current user, is only logged, and the list keeps
            // whatever entries were added before it.
            ex.printStackTrace();
        }
        
        // 绑定方法
        editGroupName = (EditText)findViewById(R.id.edit_groupName);
        // Temporary chats are created without a name, so the field is removed from the layout.
        if(groupType.equals("temp"))
            editGroupName.setVisibility(View.GONE);
        
        gridUsers = (GridView)findViewById(R.id.grid_users);

        adapter = new GroupAddAdapter(elements, this);
        
        gridUsers.setAdapter(adapter);
        // Taps on grid cells go to GroupAddItemClickListener, which is given the same adapter.
        gridUsers.setOnItemClickListener(new GroupAddItemClickListener(adapter));
        
        // The menu has exactly one entry, so createMoreMenu puts this save label straight on the
        // toolbar button instead of building a popup.
        List<Map<String, Object>> list_item = new ArrayList<Map<String, Object>>();
        Map<String, Object> item;

        item = new HashMap<String, Object>();
        item.put("text", "保存");
        item.put("onClick", new View.OnClickListener() {
            public void onClick(View view) {
                save();
            }
        });
        list_item.add(item);
        
        createMoreMenu(list_item);
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 
        // A cancelled picker leaves the current member list untouched.
        if(resultCode == RESULT_OK) { 
            switch (requestCode) { 
                case 1000:{
                    // 选人界面返回数据
                    if(data!=null){
                        if(data.hasExtra("args")){
                            String arg = data.getStringExtra("args");
                            
                            try{
	                            // The picker returns ids as a comma list, e.g. "12,15,". split
	                            // drops the trailing empty string, giving ["12","15"], and the
	                            // isEmpty check below skips empty middle entries such as in
	                            // "12,,15".
	                            String[] ids = arg.split(",");
	                            
	                            HashMap<String,Object> users = (HashMap<String,Object>)app.getOrg().get("users");
	                            
	                            // Replaces the whole selection rather than appending to it. The
	                            // picker result becomes the full member set, and the current user
	                            // is re-added first.
	                            elements.clear();
	                            
	                            // 添加 + 与 - 两个按钮
	                            Element e = new Element("user",app.getCurrentUser(false).getName(),0,app.getCurrentUser(false).getUser_id(),0,false,false,0,0);
	                            elements.add(e);
	                            
	                            for(String id:ids){
	                                if(!TextUtils.isEmpty(id)){
		                                HashMap<String,Object> userInfo = UserHelper.getUserMap(app, id);			                                
		                                // Name, sex and head_id come from the org user map. A
		                                // missing key or a non-numeric value throws and is caught
		                                // below, leaving the list partly rebuilt and the adapter
		                                // not notified.
		                                e = new Element("user",userInfo.get("name").toString(),0,Integer.parseInt(id),0,false,false,Integer.parseInt(userInfo.get("sex").toString()),Integer.parseInt(userInfo.get("head_id").toString()));
		                                elements.add(e);
	                                }
	                            }
	                            
	                            Element add = new Element("btnAdd", "", 0,0,0, false, false, 0, 0);
	                            Element del = new Element("btnDel","", 0,0,0, false, false, 0, 0);
	                            elements.add(add);
	                            elements.add(del);
	                            
	                            adapter.notifyDataSetChanged();
                            }catch(Exception ex){
                            	ex.printStackTrace();
                            }
                        }
                    }
                }
                break; 
                
                default:{
                	
                }
                break;
            } 
        } 
    }
    
    @Override
    public void createMoreMenu(List<Map<String, Object>> list_menu) {
        // The default listener routes to onToolButtonClick, which opens popMoreMenu. The
        // single-item branch below replaces this listener.
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);

        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // The button starts hidden and is only shown when at least one menu item exists; an empty
        // list leaves it invisible.
        btnMore.setVisibility(View.INVISIBLE);

        if (list_menu.size() == 0) {
            // 什么都不干
        }else if (list_menu.size() == 1) {
            // 直接把该功能显示到上面
            HashMap<String, Object> item = (HashMap<String, Object>) list_menu.get(0);
            // "img" is an optional drawable resource id. Without it, the item's "text" labels the
            // button instead.
            Integer res_img = (Integer) item.get("img");
            if (res_img == null) {
                btnMore.setText(item.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable img_menu = getResources().getDrawable(res_img);
                // setCompoundDrawables needs explicit bounds, unlike the WithIntrinsicBounds call
                // used above.
                img_menu.setBounds(0, 0, img_menu.getMinimumWidth(), img_menu.getMinimumHeight());

                btnMore.setCompoundDrawables(null, null, img_menu, null);
            }
            // Replaces the listener set earlier, so a single item fires its own action without
            // going through the popup.
            btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // 添加多个功能
            LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
            View pLayout = mLayoutInflater.inflate(R.layout.popupwindow_moremenu, null);

            ListView list = (ListView) pLayout.findViewById(R.id.list_moremenu);
            // Kept in a field because the item-click listener below looks up the tapped map by
            // position in this same list.
            this.moreMenuList=list_menu;
            
            list.setAdapter(new SimpleAdapter(this,this.moreMenuList, R.layout.listview_moremenu, new String[] { "img", "text" },
                            new int[] { R.id.img_mormenu, R.id.txt_mormenu }));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Map<String, Object> item = moreMenuList.get(arg2);
                    
                    View.OnClickListener onClickListener=(View.OnClickListener)item.get("onClick");
                    // Every menu map must carry an "onClick" View.OnClickListener. The popup is
                    // dismissed after the action runs.
                    onClickListener.onClick(arg1);

                    popMoreMenu.dismiss();
                }
            });
            this.popMoreMenu = new PopupWindow(pLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popMoreMenu.setFocusable(true);
            this.popMoreMenu.setOutsideTouchable(true);
            // With focusable and outside-touchable set, giving the popup a background drawable
            // lets a touch outside it close it.
            this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private void goBack(){
        this.finish();
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            // popMoreMenu is only built in the two-or-more-items branch of createMoreMenu.
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    public void save(){
    	try {
            // Any other type does nothing. Exceptions thrown before the worker thread starts are
            // only logged.
            if(this.groupType.equals("user")) createGroup();
            else if(this.groupType.equals("temp")) createGroupChat();
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
    
    /**创建临时群开启临时聊天
     * @throws Exception
     */
    private void createGroupChat() throws Exception{
        // Collects the id of every "user" entry, each with a leading comma, e.g. ",5,7,9";
        // substring(1) below strips the first comma to give "5,7,9".
        String userIds = "";
        for(Element e:adapter.getElements()){
            if(e.getType().equals("user"))
                userIds+=","+e.getId();
        }
        if(userIds.equals("")){
            Toast.makeText(this, "请添加群聊成员", Toast.LENGTH_SHORT).show();
            return;
        }

        final String finalUserIds = userIds.substring(1);
        String[] temp = finalUserIds.split(",");
        // The current user is among the counted ids, so a chat needs the creator plus at least two
        // others: "5,7" is rejected and "5,7,9" passes.
        if(temp.length<3) {
            Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The network call runs off the UI thread; all of the steps below execute on this worker
        // thread.
        Thread t = new Thread(new Runnable(){
            public void run(){
                try{
                    HashMap<String,Object> postData = new HashMap<String,Object>();
                    postData.put("type", "temp");
                    postData.put("userIdList", finalUserIds);
                    
                    HashMap<String,Object> retVal = ServerHelper.RequestService("sys", "group/add", postData, app);
                    // Code "0" means success, and the server then supplies groupId and groupName.
                    // A failure without a "message" key shows nothing.
                    if(retVal.get("code").toString().equals("0")){
                        Group group = new Group();
                        group.setId(Integer.parseInt(retVal.get("groupId").toString()));
                        group.setName(retVal.get("groupName").toString());
                        group.setUser_id(app.getCurrentUser(false).getUser_id());
                        group.setType("temp");
                        
                        String[] temp = finalUserIds.split(",");
                        int idCount = temp.length;
                        // Parses the id list into the int array the Group holds. Unlike
                        // createGroup, the group is not stored in the current user's groups here.
                        int[] groupUsers = new int[idCount];
                        for(int i=0;i<idCount;i++){
                            groupUsers[i] = Integer.parseInt(temp[i]);
                        }
                        group.setUsers(groupUsers);

                        // Opens the chat for the new group before writing the notice message and
                        // closing this screen.
                        ApplicationHelper.openChat(AddGroupActivity.this, null, group.getType(), group.getId()+"", group.getName(), null, null);

                        MessageHelper.setMessageStatus(1);
                        MessageHelper.insertNoticeMessage(app, "您将"+UserHelper.getUserNamesByIds(finalUserIds, AddGroupActivity.this, true, true)+"加入群聊", group.getType(), group.getId(), group.getName(), null);

                        AddGroupActivity.this.finish();
                    }else if(retVal.containsKey("message")){
                        ApplicationHelper.Alert(AddGroupActivity.this, retVal.get("message").toString());
                    }
                }catch(final Exception  e){
                	ApplicationHelper.Alert(AddGroupActivity.this, "创建临时群出错: "+e.getMessage());
                	Utility.DebugError(e);
                }
            }
        });
        t.start();
    }
    
    private void createGroup() throws Exception{
        if(this.groupType.equals("user")){
            // A named group needs a non-blank name; the field shows the error and takes focus.
            if(editGroupName.getText().toString().trim().equals("")){
            	editGroupName.setError("请输入群组名称");
            	editGroupName.requestFocus();
                return;
            }
        }

        String regex = "^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
        // The pattern is tested on the untrimmed text and allows only ASCII letters, digits,
        // underscore and CJK ideographs U+4E00 to U+9FA5, one or more. For example, "class_1"
        // passes and "my group" fails on the space.
        if(!Pattern.matches(regex, editGroupName.getText().toString())){
        	editGroupName.setError("只能包含中文、英文字符、数字和下划线");
        	return;
        }
        
        String userIds = "";
        for(Element e:adapter.getElements()){
            if(e.getType().equals("user"))
                userIds+=","+e.getId();
        }
        if(userIds.equals("")){
            Toast.makeText(this, "请添加群组成员", Toast.LENGTH_SHORT).show();
            return;
        }

        final String finalUserIds = userIds.substring(1);
        String[] temp = finalUserIds.split(",");
        // Same three-participant rule as for chats, again counting the creator.
        if(temp.length<3) {
            Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
            return;
        }

        Thread t = new Thread(new Runnable(){
            public void run(){
                try{
                    HashMap<String,Object> postData = new HashMap<String,Object>();
                    postData.put("name", editGroupName.getText().toString());
                    postData.put("type", groupType);
                    
                    // Uses two requests: group/add creates the group from name and type only, then
                    // group/addUser adds the members under the returned groupId.
                    HashMap<String,Object> retVal = ServerHelper.RequestService("sys", "group/add", postData, app);
                    if(retVal.get("code").toString().equals("0")){
                        Group group = new Group();
                        group.setId(Integer.parseInt(retVal.get("groupId").toString()));
                        group.setName(postData.get("name").toString());
                        group.setUser_id(app.getCurrentUser(false).getUser_id());
                        group.setType(groupType);
                        // Cached under the id string before members are added, so the group stays
                        // in the current user's groups even if group/addUser fails.
                        app.getCurrentUser(false).getGroups().put(group.getId()+"", group);
                        
                        HashMap<String,Object> postData2 = new HashMap<String,Object>();
                        postData2.put("groupId", retVal.get("groupId"));
                        postData2.put("userIdList", finalUserIds);
                        
                        HashMap<String,Object> retVal2 = ServerHelper.RequestService("sys", "group/addUser", postData2, app);
                        if(retVal2.get("code").toString().equals("0")){
                            int[] oldGroupUsers = group.getUsers();

                            String[] temp = finalUserIds.split(",");
                            int idCount = temp.length;
                            int[] groupUsers = new int[idCount];
                            for(int i=0;i<idCount;i++){
                                groupUsers[i] = Integer.parseInt(temp[i]);
                            }
                            
                            // Appends the new ids after whatever getUsers returns. For example, 2
                            // existing and 3 new ids give a 5-entry array with the existing ones
                            // first.
                            int[] newGroupUsers = new int[groupUsers.length + oldGroupUsers.length];
                            System.arraycopy(oldGroupUsers,0,newGroupUsers,0,oldGroupUsers.length);
                            System.arraycopy(groupUsers,0,newGroupUsers,oldGroupUsers.length,groupUsers.length);
                            
                            group.setUsers(newGroupUsers);

                            BroadcastHelper.getInstance();
                            // Announces an org structure change so listeners can reload group
                            // lists.
                            BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");

                            MessageHelper.setMessageStatus(1);
                            MessageHelper.insertNoticeMessage(app, "您将"+UserHelper.getUserNamesByIds(finalUserIds, AddGroupActivity.this, true, true)+"加入群聊", group.getType(), group.getId(), group.getName(), null);

                            AddGroupActivity.this.finish();
                        }else if(retVal2.containsKey("message")){
                            ApplicationHelper.Alert(AddGroupActivity.this, retVal2.get("message").toString());
                        }
                    }else if(retVal.containsKey("message")){
                        ApplicationHelper.Alert(AddGroupActivity.this, retVal.get("message").toString());
                    }
                }catch(final Exception  e){
                	ApplicationHelper.Alert(AddGroupActivity.this, "创建群组失败："+e.getMessage());
                	Utility.DebugError(e);
                }
            }
        });
        t.start();
    }
    
    /**
     * The back key just closes the screen, discarding the current selection.
     */
    @Override
    public void onBackKey(){
        goBack();
    }
}
