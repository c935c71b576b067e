/*
 * Searches role groups by name and lists them. onCreate binds a GroupAdapter to the shared
 * elements list, sets up the search box, runs a first search with an empty name and builds the
 * toolbar menu. search() clears the list and shows a loading dialog. A worker thread then calls
 * the role/find service and turns each returned role into a GroupElement. It posts the results to
 * the list view, and that post replaces the list contents and refreshes the adapter. Tapping a
 * group opens its chat if the org's roles map holds its id, otherwise it opens
 * ViewRoleGroupActivity.
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindGroupActivity extends BaseActivity {
    private ListView lv_group;
    private EditText et_search;
    private GroupAdapter groupAdapter;
    /**
     * Shared by the adapter and the worker's posted runnable. It is changed only on the UI thread:
     * in search() before the thread starts, and inside the post.
     */
    private ArrayList<GroupElement> elements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_findgroup);

        TextView tv_title = (TextView)findViewById(R.id.txt_title);
        tv_title.setText("查找群组");

        lv_group = (ListView)findViewById(R.id.lv_group);
        et_search = (EditText)findViewById(R.id.et_search);

        LayoutInflater inflater = getLayoutInflater();	// 获得系统的面板解析器

        elements = new ArrayList<GroupElement>();

        groupAdapter = new GroupAdapter(this, elements);
        lv_group.setAdapter(groupAdapter);

        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupElement element = elements.get(position);
                MeansApplication app = (MeansApplication) Utility.GetApplication(FindGroupActivity.this);
                // The org's roles map is keyed by id as a string, so the int id is concatenated
                // onto an empty string before the lookup. For example, id 42 is looked up as "42".
                HashMap roles = (HashMap) app.getOrg().get("roles");
                boolean isJoined = roles.containsKey("" + element.getId());
                if (isJoined) {
                    // A group the user already belongs to opens straight into its chat, using the
                    // type "role", the id string and the group name.
                    ApplicationHelper.openChat(view.getContext(), null, "role", "" + element.getId(), element.getName(), null, null);
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(FindGroupActivity.this, ViewRoleGroupActivity.class);
                    // The id travels as an int extra under "roleId".
                    intent.putExtra("roleId", element.getId());
                    startActivity(intent);
                }

            }
        });

        initSearchEdit();

        // The empty keyword is still sent to the server, so the screen fills with results as soon
        // as it opens.
        search("");

        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        // The list is empty, so createMoreMenu returns early and leaves the More button invisible.
        createMoreMenu(moreMenuList);
    }

    private void initSearchEdit() {
        Drawable search_drawable = getResources().getDrawable(android.R.drawable.ic_search_category_default);
        // Integer division shrinks the icon to about half its size. For example, a width of 48
        // gives 48 - 24 = 24, and 33 gives 33 - 16 = 17.
        search_drawable.setBounds(0, 0, search_drawable.getMinimumWidth() - search_drawable.getMinimumWidth() / 2,
                search_drawable.getMinimumHeight() - search_drawable.getMinimumHeight() / 2);

        Drawable close_drawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Shrinks this icon to about two thirds, for example 48 - 16 = 32.
        close_drawable.setBounds(0, 0, close_drawable.getMinimumWidth() - close_drawable.getMinimumWidth() / 3,
                close_drawable.getMinimumHeight() - close_drawable.getMinimumHeight() / 3);

        // Only the left search icon is set. The touch handler below acts only when a right-hand
        // drawable is present.
        et_search.setCompoundDrawables(search_drawable, null, null, null);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence pText, int pStart, int pCount, int pAfter) {
            }

            @Override
            public void onTextChanged(CharSequence pText, int pStart, int pBefore, int pCount) {
            }

            @Override
            public void afterTextChanged(Editable pText) {

            }
        });
        // clear the text when the right-hand drawable is tapped
        et_search.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (et_search.getCompoundDrawables()[2] != null) {
                        // The tap counts as hitting the right icon when its x is at or past the
                        // view's right edge minus the icon width. For example, a right edge of 600
                        // and an icon 32 wide give x ≥ 568.
                        boolean isClean = event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[2].getBounds().width());
                        if (isClean) {
                            et_search.setText("");
                            // Returning true consumes the release, so the field does not also
                            // treat it as a normal tap.
                            return true;
                        }
                    }
                }
                // Any other touch falls through to the EditText's own handling, such as cursor
                // placement and the keyboard.
                return false;
            }
        });
    }

    private void search(final String keyword) {
        // The list is emptied before the request, and refilled on the UI thread when the new
        // results arrive.
        elements.clear();
        groupAdapter.notifyDataSetChanged();
        // The dialog is shown on the calling thread, and each path in the worker dismisses it.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String additionalMsg = null;
                final ArrayList<GroupElement> found = new ArrayList<GroupElement>();
                try {
                    // Runs off the UI thread; results are gathered here and copied into the list
                    // only through a post to the list view.
                    HashMap map = ServerHelper.createArgsMap(app, true);
                    map.put("name", keyword);
                    HashMap ret = ServerHelper.RequestService("sys", "role/find", map, app);
                    // A code of "0" means success; any other code sets a failure message. A
                    // missing code throws inside the try and ends in the Exception branch.
                    String code = ret.get("code").toString();

                    if (code.equals("0")) {
                        Object[] roles = (Object[]) ret.get("roles");

                        found.clear();
                        for (int i = 0, j = roles.length; i < j; i++) {
                            HashMap obj = (HashMap) roles[i];
                            // This array is always empty, so each element gets a member count of
                            // 0.
                            Object[] groups = new Object[0];
                            String type = obj.get("type") != null ? obj.get("type").toString() : null;
                            String description = obj.get("description") != null ? obj.get("description").toString() : null;
                            // The optional fields fall back to null or 0 when absent. name and id
                            // are required; a missing or non-numeric value throws into the
                            // Exception branch.
                            int head_id = obj.get("head_id") != null ? Integer.parseInt(obj.get("head_id").toString()) : 0;
                            int allow_apply_join = obj.get("allow_apply_join") != null ? Integer.parseInt(obj.get("allow_apply_join").toString()) : 0;
                            GroupElement el = new GroupElement(obj.get("name").toString(), "", 1L, Integer.parseInt(obj.get("id").toString()), groups.length, false, type, head_id, allow_apply_join, description);
                            found.add(el);
                        }
                    } else {
                        additionalMsg = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    UIHelper.dismissLoadingDialog(pd, FindGroupActivity.this);
                    ApplicationHelper.toastShort(FindGroupActivity.this, "加载数据失败");
                    lv_group.post(new Runnable() {
                        public void run() {
                            groupAdapter.notifyDataSetChanged();
                        }
                    });
                    return;
                } catch (Throwable e) {
                    UIHelper.dismissLoadingDialog(pd, FindGroupActivity.this);
                    lv_group.post(new Runnable() {
                        public void run() {
                            groupAdapter.notifyDataSetChanged();
                        }
                    });
                    throw e;
                }
                UIHelper.dismissLoadingDialog(pd, FindGroupActivity.this);
                // A non-zero server code still reaches the post below with an empty found list, so
                // the list shows empty after the toast.
                if (additionalMsg != null) {
                    ApplicationHelper.toastShort(FindGroupActivity.this, additionalMsg);
                }
                // The post runs on the UI thread. The list is cleared again so the results replace
                // it rather than append to it.
                lv_group.post(new Runnable() {
                    public void run() {
                        elements.clear();
                        elements.addAll(found);
                        groupAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Takes a View so it can be wired up as a click handler. It searches with the box's current
     * text.
     */
    public void onSearchButtonClick(View view) {
        String keyword = et_search.getText().toString();
        search(keyword);
    }

    /**
     * Kept as fields so the popup's item listener and onToolButtonClick can reach them after
     * createMoreMenu returns.
     */
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;

    /**
     * Each entry is a map with "img" (a drawable resource id or null), "text" and "onClick". With
     * zero entries the button stays invisible. With one entry the button itself shows that entry
     * and runs its action. With two or more entries the button opens a popup list of them.
     */
    public void createMoreMenu(List<Map<String, Object>> menuList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This default click goes to onToolButtonClick; the single-entry case replaces it
                // below.
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (menuList.size() == 0) {
            return;
        }

        if (menuList.size() == 1) {
            HashMap menu1 = (HashMap) menuList.get(0);
            Integer icon = (Integer) menu1.get("img");
            // An entry without an icon shows its text; one with an icon shows the icon on the
            // right with no text.
            if (icon == null
                    ) {
                btnMore.setText(menu1.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable img = getResources().getDrawable(icon);
                // setCompoundDrawables draws with the bounds already set, so the bounds are set to
                // the icon's minimum size first.
                img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, img, null);
            }

            // This replaces the earlier listener, so in the one-entry case the entry's action runs
            // directly and no popup is used.
            btnMore.setOnClickListener((View.OnClickListener) menu1.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View menuView = inflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView menuList1 = (ListView) menuView.findViewById(R.id.list_moremenu);

            // Stored so that the item listener indexes the same list the SimpleAdapter displays.
            this.moreMenuList = menuList;
            // SimpleAdapter binds each map's "img" to the image view and "text" to the text view.
            menuList1.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
            menuList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View.OnClickListener ev = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    ev.onClick(view);
                    // The popup closes after the chosen action has run.
                    popMoreMenu.dismiss();
                }
            }

            );

            popMoreMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focus plus a background drawable let taps outside the popup and the back key close
            // it.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private void goBack() {
        this.finish();
    }

    public void onToolButtonClick(View view) {
        // Toolbar buttons are told apart by view id: back finishes the screen, and More drops the
        // popup under the button with no offset.
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
