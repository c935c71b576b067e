/*
 * Formats a date as short Chinese text relative to the current moment, and measures the gap
 * between two dates. Each HumanDate overload reads month, day, hour and minute through a Calendar
 * and compares year, month and day with Calendar.getInstance() taken at call time. Parts that
 * match the present are dropped, so older dates show more detail. Hours and minutes are
 * zero-padded to two digits, while month and day are padded only in the numeric form. dateDiff
 * works on the raw millisecond difference alone.
 */
package com.priberel.teacher.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DateHelper {
	/**
	 * space decides whether the hour:minute time is appended (true) or omitted (false); part adds
	 * a time-of-day word before the time. Returns an empty string for null.
	 */
	public static String HumanDate(Date date, boolean space, boolean part) {
		if (date == null)
			return "";
		Calendar ca = Calendar.getInstance();
		Calendar ca2 = Calendar.getInstance();
		ca2.setTime(date);
		HashMap<String, Integer> dateObject = new HashMap<String, Integer>();
		dateObject.put("M", ca2.get(Calendar.MONTH) + 1);
		dateObject.put("d", ca2.get(Calendar.DATE));
		dateObject.put("h", ca2.get(Calendar.HOUR_OF_DAY));
		dateObject.put("m", ca2.get(Calendar.MINUTE));
		dateObject.put("s", ca2.get(Calendar.SECOND));
		// With part false this single space still separates the date from the time, and on the
		// current day it leads the result: 9:05 gives " 09:05".
		String dayPart = " ";
		if (part) {
			// Hour ranges: 0–4 凌晨, 5–7 早上, 8–10 上午, 11–12 中午, 13–17 下午, 18–23 晚上, so every hour
			// from 0 to 23 matches exactly one.
			if (dateObject.get("h") >= 5 && dateObject.get("h") < 8) {
				dayPart = "早上";
			} else if (dateObject.get("h") >= 8 && dateObject.get("h") < 11) {
				dayPart = "上午";
			} else if (dateObject.get("h") >= 11 && dateObject.get("h") < 13) {
				dayPart = "中午";
			} else if (dateObject.get("h") >= 13 && dateObject.get("h") < 18) {
				dayPart = "下午";
			} else if (dateObject.get("h") >= 18 && dateObject.get("h") < 24) {
				dayPart = "晚上";
			} else if (dateObject.get("h") >= 0 && dateObject.get("h") < 5) {
				dayPart = "凌晨";
			}
			// Without the time, the word follows the date directly, so a leading space keeps them
			// apart: 3月5日 下午 rather than 3月5日下午.
			if (space == false) {
				dayPart = " " + dayPart;
			}
		}
		String result = "";
		if (ca2.get(Calendar.YEAR) != ca.get(Calendar.YEAR)) {
			result = space ? (ca2.get(Calendar.YEAR) + "年"
					+ dateObject.get("M") + "月" + dateObject.get("d") + "日"
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"))) : (ca2.get(Calendar.YEAR)
					+ "年" + dateObject.get("M") + "月" + dateObject.get("d")
					+ "日" + dayPart);
		} else if (dateObject.get("M") != ca.get(Calendar.MONTH) + 1) {
			result = space ? (dateObject.get("M") + "月" + dateObject.get("d")
					+ "日"
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"))) : (dateObject.get("M") + "月"
					+ dateObject.get("d") + "日" + dayPart);
		} else if (dateObject.get("d") == ca.get(Calendar.DATE)) {
			// Same day as now: only the time is shown, whatever space is; with part true, 9:30
			// gives 上午09:30.
			result = dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"));
		} else if (dateObject.get("d") + 1 == ca.get(Calendar.DATE)) {
			// The previous day is recognised only within the same month and year; day 4 at 20:15,
			// seen on day 5 with both flags true, gives 昨天 晚上20:15.
			result = space ? "昨天"
					+ " "
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject
							.get("m") : dateObject.get("m")) : "昨天"
					+ dayPart;
		} else {
			// Any other day of the current month, earlier or later, shows month and day.
			result = space ? (dateObject.get("M") + "月"
					+ (dateObject.get("d")) + "日"
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"))) : (dateObject.get("M") + "月"
					+ dateObject.get("d") + "日" + dayPart);
		}
		return result;
	}

	/**
	 * Follows the same relative rules, but part alone decides whether the time is shown, and the
	 * current day reads 今天. dayPart stays empty, so no time-of-day word ever appears.
	 */
	public static String HumanDate(Date date, boolean part) {
		if (date == null)
			return "";
		Calendar ca = Calendar.getInstance();
		Calendar ca2 = Calendar.getInstance();
		ca2.setTime(date);
		HashMap<String, Integer> dateObject = new HashMap<String, Integer>();
		dateObject.put("M", ca2.get(Calendar.MONTH) + 1);
		dateObject.put("d", ca2.get(Calendar.DATE));
		dateObject.put("h", ca2.get(Calendar.HOUR_OF_DAY));
		dateObject.put("m", ca2.get(Calendar.MINUTE));
		dateObject.put("s", ca2.get(Calendar.SECOND));
		String dayPart = "";
		String result = "";
		if (ca2.get(Calendar.YEAR) != ca.get(Calendar.YEAR)) {
			result = part ? (ca2.get(Calendar.YEAR) + "年"
					+ dateObject.get("M") + "月" + dateObject.get("d") + "日"
					+ " "
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"))) : (ca2.get(Calendar.YEAR)
					+ "年" + dateObject.get("M") + "月" + dateObject.get("d")
					+ "日");
		} else if (dateObject.get("M") != ca.get(Calendar.MONTH) + 1) {
			result = part ? (dateObject.get("M") + "月" + dateObject.get("d")
					+ "日"
					+ " "
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"))) : (dateObject.get("M") + "月"
					+ dateObject.get("d") + "日");
		} else if (dateObject.get("d") == ca.get(Calendar.DATE)) {
			// 8:30 on the current day gives 今天 08:30 with part true and just 今天 with part false.
			result = part ? "今天"
					+ " "
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0"
							+ dateObject.get("h") : dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0"
							+ dateObject.get("m") : dateObject.get("m"))
					: "今天";
		} else if (dateObject.get("d") + 1 == ca.get(Calendar.DATE)) {
			result = part ? "昨天"
					+ " "
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject
							.get("m") : dateObject.get("m")) : "昨天";
		} else {
			result = part ? (dateObject.get("M") + "月"
					+ (dateObject.get("d")) + "日"
					+ " "
					+ dayPart
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"))) : (dateObject.get("M") + "月"
					+ dateObject.get("d") + "日");
		}
		return result;
	}
	/**
	 * Returns whole seconds, minutes or hours for flag s, m or h, and 0 for any other flag.
	 * Integer division truncates toward zero: 5,400,000 ms gives 5400 s, which is 90 with m and 1
	 * with h. An end before the start gives negative values.
	 */
	public static long dateDiff(Date startTime, Date endTime, String flag){
		//根据毫秒数公式 计算相差多少秒
		long second = (endTime.getTime() - startTime.getTime()) / 1000 ;

		if(flag.equals("s")){
			return second ;
		}else if(flag.equals("m")){
			return (second / 60) ;
		}else if(flag.equals("h")){
			return (second / 3600);
		}
		return 0 ;
	}

	/**
	 * Unlike the other overloads, this one has no null check. Any day other than the current one,
	 * past or future, is shown as year-MM-dd HH:mm: month 3, day 7 at 9:05 becomes the year
	 * followed by -03-07 09:05. The current day shows only HH:mm.
	 */
	public static String HumanDate(Date date) {
		Calendar ca = Calendar.getInstance();
		Calendar ca2 = Calendar.getInstance();
		ca2.setTime(date);
		HashMap<String, Integer> dateObject = new HashMap<String, Integer>();
		dateObject.put("M", ca2.get(Calendar.MONTH) + 1);
		dateObject.put("d", ca2.get(Calendar.DATE));
		dateObject.put("h", ca2.get(Calendar.HOUR_OF_DAY));
		dateObject.put("m", ca2.get(Calendar.MINUTE));
		dateObject.put("s", ca2.get(Calendar.SECOND));

		String result = "";
		// The three dated branches build the identical string; only the current-day case drops the
		// date.
		if (ca2.get(Calendar.YEAR) != ca.get(Calendar.YEAR)) {
			result = ca2.get(Calendar.YEAR) + "-"
					+ (dateObject.get("M") < 10 ? "0" + dateObject.get("M") : dateObject.get("M"))
					+ "-"
					+ (dateObject.get("d") < 10 ? "0" + dateObject.get("d") : dateObject.get("d"))+" "
					+ ""
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"));
		} else if (dateObject.get("M") != ca.get(Calendar.MONTH) + 1) {
			result = ca2.get(Calendar.YEAR) + "-"
					+ (dateObject.get("M") < 10 ? "0" + dateObject.get("M") : dateObject.get("M"))
					+ "-"
					+ (dateObject.get("d") < 10 ? "0" + dateObject.get("d") : dateObject.get("d"))+" "
					+ ""
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"));
		} else if (dateObject.get("d") != ca.get(Calendar.DATE)) {
			result = ca2.get(Calendar.YEAR) + "-"
					+ (dateObject.get("M") < 10 ? "0" + dateObject.get("M") : dateObject.get("M"))
					+ "-"
					+ (dateObject.get("d") < 10 ? "0" + dateObject.get("d") : dateObject.get("d"))+" "
					+ ""
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"));
		} else {
			result = ""
					+ (dateObject.get("h") < 10 ? "0" + dateObject.get("h")
							: dateObject.get("h"))
					+ ":"
					+ (dateObject.get("m") < 10 ? "0" + dateObject.get("m")
							: dateObject.get("m"));
		}
		return result;
	}
}
