/*
 * Collects the receivers from the passed lists once in onCreate, then builds the reminder through
 * chained dialogs that share three fields: onTypeClick sets remindType and clears remindRange and
 * remindTime, onTimeClick asks for the day part needed by that type and then always ends in
 * pickTime, and showType redraws the rows after every step. A type must be chosen before the time,
 * because onTimeClick does nothing while remindType is null. onOk checks the fields and the ticked
 * users, then returns them.
 */
package com.priberel.teacher.ui.renxin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.Element;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reminder settings of a 任信 being written. The caller passes the required finish time
 * ("FINISH_TIME") and its to, cc and bcc lists (maps with "id" and "name") under "to_users".
 * The user picks the kind of reminder (code "00" at a set time, "01"-"04" before the finish time,
 * "10"-"13" every day, week, month or year), its time and day, whether only working days count,
 * and who of the receivers is reminded. OK returns "remind_type", "remind_range", "remind_time",
 * "remind_workdate", "remind_users" (ids) and "NAMES" with RESULT_OK.
 */
public class RemindConfigActivity extends BaseActivity {

	/**
	 * TYPE_NAMES and TYPE_CODES are parallel: index i of one belongs to index i of the other, so
	 * they must be reordered together. Codes starting with "0", other than "00", are the kinds
	 * counted back from the finish time.
	 */
	private static final String[] TYPE_NAMES = { "指定时间提醒", "提前10分钟提醒", "提前30分钟提醒", "提前1小时提醒",
			"提前1天提醒", "每天提醒", "每周提醒", "每月提醒", "每年提醒" };
	private static final String[] TYPE_CODES = { "00", "01", "02", "03", "04", "10", "11", "12", "13" };
	/**
	 * The chosen character becomes remindRange for weekly reminders and is shown after "周", e.g.
	 * "周三 08:00".
	 */
	private static final String[] WEEK_DAYS = { "一", "二", "三", "四", "五", "六", "日" };

	private String finishTime;
	private String remindType;
	/**
	 * Day part of the reminder: the weekday character for "11", "1" to "31" for "12", "M-d" for
	 * "13"; for "00" it holds the full date only between pickDate and pickTime.
	 */
	private String remindRange;
	/**
	 * "HH:mm", or for "00" the date and time together, "yyyy-MM-dd HH:mm".
	 */
	private String remindTime;
	private TextView tv_type;
	private TextView tv_time;
	private LinearLayout ll_time;
	private LinearLayout ll_workdate;
	private Switch sw_workdate;
	private ArrayList<Element> users = new ArrayList<Element>();
	private RemindAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_config);
		pageTitle = "提醒设置";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		Button btnOk = (Button) findViewById(R.id.btn_more);
		btnOk.setText("确定");
		btnOk.setVisibility(View.VISIBLE);

		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_time = (TextView) findViewById(R.id.tv_time);
		ll_time = (LinearLayout) findViewById(R.id.ll_time);
		ll_workdate = (LinearLayout) findViewById(R.id.ll_workdate);
		sw_workdate = (Switch) findViewById(R.id.sw_workdate);
		// The switch starts on, but onOk reads it only for the daily kind "10".
		sw_workdate.setChecked(true);

		Bundle bundle = getIntent().getExtras();
		finishTime = bundle == null ? null : bundle.getString("FINISH_TIME");
		// The receivers of all three lists, each person once, all reminded to begin with.
		Set<String> ids = new HashSet<String>();
		// Each entry is itself a list of user maps; null entries are skipped.
		ArrayList<Object> lists = bundle == null ? null : (ArrayList<Object>) bundle.get(RenXinSendActivity.TO_USERS);
		if (lists != null) {
			for (Object list : lists) {
				if (list == null) {
					continue;
				}
				for (Object o : (List<Object>) list) {
					HashMap<String, Object> user = (HashMap<String, Object>) o;
					String id = user.get("id").toString();
					// An id held as a double prints as, e.g., "12.0", which Integer.parseInt would
					// reject; cutting ".0" gives "12", which also lets the duplicate check match
					// an id that came as an integer.
					if (id.endsWith(".0")) {
						id = id.substring(0, id.length() - 2);
					}
					// Set.add returns false for an id already seen, so a person on both the to and
					// cc lists appears once, under the first name met.
					if (ids.add(id)) {
						Element element = new Element(Integer.parseInt(id), String.valueOf(user.get("name")), "user");
						element.setIsChecked(true);
						users.add(element);
					}
				}
			}
		}
		GridView gv_users = (GridView) findViewById(R.id.gv_users);
		adapter = new RemindAdapter(this, users);
		gv_users.setAdapter(adapter);
		// A tap flips the person's tick; only ticked people are sent by onOk.
		gv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Element element = users.get(position);
				element.setIsChecked(!element.isChecked());
				adapter.notifyDataSetChanged();
			}
		});
		// No type is chosen yet, so this hides the time and working-day rows.
		showType();
	}

	public void onTypeClick(View view) {
		// Reminders before the finish time need a finish time.
		final List<Integer> choices = new ArrayList<Integer>();
		for (int i = 0; i < TYPE_CODES.length; i++) {
			if (TYPE_CODES[i].startsWith("0") && !TYPE_CODES[i].equals("00") && TextUtils.isEmpty(finishTime)) {
				continue;
			}
			choices.add(i);
		}
		String[] names = new String[choices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = TYPE_NAMES[choices.get(i)];
		}
		new AlertDialog.Builder(this).setTitle("提醒方式").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				remindType = TYPE_CODES[choices.get(which)];
				// A new type clears the old day and time, since, e.g., a weekday kept from "11"
				// has no meaning for "12".
				remindRange = null;
				remindTime = null;
				showType();
			}
		}).show();
	}

	public void onTimeClick(View view) {
		if (remindType == null) {
			return;
		}
		// "00" asks for a full date, "11" a weekday, "12" a day of month, "13" a month and day;
		// each then asks for the time. Other types ask only for the time.
		if (remindType.equals("00")) {
			pickDate(true);
		} else if (remindType.equals("11")) {
			new AlertDialog.Builder(this).setTitle("每周").setItems(WEEK_DAYS, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					remindRange = WEEK_DAYS[which];
					pickTime();
				}
			}).show();
		} else if (remindType.equals("12")) {
			// Every month offers 31 days; the chosen string, "1" to "31", is kept as is.
			final String[] days = new String[31];
			for (int i = 0; i < days.length; i++) {
				days[i] = String.valueOf(i + 1);
			}
			new AlertDialog.Builder(this).setTitle("每月").setItems(days, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					remindRange = days[which];
					pickTime();
				}
			}).show();
		} else if (remindType.equals("13")) {
			pickDate(false);
		} else {
			pickTime();
		}
	}

	/**
	 * A date, then the time. withYear: the date is the full date of a one-time reminder;
	 * otherwise only its month and day are kept, as the yearly range "M-d".
	 */
	private void pickDate(final boolean withYear) {
		// The picker opens on today. Its month is 0-based, hence month + 1 below.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (withYear) {
					remindRange = String.format("%04d-%02d-%02d", year, month + 1, day);
				} else {
					// E.g. month index 2 and day 5 give "3-5", which showType later splits into
					// "3月5日".
					remindRange = (month + 1) + "-" + day;
				}
				pickTime();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void pickTime() {
		Calendar c = Calendar.getInstance();
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// The dialog is set to 24-hour mode; hour 9, minute 5 give "09:05".
				String time = String.format("%02d:%02d", hour, minute);
				// A one-time reminder carries its whole date and time as the time.
				remindTime = remindType.equals("00") ? remindRange + " " + time : time;
				// Once the date has been moved into remindTime, the range is cleared, so a
				// one-time reminder is returned with a null remind_range.
				if (remindType.equals("00")) {
					remindRange = null;
				}
				showType();
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	private void showType() {
		if (remindType == null) {
			tv_type.setText("");
			ll_time.setVisibility(View.GONE);
			ll_workdate.setVisibility(View.GONE);
			return;
		}
		for (int i = 0; i < TYPE_CODES.length; i++) {
			if (TYPE_CODES[i].equals(remindType)) {
				tv_type.setText(TYPE_NAMES[i]);
			}
		}
		// Reminders before the finish time need no time of their own, so their time row is hidden;
		// the working-day row is only for daily reminders.
		boolean before = !remindType.equals("00") && remindType.startsWith("0");
		ll_time.setVisibility(before ? View.GONE : View.VISIBLE);
		ll_workdate.setVisibility(remindType.equals("10") ? View.VISIBLE : View.GONE);
		String text = "";
		// Text appears only once a time is picked; e.g. "12" with "15" and "08:00" shows "15号
		// 08:00".
		if (remindTime != null) {
			if (remindType.equals("11")) {
				text = "周" + remindRange + " " + remindTime;
			} else if (remindType.equals("12")) {
				text = remindRange + "号 " + remindTime;
			} else if (remindType.equals("13")) {
				// Relies on the "M-d" form written by pickDate(false).
				String[] md = remindRange.split("-");
				text = md[0] + "月" + md[1] + "日 " + remindTime;
			} else {
				text = remindTime;
			}
		}
		tv_time.setText(text);
	}

	/**
	 * Checks run in order: a type, then a time (not needed for the before-finish kinds), then at
	 * least one ticked person.
	 */
	private void onOk() {
		if (remindType == null) {
			Toast.makeText(this, "请选择提醒方式", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean before = !remindType.equals("00") && remindType.startsWith("0");
		if (!before && remindTime == null) {
			Toast.makeText(this, "请选择提醒时间", Toast.LENGTH_SHORT).show();
			return;
		}
		// Ids and names are joined in the same order, e.g. ticked users 12 and 34 give "12,34"
		// with their names likewise comma-joined.
		String ids = "";
		String names = "";
		for (Element element : users) {
			if (element.isChecked()) {
				if (!ids.equals("")) {
					ids += ",";
					names += ",";
				}
				ids += element.getId();
				names += element.getContentText();
			}
		}
		if (ids.equals("")) {
			Toast.makeText(this, "请选择提醒人员", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("remind_type", remindType);
		intent.putExtra("remind_range", remindRange);
		intent.putExtra("remind_time", remindTime);
		// True only for a daily reminder with the switch on; every other type sends false.
		intent.putExtra("remind_workdate", remindType.equals("10") && sw_workdate.isChecked());
		intent.putExtra("remind_users", ids);
		intent.putExtra("NAMES", names);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The back button closes without a result; the right button, labelled 确定 in onCreate, runs
	 * onOk.
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		} else if (view.getId() == R.id.btn_more) {
			onOk();
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
