/*
 * Shows and edits the current user's notification preferences, backed by local setting rows whose
 * sort is "notify". onCreate reads those rows, copies each known code into its switch or time
 * label, sets which rows are shown, and only then attaches the change listeners. Every listener
 * and both time dialogs save through onVertify, which updates or inserts the row for that code and
 * sends a local broadcast naming it. The PC-online switch also reports its new state to the server
 * on a background thread. The row click handlers only toggle a switch, so they reach the same
 * listener path as a direct tap.
 */
package com.priberel.teacher.ui.set;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/*
 *Title:SetNotifyActivity
 *Description:消息提醒设置类
 */

public class SetNotifyActivity extends BaseActivity {
    /**
     * Each switch's checked state is the value saved for its code, stored as "true" or "false".
     */
    Switch switchNotify, switchPcOnline, switchNotifyDetail, switchNoDisturb,
            switchNotifySound, switchNotifyVibrating;
    /**
     * lineMore is visible only while switchNotify is on; the two no-disturb rows are visible only
     * while switchNoDisturb is on.
     */
    LinearLayout lineNoDisturbStart, lineNoDisturbEnd, lineMore;
    /**
     * Hold the no-disturb times as "HH:mm" text, which is what gets saved and later parsed to seed
     * the time dialogs.
     */
    TextView textNoDisturbStart, textNoDisturbEnd;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_notify);
        TextView txt = (TextView) findViewById(R.id.txt_title);
        txt.setText("消息提醒");
        // The confirm button is hidden because every change is saved the moment it happens.
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setVisibility(View.GONE);

        // 根据控件ID　重新赋值
        this.switchNotify = (Switch) findViewById(R.id.switch_notify);
        this.switchPcOnline = (Switch) findViewById(R.id.switch_notify_pc_online);
        this.switchNotifyDetail = (Switch) findViewById(R.id.switch_notify_detail);
        this.switchNoDisturb = (Switch) findViewById(R.id.switch_noDisturb);
        this.switchNotifySound = (Switch) findViewById(R.id.switch_notify_sound);
        this.switchNotifyVibrating = (Switch) findViewById(R.id.switch_notify_vibrating);
        this.textNoDisturbStart = (TextView) findViewById(R.id.text_noDisturb_start);
        this.textNoDisturbEnd = (TextView) findViewById(R.id.text_noDisturb_end);
        this.lineNoDisturbStart = (LinearLayout) findViewById(R.id.line_noDisturb_start);
        this.lineNoDisturbEnd = (LinearLayout) findViewById(R.id.line_noDisturb_end);
        this.lineMore = (LinearLayout) findViewById(R.id.line_more);
        this.handler= new Handler();

        // Loading runs before any listener is attached, so the setChecked calls below do not save
        // again or broadcast.
        try {
            Local_settingDao dao = DBHelper.getSession(this, true)
                    .getLocal_settingDao();
            // Only the current user's rows with sort "notify" are read; rows for other users or
            // sorts are left alone.
            List<Local_setting> settings = dao.queryBuilder()
                    .where(Local_settingDao.Properties.User_id.eq(
                                    app.getCurrentUser(false).getUser_id()),
                            Local_settingDao.Properties.Sort.eq("notify"))
                    .list();
            // Codes not listed here are ignored. Boolean.parseBoolean gives true only for "true"
            // in any letter case, so null or any other text unchecks the switch.
            for (Local_setting setting : settings) {
                try {
                    String code = setting.getCode();
                    String value = setting.getValue();
                    if (code.equals("notify")) {
                        switchNotify.setChecked(Boolean.parseBoolean(value));
                    } else if (code.equals("notifyPcOnline")) {
                        switchPcOnline.setChecked(Boolean.parseBoolean(value));
                    } else if (code.equals("notifyDetail")) {
                        switchNotifyDetail.setChecked(Boolean.parseBoolean(value));
                    } else if (code.equals("noDisturb")) {
                        switchNoDisturb.setChecked(Boolean.parseBoolean(value));
                    } else if (code.equals("notifySound")) {
                        switchNotifySound.setChecked(Boolean.parseBoolean(value));
                    } else if (code.equals("notifyVibrating")) {
                        switchNotifyVibrating.setChecked(Boolean.parseBoolean(value));
                    } else if (code.equals("noDisturbStart")) {
                        textNoDisturbStart.setText(value);
                    } else if (code.equals("noDisturbEnd")) {
                        textNoDisturbEnd.setText(value);
                    }
                } catch (Exception e) {
                    // A bad row, such as one with a null code that makes equals throw, is logged
                    // and skipped, and the remaining rows still load.
                    Utility.DebugError(e);
                }
            }
        } catch (Exception e) {
            // If the session or the current user cannot be read, nothing loads and the widgets
            // keep their layout defaults.
            Utility.DebugError(e);
        }

        // 根据记录决定显示哪些控件
        this.lineNoDisturbStart.setVisibility(this.switchNoDisturb.isChecked()
                ? View.VISIBLE : View.GONE);
        // Visibility is set once from the loaded state here, and after that the listeners keep it
        // in step.
        this.lineNoDisturbEnd.setVisibility(this.switchNoDisturb.isChecked()
                ? View.VISIBLE : View.GONE);
        this.lineMore.setVisibility(this.switchNotify.isChecked()
                ? View.VISIBLE : View.GONE);

        // 设置接收消息状态改变监听
        this.switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        lineMore.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        // String.valueOf on a boolean gives "true" or "false", the same text the
                        // load loop parses back.
                        onVertify("notify", "接收新消息通知",
                                String.valueOf(isChecked).toLowerCase());
                    }
                });
        // 设置电脑端在线时不提醒改变监听
        this.switchPcOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The server request is started on its own thread before the local save. It runs
                // only on a user change, never during loading.
                setHint(isChecked);
                onVertify("notifyPcOnline", "电脑端在线时不提醒",
                        String.valueOf(isChecked).toLowerCase());
            }
        });
        // 设置通知显示消息详情改变监听
        this.switchNotifyDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        onVertify("notifyDetail", "通知显示消息详情",
                                String.valueOf(isChecked).toLowerCase());
                    }
                });

        // 设置勿扰模式改变监听
        this.switchNoDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Both time rows follow the switch together, so the start and end pickers
                        // are reachable only while no-disturb is on.
                        lineNoDisturbStart
                                .setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        lineNoDisturbEnd
                                .setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        onVertify("noDisturb", "勿扰模式",
                                String.valueOf(isChecked).toLowerCase());
                    }
                });
        // 设置提示音改变监听
        this.switchNotifySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        onVertify("notifySound", "提示音",
                                String.valueOf(isChecked).toLowerCase());
                    }
                });
        // 设置震动改变监听
        this.switchNotifyVibrating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        onVertify("notifyVibrating", "震动",
                                String.valueOf(isChecked).toLowerCase());
                    }
                });
    }

    /**
     * 返回
     */
    private void goBack() {
        this.finish();
    }

    /**
     * 工具栏按钮点击事件
     */
    public void onToolButtonClick(View v) {
        // Clicks from any other toolbar id are ignored.
        if (v.getId() == R.id.btn_back) {
            this.goBack();
        }
    }

    /**
     * 监测系统返回键
     */
    @Override
    public void onBackKey() {
        // The system back key closes the screen the same way as the toolbar button; nothing is
        // pending, since every change is already saved.
        this.goBack();
    }

    /**
     * 接收新消息通知事件
     *
     * @param v
     */
    public void onLineNotifyClick(View v) {
        // toggle() flips the switch and fires its change listener, so a click on the whole row
        // saves exactly as a tap on the switch does.
        this.switchNotify.toggle();
    }

    /**
     * 电脑端在线时不提醒事件
     *
     * @param v
     */
    public void onLineNotifyPcOnlIneClick(View v) {
        this.switchPcOnline.toggle();
    }

    /**
     * 通知显示消息详情事件
     *
     * @param v
     */
    public void onLineNotifyDetailClick(View v) {
        this.switchNotifyDetail.toggle();
    }

    /**
     * 勿扰模式事件
     *
     * @param v
     */
    public void onLineNoDisturbClick(View v) {
        this.switchNoDisturb.toggle();
    }

    /**
     * 提示音事件
     *
     * @param v
     */
    public void onLineNotifySoundClick(View v) {
        this.switchNotifySound.toggle();
    }

    /**
     * 震动事件
     *
     * @param v
     */
    public void onLineNotifyVibratingClick(View v) {
        this.switchNotifyVibrating.toggle();
    }

    /**
     * 勿扰模式开始时间事件
     *
     * @param v
     */
    public void onLineNoDisturbStartClick(View v) {
        // 记录默认时间
        final Calendar calendar = Calendar.getInstance();
        // 获取之前设置的时间
        try {
            // Seeds the dialog from the saved label: "07:30" splits into ["07","30"] and sets hour
            // 7, minute 30. An empty or malformed label leaves the current time in place.
            String time = this.textNoDisturbStart.getText().toString();
            String[] sizes = time.split(":");
            // An empty label splits into one element, so the length check skips it. Text like
            // "ab:cd" throws in parseInt and is swallowed; if only the minute fails, the hour is
            // already set.
            if (sizes.length == 2) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sizes[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(sizes[1]));
            }
        } catch (Exception e) {
        }

        // 构建时间设置对话框
        TimePickerDialog dialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay, int minute) {
                        // The captured calendar keeps the chosen time, and only hour and minute
                        // are used for display.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // "HH:mm" pads both fields, so hour 9, minute 5 shows as "09:05", the same
                        // form the seeding code above parses.
                        textNoDisturbStart.setText(new SimpleDateFormat("HH:mm")
                                .format(calendar.getTime()));

                        // The saved value is the label's text, so storage and display always
                        // match.
                        onVertify("noDisturbStart", "勿扰模式开始时间",
                                textNoDisturbStart.getText().toString());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
        // 显示对话框
        dialog.show();
    }

    /**
     * 勿扰模式结束时间
     *
     * @param v
     */
    public void onLineNoDisturbEndClick(View v) {
        // 记录默认时间
        final Calendar calendar = Calendar.getInstance();
        // 获取之前设置的时间
        try {
            // Same seeding as the start picker, but read from the end label, so the two times are
            // edited and saved independently.
            String time = this.textNoDisturbEnd.getText().toString();
            String[] sizes = time.split(":");
            if (sizes.length == 2) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sizes[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(sizes[1]));
            }
        } catch (Exception e) {
        }

        // 构建时间设置对话框
        TimePickerDialog dialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Picking hour 22, minute 0 shows "22:00" and saves it under noDisturbEnd.
                        textNoDisturbEnd.setText(new SimpleDateFormat("HH:mm")
                                .format(calendar.getTime()));

                        onVertify("noDisturbEnd", "勿扰模式结束时间",
                                textNoDisturbEnd.getText().toString());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
        // 显示对话框
        dialog.show();
    }

    // 保存本地设置
    private void onVertify(String code, String title, String value) {
        try {
            Local_settingDao dao = DBHelper.getSession(this, true)
                    .getLocal_settingDao();
            // Looks up by code and user only, not by sort. limit(1).unique() returns null when the
            // user has no row yet for this code.
            Local_setting setting = dao.queryBuilder()
                    .where(Local_settingDao.Properties.Code.eq(code),
                            Local_settingDao.Properties.User_id
                                    .eq(app.getCurrentUser(false).getUser_id()))
                    .limit(1).unique();
            // New rows are created with sort "notify", which is what the load query in onCreate
            // filters on, so they reload on the next visit.
            if (setting == null) {
                // 插入一条数据
                app.addUserSetting(dao, app.getCurrentUser(false), "notify", code,
                        title, value);
            } else {
                // 更新一条数据
                setting.setValue(value);
                // insertOrReplace writes the changed value back over the existing row.
                dao.insertOrReplace(setting);
                // Keeps the current user's in-memory settings map in step with the row just
                // written, keyed by the same code.
                app.getCurrentUser(false).settings.put(code, setting);
            }
            // Pauses the calling thread for 100 ms before broadcasting; callers here are listeners
            // and dialog callbacks, which run on the UI thread.
            Thread.sleep(100);
            BroadcastHelper.getInstance();
            // The changed code is passed with the broadcast so receivers can tell which setting
            // moved.
            BroadcastHelper.sendNativeBroadcast(this,
                    "com.priberel.teacher.localSettingChange", code);
        } catch (Exception ex) {
            // On any failure the widget keeps its new state even though the value may not have
            // been stored.
            Utility.DebugError(ex);
        }
    }

    //设置服务器信息
    private void setHint(final boolean value) {
        // The request runs on a plain new thread so network work stays off the UI thread; nothing
        // is shown to the user from its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
                    // The flag is inverted: checked ("don't notify while the PC is online") sends
                    // 0, unchecked sends 1.
                    map.put("hintPCOnline", value ? 0 : 1);
                    ServerHelper.RequestService("sys", "user/setHint", map, app).get("code")
                            .toString().equals("0");
                } catch (Exception ex) {
                    // A failed request, or a response with no "code" entry, is printed and
                    // dropped; the switch and the local setting keep the user's choice.
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
