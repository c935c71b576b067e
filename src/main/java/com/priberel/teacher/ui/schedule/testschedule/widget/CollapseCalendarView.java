/*
 * The constructor builds the header (arrows and title), the weekday names and an empty week
 * container; nothing is drawn until init supplies a CalendarManager, which holds all date state.
 * populate rebuilds every week row from the manager, and each arrow or day click first changes the
 * manager, then calls populate and sendDate. The arrows check for a null manager, so clicks before
 * init do nothing.
 */
package com.priberel.teacher.ui.schedule.testschedule.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.R;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/**
 * Month calendar of MainScheduleActivity, weeks running Monday to Sunday. In WEEK state only the
 * selected day's week is shown. Picking a day, or moving to another month (which picks that
 * month's first allowed day), sends the broadcast "sendDate" with the day as "yyyy-MM-dd" in
 * "args".
 */
public class CollapseCalendarView extends LinearLayout {

	/**
	 * Column order must match createWeek, which starts each row on Monday.
	 */
	private static final String[] WEEK_NAMES = { "一", "二", "三", "四", "五", "六", "日" };

	private CalendarManager manager;
	private TextView tv_title;
	private TextView tv_prev;
	private TextView tv_next;
	private LinearLayout ll_weeks;

	public CollapseCalendarView(Context context) {
		this(context, null);
	}

	public CollapseCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		tv_prev = createText(context, "<", 18);
		tv_title = createText(context, "", 16);
		tv_next = createText(context, ">", 18);
		// The arrows are a fixed 48dp; the title takes the rest of the width through weight 1.
		header.addView(tv_prev, new LayoutParams(dp(48), dp(40)));
		header.addView(tv_title, new LayoutParams(0, dp(40), 1));
		header.addView(tv_next, new LayoutParams(dp(48), dp(40)));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout names = new LinearLayout(context);
		names.setOrientation(HORIZONTAL);
		for (String name : WEEK_NAMES) {
			TextView tv = createText(context, name, 13);
			tv.setTextColor(Color.GRAY);
			// Width 0 with weight 1, as for the day cells, so the names line up with the day
			// columns.
			names.addView(tv, new LayoutParams(0, dp(28), 1));
		}
		addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ll_weeks = new LinearLayout(context);
		ll_weeks.setOrientation(VERTICAL);
		addView(ll_weeks, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tv_prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// prev returns false when no earlier month is allowed; then nothing is redrawn or
				// sent.
				if (manager != null && manager.prev()) {
					populate();
					sendDate();
				}
			}
		});
		tv_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (manager != null && manager.next()) {
					populate();
					sendDate();
				}
			}
		});
	}

	public void init(CalendarManager manager) {
		this.manager = manager;
		populate();
	}

	private TextView createText(Context context, String text, int sp) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		return tv;
	}

	/**
	 * Converts dp to pixels; e.g. 40 at density 2.0 gives 80, the cast dropping any fraction.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Rebuilds the title and the day grid from the manager.
	 */
	private void populate() {
		LocalDate month = manager.getActiveMonth();
		LocalDate selected = manager.getSelectedDay();
		LocalDate today = LocalDate.now();
		tv_title.setText(month.getYear() + "年" + month.getMonthOfYear() + "月");
		// INVISIBLE, not GONE, keeps the arrow's space so the title stays centred.
		tv_prev.setVisibility(manager.hasPrev() ? VISIBLE : INVISIBLE);
		tv_next.setVisibility(manager.hasNext() ? VISIBLE : INVISIBLE);

		// All rows are dropped and made again, with new click listeners for each day.
		ll_weeks.removeAllViews();
		// The first row starts on the Monday of the 1st's week, which may fall in the month
		// before; rows are added until a row would start in the next month. E.g. a 31-day month
		// whose 1st is a Sunday starts six days early and gets six rows.
		LocalDate weekStart = month.withDayOfWeek(DateTimeConstants.MONDAY);
		LocalDate nextMonth = month.plusMonths(1);
		while (weekStart.isBefore(nextMonth)) {
			LocalDate weekEnd = weekStart.plusDays(6);
			boolean selectedWeek = !selected.isBefore(weekStart) && !selected.isAfter(weekEnd);
			if (manager.getState() == CalendarManager.State.MONTH || selectedWeek) {
				ll_weeks.addView(createWeek(weekStart, month, selected, today),
						new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
			}
			weekStart = weekStart.plusWeeks(1);
		}
	}

	private LinearLayout createWeek(LocalDate weekStart, LocalDate month, LocalDate selected, LocalDate today) {
		LinearLayout week = new LinearLayout(getContext());
		week.setOrientation(HORIZONTAL);
		for (int i = 0; i < 7; i++) {
			final LocalDate day = weekStart.plusDays(i);
			DayView dayView = new DayView(getContext());
			dayView.setGravity(Gravity.CENTER);
			dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			// Days of neighbouring months stay blank and unclickable but keep their column.
			if (day.getMonthOfYear() == month.getMonthOfYear()) {
				dayView.setText(String.valueOf(day.getDayOfMonth()));
				dayView.setCurrent(day.equals(today));
				boolean enabled = manager.isInRange(day);
				dayView.setEnabled(enabled);
				dayView.setSelected(day.equals(selected));
				// Look priority: selected, then out of range, then today, then plain.
				if (day.equals(selected)) {
					dayView.setBackgroundColor(getResources().getColor(R.color.bg_toolbar));
					dayView.setTextColor(Color.WHITE);
				} else if (!enabled) {
					dayView.setTextColor(Color.LTGRAY);
				} else if (dayView.isCurrent()) {
					dayView.setTextColor(getResources().getColor(R.color.bg_toolbar));
				} else {
					dayView.setTextColor(Color.BLACK);
				}
				if (enabled) {
					dayView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// selectDay checks the range again and refuses days outside it.
							if (manager.selectDay(day)) {
								populate();
								sendDate();
							}
						}
					});
				}
			}
			week.addView(dayView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		return week;
	}

	private void sendDate() {
		Intent intent = new Intent("sendDate");
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getContext().getPackageName());
		intent.putExtra("args", manager.getSelectedDay().toString("yyyy-MM-dd"));
		getContext().sendBroadcast(intent);
	}
}
