/*
 * Shows a month calendar grid above a list of schedule entries that are fetched from a server for
 * a time range, with month, week and day modes. onCreate wires the views and fills today's date
 * into the shared fields, then builds the first grid and loads the current month after a short
 * delay. A swipe on the grid changes the static month offset, builds a new CalendarAdapter and
 * swaps a fresh grid into the ViewFlipper; onPN then stores the shown year and month and, in month
 * mode, reloads. Mode buttons recompute beginTime and endTime from shownYear, shownMonth and
 * selectDay before calling getScheduleList, which queries on a worker thread and posts list
 * updates back through handler.
 */
package com.priberel.teacher.ui.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.MeansListView;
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

public class ScheduleActivity extends BaseActivity {
	/** 표시하는 년 */
	private int shownYear;
	/** 표시하는 월 */
	private int shownMonth;
	/** 표시하는 시작 시간 */
	private Date beginTime;
	/** 표시하는 종료 시간 */
	private Date endTime;
	
	/** 현재 날짜의 년 */
	private int currentYear;
	/**
	 * Static, so the offset outlives a single activity instance; onCreate resets both offsets to
	 * zero for that reason, and every new CalendarAdapter is built from them.
	 */
	private static int jumpMonth = 0; // 월 이동량
	private static int jumpYear = 0; // 연 이동량

	/** 이전에 클릭한 날자 */
	public static View previousOnclickDateView = null;
	/** 이전에 클릭한 날자의 위치 */
	public static int[] previousOnclickDateViewPosition = new int[3];

	private GestureDetector gestureDetector = null;
	/**
	 * Day of month last picked in the grid, starting as today; week and day modes clamp it to the
	 * shown month's length before use.
	 */
	private int selectDay;
	private int selectMonth; // 이번달 표시하는 월
	/**
	 * Holds "月", "周" or "日"; onPN only reloads the list while it is "月".
	 */
	private String selectMWD = "月"; // 표시되는 월간/주간/일간 문자 판단
	public CalendarAdapter calV = null;
	private MeansGridView gridView = null;
	private ViewFlipper flipper; // gridView 전환
	private LinearLayout linear;
	/**
	 * Sent to the server as the "onlySelf" parameter on every list request.
	 */
	private int onlySelf = 1; // 자신의 스케줄 표시

	private Button btnBack;
	private TextView title;
	private Button btnMore;
	private Button bt_showMonth; // 월간
	private Button bt_showWeek; // 주간
	private Button btn_showDay; // 일간
	private TextView tv_showMonth; // 이번 월
	private TextView tv_showYear; // 이번 연도
	private TextView text_schedule; // 스케줄 설정 표시
	private RelativeLayout addSchedule; // 일정추가버튼
	private LinearLayout showCalendar; // 달력 표시
	private MeansListView listview; // 표시하다 schedule
	private ScheduleAdapter scheduleAdapter;
	private List<ScheduleElement> scheduleElementsList;
	/**
	 * Entry whose audio was started last, so the playback-finished callback knows which entry to
	 * mark as no longer playing.
	 */
	private ScheduleElement lastelement;
	private VoicePlayListener voicePlayListener;
	/**
	 * Created on the UI thread, so worker-thread results posted through it update views on the UI
	 * thread.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_arrange);

		// Without this reset, reopening the screen would start on the month the previous instance
		// had swiped to.
		jumpMonth = 0; // 매번 시작할때 처리 바인딩
		jumpYear = 0;
		previousOnclickDateView = null;

		btnBack = (Button)findViewById(R.id.btn_back);
		title = (TextView)findViewById(R.id.txt_title);
		bt_showMonth = (Button)findViewById(R.id.btn_showmonth);
		bt_showWeek = (Button)findViewById(R.id.btn_showweek);
		btn_showDay = (Button)findViewById(R.id.btn_showday);
		tv_showMonth = (TextView)findViewById(R.id.tv_show_month);
		tv_showYear = (TextView)findViewById(R.id.tv_show_year);
		text_schedule = (TextView)findViewById(R.id.text_notice);
		addSchedule = (RelativeLayout)findViewById(R.id.rl_add_schedule);
		showCalendar = (LinearLayout)findViewById(R.id.root_calendar_layout_id);
		listview = (MeansListView)findViewById(R.id.lv_show_schedule);

		// 스케줄 데이터 로드 및 렌더링 초기화
		handler = new Handler();
		// The adapter keeps this same list instance, so later loads clear and refill it rather
		// than replacing it.
		scheduleElementsList = new ArrayList<ScheduleElement>();
		scheduleAdapter = new ScheduleAdapter(this, app, handler);
		scheduleAdapter.setData(scheduleElementsList);
		listview.setAdapter(scheduleAdapter);

		// The buttons must be found before these calls, and showCurrentData must run before
		// initCalendar because the adapter is built from currentYear, selectMonth and selectDay.
		setSelectButtonStatus(bt_showMonth); // 기본 선택 월간표시스케줄
		setButtonListener();
		setTitle();
		showCurrentData();
		initCalendar();

		// 음성 재생이 끝나면 재생 상태 해제
		voicePlayListener = new VoicePlayListener() {
			@Override
			public void onFinish(String file) {
				if (lastelement != null)
				{
					lastelement.setPlaying(false);
					scheduleAdapter.notifyDataSetChanged();
				}
			}
		};

		// 스케줄 데이터 가져오기
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// beginTime and endTime here are the current month's bounds set by
				// showCurrentData.
				getScheduleList(onlySelf, beginTime, endTime);
			}
		}, 500);
	}

	/**
	 * 달력 귀속모듈 초기화시키다
	 */
	private void initCalendar() {
		linear = (LinearLayout)findViewById(R.id.root_calendar_layout_id);

		gestureDetector = new GestureDetector(this, new MyGestureListener());
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		// Clears any old grid so the flipper holds just the one built here.
		flipper.removeAllViews();
		calV = new CalendarAdapter(this, this, this.getResources(), ScheduleActivity.jumpMonth, ScheduleActivity.jumpYear, currentYear, selectMonth, selectDay);
		addGridView();
		gridView.setAdapter(calV);
		flipper.addView(gridView, 0);
	}

	/**
	 * 달력 렌더링하다
	 */
	private void addGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// 레이아웃 폭을 7열로 나누어 각 칸의 폭으로 사용
		linear.getMeasuredHeight();
		// Each column gets a seventh of the measured width, e.g. 700 px gives 100 px per day cell;
		// before layout has measured the view this is 0.
		int width = linear.getMeasuredWidth();
		gridView = new MeansGridView(this);
		gridView.setNumColumns(7);
		gridView.setColumnWidth(width / 7);
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);// 제스처 감지기로 이벤트 전달
				// Returning false lets the grid still handle the touch, so item clicks keep
				// working while flings are detected.
				return false;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Clicks on cells whose month differs from the shown month, such as leading or
				// trailing days of the neighbouring months, are ignored.
				CalendarAdapter.DayNumber currentSelectTime = calV.getDateByClickItem(position); // 클릭된 날짜

				// 현재 표시 중인 월의 날짜를 클릭한 경우
				if (currentSelectTime.getMonth() == calV.getShowMonth())
				{
					if (previousOnclickDateView != null && previousOnclickDateView != view)
						calV.recoverStyle(previousOnclickDateView, previousOnclickDateViewPosition); // 이전에 클릭한 날짜의 표시 형식 복원

					// Only the month number is compared with selectMonth, not the year.
					if (currentSelectTime.getMonth() == selectMonth && calV.preView != null)
						calV.setCurrentBackground(calV.preView);
					calV.setCheckedBackground(view); // 클릭한 날짜 강조

					previousOnclickDateView = view;
					int day = calV.getDateByClickItem(position).getDay(); // 클릭한 날짜
					int showyear = calV.getShowYear();
					int showmonth = calV.getShowMonth();
					// Slot 0 holds the grid position, slot 1 the day and slot 2 the
					// SpecialCalendar weekday value; recoverStyle reads them to restore this cell
					// when another one is clicked.
					previousOnclickDateViewPosition[0] = position;
					previousOnclickDateViewPosition[1] = Integer.valueOf(day);
					SpecialCalendar sp = new SpecialCalendar();
					int week = sp.getWeekdayOfMonth(showyear, showmonth);
					previousOnclickDateViewPosition[2] = week;

					selectDay = currentSelectTime.getDay();
					onPN(currentSelectTime.getYear(), currentSelectTime.getMonth(), currentSelectTime.getDay());
				}
			}
		});
		gridView.setLayoutParams(params);
	}

	/**
	 * 다음 달
	 */
	private void enterNextMonth(int gvFlag) {
		// The new grid replaces the gridView field before it gets its adapter, so gridView always
		// refers to the grid being shown.
		addGridView(); // 새 gridView 생성
		jumpMonth++; // 다음달에 실행됩니다. 즉 +1
		calV = new CalendarAdapter(this, this, this.getResources(), ScheduleActivity.jumpMonth, ScheduleActivity.jumpYear, currentYear, selectMonth, selectDay);
		gridView.setAdapter(calV);
		// Called with 0, the new grid goes in at index 1 behind the current one; showNext animates
		// to it and removeViewAt(0) drops the old grid, leaving one child again.
		flipper.addView(gridView, gvFlag + 1);// 새로운 움직임을 추가하다
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0); // 이전단계 삭제
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delay lets the flip start first; calV then already points to the new
				// adapter, so the labels and the month-mode reload use the newly shown month.
				onPN(calV.getShowYear(), calV.getShowMonth(), selectDay);
			}
		}, 500);
	}

	/**
	 * 이전 달
	 */
	private void enterPrevMonth(int gvFlag) {
		addGridView(); // 새 gridView 생성
		jumpMonth--; // 이전 달로 이동. 즉 -1
		calV = new CalendarAdapter(this, this, this.getResources(), ScheduleActivity.jumpMonth, ScheduleActivity.jumpYear, currentYear, selectMonth, selectDay);
		gridView.setAdapter(calV);
		flipper.addView(gridView, gvFlag + 1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		// Like enterNextMonth, except that the offset goes down and the slide animations run to
		// the right.
		flipper.showPrevious();
		flipper.removeViewAt(0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onPN(calV.getShowYear(), calV.getShowMonth(), selectDay);
			}
		}, 500);
	}

	/**
	 * 표시 연월을 바꾸고 월간 표시이면 스케줄을 다시 조회
	 * @param year
	 * @param month
	 * @param day
	 */
	private void onPN(int year, int month, int day) {
		// Week and day buttons build their ranges from these two fields, so they follow the month
		// most recently swiped to or clicked.
		shownYear = year;
		shownMonth = month;
		tv_showYear.setText(year + "年");
		tv_showMonth.setText(month + "月");

		if (selectMWD.equals("月"))
		{
			Calendar beginCalendar = Calendar.getInstance();
			// Calendar months are zero-based, so month 3 becomes 2; the range runs from the 1st at
			// 00:00:00 to the last day at 23:59:59, e.g. 1 to 30 April.
			beginCalendar.set(year, month - 1, 1, 0, 0, 0);
			beginTime = beginCalendar.getTime();

			Calendar endCalendar = Calendar.getInstance();
			endCalendar.set(year, month - 1, totalDays(year, month), 23, 59, 59);
			endTime = endCalendar.getTime();

			scheduleElementsList.clear();
			scheduleAdapter.notifyDataSetChanged();
			text_schedule.setVisibility(View.GONE);
			getScheduleList(onlySelf, beginTime, endTime);
		}
	}

	public void setButtonListener() {
		bt_showMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 월간 버튼 클릭
				selectMWD = "月";
				setSelectButtonStatus(bt_showMonth);
				// 이번 달 월초에 계산됐다
				Calendar beginCalendar = Calendar.getInstance();
				// Uses the stored shown month rather than today, so returning to month mode
				// reloads the month currently on the grid.
				beginCalendar.set(shownYear, shownMonth - 1, 1, 0, 0, 0);
				beginTime = beginCalendar.getTime();
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.set(shownYear, shownMonth - 1, totalDays(shownYear, shownMonth), 23, 59, 59);
				// 현재 월의 마지막 날을 계산한다
				endTime = endCalendar.getTime();
				scheduleElementsList.clear();
				scheduleAdapter.notifyDataSetChanged();
				text_schedule.setVisibility(View.GONE);
				// 스케줄 조회
				getScheduleList(onlySelf, beginTime, endTime);

				// Week and day modes hide the calendar and the add button; month mode shows them
				// again.
				showCalendar.setVisibility(View.VISIBLE);
				addSchedule.setVisibility(View.VISIBLE);
			}
		});
		// 주간 스케줄 표시
		bt_showWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMWD = "周";
				setSelectButtonStatus(bt_showWeek);
				// 지금 주에 계산다
				Calendar caNow = Calendar.getInstance();
				// Clamps the day so it fits the shown month, e.g. a selectDay of 31 in a 30-day
				// month becomes 30.
				caNow.set(shownYear, shownMonth - 1, Math.min(selectDay, totalDays(shownYear, shownMonth)), 0, 0, 0);
				// DAY_OF_WEEK gives Sunday 1 and Monday 2, so for a Sunday the step below would be
				// +1, landing on the next Monday; stepping back to Saturday first (7) makes it 2 -
				// 7 = -5, the Monday that starts the same week.
				if (Calendar.SUNDAY == caNow.get(Calendar.DAY_OF_WEEK))
					caNow.add(Calendar.DATE, -1);
				caNow.setFirstDayOfWeek(Calendar.MONDAY); // 한 주의 시작 요일을 월요일로 설정
				int day = caNow.get(Calendar.DAY_OF_WEEK);
				caNow.add(Calendar.DATE, caNow.getFirstDayOfWeek() - day); // 그 주의 월요일로 이동
				caNow.set(Calendar.HOUR, 0);
				caNow.set(Calendar.MINUTE, 0);
				caNow.set(Calendar.SECOND, 0);
				beginTime = caNow.getTime();

				// The end is six days after that Monday, which is the Sunday closing the week.
				caNow.add(Calendar.DATE, 6);
				caNow.set(Calendar.HOUR, 23);
				caNow.set(Calendar.MINUTE, 59);
				caNow.set(Calendar.SECOND, 59);
				endTime = caNow.getTime();
				scheduleElementsList.clear();
				scheduleAdapter.notifyDataSetChanged();
				showCalendar.setVisibility(View.GONE);
				addSchedule.setVisibility(View.GONE);
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf, beginTime, endTime);
			}
		});
		// 일간 스케줄 표시
		btn_showDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMWD = "日";
				setSelectButtonStatus(btn_showDay);
				Calendar beginCalendar = Calendar.getInstance();
				// Begin and end fall on the same clamped day, giving a one-day range.
				beginCalendar.set(shownYear, shownMonth - 1, Math.min(selectDay, totalDays(shownYear, shownMonth)), 0, 0, 0);
				beginTime = beginCalendar.getTime();
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.set(shownYear, shownMonth - 1, Math.min(selectDay, totalDays(shownYear, shownMonth)), 23, 59, 59);
				endTime = endCalendar.getTime();
				scheduleElementsList.clear();
				scheduleAdapter.notifyDataSetChanged();
				showCalendar.setVisibility(View.GONE);
				addSchedule.setVisibility(View.GONE);
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf, beginTime, endTime);
			}
		});
		addSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScheduleActivity.this, AddScheduleActivity.class);
				// Request code 1002 makes onActivityResult reload the list when this screen
				// returns RESULT_OK.
				ScheduleActivity.this.startActivityForResult(intent, 1002);
			}
		});
	}

	/**
	 * 취득한다 시간 범위 내 스케줄 일정표
	 * @param onlySelf
	 * @param beginTime
	 * @param endTime
	 */
	public void getScheduleList(final int onlySelf, final Date beginTime, final Date endTime) {
		// The dialog is shown on the calling thread and dismissed in the finally block, so it
		// closes on success, on a non-zero code and on an exception.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			// Set on the worker thread and read in the runnable posted by the finally block; it
			// stays null on success.
			String error = null;
			@Override
			public void run() {
				HashMap<String, Object> param = ServerHelper.createArgsMap(Utility.GetApplication(ScheduleActivity.this), true);

				try
				{
					// Both bounds go to the server as text like 2024-03-01 00:00:00.
					final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					param.put("onlySelf", onlySelf);
					param.put("beginTime", df.format(beginTime));
					param.put("endTime", df.format(endTime));

					HashMap<String, Object> resultParam = ServerHelper.RequestService("minva", "schedule/getList", param, Utility.GetApplication(ScheduleActivity.this));
					// Any code other than "0" leaves the list untouched and shows a load-failure
					// toast.
					if (resultParam.get("code").toString().equals("0"))
					{

						Object[] list = (Object[])resultParam.get("things");
						// Converts the untyped array to JSON and parses it again with a TypeToken
						// so that Gson builds typed ScheduleElement objects.
						Object jsonList = (Object)Utility.CreateGson().toJson(list);
						final ArrayList <ScheduleElement> element = Utility.CreateGson().fromJson(
								(String)jsonList,
								new TypeToken<ArrayList <ScheduleElement>>()
								{
								}.getType());
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The list is cleared on the UI thread before adding, so the
								// adapter never sees a partial update from the worker thread.
								scheduleElementsList.clear();
								if (element != null && element.size() > 0)
								{
									scheduleElementsList.addAll(element);
									scheduleAdapter.notifyDataSetChanged();
								}
								else
								{
									scheduleAdapter.notifyDataSetChanged();
									// An empty or null result shows the notice text; each mode
									// change hides it again before loading.
									text_schedule.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					else
						error = "加载数据失败";
				}
				catch (Exception ex)
				{
					Utility.DebugError(ex);
					error = "加载数据失败："+ex.getMessage();
				}
				finally
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, ScheduleActivity.this);
							if (error != null)
								ApplicationHelper.toastShort(ScheduleActivity.this, error);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 타이틀바 정보 초기화시키다 정보
	 */
	public void setTitle() {
		btnBack.setText("返回");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});

		title.setText("日程安排");

		btnMore = (Button)findViewById(R.id.btn_more);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.schedulelist, 0);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Intent intent = new Intent(ScheduleActivity.this, SchedulePlanActivity.class);
				// Request code 1001 is the other code for which onActivityResult reloads the list.
				ScheduleActivity.this.startActivityForResult(intent, 1001);
			}
		});
	}

	/**
	 * 이번 달을 표시하는 초기 설정 월 스케줄
	 */
	public void showCurrentData() {
		try
		{
			Calendar calendar = Calendar.getInstance();
			int nowYear = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added to get 1 to 12 for display and for
			// totalDays.
			int nowMonth = calendar.get(Calendar.MONTH) + 1;
			currentYear = nowYear;
			selectMonth = nowMonth;
			// These three fields are passed to every CalendarAdapter, and selectDay also seeds the
			// week and day ranges.
			selectDay = calendar.get(Calendar.DATE);
			shownYear = nowYear;
			shownMonth = nowMonth;
			tv_showYear.setText(nowYear + "年");
			tv_showMonth.setText(nowMonth + "月");

			// 이번 달 월초에 계산됐다
			Calendar beginCalendar = Calendar.getInstance();
			beginCalendar.set(nowYear, nowMonth - 1, 1, 0, 0, 0);
			beginTime = beginCalendar.getTime();

			// 이번 달의 마지막 날을 계산됐다
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.set(nowYear, nowMonth - 1, totalDays(nowYear, nowMonth), 23, 59, 59);
			endTime = endCalendar.getTime();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * 선택된 버튼을 강조 표시
	 * @param view
	 */
	public void setSelectButtonStatus(Button view) {
		// The chosen button gets white text on a darker grey and the other two get black text on a
		// lighter grey.
		Button[] bts = new Button[] {bt_showMonth, bt_showWeek, btn_showDay};
		for (Button b : bts)
		{
			if (b == view)
			{
				view.setTextColor(Color.WHITE);
				view.setBackgroundColor(Color.parseColor("#A9A9A9"));
			}
			else
			{
				b.setTextColor(Color.BLACK);
				b.setBackgroundColor(Color.parseColor("#DCDCDC"));
			}
		}
	}

	/**
	 * 해당 월의 일수를 얻는다
	 * @param year
	 * @param month
	 * @return
	 */
	public int totalDays(int year, int month) {
		// Months 4, 6, 9 and 11, and any value outside 1 to 12, fall to the default of 30.
		int day = 0;
		switch (month)
		{
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			// Gregorian leap rule: 2024 and 2000 give 29, while 1900 (divisible by 100 but not by
			// 400) and 2023 give 28.
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) // 윤년날짜
				day = 29;
			else
				day = 28;
			break;
		default:
			day = 30;
			break;
		}
		return day;
	}

	@Override
	public void changeAudioModel(String modelText,boolean status) {
		// "Screen" and "Background" both stop playback, and the list is refreshed after any mode
		// text, even one that matches no branch.
		if (scheduleAdapter != null)
		{
			if(modelText.equals("InsertEar"))
				scheduleAdapter.setInsertEar(status);
			else if(modelText.equals("BloothEar"))
				scheduleAdapter.setBloothEar(status);
			else if(modelText.equals("Screen"))
				scheduleAdapter.stopAudio();
			else if(modelText.equals("Background"))
				scheduleAdapter.stopAudio();
			scheduleAdapter.notifyDataSetChanged();
		}
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A horizontal travel of more than 50 px with a speed over 10 counts as a swipe;
			// moving left shows the next month, and moving right shows the previous one.
			if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 10) {
				// 왼쪽으로 이동
				enterNextMonth(0);
				return true;
			} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 10) {
				// 오른쪽으로 이동
				enterPrevMonth(0);
				return true;
			}
			return false;
		}
	}

	public void onMsgClick(final ScheduleElement item, String audio) {
		// Stored before playback starts so that voicePlayListener can clear this entry's playing
		// flag when the audio ends.
		lastelement = item;
		// 통화 음성 설정이 켜져 있으면 1, 아니면 0
		int audioModel = 0;
		// Mode 1 is passed to PlayVoiceFile when the user's "chatVoiceCall" setting parses as
		// true; otherwise 0 is used.
		if(Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue()))
			audioModel = 1;
		MediaHelper.PlayVoiceFile(audio, audioModel, this, voicePlayListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any playing audio and unregisters the adapter's receiver when the screen goes
		// away.
		if(scheduleAdapter != null) {
			scheduleAdapter.stopAudio();
			scheduleAdapter.unregisterReceiver();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1001 || requestCode == 1002)
			{
				text_schedule.setVisibility(View.GONE);
				// Reloads whatever range the current mode last computed, so the list stays in the
				// same month, week or day view.
				getScheduleList(onlySelf, beginTime, endTime);
			}
		}
	}
}
