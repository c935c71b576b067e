package com.priberel.teacher.ui.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Day grid of ScheduleActivity's month calendar, weeks starting on Sunday. The month shown is the
 * given month moved on by jumpMonth months (and jumpYear years); the days of the neighbouring
 * months that fill its first and last week are shown greyed. The cell of the given day (today
 * when the screen opens) is marked and kept in preView.
 */
public class CalendarAdapter extends BaseAdapter {

	/**
	 * Date of one cell; month is 1-based.
	 */
	public static class DayNumber {
		private int year;
		private int month;
		private int day;

		public DayNumber(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public int getYear() {
			return year;
		}

		public int getMonth() {
			return month;
		}

		public int getDay() {
			return day;
		}
	}

	private Context context;
	private Resources res;
	private int showYear;
	private int showMonth;
	private int curYear;
	private int curMonth;
	private int curDay;
	private List<DayNumber> days = new ArrayList<DayNumber>();

	/**
	 * Cell of the given day when it is in the month shown, else null.
	 */
	public View preView = null;

	public CalendarAdapter(Context context, Activity activity, Resources res, int jumpMonth, int jumpYear,
			int year_c, int month_c, int day_c) {
		this.context = context;
		this.res = res;
		this.curYear = year_c;
		this.curMonth = month_c;
		this.curDay = day_c;

		// Months counted from 0 so that, for example, month 12 moved on by 1 gives January of the
		// next year.
		int months = (year_c + jumpYear) * 12 + (month_c - 1) + jumpMonth;
		showYear = months / 12;
		showMonth = months % 12 + 1;

		SpecialCalendar sc = new SpecialCalendar();
		int firstWeekday = sc.getWeekdayOfMonth(showYear, showMonth);
		int daysOfMonth = sc.getDaysOfMonth(showYear, showMonth);
		int prevYear = showMonth == 1 ? showYear - 1 : showYear;
		int prevMonth = showMonth == 1 ? 12 : showMonth - 1;
		int daysOfPrev = sc.getDaysOfMonth(prevYear, prevMonth);
		// firstWeekday counts from Sunday as 0. A month starting on Wednesday (3) gets the last
		// three days of the previous month first.
		for (int i = firstWeekday; i > 0; i--) {
			days.add(new DayNumber(prevYear, prevMonth, daysOfPrev - i + 1));
		}
		for (int d = 1; d <= daysOfMonth; d++) {
			days.add(new DayNumber(showYear, showMonth, d));
		}
		int nextYear = showMonth == 12 ? showYear + 1 : showYear;
		int nextMonth = showMonth == 12 ? 1 : showMonth + 1;
		// Fills the last week from the next month. Three leading cells plus 31 days make 34 cells,
		// so one more day is added to reach 35. The grid has 4 to 6 rows.
		for (int d = 1; days.size() % 7 != 0; d++) {
			days.add(new DayNumber(nextYear, nextMonth, d));
		}
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// Size and text style are set only when a cell is created; reused cells keep them.
		if (convertView == null) {
			tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, res.getDisplayMetrics());
			tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		} else {
			tv = (TextView) convertView;
		}
		DayNumber day = days.get(position);
		tv.setText(String.valueOf(day.getDay()));
		// The month alone suffices: leading and trailing cells always belong to a different month.
		if (day.getMonth() != showMonth) {
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setTextColor(Color.LTGRAY);
		} else if (day.getYear() == curYear && day.getMonth() == curMonth && day.getDay() == curDay) {
			setCurrentBackground(tv);
			// Set only when this cell is drawn; before that, or when the day is not in the month
			// shown, it stays null.
			preView = tv;
		} else {
			// A reused cell may still carry a marked look, so it is reset.
			recoverStyle(tv, null);
		}
		return tv;
	}

	public DayNumber getDateByClickItem(int position) {
		return days.get(position);
	}

	public int getShowYear() {
		return showYear;
	}

	public int getShowMonth() {
		return showMonth;
	}

	/**
	 * Marks the cell of the given day.
	 */
	public void setCurrentBackground(View view) {
		view.setBackgroundColor(0xffe3f0ff);
		((TextView) view).setTextColor(res.getColor(R.color.bg_toolbar));
	}

	/**
	 * Marks the clicked cell.
	 */
	public void setCheckedBackground(View view) {
		view.setBackgroundColor(res.getColor(R.color.bg_toolbar));
		((TextView) view).setTextColor(Color.WHITE);
	}

	/**
	 * Gives a previously clicked cell of the month shown its plain look back. position holds
	 * that cell's grid position, day and the weekday of the month's first day, as the screen
	 * records them.
	 */
	public void recoverStyle(View view, int[] position) {
		view.setBackgroundColor(Color.TRANSPARENT);
		((TextView) view).setTextColor(Color.BLACK);
	}
}
