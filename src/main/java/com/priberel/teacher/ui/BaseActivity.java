/*
 * Base for the app's activities: it keeps the font scale at the default, tints the status bar,
 * title bar and buttons from colors stored on the current user, hides the soft keyboard when a tap
 * lands outside the focused EditText, and reports page resume and pause to Umeng analytics. Each
 * instance joins app.activities in onCreate and leaves it in onDestroy. A fixed set of subclasses
 * also listens for wired headset, Bluetooth and screen-off events and for the app going to the
 * background. Each of these events is forwarded to changeAudioModel, an empty hook those
 * subclasses override along with the other empty UI hooks.
 */
package com.priberel.teacher.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.ui.chat.ShowImageActivity;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.ui.qiaoma.rtc.RoomActivity;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.ui.renxin.RenXinDetailActivity;
import com.priberel.teacher.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.teacher.ui.schedule.ScheduleActivity;
import com.priberel.teacher.ui.schedule.SchedulePlanActivity;
import com.priberel.teacher.ui.task.TaskDetailActivity;
import com.priberel.teacher.ui.webrtc.ConverseActivity;
import com.priberel.teacher.ui.webrtc.ConverseGroupActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ScreenListenerHelper;
import com.priberel.teacher.util.StatusBarUtil;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.video.VideoActivity;
import com.priberel.teacher.video.VideoPlayActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends Activity {

    /**
     * Created only for the audio subclasses in initReceiver and null otherwise, which onDestroy
     * checks before unregistering.
     */
    private Receiver receiver = null;
    /**
     * isBackground is set in onStop when an audio activity goes to the background and cleared in
     * onResume; isHaveAudio marks the subclasses that get the audio listeners.
     */
    private boolean isBackground, isHaveAudio;
    /**
     * Screen on/off listener, created only for the audio subclasses and released in onDestroy.
     */
    private ScreenListenerHelper screenHelper;
    public MeansApplication app;
    /**
     * Turned off for VideoActivity in onCreate, so onStart leaves its title bar and buttons
     * uncolored.
     */
    private boolean isChangeButtonColor = true;
    /**
     * Page name sent with the Umeng resume and pause calls; a subclass can replace the default
     * before onResume runs.
     */
    public String pageTitle = "教学";
    public HashMap<Integer, String> resultProcessor = new HashMap<>();

    // 禁掉字体修改
    @Override
    public Resources getResources() {
        // Runs on every resource lookup: applying a default Configuration, whose font scale is 1,
        // to the Resources overrides the system font size each time.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onBackKey() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BlankActivity gets a status bar in the toolbar color, with 50 passed through to
        // StatusBarUtil; every other activity gets a translucent one on KitKat and later.
        if (this instanceof BlankActivity) {
            StatusBarUtil.setColor(this, getResources().getColor(R.color.bg_toolbar), 50);

        } else {
            setstatus();
        }

        app = Utility.GetApplication(this);
        // Added here and removed in onDestroy, so app.activities holds the activities of this base
        // from creation until destruction.
        app.activities.add(this);

        // Only these subclasses get the Bluetooth check, the headset and Bluetooth receiver and
        // the screen listener, all of which end in changeAudioModel.
        if (this instanceof ScheduleActivity
                || this instanceof SchedulePlanActivity
                || this instanceof RenXinDetailActivity
                || this instanceof RenXinTemplateDetailActivity
                || this instanceof TaskDetailActivity
                || this instanceof ConverseActivity
                || this instanceof ConverseGroupActivity) {
            isHaveAudio = true;
            getConnectBt();
            initReceiver();
            initScreen();
        }

        // The screens in this list keep their own status bar; the rest use the user's title-bar
        // color when one is set and UIHelper's default otherwise.
        if (!(this instanceof TaskmsgActivity) && !(this instanceof ShowImageActivity)
                && !(this instanceof LoginActivity) && !(this instanceof VideoActivity) && !(this instanceof VideoPlayActivity)
                && !(this instanceof ConverseActivity) && !(this instanceof ConverseGroupActivity)
                && !(this instanceof QmConnetActivity) && !(this instanceof RoomActivity)) {
            Local_user user = app.getCurrentUser(false);
            if (user != null && !TextUtils.isEmpty(user.getClient_view_title_bgcolor())) {
                UIHelper.showStatusBar(this, user.getClient_view_title_bgcolor());
            } else {
                UIHelper.showStatusBar(this);
            }
        }
        if (this instanceof VideoActivity) {
            isChangeButtonColor = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Any failure below, such as a color string that Color.parseColor rejects or a toolbar
        // view that is not a RelativeLayout, is logged and leaves the remaining coloring undone.
        try {
            // app启动时，用户为空
            if (app.getCurrentUser(false) == null)
                return;

            if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_view_title_bgcolor()) && isChangeButtonColor) {
                // The title bar is looked up under three ids in this order and the first match
                // wins; a layout with none of them is left alone.
                View parent = findViewById(R.id.rl_titlebar);
                if (parent == null) {
                    parent = findViewById(R.id.toolbar_main);
                }
                if (parent == null) {
                    parent = findViewById(R.id.layout_toolbar);
                }
                if (parent != null)
                    ((RelativeLayout) parent).setBackgroundColor(Color.parseColor(app.getCurrentUser(false).getClient_view_title_bgcolor()));
            }

            // Buttons get the user's button color, for example "#3F51B5" parsed to an opaque int,
            // applied recursively from the content root.
            if (!TextUtils.isEmpty(app.getCurrentUser(false).getClient_button_bgcolor()) && isChangeButtonColor) {
                ViewGroup target = (ViewGroup) findViewById(android.R.id.content);
                changeButtonColor(target, Color.parseColor(app.getCurrentUser(false).getClient_button_bgcolor()));
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }

    }

    /**
     * Walks the view tree depth first and tints each plain Button background it finds.
     * ToggleButtons are skipped, and for VideoActivity or AudioRecorderActivity every child is
     * skipped, so nothing is tinted there.
     */
    private void changeButtonColor(ViewGroup target, int color) {
        int childCount = target.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = target.getChildAt(i);
            if (v instanceof ToggleButton || this instanceof VideoActivity || this instanceof AudioRecorderActivity)
                continue;
            if (v instanceof Button) {
                final Button btn = (Button) v;
                // SRC mode replaces the background's pixels with the flat color; a button with a
                // null background keeps its look.
                if (btn.getBackground() != null)
                    btn.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            } else if (v instanceof ViewGroup) {
                // The toolbars were colored in onStart and the emoticon keyboard bar keeps its own
                // styling, so none of their children are visited.
                if (!(v instanceof XhsEmoticonsKeyBoardBar) && v.getId() != R.id.rl_titlebar
                        && v.getId() != R.id.toolbar_main
                        && v.getId() != R.id.layout_toolbar) {
                    ViewGroup ch = (ViewGroup) v;
                    changeButtonColor(ch, color);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only audio subclasses react, and only when ApplicationHelper reports the app as in the
        // background; the hook then gets ("Background", true).
        if (isHaveAudio && ApplicationHelper.isBackground(this)) {
            Utility.DebugMsg("当前应用处于后台运行中");
            isBackground = true;
            changeAudioModel("Background", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag only drives this log; no audio state is restored on return.
        if (this.isBackground) {
            Utility.DebugMsg("应用回到前台运行");
            this.isBackground = false;
        }

        // TaskmsgActivity reports to MobclickAgent directly and all others go through UmengHelper
        // with pageTitle. onPause uses the same split, so each resume is paired with a pause under
        // the same name.
        if (this instanceof TaskmsgActivity) {
            MobclickAgent.onResume(this);
        } else {
            UmengHelper.onResume(this, pageTitle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this instanceof TaskmsgActivity) {
            MobclickAgent.onPause(this);
        } else {
            UmengHelper.onPause(this, pageTitle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Non-null only for the audio subclasses; unregistering a receiver that was never
        // registered would throw.
        if (receiver != null)
            unregisterReceiver(receiver);

        if (screenHelper != null)
            screenHelper.unregisterListener();

        app.activities.remove(this);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down the keyboard is hidden when the focused view is an EditText and the
        // tap falls outside it; the event is then dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isClickEt(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        try {
            // For other actions the window's views get the event first, and onTouchEvent only sees
            // what they leave unhandled; exceptions from the view tree are printed and the event
            // falls through to onTouchEvent.
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return onTouchEvent(ev);
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its window rectangle,
     * meaning the keyboard should close. Example: an EditText at (100, 200) sized 300x50 spans x
     * 100..400 and y 200..250, so a tap at (150, 220) returns false and one at (50, 220) returns
     * true. The checks are strict, so a tap exactly on an edge counts as outside.
     */
    public boolean isClickEt(View v, MotionEvent ev) {
        if (v != null) {
            if (v instanceof EditText) {
                int[] l = {0, 0};
                v.getLocationInWindow(l);
                int left = l[0],
                        top = l[1],
                        bottom = top + v.getHeight(),
                        right = left + v.getWidth();
                if (ev.getX() > left && ev.getX() < right
                        && ev.getY() > top && ev.getY() < bottom) {
                    // 点击的是输入框区域，保留点击EditText的事件
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public void setstatus() {
        // FLAG_TRANSLUCENT_STATUS exists from API 19 on, so older devices keep their status bar as
        // it is.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only this one bit and leaves the other flags unchanged; the window sees
        // the change only after setAttributes.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Turns headset and Bluetooth broadcasts into changeAudioModel calls: ("InsertEar",
     * true/false) for wired headsets and ("BloothEar", true/false) for Bluetooth links.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is non-zero when plugged and 0 when unplugged. Unplugging is
                // ignored here and handled by the becoming-noisy branch. Because this broadcast is
                // sticky, registering delivers the current state at once, so a headset that is
                // already plugged in triggers the hook.
                int state = intent.getIntExtra("state", 0);
                if (state != 0) {
                    Utility.DebugMsg("耳机已插入");
                    changeAudioModel("InsertEar", true);
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Utility.DebugMsg("耳机已拔出,暂停播放");
                changeAudioModel("InsertEar", false);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Utility.DebugMsg("蓝牙已连接");
                changeAudioModel("BloothEar", true);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Utility.DebugMsg("蓝牙连接已断开");
                changeAudioModel("BloothEar", false);
            }
        }

    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so events reach the hook for the
     * activity's whole life, including while it is stopped.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filter);
    }

    /**
     * Reports a Bluetooth device that was already connected when the activity opened; the ACL
     * receiver only sees later changes.
     */
    private void getConnectBt() {
        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
        if (blueadapter == null || !blueadapter.isEnabled()) {
            Utility.DebugMsg("蓝牙没开启");
            return;
        }

        int a2dp = blueadapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int header = blueadapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = blueadapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        // 已连接的蓝牙协议，-1 表示没有
        int connect_head = -1;
        // Picks the first connected profile in the order A2DP, HEADSET, HEALTH. For example, with
        // only HEADSET connected, connect_head becomes HEADSET. When none is connected, no proxy
        // is requested.
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            connect_head = BluetoothProfile.A2DP;
        } else if (header == BluetoothProfile.STATE_CONNECTED) {
            connect_head = BluetoothProfile.HEADSET;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            connect_head = BluetoothProfile.HEALTH;
        }
        if (connect_head != -1) {
            // The proxy arrives asynchronously in onServiceConnected, which calls the hook once
            // per device connected on that profile.
            blueadapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceDisconnected(int profile) {
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    if (devices != null && devices.size() > 0) {
                        for (BluetoothDevice device : devices) {
                            Utility.DebugMsg("蓝牙设备已连接");
                            changeAudioModel("BloothEar", true);
                        }
                    } else {
                        Utility.DebugMsg("蓝牙设备未连接");
                    }
                }
            }, connect_head);
        }
    }

    /**
     * Empty hook left to subclasses, as are hideErrorBar, changeTitle and createMoreMenu below.
     */
    public void showErrorBar(String msg) {

    }

    public void hideErrorBar() {

    }

    // 音频设备或屏幕、前后台状态变化时的回调
    public void changeAudioModel(String type, boolean isInsery) {

    }

    /**
     * Only screen-off reaches the hook, as ("Screen", true); unlocking only logs and screen-on
     * does nothing.
     */
    private void initScreen() {
        screenHelper = new ScreenListenerHelper(this);
        screenHelper.begin(new ScreenListenerHelper.ScreenStateListener() {

            @Override
            public void onUserPresent() {
                Utility.DebugMsg("解锁");
            }

            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                Utility.DebugMsg("锁屏");
                changeAudioModel("Screen", true);
            }
        });
    }

    public void changeTitle(String title) {
    }

    public void createMoreMenu(List<Map<String, Object>> listItems) {
    }
}
