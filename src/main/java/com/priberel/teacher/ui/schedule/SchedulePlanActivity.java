/*
 * Shows the day's schedule entries in a list, fetched from a server for the window from midnight
 * to 23:59:59 of the current day. onCreate builds the list and adapter over one shared list and
 * restores the notify switch from the local settings table. It then schedules a first fetch 250 ms
 * later. Toggling the switch saves its state and refetches with onlySelf set to 1 or 0.
 * getScheduleList sends the request on a background thread and posts the list update and dialog
 * dismissal back through the shared Handler; a successful return from the add screen fetches
 * again, and audio mode changes and teardown are passed to the adapter.
 */
package com.priberel.teacher.ui.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SchedulePlanActivity extends BaseActivity
{
	Switch switchNotify;
	private ListView listview;
	private SchedulePlanAdapter schedulePlanAdapter;
	/**
	 * The same list instance handed to the adapter in onCreate; getScheduleList clears and refills
	 * it in place on the UI thread, then calls notifyDataSetChanged.
	 */
	private List<ScheduleElement> scheduleElementsList;
	private Handler handler;
	private TextView tv_notice;

	private Date beginTime;
	private Date endTime;
	/**
	 * 1 while the notify switch is on, 0 otherwise, and 0 until the switch is first set; sent to
	 * the server as the onlySelf parameter.
	 */
	private int onlySelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_plan);
		switchNotify = (Switch) findViewById(R.id.switch_notify);
		listview = (ListView) findViewById(R.id.lv_show_schedule);
		tv_notice = (TextView) findViewById(R.id.text_notice);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("日程安排");

		handler = new Handler();
		scheduleElementsList = new ArrayList<ScheduleElement>();
		schedulePlanAdapter = new SchedulePlanAdapter(this, app, handler);
		schedulePlanAdapter.setData(scheduleElementsList);
		listview.setAdapter(schedulePlanAdapter);

		// Builds today's window, e.g. at 14:30 on a given day begin is that day 00:00:00 and end
		// is 23:59:59. Calendar.set does not clear the milliseconds taken from getInstance, but
		// the request format drops them.
		try {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			Calendar calendar1 = Calendar.getInstance();
			calendar1.set(year, month, day, 0, 0, 0);
			beginTime = calendar1.getTime();
			Calendar calendar2 = Calendar.getInstance();
			calendar2.set(year, month, day, 23, 59, 59);
			endTime = calendar2.getTime();
		} catch (Exception e) {
			;
		}

		Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.addschedulecircle, 0);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SchedulePlanActivity.this,
						AddScheduleActivity.class);
				startActivityForResult(intent, 1001);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Any change, including the setChecked restore below, saves the setting, refetches and
		// hides the empty notice, so restoring a stored true also triggers a fetch besides the
		// delayed one at the end of onCreate.
		switchNotify
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						app.saveLocalSetting("notify",
								String.valueOf(isChecked).toLowerCase());

						if (isChecked) {
							onlySelf = 1;
							getScheduleList(onlySelf, beginTime, endTime);
						} else {
							onlySelf = 0;
							getScheduleList(onlySelf, beginTime, endTime);
						}

						tv_notice.setVisibility(View.GONE);
					}
				});

		try
		{
			// Reads the current user's local setting rows with sort "notify". A row sets the
			// switch only when its code is also "notify", and Boolean.parseBoolean turns any value
			// other than a case-insensitive "true" into off. The inner try lets one bad row fail
			// without skipping the rest.
			Local_settingDao dao = DBHelper.getSession(this, true).getLocal_settingDao();
			List<Local_setting> list = dao
					.queryBuilder()
					.where(Local_settingDao.Properties.User_id.eq(app
							.getCurrentUser(false).getUser_id()),
							Local_settingDao.Properties.Sort.eq("notify"))
					.list();
			for (Local_setting set : list)
			{
				try
				{
					String key = set.getCode();
					String value = set.getValue();
					if (key.equals("notify"))
					{
						switchNotify.setChecked(Boolean.parseBoolean(value));
					}
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
				}
			}
		}
		catch (Exception e)
		{
			Utility.DebugError(e);
		}

		// First load, delayed 250 ms, using whatever onlySelf the restore above left.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getScheduleList(onlySelf, beginTime, endTime);
			}
		}, 250);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Toggling fires the switch listener, which saves the setting and refetches.
	 */
	public void onLineNotifyClick(View v) {
		switchNotify.toggle();
	}

	public void getScheduleList(final int onlySelf, final Date beginTime,
			final Date endTime) {
		// Created on the calling thread and dismissed in the posted finally block, so it closes on
		// success, server error and exception alike.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);

		new Thread(new Runnable() {
			// Set on the worker thread and read later in the posted runnable; null means success
			// and no toast.
			String error = null;

			public void run() {
				HashMap<String, Object> params = ServerHelper
						.createArgsMap(Utility.GetApplication(SchedulePlanActivity.this), true);
				try {
					// Dates are sent in the device's default time zone.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String sBeginTime = format.format(beginTime);
					String sEndTime = format.format(endTime);
					params.put("onlySelf", onlySelf);
					params.put("beginTime", sBeginTime);
					params.put("endTime", sEndTime);
					Utility.DebugMsg(sEndTime);
					HashMap<String, Object> response = ServerHelper
							.RequestService("minva", "schedule/getList", params,
									Utility.GetApplication(SchedulePlanActivity.this));
					// Code "0" means success; "things" becomes ScheduleElement objects by
					// serializing it to JSON and parsing it back with Gson.
					if (response.get("code").toString().equals("0")) {
						Object[] objs = (Object[]) response.get("things");
						final ArrayList<ScheduleElement> dataList = Utility
								.CreateGson()
								.fromJson(
										Utility.CreateGson().toJson(objs),
										new TypeToken<ArrayList<ScheduleElement>>() {
										}.getType());
						handler.post(new Runnable() {
							public void run() {
								// A null or empty result leaves the list cleared and shows the
								// notice; a non-empty result does not hide it, only the switch
								// listener or a successful add does.
								scheduleElementsList.clear();
								if (dataList != null && dataList.size() > 0) {
									scheduleElementsList.addAll(dataList);
									schedulePlanAdapter.notifyDataSetChanged();
								} else {
									schedulePlanAdapter.notifyDataSetChanged();
									tv_notice.setVisibility(View.VISIBLE);
								}
							}
						});
					} else {
						error = "加载数据失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "加载数据失败：" + ex.getMessage();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									SchedulePlanActivity.this);
							if (error != null)
								ApplicationHelper.toastShort(
										SchedulePlanActivity.this, error);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 matches the add-schedule launch; refetch with the current filter and window.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			tv_notice.setVisibility(View.GONE);
			getScheduleList(onlySelf, beginTime, endTime);
		}
	}

	@Override
	public void changeAudioModel(String mode, boolean isOpen) {
		// "InsertEar" and "BloothEar" set adapter flags, "Screen" and "Background" stop playback,
		// and any other mode only refreshes the list.
		if (schedulePlanAdapter != null) {

			if (mode.equals("InsertEar"))
				schedulePlanAdapter.setInsertEar(isOpen);
			else if (mode.equals("BloothEar"))
				schedulePlanAdapter.setBloothEar(isOpen);
			else if (mode.equals("Screen")) {
				schedulePlanAdapter.stopAudio();
			} else if (mode.equals("Background")) {
				schedulePlanAdapter.stopAudio();
			}

			schedulePlanAdapter.notifyDataSetChanged();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the adapter's audio so playback ends with the screen.
		if (schedulePlanAdapter != null) {
			schedulePlanAdapter.stopAudio();
		}
	}
}
