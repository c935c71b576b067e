/*
 * Runs a lesson-playing screen for one course: it shows the course's text sections, asks for the
 * course's lesson list, and lets the user drive playback of audio, video, image and ppt items
 * through MsgUtil commands. Replies come back as "com.priberel.teacher.msgRet" broadcasts, which
 * the inner Receiver parses and uses to fill the list, confirm playback, and update duration, ppt
 * page and black-screen or loop state. For audio and video, a local Timer advances seekTime every
 * 10 ms to estimate the play position, since the replies carry no position updates. Progress
 * percentages are written through PlayRecordMethod on play, on ppt page changes, every 500 ms of
 * timer time and on close. Shared fields such as curOperate, curPosition, seekTime and allTime
 * link the click handlers, the timer and the receiver, so each path must leave them consistent.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.qiaoma.bean.CourseInfo;
import com.priberel.teacher.ui.qiaoma.bean.LessonInfo;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.ui.qiaoma.msg.ListLessonRet;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.msg.RetMsg;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;
import com.priberel.teacher.ui.qiaoma.server.PlayRecordMethod;
import com.priberel.teacher.ui.widget.MeansListView;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 课件列表
 * 
 */
public class LessonListActivity extends BaseActivity {

	private MeansListView listView;
	private LessonListAdapter adapter;
	/**
	 * Backing list for the adapter; only the Receiver replaces its contents, and positions in it
	 * are what curPosition and recordPos index.
	 */
	private List<LessonInfo> elements;
	private LessonInfo curLessonInfo;
	private CourseInfo courseInfo;
	private int curType;
	
	private Handler handler ;
	private Receiver receiver;
	
	/**
	 * Counts, per lesson id, how many times a zero duration led to asking again; it is never
	 * cleared, so each lesson gets at most five retries while this activity lives.
	 */
	private Map<String,Integer> reDurationMap;
	private PowerManager.WakeLock wakeLock = null;
	private Button btn_back, btn_ok;
	
	private TextView txt_title;
	private ScrollView scrollView;
	private PlayRecordMethod prm;
	private LinearLayout ll_lesson,ll_bottom,ll_control,controler_ppt_next,ll_seek;
	private ImageView qm_status, qm_close, qm_pre, qm_next,qm_blank,qm_loop;
	private TextView qm_title,qm_crutime,qm_alltime,qm_ppt;
	private ImageView qm_ppt_left,qm_ppt_right ,qm_downup; 
	private SeekBar seekBar;
	/**
	 * Last play command state: "播放", "暂停", "继续" or "结束"; null means the playback controller is
	 * closed, which changes what back and volume keys do.
	 */
	private String curOperate;
	/**
	 * curPosition is the item the remote side has confirmed playing (set on the "play" reply);
	 * recordPos is the item most recently requested by startPlay.
	 */
	private int curPosition;
	private int recordPos;
	/**
	 * Mirror of the remote black-screen and loop state as reported by replies; null means no reply
	 * has set them since the last reset.
	 */
	private String FLAG_BLANK,FLAG_LOOP;
	private Timer timer;
	private boolean isSeeking,isDuration;
	/**
	 * Both in milliseconds: allTime is the reported media duration, seekTime the estimated current
	 * position that the timer advances.
	 */
	private long allTime,seekTime;
	private Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_lesson_list);
		
		// Must exist before any getDuration reply arrives, because the receiver reads and writes
		// it without a null check.
		reDurationMap = new HashMap<String, Integer>();
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		listView = (MeansListView) findViewById(R.id.listview);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		txt_title = (TextView) findViewById(R.id.txt_title);
		ll_lesson = (LinearLayout) findViewById(R.id.ll_lesson);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		ll_control = (LinearLayout) findViewById(R.id.ll_control);
		controler_ppt_next = (LinearLayout) findViewById(R.id.controler_ppt_next);
		ll_seek = (LinearLayout) findViewById(R.id.ll_seek);
		qm_status = (ImageView) findViewById(R.id.qm_status);
		qm_close = (ImageView) findViewById(R.id.qm_close);
		qm_pre = (ImageView) findViewById(R.id.qm_pre);
		qm_next = (ImageView) findViewById(R.id.qm_next);
		qm_blank = (ImageView) findViewById(R.id.qm_blank);
		qm_loop = (ImageView) findViewById(R.id.qm_loop);
		qm_title = (TextView) findViewById(R.id.qm_title);
		qm_crutime = (TextView) findViewById(R.id.qm_crutime);
		qm_alltime = (TextView) findViewById(R.id.qm_alltime);
		qm_ppt = (TextView) findViewById(R.id.qm_ppt);
		qm_ppt_left = (ImageView) findViewById(R.id.qm_left);
		qm_ppt_right = (ImageView) findViewById(R.id.qm_right);
		qm_downup = (ImageView) findViewById(R.id.qm_downup);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		handler = new Handler();
		elements = new ArrayList<LessonInfo>();
		vibrator = (Vibrator)getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
		
		// The launching intent must carry a CourseInfo under "obj", because its name is read right
		// away; "type" defaults to 0, and a type of 2 hides some text sections.
		Intent intent = getIntent();
		courseInfo = (CourseInfo) intent.getSerializableExtra("obj");
		curType = intent.getIntExtra("type", 0);
		pageTitle = "上课-"+courseInfo.getName();
        txt_title.setText(courseInfo.getName());

		// The receiver is registered and the adapter is bound to the empty list before loadData
		// sends its request, so the list reply is caught and shown.
		initReceiver();
		setClickListener();
		initData();		
		loadData();
	}
	
	/**
	 * Adds the course text sections and creates the play-record helper on a posted runnable, so
	 * prm stays null until that runnable has run; course ids must parse as integers or
	 * Integer.valueOf throws here.
	 */
	private void initData() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 课程简介
				if( curType != 2){
					if (!TextUtils.isEmpty(courseInfo.getDesc())) {
						updateUi("简介", courseInfo.getDesc());
					}
					if (!TextUtils.isEmpty(courseInfo.getPlan())) {
						updateUi("教案", courseInfo.getPlan());
					}
				}
				// 教学目标
				if (!TextUtils.isEmpty(courseInfo.getGoal())) {
					updateUi("教学目标", courseInfo.getGoal());
				}
				// 课前准备
				if( curType != 2){
					if (!TextUtils.isEmpty(courseInfo.getPrepare())) {
						updateUi("课前准备", courseInfo.getPrepare());
					}
				}
				
				prm = new PlayRecordMethod(LessonListActivity.this, 0, Integer.valueOf(courseInfo.getId()));
			}
		});
	}
	
	/**
	 * Shows a loading dialog and asks for the lesson list; the Receiver dismisses the dialog when
	 * any reply arrives, and btn_ok calls this again to reload.
	 */
	private void loadData(){
		// 正在加载数据
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogHelper.dialogLoading(handler, LessonListActivity.this, "数据加载中...");
			}
		});
		MsgUtil.GetListLesson(this, courseInfo.getId(), curType);
	}
	
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			onBackKey();
		} else if(v.getId() == R.id.btn_ok ){
			loadData();
		}
	}

	/**
	 * Each call inflates one qm_lesson_top block and appends it to ll_lesson, so sections show in
	 * call order and a second call adds rather than replaces.
	 */
	private void updateUi(String name, String msg){
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		View view = (View) this.getLayoutInflater().inflate(R.layout.qm_lesson_top, null);
		params.setMargins(0, 0, 0, 0);
		ll_lesson.addView(view,params);
		ll_lesson.setVisibility(View.VISIBLE);
		
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
		tv_desc.setText(msg);
		tv_name.setText(name);
		tv_name.getPaint().setFakeBoldText(true);
	}
	
	private void setClickListener() {
		adapter = new LessonListAdapter(this, elements);
		listView.setAdapter(adapter);
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Utility.DebugMsg("seekbar: "+progress);
				if(isSeeking){
					seekTime = allTime*progress/100;
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeeking = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The remote side is sent the percentage prog, not milliseconds; seekTime is set
				// locally so the timer resumes from the matching position once the "seekTo" reply
				// calls updateTime.
				int prog = seekBar.getProgress();
				isSeeking = false;
				seekTime = allTime*prog/100;
				MsgUtil.videoPlay(LessonListActivity.this, "跳转", curLessonInfo.getResource_url(), prog);
			}
		});
		
		qm_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cycles the play button: after "结束" it restarts the current item; "播放" or "继续"
				// sends "暂停"; "暂停" sends "继续". The adapter's paused flag is kept in step so the
				// list row shows the same state.
				vibrator.vibrate( 20);
				if(!isFastClick()) return;
				if(curOperate.equals("结束")){
					startPlay(curPosition, false);
					return;
				}else if(curOperate.equals("播放") || curOperate.equals("继续")){
					curOperate = "暂停";
					qm_status.setImageResource(R.drawable.yc_control_stop);
					elements.get(curPosition).setPaused(true);
					adapter.notifyDataSetChanged();
				}else if (curOperate.equals("暂停")){
					curOperate = "继续";
					qm_status.setImageResource(R.drawable.yc_control_play);
					elements.get(curPosition).setPaused(false);
					adapter.notifyDataSetChanged();
				}
				MsgUtil.videoPlay(LessonListActivity.this, curOperate, curLessonInfo.getResource_url(), 0);
			}
		});
		qm_pre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPlayPre();
			}
		});
		qm_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// For a ppt whose page label is not yet at its last page, asks for confirmation
				// before moving to the next resource.
				String type = getLessonType(curLessonInfo);
				if(type.equals("ppt") && !checkPptPlayFinish()){
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogHelper.AlertDialog(LessonListActivity.this,
									"当前ppt还没有播放完,确定要播放下一资源?",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											onPlayNext();
										}
									});
						}
					});
				}else{
					onPlayNext();
				}
			}
		});
		qm_blank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vibrator.vibrate( 20);
				if(!isFastClick()) return;
				// Sends "亮屏" only when FLAG_BLANK is "黑屏" or some other non-null value other than
				// "亮屏"; when it is null or "亮屏" it sends "黑屏". The icon changes only when the
				// reply arrives.
				if(FLAG_BLANK != null && !FLAG_BLANK.equals("亮屏")){
					MsgUtil.videoPlay(LessonListActivity.this, "亮屏", curLessonInfo.getResource_url(), 0);
				}else{
					MsgUtil.videoPlay(LessonListActivity.this, "黑屏", curLessonInfo.getResource_url(), 0);
				}
			}
		});
		qm_loop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vibrator.vibrate( 20);
				if(!isFastClick()) return;
				// Sends "取消循环" while FLAG_LOOP holds any non-null value other than "取消循环", and
				// "循环播放" otherwise, including before any loop reply has been received.
				if(FLAG_LOOP != null && !FLAG_LOOP.equals("取消循环")){
					MsgUtil.videoPlay(LessonListActivity.this, "取消循环", curLessonInfo.getResource_url(), 0);
				}else{
					MsgUtil.videoPlay(LessonListActivity.this, "循环播放", curLessonInfo.getResource_url(), 0);
				}
			}
		});
	}
	
	/**
	 * Handler for the controller panel's own buttons, shown here by view id, with the shared 600
	 * ms click throttle applied first.
	 */
	public void onControlerClick(View v ){
		vibrator.vibrate( 20);
		if(!isFastClick()) return;
		if(v.getId() == R.id.controler_status_left){
			// The tag on qm_downup records whether the bottom bar is hidden; a null tag counts as
			// "down", so the first tap hides ll_bottom.
			if(qm_downup.getTag() == null || qm_downup.getTag().equals("down") ){
				qm_downup.setTag("up");
				qm_downup.setImageResource(R.drawable.yc_arrow_up);
				ll_bottom.setVisibility(View.GONE);
			}else{
				qm_downup.setTag("down");
				qm_downup.setImageResource(R.drawable.yc_arrow_dwon);
				ll_bottom.setVisibility(View.VISIBLE);
			}
		}else if(v.getId() == R.id.controler_status_right){
			if(qm_close.getTag() == null || qm_close.getTag().equals("close")){
				closeControler();
			}
		}else if(v.getId() == R.id.controler_ppt_pre){
			// At page 1 of a ppt, or when no page label is known yet, offers to go to the previous
			// resource instead of sending "上一张".
			if(checkPptPlayFirst()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogHelper.AlertDialog(LessonListActivity.this,
								"当前ppt已经是第一页,确定要播放上一资源?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onPlayPre();
									}
								});
					}
				});
			}else{
				MsgUtil.videoPlay(this, "上一张", "", 0);
			}
		}else if(v.getId() == R.id.controler_ppt_next){
			if(checkPptPlayFinish()){
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogHelper.AlertDialog(LessonListActivity.this,
								"当前ppt已经是最后一页,确定要播放下一资源?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onPlayNext();
									}
								});
					}
				});
			}else{
				MsgUtil.videoPlay(this, "下一张", "", 0);
			}
		}
	}
	
	/**
	 * From API 33 the receiver can be registered as not exported, which limits it to broadcasts
	 * sent from inside the app; older versions use the plain overload.
	 */
	private void initReceiver(){
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.msgRet");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 *  播放课件:音频,视频,直接点击播放按钮
	 * @param adapter
	 */
	public void startPlay(LessonInfo adapter){
		int type = adapter.getResource_type();
		if (type == 0 || type == 1) {
			qm_status.performClick();
		} else if (type == 4) {
			controler_ppt_next.performClick();
		}
	}
	/**
	 *  播放课程:音频,视频,ppt,图片
	 * @param position
	 */
	public void startPlay(final int position) {
		// Each list tap vibrates and is throttled, logs a "btn_class" analytics event, then starts
		// the item without looping.
		vibrator.vibrate(20);
		if(!isFastClick()) return;
		UmengHelper.onEvent(this, "btn_class", "上课");
		startPlay(position, false);
	}
	
	/**
	 * Resets the controller UI and timer, then sends "播放" with a type string of "audio", "video",
	 * "img" or "ppt". curPosition changes only when the "play" reply arrives. Passing isLoop true
	 * keeps FLAG_LOOP, so a looping item restarts and keeps looping.
	 */
	public void startPlay(final int position, final boolean isLoop){
		handler.post(new Runnable() {
			@Override
			public void run() {
				recordPos = position;
				curOperate = "播放";
				FLAG_BLANK = null;
				ll_seek.setVisibility(View.GONE);
				qm_crutime.setText("");
				qm_alltime.setText("");
				seekBar.setMax(100);
				seekBar.setProgress(0);
				qm_status.setImageResource(R.drawable.yc_control_play);
				qm_blank.setImageResource(R.drawable.yc_black_recover);
				if(isLoop){
					qm_loop.setImageResource(R.drawable.yc_loop);
				}else{
					FLAG_LOOP = null;
					qm_loop.setImageResource(R.drawable.yc_loop_stop);
				}
				
				// 关闭最后一个定时器
				if(timer != null){
					timer.cancel();
					timer = null;
				}
				
				curLessonInfo = elements.get(position);
				String type = "";
				if (curLessonInfo.getResource_type() == 0
						|| curLessonInfo.getResource_type() == 1) {
					qm_ppt_left.setVisibility(View.GONE);
					qm_ppt_right.setVisibility(View.GONE);
					qm_status.setVisibility(View.VISIBLE);
					qm_loop.setVisibility(View.VISIBLE);
					seekBar.setEnabled(true);
					type = curLessonInfo.getResource_type() == 0?"audio":"video";
				} else if (curLessonInfo.getResource_type() == 2) {
					qm_status.setVisibility(View.GONE);
					qm_loop.setVisibility(View.GONE);
					type = "img";
				} else if (curLessonInfo.getResource_type() == 4) {
					qm_ppt_left.setVisibility(View.VISIBLE);
					qm_ppt_right.setVisibility(View.VISIBLE);
					qm_status.setVisibility(View.GONE);
					qm_loop.setVisibility(View.GONE);
					seekBar.setEnabled(false);
					qm_ppt.setText("");
					type = "ppt";
				}

				// With no name, the title falls back to the last URL segment, e.g. ".../a/b.mp4"
				// gives "b.mp4"; with neither name nor URL, it is blank.
				if (TextUtils.isEmpty(curLessonInfo.getName())) {
					if (TextUtils.isEmpty(curLessonInfo.getResource_url())) {
						qm_title.setText("");
					} else {
						int index = curLessonInfo.getResource_url().lastIndexOf("/");
						String url = curLessonInfo.getResource_url().substring(index + 1);
						qm_title.setText(url);
					}
				} else {
					qm_title.setText(curLessonInfo.getName());
				}
				// Cleared so the "play" reply's delayed runnable will ask once for this item's
				// duration.
				isDuration = false;
				MsgUtil.videoPlay(LessonListActivity.this, curOperate, type, curLessonInfo.getResource_url(),0);
			}
		});
	}

	/**
	 * Shows the total time and, unless playback is paused, starts one 10 ms timer that estimates
	 * position; with allTime still 0 nothing is shown, because the percentages below would divide
	 * by zero.
	 */
	private void updateTime(){
		if(allTime == 0){
			Utility.DebugMsg("-----没有获取到视频时长-------");
			return;
		}
		qm_alltime.setText(Utility.msToTime(allTime));
		if(curOperate != null && curOperate.equals("暂停")){
			long progress = seekTime*100/allTime;
			if(seekTime < allTime){
				qm_crutime.setText(Utility.msToTime(seekTime));
			}else{
				qm_crutime.setText(Utility.msToTime(allTime));
			}
		}else{
			// A new timer starts only when none runs, so repeated "start" or "seekTo" replies do
			// not speed up the count; the first start also takes a wake lock that is held until
			// onDestroy.
			if(timer == null){
				timer = new Timer();
				acquireWakeLock();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer thread: each tick adds 10 ms, and every 500 ms or at
						// the end it records a percentage, e.g. 30000 of 60000 ms gives 50, and
						// the end forces 100.
						seekTime = seekTime+10;
						boolean isFinish = seekTime >= allTime;
						if(isFinish || seekTime % 500 == 0){
							// 更新进度
							try {
								if( curLessonInfo == null ) return;
								String type = getLessonType(curLessonInfo);
								if((type.equals("video") || type.equals("audio")) && allTime != 0){
									int p = (int)(seekTime*100/allTime);
									if(isFinish) p = 100;
									Utility.DebugMsg("time "+seekTime+" / "+allTime+" = "+p);
									prm.updatePlayRecord(Integer.valueOf(curLessonInfo.getId()), p);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						// UI updates are posted to the main thread; the timer null check drops
						// ticks that were queued after the timer was cancelled.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(timer == null) return;
								long progress = seekTime*100/allTime;
								if(seekTime < allTime){
									qm_crutime.setText(Utility.msToTime(seekTime));
								}else{
									qm_crutime.setText(Utility.msToTime(allTime));
									if(timer != null){
										timer.cancel();
										timer = null;
									}
									// At the end, the item is marked "结束" and paused so a tap on
									// the play button restarts it, and a looping item restarts
									// right away through startPlay with isLoop true.
									curOperate = "结束";
									qm_status.setImageResource(R.drawable.yc_control_stop);
									elements.get(curPosition).setPaused(true);
									adapter.notifyDataSetChanged();
									if(FLAG_LOOP != null && FLAG_LOOP.equals("循环播放")){
										startPlay(curPosition,true);
									}
								}
							}
						});
					}
				}, 10, 10);	// 播放速度控制
			}
		}
	}
	
	/**
	 * Resets all controller UI and flags on a posted runnable and sends "关闭"; the final audio or
	 * video percentage is recorded right away from the current seekTime, e.g. 45000 of 60000 ms
	 * records 75.
	 */
	private void closeControler(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				ll_control.setVisibility(View.GONE);
				ll_bottom.setVisibility(View.VISIBLE);
				ll_seek.setVisibility(View.VISIBLE);
				qm_loop.setVisibility(View.VISIBLE);
				qm_status.setVisibility(View.VISIBLE);
				qm_status.setImageResource(R.drawable.yc_control_play);
				qm_loop.setImageResource(R.drawable.yc_loop_stop);
				qm_blank.setImageResource(R.drawable.yc_black_recover);
				qm_downup.setImageResource(R.drawable.yc_arrow_dwon);
				qm_title.setText("");
				qm_ppt.setText("");
				qm_close.setTag(null);
				qm_downup.setTag(null);
				curOperate = null;
				FLAG_LOOP = null;
				FLAG_BLANK = null;
				// 关闭定时器
				if(timer != null){
					timer.cancel();
					timer = null;
				}
				MsgUtil.videoPlay(LessonListActivity.this, "关闭", "", 0);
				adapter.setPlayPosition(-1);
			}
		});
		try {
			if( courseInfo == null ) return;
			String type = getLessonType(curLessonInfo);
			if(type.equals("video") || type.equals("audio")){
				Utility.DebugMsg("close "+seekTime+","+allTime);
				if( allTime == 0) return;
				int p = (int)(seekTime*100/allTime);
				prm.updatePlayRecord(Integer.valueOf(curLessonInfo.getId()), p);
			}
		}catch(Exception e){ 
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the item as played and unpaused, then scrolls so the item's row sits at the top of the
	 * scroll view; the offset is the intro section height plus the heights of the rows above it.
	 */
	private void scrollTo(final int position){
		elements.get(position).setPaused(false);
		elements.get(position).setPlayed(true);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					adapter.setPlayPosition(position);
					int top = 0;
					for(int i=0;i<position;i++){
						// Any failure while reading child rows, such as a missing child view, is
						// caught below, so the scroll is skipped but the play position is still
						// set.
						View view = listView.getChildAt(i);
						top += view.getHeight();
					}
					top += ll_lesson.getHeight();
					scrollView.smoothScrollTo(0, top);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Searches backward from the confirmed position for the nearest item of type 0, 1, 2 or 4 and
	 * plays it; other types are skipped, and a toast shows when none is found.
	 */
	private void onPlayPre(){
		vibrator.vibrate(20);
		if(!isFastClick()) return;
		int curPos = curPosition;
		if(curPos == 0){
			Toast.makeText(this, "已经是第一个可播放的资源了", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isPPT = false;
		for(int i =curPos-1;i>-1;i--){
			LessonInfo adap = elements.get(i);
			if(adap.getResource_type() == 0 
					|| adap.getResource_type() == 1 
					|| adap.getResource_type() == 2
					|| adap.getResource_type() == 4){
				isPPT = true;
				startPlay(i, false);
				break;
			}
		}
		if(!isPPT){
			Toast.makeText(this, "已经是第一个可播放的资源了", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same search as onPlayPre, but forward to the end of the list.
	 */
	private void onPlayNext(){
		vibrator.vibrate(20);
		if(!isFastClick()) return;
		int curPos = curPosition;
		if(curPos == elements.size()-1){
			Toast.makeText(this, "已经是最后一个可播放的资源了", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isPPT = false;
		for(int i=curPos+1;i<elements.size();i++){
			LessonInfo adap = elements.get(i);
			if(adap.getResource_type() == 0 
					|| adap.getResource_type() == 1 
					|| adap.getResource_type() == 2
					|| adap.getResource_type() == 4){
				isPPT = true;
				startPlay(i, false);
				break;
			}
		}
		if(!isPPT){
			Toast.makeText(this, "已经是最后一个可播放的资源了", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// The receiver, timer and wake lock all outlive the views, so they are released here.
		if(receiver != null) unregisterReceiver(receiver);
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		releaseWakeLock();
		super.onDestroy();
	}
	
	/**
	 * Keeps the CPU awake while the timer estimates position; the lock is created only once per
	 * null state and released in releaseWakeLock.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "qm_player");
			if (wakeLock != null) wakeLock.acquire();
		}
	}
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	
	@Override
	public void onBackKey() {
		if(curOperate != null){
			closeControler();
		}else{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			onBackKey();
			return true;
		}
		// Volume keys are forwarded to the remote side only while the controller is open, with a
		// 200 ms throttle, and are consumed either way so the phone volume does not change.
		if(curOperate != null){
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if(isFastClick(true)) MsgUtil.volume(this, "up");
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				if(isFastClick(true)) MsgUtil.volume(this, "down");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private long lastClickTime = 0;
	public boolean isFastClick() {
		return isFastClick(false);
	}
	/**
	 * Returns true only when at least 600 ms, or 200 ms when isLocal is set, have passed since the
	 * previous call of any throttled control. lastClickTime is updated even on rejected calls, so
	 * taps 300 ms apart keep failing the 600 ms check.
	 */
	public boolean isFastClick(boolean isLocal) {
		int limit = isLocal?200:600;
		boolean isFast = false;
		long cur = System.currentTimeMillis();
		if((cur-lastClickTime) >= limit){
			isFast = true;
		}else{
			Utility.DebugMsg("------------点击速度过快-------------");
		}
		lastClickTime = cur;
		return isFast;
	}
	
	/**
	 * Reads the "current/total" page label: "8/8" counts as finished and "3/8" does not, and an
	 * empty label counts as finished.
	 */
	private boolean checkPptPlayFinish(){
		String prog = qm_ppt.getText().toString();
		boolean isFinish = true;
		if(!TextUtils.isEmpty(prog)){
			final String[] tmp = prog.split("/");
			if(!tmp[0].equals(tmp[1])){
				isFinish = false;
			}
		}
		return isFinish;
	}
	/**
	 * Only the page part is compared with "1"; an empty label also counts as the first page.
	 */
	private boolean checkPptPlayFirst(){
		String prog = qm_ppt.getText().toString();
		boolean isFinish = true;
		if(!TextUtils.isEmpty(prog)){
			final String[] tmp = prog.split("/");
			if(!tmp[0].equals("1")){
				isFinish = false;
			}
		}
		return isFinish;
	}
	
	/**
	 * Returns "" for any type other than 0, 1, 2 or 4, which callers treat as neither a media type
	 * nor a ppt.
	 */
	public String getLessonType(LessonInfo lessonInfo){
		String type = "";
		switch(lessonInfo.getResource_type()){
		case 0:
			type = "audio";
			break;
		case 1:
			type = "video";
			break;
		case 2:
			type = "img";
			break;
		case 4:
			type = "ppt";
			break;
		}
		return type;
		
	}
	
	// ------------------------------------内部类----------------------------------------		
	public class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if( !(app.getTopActivity() instanceof LessonListActivity)) return;
				String action = intent.getAction();
				String args = intent.getStringExtra("args");
				Utility.DebugMsg("LessonListActivity : "+args);
				if(action.equals("com.priberel.teacher.msgRet")){
					DialogHelper.dismissLoading();
					Gson gson = Utility.CreateGson();
					Response response = gson.fromJson(args, Response.class);
					if(response.getCode() == 0 ){
						if(response.getType().equals("ListLessonRet")){
							ListLessonRet listRet = gson.fromJson(args, ListLessonRet.class);
							if(listRet.getLessonList() == null){
								// 没有课件
							}else{
								elements.clear();
								// Items of type 0, 1, 2 or 4 without a resource URL are skipped;
								// items of other types are kept even without a URL.
								for(LessonInfo lessonInfo : listRet.getLessonList()){
									int type = lessonInfo.getResource_type();
									if( TextUtils.isEmpty(lessonInfo.getResource_url()) && 
									        (type == 0 
											|| type == 1
											|| type == 2
											|| type == 4)){
										continue;
									}
									elements.add(lessonInfo);
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
						}else if(response.getType().equals("VideoPlayerRet") || response.getType().equals("PlayerRet")){
							RetMsg msg = gson.fromJson(args, RetMsg.class);
							String cmd = msg.getCmd();
							if(cmd.equals("getDuration")){
								if(TextUtils.isEmpty(msg.getResult()))return;
								if(curLessonInfo.getResource_type() == 0 
										|| curLessonInfo.getResource_type() == 1){
									// A positive duration starts the position estimate at 2000 ms.
									// A zero or negative one blocks this thread for one second and
									// asks again, up to five times per lesson id.
									long time = Long.parseLong(msg.getResult());
									if(time > 0){
										allTime = time;
										seekTime = 2*1000;				// 起始时间初始化
										qm_crutime.setText("00:00:00");	// 为了获取时间,刚开始的选择时间,就是00:00:00
										updateTime();
									}else{
										if(!reDurationMap.containsKey(curLessonInfo.getId())){
											reDurationMap.put(curLessonInfo.getId(), 0);
										}
										if(reDurationMap.get(curLessonInfo.getId()) < 5){
											Thread.sleep(1000);
											reDurationMap.put(curLessonInfo.getId(), reDurationMap.get(curLessonInfo.getId())+1);
											MsgUtil.videoPlay(LessonListActivity.this, "获取长度", curLessonInfo.getResource_url(), 0);
										}
									}
								}else if(curLessonInfo.getResource_type() == 4){
									// For a ppt, the result is the page count; the label starts at
									// "1/count", the tag keeps the count for later page replies,
									// and the first record is 100/count, e.g. 8 pages gives 12.
									int time = Integer.parseInt(msg.getResult());
									ll_seek.setVisibility(View.VISIBLE);
									seekBar.setMax(time);
									seekBar.setProgress(1);
									qm_ppt.setText("1/"+time);
									qm_ppt.setTag(""+time);
									try{
										int p = 100/time;
										prm.updatePlayRecord(Integer.valueOf(curLessonInfo.getId()), p);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}else if(cmd.equals("next") || cmd.equals("previous")){
								if(TextUtils.isEmpty(msg.getResult())) return;
								// The result is a zero-based page index: index 2 with 8 pages
								// shows "3/8" and records 3*100/8 = 37.
								int step = Integer.parseInt(msg.getResult())+1;
								seekBar.setProgress(step);
								qm_ppt.setText(step+"/"+qm_ppt.getTag());
								try{
									Utility.DebugMsg(">>>ppt "+cmd);
									int p = step*100/Integer.parseInt(qm_ppt.getTag().toString());
									prm.updatePlayRecord(Integer.valueOf(curLessonInfo.getId()), p);
								}catch(Exception e){
									e.printStackTrace();
								}
							}else if(cmd.equals("play")){
								// A "play" reply confirms the requested item, so the requested
								// index becomes current. Images record 100 because they are
								// complete once shown; other types record 1.
								curPosition = recordPos;
								scrollTo(curPosition);
								if(curLessonInfo != null){ 
									int p = 1;
									String type = getLessonType(curLessonInfo);
									if(type.equals("img")){
										p = 100;
									}
									Utility.DebugMsg(type+" play "+seekTime+","+allTime);
									prm.updatePlayRecord(Integer.valueOf(curLessonInfo.getId()), p);
								}
								ll_control.setVisibility(View.VISIBLE);
								// One second later, asks once for the duration or page count,
								// unless it was already asked for this item or the controller has
								// since closed.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if(isDuration || curOperate == null){
											Utility.DebugMsg("------isDuration----------");
											return;
										}
										isDuration = true;
										if(curLessonInfo.getResource_type() == 0 
											|| curLessonInfo.getResource_type() == 1
											|| curLessonInfo.getResource_type() == 4){
											MsgUtil.videoPlay(LessonListActivity.this, "获取长度", curLessonInfo.getResource_url(), 0);
										}
									}
								}, 1000);
							}else if(cmd.equals("pause")){
								// Stopping the timer freezes seekTime, so a later "start"
								// continues the estimate from the paused position.
								if(timer != null){
									timer.cancel();
									timer = null;
								}
							}else if(cmd.equals("start")){
								updateTime();
							}else if(cmd.equals("seekTo")){
								updateTime();
							}else if(cmd.equals("black")){
								FLAG_BLANK = "黑屏";
								qm_blank.setImageResource(R.drawable.yc_black);
							}else if(cmd.equals("cancelBlack")){
								FLAG_BLANK = "亮屏";
								qm_blank.setImageResource(R.drawable.yc_black_recover);
							}else if(cmd.equals("setLooping")){
								// The reply's result is not read; the local loop state is flipped,
								// so it mirrors the remote state only if every "setLooping" reply
								// matches one toggle request.
								if(FLAG_LOOP != null && !FLAG_LOOP.equals("取消循环") ){
									qm_loop.setImageResource(R.drawable.yc_loop_stop);
									FLAG_LOOP = "取消循环";
								}else{
									FLAG_LOOP = "循环播放";
									qm_loop.setImageResource(R.drawable.yc_loop);
								}
							}
						}
					}else{
						// Any non-zero code shows the reply's message, if it has one, as a toast.
						if(!TextUtils.isEmpty(response.getMessage())){
							Toast.makeText(LessonListActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
