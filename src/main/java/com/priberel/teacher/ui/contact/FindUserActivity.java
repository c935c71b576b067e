/*
 * Searches users by keyword and lists them. onCreate binds a FinderAdapter to the shared elements
 * list and gives item taps to a FinderItemClickListener. It then sets up the search box and the
 * toolbar menu, and no search runs until the button is pressed. search() clears the list and skips
 * the request for an empty keyword. Otherwise a worker thread calls the user/find service and
 * builds a FriendElement from each returned user. It posts the results back to the list view, and
 * that post replaces the list contents and refreshes the adapter.
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

public class FindUserActivity extends BaseActivity {
    private ListView lv_users;
    private EditText et_search;
    private FinderAdapter finderAdapter;
    /**
     * Shared by the adapter and the worker's posted runnable. It is only changed on the UI thread:
     * in search() before the thread starts, and inside the post.
     */
    private ArrayList<FriendElement> elements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finduser);

        TextView tv_title = (TextView)findViewById(R.id.txt_title);
        tv_title.setText("查找好友");

        lv_users = (ListView)findViewById(R.id.lv_users);
        et_search = (EditText)findViewById(R.id.et_search);

        LayoutInflater inflater = getLayoutInflater();	// 获得系统的面板解析器

        elements = new ArrayList<FriendElement>();

        // The adapter shares this list; the search worker posts its results into it with the refresh.
        finderAdapter = new FinderAdapter(elements, inflater, app);
        lv_users.setAdapter(finderAdapter);

        // The listener is given the adapter and this activity, so it reads rows from the same list
        // the screen shows.
        FinderItemClickListener listener = new FinderItemClickListener(finderAdapter, this);
        lv_users.setOnItemClickListener(listener);

        initSearchEdit();
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        // With an empty menu list, createMoreMenu leaves the More button invisible.
        createMoreMenu(moreMenuList);
    }

    private void initSearchEdit() {
        Drawable search_drawable = getResources().getDrawable(android.R.drawable.ic_search_category_default);
        // Integer division halves the search icon, for example a width of 48 becomes 24.
        search_drawable.setBounds(0, 0, search_drawable.getMinimumWidth() - search_drawable.getMinimumWidth() / 2,
                search_drawable.getMinimumHeight() - search_drawable.getMinimumHeight() / 2);

        Drawable close_drawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        close_drawable.setBounds(0, 0, close_drawable.getMinimumWidth() - close_drawable.getMinimumWidth() / 3,
                close_drawable.getMinimumHeight() - close_drawable.getMinimumHeight() / 3);

        // Only the left icon is set, so the clear handler below acts only once a right-hand
        // drawable exists.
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
                        // The tap hits the right icon when its x is at or past the right edge
                        // minus the icon width. For example, an edge of 600 and an icon 32 wide
                        // give x ≥ 568.
                        boolean isClean = event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[2].getBounds().width());
                        if (isClean) {
                            et_search.setText("");
                            // Consumes the release so the field does not handle it again.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private void search(final String keyword) {
        elements.clear();
        finderAdapter.notifyDataSetChanged();
        // An empty keyword clears the list with no request; the list is refreshed here, so old
        // rows are removed at once.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // The dialog is shown here, and each path in the worker dismisses it.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FriendElement> found = new ArrayList<FriendElement>();
                String additionalMsg = null;
                try {
                    HashMap map = ServerHelper.createArgsMap(app, true);
                    // The user service takes the text under "keyword", whereas the group search
                    // uses "name".
                    map.put("keyword", keyword);
                    HashMap ret = ServerHelper.RequestService("sys", "user/find", map, app);
                    // A code of "0" means success; any other code shows the failure toast and an
                    // empty list.
                    String code = ret.get("code").toString();

                    if (code.equals("0")) {
                        Object[] users = (Object[])ret.get("users");
                        found.clear();
                        for(int i = 0, j = users.length ; i < j ; i++){
                            HashMap obj = (HashMap)users[i];
                            // head_code is optional and becomes null when absent. name, id, sex
                            // and head_id are required and parsed as ints, so a sex of "1" becomes
                            // 1. A missing or non-numeric value throws into the Exception branch.
                            String headCode = obj.get("head_code") != null ? obj.get("head_code").toString() : null;

                            FriendElement el = new FriendElement(obj.get("name").toString(), Integer.parseInt(obj.get("id").toString()),
                                    Integer.parseInt(obj.get("sex").toString()), Integer.parseInt(obj.get("head_id").toString()),
                                    headCode);
                            found.add(el);
                        }
                    } else {
                        additionalMsg = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    UIHelper.dismissLoadingDialog(pd, FindUserActivity.this);
                    ApplicationHelper.toastShort(FindUserActivity.this, "加载数据失败");
                    lv_users.post(new Runnable() {
                        public void run() {
                            finderAdapter.notifyDataSetChanged();
                        }
                    });
                    return;
                } catch (Throwable e) {
                    UIHelper.dismissLoadingDialog(pd, FindUserActivity.this);
                    lv_users.post(new Runnable() {
                        public void run() {
                            finderAdapter.notifyDataSetChanged();
                        }
                    });
                    throw e;
                }
                UIHelper.dismissLoadingDialog(pd, FindUserActivity.this);
                if (additionalMsg != null) {
                    ApplicationHelper.toastShort(FindUserActivity.this, additionalMsg);
                }
                // Runs on the UI thread and replaces the list contents with the results instead of
                // appending them.
                lv_users.post(new Runnable() {
                    public void run() {
                        elements.clear();
                        elements.addAll(found);
                        finderAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Takes a View so it can serve as a click handler. It searches with the box's current text,
     * and an empty box just clears the list.
     */
    public void onSearchButtonClick(View view) {
        String keyword = et_search.getText().toString();
        search(keyword);
    }

    /**
     * Fields so the popup's item listener and onToolButtonClick can use them later.
     */
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;

    /**
     * The entry maps use "img", "text" and "onClick". With no entries the button stays invisible;
     * one entry turns the button into that action, and more entries open a popup list.
     */
    public void createMoreMenu(List<Map<String, Object>> menuList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the default action, which the one-entry case overrides.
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
            // An entry without an icon shows its text; otherwise its icon appears on the right.
            if (icon == null
                    ) {
                btnMore.setText(menu1.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable img = getResources().getDrawable(icon);
                // The bounds must be set before setCompoundDrawables, which does not size the
                // drawable itself.
                img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, img, null);
            }

            // This replaces the default listener, so the single entry's action runs directly.
            btnMore.setOnClickListener((View.OnClickListener) menu1.get("onClick"));
            btnMore.setVisibility(View.VISIBLE);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View menuView = inflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView menuList1 = (ListView) menuView.findViewById(R.id.list_moremenu);

            // Kept so the item listener reads the same list the SimpleAdapter displays.
            this.moreMenuList = menuList;
            menuList1.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
            menuList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View.OnClickListener ev = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    ev.onClick(view);
                    // The popup closes once the chosen entry's action has run.
                    popMoreMenu.dismiss();
                }
            }

            );

            popMoreMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focus plus a background drawable let outside taps and the back key close the popup.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private void goBack() {
        this.finish();
    }

    /**
     * Back finishes the screen; More shows the popup directly under the button.
     */
    public void onToolButtonClick(View view) {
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
