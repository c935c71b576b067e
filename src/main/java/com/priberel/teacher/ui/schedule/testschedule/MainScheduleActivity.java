/*
 * Shows schedule entries for a month, week or day range, keeping that range in step with the date
 * picked elsewhere in the app. onCreate binds the views, computes the current month's range and
 * loads it. The three mode buttons and the "sendDate" broadcast each rebuild beginTime and endTime
 * from currentYear, selectMonth and selectDay, and the broadcast uses selectMWD to choose the
 * rule. Both then call getScheduleList, which asks the server on a worker thread and posts the
 * result back through handler to swap in a fresh ScheduleAdapter. Returning from the plan or add
 * screens with RESULT_OK reloads the same range, and onMsgClick plays an entry's voice file.
 */
package com.priberel.teacher.ui.schedule.testschedule;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.schedule.AddScheduleActivity;
import com.priberel.teacher.ui.schedule.ScheduleAdapter;
import com.priberel.teacher.ui.schedule.ScheduleElement;
import com.priberel.teacher.ui.schedule.SchedulePlanActivity;
import com.priberel.teacher.ui.schedule.testschedule.widget.CalendarManager;
import com.priberel.teacher.ui.schedule.testschedule.widget.CollapseCalendarView;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDate;

public class MainScheduleActivity extends BaseActivity {
    private ListView lvShowSchedule;
    private CollapseCalendarView mCalendarView;
    private RelativeLayout rlAddSchedule;
    private Button bt_showMonth;
    private Button bt_showWeek;
    private Button btn_showDay;
    private TextView tv_showMonth;
    private TextView tv_showYear;
    /**
     * Year of the selected date. It starts as the current year and is replaced by each "sendDate"
     * broadcast.
     */
    private int currentYear;
    /**
     * One-based month (1 to 12), so every Calendar.set call subtracts one from it.
     */
    private int selectMonth;
    private int selectDay;
    /**
     * Start and end of the range last computed by onCreate, a mode button or the receiver.
     * onActivityResult reloads with exactly these values.
     */
    private Date beginTime;
    private Date endTime;
    /**
     * Sent unchanged as the "onlySelf" request argument on every load.
     */
    private int onlySelf = 1;
    /**
     * View mode: "月" for month, "周" for week or "日" for day. The receiver rebuilds the range by
     * this value and treats anything other than month or week as day.
     */
    private String selectMWD = "月";
    private TextView tv_notice;
    /**
     * Created in onCreate on the main thread. Worker-thread results and the receiver's label
     * update are posted through it.
     */
    private Handler handler;
    private VoicePlayListener voicePlayListener;
    private ScheduleAdapter scheduleAdapter;
    /**
     * Backing list for the adapter. It is cleared before each successful load is shown.
     */
    private List<ScheduleElement> scheduleElementsList;
    /**
     * Entry whose voice file was started last, so the playback listener knows whose playing flag
     * to clear.
     */
    private ScheduleElement lastelement;
    private LinearLayout llShowTime;

    private TextView tv_ShowZero;
    private TextView tv_ShowOne;
    private TextView tv_ShowTwo;
    private TextView tv_ShowThree;
    private TextView tv_ShowFour;
    private TextView tv_ShowFive;
    private TextView tv_ShowSix;
    private TextView tv_ShowSeven;
    private TextView tv_ShowEight;
    private TextView tv_ShowNine;
    private TextView tv_ShowTen;
    private TextView tv_ShowEleven;
    private TextView tv_ShowTwelve;
    private TextView tv_ShowThirteen;
    private TextView tv_ShowFourteen;
    private TextView tv_ShowFifteen;
    private TextView tv_ShowSixteen;
    private TextView tv_ShowSeventeen;
    private TextView tv_ShowEighteen;
    private TextView tv_ShowNinteen;
    private TextView tv_ShowTwenty;
    private TextView tv_ShowTwentyOne;
    private TextView tv_ShowTwentyTwo;
    private TextView tv_ShowTwentyThree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the three mode buttons must be found before setSelectButtonStatus
        // runs, because it puts them in an array and styles each one. The month range must also be
        // set before the closing getScheduleList call reads beginTime and endTime.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_main);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        btnBack.setText("返回");
        txtTitle.setText("日程安排");

        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setVisibility(View.VISIBLE);
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.schedulelist, 0);

        // Opens the plan screen with request code 1001, which onActivityResult matches to reload
        // on return.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MainScheduleActivity.this,
                        SchedulePlanActivity.class);
                startActivityForResult(intent, 1001);

            }
        });
        // Starts at today in MONTH state, matching the month button that is selected further down.
        CalendarManager manager = new CalendarManager(LocalDate.now(),
                CalendarManager.State.MONTH, LocalDate.now(),
                (LocalDate.now()).plusYears(1));

        lvShowSchedule = (ListView) findViewById(R.id.lv_show_schedule);
        mCalendarView = (CollapseCalendarView) findViewById(R.id.calendar);
        rlAddSchedule = (RelativeLayout) findViewById(R.id.rl_add_schedule);
        bt_showMonth = (Button) findViewById(R.id.btn_showmonth);
        bt_showWeek = (Button) findViewById(R.id.btn_showweek);
        btn_showDay = (Button) findViewById(R.id.btn_showday);
        tv_showMonth = (TextView) findViewById(R.id.tv_show_month);
        tv_showYear = (TextView) findViewById(R.id.tv_show_year);
        llShowTime = (LinearLayout) findViewById(R.id.ll_showTime);
        tv_notice=(TextView) findViewById(R.id.text_notice);

        tv_ShowZero = (TextView) findViewById(R.id.tv_showzero);
        tv_ShowOne = (TextView) findViewById(R.id.tv_showone);
        tv_ShowTwo = (TextView) findViewById(R.id.tv_showtwo);
        tv_ShowThree = (TextView) findViewById(R.id.tv_showthree);
        tv_ShowFour = (TextView) findViewById(R.id.tv_showfour);
        tv_ShowFive = (TextView) findViewById(R.id.tv_showfive);
        tv_ShowSix = (TextView) findViewById(R.id.tv_showsix);
        tv_ShowSeven = (TextView) findViewById(R.id.tv_showseven);
        tv_ShowEight = (TextView) findViewById(R.id.tv_showeight);
        tv_ShowNine = (TextView) findViewById(R.id.tv_shownine);
        tv_ShowTen = (TextView) findViewById(R.id.tv_showten);
        tv_ShowEleven = (TextView) findViewById(R.id.tv_showeleven);
        tv_ShowTwelve = (TextView) findViewById(R.id.tv_showtwelve);
        tv_ShowThirteen = (TextView) findViewById(R.id.tv_showthirteen);
        tv_ShowFourteen = (TextView) findViewById(R.id.tv_showfourteen);
        tv_ShowFifteen = (TextView) findViewById(R.id.tv_showfifteen);
        tv_ShowSixteen = (TextView) findViewById(R.id.tv_showsixteen);
        tv_ShowSeventeen = (TextView) findViewById(R.id.tv_showseventeen);
        tv_ShowEighteen = (TextView) findViewById(R.id.tv_showeighteen);
        tv_ShowNinteen = (TextView) findViewById(R.id.tv_showninteen);
        tv_ShowTwenty = (TextView) findViewById(R.id.tv_showtwenty);
        tv_ShowTwentyOne = (TextView) findViewById(R.id.tv_showtwentyone);
        tv_ShowTwentyTwo = (TextView) findViewById(R.id.tv_showtwentytwo);
        tv_ShowTwentyThree = (TextView) findViewById(R.id.tv_showtwentythree);
        mCalendarView.init(manager);
        mCalendarView.setVisibility(View.VISIBLE);
        scheduleElementsList = new ArrayList<>();
        this.handler = new Handler();
        setSelectButtonStatus(bt_showMonth);

        // Month range for today. In a non-leap February, selectMonth is 2, begin is day 1 at
        // 00:00:00 and end is day totalDays(year, 2) = 28 at 23:59:59. A failure here is ignored,
        // which leaves the range fields unset on first creation.
        try {
            Calendar calendarMonth = Calendar.getInstance();
            currentYear = calendarMonth.get(Calendar.YEAR);
            selectMonth = calendarMonth.get(Calendar.MONTH) + 1;
            selectDay = calendarMonth.get(Calendar.DAY_OF_MONTH);
            tv_showYear.setText(currentYear + "年");
            tv_showMonth.setText(selectMonth + "月");
            Calendar calendarBegin = Calendar.getInstance();
            calendarBegin.set(currentYear, selectMonth - 1, 1, 00, 00, 00);
            beginTime = calendarBegin.getTime();
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.set(currentYear, selectMonth - 1,
                    totalDays(currentYear, selectMonth), 23, 59, 59);
            endTime = calendarEnd.getTime();
        } catch (Exception ex) {
        }

        /**
         *月显示我的日程按钮
         */
        bt_showMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the whole-month range from the stored year and month and loads it. It
                // shows the calendar and add button again, since the week and day modes hide them.
                selectMWD="月";
                setSelectButtonStatus(bt_showMonth);
                Calendar calendarBegin = Calendar.getInstance();
                calendarBegin.set(currentYear, selectMonth - 1, 1, 00, 00, 00);
                beginTime = calendarBegin.getTime();
                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.set(currentYear, selectMonth - 1,
                        totalDays(currentYear, selectMonth), 23, 59, 59);
                endTime = calendarEnd.getTime();
                getScheduleList(onlySelf, beginTime, endTime);

                mCalendarView.setVisibility(View.VISIBLE);
                rlAddSchedule.setVisibility(View.VISIBLE);
                lvShowSchedule.setVisibility(View.VISIBLE);
                llShowTime.setVisibility(View.GONE);
                tv_notice.setVisibility(View.GONE);
            }
        });
        bt_showWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMWD="周";
                setSelectButtonStatus(bt_showWeek);
                // Builds a Monday-to-Sunday week around the selected day. A Sunday (DAY_OF_WEEK 1)
                // is first moved back to Saturday, because otherwise MONDAY (2) minus 1 would move
                // it forward to the next Monday. The date then shifts by MONDAY minus its day of
                // week: a Wednesday (4) moves back 2 days to Monday, and a Sunday, now Saturday
                // (7), moves back 5 days. endTime is six days after that Monday.
                Calendar begincl=Calendar.getInstance();
                begincl.set(currentYear,selectMonth-1,selectDay,0,0,0);
                if(1 == begincl.get(Calendar.DAY_OF_WEEK)) {
                    begincl.add(Calendar.DATE, -1);
                }
                begincl.setFirstDayOfWeek(Calendar.MONDAY);
                int cweek = begincl.get(Calendar.DAY_OF_WEEK);
                begincl.add(Calendar.DATE,begincl.getFirstDayOfWeek()-cweek);
                begincl.set(Calendar.HOUR,0);
                begincl.set(Calendar.MINUTE,0);
                begincl.set(Calendar.SECOND,0);
                beginTime = begincl.getTime();
                begincl.add(Calendar.DAY_OF_MONTH,6);
                begincl.set(Calendar.HOUR,23);
                begincl.set(Calendar.MINUTE,59);
                begincl.set(Calendar.SECOND,59);
                endTime = begincl.getTime();
                getScheduleList(onlySelf, beginTime, endTime);
                mCalendarView.setVisibility(View.GONE);
                rlAddSchedule.setVisibility(View.GONE);
                lvShowSchedule.setVisibility(View.VISIBLE);
                llShowTime.setVisibility(View.GONE);
                tv_notice.setVisibility(View.GONE);
            }

        });
        btn_showDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range is the selected day from 00:00:00 to 23:59:59. As in week mode, the
                // calendar and add button are hidden.
                selectMWD="日";
                setSelectButtonStatus(btn_showDay);
                Calendar begincl = Calendar.getInstance();
                begincl.set(currentYear, selectMonth - 1, selectDay, 00, 00, 00);
                beginTime = begincl.getTime();
                Calendar endcl = Calendar.getInstance();
                endcl.set(currentYear, selectMonth - 1, selectDay, 23, 59, 59);
                endTime = endcl.getTime();
                getScheduleList(onlySelf, beginTime, endTime);
                mCalendarView.setVisibility(View.GONE);
                rlAddSchedule.setVisibility(View.GONE);
                lvShowSchedule.setVisibility(View.VISIBLE);
                llShowTime.setVisibility(View.GONE);
                tv_notice.setVisibility(View.GONE);
            }
        });
        rlAddSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1002 is matched in onActivityResult, so a saved entry triggers a
                // reload.
                final Intent intent = new Intent(MainScheduleActivity.this,
                        AddScheduleActivity.class);
                startActivityForResult(intent, 1002);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Runs when playback ends. It clears the playing flag of the entry stored by onMsgClick
        // and redraws the list. Before any onMsgClick, lastelement is null and nothing changes.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String filePath) {
                if (lastelement != null) {
                    lastelement.setPlaying(false);
                    scheduleAdapter.notifyDataSetChanged();
                }
            }
        };
        // Listens for the "sendDate" action. From API 33 the receiver is registered as not
        // exported, so broadcasts of this action from other apps are not delivered.
        IntentFilter filter = new IntentFilter("sendDate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
        // First load, for the current month computed above.
        getScheduleList(onlySelf, beginTime, endTime);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the "args" extra to begin with a date laid out as a four-digit year, a
            // separator, a two-digit month, a separator and a two-digit day. Characters 0–3, 5–6
            // and 8–9 are parsed, so a shorter or differently laid out string throws. The month
            // stays one-based, like selectMonth.
            String dateBroadCast =intent.getExtras().getString("args");
            currentYear=Integer.parseInt(dateBroadCast.substring(0,4));
            selectMonth=Integer.parseInt(dateBroadCast.substring(5,7));
            selectDay=Integer.parseInt(dateBroadCast.substring(8,10));
         // The year and month labels are queued through handler. The range below is rebuilt at
         // once from the same new fields.
         handler.post(new Runnable() {
             @Override
             public void run() {
                 tv_showMonth.setText(selectMonth+"月");
                 tv_showYear.setText(currentYear+"年");
             }
         });
            // Rebuilds the range for the current mode from the new date, with the same rules as
            // the three button listeners.
            if(selectMWD.equals("月")) {
                Calendar begincl = Calendar.getInstance();
                begincl.set(currentYear, selectMonth - 1, 1, 00, 00, 00);
                beginTime = begincl.getTime();
                Calendar endcl = Calendar.getInstance();
                endcl.set(currentYear, selectMonth - 1, totalDays(currentYear, selectMonth), 23, 59, 59);
                endTime = endcl.getTime();
            }
            else if(selectMWD.equals("周")){
                Calendar begincl=Calendar.getInstance();
                begincl.set(currentYear,selectMonth-1,selectDay,0,0,0);
                if(1 == begincl.get(Calendar.DAY_OF_WEEK)) {
                    begincl.add(Calendar.DATE, -1);

                }
                begincl.setFirstDayOfWeek(Calendar.MONDAY);
                int cweek = begincl.get(Calendar.DAY_OF_WEEK);
                begincl.add(Calendar.DATE,begincl.getFirstDayOfWeek()-cweek);
                Toast.makeText(MainScheduleActivity.this,cweek+"",Toast.LENGTH_SHORT).show();
                begincl.set(Calendar.HOUR,0);
                begincl.set(Calendar.MINUTE,0);
                begincl.set(Calendar.SECOND,0);
                beginTime = begincl.getTime();
                begincl.add(Calendar.DAY_OF_MONTH,6);
                begincl.set(Calendar.HOUR,23);
                begincl.set(Calendar.MINUTE,59);
                begincl.set(Calendar.SECOND,59);
                endTime = begincl.getTime();

            }
            else{
                Calendar begincl = Calendar.getInstance();
                begincl.set(currentYear, selectMonth - 1, selectDay, 00, 00, 00);
                beginTime = begincl.getTime();
                Calendar endcl = Calendar.getInstance();
                endcl.set(currentYear, selectMonth - 1, selectDay, 23, 59, 59);
                endTime = endcl.getTime();
            }
            // Reloads the new range and hides the empty notice, which the load shows again if the
            // range has no entries.
            getScheduleList(onlySelf, beginTime, endTime);
            tv_notice.setVisibility(View.GONE);
        }
    };

    /**
     * Loads the entries between beginTime and endTime without blocking the UI. A loading dialog is
     * shown on the caller's thread, the request runs on a new thread, and every view change is
     * posted back through handler. The parameters shadow the fields of the same names, so the
     * thread uses the values passed at call time even if a later click changes the fields.
     */
    public void getScheduleList(final int onlySelf, final Date beginTime,
                                final Date endTime) {
        final ProgressDialog pd = com.priberel.teacher.util.UIHelper
                .showLoadingDialog(this);
        (new Thread(new Runnable() {
            // Message for the final toast, which stays null on success. It is set on the worker
            // thread before the finally runnable that reads it is posted.
            String error = null;
            @Override
            public void run() {
                final HashMap<String, Object> args = ServerHelper.createArgsMap(
                        Utility.GetApplication(MainScheduleActivity.this), true);
                try {
                    // Both range ends are sent as text in this pattern, down to the second.
                    final SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    args.put("onlySelf", onlySelf);
                    args.put("beginTime", sdf.format(beginTime));
                    args.put("endTime", sdf.format(endTime));
                    final HashMap result = ServerHelper
                            .RequestService(
                                    "minva",
                                    "schedule/getList", args,
                                    Utility.GetApplication(MainScheduleActivity.this));

                    // Only code "0" counts as success. Any other code yields an error message,
                    // which uses the server's "message" when it is present.
                    if (result.get("code").toString().equals("0")) {
                        // The "things" array is written back to JSON and parsed with a TypeToken,
                        // so each entry is read as a ScheduleElement.
                        final Object[] things = (Object[]) result.get("things");
                        final String json = Utility.CreateGson().toJson(things);
                        final ArrayList<ScheduleElement> element = Utility.CreateGson().fromJson(json, new TypeToken<ArrayList<ScheduleElement>>() {
                        }.getType());
                        // The list and adapter are changed only inside this posted runnable, so
                        // all view work stays on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The old entries are cleared before the new ones are added, so
                                // results from a previous range never mix with the new ones.
                                // The adapter replaced below stops receiving downloads.
                                if (scheduleAdapter != null)
                                    scheduleAdapter.unregisterReceiver();
                                scheduleElementsList.clear();
                                // With entries, the list is refilled and a new adapter is set.
                                // With none (null or empty), a fresh empty list backs the new
                                // adapter and tv_notice is shown.
                                if (element != null && element.size() > 0) {
                                    scheduleElementsList.addAll(element);
                                    scheduleAdapter = new ScheduleAdapter(MainScheduleActivity.this, scheduleElementsList, app, handler);
                                    lvShowSchedule.setAdapter(scheduleAdapter);
                                    scheduleAdapter.notifyDataSetChanged();
                                } else {
                                    scheduleElementsList = new ArrayList<ScheduleElement>();
                                    scheduleAdapter = new ScheduleAdapter(MainScheduleActivity.this, scheduleElementsList, app, handler);
                                    lvShowSchedule.setAdapter(scheduleAdapter);
                                    tv_notice.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    } else {
                        if (result.containsKey("message")) {
                            error = "加载数据失败:" + result.get("message").toString();
                        } else {
                            error ="加载数据失败";
                        }
                    }
                } catch (Exception ex) {
                    // Any failure ends here and becomes the toast text. This includes a missing
                    // "code" key, whose toString call throws, and a "things" value that is not an
                    // array.
                    Utility.DebugError(ex);
                    error = "加载数据失败：" + ex.getMessage();
                } finally {
                    // Posted on success and on failure alike, so the loading dialog is always
                    // dismissed. It goes through the same handler after any success runnable, so
                    // it runs after the list is updated.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MainScheduleActivity.this);
                            if (error != null) {
                                ApplicationHelper.toastShort(MainScheduleActivity.this, error);
                            }
                        }
                    });
                }
            }
        })).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        // Reloads the range currently shown when the plan screen (1001) or add screen (1002)
        // returns RESULT_OK. Any other result leaves the list as it is.
        if (responseCode == RESULT_OK) {
            if (requestCode == 1001 || requestCode == 1002) {
                tv_notice.setVisibility(View.GONE);
                getScheduleList(onlySelf, beginTime, endTime);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate and the current adapter's receiver.
        // Earlier adapters were already unregistered when they were replaced.
        unregisterReceiver(broadcastReceiver);
        if (scheduleAdapter != null)
            scheduleAdapter.unregisterReceiver();
    }

    public void onMsgClick(ScheduleElement element, String localFileName) {
        // Stores the element for voicePlayListener and plays the local file. The second argument
        // is 1 when the current user's "chatVoiceCall" setting parses as true and 0 otherwise.
        // Boolean.parseBoolean gives false for anything but "true", ignoring case.
        lastelement = element;
        MediaHelper.PlayVoiceFile(
                localFileName,
                Boolean.parseBoolean(app.getCurrentUser(false).settings
                        .get("chatVoiceCall").getValue()) ? 1 : 0, MainScheduleActivity.this,
                voicePlayListener);
    }

    /**
     * Days in a one-based month under the Gregorian leap rule. Because && binds tighter than ||, a
     * year is leap when it is divisible by 4 but not by 100, or divisible by 400: February gives
     * 29 for 2024, 28 for 1900 and 29 for 2000. Any month number outside 1 to 12 falls through to
     * 30.
     */
    public int totalDays(int year, int month) {
        int days;
        if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
                || month == 10 || month == 12) {
            days = 31;
        } else if (month == 2) {
            if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
                days = 29;
            } else {
                days = 28;
            }
        } else {
            days = 30;
        }
        return days;
    }
    /**
     * Shows the given button as white text on dark gray and resets the other two to black text on
     * light gray. Matching is by reference, so a button that is not one of the three leaves all
     * three reset.
     */
    public void setSelectButtonStatus(Button button) {
        Button []buttons={bt_showMonth,bt_showWeek,btn_showDay};
        for(Button bt : buttons) {
            if(bt==button){
                bt.setTextColor(Color.WHITE);
                bt.setBackgroundColor(Color.parseColor("#A9A9A9"));
            }
            else {
                bt.setTextColor(Color.BLACK);
                bt.setBackgroundColor(Color.parseColor("#DCDCDC"));
            }
            }
    }
}
