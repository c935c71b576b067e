package com.priberel.teacher.ui.schedule;

import java.util.Calendar;

/**
 * Month facts for the schedule calendar.
 */
public class SpecialCalendar {

	/**
	 * Weekday of the month's first day, 0 for Sunday to 6 for Saturday; month is 1-based.
	 */
	public int getWeekdayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear() first, so no field of the current moment takes part in the result.
		cal.clear();
		cal.set(year, month - 1, 1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives 0 to 6.
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Number of days of the month; month is 1-based.
	 */
	public int getDaysOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
