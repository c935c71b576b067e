/*
 * Shows one level of a personal or public photo album in a grid and lets the user browse folders,
 * upload photos, and rename, delete, move, forward or set covers on entries. Each server call runs
 * on its own thread through ServerHelper.RequestService against an album/ service. Results come
 * back to the main thread through handler, where the shared albumElementList is refilled and the
 * adapter notified. Folder navigation is a stack of ids in folderHis whose top is the current
 * folder, with 0 meaning the root. Uploads and downloads go through IMHelper and report back as
 * broadcasts to Receiver, which finds the entry in one of three maps keyed by file code and then
 * registers, opens or forwards the file.
 */
package com.priberel.teacher.ui.album;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.SelectChatActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List and map changes are made on the main thread; worker threads only send requests, parse
 * replies into local lists and post the results back through handler.
 */
public class ShowAlbumActivity extends BaseActivity {
    private GridView gv_ShowAlbum;
    private ShowAlbumAdapter showAlbumAdapter;
    private Handler handler;
    /**
     * Sort key sent as the order argument of album/getList. It starts as the intent's order extra
     * (null if absent) and the sort handler switches it between "name" and "createtime desc".
     */
    private String order = null;
    /**
     * Album scope from the intent: "0" is the personal album and "1" the public one. It is parsed
     * with Integer.parseInt for requests, so it must be a numeric string.
     */
    private String lookAuth;
    /**
     * Backing list shared with showAlbumAdapter; each change to it is followed by
     * notifyDataSetChanged so the grid redraws.
     */
    private List<AlbumElement> albumElementList;
    /**
     * Folder id that onCreate and the sort handler pass to getAlbumList; it is set when a folder
     * is tapped, while goBack and the write operations use getFolderId() instead.
     */
    private Integer folderId = 0;
    /**
     * Navigation stack of opened folder ids, root excluded: tapping a folder pushes its id, goBack
     * pops, and the last element is the folder shown. onMoveClick also reads it as the chain of
     * ancestors of the current folder.
     */
    private ArrayList<Integer> folderHis;
    private LinearLayout ll_footer;
    /**
     * Entry chosen with the move action and waiting for onMoveClick; set from the long-press menu
     * and cleared by onMoveCancelClick.
     */
    private AlbumElement movealbum;
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;
    /**
     * Menu entry whose text names the order the next click switches to; its click handler toggles
     * both order and this text.
     */
    Map<String, Object> sortMenu;
    private ShowAlbumActivity.Receiver receiver = null;
    /**
     * Keyed by the upload guid, which is also the element's file code and the name of its cache
     * folder.
     */
    private HashMap<String, AlbumElement> uploadings; // 上传中的文件
    private HashMap<String, AlbumElement> openDownloadings; // 下载中的文件（点击后页面打开）
    private HashMap<String, AlbumElement> sendDownloadings; // 下载中的文件（点击后消息转发）
    /**
     * File path waiting for a chat target: set before SelectChatActivity opens, then read and
     * cleared in onActivityResult for request code 1000.
     */
    private String sendFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_showalbum);
        ((Button) findViewById(R.id.btn_back)).setText("返回");
        TextView title_txt = (TextView) findViewById(R.id.txt_title);
        gv_ShowAlbum = (GridView) findViewById(R.id.gv_show_album);
        ll_footer = (LinearLayout) findViewById(R.id.ll_footer);
        albumElementList = new ArrayList<>();
        folderHis = new ArrayList<>();
        handler = new Handler();

        Intent intent = getIntent();
        if (intent != null) {
            // lookAuth must be present in the intent, since equals is called on it directly;
            // values other than "0" and "1" leave the title text unchanged.
            lookAuth = intent.getStringExtra("lookAuth");
            if (lookAuth.equals("0")) {
                title_txt.setText("个人相册");
            } else if (lookAuth.equals("1")) {
                title_txt.setText("公共相册");
            }
            order = intent.getStringExtra("order");
        }


        // The adapter holds this same list instance, so refilling it in place with clear plus
        // addAll is what makes new data appear.
        showAlbumAdapter = new ShowAlbumAdapter(this, albumElementList, app);
        gv_ShowAlbum.setAdapter(showAlbumAdapter);

        gv_ShowAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The folder's id is pushed before loading so that getFolderId(), used by uploads,
                // new folders and moves, refers to the folder now shown.
                AlbumElement albumElement = albumElementList.get(i);
                if (albumElement.getType() == "folders") {
                    folderHis.add(albumElement.getId());
                    folderId = albumElement.getId();
                    getAlbumList(folderId, null);
                } else if (albumElement.getType() == "photos") {
                    openOrDownloadFile(albumElement);
                }

            }
        });

        gv_ShowAlbum.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Builds the action list from album scope, ownership and entry type. In the public
                // album only the creator may rename, delete, move or set a cover, and others may
                // only forward entries that have a file name. In the personal album each folder or
                // photo gets the full menu.
                final AlbumElement albumElement = albumElementList.get(i);
                String[] items = null;
                int creator_id = albumElement.getCreator_id();
                Integer user_id = app.getCurrentUser(false).getUser_id();
                // Maps each dialog position to its label, so a shorter menu still reaches the
                // right action below.
                final HashMap<Integer,String> menuMap=new HashMap<>();

                if (lookAuth.equals("1")){
                    if (user_id==creator_id){
                        if (albumElement.getType().equals("folders")){
                            items=new String[]{"重命名","删除","移动"};
                            menuMap.put(0,"重命名");
                            menuMap.put(1,"删除");
                            menuMap.put(2,"移动");
                        }else if (albumElement.getType().equals("photos")){
                            items=new String[]{"重命名","删除","移动","发送给联系人","设置封面"};
                            menuMap.put(0,"重命名");
                            menuMap.put(1,"删除");
                            menuMap.put(2,"移动");
                            menuMap.put(3,"发送给联系人");
                            menuMap.put(4,"设置封面");
                        }
                    }else {
                        if (albumElement.getFile_name() != null) {
                            items=new String[]{"发送给联系人"};
                            menuMap.put(0,"发送给联系人");
                        }
                    }
                }else if (lookAuth.equals("0")){
                    if (albumElement.getType().equals("folders")){
                        items=new String[]{"重命名","删除","移动"};
                        menuMap.put(0,"重命名");
                        menuMap.put(1,"删除");
                        menuMap.put(2,"移动");
                    }else if (albumElement.getType().equals("photos")){
                        items=new String[]{"重命名","删除","移动","发送给联系人","设置封面"};
                        menuMap.put(0,"重命名");
                        menuMap.put(1,"删除");
                        menuMap.put(2,"移动");
                        menuMap.put(3,"发送给联系人");
                        menuMap.put(4,"设置封面");
                    }
                }

                // No dialog appears when no branch matched, for example an upload placeholder of
                // type "file" or an unknown lookAuth; the press is still consumed.
                if (items != null) {
                    new DialogHelper(ShowAlbumActivity.this)
                            .showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                                @Override
                                public void onClick(int which) {
                                    // Translates the chosen label back to a fixed action index.
                                    // Example: a non-creator in the public album sees only
                                    // "发送给联系人" at position 0; menuMap returns that label, which
                                    // becomes 3, so the switch runs forwarding rather than case 0,
                                    // rename.
                                    if (menuMap.get(which).equals("重命名")){
                                        which=0;
                                    }else if (menuMap.get(which).equals("删除")){
                                        which=1;
                                    }else if (menuMap.get(which).equals("移动")){
                                        which=2;
                                    }else if (menuMap.get(which).equals("发送给联系人")){
                                        which=3;
                                    }else if (menuMap.get(which).equals("设置封面")){
                                        which=4;
                                    }
                                    switch (which) {
                                        case 0:
                                            // Rename dialog prefilled with the folder name, or
                                            // with the file name when the entry has no name.
                                            final EditText et_input = new EditText(ShowAlbumActivity.this);
                                            et_input.setBackgroundResource(R.drawable.edit_white_border);
                                            if (albumElement.getName() != null) {
                                                et_input.setText(albumElement.getName());
                                            } else if (albumElement.getFile_name() != null) {
                                                et_input.setText(albumElement.getFile_name());
                                            }
                                            LinearLayout linearLayout = new LinearLayout(ShowAlbumActivity.this);
                                            linearLayout.setPadding(20, 30, 20, 30);
                                            linearLayout.addView(et_input, new ViewGroup.LayoutParams(
                                                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                                    android.view.ViewGroup.LayoutParams.FILL_PARENT
                                            ));
                                            new AlertDialog.Builder(ShowAlbumActivity.this)
                                                    .setTitle("重命名")
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .setView(linearLayout)
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // A non-null name marks a folder and a file name
                                                            // marks a photo, matching how getAlbumList fills the
                                                            // two kinds; either call reloads the list
                                                            // afterwards.
                                                            if (albumElement.getName() != null) {
                                                                renameFolder(et_input.getText().toString(), albumElement.getId());
                                                            } else if (albumElement.getFile_name() != null) {
                                                                renamePhoto(et_input.getText().toString(), albumElement.getId());
                                                            }
                                                        }
                                                    }).setNegativeButton("取消", null).show();
                                            break;
                                        case 1:
                                            // Folders carry name and photos carry file_name, so
                                            // the confirmation text uses whichever one is
                                            // non-empty.
                                            String element_name = !TextUtils.isEmpty(albumElement.getName()) ? albumElement.getName() : albumElement.getFile_name();
                                            new AlertDialog.Builder(ShowAlbumActivity.this)
                                                    .setMessage("确定要删除 [" + element_name + "]吗?")
                                                    .setTitle("删除")
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // In getAlbumList only folders get a parent_id, so
                                                            // its presence selects the folder delete service
                                                            // over the photo one.
                                                            if (albumElement.getParent_id() != null) {
                                                                deleteFolder(albumElement.getId());
                                                            } else {
                                                                deletePhoto(albumElement.getId());
                                                            }
                                                        }
                                                    }).setNegativeButton("取消", null).show();
                                            break;
                                        case 2:
                                            // Move only records the entry and shows the footer;
                                            // the user then opens the target folder and confirms,
                                            // which calls onMoveClick.
                                            movealbum = albumElement;
                                            ll_footer.setVisibility(View.VISIBLE);
                                            break;
                                        // Forwards the photo to a chat, downloading it first when
                                        // the cache holds no copy.
                                        case 3:
                                            sendOrDownloadFile(albumElement);
                                            break;
                                        case 4:
                                            new AlertDialog.Builder(ShowAlbumActivity.this)
                                                    .setMessage("确定要将此图片设置为封面吗?")
                                                    .setTitle("设置封面")
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The cover goes to the photo's own folder;
                                                            // setFolderCover falls back to the user cover when
                                                            // that folder id is null or not positive.
                                                            if (albumElement.getFile_code() != null) {
                                                                setFolderCover(albumElement.getFile_code(), albumElement.getFolder_id());
                                                            }
                                                        }
                                                    }).setNegativeButton("取消", null).show();
                                            break;
                                    }

                                }
                            });
                }
                // Returning true consumes the long press so the item click does not also fire.
                return true;

            }
        });

        // The receiver is registered and the first load started before the transfer maps exist;
        // this works because broadcasts reach onReceive on the main thread, which cannot happen
        // until onCreate returns.
        initMoreMenu();
        initReceiver();
        getAlbumList(folderId, null);
        uploadings = new HashMap<>();
        openDownloadings = new HashMap<>();
        sendDownloadings = new HashMap<>();
    }

    /**
     * Builds the entries for the top-right button. Two entries, add photo and new folder, go into
     * menuItems, so createMoreMenu takes its popup branch; sortMenu is set up here with its own
     * handler.
     */
    private void initMoreMenu() {
        ArrayList<Map<String, Object>> menuItems = new ArrayList<>();

        //时间排序
        sortMenu = new HashMap<>();
        sortMenu.put("text", "时间排序");
        sortMenu.put(
                "onClick",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label shows the order that a click switches to. From the first label
                        // "时间排序" a click sets "createtime desc" and relabels to "名称排序"; the next
                        // click sets "name" and restores the first label. Each switch reloads the
                        // folder held in folderId.
                        if (sortMenu.get("text").equals("名称排序")) {
                            order = "name";
                            sortMenu.put("text", "时间排序");
                            getAlbumList(folderId, null);
                        } else {
                            order = "createtime desc";
                            sortMenu.put("text", "名称排序");
                            getAlbumList(folderId, null);
                        }
                    }
                });

        //添加照片
        Map<String, Object> mapAddPhoto = new HashMap<>();
        mapAddPhoto.put("text", "添加照片");
        mapAddPhoto.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo picker; its result comes back in onActivityResult, where each
                // picked photo is uploaded.
                MediaHelper.SelectorPhoto(ShowAlbumActivity.this, 1, false);

            }
        });
        menuItems.add(mapAddPhoto);

        //新建目录
        Map<String, Object> newFolder = new HashMap<>();
        newFolder.put("text", "新建目录");
        newFolder.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText et_input = new EditText(ShowAlbumActivity.this);
                et_input.setBackgroundResource(R.drawable.edit_white_border);
                LinearLayout linearLayout = new LinearLayout(ShowAlbumActivity.this);
                linearLayout.setPadding(20, 30, 20, 30);
                linearLayout.addView(et_input, new ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.FILL_PARENT,
                        android.view.ViewGroup.LayoutParams.FILL_PARENT
                ));
                new AlertDialog.Builder(ShowAlbumActivity.this)
                        .setTitle("新建文件夹")
                        .setIcon(android.R.drawable.ic_input_add)
                        .setView(linearLayout)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The new folder goes under the folder shown, because addFolder
                                // reads getFolderId(); its scope is this screen's lookAuth.
                                addFolder(et_input.getText().toString(), 0, Integer.parseInt(lookAuth));
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        menuItems.add(newFolder);
        createMoreMenu(menuItems);
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> menus) {
        final Button btn_more = (Button) findViewById(R.id.btn_more);
        // The default handler opens the popup; the single-entry branch replaces it with that
        // entry's own listener.
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolButtonClick(btn_more);
            }
        });

        btn_more.setText(""); // 默认置空

        btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_add, 0); //设置图标

        btn_more.setVisibility(View.INVISIBLE);

        // With no entries the button stays invisible and popMoreMenu is not created.
        if (menus.size() == 0) {
            return;
        } else if (menus.size() == 1) { // 一个按钮时显示按钮
            // A single entry shows as text when it has no "img", otherwise as a right-side icon
            // bounded to the drawable's minimum size.
            HashMap<String, Object> map = (HashMap<String, Object>) menus.get(0);
            Integer drawableId = (Integer) map.get("img");
            if (drawableId == null) {
                btn_more.setText(map.get("text").toString());
                btn_more.setCompoundDrawables(null, null, null, null);
            } else {
                btn_more.setText("");


                Drawable drawable = getResources().getDrawable(drawableId.intValue());
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); // 设置显示区域
                btn_more.setCompoundDrawables(null, null, drawable, null); //画在右边
            }
            btn_more.setOnClickListener((View.OnClickListener) map.get("onClick"));
            btn_more.setVisibility(View.VISIBLE);
        } else { // 两个以上按钮时显示下拉菜单
            // For several entries a ListView in a PopupWindow shows each entry's img and text;
            // tapping a row runs its listener and then closes the popup.
            View popupWindow_view = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.popupwindow_moremenu, null);

            ListView list_moremenu = (ListView) popupWindow_view
                    .findViewById(R.id.list_moremenu);

            moreMenuList = menus;
            SimpleAdapter adapter = new SimpleAdapter(this, moreMenuList,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            list_moremenu.setAdapter(adapter);
            list_moremenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((View.OnClickListener) moreMenuList.get(position).get("onClick"))
                            .onClick(view);
                    // The listener may have finished the activity, and in that case the popup is
                    // not dismissed.
                    if (ShowAlbumActivity.this == null || ShowAlbumActivity.this.isFinishing()) {
                        return;
                    }
                    popMoreMenu.dismiss();
                }
            });

            popMoreMenu = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable with a background drawable lets a touch outside the
            // popup or the back key close it.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btn_more.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back leaves the current folder; more shows the popup under the button, which needs the
     * popMoreMenu built by the multi-entry branch.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * Pops one level of folder history. Example: with folderHis [5, 9] the list for 5 is loaded;
     * with [5] the root 0 is loaded; with an empty history the activity finishes.
     */
    private void goBack() {
        if (folderHis.size() == 0) {
            finish();
        } else {
            folderHis.remove(folderHis.size() - 1);
            getAlbumList(getFolderId(), null);
        }
    }

    /**
     * The hardware back key takes the same folder-by-folder path as the title bar button and is
     * always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Loads the folders, then the photos, of one folder into albumElementList. A loading dialog
     * covers the request; parsing runs on a worker thread, and the list swap and dialog dismissal
     * are posted to the main thread. The keyword is sent only when non-null.
     */
    public void getAlbumList(final int folderId, final String keyword) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(ShowAlbumActivity.this);
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                // createArgsMap supplies the common request arguments; each album call adds only
                // its own fields.
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("lookAuth", Integer.parseInt(lookAuth));
                    args.put("folderId", folderId);
                    if (keyword != null) {
                        args.put("keyword", keyword);
                    }
                    // order may be null when no sort was chosen and the intent had none; it is put
                    // into the map either way.
                    args.put("order", order);
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/getList", args, Utility.GetApplication(ShowAlbumActivity.this));
                    // Any code other than "0" gives a generic failure toast and leaves the current
                    // list as it is.
                    if (data.get("code").toString().equals("0")) {
                        Object[] folders = (Object[]) data.get("folders");
                        // A new SimpleDateFormat per call keeps it on this worker thread; times
                        // must match yyyy-MM-dd HH:mm:ss or parse throws and the whole load fails.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final ArrayList<AlbumElement> albumElementlist = new ArrayList<>();
                        // A missing or null folders value skips this loop instead of failing, even
                        // though the cast above already ran.
                        if (data.containsKey("folders") && data.get("folders") != null) {
                            Object obj;
                            HashMap<String, Object> folderhp;
                            AlbumElement ae;
                            for (Object folder : folders) {
                                obj = folder;

                                folderhp = (HashMap<String, Object>) obj;
                                ae = new AlbumElement();
                                // Every field but cover_code is required; a missing key throws a
                                // NullPointerException, and the catch turns it into one error
                                // toast for the whole load.
                                ae.setId(Integer.valueOf(folderhp.get("id").toString()));
                                ae.setOrg_id(Integer.valueOf(folderhp.get("org_id").toString()));
                                ae.setParent_id(Integer.valueOf(folderhp.get("parent_id").toString()));
                                ae.setName(folderhp.get("name").toString());
                                ae.setLook_auth(Integer.valueOf(folderhp.get("look_auth").toString()));
                                ae.setCreator_id(Integer.valueOf(folderhp.get("creator_id").toString()));
                                ae.setCreator_name(folderhp.get("creator_name").toString());
                                ae.setCreatetime(simpleDateFormat.parse(folderhp.get("createtime").toString()));
                                ae.setType("folders");
                                // cover_code is optional and is stored only when present.
                                if (folderhp.get("cover_code") != null) {
                                    ae.setConver_code(folderhp.get("cover_code").toString());
                                }
                                albumElementlist.add(ae);
                            }
                        }
                        // Photos are appended after folders, so the grid lists all subfolders
                        // before any photo.
                        Object[] photos = (Object[]) data.get("photos");
                        if (data.containsKey("photos") && data.get("photos") != null) {
                            for (Object photo : photos) {
                                HashMap<String, Object> photohp = (HashMap<String, Object>) photo;
                                AlbumElement ae = new AlbumElement();
                                ae.setId(Integer.valueOf(photohp.get("id").toString()));
                                ae.setOrg_id(Integer.valueOf(photohp.get("org_id").toString()));
                                ae.setFile_code(photohp.get("file_code").toString());
                                // folder_id is optional; a photo without it keeps no folder id,
                                // which setFolderCover treats as a user cover.
                                if (photohp.get("folder_id") != null) {
                                    ae.setFolder_id(Integer.valueOf(photohp.get("folder_id").toString()));
                                }
                                ae.setFile_name(photohp.get("file_name").toString());
                                ae.setLook_auth(Integer.valueOf(photohp.get("look_auth").toString()));
                                ae.setCreator_id(Integer.valueOf(photohp.get("creator_id").toString()));
                                ae.setCreator_name(photohp.get("creator_name").toString());
                                ae.setCreatetime(simpleDateFormat.parse(photohp.get("createtime").toString()));
                                ae.setType("photos");
                                albumElementlist.add(ae);
                            }
                        }
                        // The parsed list replaces the shared one on the main thread, which also
                        // drops any local upload placeholders that uploadFile added.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                albumElementList.clear();
                                albumElementList.addAll(albumElementlist);
                                showAlbumAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        error = "获取列表失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "获取列表失败：" + ex.getMessage();
                } finally {
                    // Runs on every path, so the loading dialog is dismissed whether the load
                    // succeeded or not, with a toast when error was set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ShowAlbumActivity.this);
                            if (error != null) {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Registers an uploaded file with album/addPhoto under the current scope and folder; Receiver
     * calls it when an upload finishes. Success and failure both reload the list, so the local
     * placeholder gives way to the server's entries.
     */
    public void addPhoto(final String file_name, final String file_code) {
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("fileName", file_name);
                    args.put("fileCode", file_code);
                    args.put("lookAuth", Integer.parseInt(lookAuth));
                    args.put("folderId", getFolderId());
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/addPhoto", args, Utility.GetApplication(ShowAlbumActivity.this));
                    if (data.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getAlbumList(getFolderId(), null);
                            }
                        });
                    } else if (data.containsKey("message")) {
                        error = data.get("message").toString();
                    } else {
                        error = "添加图片失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "添加图片失败：" + e.getMessage();
                } finally {
                    // On failure the reload still runs, followed by a toast with the server
                    // message or a generic text.
                    if (error != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getAlbumList(getFolderId(), null);
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Creates a folder under the folder shown; an empty name is rejected with a toast before any
     * thread starts, and success reloads the list.
     */
    public void addFolder(final String name, int i, final int lookAuth) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(ShowAlbumActivity.this, "目录名称不能为空", Toast.LENGTH_SHORT).show();
        } else {
            new Thread(new Runnable() {
                String error = null;
                int folderId = 0;

                @Override
                public void run() {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                    try {
                        args.put("name", name);
                        // getFolderId() runs on the worker thread, so the parent is the folder
                        // shown when the request is built.
                        args.put("parentId", getFolderId());
                        args.put("lookAuth", lookAuth);
                        HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/addFolder", args, Utility.GetApplication(ShowAlbumActivity.this));
                        if (data.get("code").toString().equals("0")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getAlbumList(getFolderId(), null);
                                }
                            });
                        } else if (data.containsKey("message")) {
                            error = data.get("message").toString();
                        } else {
                            error = "添加目录失败";
                        }
                    } catch (Exception e) {
                        Utility.DebugError(e);
                        error = "添加目录失败：" + e.getMessage();
                    }
                }
            }).start();
        }

    }

    /**
     * Renames a photo through album/renamePhoto. The reload in finally runs whatever the outcome,
     * so the grid follows the server, and a toast reports failures.
     */
    public void renamePhoto(String name, final int id) {
        final String fileName = name;
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("fileName", fileName);
                    args.put("id", id);
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/renamePhoto", args, Utility.GetApplication(ShowAlbumActivity.this));
                    // Code "0" needs nothing here because the reload in finally shows the new
                    // name.
                    if (data.get("code").toString().equals("0")) {
                    } else if (data.containsKey("message")) {
                        error = data.get("message").toString();
                    } else {
                        error = "照片重命名失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "照片重命名失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                            if (error != null)
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as renamePhoto, for folders, sending the new text as name to album/renameFolder.
     */
    public void renameFolder(String name, final int id) {
        final String name2 = name;
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("name", name2);
                    args.put("id", id);
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/renameFolder", args, Utility.GetApplication(ShowAlbumActivity.this));
                    if (data.get("code").toString().equals("0")) {
                    } else if (data.containsKey("message")) {
                        error = data.get("message").toString();
                    } else {
                        error = "目录重命名失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "目录重命名失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                            if (error != null)
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Deletes one photo by id; as with the rename calls, the list reloads in finally and failures
     * are shown as a toast.
     */
    public void deletePhoto(final int id) {
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("id", id);
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/deletePhoto", args, Utility.GetApplication(ShowAlbumActivity.this));
                    if (data.get("code").toString().equals("0")) {
                    } else if (data.containsKey("message")) {
                        error = data.get("message").toString();
                    } else {
                        error = "删除照片失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "删除照片失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                            if (error != null)
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Deletes one folder by id through album/deleteFolder; the reload in finally shows the result.
     */
    public void deleteFolder(final int id) {
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("id", id);
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/deleteFolder", args, Utility.GetApplication(ShowAlbumActivity.this));
                    if (data.get("code").toString().equals("0")) {
                    } else if (data.containsKey("message")) {
                        error = data.get("message").toString();
                    } else {
                        error = "删除目录失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "删除目录失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                            if (error != null)
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Loads only folders from album/getListFolder with explicit scope, folder and order, and
     * refills the shared list as getAlbumList does. Here the folders array and each field,
     * conver_code included, are required; a missing one throws and ends in an error toast.
     */
    public void getListFolder(final int lookAuth, final int folderId, final String order) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    args.put("lookAuth", lookAuth);
                    args.put("folderId", folderId);
                    args.put("order", order);
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/getListFolder", args, Utility.GetApplication(ShowAlbumActivity.this));
                    if (data.get("code").toString().equals("0")) {
                        Object[] folders = (Object[]) data.get("folders");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final ArrayList<AlbumElement> albumElementlist = new ArrayList<>();
                        for (Object folder : folders) {
                            HashMap<String, Object> folderhp = (HashMap<String, Object>) folder;
                            AlbumElement ae = new AlbumElement();
                            ae.setId(Integer.valueOf(folderhp.get("id").toString()));
                            ae.setOrg_id(Integer.valueOf(folderhp.get("org_id").toString()));
                            ae.setParent_id(Integer.valueOf(folderhp.get("parent_id").toString()));
                            ae.setName(folderhp.get("name").toString());
                            ae.setLook_auth(Integer.valueOf(folderhp.get("look_auth").toString()));
                            ae.setCreator_id(Integer.valueOf(folderhp.get("creator_id").toString()));
                            ae.setCreator_name(folderhp.get("creator_name").toString());
                            ae.setCreatetime(simpleDateFormat.parse(folderhp.get("createtime").toString()));
                            // conver_code is read with toString, so one folder without it fails
                            // the whole load.
                            ae.setConver_code(folderhp.get("conver_code").toString());
                            albumElementlist.add(ae);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                albumElementList.clear();
                                albumElementList.addAll(albumElementlist);
                                showAlbumAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        error = "获取目录列表失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "获取目录列表失败：" + e.getMessage();
                } finally {
                    UIHelper.dismissLoadingDialog(pd, ShowAlbumActivity.this);
                    if (error != null) {
                        final String finalError = error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, finalError);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Moves movealbum into the folder shown. A folder cannot go into itself or any of its
     * descendants, and nothing is sent when the target is the entry's current parent.
     */
    public void onMoveClick(View v) {
        if (movealbum.getType().equals("folders")) {
            // folderHis is the chain from the root to the folder shown, so finding the moved
            // folder's id there means the target lies inside it. Example: moving folder 5 while
            // folderHis is [5, 9] is refused.
            for (Integer folder_id : folderHis) {
                if (folder_id.intValue() == movealbum.getId().intValue()) {
                    ApplicationHelper.toastShort(this, "不能移动到子目录中");
                    return;
                }
            }
        }
        // Folders compare parent_id and photos compare folder_id with the current folder; a match
        // means the user has not opened another folder, so a path is asked for.
        if (movealbum.getType().equals("folders")) {
            if (movealbum.getParent_id() == getFolderId()) {
                ApplicationHelper.toastShort(this, "请选择路径");
                return;
            }
        } else {
            if (movealbum.getType().equals("photos")) {
                if (movealbum.getFolder_id() == getFolderId()) {
                    ApplicationHelper.toastShort(this, "请选择路径");
                    return;
                }
            }
        }

        // Photos use album/movePhoto with key folderId and folders use album/moveFolder with key
        // parentId; both send the folder shown as the target.
        String key = "folderId";
        String service = "movePhoto";
        if (movealbum.getType().equals("folders")) {
            key = "parentId";
            service = "moveFolder";
        }
        final String finalKey = key;
        final String finalService = service;
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                args.put("id", movealbum.getId());
                args.put(finalKey, getFolderId());
                try {
                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/" + finalService, args, Utility.GetApplication(ShowAlbumActivity.this));
                    // The containsKey check means a reply without code falls through to message or
                    // the generic error rather than throwing.
                    if (data.containsKey("code") && data.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getAlbumList(getFolderId(), null);
                            }
                        });
                    } else if (data.containsKey("message")) {
                        error = data.get("message").toString();
                    } else {
                        error = "移动失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "移动失败：" + ex.getMessage();
                } finally {
                    // The footer hides after success and failure alike; movealbum stays set until
                    // the next move is chosen or cancelled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ll_footer.setVisibility(View.GONE);
                            if (error != null) {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                            }

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Leaves move mode without sending any request.
     */
    public void onMoveCancelClick(View v) {
        ll_footer.setVisibility(View.GONE);
        movealbum = null;
    }

    /**
     * Sets a cover from a photo's file code. A positive folder id selects album/setFolderCover
     * with that id; otherwise album/setUserCover is called without an id. The list reloads in
     * finally.
     */
    public void setFolderCover(final String fileCode, final Integer folderid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String service = "setUserCover";
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    if (folderid != null && folderid > 0) {
                        service = "setFolderCover";
                        args.put("id", folderid);
                    }
                    args.put("coverCode", fileCode);

                    HashMap<String, Object> data = ServerHelper.RequestService("minva", "album/" + service, args, Utility.GetApplication(ShowAlbumActivity.this));
                    // The reply's code and message change nothing here; the reload in finally is
                    // the only visible effect.
                    if (data.get("code").toString().equals("0")) {
                    } else if (data.containsKey("message")) {
                        data.get("message").toString();
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    String error = "设置目录封面失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Handles two results: picked photos to upload, and the chat chosen for forwarding under
     * request code 1000, which sendOrDownloadFile launches. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                // The picker may return no extras or an empty list, and then nothing is uploaded.
                if (data == null || data.getExtras() == null) {
                    return;
                }
                List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (photos == null || photos.isEmpty()) {
                    return;
                }
                // Each photo is uploaded on its own with its own guid, so several uploads can run
                // and report progress at once.
                for (PhotoModel photo : photos) {
                    // 上传
                    uploadFile(photo.getOriginalPath());
                }
            } else if (requestCode == 1000) {
                // The chat screen returns ids as strings; empty ones are passed on as null.
                String contact_group_type = data.getStringExtra("groupType");
                String contact_group_id = data.getStringExtra("groupId");
                String contact_group_name = data.getStringExtra("groupName");
                String contact_other_id = data.getStringExtra("otherId");
                sendFileMsg(sendFilePath,
                        "file",
                        TextUtils.isEmpty(contact_group_id) ? null : Integer.valueOf(contact_group_id),
                        contact_group_type,
                        TextUtils.isEmpty(contact_other_id) ? null : Integer.valueOf(contact_other_id),
                        contact_group_name);
                // Cleared after use so a later result cannot send the same file again.
                sendFilePath = null;
                // The toast follows storing the message; the transfer itself goes on in
                // sendFileMsg's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationHelper.toastShort(ShowAlbumActivity.this, "已发送");
                    }
                });
            }
        }
    }

    /**
     * Chooses a viewer by extension: the listed image types open in the in-app image viewer, other
     * files through an intent from MediaHelper.openFile. A null intent does nothing, and a start
     * that fails for lack of a handling app shows a toast.
     */
    private void openFile(String file_path) {
        String ext = FileHelper.getExtensionName(file_path);

        if (ext.equals("jpg") ||
                ext.equals("gif")
                || ext.equals("png")
                || ext.equals("jpeg")
                || ext.equals("bmp")
                || ext.equals("timg")) {
            ApplicationHelper.openImage(this, file_path);
        } else {
            Intent intent = MediaHelper.openFile(file_path);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ApplicationHelper.toastShort(ShowAlbumActivity.this, "没有找到适合的程序打开该文件，请先安装");
                }
            }
        }
    }

    /**
     * Copies a picked file into cacheDir/attach/<guid>/ and uploads the copy. A placeholder with
     * progress 0 and transferring 1 goes to the top of the grid and into uploadings under that
     * guid, which is its file code. When Receiver sees the upload finish, addPhoto registers it on
     * the server.
     */
    public void uploadFile(String file) {
        String guid = Utility.GetGUID();
        String dir = app.getCurrentUser(false).getCacheDir() + "attach/" + guid + "/";
        String fileName = FileHelper.getFileName(file);

        // If the copy fails, nothing is added or uploaded and a toast reports it.
        if (FileHelper.copyGeneralFile(file, dir, null)) {
            File fInfo = new File(dir + fileName);
            AlbumElement albumElement = new AlbumElement();
            albumElement.setCreatetime(new Date());
            albumElement.setCreator_name(Utility.GetApplication(ShowAlbumActivity.this).getCurrentUser(false).getName());
            albumElement.setFile_code(guid);
            albumElement.setFile_name(fInfo.getName());
            albumElement.setFile_size(fInfo.length());
            albumElement.setLook_auth(Integer.parseInt(lookAuth));
            albumElement.setProgress(0.0);
            albumElement.setTransferring(1);
            albumElement.setCreator_id(app.getCurrentUser(false).getUser_id());
            // Type "file" matches none of the click or long-press branches, so the placeholder
            // offers no actions until a reload replaces it.
            albumElement.setType("file");

            albumElementList.add(0, albumElement);
            uploadings.put(guid, albumElement);
            showAlbumAdapter.notifyDataSetChanged();
            // The copy's full path and the guid go to the uploader; progress and completion come
            // back as broadcasts handled by Receiver.
            IMHelper.uploadAttach(Utility.GetApplication(this),
                    "album.photo",
                    dir + fileName,
                    guid,
                    0,
                    true
            );
        } else {
            ApplicationHelper.toastShort(this, "复制文件出错");
        }
    }

    // 初始化接收器
    private void initReceiver() {
        // Listens for the four attachment transfer actions while the activity lives; onDestroy
        // unregisters it.
        receiver = new ShowAlbumActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.attachmentUploadProgress");
        filter.addAction("com.priberel.teacher.attachmentUploadFinish");
        filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
        filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
        registerReceiver(receiver, filter);
    }

    // 发送文件
    private void sendOrDownloadFile(AlbumElement albumElement) {
        // Forwarding needs a local copy. A cached file opens the chat picker at once; otherwise
        // the file downloads, is tracked in sendDownloadings, and this method runs again from
        // Receiver when the download ends. A path outside the cache gives null and nothing
        // happens.
        String path = getAttachPath(albumElement);
        if (path == null) {
            return;
        }
        if (new File(path).exists()) {
            sendFilePath = path;
            CommonUtils.launchActivityForResult(this, SelectChatActivity.class, 1000);
        } else {
            // Marks the entry as transferring and keys it by file code so progress broadcasts can
            // find it.
            albumElement.setTransferring(1);
            sendDownloadings.put(albumElement.getFile_code(), albumElement);
            showAlbumAdapter.notifyDataSetChanged();
            IMHelper.downloadAttach(app,
                    0,
                    albumElement.getFile_code(),
                    path,
                    "album.photo",
                    albumElement.getId());
        }
    }

    /**
     * Builds cacheDir/attach/<file_code>/<file_name> and returns it only if its canonical form
     * stays under the attach folder, otherwise null. Example: file code "a" with name
     * "../../x.jpg" resolves above attach/, so null is returned.
     */
    private String getAttachPath(AlbumElement albumElement) {
        String base = app.getCurrentUser(false).getCacheDir() + "attach/";
        String path = base + albumElement.getFile_code() + "/" + albumElement.getFile_name();
        try {
            String basePath = new File(base).getCanonicalPath() + File.separator;
            // The trailing separator keeps a sibling folder whose name merely starts with "attach"
            // from passing the prefix test.
            if (new File(path).getCanonicalPath().startsWith(basePath)) {
                return path;
            }
        } catch (IOException ex) {
            Utility.DebugError(ex);
        }
        return null;
    }

    // 保存文件消息，由消息处理器发出
    public void sendFileMsg(String path, String content_type, Integer group_id, String group_type, Integer receiver_id, String group_name) {
        // Stores an outgoing file message and hands it to MessageHelper.sendFile on a new thread;
        // an empty path or content type returns before anything is stored.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(content_type)) {
            return;
        }

        // The message gets a fresh GUID id, the server time, the current user as sender, and
        // working transfer status with zero bytes sent; the file name becomes its content.
        final Msg msg = new Msg();
        msg.setGroup_id(group_id);
        msg.setGroup_type(group_type);
        msg.setGroup_name(group_name);
        msg.setCreate_time(new Date());
        msg.setDirectiond("out");
        msg.setId(Utility.GetGUID());
        msg.setMsg_time(ServerHelper.GetServerTime(app));
        msg.setOrg_id(app.getCurrentUser(false).getOrg_id());
        msg.setReceiver_id(receiver_id);
        msg.setSender_id(app.getCurrentUser(false).getUser_id());
        msg.setSender_name(app.getCurrentUser(false).getName());
        msg.setSender_sex(app.getCurrentUser(false).getSex());
        msg.setSender_head_id(app.getCurrentUser(false).getHead_id());
        msg.setTransfer_status(MessageHelper.Transfer_status_working);
        msg.setUser_id(app.getCurrentUser(false).getUser_id());
        msg.setView_status(1);
        msg.setPlay_status(2);
        msg.setContent(FileHelper.getFileName(path));
        msg.setType("im_file");
        msg.setContent_type(content_type);
        msg.setFile_path(path);
        msg.setFile_size(FileHelper.getFileSize(path));
        msg.setFile_transferred_size(0L);
        msg.setThumbnail(0);

        // Inserted before sending starts, so the message is in the local database while the
        // transfer runs.
        DBHelper.getSession(this, true).getMsgDao().insert(msg);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHelper.sendFile(app, msg);
            }
        }).start();
    }

    /**
     * Same cache check as sendOrDownloadFile, but a finished download is opened instead of
     * forwarded, and tracking goes through openDownloadings.
     */
    private void openOrDownloadFile(AlbumElement albumElement) {
        String path = getAttachPath(albumElement);
        if (path == null) {
            return;
        }
        if (new File(path).exists()) {
            openFile(path);
        } else {
            albumElement.setTransferring(1);
            openDownloadings.put(albumElement.getFile_code(), albumElement);
            showAlbumAdapter.notifyDataSetChanged();
            IMHelper.downloadAttach(app,
                    0,
                    albumElement.getFile_code(),
                    path,
                    "album.photo",
                    albumElement.getId());
        }
    }

    /**
     * Current folder: the top of folderHis, or 0 for the root when the history is empty.
     */
    private Integer getFolderId() {
        if (folderHis.size() > 0) {
            return folderHis.get(folderHis.size() - 1);
        }
        return 0;
    }


    /**
     * unregisterReceiver throws when the receiver is not registered; such an error is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    // 广播接收器（通知消息）
    public class Receiver extends BroadcastReceiver {

        /**
         * Routes transfer broadcasts by action. Progress extras are "<file_code>,<progress>" and
         * finish extras are the bare file code. Only entries found in the matching map react, so
         * other transfers are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();
                String argstr = intent.getStringExtra("args");

                if (action.equals("com.priberel.teacher.attachmentUploadProgress")) {
                    // 文件上传中

                    String[] args = argstr.split(",");
                    // Example: args "abc,42.5" sets progress 42.5 on the upload keyed abc and
                    // redraws the grid.
                    String file_code = args[0];
                    String progress = args[1];
                    if (uploadings.containsKey(file_code)) {
                        uploadings.get(file_code).setProgress(Double.parseDouble(progress));
                        showAlbumAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
                    // 文件上传完成
                    if (uploadings.containsKey(argstr)) {
                        // The entry leaves uploadings once addPhoto starts; that call's reload
                        // then replaces the placeholder with server data.
                        AlbumElement ae = uploadings.get(argstr);
                        ae.setTransferring(0);
                        addPhoto(ae.getFile_name(), argstr);
                        uploadings.remove(argstr);
                        showAlbumAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
                    // 文件下载中

                    String[] args = argstr.split(",");
                    String file_code = args[0];
                    String progress = args[1];
                    // Open downloads are checked before forwarding downloads for the same file
                    // code, so only one of them takes the update.
                    if (openDownloadings.containsKey(file_code)) {
                        openDownloadings.get(file_code).setProgress(Double.parseDouble(progress));
                        showAlbumAdapter.notifyDataSetChanged();
                    } else if (sendDownloadings.containsKey(file_code)) {
                        sendDownloadings.get(file_code).setProgress(Double.parseDouble(progress));
                        showAlbumAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
                    // 文件下载完成
                    if (openDownloadings.containsKey(argstr)) {
                        // The path is rebuilt from the cache folder, file code and file name, the
                        // same layout getAttachPath gave the download.
                        AlbumElement ae = openDownloadings.get(argstr);
                        ae.setTransferring(0);
                        String dir = app.getCurrentUser(false).getCacheDir() + "attach/" + ae.getFile_code() + "/";
                        openDownloadings.remove(argstr);
                        showAlbumAdapter.notifyDataSetChanged();
                        openFile(dir + ae.getFile_name());
                    } else if (sendDownloadings.containsKey(argstr)) {
                        AlbumElement ae = sendDownloadings.get(argstr);
                        ae.setTransferring(0);
                        String dir = app.getCurrentUser(false).getCacheDir() + "attach/" + ae.getFile_code() + "/";
                        // sendOrDownloadFile, now finding the file on disk, sets sendFilePath
                        // again and opens the chat picker.
                        sendFilePath = dir + ae.getFile_name();
                        sendDownloadings.remove(argstr);
                        showAlbumAdapter.notifyDataSetChanged();
                        sendOrDownloadFile(ae);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an args string without a comma, is logged and that
                // broadcast is dropped.
                Utility.DebugError(e);
            }
        }
    }

}
