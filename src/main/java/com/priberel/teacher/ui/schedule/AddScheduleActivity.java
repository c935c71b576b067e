/*
 * Builds a new schedule entry from a form and sends it to the server with the "schedule/add"
 * request. onCreate wires the views and seeds the begin and end labels with now and one hour
 * later. The click handlers then change the shared fields: times, all-day flag, remind type and
 * value, visibility level, image paths and voice recording. Pictures and a recording come back
 * through onActivityResult under request codes, and each file is uploaded at once under a fresh
 * GUID. addSchedule later sends only those GUIDs along with the form values on a worker thread.
 * The activity finishes with RESULT_OK on success; on failure a toast is posted back through the
 * shared Handler.
 */
package com.priberel.teacher.ui.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.AudioRecorderActivity;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.workcircle.WorkcirclePhotoActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建日程
 */
public class AddScheduleActivity extends BaseActivity {
    private TextView tv_ShowBeginTime;
    private TextView tv_ShowEndTime;
    private EditText et_InputSchedule;
    private RelativeLayout rl_SetBeginTime,rl_SetEndTime;
    private MeansGridView gv_AddPhotos;
    private ImageView iv_AddVoice;
    /**
     * Day of month of the time the screen opened, parsed from close_beginTime in onCreate; used as
     * the initial day of both all-day date pickers, together with the current year and month.
     */
    private int date;
    /**
     * File path of the last recording returned under request code 1005; the voice row plays this
     * file.
     */
    private String value;
    /**
     * Length of the last recording as returned by the recorder, shown as the duration label and
     * sent as voiceSecond.
     */
    private int second;
    private VoicePlayListener voicePlayListener;
    private ProgressDialog playDialog;
    /**
     * True while the recording plays; the voice row click uses it to choose between stop and play,
     * and the play listener's onFinish resets it.
     */
    private boolean playing;
    private ImageView iv_voice;
    /**
     * Amount of time for the reminder, read together with remindType; for "no" it keeps whatever
     * value an earlier choice left.
     */
    private int remindValue;
    /**
     * Unit of the reminder: "no", "minute", "hour", "day" or "week", set by showRemindTime and
     * sent as remindType.
     */
    private String remindType;
    /**
     * Comma-separated user ids returned by the user selector; split into authInfo entries only
     * when lookAuth is 3.
     */
    private String userIds = "";
    /**
     * Visibility level sent to the server: 0, 1 and 2 come straight from the permission dialog,
     * and 3 is set only after the user selector returns ids.
     */
    private int lookAuth;
    /**
     * 1 when the switch puts the schedule in all-day mode, else 0; the begin and end clicks branch
     * on it to choose a date-only or a date-time picker.
     */
    private int allDay;
    private RelativeLayout rl_Remind,rl_Repeat,rl_ShowVoice,rll_ShowVoice;
    /**
     * Indices preselected when the remind and repeat dialogs reopen, so each dialog shows the last
     * choice.
     */
    private int alarm_checkedItem, repeat_checkedItem;
    private TextView tv_ShowRemindtime, tv_ShowRepeat,tvShowVoiceTime;
    /**
     * Labels for the repeat dialog; the chosen index is kept in repeat_checkedItem and shown in
     * tv_ShowRepeat.
     */
    private String[] repeatItems = {"不重复", "重复"};
    /**
     * Index in this array is the same index that showRemindTime maps to a remindValue and
     * remindType pair, so the two must stay in the same order.
     */
    private String[] alarmTimes = {"不提醒",
            "1分钟", "5分钟", "10分钟",
            "20分钟", "30分钟", "1小时",
            "2小时", "12小时", "24小时",
            "二天", "一周"
    };
    /**
     * Despite its name, this switch turns all-day mode on and off, and its state is stored in the
     * local settings under "notify".
     */
    Switch switchNotify;
    private TextView tv_ShowPermissions;
    private RelativeLayout rl_Permissions;
    private GridAdapter imgAdapter;
    /**
     * Local paths of the attached pictures, in display order; the grid shows one cell per entry
     * plus an add tile.
     */
    private ArrayList<String> pics;
    private ArrayList<String> voices;
    /**
     * Upload GUIDs in the same order as pics, one per picture, sent as "images".
     */
    private ArrayList<String> imgFileCodes;
    /**
     * GUID of the latest uploaded recording; null or empty means no voice, which addSchedule uses
     * to decide whether text is required.
     */
    private String voiceFileCodes = null;
    private Button btn_Again;
    /**
     * Begin and end strings in "yyyy-MM-dd HH:mm" format for the timed (not all-day) mode; the
     * pickers seed from and write back to them.
     */
    private String close_beginTime,close_endTime;
    /**
     * Handler bound to the main thread, used to post label updates and error toasts from callbacks
     * and the upload thread.
     */
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule);

        handler=new Handler();
        tv_ShowBeginTime=(TextView) findViewById(R.id.tv_show_begin_time);
        tv_ShowEndTime=(TextView) findViewById(R.id.tv_show_end_time);
        et_InputSchedule=(EditText) findViewById(R.id.et_text);
        rl_SetBeginTime=(RelativeLayout) findViewById(R.id.rl_set_begin_time);
        rl_SetEndTime=(RelativeLayout) findViewById(R.id.rl_set_end_time);
        iv_AddVoice=(ImageView) findViewById(R.id.iv_add_voice);
        gv_AddPhotos=(MeansGridView) findViewById(R.id.gv_show_album);
        rl_Permissions=(RelativeLayout) findViewById(R.id.rl_permissions);
        tv_ShowPermissions=(TextView) findViewById(R.id.tv_show_permissions);
        rl_Remind=(RelativeLayout) findViewById(R.id.rl_remind);
        tv_ShowRemindtime=(TextView) findViewById(R.id.tv_show_remindtime);
        rl_Repeat=(RelativeLayout) findViewById(R.id.rl_repeat);
        tv_ShowRepeat=(TextView) findViewById(R.id.tv_show_repeat);
        rll_ShowVoice=(RelativeLayout) findViewById(R.id.rll_show_voice);
        rl_ShowVoice=(RelativeLayout) findViewById(R.id.rl_show_voice);
        iv_voice=(ImageView) findViewById(R.id.iv_voice);
        tvShowVoiceTime=(TextView) findViewById(R.id.tv_show_voicetime);
        final Button btnBack = (Button) findViewById(R.id.btn_back);
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        switchNotify=(Switch) findViewById(R.id.switch_notify);
        btn_Again=(Button) findViewById(R.id.btn_again);
        // The lists must exist before the adapter is attached, because getCount reads pics.size().
        pics=new ArrayList<>();
        imgFileCodes=new ArrayList<>();
        voices=new ArrayList<>();
        // Defaults to no reminder until a choice is made in showRemindTime.
        remindType="no";
        imgAdapter=new GridAdapter(this);
        gv_AddPhotos.setAdapter(imgAdapter);

        btnMore.setVisibility(View.VISIBLE);

        // When playback ends, the static icon is restored and playing is cleared so the next click
        // plays again.
        voicePlayListener=new VoicePlayListener() {
            @Override
            public void onFinish(String code) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing=false;
            }
        };

        // The begin time defaults to now and the end time to one hour later, both at minute
        // precision.
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar calendar= Calendar.getInstance();
        close_beginTime=formatter.format(calendar.getTime());
        // The first ten characters are the date part, and the third "-" field is the day; for
        // example, a day part of "09" gives date 9.
        date=Integer.parseInt(close_beginTime.substring(0, 10).split("-")[2]);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        close_endTime=formatter.format(calendar.getTime());

        tv_ShowBeginTime.setText(close_beginTime);
        tv_ShowEndTime.setText(close_endTime);

        btnMore.setText("完成");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both labels are filled in onCreate, so this guard only stops an empty label
                // before addSchedule runs.
                if(TextUtils.isEmpty(tv_ShowEndTime.getText().toString())||
                        TextUtils.isEmpty(tv_ShowBeginTime.getText().toString())){
                    Toast.makeText(AddScheduleActivity.this,"请设置日程日期",Toast.LENGTH_SHORT).show();
                }else{
                    addSchedule();
                }
            }
        });

        et_InputSchedule.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from taking over the drag, so gestures inside the text box
                // scroll its text; returning false still lets the EditText handle the event
                // itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        gv_AddPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The last grid cell is the add tile, because the adapter reports pics.size() + 1
                // items.
                if (position == pics.size()) {
                    // The selector may pick only the slots left under a total of nine; with 4
                    // pictures attached, it allows 5 more.
                    MediaHelper.SelectorPhoto(AddScheduleActivity.this, 9 - pics.size(),true);
                } else {
                    // Tapping an existing picture opens the gallery with the full path list; its
                    // result under 1004 replaces the list.
                    Intent intent = new Intent(AddScheduleActivity.this, WorkcirclePhotoActivity.class);
                    intent.putExtra("ID", position);
                    intent.putExtra("image", pics);
                    startActivityForResult(intent, 1004);
                }
            }
        });

        iv_AddVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioRecorder();
            }
        });

        btn_Again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioRecorder();
            }
        });

        btnBack.setText("返回");
        TextView tvTitle=(TextView) findViewById(R.id.txt_title);
        tvTitle.setText("新建日程");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The switch is set off before a listener is attached, so this call saves nothing; the
        // stored value below is applied with the listener in place.
        switchNotify.setChecked(false);
        switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the state as "true" or "false" under the "notify" key, so the
                // next visit restores it.
                app.saveLocalSetting("notify",String.valueOf(isChecked).toLowerCase());
                if(isChecked){//全天
                    allDay=1;
                    // All-day covers the current day from 00:00 to 23:59; the seconds do not
                    // appear because the format stops at minutes.
                    Calendar beginCalendar= Calendar.getInstance();
                    SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    beginCalendar.set(Calendar.HOUR_OF_DAY,0);
                    beginCalendar.set(Calendar.MINUTE,0);
                    beginCalendar.set(Calendar.SECOND,0);
                    final String begin=formatter.format(beginCalendar.getTime());
                    Calendar endCalendar=Calendar.getInstance();
                    endCalendar.set(Calendar.HOUR_OF_DAY,23);
                    endCalendar.set(Calendar.MINUTE,59);
                    endCalendar.set(Calendar.SECOND,59);
                    final String end=formatter.format(endCalendar.getTime());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_ShowBeginTime.setText(begin);
                            tv_ShowEndTime.setText(end);
                        }
                    });
                }else{//不是全天
                    // Leaving all-day mode resets both times to now and one hour later, dropping
                    // any time picked before.
                    allDay=0;
                    SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Calendar calendar= Calendar.getInstance();
                    close_beginTime=formatter.format(calendar.getTime());
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    close_endTime=formatter.format(calendar.getTime());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_ShowBeginTime.setText(close_beginTime);
                            tv_ShowEndTime.setText(close_endTime);
                        }
                    });
                }
            }
        });

        // Restores the saved switch state for the current user; setChecked(true) fires the
        // listener, which saves the value again and applies the all-day range.
        try {
            List<Local_setting> local_settings= DBHelper.getSession(this,true).getLocal_settingDao().queryBuilder()
                    .where(Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
                            Local_settingDao.Properties.Sort.eq("notify"))
                    .list();
            for (Local_setting ls : local_settings) {
                // Each row is parsed in its own try, so one bad value does not stop the rest of
                // the rows.
                try{
                    String code=ls.getCode();
                    String v=ls.getValue();
                    if(code.equals("notify"))
                        switchNotify.setChecked(Boolean.parseBoolean(v));
                }catch(Exception ee){
                    Utility.DebugError(ee);
                }
            }

        } catch (Exception ee) {
            Utility.DebugError(ee);
        }

        rl_ShowVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while playing stops the player and restores the icon; otherwise it
                // starts playback of the last recording.
                if (playing) {
                    MediaHelper.StopVoicePlay(AddScheduleActivity.this);
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                    playing = false;
                } else {
                    try {
                        // The user's "chatVoiceCall" setting is passed to PlayVoiceFile as 1 or 0;
                        // a missing setting throws here and is caught below, and nothing plays.
                        boolean useCall = Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue());
                        // 设置播放动画
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        // The animation is started in a post so it runs after the new drawable is
                        // attached to the view.
                        iv_voice.post(new Runnable() {
                            public void run() {
                                anim.start();
                            }
                        });
                        MediaHelper.PlayVoiceFile(value, useCall ? 1 : 0, AddScheduleActivity.this, voicePlayListener);
                        playing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        rl_SetBeginTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In all-day mode only a date is picked, and both labels are set to that whole
                // day.
                if(allDay==1) {
                    Calendar nowCalendar = Calendar.getInstance();
                    // No date-set listener is passed; the chosen date is read from the picker when
                    // the custom "完成" button is pressed.
                    final DatePickerDialog mDialog = new DatePickerDialog(AddScheduleActivity.this, null,
                            nowCalendar.get(Calendar.YEAR),
                            nowCalendar.get(Calendar.MONTH), date);
                    mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatePicker datePicker = mDialog.getDatePicker();
                            int year = datePicker.getYear();
                            int month = datePicker.getMonth();
                            int day = datePicker.getDayOfMonth();
                            Calendar beginCalendar = Calendar.getInstance();
                            // The same picked day gives 00:00 for the begin and 23:59 for the end,
                            // so changing either end moves both.
                            beginCalendar.set(year, month, day, 0, 0, 0);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            final String begin = formatter.format(beginCalendar.getTime());
                            Calendar endCalendar = Calendar.getInstance();
                            endCalendar.set(year, month, day, 23, 59, 59);
                            final String end = formatter.format(endCalendar.getTime());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tv_ShowBeginTime.setText(begin);
                                    tv_ShowEndTime.setText(end);
                                }
                            });
                        }
                    });
                    mDialog.show();
                }else {
                    // In timed mode the date-time dialog starts at close_beginTime and writes the
                    // chosen value into the begin label.
                    final DateTimePickDialogUtil dtDialog = new DateTimePickDialogUtil(AddScheduleActivity.this, close_beginTime);
                    dtDialog.dateTimePicKDialog(tv_ShowBeginTime);
                    // This callback runs after a pick, and keeps the end after the begin.
                    dtDialog.getTime(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(dtDialog.dateTime)) {
                                close_beginTime = dtDialog.dateTime;
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                try {
                                    Calendar beginCalendar = Calendar.getInstance();
                                    beginCalendar.setTime(formatter.parse(close_beginTime));
                                    long beginTime = beginCalendar.getTimeInMillis();
                                    Calendar endCalendar = Calendar.getInstance();
                                    endCalendar.setTime(formatter.parse(close_endTime));
                                    long endTime = endCalendar.getTimeInMillis();
                                    // If the new begin is not before the end, the end is moved to
                                    // one hour after the begin; for example, a begin of 15:30
                                    // against an end of 15:00 gives an end of 16:30.
                                    if (beginTime >= endTime) {
                                        beginCalendar.add(Calendar.HOUR_OF_DAY, 1);
                                        close_endTime = formatter.format(beginCalendar.getTime());
                                        tv_ShowEndTime.setText(close_endTime);
                                    }
                                } catch (Exception ex) {
                                    Utility.DebugError(ex);
                                }
                            }
                        }
                    });
                }
            }
        });

        rl_SetEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same all-day date pick as for the begin time, setting both labels to the chosen
                // day.
                if (allDay == 1) {
                    Calendar nowCalendar = Calendar.getInstance();
                    final DatePickerDialog mDialog = new DatePickerDialog(AddScheduleActivity.this, null,
                            nowCalendar.get(Calendar.YEAR),
                            nowCalendar.get(Calendar.MONTH), date);
                    mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatePicker datePicker = mDialog.getDatePicker();
                            int year = datePicker.getYear();
                            int month = datePicker.getMonth();
                            int day = datePicker.getDayOfMonth();
                            Calendar beginCalendar = Calendar.getInstance();
                            beginCalendar.set(year, month, day, 0, 0, 0);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            final String begin = formatter.format(beginCalendar.getTime());
                            Calendar endCalendar = Calendar.getInstance();
                            endCalendar.set(year, month, day, 23, 59, 59);
                            final String end = formatter.format(endCalendar.getTime());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tv_ShowBeginTime.setText(begin);
                                    tv_ShowEndTime.setText(end);
                                }
                            });
                        }
                    });
                    mDialog.show();
                } else {
                    // The end dialog starts at close_endTime and writes into the end label.
                    final DateTimePickDialogUtil dtDialog = new DateTimePickDialogUtil(AddScheduleActivity.this, close_endTime);
                    dtDialog.dateTimePicKDialog(tv_ShowEndTime);
                    dtDialog.getTime(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(dtDialog.dateTime)) {
                                close_endTime = dtDialog.dateTime;
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                try {
                                    Calendar beginCalendar = Calendar.getInstance();
                                    beginCalendar.setTime(formatter.parse(close_beginTime));
                                    long beginTime = beginCalendar.getTimeInMillis();
                                    Calendar endCalendar = Calendar.getInstance();
                                    endCalendar.setTime(formatter.parse(close_endTime));
                                    long endTime = endCalendar.getTimeInMillis();
                                    // If the new end is not after the begin, the begin is moved to
                                    // one hour before the end; for example, an end of 09:00
                                    // against a begin of 10:00 gives a begin of 08:00.
                                    if (beginTime >= endTime) {
                                        endCalendar.add(Calendar.HOUR_OF_DAY, -1);
                                        close_beginTime = formatter.format(endCalendar.getTime());
                                        tv_ShowBeginTime.setText(close_beginTime);
                                    }
                                } catch (Exception ex) {
                                    Utility.DebugError(ex);
                                }
                            }
                        }
                    });
                }
            }
        });

        rl_Permissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView();
            }
        });

        rl_Remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemindTime();
            }
        });

        rl_Repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repeat choice only updates repeat_checkedItem and its label; addSchedule
                // does not read it.
                new AlertDialog.Builder(AddScheduleActivity.this).setTitle("重复设置")
                        .setSingleChoiceItems(repeatItems, repeat_checkedItem,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        repeat_checkedItem = which;
                                        tv_ShowRepeat.setText(repeatItems[repeat_checkedItem]);
                                        dialog.dismiss();
                                    }
                                }
                        ).show();
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the screen without sending anything.
     */
    private void goBack() {
        Intent ret=new Intent();
        setResult(Activity.RESULT_OK,ret);
        finish();
    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler; toggling runs the
     * same listener as a direct switch change.
     */
    public void onLineNotifyClick(View view){
        switchNotify.toggle();
    }

    /**
     * Options 0 to 2 set lookAuth and the label at once; option 3 waits for the selector result.
     */
    public void showView(){
        new AlertDialog.Builder(AddScheduleActivity.this)
                .setTitle("选择权限")
                .setItems(new String[]{"个人", "公开", "领导", "指定范围"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                lookAuth = 0;
                                tv_ShowPermissions.setText("个人");
                                break;
                            case 1:
                                lookAuth = 1;
                                tv_ShowPermissions.setText("公开");
                                break;
                            case 2:
                                lookAuth = 2;
                                tv_ShowPermissions.setText("领导");
                                break;
                            case 3:
                                // For the chosen-range option the permission and label are set
                                // from the user selector result under request code 1002.
                                ApplicationHelper.openUserSelector(AddScheduleActivity.this, "选择用户", null, null, false, false, 1002);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Maps the chosen index to a unit and amount; for example, index 8 gives remindValue 12 and
     * remindType "hour".
     */
    public void showRemindTime(){
        new AlertDialog.Builder(AddScheduleActivity.this).setTitle("提醒类型")
                .setSingleChoiceItems(alarmTimes, alarm_checkedItem,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which){
                                    // Choosing "不提醒" sets only the type to "no" and leaves
                                    // remindValue as it was.
                                    case 0:
                                        remindType="no";
                                        break;
                                    case 1:
                                        remindValue=1;
                                        remindType="minute";
                                        break;
                                    case 2:
                                        remindValue=5;
                                        remindType="minute";
                                        break;
                                    case 3:
                                        remindValue=10;
                                        remindType="minute";
                                        break;
                                    case 4:
                                        remindValue=20;
                                        remindType="minute";
                                        break;
                                    case 5:
                                        remindValue=30;
                                        remindType="minute";
                                        break;
                                    case 6:
                                        remindValue=1;
                                        remindType="hour";
                                        break;
                                    case 7:
                                        remindValue=2;
                                        remindType="hour";
                                        break;
                                    case 8:
                                        remindValue=12;
                                        remindType="hour";
                                        break;
                                    case 9:
                                        remindValue=1;
                                        remindType="day";
                                        break;
                                    case 10:
                                        remindValue=2;
                                        remindType="day";
                                        break;
                                    case 11:
                                        remindValue=1;
                                        remindType="week";
                                        break;
                                }
                                // The index is stored so the dialog reopens with it selected.
                                alarm_checkedItem = which;
                                tv_ShowRemindtime.setText(alarmTimes[alarm_checkedItem]);
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    /*************************** 录音 *******************************/
    @JavascriptInterface
    public void showAudioRecorder() {
        // The recorder result comes back in onActivityResult under 1005 with the file path and its
        // length in seconds.
        Intent intent=new Intent(AddScheduleActivity.this,AudioRecorderActivity.class);
        startActivityForResult(intent,1005);
    }

    /*********************************** 图片处理 *********************************************/
    /**添加图片**/
    public void addImage(String file) {
        // pics is set to null when gallery results arrive; both lists are rebuilt here so pics and
        // imgFileCodes stay the same length.
        if (pics == null) {
            pics = new ArrayList<String>();
            imgFileCodes = new ArrayList<String>();
        }
        pics.add(file);

        // Each picture gets a new GUID; the upload starts now and only the code is sent later with
        // the schedule, at the same index as its path.
        String code = Utility.GetGUID();
        IMHelper.uploadAttach(Utility.GetApplication(this), "schedule.image", file, code, 0, true);
        imgFileCodes.add(code);
    }

    /**
     * Each recording is uploaded under its own GUID, and voiceFileCodes keeps only the newest
     * code, so re-recording replaces the voice sent.
     */
    public void addVoice(String file) {
        if (voices == null) {
            voices = new ArrayList<String>();
        }
        voices.add(file);

        String code = Utility.GetGUID();
        IMHelper.uploadAttach(Utility.GetApplication(this), "schedule.voice", file, code, 0, true);
        voiceFileCodes=code;
    }

    /**
     * Shows the attached pictures followed by one add tile, reading the activity's pics list
     * directly rather than a copy.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One extra item for the add tile; with 3 pictures the grid has 4 cells.
            return pics.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New cells inflate the item layout and store a holder in the tag; recycled cells
            // reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida,
                        parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // At position pics.size() the add icon is drawn, and it is hidden once nine pictures
            // fill the grid.
            if (position == pics.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.icon_addpic_unfocused));
                holder.image.setVisibility(View.VISIBLE);
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                holder.image.setVisibility(View.VISIBLE);
                // Each visible picture is decoded from its file path at full size each time the
                // cell is bound.
                Bitmap bm = BitmapFactory.decodeFile(pics.get(position));
                holder.image.setImageBitmap(bm);
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }

        public void update() {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any code other than RESULT_OK are ignored for every request.
        if (resultCode == RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value() && data != null
                    && data.getExtras() != null) {
                // This local list shadows the field; addImage appends each original path to the
                // field pics and uploads it.
                List<PhotoModel> pics = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (pics == null || pics.isEmpty()) {
                    return;
                }
                for (PhotoModel pic : pics) {
                    addImage(pic.getOriginalPath());
                }
                imgAdapter.notifyDataSetChanged();
            }
            // The selector returns comma-separated ids in "args"; the visibility level becomes 3
            // and the label shows the matching names.
            if (requestCode == 1002 && data != null) {
                userIds = data.getStringExtra("args");
                lookAuth = 3;
                // The ids are also kept in the label's tag, and setError(null) clears any error
                // shown on it.
                tv_ShowPermissions.setTag(userIds);
                tv_ShowPermissions.setText(UserHelper.getUserNamesByIds(userIds, this, true, true));
                tv_ShowPermissions.setError(null);
            }
            // The gallery returns the remaining paths under "pics", which may be fewer after
            // deletions.
            if (requestCode == 1004) {        //照片画廊返回
                if (data == null || data.getExtras() == null)
                    return;
                ArrayList<String> tmpPics = (ArrayList<String>) data.getExtras().getSerializable("pics");
                if(tmpPics==null || tmpPics.isEmpty()){
                    // When the gallery returns none, the pictures and their upload codes are
                    // cleared.
                    pics.clear();
                    imgFileCodes.clear();
                    imgAdapter.notifyDataSetChanged();
                    return;
                }
                // Clearing pics makes addImage recreate both lists, so each remaining path is
                // uploaded again under a fresh code and the old codes are dropped.
                pics=null;
                for(String pic:tmpPics){
                    addImage(pic);
                }
                imgAdapter.notifyDataSetChanged();
            }
            // The extras are read without a null check on data; the row is shown, the file
            // uploaded, and the duration label set in seconds.
            if (requestCode == 1005) {
                value=data.getExtras().getString("path");
                second=data.getIntExtra("second",0);
                rll_ShowVoice.setVisibility(View.VISIBLE);
                addVoice(value);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvShowVoiceTime.setText(second+"'");
                    }
                });
            }
        }
    }

    /**
     * Validates the form and then posts it on a background thread, because
     * ServerHelper.RequestService runs a network call.
     */
    public void addSchedule(){
        // A schedule needs either text or an uploaded recording; with neither, the error is shown
        // on the input and nothing is sent.
        if(TextUtils.isEmpty(et_InputSchedule.getText().toString())
                &&TextUtils.isEmpty(voiceFileCodes)){
            et_InputSchedule.setError("请输入内容或者录音");
            et_InputSchedule.requestFocus();
            return;
        }

        // A new Handler is created here on the main thread, so the worker can post its error toast
        // back to the UI.
        handler=new Handler();
        Thread thread=new Thread(new Runnable() {
            String error=null;
            @Override
            public void run() {
                // Times are sent as the label text in "yyyy-MM-dd HH:mm" format, together with the
                // flags and reminder values set by the dialogs.
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(AddScheduleActivity.this), true);
                args.put("beginTime",tv_ShowBeginTime.getText().toString());
                args.put("endTime", tv_ShowEndTime.getText().toString());
                args.put("allDay", allDay);
                args.put("remindType", remindType);
                args.put("remindValue", remindValue);
                args.put("lookAuth", lookAuth);
                // Content, voice and images are added only when present, so an empty field leaves
                // its key out of the map.
                if(!TextUtils.isEmpty(et_InputSchedule.getText().toString())){
                    args.put("content",et_InputSchedule.getText().toString());
                }
                if(!TextUtils.isEmpty(voiceFileCodes)){
                    args.put("voiceCode",voiceFileCodes);
                    args.put("voiceSecond",second);
                }
                if(imgFileCodes!=null && imgFileCodes.size()>0){
                    args.put("images", imgFileCodes);
                }
                // For the chosen-range level, each id becomes a map of type "user" and that id;
                // for example, "a,b" gives two entries.
                if(lookAuth==3){
                    String[] ids = userIds.split(",");
                    Object[] idArr = new Object[ids.length];
                    int index = 0;
                    for (String id : ids) {
                        Map<String, Object> userMap = new HashMap<String, Object>();
                        userMap.put("type", "user");
                        userMap.put("id", id);
                        idArr[index] = userMap;
                        index++;
                    }
                    args.put("authInfo", idArr);
                }
                Utility.DebugMsg(args.toString());
                try {
                    // Success is a response whose "code" is "0"; the screen then returns RESULT_OK
                    // and closes.
                    Map<String, Object> response = ServerHelper.RequestService("minva", "schedule/add", args, Utility.GetApplication(AddScheduleActivity.this));
                    if (response.containsKey("code") && response.get("code").toString().equals("0")) {
                        response.get("thingId").toString();
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (response.containsKey("message")) {
                        error = response.get("message").toString();
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    // A thrown exception becomes "发送失败:" followed by its message.
                    error="发送失败:"+e.getMessage();
                }finally {
                    // The error is shown only when one was set, and it is posted to the main
                    // thread because Toast needs the UI thread.
                    if(!TextUtils.isEmpty(error)){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AddScheduleActivity.this,error,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }
}
