/*
 * Hosts the app's main screen: a splash and auto-login phase, then a tabbed fragment UI with a
 * left slide-out pane, plus a router for pushed messages and app broadcasts. onCreate registers
 * LoginReceiver and calls splash(), which either starts a login whose result LoginReceiver handles
 * or schedules jump() after a minimum splash time; jump() then registers Receiver, builds the pane
 * and tabs, handles any notification intent and starts a 15-second upload loop. Pushed chat, app
 * and file messages reach processPushMsg through Receiver, where they are deduplicated by server
 * id, stored as Msg rows, grouped and broadcast again. The tab fragment fields stay null until
 * initMain runs, so every receiver branch checks them before use.
 */
package com.priberel.teacher.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.db.Msg_read;
import com.priberel.teacher.db.Msg_readDao;
import com.priberel.teacher.im.messages.AppMsg;
import com.priberel.teacher.im.messages.AppMsgCustom;
import com.priberel.teacher.im.messages.ChatMsg;
import com.priberel.teacher.im.messages.FileMsg;
import com.priberel.teacher.im.messages.LoginRetMsg;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.ui.contact.ContactsNewTabFragment;
import com.priberel.teacher.ui.message.MessageTabFragment;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.ui.more.MoreTabFragment;
import com.priberel.teacher.ui.netdisc.MyShareActivity;
import com.priberel.teacher.ui.netdisc.NetDiskNewTabFragment;
import com.priberel.teacher.ui.notice.NoticeListActivity;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.rtc.RoomActivity;
import com.priberel.teacher.ui.qiaoma.server.BoxConnectMethod;
import com.priberel.teacher.ui.qiaoma.server.PlayRecordMethod;
import com.priberel.teacher.ui.qiaoma.tab.CommonTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.CourseTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.ExerciseTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.LeftTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.MyTabFragment;
import com.priberel.teacher.ui.qiaoma.tab.TeachTabFragment;
import com.priberel.teacher.ui.qiaoma.ui.CourseListActivity;
import com.priberel.teacher.ui.qiaoma.ui.CurriculaListActivity;
import com.priberel.teacher.ui.qiaoma.ui.LessonListActivity;
import com.priberel.teacher.ui.renxin.RenXinDetailActivity;
import com.priberel.teacher.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.teacher.ui.renxin.RenxinNewTabFragment;
import com.priberel.teacher.ui.task.TaskListActivity;
import com.priberel.teacher.ui.webrtc.AndroidWebRtcClient;
import com.priberel.teacher.ui.webrtc.CallBean;
import com.priberel.teacher.ui.webrtc.DataBean;
import com.priberel.teacher.ui.webrtc.WebRtcBean;
import com.priberel.teacher.ui.widget.PagerEnabledSlidingPaneLayout;
import com.priberel.teacher.util.AppHelper;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.priberel.teacher.util.WifiHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.photoselector.util.CommonUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class TaskmsgActivity extends BaseActivity {
	/**
	 * Minimum splash time in milliseconds, measured from startTime. Both the timed splash thread
	 * and LoginReceiver sleep only for the rest of it; for example, if the login result arrives
	 * 1200 ms after startTime, they sleep 800 ms.
	 */
	private static final int SHOW_TIME_MIN = 2000;
	View bt;
	View bt1;
	View bt2;
	View bt3;
	View bt4;
	View bt5;
	/**
	 * WebSocket to the signal server, created once for each incoming call message that is not yet
	 * in progress. The anonymous callbacks use this field rather than a local, so a later call
	 * message replaces the socket they act on.
	 */
	private WebSocketClient client;
	/**
	 * Created in onCreate on the main thread. Background threads and receivers post UI work
	 * through it, and it is public so that the call helpers this activity passes it to can post
	 * back.
	 */
	public Handler handler;
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;
	/**
	 * The upload loop started in jump() checks this on each pass and stops once onDestroy sets it
	 * to null.
	 */
	PlayRecordMethod prm;
	/**
	 * True while the side pane is being dragged. It is reset to false when the pane settles open
	 * or closed.
	 */
	public boolean sliding;
	private TextView titleTextView;
	private RelativeLayout toolbar_main;
	// 第二层布局主体
	private RelativeLayout layoutMain;
	// 子界面
	private PagerEnabledSlidingPaneLayout slidingPaneLayout;

	public BadgeView badgeMsg = null;
	public BadgeView badgeRenxin = null;
	public BadgeView badgeMore = null;
	private RadioButton rb_teach;
	private RadioButton rb_course;
	private RadioButton rb_common;
	private RadioButton rb_exercise;
	private RadioButton rb_more;
	private RadioButton rb_my;
	private RadioGroup radioGroupTab;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Set in initSlide to one tenth of the screen height in pixels.
	 */
	private int maxMargin = 0;
	/**
	 * The order in which initMain adds fragments sets their tab index in FragmentTabAdapter: teach
	 * 0, course 1, common 2, exercise 3, my 4, message 5, renxin 6, contacts 7, more 8. The
	 * delayed preload and createMoreMenu both rely on these indices.
	 */
	private List<BaseTabFragment> fragments = new ArrayList<BaseTabFragment>();
	/**
	 * Each receiver is registered at most once, guarded by a null check in its init method, and
	 * unregistered in onDestroy.
	 */
	private TaskmsgActivity.Receiver receiver = null;
	private LoginReceiver loginReceiver = null;
	/**
	 * The tab fragments below are created only in initMain, so any code reached from a broadcast
	 * before then must check them for null.
	 */
	private TeachTabFragment teachTabFragment;
	private CourseTabFragment courseTabFragment;
	private CommonTabFragment commonTabFragment;
	private MyTabFragment myTabFragment;
	private ExerciseTabFragment exerciseTabFragment;
	private MoreTabFragment moreTabFragment;
	private RenxinNewTabFragment renxinTabFragment;
	public FragmentTabAdapter tabAdapter;
	private NetDiskNewTabFragment netdiskTabFragment;
	private ContactsNewTabFragment contactsTabFragment;
	private MessageTabFragment messageTabFragment;
	private LeftTabFragment leftTabFragment;
	private LeftFragment leftFragment;
	/**
	 * Written through setCurrentTabType.
	 */
	private String cuttentTabType;// 当前tab底部菜单类型
	private ImageView loadImg;
	private AnimationDrawable spinner;
	private long startTime;
	/**
	 * Starts true. splash() clears it only when it starts an auto-login, so LoginReceiver treats
	 * the first result afterwards as the startup login that leads to jump(). Later results only
	 * refresh the session id.
	 */
	private boolean logined = true;// 登录是否最终成功

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A second TaskmsgActivity launched outside the task root closes itself as soon as the
		// app's activity list already holds more than one instance, so only one main screen is
		// ever built.
		if (!this.isTaskRoot()) {
			int count = 0;
			for (Activity a : this.app.activities) {
				if (a instanceof TaskmsgActivity) {
					count++;
				}
			}
			if (count > 1) {
				this.finish();
				return;
			}
		}

		// 获取屏幕的参数
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// 开启硬件加速
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Pan the window instead of resizing it when the soft keyboard opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setContentView(R.layout.activity_taskmsg);
		slidingPaneLayout = (PagerEnabledSlidingPaneLayout) findViewById(R.id.slidingpanellayout);
		// Swiping the pane open is blocked until changeLeftIcon enables the side menu.
		slidingPaneLayout.setProhibitSideslip(true);// 禁止滑动交互
		// The parsed colour is black with 0x80 alpha, about half opacity, used to dim the content
		// while the pane is open.
		slidingPaneLayout
				.setSliderFadeColor(Color.parseColor("#80000000"));
        toolbar_main = (RelativeLayout) findViewById(R.id.toolbar_main);
		titleTextView = (TextView) findViewById(R.id.txt_title);

		loadImg = (ImageView) findViewById(R.id.loadImg);
		// The loadImg background must be an AnimationDrawable or this cast throws. splash() starts
		// it and showMainView stops it.
		spinner = (AnimationDrawable) loadImg.getBackground();

		layoutMain = (RelativeLayout) findViewById(R.id.layout_main);

		// Returning true consumes every touch on the main layout, so touches never reach the views
		// behind it.
		layoutMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		handler = new Handler();
		// Registered before splash() so that the login result broadcast triggered by the
		// auto-login there cannot arrive before a receiver exists.
		initLoginReceiver();

		// 从保存的状态恢复时，清空回退栈
		if (savedInstanceState != null) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so fragment transactions
			// restored from the saved state are discarded before the UI is rebuilt.
			getFragmentManager().popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		splash();
	}

	/**
	 * 启动画面
	 */
	private void splash() {
		// The database upgrade and the emoticon database must be ready before the current user is
		// read from the database below.
		DBHelper.updateDataBase(this);
		EmoticonsUtils.initEmoticonsDB(getApplicationContext());
		Local_user user_current = null;
		try {
			// A failure here is logged and treated like having no stored user, which sends the
			// flow straight to jump() and, from there, to LoginActivity when a login is needed.
			user_current = this.app.getCurrentUser(true);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		if (user_current == null) {
			jump();
			return;
		} else {
			// An empty launch image keeps the bundled splash drawable. Otherwise the image is
			// fetched from the server into the disk cache only, and the window background is
			// replaced once it has loaded.
			if (TextUtils.isEmpty(user_current.getLaunch_image())) {
				getWindow().setBackgroundDrawableResource(R.drawable.img_splash);
			} else {
				// 载入缓存的启动画面
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.ALPHA_8)
						.cacheInMemory(false).cacheOnDisk(true)
						.imageScaleType(ImageScaleType.NONE_SAFE).build();
				ImageLoader imageLoader = BitmapHelper.getImageLoader(this,
						BitmapHelper.ImageLoaderType_splash);
				String imgFile = user_current.getLaunch_image();
				// Removing one leading slash avoids a doubled slash after the server URL; for
				// example, "/img/a.png" becomes "img/a.png" before being appended.
				if (imgFile.startsWith("/")) {
					imgFile = imgFile.substring(1);
				}
				imgFile = app.getServerUrl() + imgFile;
				imageLoader.loadImage(imgFile, options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Only a successful load changes the background. Failure or
								// cancellation keeps whatever background the window already had.
								getWindow().setBackgroundDrawable(
										new BitmapDrawable(loadedImage));
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			}

			// The spinner animates over the splash until showMainView stops it.
			spinner.start();
			// Transfer and play states left over from a previous run are repaired before any
			// message UI is shown.
			MessageHelper.repairMsgTransferStatus(this);
			MessageHelper.repairMsgPlayStatus(this);
			// startTime is the reference point for the SHOW_TIME_MIN wait in both the timer thread
			// and LoginReceiver.
			startTime = System.currentTimeMillis();
			// Auto-login runs only when the app reports a login is needed and the stored user has
			// autologin 1. LoginReceiver then handles the loginRet or loginError broadcast and
			// calls jump(). Every other case waits for the splash timer instead.
			if (app.isNeedLogin() && user_current.getAutologin() == 1) {
				logined = false;
				app.login(user_current.getOrg_code(),
						user_current.getLoginname(), user_current.getMobile(),
						user_current.getPassword(),
						user_current.getLoginmode(), 1);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The wait runs on a worker thread so the splash keeps drawing. For
						// example, if 300 ms have passed since startTime, the thread sleeps 1700
						// ms and then posts jump() to the main thread.
						long firstTime = System.currentTimeMillis();
						long delay = firstTime - startTime;// 计算加载画面时间
						if (delay < SHOW_TIME_MIN) {
							try {
								Thread.sleep(SHOW_TIME_MIN - delay);
							} catch (InterruptedException e) {
			            		Utility.DebugError(e);
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									jump();
								}
							});
						}
					}
				}).start();
			}

		}
	}

	/**
	 * jump() is the single exit from the splash phase. If a login is still required it forwards
	 * any "args" extra to LoginActivity and finishes itself; otherwise it builds the main UI in
	 * place.
	 */
	private void jump() {
		if (app.isNeedLogin()) {
			Intent intent = new Intent();
			Intent i = getIntent();
			if (i.hasExtra("args")) {
				intent.putExtra("args", i.getStringExtra("args"));
			}
			intent.setClass(TaskmsgActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {// 登录成功后，正常初始化界面的一些数据和插件
			// The stored value is split on "&" as token, SSID, then optional resVersion and
			// qmVersion; for example, "t&s&r" sets the first three and leaves qmVersion unchanged.
			// At least two parts are read whenever the value is non-empty.
			String qiaomaKey = ShareUtil.getString(this, "QIAOMA_KEY");
			Utility.DebugMsg("初始化巧马数据-------");
			if (!TextUtils.isEmpty(qiaomaKey)) {
				String[] qm = qiaomaKey.split("&");
				app.QIAOMA_TOKEN = qm[0];
				app.SSID = qm[1];
				if (qm.length > 2) {
					this.app.resVersion = qm[2];
				}
				if (qm.length > 3) {
					this.app.qmVersion = qm[3];
				}
			}
			// The application object is pointed at this activity before the receivers and tabs are
			// created.
			app.mainActivity = this;
			// Receiver registration, the slide pane and the tabs are set up in this order, and
			// only then is the launch intent processed, because processExtraData may open screens
			// that expect the main UI to exist.
			initReceiver();
			initSlide();// 初始化侧滑
			initMain();
			try {
				processExtraData(getIntent());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The upload helper is created before the loop thread starts, because the loop exits
			// as soon as it sees prm as null.
			prm = new PlayRecordMethod(this, 0, 0);
			// 定时上传学习记录，在巧马相关页面时检查是否需要连回巧马热点
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass uploads play records when a session exists, sleeps 15 s, then
					// checks whether the top activity is one of the four course or room screens.
					// If so and the current Wi-Fi SSID differs from app.SSID, it asks
					// BoxConnectMethod to reconnect. Any exception, including a null SSID, is
					// caught per pass, so the loop keeps running until prm is null.
					while (true) {
						try {
							if (prm == null) {
								break;
							}
							if (app.getSessionId() != null) {
								prm.startUpload();
							}
							Thread.sleep(15000);
							Activity activity = app.getTopActivity();
							if (activity instanceof CurriculaListActivity
									|| activity instanceof CourseListActivity
									|| activity instanceof LessonListActivity
									|| activity instanceof RoomActivity) {
								String ssid = WifiHelper.getWifiName(TaskmsgActivity.this);
								Utility.DebugMsg("ssid------->" + ssid);
								if (!ssid.equals(app.SSID)) {
									Utility.DebugMsg("连回巧马热点");
									BoxConnectMethod.connectQmAp(
											TaskmsgActivity.this, handler, 1,
											false);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * The null guard means repeated jump() calls register only one Receiver. It listens for the
	 * push, chat, file, app-change and page-refresh actions below, plus the system connectivity
	 * broadcast.
	 */
	private void initReceiver() {
		if (receiver != null) {
			return;
		}
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.priberel.teacher.push.loginOther");
		intentFilter.addAction("com.priberel.teacher.push.online");
		intentFilter.addAction("com.priberel.teacher.push.offline");
		intentFilter.addAction("com.priberel.teacher.push.newVersion");
		intentFilter.addAction("com.priberel.teacher.changeSelfMotto");
		intentFilter.addAction("com.priberel.teacher.changeSelfHead");
		intentFilter.addAction("com.priberel.teacher.push.orgStructChange");
		intentFilter.addAction("com.priberel.teacher.push.userOnDelete");
		intentFilter.addAction("com.priberel.teacher.orgStructChange");
		intentFilter.addAction("com.priberel.teacher.chatMsg");
		intentFilter.addAction("com.priberel.teacher.chatMsgView");
		intentFilter.addAction("com.priberel.teacher.appMsg");
		intentFilter.addAction("com.priberel.teacher.groupDelete");
		intentFilter.addAction("com.priberel.teacher.sendChatMsgSuccess");
		intentFilter.addAction("com.priberel.teacher.sendChatMsgFail");
		intentFilter.addAction("com.priberel.teacher.chatMsgCall");
		intentFilter.addAction("com.priberel.teacher.workcircle");
		intentFilter.addAction("com.priberel.teacher.chatFileStart");
		intentFilter.addAction("com.priberel.teacher.chatFileFinish");
		intentFilter.addAction("com.priberel.teacher.chatFileFail");
		intentFilter.addAction("com.priberel.teacher.push.msg");
		intentFilter
				.addAction("com.priberel.teacher.attachmentDownloadFinishById");
		intentFilter.addAction("com.priberel.teacher.appUnreadCountChange");
		intentFilter.addAction("com.priberel.teacher.appChange");
		intentFilter.addAction("com.priberel.teacher.rebackMessageTab");
		intentFilter.addAction("com.priberel.teacher.attachmentUploadFinish");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("com.priberel.teacher.refreshPage");
		// On API 33 and later the receiver must be registered as not exported, so other apps
		// cannot deliver these actions to it. Older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Registers for the two login outcome actions, following the same once-only guard and API 33
	 * export rule as initReceiver.
	 */
	private void initLoginReceiver() {
		if (this.loginReceiver != null) {
			return;
		}
		this.loginReceiver = new LoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.priberel.teacher.push.loginRet");
		intentFilter.addAction("com.priberel.teacher.push.loginError");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(loginReceiver, intentFilter);
		}
	}

	/**
	 * Handles login outcomes in two phases, using logined as the switch. The first broadcast after
	 * an auto-login decides whether the app enters the main UI or returns to the login screen. Any
	 * later loginRet, such as after a reconnect, only stores the new session id.
	 */
	public class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Setting logined to true first sends every later broadcast to the else branch,
				// even if this one throws.
				if (!logined) {
					logined = true;
					String action = intent.getAction();
					Utility.DebugMsg(action);
					// 业务中心返回登录验证结果
					if (action.equals("com.priberel.teacher.push.loginRet")) {
						Runnable authSuccess = new Runnable() {
							@Override
							public void run() {
								jump();
							}
						};
						long firstTime = System.currentTimeMillis();
						// The wait is skipped when startTime was never set. When it was, the
						// receiver sleeps inside onReceive until SHOW_TIME_MIN has passed and only
						// then hands the result to the application.
						if (startTime != 0) {
							long delay = firstTime - startTime;// 计算加载画面时间
							if (delay < SHOW_TIME_MIN) {
								try {
									Thread.sleep(SHOW_TIME_MIN - delay);
								} catch (InterruptedException e) {
									Utility.DebugError(e);
								}
							}
						}

						String args = intent.getStringExtra("args");// 如果不成功，则
																	// 通过推送返回错误，传参到此直接获取.
						app.onLoginRet(args, handler, authSuccess,
								authSuccess);
					} else if (action.equals("com.priberel.teacher.push.loginError")) {// 通过推送返回的登录错误
						String args = intent.getStringExtra("args");
						// The error text from the push is wrapped in a code -1 JSON-style message,
						// with a null argument becoming an empty string, before gotoLogin is
						// called.
						app.setLoginResultMsg("{code:-1,message:\""
								+ (args == null ? "" : args) + "\"}");
						app.gotoLogin();
					}
				} else {
					String action = intent.getAction();
					Utility.DebugMsg(action);
					// 业务中心返回登录验证结果
					if (action.equals("com.priberel.teacher.push.loginRet")) {
						String args = intent.getStringExtra("args");
						// A loginRet after startup is parsed with the lenient Gson variant, and
						// only its session id is kept.
						LoginRetMsg msg = Utility.CreateGson(true).fromJson(
								args, LoginRetMsg.class);

						app.setSessionId(msg.getSessionId());
					}
				}
			} catch (Exception ex) {
	    		Utility.DebugError(ex);
			}
		}

	}

	// 接收广播类
	public class Receiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Two separate if-chains run on each broadcast. The first handles loginOther and
			// online; the second handles everything else, so loginOther and online pass through it
			// without matching. Any exception is logged and swallowed.
			try {
				String action = intent.getAction();
				final String args = intent.getStringExtra("args");
				if (action.equals("com.priberel.teacher.push.loginOther")) {
					// 处理其它设备上线的情况
					int delaySecond = 1;
					if (ServiceHelper
							.isServiceWork(TaskmsgActivity.this,
									"com.priberel.teacher.ui.webrtc.FloatService")) {
						delaySecond = 1000;// 等待关闭通话页面
						AndroidWebRtcClient client = new AndroidWebRtcClient();
						AndroidWebRtcClient.setQuitId(app.getCurrentUser(false)
								.getUser_id().toString());
						ApplicationHelper.openConverse(TaskmsgActivity.this,
								client.getType(), client.getOtherId(),
								client.getServerId(), client.getSendId(),
								client.getRoom(), client.getPub(),
								client.getGroupType(), client.getUsersId(),
								client.isIsReceiver(), true, true);
						TaskmsgActivity.this.overridePendingTransition(
								R.anim.fade_in, R.anim.fade_out);
						ServiceHelper
								.stopFloatService(TaskmsgActivity.this);
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							app.logout(true, "您的账号已在别处登录");
						}
					}, delaySecond * 1);

				} else if (action.equals("com.priberel.teacher.push.online")) {
					// For the online push, the args extra carries the new session id.
					app.setSessionId(args);
					UIHelper.hideErrorBar(app);
				}

				// Offline and connectivity-change broadcasts are matched here only to end the
				// chain; no work is done for them.
				if (action.equals("com.priberel.teacher.push.offline")
						|| action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

				} else if (action.equals("com.priberel.teacher.refreshPage")) {
					Utility.DebugMsg("--刷新页面-->" + args);
					// The teach tab's web view is refreshed 1 s after the broadcast, and only if
					// the tab has been created.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (teachTabFragment != null) {
								QiaomaHelper.webRefresh(
										teachTabFragment.webView, context);
							}
						}

					}, 1000);
				} else if (action.equals("com.priberel.teacher.push.newVersion")) {
					app.onNewVersion(args);
				} else if (action.equals("com.priberel.teacher.changeSelfMotto")) {
					// The new motto is written into the cached current user before the left pane
					// re-reads it.
					app.getCurrentUser(false).setMotto(args);
					if (leftFragment != null) {
						leftFragment.showMotto();
					}
				} else if (action.equals("com.priberel.teacher.changeSelfHead")) {
					if (leftFragment != null) {
						leftFragment.showPhoto();
					}
					if (contactsTabFragment != null) {
						contactsTabFragment.onOrgStructChange();
					}
				} else if (action.equals("com.priberel.teacher.push.orgStructChange")) {
					// The organisation sync runs off the main thread. Its follow-up local
					// orgStructChange broadcast comes back to this receiver and refreshes the
					// contacts tab.
					new Thread(new Runnable() {
						@Override
						public void run() {
							ServerHelper.syncOrgInfo(
									TaskmsgActivity.this.app,
									TaskmsgActivity.this, true);
							BroadcastHelper.getInstance().sendNativeBroadcast(
									TaskmsgActivity.this,
									"com.priberel.teacher.orgStructChange", "");
						}

					}).start();
				} else if (action.equals("com.priberel.teacher.push.userOnDelete")) {
					// 关闭自动登录
					DBHelper.executeSql(
							TaskmsgActivity.this,
							"update local_user set autologin=0 where user_id="
									+ Utility.GetApplication(
											TaskmsgActivity.this).getCurrentUser(
											false).getUser_id(), null);
					app.logout(true, "您的账号已经被删除");
				} else if (action.equals("com.priberel.teacher.orgStructChange")) {
					if (contactsTabFragment != null) {
						contactsTabFragment.onOrgStructChange();
					}
				} else if (action.equals("com.priberel.teacher.chatMsg")
						|| action.equals("com.priberel.teacher.chatMsgView")) {
					if (messageTabFragment != null) {
						messageTabFragment.onChat(args);
					}
					// The message badge is recalculated even when the message tab does not exist
					// yet.
					MessageHelper.badgeMsg(app);
				} else if (action
						.equals("com.priberel.teacher.appMsg")) {
					if (messageTabFragment != null) {
						messageTabFragment.onAppmsg();
					}
					// 接收到应用消息msg
					Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
					if (msg.getApp_code().equals("taskmsg")) {
						if (renxinTabFragment != null
								&& renxinTabFragment.hasInit) {
							// 刷新人心等页面
							renxinTabFragment.onRefresh();
						}
					}
				} else if (action.equals("com.priberel.teacher.groupDelete")) {
					if (messageTabFragment != null) {
						messageTabFragment.onGroupChange(args);
					}
				} else if (action.equals("com.priberel.teacher.sendChatMsgSuccess")) {
					if (messageTabFragment != null) {
						messageTabFragment.onSendChatMsgSuccess(args);
					}
				} else if (action.equals("com.priberel.teacher.sendChatMsgFail")) {
					if (messageTabFragment != null) {
						messageTabFragment.onSendChatMsgFail(args);
					}
				} else if (action.equals("com.priberel.teacher.chatMsgCall")) {

				} else if (action.equals("com.priberel.teacher.chatFileStart")
						|| action.equals("com.priberel.teacher.chatFileFinish")
						|| action.equals("com.priberel.teacher.chatFileFail")) {
					if (messageTabFragment != null) {
						messageTabFragment.onChatFileFinish(args);
					}
				} else if (action.equals("com.priberel.teacher.push.msg")) {
					// 获取参数
					String msgId = intent.getStringExtra("msgId");
					String userId = intent.getStringExtra("userId");
					String content = intent.getStringExtra("content");
					String type = intent.getStringExtra("type");
					// 开始处理推送过来的消息
					processPushMsg(msgId, userId, content, type);
				} else if (action
						.equals("com.priberel.teacher.attachmentDownloadFinishById")) {
				} else if (action.equals("com.priberel.teacher.appUnreadCountChange")) {
					// Non-empty args means a full badge refresh of the more tab. Empty args means
					// the appCode and number extras give one app's new count; a non-numeric number
					// throws and is caught below.
					if (!TextUtils.isEmpty(args)) {
						if (moreTabFragment != null) {
							moreTabFragment.refreshBadge();
						}
					} else {
						String appCode = intent.getStringExtra("appCode");// 变化的Code
						int number = Integer.parseInt(intent
								.getStringExtra("number"));
						if (moreTabFragment != null) {
							moreTabFragment.setBadge(appCode, number);
						}

					}
				} else if (action.equals("com.priberel.teacher.appChange")) {
					String appType = intent.getStringExtra("type");
					String appContent = intent.getStringExtra("content");
					if (moreTabFragment != null) {
						moreTabFragment.updateApp(appType, appContent);
					}
				} else if (action.equals("com.priberel.teacher.rebackMessageTab")) {
					// Returns to the message tab only while the contacts tab is showing and the
					// user's disable_msg_center flag is null or anything other than 1.
					if (tabAdapter.getCurrentFragment() == contactsTabFragment) {
						Integer disable_msg_center = app.getCurrentUser(false)
								.getDisable_msg_center();
						if (disable_msg_center == null
								|| disable_msg_center != 1) {
							((RadioButton) findViewById(R.id.main_tab_message))
									.setChecked(true);
						}
					}
				}
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}

	}

	/**
	 * 处理服务器推送过来的消息，包括聊天消息、应用消息和文件消息
	 * 
	 * @param messageId
	 *            消息的ID
	 * @param globalKey
	 *            接收消息的用户ID
	 * @param content
	 *            消息的内容
	 * @param messageType
	 *            消息的类型
	 */
	private void processPushMsg(String messageId, String globalKey,
			String content, String messageType) {
		// Pushes addressed to a different user id are dropped before the try block, so no
		// msgReceive acknowledgement is broadcast for them. Every return inside the try still
		// reaches the finally block.
		if (!globalKey.equals(this.app.getCurrentUser(false).getUser_id()
				.toString())) {
			return;
		}
		try {
			Gson gson = Utility.CreateGson();
			String imgFilePath = "";
			String fileName = "";
			// 聊天消息
			if (messageType.equals("chatMsg")) {
				ChatMsg chatMsg = gson.fromJson(content, ChatMsg.class);
				if (MessageHelper.loadMsgByServerId(chatMsg.getId(),
						this.app.getApplicationContext()) != null) {
					return;
				}
				MsgDao dao = DBHelper.getSession(
						this.app.getApplicationContext(), true).getMsgDao();
				Msg msg = new Msg();
				msg.setContent(chatMsg.getContent());
				msg.setContent_type(chatMsg.getContentType());
				if (TextUtils.isEmpty(msg.getContent_type())) {
					msg.setContent_type("text");
				}
				msg.setCreate_time(new Date());
				Integer otherId = chatMsg.getSenderId();
				// A message the current user sent from another device is stored as outgoing and
				// already viewed and played. In a one-to-one chat the group key otherId becomes
				// the receiver; for example, if user 5 sends to 9 from another device, otherId is
				// 9, so the conversation is filed under the peer.
				if (chatMsg.getSenderId() == this.app.getCurrentUser(false)
						.getUser_id().intValue()) {// 自己发的消息
					msg.setDirectiond("out");
					msg.setTransfer_status(2);
					msg.setView_status(1);
					msg.setPlay_status(1);

					msg.setReceivers_count(chatMsg.getReceiversCount());

					if (TextUtils.isEmpty(chatMsg.getGroupType())) {
						msg.setReceiver_id(chatMsg.getReceiverId());
						otherId = msg.getReceiver_id();
					}
				} else {
					msg.setDirectiond("in");
					msg.setTransfer_status(2);
					msg.setView_status(0);
					msg.setPlay_status(0);
					msg.setReceiver_id(this.app.getCurrentUser(false)
							.getUser_id());
				}
				// 消息设为已经阅读，处理从其他设备阅读的内容

				if (chatMsg.getLastReadId() >= chatMsg.getId()) {// 被阅读过的消息
					msg.setView_status(1);
					msg.setPlay_status(2);
				}

				// app在电脑在线时，收到别人的手机消息时无需提示
				if (Boolean.parseBoolean(chatMsg.getPcOnline())) {
					if (!MessageHelper.isNotifyPcOnline(app)
							&& msg.getDirectiond().equals("in")) {
						// 自己选择设置不提示
						msg.setView_status(0);
					} else {
						msg.setView_status(1);
					}
				}
				// Call invitations are stored with readable text instead of their JSON body and
				// are marked viewed and played, so they never raise an unread prompt. The text
				// differs for one-to-one and group calls.
				if (msg.getContent_type().equals("call")) {// 消息类型为视频或语音时，强制设为不提示
					if (TextUtils.isEmpty(chatMsg.getGroupType())) {
						msg.setContent("对方邀请你进行通话");
					} else {
						msg.setContent(chatMsg.getSenderName() + "发起了语音通话");
					}
					msg.setView_status(1);
					msg.setPlay_status(2);
				}
				msg.setId(Utility.GetGUID());
				msg.setMsg_time(chatMsg.getSendtime());
				msg.setOrg_id(this.app.getCurrentUser(false).getOrg_id());
				msg.setServer_id(chatMsg.getId());
				msg.setSender_id(chatMsg.getSenderId());
				msg.setSender_name(chatMsg.getSenderName());
				msg.setSender_sex(chatMsg.getSenderSex());
				msg.setSender_head_id(chatMsg.getSenderHeadId());
				msg.setType("im_msg");
				msg.setUser_id(this.app.getCurrentUser(false).getUser_id());

				msg.setGroup_type(chatMsg.getGroupType());
				msg.setGroup_id(chatMsg.getGroupId());
				msg.setGroup_name(chatMsg.getGroupName());
				// For group call, switch and quit messages, the CallBean users list decides
				// whether the current user takes part. A null list counts as taking part; anyone
				// not on the list returns here without storing anything.
				if (!TextUtils.isEmpty(chatMsg.getGroupType())) {
					// 群的视频、通话和视频切换消息，要判断是否需要插入
					String content_type = msg.getContent_type();
					if (content_type.equals("call")
							|| content_type.equals("switch")
							|| content_type.equals("quit")) {
						CallBean callBean = gson.fromJson(chatMsg.getContent(),
								CallBean.class);
						if (callBean.getUsers() == null
								|| callBean.getUsers().contains(
										this.app.getCurrentUser(false)
												.getUser_id().toString())) {
							// 当前用户在通话成员中，继续处理
						} else {
							return;
						}
					}
				}
				String content_type = msg.getContent_type();
				// The switch, quit, busy and camera control messages are never stored. Every other
				// type is inserted, its conversation group is updated under group_name (the sender
				// for one-to-one, the group name for groups), and the Msg is broadcast as chatMsg.
				if (!content_type.equals("switch") && !content_type.equals("quit") 
						&& !content_type.equals("busy") && !content_type.equals("camera")) {
					// 切换消息和结束消息不入库
					dao.insert(msg);
					String group_name = "";
					if (TextUtils.isEmpty(chatMsg.getGroupType())) {
						group_name = chatMsg.getSenderName();
					} else {
						group_name = chatMsg.getGroupName();
					}
					MessageHelper.saveMsgGroup("im_msg",
							msg.getApp_code(), msg.getGroup_type(),
							msg.getGroup_id(), group_name, otherId, this.app);
					BroadcastHelper.getInstance().sendNativeBroadcast(this.app,
							"com.priberel.teacher.chatMsg", gson.toJson(msg));
				}

				// Only call messages sent less than 30 s ago trigger call handling. For example, a
				// call sent 12 s ago gives a gap of 12000 ms and is handled, while one sent 45 s
				// ago is only stored.
				int delaySecond = 1000;
				if (content_type.equals("call")) {
					long scendulTime = System.currentTimeMillis();// 当前时间
					long sendTime = chatMsg.getSendtime().getTime();// 发送时间
					long gapSecond = (scendulTime - sendTime);
					if (gapSecond < 30000) {// 时间差大于30秒的通话消息不提示
						// When a call is already in progress, the newcomer gets a call_busy quit
						// broadcast. If the floating call window is up, the call screen is
						// reopened and the service stopped first, with a 1000 ms delay; otherwise
						// the broadcast goes out after 1 ms.
						if (app.isCall) {// 正在通话中
							if (!ServiceHelper.isServiceWork(this,"com.priberel.teacher.ui.webrtc.FloatService")) {
								delaySecond = 1;// 不延迟
							} else {
								AndroidWebRtcClient client = new AndroidWebRtcClient();
								String type = client.getType();
								int sendId = client.getOtherId();// 用户id
								int serveId = client.getServerId();
								String senderName = client.getSendId();
								String roomName = client.getRoom();
								String publisherId = client.getPub();
								String groupType = client.getGroupType();// 群组类型
								String gorupUserId = client.getUsersId();// 群组人员id
								boolean isReceiver = client.isIsReceiver();
								ApplicationHelper.openConverse(this, type, sendId,
										serveId, senderName, roomName,
										publisherId, groupType, gorupUserId,
										isReceiver, false,true);
								TaskmsgActivity.this.overridePendingTransition(
										R.anim.fade_in, R.anim.fade_out);
								ServiceHelper.stopFloatService(this);
							}
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									BroadcastHelper
											.getInstance()
											.sendNativeBroadcast(
													TaskmsgActivity.this.app,
													"com.priberel.teacher.chatMsgCallQuit",
													new String[] { "args","content" },
													new String[] { "call_busy",content });
								}
							}, delaySecond * 1);
						} else {
							// 先向信令服务器确认房间是否仍存在，再决定接听或标记为已取消
							try {
								// Not in a call: the room is checked on the signal server first.
								// The peer id is the sender for one-to-one calls and the group id
								// for group calls.
								final Integer finalOtherId = TextUtils.isEmpty(chatMsg.getGroupType())
										? otherId.intValue() : chatMsg.getGroupId();
								final CallBean callBean = gson.fromJson(chatMsg.getContent(), CallBean.class);
								client = new WebSocketClient(new URI(this.app.getSignalServer())) {
									@Override
									public void onOpen(ServerHandshake serverHandshake) {
										// The checkRoom request is sent from the main thread
										// through the handler, using the client field assigned
										// just above.
										TaskmsgActivity.this.handler.post(new Runnable() {
											@Override
											public void run() {
												WebRtcBean bean = new WebRtcBean();
												bean.setEvent("checkRoom");
												DataBean dataBean = new DataBean();
												dataBean.setRoom(callBean.getRoom());
												bean.setData(dataBean);
												TaskmsgActivity.this.client.send(gson.toJson(bean));
											}
										});
									}

									@Override
									public void onMessage(String message) {
										// The socket is closed after the first reply. An "alive"
										// roomStatus opens the incoming call screen as the
										// receiver; any other status rewrites the stored call
										// message as cancelled or ended, updates its group and
										// broadcasts it again.
										TaskmsgActivity.this.client.close();
										WebRtcBean bean = gson.fromJson(message, WebRtcBean.class);
										if (bean.getEvent().equals("roomStatus")) {
											if (bean.getData().getStatus().equals("alive")) {
												CallBean roomCallBean = gson.fromJson(chatMsg.getContent(), CallBean.class);
												String type = roomCallBean.getAppDataType().equals("call_audio") ? "语音" : "视频";
												ApplicationHelper.openConverse(TaskmsgActivity.this, type,
														finalOtherId.intValue(), chatMsg.getId(),
														chatMsg.getSenderName(), roomCallBean.getRoom(),
														roomCallBean.getPub(), chatMsg.getGroupType(),
														roomCallBean.getUsers(), true, false, false);
												TaskmsgActivity.this.overridePendingTransition(R.anim.fade_in,
														R.anim.fade_out);
											} else {
												// The wording depends on whether the call body
												// contains "call_audio" and, for audio calls, on
												// whether it is a group call; video calls always get
												// the cancelled text.
												if (chatMsg.getContent().contains("call_audio")) {
													if (TextUtils.isEmpty(chatMsg.getGroupType())) {
														msg.setContent("[语音通话] 对方已取消");
													} else {
														msg.setContent("语音通话已经结束");
													}
												} else {
													msg.setContent("[视频通话] 对方已取消");
												}
												msg.setPlay_status(0);
												dao.update(msg);
												String group_name = "";
												if (TextUtils.isEmpty(chatMsg.getGroupType())) {
													group_name = chatMsg.getSenderName();
												} else {
													group_name = chatMsg.getGroupName();
												}
												MessageHelper.saveMsgGroup("im_msg",
														msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(),
														group_name, finalOtherId, TaskmsgActivity.this.app);
												BroadcastHelper.getInstance().sendNativeBroadcast(
														TaskmsgActivity.this.app,
														"com.priberel.teacher.chatMsg", gson.toJson(msg));
											}
										}
									}

									@Override
									public void onClose(int code, String reason, boolean remote) {
									}

									@Override
									public void onError(Exception e) {
									}
								};
								client.connect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (content_type.equals("quit") || content_type.equals("switch")
						   || content_type.equals("busy") || content_type.equals("camera")) {
					// Control messages for an ongoing call are forwarded as a chatMsgCallQuit
					// broadcast whose args is the content type. If the floating window is running,
					// the call screen is reopened first (switch forces the audio type) and the
					// service is stopped, with a 1000 ms delay; otherwise the delay is 1 ms.
					int delayTime = 1000;
					final Msg cMsg = msg;
					final String cContent = content;
					if (!ServiceHelper.isServiceWork(this,"com.priberel.teacher.ui.webrtc.FloatService")) {
						delayTime = 1;// 不延迟
					} else {
						AndroidWebRtcClient client = new AndroidWebRtcClient();
						String type = client.getType();
						if (msg.getContent_type().equals("switch")) {
							type = "语音";
							client.setType("语音");
						}
						int sendId = client.getOtherId();// 用户id
						int serveId = client.getServerId();
						String senderName = client.getSendId();
						String roomName = client.getRoom();
						String publisherId = client.getPub();
						String groupType = client.getGroupType();// 群组类型
						String gorupUserId = client.getUsersId();// 群组人员id
						boolean isReceiver = client.isIsReceiver();
						ApplicationHelper.openConverse(this, type, sendId, serveId,
								senderName, roomName, publisherId, groupType,
								gorupUserId, isReceiver, false,true);
						TaskmsgActivity.this.overridePendingTransition(
								R.anim.fade_in, R.anim.fade_out);
						ServiceHelper.stopFloatService(this);
						
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BroadcastHelper
									.getInstance()
									.sendNativeBroadcast(
											TaskmsgActivity.this.app,
											"com.priberel.teacher.chatMsgCallQuit",
											new String[] { "args","content"},
											new String[] { cMsg.getContent_type(),cContent});
						}
					}, delayTime * 1);
				}
			} else if (messageType.equals("appMsg")) {
				// 应用消息
				AppMsg appMsg = null;
				// App messages normally parse straight into AppMsg. If that fails, the raw map is
				// read: enabled-user org changes are rebuilt field by field, and everything else
				// goes through AppMsgCustom, whose content map supplies the "content" string.
				try {
					appMsg = gson.fromJson(content, AppMsg.class);
				} catch (Exception ex) {
					HashMap<String, Object> map = gson.fromJson(content,
							app.mapTypeToken);
					String appCode = map.get("appCode").toString();
					String appDataType = "";
					if (map.containsKey("appDataType")
							&& map.get("appDataType") != null) {
						appDataType = map.get("appDataType").toString();
					}
					if (appCode.equals("sys.orgChange")
							&& appDataType.equals("enableUsers")) {
						// 启用用户的机构变更消息，按字段单独组装
						appMsg = new AppMsg();
						// sendtime must match "yyyy-MM-dd HH:mm:ss" or parse throws and the outer
						// catch logs it.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						appMsg.setId(Integer.parseInt(map.get("id").toString()));
						appMsg.setType(map.get("type").toString());
						appMsg.setMessage("");
						appMsg.setSendtime(format.parse(map.get("sendtime")
								.toString()));
						appMsg.setAppCode(appCode);
						appMsg.setAppDataType(appDataType);
					} else {
						AppMsgCustom appMsgCustom = gson.fromJson(content,
								AppMsgCustom.class);
						appMsg = new AppMsg();
						appMsg.setReceiversId(appMsgCustom.getReceiversId());
						appMsg.setSendtime(appMsgCustom.getSendtime());
						if (appMsgCustom.getContent().get("content") != null) {
							appMsg.setContent(appMsgCustom.getContent()
									.get("content").toString());
						}
						appMsg.setMessage(appMsgCustom.getMessage());
						appMsg.setAppDataType(appMsgCustom.getAppDataType());
						appMsg.setAppCode(appMsgCustom.getAppCode());
						appMsg.setAppDataId(appMsgCustom.getAppDataId());
						appMsg.setId(appMsgCustom.getId());
						appMsg.setSenderId(appMsgCustom.getSenderId());
						appMsg.setType(appMsgCustom.getType());
						appMsg.setLastReadId(appMsgCustom.getLastReadId());
						appMsg.setPcOnline(appMsgCustom.getPcOnline());
					}
				}

				try {
					// 应用消息不存在，对于重复的消息处理丢掉
					if (MessageHelper.loadMsgByServerId(appMsg.getId(),
							this.app.getApplicationContext()) != null) {
						return;
					}
					// The chain below dispatches on appCode and appDataType. Some branches rename
					// the code so grouping treats them as their own kind, some sync data, and some
					// blank the message so that no Msg row is created below.
					if (appMsg.getAppCode().equals("sys.cmd.location")) {// 位置上报消息不处理
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals(
									"workcircle/praise")) {// 笔记点赞消息
						appMsg.setAppCode("sys_workcircle_praise");
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals(
									"workcircle/discuss")) {// 笔记评论消息
						appMsg.setAppCode("sys_workcircle_discuss");
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals(
									"user/applyAddFriend")) {// 申请添加好友
						appMsg.setAppCode("sys_friend");
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType()
									.equals("role/applyJoin")) {// 申请加入部门
						appMsg.setAppCode("sys_applyRole");
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType()
									.equals("role/agreeJoin")) {// 同意加入部门
						final AppMsg finalAppMsg = appMsg;
						// Joining a department triggers an org sync on a worker thread, then a
						// notice whose role id is the first comma-separated part of the content;
						// for example, "12,34" gives role 12.
						new Thread(new Runnable() {
							@Override
							public void run() {
								ServerHelper.syncOrgInfo(app,
										TaskmsgActivity.this, true);// 更新机构数据
								BroadcastHelper.getInstance().sendNativeBroadcast(
										TaskmsgActivity.this,
										"com.priberel.teacher.orgStructChange", "");
								// 通知同意的人员信息
								String[] content_role_id = finalAppMsg.getContent()
										.split(",");
								MessageHelper.insertNoticeMessage(app,
										finalAppMsg.getSendtime(),
										finalAppMsg.getMessage(), "role",
										Integer.parseInt(content_role_id[0]), null, 
										finalAppMsg.getSenderId());
							}
						}).start();
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals(
									"user/agreeAddFriend")) {// 同意添加个人好友
						final AppMsg finalAppMsg = appMsg;
						new Thread(new Runnable() {
							@Override
							public void run() {
								ServerHelper.syncOrgInfo(app,
										TaskmsgActivity.this, true);// 更新机构数据
								BroadcastHelper.getInstance().sendNativeBroadcast(
										TaskmsgActivity.this,
										"com.priberel.teacher.orgStructChange", "");
								MessageHelper.insertNoticeMessage(app,
										finalAppMsg.getSendtime(),
										finalAppMsg.getMessage(), null,0, null,
										finalAppMsg.getSenderId());
							}
						}).start();
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals("revokeChatMsg")) {// 撤回消息
						try {
							MsgDao dao = DBHelper.getSession(
									this.app.getApplicationContext(), false)
									.getMsgDao();
							// The revoked chat message is found by server id. It is turned into a
							// notice carrying the server's text and marked unviewed, and the
							// message is blanked so the insert below is skipped.
							Msg msg = (Msg) dao.queryBuilder().where(
									MsgDao.Properties.Server_id.eq(appMsg
											.getAppDataId())).unique();
							if (msg != null) {

								msg.setContent_type("notice");
								msg.setContent(appMsg.getMessage());
								msg.setView_status(0);
								dao.update(msg);
								appMsg.setMessage("");// 阻止消息保存，不需要再不重复保存
								MessageHelper.saveMsgGroup(
										"im_msg",
										msg.getApp_code(), msg.getGroup_type(),
										msg.getGroup_id(), msg.getGroup_name(),
										msg.getSender_id(), this.app);
								BroadcastHelper.getInstance()
										.sendNativeBroadcast(this,
												"com.priberel.teacher.chatMsgView",
												gson.toJson(msg));
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals("workcircle")) {
						appMsg.setMessage("");
					} else if (appMsg.getAppCode().equals("sys.orgChange")) {// 机构变更
						String type = appMsg.getAppDataType();
						// Org change messages are never stored. The structure update receives the
						// "content" map, except for enableUsers, which uses the whole message map,
						// and the contacts tab is then told to refresh.
						appMsg.setMessage("");// 阻止保存
						HashMap<String, Object> map = gson.fromJson(content,
								app.mapTypeToken);
						if (!type.equals("enableUsers")) {
							HashMap<String, Object> params = (HashMap<String, Object>) map
									.get("content");
							Utility.DebugMsg(gson.toJson(params));
							ServerHelper.updateOrgStruct(type, params, this);
						} else {
							Utility.DebugMsg("启用message：" + content);
							ServerHelper.updateOrgStruct(type, map, this);
						}
						BroadcastHelper.getInstance().sendNativeBroadcast(this,
								"com.priberel.teacher.orgStructChange", "");
					} else if (appMsg.getAppCode().equals("sys.ReadRet")  // 消息阅读事件
							&& (appMsg.getAppDataType().equals("chatMsg") ||
									appMsg.getAppDataType().equals("fileMsg"))) {
						// Read receipts for chat and file messages: nothing is done if a receipt
						// for appDataId from this reader already exists. Otherwise every id in the
						// comma-separated msgId list that lacks a receipt gets a new Msg_read row;
						// for example, "101,102" can add two rows.
						Msg_readDao msgReadDao = DBHelper.getSession(
								this.app.getApplicationContext(), true)
								.getMsg_readDao();
						Msg_read mread = (Msg_read) msgReadDao
								.queryBuilder()
								.where(Msg_readDao.Properties.Msg_id
										.eq(appMsg.getAppDataId()),
										Msg_readDao.Properties.Receiver_id
												.eq(appMsg.getSenderId()))
								.unique();
						if (mread != null) {// 阅读记录已经存在时，不处理
							return;
						}
						AppMsgCustom v = gson.fromJson(content,
								AppMsgCustom.class);
						String msgIds = v.getContent().get("msgId").toString();
						String[] arrayMsgIds = msgIds.split(",");

						for (String msgIdTxt : arrayMsgIds) {
							mread = (Msg_read) msgReadDao.queryBuilder()
									.where(Msg_readDao.Properties.Msg_id.eq(Integer.valueOf(msgIdTxt)),
											Msg_readDao.Properties.Receiver_id
													.eq(appMsg.getSenderId()))
									.unique();
							if (mread == null) {
								mread = new Msg_read();
								mread.setId(Utility.GetGUID());
								mread.setMsg_id(Integer.valueOf(msgIdTxt));// 消息的id
								mread.setOrg_id(app.getCurrentUser(false).getOrg_id());
								mread.setUser_id(app.getCurrentUser(false).getUser_id());
								mread.setReceiver_id(appMsg.getSenderId()); // 已阅读消息的用户id
								mread.setType(appMsg.getAppDataType()); // 消息类型
								mread.setRead_time(appMsg.getSendtime());
								mread.setContent_type("");
								mread.setStatus(1);
								msgReadDao.insert(mread);
							}
						}
						BroadcastHelper.getInstance().sendNativeBroadcast(
								this.app, "com.priberel.teacher.chatMsgView", "");
					} else if (appMsg.getAppCode().equals("sys.ReadRet")
							&& appMsg.getAppDataType().equals("appMsg")) {// 应用消息阅读回执
						// A read receipt for an app message marks the first unread Msg with that
						// record id as viewed. Unknown app codes trigger an app sync first. The
						// conversation group and unread counts are then refreshed through two
						// broadcasts.
						try {
							AppMsgCustom appMsgCustom = gson.fromJson(content,
									AppMsgCustom.class);
							String appCode = appMsgCustom.getContent()
									.get("appCode").toString();
							String appDataType = null;
							if (appMsgCustom.getContent().containsKey(
									"appDataType")) {
								appDataType = appMsgCustom.getContent()
										.get("appDataType").toString();
							}
							int appDataId = Integer.parseInt(appMsgCustom
									.getContent().get("appDataId").toString());
							MsgDao dao = DBHelper.getSession(
									this.app.getApplicationContext(), false)
									.getMsgDao();
							Msg msg = (Msg) dao
									.queryBuilder()
									.where(MsgDao.Properties.Record_id
											.eq(appDataId),
											MsgDao.Properties.View_status
													.eq(0))
									.limit(1).unique();
							if (msg != null) {// 消息存在，未读消息时才操作
								msg.setView_status(1);
								dao.update(msg);
								if (!app.appMap.containsKey(appCode)) {
									app.syncApps();
								}
								// This local App named app shadows the activity's app field for
								// the rest of the block, so app.getApp_code() reads the App entry
								// while this.app still means the application.
								App app = this.app.appMap.get(appCode);
								MessageHelper.saveMsgGroup("app_msg",
										app.getApp_code(), true,
										appDataId, appDataType, null,
										null, msg.getGroup_name(), null, this.app);
								BroadcastHelper.getInstance()
										.sendNativeBroadcast(
												this.app,
												"com.priberel.teacher.chatMsgView",
												"");
								BroadcastHelper.getInstance()
										.sendNativeBroadcast(
												this.app,
												"com.priberel.teacher.appUnreadCountChange",
												app.getApp_code());
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}

					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals("addApp")) {// 添加应用
						// The App entry is built from the "content" map. The icon comes from
						// icon_code (a thumbnail download URL carrying the session id), otherwise
						// from icon_path prefixed with the server URL, otherwise from the default
						// drawable URI.
						HashMap<String, Object> mpa = gson.fromJson(content,
								app.mapTypeToken);
						HashMap<String, Object> mp = (HashMap<String, Object>) mpa
								.get("content");
						App app = new App();
						int app_id = Integer.parseInt(mp.get("app_id")
								.toString());
						app.setApp_id(app_id);
						app.setApp_code(mp.get("app_code").toString());
						app.setApp_name(mp.get("app_name").toString());
						app.setDeploy(mp.get("deploy").toString());
						if (mp.containsKey("get_badge_service")
								&& mp.get("get_badge_service") != null) {
							app.setGet_badge_service(mp.get("get_badge_service")
									.toString());
						}

						String icon_path = "drawable://2131165282";
						if (mp.containsKey("icon_code")
								&& mp.get("icon_code") != null) {
							icon_path = this.app
									.getServerUrl()
									+ "TaskMsgDownload?thumbnail=true&fileCode="
									+ mp.get("icon_code")
									+ "&sessionId="
									+ this.app.getSessionId();
						} else if (mp.containsKey("icon_path")
								&& mp.get("icon_path") != null) {
							icon_path = mp.get("icon_path").toString();
							if (icon_path.startsWith("/"))
								icon_path = icon_path.substring(1);
							icon_path = this.app.getServerUrl() + icon_path;
						}
						app.setIcon_path(icon_path);
						String url_phone = null;
						if (mp.containsKey("url_phone")
								&& mp.get("url_phone") != null) {
							url_phone = mp.get("url_phone").toString();
							if (url_phone.startsWith("/")) {
								url_phone = url_phone.substring(1);
							}
						}
						app.setUrl(url_phone);
						// A msg_group that is missing, null or "0" turns message grouping off; any
						// other value leaves the App's default unchanged.
						if (mp.containsKey("msg_group")
								&& mp.get("msg_group") != null
								&& !mp.get("msg_group").toString().equals("0")) {

						} else {
							app.setMsgGroup(false);
						}

						boolean isHas = false;
						for (App appData : this.app.appDatas) {
							if (appData.getApp_id() == app_id) {
								isHas = true;
								break;
							}
						}
						// The app is appended only if no cached entry has the same app_id. The
						// full list is then saved under "app_" plus the user id, and an addApp
						// appChange broadcast tells the more tab.
						if (!isHas) {
							Gson gsonutil = Utility.CreateGson();
							FileCacheHelper fileHelper = new FileCacheHelper(
									this);
							this.app.appDatas.add(app);
							fileHelper.save("app_"
									+ this.app.getCurrentUser(false)
											.getUser_id(),
									gsonutil.toJson(this.app.appDatas));
							BroadcastHelper.getInstance().sendNativeBroadcast(
									this,
									"com.priberel.teacher.appChange",
									new String[] { "type", "content" },
									new String[] { "addApp", gson.toJson(app) });
						}
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals("deleteApp")) {// 删除应用
						Gson gsonutil = Utility.CreateGson();
						FileCacheHelper fileHelper = new FileCacheHelper(this);
						// Each cached app whose id matches appDataId is removed, the list is saved
						// again and a deleteApp broadcast carries the removed id as a string.
						for (App appData : this.app.appDatas) {
							if (appData.getApp_id() == appMsg.getAppDataId()) {
								this.app.appDatas.remove(appData);
								fileHelper.save("app_"
										+ this.app.getCurrentUser(false)
												.getUser_id(),
										gsonutil.toJson(this.app.appDatas));
								BroadcastHelper
										.getInstance()
										.sendNativeBroadcast(
												this,
												"com.priberel.teacher.appChange",
												new String[] { "type",
														"content" },
												new String[] { "deleteApp",
														appData.getApp_id()
																+ "" });
							}
						}
					} else if (appMsg.getAppCode().equals("sys")
							&& appMsg.getAppDataType().equals("updateApp")) {// 更新应用
						HashMap<String, Object> mpa = gson.fromJson(content,
								app.mapTypeToken);
						HashMap<String, Object> mp = (HashMap<String, Object>) mpa
								.get("content");
						Gson gsonutil = Utility.CreateGson();
						FileCacheHelper fileHelper = new FileCacheHelper(this);
						// The matching cached app is rewritten with the same icon, URL and
						// msg_group rules as addApp, then saved and broadcast as updateApp.
						for (int i = 0; i < this.app.appDatas.size(); i++) {
							App appData = this.app.appDatas.get(i);
							if (appData.getApp_id() == appMsg.getAppDataId()) {
								appData.setApp_code(mp.get("app_code")
										.toString());
								appData.setApp_name(mp.get("app_name")
										.toString());
								appData.setDeploy(mp.get("deploy").toString());
								if (mp.containsKey("get_badge_service")
										&& mp.get("get_badge_service") != null) {
									appData.setGet_badge_service(mp.get(
											"get_badge_service").toString());
								}

								String icon_path = "drawable://2131165282";
								if (mp.containsKey("icon_code")
										&& mp.get("icon_code") != null) {
									icon_path = this.app.getServerUrl()
											+ "TaskMsgDownload?thumbnail=true&fileCode="
											+ mp.get("icon_code")
											+ "&sessionId="
											+ this.app.getSessionId();
								} else if (mp.containsKey("icon_path")
										&& mp.get("icon_path") != null) {
									icon_path = mp.get("icon_path").toString();
									if (icon_path.startsWith("/"))
										icon_path = icon_path.substring(1);
									icon_path = this.app.getServerUrl()
											+ icon_path;
								}
								appData.setIcon_path(icon_path);
								String url_phone = null;
								if (mp.containsKey("url_phone")
										&& mp.get("url_phone") != null) {
									url_phone = mp.get("url_phone").toString();
									if (url_phone.startsWith("/")) {
										url_phone = url_phone.substring(1);
									}
								}
								appData.setUrl(url_phone);
								if (mp.containsKey("msg_group")
										&& mp.get("msg_group") != null
										&& !mp.get("msg_group").toString().equals("0")) {

								} else {
									appData.setMsgGroup(false);
								}
								this.app.appDatas.set(i, appData);
								fileHelper.save("app_"
										+ this.app.getCurrentUser(false)
												.getUser_id(),
										gsonutil.toJson(this.app.appDatas));
								BroadcastHelper.getInstance().sendNativeBroadcast(
										this,
										"com.priberel.teacher.appChange",
										new String[] { "type", "content" },
										new String[] { "updateApp",
												gson.toJson(appData) });
							}
						}
					} else if (!app.appMap
							.containsKey(appMsg.getAppCode())
							&& !appMsg.getAppCode().equals("sys")) {
						new Thread(new Runnable() {// 新添加的应用
									@Override
									public void run() {
										app.syncApps();
									}
								}).start();
					} else if (app.appMap
							.containsKey(appMsg.getAppCode())) {
						// 如果接到新消息，但是应用信息没更新需要立即设置badge
						boolean isContain = false;
						for (App appData : app.appDatas) {
							if (appData.getApp_code().equals(
									appMsg.getAppCode())) {
								isContain = true;
								break;
							}
						}
						if (isContain && moreTabFragment != null) {
							moreTabFragment.refreshBadge();
						}
					}
					// A blank message, whether from the server or blanked above, skips storing
					// unless the app code is taskmsg; the group handler still runs before
					// returning.
					if (TextUtils.isEmpty(appMsg.getMessage())
							&& !appMsg.getAppCode().equals("taskmsg")) {
						AppHelper.processGroupMsg(appMsg, this.app);
						return;
					}

					MsgDao dao = DBHelper.getSession(
							this.app.getApplicationContext(), true).getMsgDao();
					Msg msg = new Msg();
					msg.setContent(appMsg.getMessage());
					msg.setContent_type("text");
					msg.setCreate_time(new Date());
					msg.setDirectiond("in");
					msg.setId(Utility.GetGUID());
					msg.setMsg_time(appMsg.getSendtime());
					msg.setOrg_id(this.app.getCurrentUser(false).getOrg_id());
					msg.setReceiver_id(this.app.getCurrentUser(false)
							.getUser_id());
					msg.setServer_id(appMsg.getId());
					msg.setSender_id(appMsg.getSenderId());
					msg.setType("app_msg");
					msg.setUser_id(this.app.getCurrentUser(false).getUser_id());
					msg.setTransfer_status(2);
					msg.setView_status(0);// 应用消息未读
					// The read and PC-online rules are the same ones applied to chat messages.
					if (appMsg.getLastReadId() >= appMsg.getId()) {
						msg.setView_status(1);// 已经阅读消息
						msg.setPlay_status(2);
					}

					// app在电脑在线时，收到别人的手机消息时无需提示
					if (Boolean.parseBoolean(appMsg.getPcOnline())) {
						if (!MessageHelper.isNotifyPcOnline(app)
								&& msg.getDirectiond().equals("in")) {
							msg.setView_status(0);
						} else {
							msg.setView_status(1);
						}
					}

					msg.setApp_code(appMsg.getAppCode());
					msg.setRecord_id(appMsg.getAppDataId());
					msg.setApp_data_type(appMsg.getAppDataType());
					// 只有工作动态消息，点击跳到具体的某一条消息
					if (msg.getApp_code().equals("taskmsg")) {
						try {
							if (appMsg.getAppDataType().equals("send")
									|| appMsg.getAppDataType().equals("reply")
									|| appMsg.getAppDataType()
											.equals("confirm")
									|| appMsg.getAppDataType().equals("remind")
									|| appMsg.getAppDataType().equals("pause")
									|| appMsg.getAppDataType().equals("cancel")
									|| appMsg.getAppDataType()
											.equals("restore")) {
								HashMap<String, Object> mpa = gson.fromJson(
										content, app.mapTypeToken);
								HashMap<String, Object> mp = (HashMap<String, Object>) mpa
										.get("content");
								String content_hint = "[" + mpa.get("senderName").toString() + "]";
								if (mp.get("content") != null) {
									msg.setContent(content_hint+mp.get("content")
											.toString());
								} else if (TextUtils.isEmpty(msg.getContent())) {
									msg.setContent(content_hint+mp.get("title")
											.toString());
								}
								msg.setGroup_name(mp.get("title").toString());
								if (mp.containsKey("templateId")
										&& mp.get("templateId") != null) {// 是否是模板任务
									int templateId = Integer.parseInt(mp.get(
											"templateId").toString());
									msg.setTemplateId(templateId);
								}
							} else if (appMsg.getAppDataType().equals("delete")) {
								// A delete arrives already viewed. Its message group is removed
								// 250 ms later on the main thread and a groupDelete broadcast lets
								// the message tab drop it.
								msg.setView_status(1);
								msg.setGroup_name(appMsg.getContent());// 任务标题
								// 此时需要删除消息组
								final String appCode = msg.getApp_code();
								final Integer recordId = msg.getRecord_id();
								final Integer senderId = msg.getSender_id();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Msg_group group = MessageHelper.loadMsgGroup("app_msg",
												appCode, false, recordId, null, null, senderId, app
												.getCurrentUser(false).getUser_id(), app);
										try {
											DBHelper.getSession(TaskmsgActivity.this, true).getMsg_groupDao().delete(group);
											BroadcastHelper.getInstance().sendNativeBroadcast(
													TaskmsgActivity.this.app, "com.priberel.teacher.groupDelete", "");
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}, 250);
							} else {
								msg.setGroup_name(appMsg.getContent());// 任务标题
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					msg.setPlay_status(0);
					dao.insert(msg);

					// 需要单独处理消息组的消息
					if ((msg.getApp_code().equals("sys")
							&& (msg.getApp_data_type().equals("send")
									|| msg.getApp_data_type().equals("reply")
									|| msg.getApp_data_type().equals("remind")
									|| msg.getApp_data_type().equals("confirm")
									|| msg.getApp_data_type().equals(
											"user/agreeAddFriend")
									|| msg.getApp_data_type().equals("pause")
									|| msg.getApp_data_type().equals("cancel")
									|| msg.getApp_data_type()
											.equals("restore")
									|| msg.getApp_data_type().equals(
											"role/agreeJoin")
									|| msg.getApp_data_type().equals(
											"revokeChatMsg")))
							|| (msg.getApp_data_type() != null && (msg
									.getApp_data_type().equals(
											"workcircle/praise") || msg
									.getApp_data_type().equals(
											"workcircle/discuss")))) {
					} else if (msg.getApp_code().equals("taskmsg")) {
						// 需要单独处理消息组的消息
						MessageHelper.saveMsgGroup("app_msg",
								msg.getApp_code(), false, msg.getRecord_id(),
								null, null, msg.getGroup_name(),
								msg.getSender_id(), this.app);
					} else {
						MessageHelper.saveMsgGroup("app_msg",
								msg.getApp_code(), true, msg.getRecord_id(),
								msg.getApp_data_type(), null, null,
								appMsg.getContent(), null, this.app);
					}

					BroadcastHelper.getInstance().sendNativeBroadcast(this.app,
							"com.priberel.teacher.appMsg", gson.toJson(msg));
					AppHelper.processGroupMsg(appMsg, this.app);

				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			} else if (messageType.equals("fileMsg")) {
				// 消息的类型为文件消息
				FileMsg fileMsg = gson.fromJson(content, FileMsg.class);
				// File path: skip duplicates, choose a unique local path under the user's cache
				// folder, store the Msg, then download on a worker thread.
				if (MessageHelper.loadMsgByServerId(fileMsg.getId(),
						this.app.getApplicationContext()) != null) {
					return;
				}
				String cacheDir = this.app.getCurrentUser(false).getCacheDir();
				String path = cacheDir + fileMsg.getFileType() + "/";
				// 文件名称，如果是png|jpg 则转timg 格式存储
				fileName = fileMsg.getFileName() == null ? null
						: new File(fileMsg.getFileName()).getName();
				if (fileMsg.getFileType() != null
						&& fileMsg.getFileType().equals("image")) {
					if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
						fileName = FileHelper.getFileNameNoEx(fileName)
								+ ".timg";
					}
				}

				imgFilePath = path + fileName;
				File localFile = new File(imgFilePath);
				// While the chosen path exists, the name without its extension gets "_1." plus the
				// extension of the sender's original file name, and the check repeats until a free
				// path is found.
				while (localFile.exists()) {
					fileName = FileHelper.getFileNameNoEx(fileName) + "_1."
							+ FileHelper.getExtensionName(fileMsg.getFileName());
					imgFilePath = path + fileName;
					localFile = new File(imgFilePath);
				}
				// The message is dropped unless the final path resolves inside the user's cache
				// folder.
				if (!isInsideDir(cacheDir, localFile)) {
					return;
				}

				MsgDao dao = DBHelper.getSession(
						this.app.getApplicationContext(), true).getMsgDao();
				Msg msg = new Msg();

				msg.setContent(fileMsg.getFileName());
				msg.setContent_type(fileMsg.getFileType());
				msg.setFile_size(fileMsg.getFileSize());
				msg.setFile_transferred_size(0l);
				msg.setFile_path(imgFilePath);
				msg.setSeconds(fileMsg.getSeconds());
				msg.setWidth(fileMsg.getWidth());
				msg.setHeight(fileMsg.getHeight());
				msg.setThumbnail(fileMsg.getThumbnail());
				msg.setTransfer_status(MessageHelper.Transfer_status_no);
				msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_no);
				msg.setRetry_times(0);
				msg.setCreate_time(new Date());
				// For images the thumbnail and the full file share one path, so whichever download
				// happens fills the same file.
				if (fileMsg.getFileType().equals("image")) {
					msg.setThumbnail_path(imgFilePath);
				}
				Integer otherId = fileMsg.getSenderId();
				if (fileMsg.getSenderId() == this.app.getCurrentUser(false)
						.getUser_id().intValue()) {
					msg.setDirectiond("out");
					msg.setView_status(1);
					msg.setPlay_status(1);

					msg.setReceivers_count(fileMsg.getReceiversCount());
					// A file of type "file" sent by this user from another device is marked as
					// already transferred, with no download state pending.
					if (fileMsg.getFileType().equals("file")) {// 文件消息已经被发送
						msg.setTransfer_status(MessageHelper.Transfer_status_success);
						msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
					}

					if (TextUtils.isEmpty(fileMsg.getGroupType())) {// 单人消息
						msg.setReceiver_id(fileMsg.getReceiverId());
						otherId = msg.getReceiver_id();
					}
				} else {
					msg.setDirectiond("in");
					msg.setView_status(0);
					msg.setPlay_status(0);
					msg.setReceiver_id(this.app.getCurrentUser(false)
							.getUser_id());
				}
				// 消息设为已经阅读，处理从其他设备阅读的内容
				if (fileMsg.getLastReadId() >= fileMsg.getId()) {// 被阅读过的消息
					msg.setView_status(1);
					msg.setPlay_status(2);
				}

				// app在电脑在线时，收到别人的手机消息时无需提示
				if (Boolean.parseBoolean(fileMsg.getPcOnline())) {
					if (!MessageHelper.isNotifyPcOnline(app)
							&& msg.getDirectiond().equals("in")) {
						// 自己选择设置不提示
						msg.setView_status(0);
					} else {
						msg.setView_status(1);
					}
				}
				msg.setId(Utility.GetGUID());
				msg.setMsg_time(fileMsg.getSendtime());
				msg.setOrg_id(this.app.getCurrentUser(false).getOrg_id());
				msg.setServer_id(fileMsg.getId());
				msg.setSender_id(fileMsg.getSenderId());
				msg.setSender_name(fileMsg.getSenderName());
				msg.setSender_sex(fileMsg.getSenderSex());
				msg.setSender_head_id(fileMsg.getSenderHeadId());
				msg.setType("im_file");
				msg.setUser_id(this.app.getCurrentUser(false).getUser_id());
				msg.setGroup_type(fileMsg.getGroupType());
				msg.setGroup_id(fileMsg.getGroupId());

				dao.insert(msg);
				String group_name = "";
				if (TextUtils.isEmpty(fileMsg.getGroupType())) {
					group_name = fileMsg.getSenderName();
				} else {
					group_name = fileMsg.getGroupName();
				}
				MessageHelper.saveMsgGroup("im_file",
						msg.getApp_code(), msg.getGroup_type(),
						msg.getGroup_id(), group_name, otherId, this.app);
				BroadcastHelper.getInstance().sendNativeBroadcast(this.app,
						"com.priberel.teacher.chatMsg", gson.toJson(msg));
				final Msg cMsg = msg;
				final String finalSavePath = imgFilePath;

				// The download starts 300 ms after the insert and broadcast. Voice, video and full
				// images go to the save path with flag 0. An image flagged as a thumbnail
				// downloads only the thumbnail, with flag 1.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 下载文件
						if (fileMsg.getFileType().equals("voice")) {
							// 语音
							IMHelper.receiveFile(app, fileMsg.getId(),
									finalSavePath, 0);
						} else if (fileMsg.getFileType().equals("image")) {
							// 图片
							if (fileMsg.getThumbnail() == 1) {
								// 缩略图，下载缩略图
								IMHelper.receiveFile(app, fileMsg.getId(),
										cMsg.getThumbnail_path(), 1);
							} else {
								// 下载图片
								IMHelper.receiveFile(app, fileMsg.getId(),
										finalSavePath, 0);
							}
						} else if (fileMsg.getFileType().equals("video")) {
							// 小视频
							IMHelper.receiveFile(app, fileMsg.getId(),
									finalSavePath, 0);
						} else {
							if (fileMsg.getSenderId() == app
									.getCurrentUser(false).getUser_id().intValue()) {
								// 是自己发的文件，如果是文件消息，说明文件在上一步已经发出，无需下载
								if (fileMsg.getFileType().equals("file")) {
								}
							}
						}
					}
				}).start();
			}

		} catch (Exception ex) {
			Utility.DebugError(ex);
		} finally {
			// The msgReceive broadcast with the push id is sent from finally, so it goes out after
			// success, a duplicate skip, a filtered call or an exception.
			BroadcastHelper.getInstance().sendNativeBroadcast(this.app,
					"com.priberel.teacher.push.msgReceive",
					new String[] { "msgId" }, new String[] { messageId });
		}
	}

	/**
	 * Both paths are made canonical, so "..", "." and links are resolved before comparing. A
	 * separator is appended to the base so that a sibling such as "/data/cx/f" does not count as
	 * inside "/data/c". A null base becomes the empty path, which resolves to the working
	 * directory.
	 */
	private static boolean isInsideDir(String baseDir, File file)
			throws IOException {
		String base = new File(baseDir == null ? "" : baseDir)
				.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base
				: base + File.separator);
	}

	/**
	 * 初始化主界面
	 */
	private void initMain() {
		// Building only while the list is empty keeps a second call from adding the tabs twice.
		if (this.fragments.size() == 0) {
			teachTabFragment = TeachTabFragment.newInstance(this);
			courseTabFragment = CourseTabFragment.newInstance(this);
			commonTabFragment = CommonTabFragment.newInstance(this);
			exerciseTabFragment = ExerciseTabFragment.newInstance(this);
			myTabFragment = MyTabFragment.newInstance(this);
			messageTabFragment = MessageTabFragment.newInstance(this);
			renxinTabFragment = RenxinNewTabFragment.newInstance(this);
			contactsTabFragment = ContactsNewTabFragment.newInstance(this);
			moreTabFragment = MoreTabFragment.newInstance(this);

			if (!teachTabFragment.isAdded()) {
				fragments.add(teachTabFragment);
			}
			if (!courseTabFragment.isAdded()) {
				fragments.add(courseTabFragment);
			}
			if (!commonTabFragment.isAdded()) {
				fragments.add(commonTabFragment);
			}
			if (!exerciseTabFragment.isAdded()) {
				fragments.add(exerciseTabFragment);
			}
			if (!myTabFragment.isAdded()) {
				fragments.add(myTabFragment);
			}
			if (!messageTabFragment.isAdded()) {
				fragments.add(messageTabFragment);
			}
			if (!renxinTabFragment.isAdded()) {
				fragments.add(renxinTabFragment);
			}
			if (!contactsTabFragment.isAdded()) {
				fragments.add(contactsTabFragment);
			}
			if (!moreTabFragment.isAdded()) {
				fragments.add(moreTabFragment);
			}

			this.radioGroupTab = (RadioGroup) findViewById(R.id.rg_tab);
			rb_teach = (RadioButton) findViewById(R.id.main_tab_teach);
			rb_course = (RadioButton) findViewById(R.id.main_tab_course);
			rb_common = (RadioButton) findViewById(R.id.main_tab_common);
			rb_exercise = (RadioButton) findViewById(R.id.main_tab_exercise);
			rb_my = (RadioButton) findViewById(R.id.main_tab_my);
			rb_more = (RadioButton) findViewById(R.id.main_tab_more);
			bt = findViewById(R.id.bt);
			bt1 = findViewById(R.id.bt1);
			bt2 = findViewById(R.id.bt2);
			bt3 = findViewById(R.id.bt3);
			bt4 = findViewById(R.id.bt4);
			bt5 = findViewById(R.id.bt5);
			// Unread badges sit on the placeholder views bt2, bt3 and bt5 rather than on the radio
			// buttons.
			badgeMsg = new BadgeView(this, bt2);
			badgeRenxin = new BadgeView(this, bt3);
			badgeMore = new BadgeView(this, bt5);

			RadioButton[] radioButtons = new RadioButton[] { rb_teach, rb_course,
					rb_common, rb_exercise, rb_my, rb_more,
					(RadioButton) findViewById(R.id.main_tab_message),
					(RadioButton) findViewById(R.id.main_tab_renxin),
					(RadioButton) findViewById(R.id.main_tab_contacts) };

			// Each tab button's top drawable is scaled to four sevenths of its minimum size; for
			// example, a 70×70 icon is drawn at 40×40. Every button listed must have a top
			// drawable.
			for (RadioButton rb : radioButtons) {
				Drawable[] drawables = rb.getCompoundDrawables();
				Rect r = new Rect(0, 0, drawables[1].getMinimumWidth() * 4 / 7,
						drawables[1].getMinimumHeight() * 4 / 7);
				drawables[1].setBounds(r);
				rb.setCompoundDrawables(null, drawables[1], null, null);
			}

			tabAdapter = new FragmentTabAdapter(this, fragments, R.id.content,
					radioGroupTab);
			tabAdapter
					.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
						@Override
						public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
								int checkedId, int index) {
							// Every tab switch calls onSelect on the newly current fragment so it
							// can refresh its toolbar and title.
							BaseTabFragment baseTabFragment = tabAdapter
									.getCurrentFragment();
							baseTabFragment.onSelect();
						}
					});
			((RadioButton) radioGroupTab.getChildAt(0)).setChecked(true);
			// Two seconds after start, tabs 4 down to 1 have their views preloaded. The message
			// tab is then preloaded too if it is not yet added, so it can set the other tabs'
			// badges.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int i = 4; i > 0; i--) {
						tabAdapter.onPreloadView(i);
					}
					if (!messageTabFragment.isAdded()) {// 消息页签设置各页签的角标
						tabAdapter.onPreloadView(fragments.indexOf(messageTabFragment));
					}
				}
			}, 2000);
		}
	}

	/**
	 * The left pane fragment is placed with commitAllowingStateLoss, so the commit does not throw
	 * if the activity's state has already been saved.
	 */
	private void initSlide() {
		leftTabFragment = LeftTabFragment.newInstance(this);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.slidingpane_menu, leftTabFragment);
		transaction.commitAllowingStateLoss();

		maxMargin = displayMetrics.heightPixels / 10;

		slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
                sliding=true;
			}

			@Override
			public void onPanelOpened(View panel) {
                sliding=false;
			}

			@Override
			public void onPanelClosed(View panel) {
                // Closing the pane also sends a back action to the left fragment so it can reset
                // its own view.
                sliding=false;
				leftTabFragment.onBackKey();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			processExtraData(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processExtraData(Intent intent) throws Exception {
		// Only intents with a true fromNotify extra are acted on. The notification is cancelled by
		// tag and id, then the tag prefix chooses between opening a chat and routing an app
		// message. A missing notifyTag throws, and the callers catch it.
		if (intent.hasExtra("fromNotify")) {
			if (intent.getBooleanExtra("fromNotify", false)) {// 有新的消息到达
				String tag = intent.getStringExtra("notifyTag");
				// 每次点击消息后，取消通知
				int notifyId = intent.getIntExtra("notifyId", 0);
				MessageHelper.cancelNotification(TaskmsgActivity.this, tag,
						notifyId);
				String args = intent.getStringExtra("args");
				Utility.DebugMsg("fromNotify:" + args);
				if (tag.startsWith(MessageHelper.NotificationTag_Chat_GROUPBASE)) {
					Gson gson = Utility.CreateGson();
					ChatMsg msg = gson.fromJson(args, ChatMsg.class);
					ApplicationHelper.openChat(this,
							msg.getSenderId() + "", msg.getGroupType(), msg.getGroupId() + "",
							msg.getGroupName(), null, null);
				} else if (tag
						.startsWith(MessageHelper.NotificationTag_APPBASE)) {
					Gson gson = Utility.CreateGson();
					AppMsg msg = null;
					try {
						msg = gson.fromJson(args, AppMsg.class);
					} catch (Exception ex) {
						AppMsgCustom appMsgCustom = gson.fromJson(args,
								AppMsgCustom.class);
						msg = new AppMsg();
						msg.setReceiversId(appMsgCustom.getReceiversId());
						msg.setSendtime(appMsgCustom.getSendtime());
						if (appMsgCustom.getContent().get("content") != null) {
							msg.setContent(appMsgCustom.getContent()
									.get("content").toString());
						}
						msg.setMessage(appMsgCustom.getMessage());
						msg.setAppDataType(appMsgCustom.getAppDataType());
						msg.setAppCode(appMsgCustom.getAppCode());
						msg.setAppDataId(appMsgCustom.getAppDataId());
						msg.setId(appMsgCustom.getId());
						msg.setSenderId(appMsgCustom.getSenderId());
						msg.setType(appMsgCustom.getType());
					}
					// App messages route by code: task and notice open their list screens,
					// netdisk.share opens the sender's shares, taskmsg opens task detail, and any
					// other known app opens its web page.
					if (msg.getAppCode().equals("task")) {
						CommonUtils.launchActivity(TaskmsgActivity.this,
								TaskListActivity.class);
					} else if (msg.getAppCode().equals("notice")) {
						CommonUtils.launchActivity(TaskmsgActivity.this,
								NoticeListActivity.class);
					} else if (msg.getAppCode().equals("netdisk.share")) {
						Intent it = new Intent(this, MyShareActivity.class);
						String title = UserHelper.getUserNameById(
								msg.getSenderId(), this, "") + "的共享";
						it.putExtra("type", title);
						it.putExtra("create_uid", msg.getSenderId());
						it.putExtra("curType", msg.getAppDataType());
						it.putExtra("dataId", msg.getAppDataId());
						startActivity(it);
					} else if (msg.getAppCode().equals("taskmsg")) {
						String standardTitle = "";
						boolean hasTemplate = false;
						boolean isDelete = false;
						String appDataType = msg.getAppDataType();
						if (appDataType.equals("send")
								|| appDataType.equals("reply")
								|| appDataType.equals("confirm")
								|| appDataType.equals("remind")
								|| appDataType.equals("pause")
								|| appDataType.equals("cancel")
								|| appDataType.equals("restore")) {
							HashMap<String, Object> mpa = gson.fromJson(args,
									app.mapTypeToken);
							HashMap<String, Object> mp = (HashMap<String, Object>) mpa
									.get("content");
							standardTitle = mp.get("title").toString();
							// 是否是模板任务
							if (mp.containsKey("templateId")
									&& mp.get("templateId") != null) {
								int templateId = Integer.parseInt(mp.get(
										"templateId").toString());
								// Only a positive templateId opens the template detail screen;
								// zero or no id opens the normal task detail.
								if (templateId > 0) {
									hasTemplate = true;
								}
							}
						} else if (appDataType.equals("delete")) {
							standardTitle = msg.getContent();
							isDelete = true;
						} else {
							standardTitle = msg.getContent();
						}

						Intent it = new Intent();
						if (hasTemplate) {// 设计单
							it = new Intent(this, RenXinTemplateDetailActivity.class);
						} else {// 人心任务
							it = new Intent(this, RenXinDetailActivity.class);
						}
						it.putExtra("msgId", msg.getAppDataId());
						it.putExtra("title", standardTitle);
						it.putExtra("notice", true);
						if (isDelete) {
							it.putExtra("delete", isDelete);
						}
						startActivity(it);
					} else if (this.app.appMap.containsKey(msg.getAppCode())) {
						App item = this.app.appMap.get(msg.getAppCode());
						String url = item.getUrl();
						// Apps without message grouping that have a detail URL use it instead of
						// the main URL.
						if (item.isMsgGroup() == false
								&& !TextUtils.isEmpty(item.getDetailUrl())) {
							url = item.getDetailUrl();
						}
						
						// 传递应用消息Id字段
						if (msg.getAppDataId() != 0) {
							url = url.replace("{appDataId}", msg.getAppDataId()+"");
						}else{
							url = url.replace("{appDataId}", "");
						}
						// 传递应用消息类型字段
						if (!TextUtils.isEmpty(msg.getAppDataType())) {
							url = url.replace("{appDataType}", msg.getAppDataType());
						}else{
							url = url.replace("{appDataType}", "");
						}

						Intent it = new Intent();
						it.setClass(this, BlankActivity.class);
						it.putExtra("fromNotify", true);
						it.putExtra("appCode", msg.getAppCode());
						it.putExtra("appDataId", msg.getAppDataId());
						it.putExtra("appDataType", msg.getAppDataType());
						it.putExtra("url", url);
						it.putExtra("defaultBackText", "返回");
						it.putExtra("defaultTitle",
								item.getApp_name());
						it.putExtra("isRemote", true);
						startActivity(it);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open pane first. Otherwise onBackKey sends the whole task to the
		// background instead of finishing it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingPaneLayout.isOpen()) {
				slidingPaneLayout.closePane();
			} else {
				this.onBackKey();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys are passed to the current tab and always consumed, so the default volume
			// handling does not run for them.
			if (tabAdapter != null && tabAdapter.getCurrentFragment() != null) {
				tabAdapter.getCurrentFragment().onBackKey(keyCode);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the left pane fragment while it is open, otherwise to the current tab.
		Fragment fragment = getCurrentFragment(false);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public Fragment getCurrentFragment(boolean currentTab) {
		// Passing true ignores the pane and always returns the current tab's fragment.
		if (!currentTab && slidingPaneLayout.isOpen()) { // 如果侧滑栏打开
			return leftTabFragment;
		} else {
			return tabAdapter.getCurrentFragment();
		}
	}
	@Override
	public void onBackKey() {// 按返回键退到后台运行
		moveTaskToBack(true);
	}

	/**
	 * 工具栏中按钮被点击
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_user) {
			getSlidingPaneLayout().openPane();
			if (leftTabFragment != null) {
				leftTabFragment.onSelect();
			}
		}
		if (view.getId() == R.id.btn_more) {
			// popMoreMenu exists only after createMoreMenu has received two or more items.
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {

		// The button is first reset to a hidden icon with a click listener that opens the popup;
		// an empty list leaves it that way.
		Button btn_more = (Button) findViewById(R.id.btn_more);
		final Button btnMore = btn_more;
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btn_more.setText("");
		btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btn_more.setVisibility(View.INVISIBLE);
		if (dataList.size() == 0) {
			return;
		}
		if (dataList.size() == 1) {
			HashMap<String, Object> map = (HashMap<String, Object>) dataList.get(0);
			Integer image = (Integer) map.get("img");
			String text = map.get("text").toString();
			// && binds tighter than ||, so a single item shows only as "扫码" on tab 1 or "每日统计" on
			// tab 2. It appears as text when it has no image, otherwise as a right-hand icon, and
			// uses the item's own onClick.
			if (tabAdapter.getCurrentTab() == 1 && text.equals("扫码")
					|| tabAdapter.getCurrentTab() == 2 && text.equals("每日统计")) {
				if (image == null) {
					btn_more.setText(text);
					btn_more.setCompoundDrawables(null,null,null, null);
				} else {
					btn_more.setText("");
					Drawable drawable = getResources().getDrawable(image);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btn_more.setCompoundDrawables(null,null,drawable, null);
				}
				btn_more.setOnClickListener((View.OnClickListener) map.get("onClick"));
				btn_more.setVisibility(View.VISIBLE);
			}
		} else {
			// Two or more items go into a drop-down list. Each map needs "img", "text" and
			// "onClick" entries. A tap runs the item's listener and dismisses the popup only while
			// the activity is not finishing.
			View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView lv = (ListView) contentView.findViewById(R.id.list_moremenu);
			moreMenuList = dataList;
			SimpleAdapter adapter = new SimpleAdapter(this, moreMenuList,
					R.layout.listview_moremenu, new String[]{"img", "text"},
					new int[]{R.id.img_mormenu, R.id.txt_mormenu});
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> map = moreMenuList.get(position);
					((View.OnClickListener) map.get("onClick")).onClick(view);
					if (TaskmsgActivity.this == null || TaskmsgActivity.this.isFinishing()) {
						return;
					} else {
						popMoreMenu.dismiss();
					}
				}
			});
			// A focusable, outside-touchable popup with a background drawable closes when the user
			// touches outside it.
			popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置popupwindow弹出窗体可点击
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btn_more.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showErrorBar(String text) {
		try {
			((TextView) this.findViewById(R.id.errorbar_text)).setText(text);
			((RelativeLayout) this.findViewById(R.id.errorbar))
					.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void hideErrorBar() {
		try {
			((TextView) this.findViewById(R.id.errorbar_text)).setText("");
			((RelativeLayout) this.findViewById(R.id.errorbar))
					.setVisibility(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 设置当前Tab底部菜单类型
	 */
	public void setCurrentTabType(String str) {
		cuttentTabType = str;
	}

	@Override
	public void changeTitle(String title) {
		// While the teach tab is current, any requested title is replaced by the fixed "教学".
		if (tabAdapter.getCurrentFragment() == teachTabFragment) {
			title = "教学";
		}
		titleTextView.setText(title);
	}

	/**
	 * 根据是否启用侧边栏，切换菜单左侧按钮显示
	 */
	public void changeLeftIcon(boolean isEnable) {
		Button leftBtn = (Button) findViewById(R.id.btn_user);
		// The side menu is available only when requested and app.teacherType is 0. In every other
		// case the button is hidden and swiping is blocked.
		if (isEnable && app.teacherType == 0) {
			leftBtn.setVisibility(View.VISIBLE);
			slidingPaneLayout.setProhibitSideslip(false);
		} else {
			leftBtn.setVisibility(View.GONE);
			slidingPaneLayout.setProhibitSideslip(true);
		}
	}

	public SlidingPaneLayout getSlidingPaneLayout() {
		return slidingPaneLayout;
	}

	public void onLeftClick(View view) {// 点击左侧分类按钮
		leftFragment.btnClick(view);
	}

	public void onCourseClick(View view) {// 点击课程分类切换按钮
		if(courseTabFragment!=null)	courseTabFragment.onCourseClick(view);
	}

	public void onViewClick(View view) {// 通讯录切换按钮
		if(contactsTabFragment!=null)	contactsTabFragment.onViewClick(view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Both activity receivers and the receivers owned by the contacts and netdisk tabs are
			// unregistered here. Any failure is logged, not rethrown.
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			if (loginReceiver != null) {
				unregisterReceiver(loginReceiver);
			}
			if (contactsTabFragment != null
					&& contactsTabFragment.receiver != null) {
				unregisterReceiver(contactsTabFragment.receiver);
			}
			if (netdiskTabFragment != null
					&& netdiskTabFragment.netdiskReceiver != null) {
				unregisterReceiver(netdiskTabFragment.netdiskReceiver);
			}
			// Clearing prm ends the upload loop at its next check, which can be up to one
			// 15-second sleep later.
			prm = null;
		} catch (Exception e) {
     		Utility.DebugError(e);
		}

	}

	/**
	 * 切换到主页面
	 */
	private void showMainView() {
		// 跳转到主页面
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 500 ms the window leaves full-screen and no-limits layout, the status bar
				// uses the user's title colour when one is set, and the main layout replaces the
				// splash spinner.
				WindowManager.LayoutParams params = getWindow()
						.getAttributes();
				params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(params);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				if (!TextUtils.isEmpty(app.getCurrentUser(false)
						.getClient_view_title_bgcolor())) {
					UIHelper.showStatusBar(TaskmsgActivity.this, app
							.getCurrentUser(false)
							.getClient_view_title_bgcolor());
				} else {
					UIHelper.showStatusBar(TaskmsgActivity.this);
				}
				slidingPaneLayout.setVisibility(View.VISIBLE);
				spinner.stop();
				loadImg.setVisibility(View.GONE);
			}
		}, 500);
	}

	public void onWebLoadingStatus(int status, int index) {
		// Both a failed load (-1) and a finished load (2) reveal the main view, but only while the
		// teach tab is current and only the first time, because the layout is then visible. Every
		// other status is ignored.
		switch (status) {
		case -1:// 获取失败
			if (tabAdapter.getCurrentFragment() == teachTabFragment&& slidingPaneLayout.getVisibility() != View.VISIBLE) {
				showMainView();
			}
			break;
		case 2:// 完成
			if (tabAdapter.getCurrentFragment() == teachTabFragment&& slidingPaneLayout.getVisibility() != View.VISIBLE) {
				showMainView();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 注入js到网页中
	 */
	public void evalOpenerScript(String js) {
		// The script runs only once the teach tab and its web view exist; otherwise it is silently
		// dropped.
		if (teachTabFragment != null
				&& teachTabFragment.webView != null) {
			WebHelper.CallJs(teachTabFragment.webView, js);
		}
	}

	/**
	 * 检查设备版本
	 */
	public void updateBox() {
		if (myTabFragment != null) {
			myTabFragment.checkVersion();
		}
	}

	/**
	 * 解除设备绑定状态
	 */
	public void qiaomaRelieveToken() {
		if (myTabFragment != null) {
			// Clears the bound-device flag on the my tab when it is set.
			if (myTabFragment.isBindDev) {
				myTabFragment.isBindDev = false;
			}
		}
	}

	/**
	 * The body is empty and super is not called, so nothing, including the framework's view and
	 * fragment state, is written to outState from here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
}
