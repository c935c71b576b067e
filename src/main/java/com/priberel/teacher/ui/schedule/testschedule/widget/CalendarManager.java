package com.priberel.teacher.ui.schedule.testschedule.widget;

import org.joda.time.LocalDate;

/**
 * State of CollapseCalendarView: the selected day, the month being shown, whether a whole month
 * or only the selected day's week is shown, and the first and last day that may be picked.
 */
public class CalendarManager {

	public enum State {
		MONTH, WEEK
	}

	private LocalDate selected;
	private LocalDate activeMonth;
	private State state;
	private final LocalDate minDate;
	private final LocalDate maxDate;

	public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
		this.selected = selected;
		this.state = state;
		this.minDate = minDate;
		this.maxDate = maxDate;
		// selected must not be null. activeMonth is always the first day of a month.
		this.activeMonth = selected.withDayOfMonth(1);
	}

	public LocalDate getSelectedDay() {
		return selected;
	}

	/**
	 * Selects the day and shows its month; days outside the range are refused.
	 */
	public boolean selectDay(LocalDate day) {
		if (!isInRange(day)) {
			return false;
		}
		selected = day;
		activeMonth = day.withDayOfMonth(1);
		return true;
	}

	public boolean isInRange(LocalDate day) {
		// Both bounds are inclusive; a null bound means no limit on that side.
		return (minDate == null || !day.isBefore(minDate)) && (maxDate == null || !day.isAfter(maxDate));
	}

	/**
	 * First day of the month being shown.
	 */
	public LocalDate getActiveMonth() {
		return activeMonth;
	}

	public State getState() {
		return state;
	}

	public boolean hasPrev() {
		// Compares month starts: with minDate in mid-month, its own month can still be reached.
		return minDate == null || activeMonth.isAfter(minDate.withDayOfMonth(1));
	}

	public boolean hasNext() {
		return maxDate == null || activeMonth.isBefore(maxDate.withDayOfMonth(1));
	}

	/**
	 * Moves the shown month back one and selects its first day that may be picked.
	 */
	public boolean prev() {
		if (!hasPrev()) {
			return false;
		}
		selectMonth(activeMonth.minusMonths(1));
		return true;
	}

	/**
	 * Moves the shown month on one and selects its first day that may be picked.
	 */
	public boolean next() {
		if (!hasNext()) {
			return false;
		}
		selectMonth(activeMonth.plusMonths(1));
		return true;
	}

	/**
	 * The month's first day, or minDate when that falls later, which can happen only in minDate's
	 * own month. maxDate needs no check: next() stops at maxDate's month, whose first day is never
	 * after maxDate. The state is left as it was.
	 */
	private void selectMonth(LocalDate month) {
		LocalDate day = month;
		if (minDate != null && day.isBefore(minDate)) {
			day = minDate;
		}
		selected = day;
		activeMonth = month;
	}
}
