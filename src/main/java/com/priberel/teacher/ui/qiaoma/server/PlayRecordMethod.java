/*
 * Keeps per-lesson play progress in a local database and pushes it to the server together with
 * cached teaching logs. Progress rows are keyed by current user, class, course and lesson, with
 * classId and courseId fixed at construction, and updatePlayRecord only ever raises a row's
 * maximum percent. startUpload schedules delayed handler posts, which check the network and then
 * send requests on background threads. On a success code the uploaded rows, or the log cache, are
 * deleted, and a progress upload may open a dialog offering to sync a video.
 */
package com.priberel.teacher.ui.qiaoma.server;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Qmplay_record;
import com.priberel.teacher.db.Qmplay_recordDao;
import com.priberel.teacher.ui.qiaoma.bean.TeachLogInfo;
import com.priberel.teacher.ui.qiaoma.ui.ExtensionLessonActivity;
import com.priberel.teacher.ui.qiaoma.ui.LessonListActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayRecordMethod {

	private Context context;
	private Handler handler;
	private int classId;
	private int courseId;
	private MeansApplication app;
	private DaoSession session;
	private Qmplay_recordDao qmplayRecordDao;
	
	/**
	 * Leaves every field null, so none of the other methods can be used on an instance built this
	 * way.
	 */
	public PlayRecordMethod() {
		
	}
	
	public PlayRecordMethod(Context context, int classId_, int courseId_) {
		this.context = context;
		this.classId = classId_;
		this.courseId = courseId_;
		// The handler binds to the looper of the constructing thread, so construction must happen
		// on a looper thread. The delayed uploads and the dialog later run on that thread.
		handler = new Handler();
		app = Utility.GetApplication(context);
		session = DBHelper.getSession(context, true);	
		qmplayRecordDao = session.getQmplay_recordDao();
	}
		
	/**
	 * 更新播放记录
	 * @param lesson_id
	 * @param max_play_percent
	 */
	public void updatePlayRecord(int lesson_id, int max_play_percent) {
		Utility.DebugMsg(lesson_id+"资源记录更新："+ ","+max_play_percent + "%");
		int curr_max_play_percent = max_play_percent;
		//一个班、一个课程、一个资源播放一次之后，更新播放记录的进度
		Qmplay_record qmplay_record = loadRecordBy(lesson_id);
		if (qmplay_record == null ) {
			qmplay_record = new Qmplay_record();
			qmplay_record.setId(Utility.GetGUID());
			qmplay_record.setUser_id(app.getCurrentUser(false).getUser_id());
			qmplay_record.setClass_id(classId);
			qmplay_record.setCourse_id(courseId);
			qmplay_record.setLesson_id(lesson_id);
			qmplay_record.setMax_play_percent(curr_max_play_percent);
			qmplay_record.setUpdate_time(new Date());
			// New rows are marked as not uploaded. After a successful upload they are deleted
			// rather than flagged.
			qmplay_record.setIs_upload(false);
			qmplayRecordDao.insert(qmplay_record);
		}else if(qmplay_record.getMax_play_percent().intValue()< curr_max_play_percent){
			qmplay_record.setUpdate_time(new Date());
			qmplay_record.setMax_play_percent(curr_max_play_percent);
			qmplayRecordDao.update(qmplay_record);
		}
	}
	
	/**
	 * 根据班级id、课程id和资源id 查找本地数据库的播放记录
	 * @param lesson_id
	 */
	public Qmplay_record loadRecordBy(int lesson_id){
		Qmplay_record qmplay_record = null;
		try {
			// Any query error is logged and returns null, which updatePlayRecord treats as no row
			// and answers with an insert.
			qmplay_record = qmplayRecordDao.queryBuilder()
					.where(Qmplay_recordDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
							Qmplay_recordDao.Properties.Class_id.eq(classId),
							Qmplay_recordDao.Properties.Course_id.eq(courseId),
							Qmplay_recordDao.Properties.Lesson_id.eq(lesson_id))
					.limit(1).unique();
		} catch (Exception e){
			Utility.DebugError(e);
		}
		return qmplay_record;
	}
	
	public List<Qmplay_record> getPlayRecords() {
		List<Qmplay_record> lists = new ArrayList<Qmplay_record>();
		try {
			// Collects the current user's rows for every class and course, not only this
			// instance's. On error the empty list is returned.
			lists = qmplayRecordDao.queryBuilder()
					.where(Qmplay_recordDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()))
					.list();
		} catch (Exception e){
			Utility.DebugError(e);
		}
		return lists;
	}
	
	
	/**
	 * 同步到服务器
	 */
	 public void startUpload() {
		 // 播放界面打开时不上传
		 boolean lq = false;
		 try{
			// Uploading is skipped while either lesson screen is among the application's tracked
			// activities. An error while scanning counts as not found.
			for (final Activity activity : app.activities) {
					if (activity instanceof LessonListActivity || activity instanceof ExtensionLessonActivity ) {
						lq = true;
						break;
					}
			}
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 if (lq) {
			Utility.DebugMsg("正在播放界面，无法上传数据");
			return;
		 }
	
		 final List<Qmplay_record> lists = getPlayRecords();
		 if (lists != null && lists.size() > 0) {
			 Utility.DebugMsg("教学进度："+lists.size());
			 // The two uploads are staggered on the handler: progress after 500 ms and teaching
			 // logs after 1500 ms.
			 handler.postDelayed(new Runnable(){
				@Override
				public void run() { 
					uploads(lists);
				}
		    }, 500);
	
		 }
		 
		 
		 final List<TeachLogInfo> teachLogList = TeachLogInfo.load(context);
		 if(teachLogList != null && teachLogList.size() > 0) {
			 Utility.DebugMsg("教学记录："+teachLogList.size());
			 handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					uploadTeachLog(teachLogList);
				}
			    }, 1500);
		 }
	 }
	 
	  /**
		 * 上传进度到服务器
		 * @param lists
		 */
		private void uploads(List<Qmplay_record> lists) {
			if(!DeviceHelper.isNetEnable(context)) {
				Utility.DebugMsg("--当前网络不可用--");
				return;
			}
			final List<Qmplay_record> _lists = lists;
			// The request blocks, so it runs on its own thread. The dialog is posted back to the
			// handler so that it shows on the looper thread.
			new Thread(new Runnable(){

				@Override
				public void run() {
					try {
				    	List<Map<String, Object>> jsonList = new ArrayList<Map<String,Object>>();
						for (Qmplay_record item : _lists) {
							Map<String,Object> map = new HashMap<String, Object>();
							map.put("class_id",item.getClass_id());
							map.put("course_id", item.getCourse_id());
							map.put("lesson_id", item.getLesson_id());
							map.put("max_play_percent", item.getMax_play_percent());
							jsonList.add(map);
						}
						final HashMap<String, Object> map = ServerHelper.createArgsMap(app,true);
				    	// Each row becomes a map of its class, course, lesson and percent, and the
				    	// list goes to the server under the arr key.
				    	map.put("arr",jsonList.toArray());	
				    	Gson gson = Utility.CreateGson();
				    	Utility.DebugMsg(gson.toJson(map, app.mapTypeToken));
				    	HashMap<String, Object> result = (HashMap<String, Object>)ServerHelper.RequestService("qiaoma","qm_message/updateArr",map,app);
				    	Utility.DebugMsg(gson.toJson(result, app.mapTypeToken));
				    	// Only code "0" counts as success; any other code keeps the rows for a
				    	// later attempt. A missing code ends in the catch.
				    	if (result.get("code").toString().equals("0")) {
				    		if(result.containsKey("homeWorkUrl") 
				    				&& result.get("homeWorkUrl") != null) {
				    			final String url = result.get("homeWorkUrl").toString();
				    			// Fallback label used when the response gives no finishCourse
				    			// name.
				    			String tmp_courseName = "【今日课程】";
				    			if(result.containsKey("finishCourse") 
					    				&& result.get("finishCourse") != null) {
				    				tmp_courseName = result.get("finishCourse").toString();
				    			}
				    			// An empty URL skips the dialog. Accepting the dialog opens the
				    			// URL in a new window.
				    			if(!TextUtils.isEmpty(url)) {
				    				final String courseName = tmp_courseName;
				    				handler.post(new Runnable(){
				    					@Override
				    					public void run() {
				    						DialogHelper.AlertDialog(context, 
						    						courseName+"已完成，是否同步视频到家长端", new DialogInterface.OnClickListener(){
						    							@Override
						    							public void onClick(DialogInterface dialog, int which) {
						    								ApplicationHelper.openBlankWindow(context, url, "返回", "同步视频", true);
						    							}
				    						});
				    					}
				    				});			
				    			}
				    		}
				    		// Deletes exactly the snapshot that was sent, so rows inserted after
				    		// startUpload read the table stay for the next round.
				    		for (Qmplay_record item : _lists) {
				    			qmplayRecordDao.delete(item);
				    		}
				    		Utility.DebugMsg(courseId+"资源记录全部上传成功");
				    	} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}).start();
			
		}
	
		/**
		 * 教师上课记录上传至服务器
		 * @param teachLogList
		 */
		public void uploadTeachLog(List<TeachLogInfo> teachLogList) {
			if(!DeviceHelper.isNetEnable(context)) {
				Utility.DebugMsg("--当前网络不可用--");
				return;
			}
			final List<TeachLogInfo> _lists = teachLogList;
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						final HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
						// The log entries go to the server as they are, without remapping, under
						// the arr key.
						map.put("arr", _lists.toArray());
				    	Gson gson = Utility.CreateGson();
				    	Utility.DebugMsg(gson.toJson(map, app.mapTypeToken));	
				    	HashMap<String, Object> result = (HashMap<String, Object>) ServerHelper
				    			.RequestService("qiaoma","qm_teachlog/add",map,app);
				    	Utility.DebugMsg(gson.toJson(result, app.mapTypeToken));
				    	// Only code "0" clears the local log cache through TeachLogInfo.delete.
				    	// Otherwise the entries stay for a later attempt.
				    	if (result.get("code").toString().equals("0")) {
				    		//上传成功，删除本地缓存记录
				    		TeachLogInfo.delete(context);
				    		Utility.DebugMsg("教师上课记录全部上传成功");
				    	}
		    		} catch (Exception e) {
    					e.printStackTrace();
    				}
				}
			}).start();
			
		}
}
