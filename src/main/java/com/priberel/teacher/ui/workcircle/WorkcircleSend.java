/*
 * Lets a user compose and publish a work-circle post in one of three modes read from the intent
 * extra "mode": "text", "img" or "link". Child screens fill in location, visibility users, tag,
 * pictures and attachment files, and their results come back through onActivityResult by request
 * code. Sending first validates the input, then posts the text fields to "workcircle/add" on a
 * background thread. It then starts one upload per picture and attachment, each keyed by a GUID in
 * uploadings. Broadcasts remove those GUIDs as uploads end, and when none remain the loading
 * dialog pd closes and the activity finishes with a result.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作圈发送动态
 */
public class WorkcircleSend extends BaseActivity implements View.OnClickListener {
    /**
     * Built only in createMoreMenu's multi-entry branch and shown by onToolButtonClick; onCreate
     * passes a one-entry menu, so this screen leaves it unset.
     */
    PopupWindow popMoreMenu;
    /**
     * Entries for the popup list; each map may hold "img" (a drawable id), "text" and "onClick" (a
     * View.OnClickListener).
     */
    List<Map<String,Object>> moreMenuList;

    private Handler handler;
    private EditText et_text;
    private EditText et_url;
    private TextView tv_location;
    private TextView tv_lookAuth;
    private TextView tv_tag;
    /**
     * Comma-separated user ids returned by the user selector (request 1002); a non-empty value
     * makes send() set look to 1 and onUpload add an authInfo list.
     */
    private String userIds;
    private MeansGridView gv_img;
    private RelativeLayout rl_location,rl_lookAuth,rl_tag;
    private RelativeLayout rl_attachment;
    /**
     * Local file paths of the chosen pictures; GridAdapter reads this list directly and shows one
     * extra cell after it for adding more.
     */
    private ArrayList<String> pics; //预览文件列表
    /**
     * Attachment file paths; onActivityResult skips a path already in the list, and the attachment
     * row caps the total at 9.
     */
    private List<String> attachList; //选中附件列表
    private LinearLayout ll_attach; //附件面板

    /**
     * Read once from the intent; the branches in onCreate, send, onUpload and the success handler
     * all compare against "text", "img" or "link".
     */
    private String mode;
    /**
     * Created only in "img" mode, so the picture-result branches of onActivityResult depend on
     * that mode.
     */
    private GridAdapter imgAdapter;
    private Receiver receiver = null;
    /**
     * 1 when only the selected users may view the post, 0 when it is public; set by send() just
     * before onUpload reads it.
     */
    private int look; // 是否限定查看用户

    /**
     * Created on the main thread via the handler; closed on request failure, on an immediate
     * finish, or by Receiver after the last upload.
     */
    private ProgressDialog pd;
    /**
     * GUID keys for uploads still in progress, each mapped to "Y"; uploadFile fills it and
     * Receiver drains it.
     */
    private HashMap uploadings = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_send);
        mode = this.getIntent().getStringExtra("mode");
        // Created on the main thread, so runnables posted from the upload thread or the receiver
        // run on the UI thread.
        handler = new Handler();

        pics = new ArrayList<String>();
        attachList = new ArrayList<String>();
        et_text = (EditText)this.findViewById(R.id.et_text);
        et_url = (EditText)this.findViewById(R.id.et_url);
        gv_img = this.findViewById(R.id.gv_img);
        rl_lookAuth = this.findViewById(R.id.rl_lookAuth);
        ll_attach = this.findViewById(R.id.ll_attach);
        tv_lookAuth = this.findViewById(R.id.tv_lookAuth);
        rl_attachment = this.findViewById(R.id.rl_attachment);
        rl_tag = this.findViewById(R.id.rl_tag);
        tv_tag = this.findViewById(R.id.tv_tag);
        rl_location = this.findViewById(R.id.rl_location);
        tv_location = this.findViewById(R.id.tv_location);
        String title = "";


        // The location row is hidden on an intranet connection, so tv_location keeps its layout
        // text.
        if(app.isIntranet()){
            rl_location.setVisibility(View.GONE);
        }
        if(mode.equals("text")){
            title = "发表文字";
        }else if(mode.equals("img")){
            pics.clear();
            // "img" mode expects a "pic" string array in the intent; every path is copied into
            // pics.
            String[] items = this.getIntent().getStringArrayExtra("pic");
            for(String it:items){
                pics.add(it);
            }
            gv_img.setVisibility(View.VISIBLE);
            imgAdapter = new WorkcircleSend.GridAdapter(this);
            gv_img.setAdapter(imgAdapter);
            // Runs after setAdapter because the height helper returns without changes when the
            // grid has no adapter.
            setGridViewHeightBasedOnChildren(gv_img);
            imgAdapter.notifyDataSetChanged();
            gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The last cell (index pics.size()) is the add button. For example, with 3
                    // pictures, tapping position 3 opens the photo selector for at most 6 more.
                    if (position == pics.size()) {
                        MediaHelper.SelectorPhoto(WorkcircleSend.this, 9 - pics.size(), true);

                    } else {
                        // Any other cell opens the preview with its index and the whole list; the
                        // edited list comes back under request code 1004.
                        Intent intent = new Intent(WorkcircleSend.this, WorkcirclePhotoActivity.class);
                        intent.putExtra("ID", position);
                        intent.putExtra("image", pics);
                        WorkcircleSend.this.startActivityForResult(intent, 1004);
                    }
                }
            });
            title = "分享图片";
        }else if(mode.equals("link")){
            // Link mode shows the URL field and hides location, attachment and tag, so those
            // values stay as the layout sets them.
            et_url.setVisibility(View.VISIBLE);
            rl_location.setVisibility(View.GONE);
            rl_attachment.setVisibility(View.GONE);
            rl_tag.setVisibility(View.GONE);

            title = "分享链接";
        }
        TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
        txt_title.setText(title);
        txt_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        rl_location.setOnClickListener(this);
        rl_attachment.setOnClickListener(this);
        rl_lookAuth.setOnClickListener(this);
        rl_tag.setOnClickListener(this);
        et_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the scrolling parent from taking the gesture so long text can scroll
                // inside the field; returning false leaves normal EditText handling in place.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // A single "发送" entry makes createMoreMenu put the send action directly on the toolbar
        // button.
        List<Map<String,Object>> menuList = new ArrayList<Map<String,Object>> ();
        Map<String,Object> menuItem = new HashMap<String,Object>();
        menuItem.put("text","发送");
        menuItem.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        menuList.add(menuItem);
        createMoreMenu(menuList);

        // Registered here so upload broadcasts reach this screen; onDestroy unregisters it.
        initReceiver();
    }


    @Override
    public void createMoreMenu(List<Map<String,Object>> menuList){
        final Button moreButton = (Button) this.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolButtonClick(moreButton);
            }
        });
        moreButton.setText("");
        moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // Stays invisible unless one of the branches below makes it visible.
        moreButton.setVisibility(View.INVISIBLE);
        if(menuList.size() == 0){
            return;
        }
        if(menuList.size() == 1){
            HashMap item = (HashMap)menuList.get(0);
            // A missing "img" key gives null here, which selects the text-only display.
            Integer image = (Integer)item.get("img");
            if(image == null){
                moreButton.setText(item.get("text").toString());
                moreButton.setCompoundDrawables(null, null, null, null);
            }else{
                moreButton.setText("");
                Drawable drawable= this.getResources().getDrawable(image);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                moreButton.setCompoundDrawables(null, null, drawable, null);
            }
            // Replaces the popup listener set above, so a single entry never goes through
            // popMoreMenu.
            moreButton.setOnClickListener((View.OnClickListener) item.get("onClick"));
            moreButton.setVisibility(View.VISIBLE);
        }else{
            View moreView = LayoutInflater.from(this.getApplicationContext())
                    .inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) moreView.findViewById(R.id.list_moremenu);
            moreMenuList = menuList;
            SimpleAdapter adapter = new SimpleAdapter(this, moreMenuList,
                    R.layout.listview_moremenu, new String[] { "img","text" },
                    new int[] { R.id.img_mormenu, R.id.txt_mormenu });
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ((View.OnClickListener)moreMenuList.get(position).get("onClick")).onClick(view);
                    if(WorkcircleSend.this ==null || WorkcircleSend.this.isFinishing()){
                        return;
                    }
                    popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focus, outside-touch and a background drawable together let a touch outside or the
            // back key dismiss the popup.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            moreButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 工具栏按钮点击
     * @param v
     */
    public void onToolButtonClick(View v){
        if(v.getId() == R.id.btn_back){ //后退按钮
            // The back button ends with the same result as a finished send.
            this.onFinsh();
        }else if(v.getId() == R.id.btn_more){  //更多按钮
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    public void onClick(View v) {
        // Each row opens a child screen with its own request code (1001 map, 1002 users, 1003 tag,
        // or the file selector); onActivityResult applies the result.
        switch(v.getId()){
            case R.id.rl_location:
                Intent intent = new Intent(this,WorkcircleMap.class);
                startActivityForResult(intent, 1001);
                break;

            case R.id.rl_lookAuth:
                String tag = null;
                // When visibility is not public, the tag holds the ids stored by the last 1002
                // result and is passed to openUserSelector; a public post passes null.
                if(!tv_lookAuth.getText().toString().equals("公开")){
                    tag = tv_lookAuth.getTag().toString();
                }
                ApplicationHelper.openUserSelector(this,"选择用户", tag,null,false,false,1002);
                break;

            case R.id.rl_tag:
                startActivityForResult(new Intent(this,WorkcircleLable.class), 1003);
                break;

            case R.id.rl_attachment://附件
                // Allows at most 9 attachments in total. For example, with 7 already chosen up to
                // 2 more can be picked; with 9 only the toast appears.
                int maxNumber = 9 - attachList.size();
                if(maxNumber > 0 ){
                    MediaHelper.SelectorFiles(this, maxNumber, true, false);
                }else{
                    Toast.makeText(this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Checks the input required by the mode: at least one picture for "img", non-empty text for
     * "text", a URL for "link". It returns on the first failure and otherwise starts onUpload.
     */
    private void send(){

        if(mode.equals("img") && pics != null && pics.size() == 0){
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        if(mode.equals("text") && TextUtils.isEmpty(et_text.getText().toString())){
            et_text.setError("请输入内容");
            et_text.requestFocus();
            return;
        }
        if(mode.equals("link") && TextUtils.isEmpty(et_url.getText().toString())){
            et_url.setError("请输入链接地址");
            et_url.requestFocus();
            return;
        }

        // look is derived from userIds at send time, not from the label, so only a non-empty 1002
        // result restricts viewers.
        if(!TextUtils.isEmpty(userIds)){
            look =1; //仅指定用户可查看
        }else{
            look =0; //公开
        }


        onUpload();
    }

    /**
     * Shows the loading dialog and then makes the network request on a new thread. All UI work
     * returns to the main thread through the handler.
     */
    public void onUpload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd =  UIHelper.showLoadingDialog(WorkcircleSend.this);
            }
        });

        new Thread(new Runnable() {
            String error = null;
            @Override
            public void run() {
                // 提交数据
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleSend.this), true);
                if (mode.equals("img") ){
                }
                // An empty text gets a default caption in "img" and "link" modes; "text" mode
                // reaches here only with text, since send() checks it.
                if(mode.equals("img") && TextUtils.isEmpty(et_text.getText().toString())){
                    args.put("content",  "分享了一组图片...");
                }else if(mode.equals("link") && TextUtils.isEmpty(et_text.getText().toString())){
                    args.put("content",  "分享了一条链接...");
                }else{
                    args.put("content",  et_text.getText().toString());
                }
                args.put("location",  tv_location.getText().toString());
                args.put("lookAuth",  look);
                args.put("tag",  tv_tag.getText().toString());
                if(look == 1){ //仅指定用户可查看
                    // Builds one access entry per id. For example, userIds "a,b" gives authInfo
                    // [{type:user,id:a},{type:user,id:b}].
                    String[] arrays = userIds.split(",");
                    Map<String,String>[] accessList = new Map[arrays.length];
                    int i=0;
                    for(String item : arrays){
                        Map<String,String> accessItem = new HashMap<String,String> ();
                        accessItem.put("type", "user");
                        accessItem.put("id", item);
                        accessList[i++] = accessItem;
                    }
                    args.put("authInfo", accessList);
                }
                if (mode.equals("link") ){
                    args.put("url",  et_url.getText().toString());
                }
                try {
                    final HashMap resMap = ServerHelper.RequestService("sys", "workcircle"
                            + "/" + "add", args, Utility.GetApplication(WorkcircleSend.this));
                    // A code of "0" means the post was created.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Link posts, and posts with no files, finish at once. Otherwise
                                // the new post id "wcMsgId" ties each upload to the post. For
                                // example, 2 pictures and 1 attachment give totalCount 3 and three
                                // GUIDs in uploadings.
                                int totalCount = pics.size() + attachList.size();
                                if(mode.equals("link") || totalCount==0){
                                    UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                    onFinsh();
                                }else{
                                    int  workcircleMessageId = Integer.parseInt(resMap.get("wcMsgId").toString());
                                    Utility.DebugMsg("wcMsgId: " + workcircleMessageId);
                                    uploadFile(workcircleMessageId);
                                }

                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        // For another code that has a "message", the dialog is closed and the
                        // server message is shown in an alert.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                ApplicationHelper.Alert(WorkcircleSend.this,
                                        resMap.get("message").toString());
                            }
                        });
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    // The message is kept in the runnable's field so the finally block can show it
                    // on the main thread.
                    error = "提交数据失败: " + ex.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Acts only when an exception was caught; the success and
                            // server-message paths have already posted their own UI work.
                            if (error != null) {
                                UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                ApplicationHelper.toastShort(WorkcircleSend.this, error);
                            }
                        }
                    });
                }
            }
        }).start();

    }

    private void onFinsh(){
        // -1 is Activity.RESULT_OK, so the caller sees a completed action with an empty intent.
        this.setResult(-1, new Intent());
        this.finish();
    }

    /**
     * Starts every picture upload, then every attachment upload; each one adds a GUID to
     * uploadings, and Receiver removes it later.
     */
    private  void uploadFile(int  workcircleMessageId){
        for(String imgFile:pics){
            addImage(imgFile, workcircleMessageId);
        }
        for(String attachFile:attachList){
            addAttach(attachFile, workcircleMessageId);
        }
    }

    public void addImage(String filename , int workcircleMessageId) {
        String guid = Utility.GetGUID();
        // The GUID passed here is the value Receiver expects in the broadcast's "args" extra; it
        // is recorded so the finish can wait for it.
        IMHelper.uploadAttach(Utility.GetApplication(this), "workcircle.image", filename, guid, workcircleMessageId, false);
        uploadings.put(guid,"Y");
    }

    public void addAttach(String filename , int workcircleMessageId) {
        String guid = Utility.GetGUID();
        // Same as addImage, but it uses the "workcircle.attach" type for non-image files.
        IMHelper.uploadAttach(Utility.GetApplication(this), "workcircle.attach", filename, guid, workcircleMessageId, false);
        uploadings.put(guid,"Y");
    }

    /**
     * Sets the grid's height so it can show every row inside a scrolling layout. It adds the
     * measured height of the first cell in each row of four, then 25 pixels. For example, 5
     * pictures plus the add cell make 6 items; i takes 0 and 4, so height = 2 × cell height + 25.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        // 获取GridView的adapter
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight=0;

        // 每行4列，每行取一个子项计算高度
        for (int i = 0; i < listAdapter.getCount(); i += 4) {// listAdapter.getCount()返回数据项的数目

            View listItem = listAdapter.getView(i, null, gridView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        int dpi = 25;
        // A fixed 25 pixels, not scaled by screen density, is added for spacing.
        int item_distance = dpi;
        params.height = totalHeight+item_distance;

        // params.height最后得到整个GridView完整显示需要的高度
        gridView.setLayoutParams(params);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; each request code is checked separately below.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) { //选择地址
                if (data != null) {
                    tv_location.setText(data.getStringExtra("location"));
                }
            }
            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                // The selector returns PhotoModel objects under "photos"; their original paths are
                // added to pics, and an empty list changes nothing.
                if (data != null && data.getExtras() != null) {
                    @SuppressWarnings("unchecked")
                    final List<PhotoModel> photoModels = (List<PhotoModel>) data
                            .getExtras().getSerializable("photos");
                    if (photoModels == null || photoModels.isEmpty()) {
                        return;
                    }
                    for (PhotoModel item : photoModels) {
                        pics.add(item.getOriginalPath());
                    }
                    setGridViewHeightBasedOnChildren(gv_img);
                    imgAdapter.notifyDataSetChanged();
                }
            }
            if (requestCode == 1002){ //选择用户
                // A non-empty id list is kept in the tag and shown as user names; an empty one
                // resets the label to "公开" but leaves the old tag.
                userIds = data.getStringExtra("args");
                if(!TextUtils.isEmpty(userIds)){
                    tv_lookAuth.setTag(userIds);
                    tv_lookAuth.setText(UserHelper.getUserNamesByIds(userIds,this,false,false));
                    tv_lookAuth.setError(null);
                }else{
                    tv_lookAuth.setText("公开");
                }
            }
            if(requestCode == 1003 && data != null){
                if (tv_tag != null) {
                    tv_tag.setText(data.getStringExtra("name"));
                }
            }
            if (requestCode == 1004) { //图片预览返回
                // The preview returns the remaining paths under "pics" and they replace the whole
                // list; a missing or empty list clears every picture.
                if (data != null && data.getExtras() != null) {
                    @SuppressWarnings("unchecked")
                    final ArrayList<String> photoModels = (ArrayList<String>) data.getExtras().getSerializable("pics");
                    if (photoModels == null || photoModels.isEmpty()) {
                        pics.clear();
                        setGridViewHeightBasedOnChildren(gv_img);
                        imgAdapter.notifyDataSetChanged();
                        return;
                    }
                    pics.clear();
                    for (String item : photoModels) {
                        pics.add(item);
                    }
                    setGridViewHeightBasedOnChildren(gv_img);
                    imgAdapter.notifyDataSetChanged();
                }
            }

            if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // The selector returns paths under "data"; each new path gets a row view
                    // tagged with a fresh GUID, and a repeated path only shows a toast.
                    List<String> datas = (List<String>) data.getSerializableExtra("data");
                    for(final String path :datas) {
                        if(attachList.indexOf(path) == -1){
                            attachList.add(path);
                            final File file = new File(path);
                            final  String fileCode = Utility.GetGUID();
                            View itemView = this.getLayoutInflater().inflate(R.layout.workcircle_send_attach,null);
                            // The GUID tag lets the delete button find this exact row later with
                            // findViewWithTag.
                            itemView.setTag(fileCode);
                            ll_attach.addView(itemView);
                            RelativeLayout rl_attach = (RelativeLayout)itemView.findViewById(R.id.rl_attach);
                            TextView attch_name = (TextView)itemView.findViewById(R.id.attch_name);
                            TextView attach_size = (TextView)itemView.findViewById(R.id.attach_size);
                            TextView attach_del = (TextView)itemView.findViewById(R.id.attach_del);
                            ImageView icon_image = (ImageView)itemView.findViewById(R.id.icon_image);
                            attch_name.setText(file.getName());
                            icon_image.setImageResource(Utility.showFileIcon(file.getName()));
                            attach_size.setText(FileHelper.getReadableFileSize(file.length()));
                            rl_attach.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                            attach_del.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removes both the row and the path, so a file that is
                                            // deleted later can be picked again.
                                            ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
                                            attachList.remove(path);
                                        }
                                    });
                                }
                            });
                        }else{
                            Toast.makeText(this, "文件已添加", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Feeds gv_img from the outer pics list. It adds one trailing add-picture cell and loads each
     * image through the gallery image loader.
     */
    public class GridAdapter extends BaseAdapter {
        private Context context;
        private DisplayImageOptions defaultDisplayImageOptions;
        private boolean shape;
        private ImageLoader imageLoader;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            this.context = context;
            // Decodes as RGB_565, clears the view before each load, caches in memory and on disk,
            // and scales exactly to the view.
            defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true).cacheInMemory(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery);
        }

        public int getCount() {
            int i = pics.size();
            // One more than the picture count; for example, 3 pictures give 4 cells, and the last
            // one is the add button.
            return i+1;
        }

        public Object getItem(int position) {
            // The click listener uses only the position, so no item object or id is given.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void update() {
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_published_grida, parent, false);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.image.setVisibility(View.VISIBLE);
            // The cell after the last picture is the add button. At 9 pictures it is hidden, which
            // matches the 9 - pics.size() selector limit.
            if (position == pics.size()) {
                // 添加图片按钮
                imageLoader.displayImage("drawable://2131165550",holder.image,defaultDisplayImageOptions);
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                imageLoader.displayImage("file://" + pics.get(position), holder.image, defaultDisplayImageOptions);
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }

    private void initReceiver(){
        // Receives both the finish and the fail actions; each one ends an upload in the count.
        receiver = new Receiver();
        IntentFilter intentFilter =  new  IntentFilter();
        intentFilter.addAction("com.priberel.teacher.attachmentUploadFinish");
        intentFilter.addAction("com.priberel.teacher.attachmentUploadFail");
        registerReceiver(receiver, intentFilter);
    }
    @Override
    protected  void  onDestroy(){
        super.onDestroy();
        try{
            if(receiver != null){
                // Wrapped in try so a failure to unregister is only logged and does not break
                // destruction.
                unregisterReceiver(receiver);
            }
        }catch (Exception ex){
            Utility.DebugError(ex);
        }
    }

    /**
     * 附件上传广播接收
     */
    public class Receiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if(intent.getAction().equals("com.priberel.teacher.attachmentUploadFinish")
                        || intent.getAction().equals("com.priberel.teacher.attachmentUploadFail")){
                    if(intent.getAction().equals("com.priberel.teacher.attachmentUploadFail")){
                        Toast.makeText(WorkcircleSend.this, "附件上传失败", Toast.LENGTH_SHORT).show();
                    }
                    // Holds the GUID given to uploadAttach in addImage or addAttach.
                    String args = intent.getStringExtra("args");
                    // Unknown or repeated GUIDs are ignored, so a duplicate broadcast or another
                    // screen's upload cannot remove an entry or close this one. When the last
                    // upload has finished, the loading dialog is closed and the activity finishes
                    // after 500 ms.
                    if(uploadings.remove(args) != null && uploadings.size() == 0){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,WorkcircleSend.this);
                                onFinsh();
                            }
                        },500);
                    }
                }
            }catch(Exception ex){
                Utility.DebugError(ex);
            }
        }
    }
}
