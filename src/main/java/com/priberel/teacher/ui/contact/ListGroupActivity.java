/*
 * Lists the groups that concern the current user under three labels, all built by initData:
 * personal groups of type user, temp or app from the user's groups map, departments that contain
 * the user, and system roles from the app's org map. With the selectMode intent extra, a tap
 * returns groupType, groupId and groupName to the caller and closes the screen. Otherwise taps and
 * long taps go to GroupItemClickListener and GroupItemLongClickListener. A receiver registered in
 * onCreate and unregistered in onDestroy rebuilds the list on each orgStructChange broadcast. The
 * top-right button runs a single action directly, or opens a popup when the user's permissions
 * allow both creating and searching groups.
 */
package com.priberel.teacher.ui.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 群组列表
 */
public class ListGroupActivity extends BaseActivity {
  // 群组Adapter
  private GroupAdapter groupAdapter;
  // 群组列表控件
  private StickyListHeadersListView listView;
  /**
   * Read again from the app on every initData call, so a refresh picks up changes to the user's
   * groups.
   */
  private Local_user currentUser;
  // 广播接收器
  private Receiver receiver = null;
  // 选择模式
  private boolean selectMode;
  // 是否显示“我的部门”
  private boolean isShowDep;
  // 理论上是群列表
  private ArrayList<GroupElement> elements;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_listgroup);
    currentUser = app.getCurrentUser(false);
    selectMode = this.getIntent().getBooleanExtra("selectMode", false);
    isShowDep = this.getIntent().getBooleanExtra("isShowDep", true);
    String title = TextUtils.isEmpty(null) ? "群聊" : null;
    ((TextView) findViewById(R.id.txt_title)).setText(title);
    elements = new ArrayList<GroupElement>();
    // If initData throws on malformed org data, the error is only printed and the list keeps
    // whatever was added before the failure.
    try{
      initData();
    }catch (Exception e){
      e.printStackTrace();
    }
    listView = (StickyListHeadersListView) findViewById(R.id.list);
    // The adapter receives the same elements list that initData clears and refills, so a
    // notifyDataSetChanged call is enough to show a rebuild.
    groupAdapter = new GroupAdapter(this,elements);
    listView.setAdapter(groupAdapter);
    if (selectMode) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          GroupElement e = elements.get(i);
          Intent rlt = new Intent();
          String groupType = e.getType();
          // Turns the section label into the type the caller expects: personal groups pass their
          // own type (user, temp or app), departments pass "dep" and roles pass "role".
          if(groupType.equals("个人群组")) {
            groupType = e.itemType;
          } else if(groupType.equals("我的部门")) {
            groupType = "dep";
          } else if(groupType.equals("系统群组")) {
            groupType = "role";
          }
          rlt.putExtra("groupType",groupType);
          rlt.putExtra("groupId","" + e.getId());
          rlt.putExtra("groupName", e.getName());
          setResult(Activity.RESULT_OK, rlt);
          finish();
        }
      });
    } else {
      listView.setOnItemClickListener(new GroupItemClickListener(ListGroupActivity.this, groupAdapter));
      listView.setOnItemLongClickListener(new GroupItemLongClickListener(groupAdapter));
    }

    // 注册广播接收者
    initReceiver();

    // 初始化右上角菜单
    List<Map<String, Object>> l = new ArrayList<>() ;
    // Each menu entry is a map with img, text and onClick keys, which createMoreMenu reads back;
    // in select mode the list stays empty.
    if (!selectMode) {
      // 建群
      if (currentUser.getCreate_group() == 1) {
        Map<String, Object> m = new HashMap<>();
        m.put("img", R.drawable.icon_add);
        m.put("text", "新建群组");
        m.put("onClick", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // 新建群组
            CommonUtils.launchActivity(ListGroupActivity.this, NewGroupActivity.class, "type", "user");
          }
        });
        l.add(m);
      }

      // 搜索群
      if (currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1) {
        Map<String, Object> m = new HashMap<>();
        m.put("img", android.R.drawable.ic_menu_search);
        m.put("text", "查找群");
        m.put("onClick", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // 搜索群组
            CommonUtils.launchActivity(ListGroupActivity.this, FindGroupActivity.class);
          }
        });
        l.add(m);
      }
    }
    // An empty list leaves the more button hidden.
    createMoreMenu(l);

  }

  //更新联系的数据
  private void initData()throws Exception{
    // elements is cleared first, so repeated calls replace the list instead of adding to it.
    currentUser = app.getCurrentUser(false);
    elements.clear();
    // 我加入的群组
    for (Group newGroup : currentUser.groups.values()) {
      if (TextUtils.isEmpty(newGroup.getType())) {
        Utility.DebugMsg("无效群组：" + newGroup.getName());
        continue;
      }
      if (!newGroup.getType().equals("user") && !newGroup.getType().equals("temp") && !newGroup.getType().equals("app")) {
        continue;
      }
      // The third argument is 1, 2 or 3 to match the three section labels, and the last flag is
      // true when the current user created the group.
      GroupElement e = new GroupElement(newGroup.getName(), "个人群组", 1L, newGroup.getId(), newGroup.getUsers().length, newGroup.getUser_id() == currentUser.getUser_id());
      e.itemType = newGroup.getType();
      elements.add(e);
    }
    HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
    if (isShowDep) {
      // 我的部门
      HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
      for (String key:deps.keySet()) {
        HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(key);
        Object[] uu = (Object[]) dep.get("users");
        // 不包含当前用户的部门不展示
        boolean hasMe = false ;
        int resUser = 0 ;
        // resUser counts only member ids that also appear in the org's users map; a department
        // listing [3, 8, 12] where 12 is missing from users shows 2 members. hasMe is set when a
        // parsed id equals the current user's id.
        for (int i = 0 ; i < uu.length ; i ++) {
          if (users.containsKey(uu[i].toString())) {
            resUser ++ ;
          }
          if (Integer.parseInt(uu[i].toString()) == currentUser.getUser_id()) {
            hasMe = true ;
          }
        }
        if (!hasMe) {
          continue ;
        }
        GroupElement e = new GroupElement(dep.get("name").toString(), "我的部门", 2L, Integer.parseInt(key), resUser, false);
        elements.add(e);
      }
    }

    // 系统群组
    HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
    for(String key:roles.keySet()){
      HashMap<String,Object> role = (HashMap<String,Object>)roles.get(key);

      // 统计有效人员数
      Object[] uu = (Object[]) role.get("users");
      int resUser = 0 ;
      for (int i = 0 ; i < uu.length ; i ++) {
        if (users.containsKey(uu[i].toString())) {
          resUser ++ ;
        }
      }

      String groupType = role.get("type") == null ? null : role.get("type").toString() ;
      String description = role.get("description") == null ? null : role.get("description").toString() ;
      // A missing head_id or allow_apply_join becomes 0, while a missing type or description stays
      // null.
      int headId = role.get("head_id") == null ? 0 : Integer.parseInt(role.get("head_id").toString()) ;
      int allowApplyJoin = role.get("allow_apply_join") == null ? 0 : Integer.parseInt(role.get("allow_apply_join").toString()) ;
      GroupElement e = new GroupElement(role.get("name").toString(), "系统群组", 3L, Integer.parseInt(key), resUser, false, groupType, headId, allowApplyJoin, description);
      elements.add(e);
    }

  }

  // 广播接收
  private void initReceiver() {
    // Must be paired with the unregisterReceiver call in onDestroy, because a receiver left
    // registered keeps this activity reachable after it is destroyed.
    receiver = new ListGroupActivity.Receiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.priberel.teacher.orgStructChange");
    registerReceiver(receiver, filter);
  }

  public void onOrgStructChange(){
    if(elements==null){
      return;
    }
    try{
      initData();
    }catch (Exception e){
      e.printStackTrace();
    }
    // The adapter is refreshed even if initData failed part-way, so it shows the partly rebuilt
    // list.
    groupAdapter.notifyDataSetChanged();
  }

  List<Map<String, Object>> moreMenuList;
  PopupWindow popMoreMenu;
  @Override
  public void createMoreMenu(List<Map<String, Object>> menuList) {
    // 检测是否有更多按钮，如果有则绑定
    final Button btnMore = (Button) findViewById(R.id.btn_more);
    // The default listener routes to onToolButtonClick, which opens popMoreMenu; with a single
    // entry this listener is replaced by that entry's own onClick.
    btnMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onToolButtonClick(btnMore);
      }
    });
    btnMore.setText("");
    btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
    // INVISIBLE, unlike GONE, keeps the button's space in the layout while no menu exists.
    btnMore.setVisibility(View.INVISIBLE);

    if (menuList.size() == 0) {
      return;
    }
    if (menuList.size() == 1) {
      HashMap<String, Object> map = (HashMap<String, Object>) menuList.get(0);
      Integer img = (Integer) map.get("img");
      // An entry without an image shows its text on the button instead of an icon.
      if (img == null) {
        btnMore.setText(map.get("text").toString());
        btnMore.setCompoundDrawables(null, null, null, null);
      } else {
        btnMore.setText("");
        Drawable drawable = getResources().getDrawable(img);
        // setCompoundDrawables draws nothing without explicit bounds, unlike the
        // WithIntrinsicBounds call above, so the bounds are set to the drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btnMore.setCompoundDrawables(null, null, drawable, null);
      }
      btnMore.setOnClickListener((View.OnClickListener) map.get("onClick"));
      btnMore.setVisibility(View.VISIBLE);
    } else {
      View vMoreMenu = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
      ListView lv = (ListView) vMoreMenu.findViewById(R.id.list_moremenu);
      this.moreMenuList = menuList;
      lv.setAdapter(new SimpleAdapter(ListGroupActivity.this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          // Position i indexes moreMenuList, the same list the SimpleAdapter shows, so it picks
          // that entry's onClick; the popup closes after the action runs.
          View.OnClickListener clickFunction = (View.OnClickListener) moreMenuList.get(i).get("onClick");
          clickFunction.onClick(view);
          popMoreMenu.dismiss();
        }
      });
      popMoreMenu = new PopupWindow(vMoreMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Focusable together with outside-touchable lets a tap outside the popup close it.
      popMoreMenu.setFocusable(true);
      popMoreMenu.setOutsideTouchable(true);
      // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
      popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
      btnMore.setVisibility(View.VISIBLE);
    }
  }

  public void onToolButtonClick(View v) {
    // popMoreMenu exists only when the menu has two or more entries; with one entry, btn_more gets
    // that entry's listener and never reaches this method.
    if (v.getId() == R.id.btn_back) {
      goBack();
    } else if (v.getId() == R.id.btn_more) {
      // 更多按钮点击事件，显示下拉弹出列表
      popMoreMenu.showAsDropDown(v, 0, 0);
    }
  }

  @Override
  public void onBackKey() {
    goBack();
  }

  private void goBack() {
    finish();
  }

  public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String args = intent.getStringExtra("args");
      // The filter registers only this action; the check still keeps any other delivered action
      // from triggering a reload.
      if (action.equals("com.priberel.teacher.orgStructChange")) {
        ListGroupActivity.this.onOrgStructChange();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // 销毁时，解除广播绑定
    unregisterReceiver(receiver);
  }
}
