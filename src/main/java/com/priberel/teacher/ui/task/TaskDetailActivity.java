/*
 * Shows one task fetched from the server and lets the user act on it. loadData calls the task
 * service on a worker thread and posts every view update through handler. It fills the fields,
 * sets up the optional voice memo, and builds the action menu. The menu always offers attachment
 * upload. A task with status 0 also gets a confirm action for its sender or a feedback action for
 * anyone else. Chosen attachments are copied into the user cache and uploaded, and upload
 * broadcasts drive one progress dialog through fileCode and pendingCodes. The receiver registered
 * in onCreate is unregistered in onDestroy, and onRestart reloads the whole screen.
 */
package com.priberel.teacher.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BaseActivity supplies app, onBackKey, changeAudioModel and createMoreMenu, which this activity
 * overrides or uses.
 */
public class TaskDetailActivity extends BaseActivity {
    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads or the
     * receiver touch views on that thread.
     */
    Handler handler;

    RelativeLayout rl_voice;
    TextView tv_title;
    TextView tv_status;
    TextView tv_sender;
    TextView tv_sendTime;
    TextView tv_requireFinishTime;
    TextView tv_realFinishTime;
    TextView tv_remindTime;
    TextView tv_confirmTime;
    TextView tv_attach;
    TextView tv_chat;
    TextView tv_discuss;
    TextView tv_content;
    private TextView tv_second;
    TextView tv_receivers;
    private ImageView iv_voice;
    LinearLayout ll_remindTime;
    LinearLayout ll_receivers;
    LinearLayout ll_requireFinishTime;
    LinearLayout ll_realFinishTime;
    LinearLayout ll_confirmTime;
    LinearLayout ll_sender;
    PopupWindow popMoreMenu;
    List<Map<String,Object>> moreMenuList;
    /**
     * Voice memo length in seconds from voice_second; 0 together with a null audioFilePath means
     * there is no memo to show.
     */
    private int audioSeconds;
    /**
     * Local cache path <cacheDir>voice/<voice_code>.amr; null until a task with a voice memo has
     * loaded.
     */
    private String audioFilePath;
    private String audioFileCode;
    /**
     * True while playback runs; a tap on the bubble toggles it, and stopAudio or
     * voicePlayListener.onFinish clear it.
     */
    private boolean playing;
    /**
     * Set by changeAudioModel and read only when playback starts, to pick the output route.
     */
    private boolean isInsertEar,isBloothEar;
    private VoicePlayListener voicePlayListener;

    String taskId;
    String taskName;
    String groupId;

    /**
     * Stays 0 unless the launching intent carries canLookAll; only the value 1 is forwarded to the
     * server.
     */
    private int canLookAll;

    private TaskDetailActivity.Receiver receiver;
    /**
     * Code of the most recently started upload; progress broadcasts for any other code are
     * ignored.
     */
    private String fileCode;
    /**
     * A single dialog shared by all uploads from one selection, replaced each time a new file
     * starts.
     */
    private ProgressDialog uploadDialog;
    /**
     * Codes of uploads started here that have neither finished nor failed; the dialog closes only
     * when this empties.
     */
    private List<String> pendingCodes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        // Must exist before loadData and initReceiver, because both post to it.
        handler = new Handler();

        Intent intent = getIntent();
        this.taskId = intent.getStringExtra("taskId");
        // Without the extra, canLookAll keeps its default of 0.
        if(intent.hasExtra("canLookAll")){
            this.canLookAll = intent.getIntExtra("canLookAll",0);
        }

        ((TextView)this.findViewById(R.id.txt_title)).setText("查看任务");

        this.tv_title = (TextView)this.findViewById(R.id.tv_title);
        this.tv_status = (TextView)this.findViewById(R.id.tv_status);
        this.tv_receivers = (TextView)this.findViewById(R.id.tv_receivers);
        this.tv_sender = (TextView)this.findViewById(R.id.tv_sender);
        this.tv_sendTime = (TextView)this.findViewById(R.id.tv_sendTime);
        this.tv_requireFinishTime = (TextView)this.findViewById(R.id.tv_requireFinishTime);
        this.tv_realFinishTime = (TextView)this.findViewById(R.id.tv_realFinishTime);
        this.tv_remindTime = (TextView)this.findViewById(R.id.tv_remindTime);
        this.tv_confirmTime =(TextView)this.findViewById(R.id.tv_confirmTime);
        this.tv_attach = (TextView)this.findViewById(R.id.tv_attach);
        this.tv_chat = (TextView)this.findViewById(R.id.tv_chat);
        this.tv_discuss = (TextView)this.findViewById(R.id.tv_discuss);
        this.tv_content = (TextView)this.findViewById(R.id.tv_content);

        this.ll_remindTime = (LinearLayout)this.findViewById(R.id.ll_remindTime);
        this.ll_receivers = (LinearLayout)this.findViewById(R.id.ll_receivers);
        this.ll_requireFinishTime = (LinearLayout)this.findViewById(R.id.ll_requireFinishTime);
        this.ll_realFinishTime = (LinearLayout)this.findViewById(R.id.ll_realFinishTime);
        this.ll_confirmTime = (LinearLayout)this.findViewById(R.id.ll_confirmTime);
        this.ll_sender = (LinearLayout)this.findViewById(R.id.ll_sender);

        LinearLayout ll_chat = (LinearLayout)this.findViewById(R.id.ll_chat);

        // The chat row is hidden when either flag equals 1; a null flag counts as enabled.
        Local_user user = app.getCurrentUser(false);
        Integer disable_chat = user.getDisable_chat();
        if(Integer.valueOf(1).equals(user.getDisable_msg_center()) || Integer.valueOf(1).equals(disable_chat)){
            ll_chat.setVisibility(View.GONE);
        }

        this.rl_voice = (RelativeLayout)this.findViewById(R.id.rl_voice);
        this.tv_second = (TextView)this.findViewById(R.id.tv_second);
        this.iv_voice = (ImageView)this.findViewById(R.id.iv_voice);

        // Resets the speaker icon and the playing flag when a memo ends on its own, so the next
        // tap starts playback again.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String fileName) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };

        // loadData starts with no voice memo set, so showVoice only runs after the response
        // arrives.
        loadData();
        initReceiver();
    }

    /**
     * Sizes and wires the voice bubble from audioSeconds and audioFilePath, or collapses and
     * detaches it when there is no memo.
     */
    private void showVoice() {
        // Right padding is zeroed and the click listener removed, so a reload without a memo
        // leaves no stale bubble.
        if(audioFilePath == null || audioSeconds == 0){
            iv_voice.setPadding(iv_voice.getPaddingLeft(),iv_voice.getPaddingTop(),0,iv_voice.getPaddingBottom());
            rl_voice.setVisibility(View.GONE);
            tv_second.setText("");
            iv_voice.setOnClickListener(null);
            return;
        }
        // 语音
        int len = audioSeconds * 10;
        // Width grows by 10 dp per second, converted to pixels with dip2px, then 5 dp is taken off
        // and the result is capped at 150 dp: 5 s gives 50 − 5 = 45 dp, and 20 s gives 195 dp,
        // capped to 150 dp.
        len = DensityHelper.dip2px(this,len);

        //是气泡图时 修改width
        int delta = DensityHelper.dip2px(this,5);
        len = len - delta;
        if(len > DensityHelper.dip2px(this,150)){
            len = DensityHelper.dip2px(this,150);
        }

        // The computed length goes into right padding, which stretches the bubble image in
        // proportion to the memo length.
        iv_voice.setPadding(iv_voice.getPaddingLeft(),iv_voice.getPaddingTop(),len,iv_voice.getPaddingBottom());
        tv_second.setText(audioSeconds+"″");

        rl_voice.setVisibility(View.VISIBLE);
        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击播放或停止语音
                File file = new File(audioFilePath);
                // While the file is still missing, a tap only requests the download again and does
                // not play; a later tap plays it.
                if(!file.exists()){
                    IMHelper.downloadAttach(app, 0, audioFileCode, audioFilePath, "task.voice", Integer.parseInt(taskId));
                    return;
                }
                // A tap during playback stops it and restores the idle icon instead of restarting.
                if (playing) {
                    MediaHelper.StopVoicePlay(TaskDetailActivity.this);
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                    playing = false;
                } else {
                    try {
                        // 0：扬声器，1：听筒，2：蓝牙耳机
                        int type = 0;
                        // Route priority: a Bluetooth headset gives 2, a wired headset gives 1,
                        // and otherwise the user's chatVoiceCall setting picks 1 when true or
                        // leaves 0.
                        if (isBloothEar) {
                            type = 2;
                        }else {
                            if (!isInsertEar) {
                                Local_user user = app.getCurrentUser(false);
                                boolean mod = Boolean.parseBoolean(user.settings.get("chatVoiceCall").getValue());
                                if (mod) {
                                    type = 1;
                                }
                            } else {
                                type = 1;
                            }
                        }

                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        // The animated drawable must be set first so getDrawable returns it;
                        // starting it is posted to the view queue so it runs after the new image
                        // is in place.
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });

                        // voicePlayListener is handed over so onFinish can reset the icon and flag
                        // when the memo ends.
                        MediaHelper.PlayVoiceFile(audioFilePath, type, TaskDetailActivity.this, voicePlayListener);


                        playing = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows a loading dialog, requests task/getDetail on a new thread, and hands a success or
     * failure result to the main thread through handler.
     */
    private void loadData(){
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String,Object> args = ServerHelper.createArgsMap(app,true);
                    args.put("taskId",taskId);
                    // canLookAll is added to the request only when it is 1, so any other value
                    // sends no such key.
                    if(canLookAll == 1){
                        args.put("canLookAll",canLookAll);
                    }

                    HashMap<String,Object> resp = ServerHelper.RequestService("task","getDetail",args,app);
                    // The string code "0" marks success; any other code shows the server message
                    // in an alert instead.
                    if(resp.get("code").toString().equals("0")){
                        final HashMap<String,Object> sendInfo = (HashMap<String,Object>)resp.get("sendInfo");

                        // All reading of sendInfo and all view updates happen inside this posted
                        // runnable, on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<Map<String,Object>> actionMenuList = new ArrayList<Map<String,Object>>();

                                // Each action is a map with "text" and "onClick", the keys
                                // createMoreMenu and its list adapter read.
                                Map<String,Object> attachAction = new HashMap<String, Object>();
                                attachAction.put("text","上传附件");
                                attachAction.put("onClick",new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        MediaHelper.SelectorAttachs(TaskDetailActivity.this, false, false);
                                    }
                                });

                                // The upload action is added unconditionally, so the menu always
                                // has one or two entries.
                                actionMenuList.add(attachAction);

                                taskName = sendInfo.get("name").toString();

                                tv_title.setText(taskName);
                                tv_sendTime.setText(sendInfo.get("send_time").toString());

                                if(sendInfo.containsKey("content") && sendInfo.get("content") != null){
                                    tv_content.setText(sendInfo.get("content").toString());
                                }

                                // A memo needs both voice_code and voice_second; if either is
                                // missing, audioFilePath keeps its previous value.
                                if(sendInfo.containsKey("voice_code") && sendInfo.get("voice_code") != null
                                   && sendInfo.containsKey("voice_second") && sendInfo.get("voice_second") != null
                                ){
                                    audioFileCode = sendInfo.get("voice_code").toString();
                                    audioSeconds = Integer.parseInt(sendInfo.get("voice_second").toString());
                                    // The path is built from the memo code, so the same memo
                                    // reuses one cached file across visits.
                                    audioFilePath = app.getCurrentUser(false).getCacheDir() + "voice/" + audioFileCode + ".amr";

                                    File f = new File(audioFilePath);
                                    //如果文件不存在，先下载语音
                                    if(!f.exists()){
                                        // The download starts as soon as the path is known, so the
                                        // file may exist by the time the user taps the bubble.
                                        IMHelper.downloadAttach(app, 0, audioFileCode, audioFilePath, "task.voice", Integer.parseInt(taskId));
                                    }

                                    // Posted again so showVoice runs after the current runnable
                                    // has finished filling the other views.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showVoice();
                                        }
                                    });
                                }

                                // Status values other than 0, 1 or 2 leave the status text as it
                                // was.
                                int status = Integer.parseInt(sendInfo.get("status").toString());
                                switch (status){
                                    case 0:
                                        tv_status.setText("未确认");
                                        break;
                                    case 1:
                                        tv_status.setText("已完成");
                                        break;
                                    case 2:
                                        tv_status.setText("已取消");
                                        break;
                                }

                                // Status 0 here means unconfirmed, the only state that offers
                                // confirm or feedback.
                                if(status == 0){
                                    // Ids are compared as strings; a match makes the current user
                                    // the sender, who gets confirm, and anyone else gets feedback.
                                    if(sendInfo.get("sender_id").toString().equals(app.getCurrentUser(false).getUser_id().toString())){
                                        //发送者，去确认
                                        Map<String,Object> confirmAction = new HashMap<String, Object>();
                                        confirmAction.put("text","确　　认");
                                        confirmAction.put("onClick",new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v) {
                                                //转到确认界面去
                                                CommonUtils.launchActivity(TaskDetailActivity.this,ConfirmTaskActivity.class,"taskId",taskId);
                                            }
                                        });

                                        actionMenuList.add(confirmAction);
                                    }else{
                                        //接收者，可以反馈
                                        Map<String,Object> discussAction = new HashMap<String, Object>();
                                        discussAction.put("text","反　　馈");
                                        discussAction.put("onClick",new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v) {
                                                // Builds the feedback form in code: a three-line
                                                // EditText inside a padded vertical layout shown as
                                                // an AlertDialog.
                                                AlertDialog.Builder sendDiscussDialog = new AlertDialog.Builder(TaskDetailActivity.this);
                                                final EditText et_content = new EditText(TaskDetailActivity.this);
                                                et_content.setBackgroundResource(R.drawable.edit_white_border);
                                                et_content.setHint("请输入反馈内容");
                                                et_content.setLines(3);
                                                et_content.setGravity(Gravity.TOP);
                                                LinearLayout form = new LinearLayout(TaskDetailActivity.this);
                                                form.setOrientation(LinearLayout.VERTICAL);
                                                form.setGravity(Gravity.CENTER_HORIZONTAL);
                                                form.setPadding(10,10,10,10);
                                                form.addView(et_content);
                                                sendDiscussDialog.setView(form);

                                                sendDiscussDialog.setTitle("请输入反馈内容");
                                                sendDiscussDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Blank text closes the dialog without sending
                                                        // anything; text with only spaces is still sent.
                                                        if(et_content.getText().toString().equals("")){
                                                            return;
                                                        }

                                                        sendDiscuss(et_content.getText().toString());
                                                    }
                                                });
                                                sendDiscussDialog.setNegativeButton("取消",null);
                                                sendDiscussDialog.show();
                                            }
                                        });

                                        actionMenuList.add(discussAction);
                                    }
                                }

                                // The sender id is stored as the view tag because
                                // onLineReceiversClick reads it from there.
                                tv_sender.setText(sendInfo.get("sender_name").toString());
                                tv_sender.setTag(sendInfo.get("sender_id").toString());

                                tv_receivers.setText(sendInfo.get("receivers_name").toString());
                                tv_receivers.setTag(sendInfo.get("receivers_id").toString());

                                // Each optional time row is shown only when the server returns its
                                // value.
                                if(sendInfo.containsKey("remind_time") && sendInfo.get("remind_time") != null){
                                    tv_remindTime.setText(sendInfo.get("remind_time").toString());
                                    ll_remindTime.setVisibility(View.VISIBLE);
                                }
                                if(sendInfo.containsKey("require_finish_time") && sendInfo.get("require_finish_time") != null){
                                    tv_requireFinishTime.setText(sendInfo.get("require_finish_time").toString());
                                    ll_requireFinishTime.setVisibility(View.VISIBLE);
                                }
                                if(sendInfo.containsKey("real_finish_time") && sendInfo.get("real_finish_time") != null){
                                    tv_realFinishTime.setText(sendInfo.get("real_finish_time").toString());
                                    ll_realFinishTime.setVisibility(View.VISIBLE);
                                }
                                if(sendInfo.containsKey("confirm_time") && sendInfo.get("confirm_time") != null){
                                    tv_confirmTime.setText(sendInfo.get("confirm_time").toString());
                                    tv_confirmTime.setVisibility(View.VISIBLE);
                                    ll_confirmTime.setVisibility(View.VISIBLE);
                                }


                                // These counts are shown as plain text; an upload that finishes
                                // later adds 1 to the attachment count by parsing this text back.
                                tv_attach.setText(sendInfo.get("attach_count").toString());
                                tv_chat.setText(sendInfo.get("chat_msg_count").toString());
                                tv_discuss.setText(sendInfo.get("discuss_count").toString());

                                // groupId stays null without group_id, and onLineChatClick then
                                // does nothing.
                                if(sendInfo.containsKey("group_id") && sendInfo.get("group_id") != null){
                                    groupId = sendInfo.get("group_id").toString();
                                }

                                // Runs last, after actionMenuList has all its entries, so the
                                // toolbar matches the task's status and the user's role.
                                createMoreMenu(actionMenuList);
                            }
                        });

                    }else{
                        // A failure with a server code shows its message; the finally block still
                        // dismisses the loading dialog.
                        final String message = resp.get("message").toString();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(TaskDetailActivity.this,message);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, including a missing field or a failed parse while building
                    // the request, ends up here and only sets error for the toast.
                    Utility.DebugError(e);
                    error = "加载数据失败";
                } finally {
                    final String finalError = error;
                    // Posted in every outcome, so the loading dialog always closes; the toast
                    // appears only when an exception occurred.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                            if (finalError != null)
                                ApplicationHelper.toastShort(TaskDetailActivity.this, "加载数据失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the feedback text to task/discuss on a worker thread and reports success in a toast
     * and failure in an alert.
     */
    public void sendDiscuss(final String content){
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String,Object> args = ServerHelper.createArgsMap(app,true);
                args.put("taskId",taskId);
                args.put("content",content);

                try{
                    HashMap<String,Object> resp = ServerHelper.RequestService("task","discuss",args,app);
                    if(resp.get("code").toString().equals("0")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,TaskDetailActivity.this);
                                ApplicationHelper.toastShort(TaskDetailActivity.this,"提交成功");
                            }
                        });
                    }else{
                        // Falls back to "保存失败" when the message is missing or empty.
                        final String message = resp.containsKey("message") && !resp.get("message").toString().equals("")? resp.get("message").toString() : "保存失败";
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,TaskDetailActivity.this);
                                ApplicationHelper.Alert(TaskDetailActivity.this,message);
                            }
                        });
                    }
                }catch (final Exception ex){
                    Utility.DebugError(ex);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,TaskDetailActivity.this);
                            ApplicationHelper.Alert(TaskDetailActivity.this,"保存时出错："+ex.getMessage());
                        }
                    });
                }finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,TaskDetailActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on each return to this screen, for example from the confirm or discussion screens, so
     * status, counts and the menu are rebuilt.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        loadData();
    }

    private void goBack(){
        this.finish();
    }

    /**
     * popMoreMenu is only created by createMoreMenu's multi-entry branch, which is also the only
     * branch whose button still routes here.
     */
    public void onToolButtonClick(View view){
        if(view.getId() == R.id.btn_back){
            goBack();
        }
        else if(view.getId() == R.id.btn_more){
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    public void onLineReceiversClick(View view){
        if(!TextUtils.isEmpty(taskId)){
            Intent intent = new Intent(this,TaskReceiverListActivity.class);
            intent.putExtra("taskId",taskId);
            // Passes the sender id that loadData stored as the tag, so the receiver list can tell
            // the sender apart.
            intent.putExtra("senderId",tv_sender.getTag().toString());

            startActivity(intent);
        }
    }

    public void onLineAttachClick(View view){
        if(!TextUtils.isEmpty(taskId)){
            CommonUtils.launchActivity(this,TaskAttachmentListActivity.class,"taskId",taskId);
        }
    }
    public void onLineChatClick(View view){
        // Opens the task's group chat only when the server returned a group id.
        if(!TextUtils.isEmpty(groupId)) {
            ApplicationHelper.openChat(this, null, "app", groupId, "任务：" + taskName, "task", taskId);
        }
    }
    public void onLineDiscussClick(View view){
        if(!TextUtils.isEmpty(taskId)){
            CommonUtils.launchActivity(this,TaskDiscussListActivity.class,"taskId",taskId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Handles only a successful result from the file selector started by the upload action;
        // other results are ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()){
            if(data == null){
                return;
            }

            // The selector returns a serializable list of source file paths.
            List<String> resultList = (List<String>)data.getSerializableExtra("data");
            for(String file:resultList){
                // Each file gets a fresh code and its own cache folder attach/<code>/; fileCode is
                // overwritten per file, so progress follows only the most recently started
                // upload.
                fileCode = Utility.GetGUID();

                // The trailing slash matters because the upload path is built as filePath +
                // fileName.
                String filePath = this.app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/";
                String fileName = FileHelper.getFileName(file);

                // A file that fails to copy gets a toast and never joins pendingCodes, so the
                // dialog does not wait for it.
                if(FileHelper.copyGeneralFile(file,filePath,null)){
                    // Any open dialog is closed and replaced, so a selection of several files
                    // shows one dialog titled with the latest file name.
                    if(uploadDialog != null && uploadDialog.isShowing()){
                        uploadDialog.dismiss();
                    }
                    uploadDialog = new ProgressDialog(this);
                    uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();

                    // Added before the upload starts, so its finish or fail broadcast finds the
                    // code here.
                    pendingCodes.add(fileCode);
                    IMHelper.uploadAttach(this.app,"task",filePath + fileName,fileCode, Integer.parseInt(taskId),false);
                }
                else{
                    ApplicationHelper.toastShort(this,"复制文件出错");
                }
            }
        }

    }

    /**
     * Configures btn_more from the action list: hidden for none, a direct button for one entry,
     * and a popup list for more.
     */
    @Override
    public void createMoreMenu(List<Map<String,Object>> items) {
        final Button btn_more = (Button)findViewById(R.id.btn_more);
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolButtonClick(btn_more);
            }
        });
        btn_more.setText("");
        btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // Every call resets the button to its icon and hides it, so a reload starts clean before
        // the branch below shows it.
        btn_more.setVisibility(View.INVISIBLE);
        if(items.size() == 0){
            return;
        }
        else if(items.size() == 1){
            // With this file's menus, one entry means only the upload action; it has no "img", so
            // the button shows its text.
            HashMap<String, Object> item = (HashMap<String, Object>)items.get(0);
            Integer imgResId = (Integer)item.get("img");
            if(imgResId == null){
                btn_more.setText(item.get("text").toString());
                btn_more.setCompoundDrawables(null, null, null, null);
            }
            else{
                btn_more.setText("");
                Drawable moreImage = getResources().getDrawable(imgResId);
                moreImage.setBounds(0, 0, moreImage.getMinimumWidth(), moreImage.getMinimumHeight());
                btn_more.setCompoundDrawables(null, null, moreImage, null);
            }

            // The entry's own listener replaces the one set above, so a tap runs the action
            // directly without a popup.
            btn_more.setOnClickListener((View.OnClickListener)item.get("onClick"));

            btn_more.setVisibility(View.VISIBLE);
        }
        else{
            // 初始化PopupWindow
            View moreMenu = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView lstMoreMenu = (ListView) moreMenu.findViewById(R.id.list_moremenu);

            // Kept in a field so the item click listener can look up the action at the tapped
            // index.
            moreMenuList = items;

            SimpleAdapter moreMenuListAdapter = new SimpleAdapter(this,
                    moreMenuList,
                    R.layout.listview_moremenu,
                    new String[]{"img","text"},
                    new int[]{R.id.img_mormenu,R.id.txt_mormenu});

            lstMoreMenu.setAdapter(moreMenuListAdapter);

            lstMoreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                    // The action runs before the popup closes; if it finished the activity, the
                    // dismiss below is skipped.
                    View.OnClickListener handler = (View.OnClickListener) moreMenuList.get(index).get("onClick");
                    handler.onClick(view);

                    if (TaskDetailActivity.this == null || TaskDetailActivity.this.isFinishing()) {
                        return;
                    }

                    popMoreMenu.dismiss();
                }
            });
            // Focusable, outside-touchable and given a background drawable, the popup closes when
            // the user taps outside it.
            popMoreMenu = new PopupWindow(moreMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btn_more.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Listens for the four upload broadcasts; it is registered here in onCreate and unregistered
     * in onDestroy.
     */
    private void initReceiver(){
        receiver = new TaskDetailActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.attachmentUploadStart");
        filter.addAction("com.priberel.teacher.attachmentUploadProgress");
        filter.addAction("com.priberel.teacher.attachmentUploadFinish");
        filter.addAction("com.priberel.teacher.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }
    /**
     * Drives uploadDialog from upload broadcasts, and every branch returns early when the dialog
     * is absent or hidden.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The start broadcast is accepted but changes nothing.
            if(action.equals("com.priberel.teacher.attachmentUploadStart")){

            }
            else if(action.equals("com.priberel.teacher.attachmentUploadProgress")){
                if(uploadDialog == null || !uploadDialog.isShowing()){
                    return;
                }

                String args = intent.getStringExtra("args");
                // Progress args are "code,percent"; the percent is parsed as a double and
                // truncated, so "42.7" becomes 42.
                final String[] argList = args.split(",");
                final String fileCodeRec = argList[0];

                // Progress from an earlier file in the same selection is dropped because fileCode
                // already holds a newer code.
                if(fileCode == null || !fileCodeRec.equals(fileCode)){
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog.setProgress(Double.valueOf(argList[1]).intValue());
                    }
                });
            }
            else if(action.equals("com.priberel.teacher.attachmentUploadFinish")){
                if(uploadDialog == null || !uploadDialog.isShowing()){
                    return;
                }

                final String args = intent.getStringExtra("args");
                // Finish and fail args carry just the file code of a pending upload.
                if(!pendingCodes.remove(args)){
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog closes only when the last pending upload has finished.
                        if (pendingCodes.isEmpty() && TaskDetailActivity.this != null && !TaskDetailActivity.this.isFinishing()) {
                            uploadDialog.dismiss();
                        }

                        try{
                            // Each finished upload adds 1 to the attachment count; text that does
                            // not parse is logged and the count stays as it is.
                            tv_attach.setText(Integer.parseInt(tv_attach.getText().toString()) + 1 + "");
                        }
                        catch (Exception ex){
                            Utility.DebugError(ex);
                        }
                    }
                });
            }
            else if(action.equals("com.priberel.teacher.attachmentUploadFail")){
                if(uploadDialog == null || !uploadDialog.isShowing()){
                    return;
                }

                String args = intent.getStringExtra("args");
                // A code that is not pending, or that was already removed, is ignored, so a
                // repeated broadcast has no effect.
                if(!pendingCodes.remove(args)){
                    return;
                }

                // On failure the dialog is closed once no upload is pending, without changing the attachment count.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingCodes.isEmpty() && TaskDetailActivity.this != null && !TaskDetailActivity.this.isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stops any playback and returns the bubble to its idle icon and state.
     */
    private void stopAudio() {
        MediaHelper.StopVoicePlay(this);
        iv_voice.setImageResource(R.drawable.voice_play_left_3);
        playing = false;
    }

    /**
     * 当插入或者取出耳机，停止播放语音并切换播放模式
     */
    @Override
    public void changeAudioModel(String model, boolean isChecked) {
        // Any model string stops current playback; only InsertEar and BloothEar also change the
        // flags used on the next play.
        if (voicePlayListener != null) {
            if (model.equals("InsertEar")) {
                isInsertEar = isChecked;
            } else if (model.equals("BloothEar")) {
                isBloothEar = isChecked;
            }
            stopAudio();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver and stops any playing memo as the activity goes away.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (voicePlayListener != null) {
            stopAudio();
        }
    }
}
