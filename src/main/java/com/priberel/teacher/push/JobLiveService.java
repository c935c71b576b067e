/*
 * Each time the job fires, it asks ServiceHelper to start the core service.
 */
package com.priberel.teacher.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.priberel.teacher.util.ServiceHelper;

/**
 * 定时任务（每3分钟）：推送服务没有运行时重新启动它
 */
@TargetApi(21)
public class JobLiveService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		ServiceHelper.StartCoreService(this);
		// False means all work is done on return, so jobFinished is not needed.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
