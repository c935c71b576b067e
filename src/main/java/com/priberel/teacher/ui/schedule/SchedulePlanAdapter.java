package com.priberel.teacher.ui.schedule;

import android.content.Context;
import android.os.Handler;

import com.priberel.teacher.MeansApplication;

/**
 * List adapter of SchedulePlanActivity (today's entries). The rows are those of the schedule
 * list, with the same picture grid and voice playback; setData must be called before use.
 */
public class SchedulePlanAdapter extends ScheduleAdapter {

	/**
	 * Behaves exactly as ScheduleAdapter; it only passes the arguments on.
	 */
	public SchedulePlanAdapter(Context context, MeansApplication app, Handler handler) {
		super(context, app, handler);
	}
}
