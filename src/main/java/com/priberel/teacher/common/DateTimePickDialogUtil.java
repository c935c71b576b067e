/*
 * Shows a dialog with a date picker above a 24-hour time picker and turns the chosen values into a
 * formatted string kept in dateTime. The three dateTimePicKDialog variants share initPickers(),
 * createLayout() and format(). The first writes the result into a TextView and then runs the
 * Runnable given to getTime(). The second passes the result to a named JavaScript function in a
 * WebView. The third sets the value of a page input element and supports a picking mode and year
 * limits. getTime() must be called before the user confirms for its Runnable to run.
 */
package com.priberel.teacher.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priberel.teacher.util.WebHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择框，选择结果的格式为"yyyy-MM-dd HH:mm"
 */
public class DateTimePickDialogUtil {
	private static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm";
	private static final String FORMAT_DATE = "yyyy-MM-dd";
	private static final String FORMAT_TIME = "HH:mm";

	private Activity activity;
	/**
	 * Means a starting time for the first two variants and a mode word for the input-element
	 * variant, so the same constructor argument is read two different ways.
	 */
	private String initDateTime;
	private Runnable onTimeSet;
	/** 最近一次选择的结果 */
	public String dateTime;

	/**
	 * @param activity 所在的Activity
	 * @param initDateTime 初始时间（"yyyy-MM-dd HH:mm"），为空或无法解析时取当前时间；
	 *                     用于网页输入框时为选择模式："date"、"time"或"datetime"
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 选择后调用r，此时结果已在dateTime中
	 */
	public void getTime(Runnable r) {
		this.onTimeSet = r;
	}

	/**
	 * 弹出选择框，确定后把结果写入textView
	 */
	public void dateTimePicKDialog(final TextView textView) {
		// An empty or unparseable initDateTime leaves the pickers at the current time.
		final Calendar cal = parse(initDateTime, FORMAT_DATETIME);
		final DatePicker datePicker = new DatePicker(activity);
		final TimePicker timePicker = new TimePicker(activity);
		initPickers(datePicker, timePicker, cal);
		new AlertDialog.Builder(activity)
				.setView(createLayout(datePicker, timePicker))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result is stored before the TextView and the Runnable see it, so the
						// Runnable can read dateTime.
						dateTime = format(datePicker, timePicker, FORMAT_DATETIME);
						textView.setText(dateTime);
						if (onTimeSet != null) {
							onTimeSet.run();
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * 弹出选择框，确定后以callback('yyyy-MM-dd HH:mm')回调网页，清空时回调callback('')
	 */
	public void dateTimePicKDialog(final WebView webView, final String callback) {
		final Calendar cal = parse(initDateTime, FORMAT_DATETIME);
		final DatePicker datePicker = new DatePicker(activity);
		final TimePicker timePicker = new TimePicker(activity);
		initPickers(datePicker, timePicker, cal);
		new AlertDialog.Builder(activity)
				.setView(createLayout(datePicker, timePicker))
				.setPositiveButton("完成", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dateTime = format(datePicker, timePicker, FORMAT_DATETIME);
						// With callback "setTime", the page runs setTime('yyyy-MM-dd HH:mm')
						// filled with the chosen values.
						WebHelper.CallJs(webView, callback + "('" + dateTime + "')");
					}
				})
				.setNegativeButton("清空", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button clears instead of cancelling: dateTime becomes empty
						// and the page receives callback('').
						dateTime = "";
						WebHelper.CallJs(webView, callback + "('')");
					}
				})
				.show();
	}

	/**
	 * 为网页中的输入框选择日期时间，确定后把结果写入id为inputId的输入框。
	 * 选择模式取构造时的第二个参数
	 * @param minYear 可选的最早年份，为空时不限
	 * @param maxYear 可选的最晚年份，为空时不限
	 */
	public void dateTimePicKDialog(final WebView webView, final String inputId, String minYear, String maxYear) {
		// A null mode means datetime. Any word other than "date" or "time" also falls through to
		// the full pattern.
		final String mode = initDateTime == null ? "datetime" : initDateTime;
		final String pattern = "date".equals(mode) ? FORMAT_DATE : ("time".equals(mode) ? FORMAT_TIME : FORMAT_DATETIME);
		// This variant always starts at the current time, because initDateTime holds the mode
		// here.
		Calendar cal = Calendar.getInstance();
		final DatePicker datePicker = new DatePicker(activity);
		final TimePicker timePicker = new TimePicker(activity);
		initPickers(datePicker, timePicker, cal);
		// A non-numeric year ends this block at the failing parse. A minimum already set stays in
		// force, but an invalid minYear also skips maxYear.
		try {
			if (!TextUtils.isEmpty(minYear)) {
				Calendar min = Calendar.getInstance();
				// The lower bound is 1 January of minYear at 00:00:00; the upper bound below is 31
				// December of maxYear at 23:59:59.
				min.set(Integer.parseInt(minYear), Calendar.JANUARY, 1, 0, 0, 0);
				datePicker.setMinDate(min.getTimeInMillis());
			}
			if (!TextUtils.isEmpty(maxYear)) {
				Calendar max = Calendar.getInstance();
				max.set(Integer.parseInt(maxYear), Calendar.DECEMBER, 31, 23, 59, 59);
				datePicker.setMaxDate(max.getTimeInMillis());
			}
		} catch (NumberFormatException e) {
			// 年份无效时不限制
		}
		// A hidden picker still feeds format(), but the pattern drops its fields. For example,
		// "date" mode yields only yyyy-MM-dd.
		if ("date".equals(mode)) {
			timePicker.setVisibility(View.GONE);
		} else if ("time".equals(mode)) {
			datePicker.setVisibility(View.GONE);
		}
		new AlertDialog.Builder(activity)
				.setView(createLayout(datePicker, timePicker))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dateTime = format(datePicker, timePicker, pattern);
						WebHelper.CallJs(webView, "document.getElementById('" + inputId + "').value='" + dateTime + "';");
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private LinearLayout createLayout(DatePicker datePicker, TimePicker timePicker) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		return layout;
	}

	@SuppressWarnings("deprecation")
	private void initPickers(DatePicker datePicker, TimePicker timePicker, Calendar cal) {
		// Turning off the calendar view leaves only spinners. Calendar's month is 0-based, as
		// DatePicker expects, so it passes through unchanged.
		datePicker.setCalendarViewShown(false);
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	@SuppressWarnings("deprecation")
	private String format(DatePicker datePicker, TimePicker timePicker, String pattern) {
		Calendar cal = Calendar.getInstance();
		// Seconds are forced to 0 and the month goes through unchanged, because both DatePicker
		// and Calendar count months from 0.
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		// SimpleDateFormat without a locale uses the device default.
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	private Calendar parse(String value, String pattern) {
		Calendar cal = Calendar.getInstance();
		// Both empty input and a parse failure fall back to the current time rather than an error.
		if (!TextUtils.isEmpty(value)) {
			try {
				Date date = new SimpleDateFormat(pattern).parse(value);
				cal.setTime(date);
			} catch (Exception e) {
				// 无法解析时取当前时间
			}
		}
		return cal;
	}
}
