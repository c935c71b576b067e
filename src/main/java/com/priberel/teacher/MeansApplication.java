/*
 * Holds the process-wide state for the client: login session, current local user, organization
 * structure, the cached message-app list and the choice of server addresses. onCreate sets up the
 * analytics and RTC SDKs. In the main process only, it also starts the crash handler and core
 * service, then schedules periodic background work through JobScheduler and a sync account. Login
 * happens in two steps: login stores the credentials and broadcasts a request, and onLoginRet
 * later parses the server reply on a worker thread. That reply builds or reloads the Local_user
 * row, syncs or loads the org structure, and starts the app-list and class requests. The address
 * getters prefer a cached private-service configuration over resource defaults.
 */
package com.priberel.teacher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncRequest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.bean.CommonResult;
import com.priberel.teacher.bean.Location;
import com.priberel.teacher.common.CrashHandler;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.Local_setting;
import com.priberel.teacher.db.Local_settingDao;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Local_userDao;
import com.priberel.teacher.db.Sys_org;
import com.priberel.teacher.db.Sys_orgDao;
import com.priberel.teacher.im.messages.LoginRetMsg;
import com.priberel.teacher.im.messages.PrivateServiceMsg;
import com.priberel.teacher.push.JobLiveService;
import com.priberel.teacher.ui.LoginActivity;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.contact.ContactsElement;
import com.priberel.teacher.ui.contact.OutGroupElement;
import com.priberel.teacher.ui.mail.MailAccount;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.ui.qiaoma.bean.ClassInfo;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.HttpUtil;
import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.qiniu.droid.rtc.QNLogLevel;
import com.qiniu.droid.rtc.QNRTCEnv;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Fields here are read and written both from the UI thread and from worker threads started by
 * onLoginRet, checkBoxImg, updateMsgApp and onService. Other code reaches this object through
 * getInstance.
 */
public class MeansApplication extends MultiDexApplication {

	// 新消息数量
	public int newAppMsgCount = 0;

	/**
	 * 获取新消息数量
	 *
	 * @return
	 */
	public int getAppNewMsgCount () {return newAppMsgCount;}
	// android包名
	public static final String PKG = "com.priberel.teacher";
	// 客户类型定义
	public final String clientType = "androidphone";
	// HashMap<String, Object> 类型
	public Type mapTypeToken = new TypeToken<HashMap<String, Object>>()
	{
	}.getType();
	// 登陆信息
	private String login_orgCode, login_loginName, login_mobile, login_mode = "", login_password;
	// 登陆结果
	private String loginResultMsg;
	// 缓存app
	public ArrayList<App> appDatas, appCategoryDatas;
	/**
	 * Keyed by app_code. initAppMap seeds it with the built-in entries, and updateMsgApp later
	 * overwrites or adds entries under the same codes from the server or the file cache.
	 */
	public HashMap<String, App> appMap;
	// 闪屏
	public String boxFlash;
	// lastlogintime
	private Date lastHeadSyncTime;

	/**
	 * 缓存位置(定位)
	 */
	public Location cacheLocation;
	/**
	 * Null until setCurrentUser runs or getCurrentUser lazily loads the most recent logged-in row
	 * from the database.
	 */
	private Local_user currentUser = null;
	/**
	 * A null or empty value makes isNeedLogin true. It is cleared by login, logout, onNewVersion
	 * and every failed path of onLoginRet, and set only on a successful login reply or through
	 * setSessionId.
	 */
	private String sessionId = null;
	/**
	 * activity更新
	 */
	public List<Activity> activities = new ArrayList<Activity>();
	/**
	 * 主Activity的引用
	 */
	public TaskmsgActivity mainActivity;

	// 定义private单例
	private static MeansApplication myapp;

	public String boxServerAddress;
	public String QIAOMA_TOKEN;
	/**
	 * Parsed organization structure as a generic map. getOrg loads it lazily from the Sys_org
	 * table, and isNeedLogin treats null as not logged in.
	 */
	private HashMap<String, Object> org;

	public boolean isTimer;
	/**
	 * 定义定时器
	 */
	private Timer timer = new Timer();

	public MeansApplication() {
		super();
		isTimer = false;
	}

	@Override
	public void onCreate () {
		super.onCreate();

		// Assigned first so that getInstance already returns this object to anything called later
		// in onCreate.
		myapp = this;

		//进程名
		String processName = getCurrentProgressName(this);
		//友盟日志设置为false
		UMConfigure.setLogEnabled(false);
		//初始化组件化基础库, 所有友盟业务SDK都必须调用此初始化接口。
		UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);

		//七牛RTC初始化
		QNRTCEnv.setLogLevel(QNLogLevel.INFO);
		QNRTCEnv.init(getApplicationContext());
		QNRTCEnv.setLogFileEnabled(true);

		// 特意设置仅主进程
		if (processName.equals(PKG)) {
			//crash崩溃捕获
			CrashHandler crashHandler = CrashHandler.getInstance();
			// Runs only when the current process name equals the package name, so secondary
			// processes neither install the crash handler nor upload earlier reports.
			crashHandler.init(getApplicationContext(), this);
			crashHandler.sendPreviousReportsToServer();
			//开启Core服务
			ServiceHelper.StartCoreService(this);
		}

		// JobScheduler exists only from API 21, which is why startJobScheduler carries the
		// TargetApi annotation and is reached only behind this check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			//设置定时任务服务
			startJobScheduler();
		}

		//同步账户
		syncAccount();
		//app消息列表
		appDatas = new ArrayList<App>();
		//消息应用分类
		appCategoryDatas = new ArrayList<App>();
		//初始化app
		initAppMap();
		//设置禁止默认页面统计方式
		MobclickAgent.openActivityDurationTrack(false);
		//设置日常模式
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}


	/**
	 * Cached by getVersionCode after the first successful package lookup.
	 */
	private String clientVersion;

	/**
	 * 设置定时同步服务
	 */

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startJobScheduler () {
		//获取定时任务服务对象
		JobScheduler jobScheduler = (JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		//服务ID
		int jobServiceId = 1;
		//创建对象
		JobInfo.Builder builder = new JobInfo.Builder(jobServiceId, new ComponentName(getPackageName(), JobLiveService.class.getName()));
		//每隔三分钟进行定时服务
		builder.setPeriodic(1000 * 60 * 3);
		//实现重启设备之后继续定时器服务
		builder.setPersisted(true);
		//设置定时服务
		jobScheduler.schedule(builder.build());
	}

	/**
	 * Reuses the first account of this type if one exists, otherwise builds a new one. When the
	 * account already exists, addAccountExplicitly simply returns false and the sync settings
	 * below are still applied. Any exception is only logged, so onCreate continues without
	 * periodic sync.
	 */
	private void syncAccount () {
		//首先获取账户管理服务对象（系统服务）
		AccountManager accountManager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);

		//获得账户列表对象
		Account[] accounts = accountManager.getAccountsByType(PKG);

		Account account;
		//如果账户数量大于0，则获得已经存在的账户
		if (accounts.length > 0) {
			account = accounts[0];
		}

		//否则新建账户
		else {
			account = new Account("巧马园丁", "com.priberel.teacher");
		}
		try {
			accountManager.addAccountExplicitly(account, null, null);
			//设置同步
			ContentResolver.setIsSyncable(account, "teacher_account", 1);
			//设置自动同步
			ContentResolver.setSyncAutomatically(account, "teacher_account", true);
			//根据系统选择不同的同步方法（五分钟同步一次）
			if (Build.VERSION.SDK_INT >= 19) {
				// syncPeriodic takes seconds: 5 * 60 = 300 s with a flex of 1 s. The SyncRequest
				// builder is used only from API 19.
				ContentResolver.requestSync(new SyncRequest.Builder().syncPeriodic(5 * 60, 1) // 5 min
						.setSyncAdapter(account, "teacher_account").setExtras(Bundle.EMPTY).build());
			} else {
				// The pre-19 API takes the same 300-second period as a plain periodic sync.
				ContentResolver.addPeriodicSync(account, "teacher_account", Bundle.EMPTY, 60 * 5);// 5 min
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	//初始化应用程序（缓存map）
	private void initAppMap () {
		// Builds a fresh map holding seven built-in entries with fixed ids 1 to 7. onCreate runs
		// this before any login, so these codes are present before updateMsgApp merges server
		// entries over them.
		appMap = new HashMap<>();
		App app1 = new App();
		app1.setApp_code("task");
		app1.setId(1);
		app1.setApp_name("任务安排");
		app1.setIcon_id(R.drawable.app_task);
		appMap.put(app1.getApp_code(), app1);

		App app2 = new App();
		app2.setApp_code("notice");
		app2.setId(2);
		app2.setApp_name("公告通知");
		app2.setIcon_id(R.drawable.app_notice);
		appMap.put(app2.getApp_code(), app2);

		App app3 = new App();
		app3.setApp_code("sys_friend");
		app3.setId(3);
		app3.setApp_name("新的朋友");
		app3.setIcon_id(R.drawable.app_friend);
		appMap.put(app3.getApp_code(), app3);

		App app4 = new App();
		app4.setApp_code("sys_applyRole");
		app4.setId(4);
		app4.setApp_name("入群申请");
		app4.setIcon_id(R.drawable.apply_group);
		appMap.put(app4.getApp_code(), app4);

		App app5 = new App();
		app5.setApp_code("taskmsg");
		app5.setId(5);
		app5.setApp_name("任信");
		app5.setIcon_id(R.drawable.icon_renxin);
		app5.setUrl("/sys/taskmsg/mobile/index.html");
		// The detail template keeps a literal {appDataId} placeholder in the stored string.
		app5.setDetailUrl("/sys/taskmsg/mobile/detail.html?id={appDataId}");
		app5.setMsgGroup(false);
		appMap.put(app5.getApp_code(), app5);

		App app6 = new App();
		app6.setApp_code("sys.dev.msg");
		app6.setId(6);
		app6.setApp_name("系统消息");
		app6.setIcon_id(R.drawable.system_msg);
		app6.setUrl("/om/dev/mobile/index.html");
		// Among the built-ins, only the system-message entry is marked as a message group. Two
		// others are set false explicitly, and the rest keep App's own default.
		app6.setMsgGroup(true);
		appMap.put(app6.getApp_code(), app6);

		App app7 = new App();
		app7.setApp_code("netdisk.share");
		app7.setId(7);
		app7.setApp_name("网盘共享");
		app7.setIcon_id(R.drawable.icon_netdisk_share);
		app7.setMsgGroup(false);
		appMap.put(app7.getApp_code(), app7);
	}



	/**
	 * Lazily loads from the database on first use. This can still return null when no Sys_org row
	 * is found or loading fails.
	 */
	public HashMap<String, Object> getOrg () {
		if (org == null)
			LoadOrgStruct();
		return org;
	}

	public void setOrg (HashMap<String, Object> org) {
		this.org = org;
	}

	/**
	 * Clears the previous session and result, then keeps the credentials in fields because
	 * onLoginRet reads them when the reply arrives. The broadcast keys and values are paired by
	 * position, with checkVersion sent as a string. A failure to send is reported through
	 * loginResultMsg with code -1 rather than thrown.
	 */
	public void login (String orgCode, String loginName, String mobile, String password, String mode, int checkVersion) {

		ServiceHelper.StartCoreService(this);
		Utility.DebugMsg("login设置SessionID：null");
		// 初始化SessionId
		//  loginResultMsg（登陆结果缓存） 用户等缓存值为null
		sessionId = null;
		loginResultMsg = null;
		login_orgCode = orgCode;
		login_loginName = loginName;
		login_mobile = mobile;
		login_mode = mode;
		login_password = password;

		// 加载 特定的BroadcastReceiver对象[com.priberel.teacher.login]
		try {
			//发送广播
			BroadcastHelper.getInstance().sendNativeBroadcast(
					getApplicationContext(),//上下文对象
					"com.priberel.teacher.login",//广播特定的filter
					new String[] { "orgcode", "loginname", "password", "mode",// 某些特定的组织code、当前登陆用户名、密码、登陆方式
							"mobile", "checkVersion" },//
					new String[] { orgCode, loginName, password, mode, mobile, checkVersion + "" });// 这些是上面对应的参数
		}
		// 登陆异常就置空处理
		catch (Exception e) {
			Utility.DebugError(e);
			sessionId = null;
			loginResultMsg = "{code:-1,message:\"" + e.getMessage() + "\"}";
		}
	}

	/**
	 * 同步组织信息
	 * @param cuser
	 * @param server_org_lastupdatetime
	 */
	public void syncOrgInfo (Local_user cuser, Date server_org_lastupdatetime) {
		// Makes up to three attempts and stops early once stateCode is 0. An exception leaves
		// sysResult as it was and counts as an attempt. Example: a throw, then stateCode 2, then
		// stateCode 0 ends in success. On success the user's org timestamp is set in memory only;
		// the caller saves the row afterwards.
		Utility.DebugMsg("准备同步组织结构...");
		CommonResult sysResult = null;
		// 重试3次
		for (int i = 0; i < 3 && (sysResult == null || sysResult.stateCode != 0); i++) {
			try {
				// 同步信息
				sysResult = ServerHelper.syncOrgInfo(this, getApplicationContext(), false);
			} catch (Exception e) {
			}
		}
		if (sysResult != null && sysResult.stateCode == 0) {
			Utility.DebugMsg("同步组织结构成功");
			cuser.setOrg_lastupdatetime(server_org_lastupdatetime);
		}
		// 同步失败且本地没有组织结构
		else if (cuser.getOrg_lastupdatetime() == null) {
			Utility.DebugMsg("同步组织结构失败");
			logout(true, "同步组织结构失败，请稍后再试");
		}
	}

	/**
	 * 添加用户设置
	 * @param dao   设置
	 * @param user   用户
	 * @param sort 排序规则
	 * @param code  编码
	 * @param Name  名字
	 * @param defaultValue 默认值
	 */
	public void addUserSetting (Local_settingDao dao,//
	                            Local_user user,//
	                            String sort,//
	                            String code,//
	                            String Name,//
	                            String defaultValue) {
		// Each call writes a new row with a fresh GUID through insertOrReplace and also puts it
		// into user.settings by code. The caller must have created user.settings first, as
		// onLoginRet does just before these calls.
		Local_setting setting = new Local_setting();
		setting.setUser_id(user.getUser_id());
		setting.setCode(code);
		setting.setId(Utility.GetGUID());
		setting.setName(Name);
		setting.setSort(sort);
		setting.setValue(defaultValue);
		dao.insertOrReplace(setting);
		user.settings.put(setting.getCode(), setting);
	}

	/**
	 * Only proceeds when login has stored a mode or org code. login_mode starts as "", so a call
	 * without a prior login only logs and posts neither runnable. The work runs on a new thread,
	 * and the outcome reaches the caller only through runnables posted to the given Handler.
	 */
	public void onLoginRet (final String loginResult, final Handler handle, final Runnable successRunnable, final Runnable failRunnable) {

		if (!TextUtils.isEmpty(login_mode) || !TextUtils.isEmpty(login_orgCode)) {
			new Thread(new Runnable() {

				@Override
				public void run () {
					Gson gson = Utility.CreateGson(true);
					LoginRetMsg retMsg = gson.fromJson(loginResult, LoginRetMsg.class);
					// The raw reply is stored before the code is checked, so getLoginResultMsg
					// exposes the server's own message on failure too.
					loginResultMsg = loginResult;

					// 登陆成功
					if (retMsg.getCode() == 0) {
						// Dropping the in-memory private service makes the next address getter
						// re-read it from the file cache through isPrivateService.
						privateService = null;
						// 把从服务器获取的sessionId取出来放在缓存里
						sessionId = retMsg.getSessionId();
						Utility.DebugMsg("loginRet设置SessionID：" + sessionId);
						try {
							// 根据用户信息，加载本地数据库
							DaoSession session = DBHelper.getSession(getApplicationContext(), true);
							Local_userDao userDao = session.getLocal_userDao();
							Local_settingDao settingDao = session.getLocal_settingDao();
							//创建语句生产器
							QueryBuilder<Local_user> qb = userDao.queryBuilder();

							Local_user oldUser;
							// 登录模式为手机的情况下
							if (login_mode.equals("mobile")) {
								// In mobile mode the local row is found by phone number. Otherwise
								// it is found by the org code and login name pair, matching how
								// the user signed in.
								oldUser = qb.where(Local_userDao.Properties.Mobile.eq(login_mobile)).limit(1).unique();
							}
							// 其他
							else {
								oldUser = qb.where(Local_userDao.Properties.Org_code.eq(login_orgCode),
										Local_userDao.Properties.Loginname.eq(login_loginName)).limit(1).unique();
							}
							// 本地没有该用户，则新建用户并初始化设置
							if (oldUser == null) {
								// A first login on this device creates the user with default
								// notification, message-list and chat settings. These setting rows
								// are written immediately, and the user row only later at the
								// insertOrReplace below.
								oldUser = new Local_user();
								oldUser.setId(Utility.GetGUID());
								oldUser.setOrg_code(retMsg.getOrg().getCode());
								oldUser.setOrg_id(retMsg.getOrg().getId());
								oldUser.setUser_id(retMsg.getUser().getId());
								oldUser.setAutologin(1);
								oldUser.settings = new HashMap<String, Local_setting>();
								// 初始化用户设置
								addUserSetting(settingDao, oldUser, "notify", "notify", "接收新消息通知", "true");
								addUserSetting(settingDao, oldUser, "notify", "notifyPcOnline", "电脑端在线时不提醒", "true");
								addUserSetting(settingDao, oldUser, "notify", "notifyDetail", "通知显示消息详情", "true");
								addUserSetting(settingDao, oldUser, "notify", "notifySound", "提示音", "true");
								addUserSetting(settingDao, oldUser, "notify", "notifyVibrating", "震动", "true");
								addUserSetting(settingDao, oldUser, "notify", "noDisturb", "勿扰模式", "true");
								addUserSetting(settingDao, oldUser, "notify", "noDisturbStart", "勿扰模式开始时间", "23:00");
								addUserSetting(settingDao, oldUser, "notify", "noDisturbEnd", "勿扰模式结束时间", "08:00");
								addUserSetting(settingDao, oldUser, "msgList", "singleMsgList", "单条显示应用消息", "true");
								addUserSetting(settingDao, oldUser, "msgList", "singleMsgListDelete", "单条模式下，应用消息阅后清除", "true");
								addUserSetting(settingDao, oldUser, "chat", "chatVoiceCall", "使用听筒播放语音", "false");
							}
							// 用户已存在，加载相关配置
							else
								loadLocalSetting(session, oldUser);

							// The server reply overrides local fields on every login.
							Local_user cuser = oldUser;
							// 为当前的cuser设置各种信息
							cuser.setLoginname(login_loginName);
							cuser.setMobile(login_mobile);
							cuser.setLoginmode(login_mode);
							cuser.setAutologin(1);
							cuser.setUser_id(retMsg.getUser().getId());
							cuser.setPassword(login_password);
							cuser.setUser_code(retMsg.getUser().getCode());
							cuser.setStatus(1);
							cuser.setOrg_name(retMsg.getOrg().getName());
							cuser.setName(retMsg.getUser().getName());
							// This second setMobile replaces the typed login mobile with the
							// server's value, so the stored row ends with the server number.
							cuser.setMobile(retMsg.getUser().getMobile());
							cuser.setEmail(retMsg.getUser().getEmail());
							cuser.setMotto(retMsg.getUser().getMotto());
							cuser.setSex(retMsg.getUser().getSex());
							cuser.setHead_id(retMsg.getUser().getHead_id());
							cuser.setGroups(retMsg.getUser().getGroups());
							cuser.setCreate_group(retMsg.getUser().getCreate_group());
							cuser.setLook_all(retMsg.getUser().getLook_all());
							cuser.setLook_self_bureau(retMsg.getUser().getLook_self_bureau());
							cuser.setLook_self_dep(retMsg.getUser().getLook_self_dep());
							cuser.setLook_leader(retMsg.getUser().getLook_leader());
							cuser.setLook_under(retMsg.getUser().getLook_under());
							cuser.setDisable_chpwd(retMsg.getUser().getDisable_chpwd());
							cuser.setLeader(retMsg.getLeader());
							cuser.setUnder(retMsg.getUnder());
							// Without a server-supplied diff, the offset is server time minus
							// local time. Example: server 10:00:05 and device 10:00:00 give +5000
							// ms.
							if (retMsg.getTimeDiff() == null)
								cuser.setTimeDiff(retMsg.getCurServerTime().getTime() - System.currentTimeMillis());
							else
								cuser.setTimeDiff(retMsg.getTimeDiff());
							// loadCurrentUser picks the status-1 row with the latest
							// lastlogintime, so this stamp makes the user restored on the next
							// cold start.
							cuser.setLastlogintime(new Date());
							cuser.setLogo_image(retMsg.getOrg().getLogo_image());
							cuser.setLaunch_image(retMsg.getOrg().getLaunch_image());
							cuser.setAllow_add_friend(retMsg.getOrg().getAllow_add_friend());
							cuser.setUser_cell_left_info(retMsg.getOrg().getUser_cell_left_info());
							cuser.setUser_cell_right_info(retMsg.getOrg().getUser_cell_right_info());
							cuser.setUser_cell_bottom_info(retMsg.getOrg().getUser_cell_bottom_info());
							cuser.setShow_type_in_role_list(retMsg.getOrg().getShow_type_in_role_list());
							cuser.setShow_description_in_role_list(retMsg.getOrg().getShow_description_in_role_list());
							cuser.setDisable_chat(retMsg.getOrg().getDisable_chat());
							cuser.setOnly_app_center(retMsg.getOrg().getOnly_app_center());
							cuser.setDisable_work_circle(retMsg.getOrg().getDisable_work_circle());
							cuser.setDisable_app_center(retMsg.getOrg().getDisable_app_center());
							cuser.setDisable_taskmsg(retMsg.getOrg().getDisable_taskmsg());
							cuser.setWork_circle_title(retMsg.getOrg().getWork_circle_title());
							cuser.setDisable_address_book(retMsg.getOrg().getDisable_address_book());
							cuser.setApp_center_title(retMsg.getOrg().getApp_center_title());
							cuser.setApp_center_url(retMsg.getOrg().getApp_center_url());
							cuser.setClient_view_title_bgcolor(retMsg.getOrg().getClient_view_title_bgcolor());
							cuser.setClient_button_bgcolor(retMsg.getOrg().getClient_button_bgcolor());
							cuser.setShow_app_center_banner(retMsg.getOrg().getShow_app_center_banner());
							cuser.setApp_center_banner_height(retMsg.getOrg().getApp_center_banner_height());
							cuser.setBanners(Utility.CreateGson(true).toJson(retMsg.getBanners()));
							cuser.setNewTaskMsgCount(retMsg.getNewTaskMsgCount());
							cuser.setHide_about(retMsg.getOrg().getHide_about());
							cuser.setDisable_msg_center(retMsg.getOrg().getDisable_msg_center());
							cuser.setAppcenter_netdisk(retMsg.getOrg().getAppcenter_netdisk());

							cuser.setBottom_mail(retMsg.getOrg().getBottom_mail());
							boxFlash = retMsg.getOrg().getBox_flash();

							// Must come before the org and app steps below: LoadOrgStruct and
							// updateMsgApp both read currentUser.
							setCurrentUser(cuser);

							// 本地组织结构过期时同步，否则加载本地
							Date server_org_lastupdatetime = retMsg.getOrg().getLastUpdateTime();
							// A sync happens when nothing is stored locally, or when the server
							// timestamp is newer. Example: local 1 March and server 2 March sync;
							// a null server time with a non-null local time loads locally.
							if ((cuser.getOrg_lastupdatetime() == null) || //
									(server_org_lastupdatetime != null && cuser.getOrg_lastupdatetime().before(server_org_lastupdatetime))) {
								syncOrgInfo(cuser, server_org_lastupdatetime);
							} else {
								Utility.DebugMsg("加载本地组织结构...");
								LoadOrgStruct();
							}
							// 保存用户
							userDao.insertOrReplace(cuser);
							mailAccounts.clear();
							// 获取当前用户班级信息
							onService("sj_base/getListClass");
							// false reuses the per-user file cache when present; otherwise this
							// fetches from the server.
							updateMsgApp(false);
							// 同步自己的头像
							ServerHelper.updateMySelfHead(MeansApplication.this, cuser.getUser_id().toString(), cuser.getHead_id());

							@SuppressWarnings("unused")
							long diff;
							// 超过60分钟则更新头像同步时间
							if (lastHeadSyncTime == null
									|| (diff = DateHelper.dateDiff(lastHeadSyncTime, new Date(), "m")) > 60)
								lastHeadSyncTime = cuser.getLastlogintime();
							// 下载闪屏图片
							checkBoxImg(cuser);
						} catch (Exception e) {
							// The return keeps the success runnable from being posted. currentUser
							// may already have been replaced by setCurrentUser at this point.
							Utility.DebugError(e);
							sessionId = null;
							loginResultMsg = "{code:-1,message:\"登录失败，请稍后再试\"}";
							if (handle != null && failRunnable != null)
								handle.post(failRunnable);
							return;
						}
						// 隐藏错误条
						UIHelper.hideErrorBar(MeansApplication.this);
						//成功就处理成功进程
						if (handle != null && successRunnable != null)
							handle.post(successRunnable);
					}
					else {
						// Any non-zero code is treated as a failed login, and only the session is
						// cleared.
						Utility.DebugMsg("login失败SessionID：null");
						sessionId = null;
						if (handle != null && failRunnable != null)
							handle.post(failRunnable);
					}
				}
			}).start();
		}
		else {
			Utility.DebugMsg("--------------");
		}
	}

	/**
	 * 检查缓存图片（判断缓存图片是否存在）
	 *
	 * @param cuser
	 */
	private void checkBoxImg (Local_user cuser) {
		// Keeps only the text after the last '=': "x?fileCode=abc" becomes "abc", and a value with
		// no '=' stays whole because lastIndexOf returns -1. boxFlash itself is overwritten with
		// this shortened value. The image is fetched on a new thread only when the cached file is
		// missing.
		if (!TextUtils.isEmpty(boxFlash)) {
			boxFlash = boxFlash.substring(boxFlash.lastIndexOf("=") + 1);
			final String imgUrl = getServerUrl() + "TaskMsgDownload?fileCode=" + boxFlash;
			final File file = new File(cuser.getCacheDir() + "闪屏图片/" + boxFlash + ".png");
			// A name such as "../x" would resolve outside the splash folder. Such paths are
			// rejected before any file is created.
			if (!isInsideDir(new File(cuser.getCacheDir() + "闪屏图片/"), file)) {
				Utility.DebugMsg("闪屏图片路径无效");
				return;
			}
			//文件不存在，就进行网络缓存下载
			if (!file.exists()) {
				new Thread(new Runnable() {
					@Override
					public void run () {
						try {
							//创建目录
							file.getParentFile().mkdirs();
							// An empty file is created before the download. Deleting it in the
							// catch below lets a later login retry, since downloads start only
							// when the file does not exist.
							file.createNewFile();
							HttpUtil httpUtil = new HttpUtil();
							//网络传送图片，用Map对状态消息以K-V形式进行包装，然后校验状态即可
							HashMap<String, Object> state = httpUtil.downloadFromUrl(imgUrl, file.getPath(), null);
							// A non-zero code that carries a message is turned into an exception,
							// so the catch block removes the file.
							if (state.get("code").toString().equals("0")) {
								Utility.DebugMsg("--------闪屏图片下载成功----------");
							} else if (state.containsKey("message")) {
								throw new Exception(state.get("message").toString());
							}
						} catch (Exception e) {
							// 异常就删除
							Utility.DebugMsg(e.getMessage());
							if (file.exists())
								file.delete();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * 判断文件是否位于指定目录之下
	 */
	private static boolean isInsideDir (File dir, File file) {
		// Canonical paths resolve "..", so the comparison uses real locations. The trailing
		// separator stops "/cache/img2/a" from matching the base "/cache/img". An IOException
		// counts as outside.
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * synchronize app
	 * 同步App
	 */
	public void syncApps () {
		// Always goes to the server, skipping the file cache.
		updateMsgApp(true);
	}

	/**
	 * 更新消息APP
	 *
	 * @param sync
	 */
	public void updateMsgApp (boolean sync) {
		// Requires currentUser, because the cache key is built from the user id. The cache path
		// replaces appDatas from the file, merges it into appMap and broadcasts the cached text.
		// The sync path fetches on a new thread and rebuilds the list the same way. The file cache
		// is rewritten only when the server returns code "0".
		Gson gson = Utility.CreateGson();
		String key = "app_" + currentUser.getUser_id();
		final FileCacheHelper fileHelper = new FileCacheHelper(getApplicationContext());
		// 不强制同步且缓存存在就读取缓存
		if (!sync && fileHelper.isExist(key)) {
			appDatas.clear();
			try {
				String saveStr = fileHelper.get(key);
				appDatas = gson.fromJson(saveStr, new TypeToken<ArrayList<App>>()
				{
				}.getType());
				Utility.DebugMsg("更新消息列表中消息应用...");

				for (App m : appDatas) {
					appMap.put(m.getApp_code(), m);
				}
				BroadcastHelper.getInstance().sendNativeBroadcast(//
						getApplicationContext(), "com.priberel.teacher.appMsgList", saveStr);
			} catch (IOException e) {
				Utility.DebugError(e);
			}
		}
		// 否则就处理同步
		else {
			Utility.DebugMsg("更新消息应用...");
			new Thread(new Runnable() {
				@Override
				public void run () {
					try {
						HashMap<String, Object> params = new HashMap<>();
						//请求服务器
						HashMap<String, Object> ret = ServerHelper.RequestService("sys", "app/getMyAppList", params, MeansApplication.this);
						//成功就处理
						if (ret.get("code").toString().equals("0")) {
							appDatas.clear();
							// Relies on RequestService returning the apps array as Object[] of
							// maps; anything else throws and is only logged.
							Object[] apps = (Object[]) ret.get("apps");
							for (Object obj : apps) {
								//对象强转为HashMap
								@SuppressWarnings("unchecked")
								HashMap<String, Object> appMap = (HashMap<String, Object>) obj;
								App app = new App();
								app.setApp_id(Integer.parseInt(appMap.get("app_id").toString()));
								app.setApp_code(appMap.get("app_code").toString());
								app.setApp_name(appMap.get("app_name").toString());
								app.setDeploy(appMap.get("deploy").toString());
								if (appMap.containsKey("category_id") && appMap.get("category_id") != null) {
									app.setCategory_id(Integer.parseInt(appMap.get("category_id").toString()));
								}
								// 图标路径
								String icon_path = "drawable://" + R.drawable.logo;
								if (appMap.containsKey("icon_code") && appMap.get("icon_code") != null) {
									if (!TextUtils.isEmpty(appMap.get("icon_code").toString())) {
										icon_path = getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode="
												+ appMap.get("icon_code").toString() + "&sessionId=";
									}
								} else if (appMap.containsKey("icon_path") && appMap.get("icon_path") != null) {
									String relative_path = appMap.get("icon_path").toString();
									if (relative_path.startsWith("/"))
										relative_path = relative_path.substring(1);
									icon_path = getServerUrl() + relative_path;
								}
								// url
								String url = null;
								// url is preferred over url_phone. With neither present the app
								// gets a null url.
								if (appMap.containsKey("url") && appMap.get("url") != null) {
									url = appMap.get("url").toString();
									if (url.startsWith("/"))
										url = url.substring(1);
								} else if (appMap.containsKey("url_phone") && appMap.get("url_phone") != null) {
									url = appMap.get("url_phone").toString();
									if (url.startsWith("/"))
										url = url.substring(1);
								}
								// detailUrl
								String detailUrl = null;
								if (appMap.containsKey("url_phone_detail") && appMap.get("url_phone_detail") != null) {
									detailUrl = appMap.get("url_phone_detail").toString();
									if (detailUrl.startsWith("/"))
										detailUrl = detailUrl.substring(1);
								}
								app.setIcon_path(icon_path);
								app.setUrl(url);
								app.setDetailUrl(detailUrl);
								// 是否消息组
								if (!appMap.containsKey("msg_group") || appMap.get("msg_group") == null
										|| appMap.get("msg_group").toString().equals("0")) {
									app.setMsgGroup(false);
								}
								// 设置角标服务
								if (appMap.get("get_badge_service") != null) {
									app.setGet_badge_service(appMap.get("get_badge_service").toString());
								}

								appDatas.add(app);
								MeansApplication.this.appMap.put(app.getApp_code(), app);
							}
							Utility.DebugMsg("消息应用更新完成...");
							// The list is serialized once and used both for the broadcast and as
							// the per-user cache text.
							String jsonStr = gson.toJson(appDatas);
							BroadcastHelper.getInstance().sendNativeBroadcast(//
									getApplicationContext(), "com.priberel.teacher.appMsgList", jsonStr);
							fileHelper.save(key, jsonStr);
						}
					} catch (Exception e) {
						Utility.DebugError(e);
					}
				}
			}).start();
		}
	}

	/**
	 * 请求巧码服务，获取班级信息并记录教师ID和类型
	 * @param url 服务名
	 */
   private void onService(final String url){
	   // Runs the request on its own thread. Only the class-list service is interpreted: the
	   // response map is re-serialized to JSON and parsed as ClassInfo. teacherType changes only
	   // when the server sends a non-empty value; otherwise it stays at its previous value, -1
	   // until first set. Errors are printed and otherwise ignored.
	   new Thread(new Runnable() {
		   @Override
		   public void run () {
		   		try{
					HashMap<String,Object> params = new HashMap<>();
					HashMap<String, Object> ret = ServerHelper.RequestService("qiaoma", url,params,MeansApplication.this);
					if(ret.get("code").toString().equals("0")){
						Gson gson = Utility.CreateGson();
						if(url.equals("sj_base/getListClass")) {
							String json = gson.toJson(ret);
							//获取得到班级数据
								ClassInfo classInfo = gson.fromJson(json, ClassInfo.class);
								teacherId = classInfo.getData().getTeacher_id();
								if(!TextUtils.isEmpty(classInfo.getData().getTeacher_type())) {
									teacherType = Integer.parseInt(classInfo.getData().getTeacher_type());
								}

						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}


		   }
	   }).start();

   }
	/**
	 * 获取当前Activity对象
	 *
	 * @return
	 */
	public Activity getTopActivity () {

		// Precondition: at least one tracked activity. An empty list throws
		// IndexOutOfBoundsException.
		return activities.get(activities.size() - 1);
	}

	/**
	 * 新版本进行登陆
	 *
	 * @param downAddress
	 */
	public void onNewVersion (String downAddress) {
		sessionId = null;
		// Code 10 together with the download address is what the login screen can read through
		// getLoginResultMsg after gotoLogin.
		loginResultMsg = "{\"type\":\"loginRet\",\"code\":10,\"downAddress\":\"" + downAddress + "\",\"message\":\"客户端已有新的版本，需要升级！\"}";
		// 调到登陆界面
		gotoLogin();
	}

	/**
	 * 注销登录
	 *
	 * @param gotoLoginPage  是否跳转到登录页面
	 * @param info message
	 */
	public void logout (boolean gotoLoginPage, String info) {

		// Resets the session and class number. With gotoLoginPage, it stores the info as a code -1
		// result, broadcasts it and opens the login screen. Without it, it only broadcasts logout
		// with null. The final sleep blocks the calling thread for 500 ms in both cases.
		ServiceHelper.StartCoreService(this);
		// 重置相关值
		sessionId = null;
		loginResultMsg = null;
		class_type_num=null;
		// 注销后跳转登录页面
		if (gotoLoginPage) {
			loginResultMsg = "{code:-1,message:\"" + (info == null ? "" : info) + "\"}";
			// 收到别处登录的广播,用户登录停止自动登录
			if (!TextUtils.isEmpty(info) && info.equals("您的账号已在别处登录")) {
				try {
					Local_userDao userDao = DBHelper.getSession(getApplicationContext(), true).getLocal_userDao();
					// The row is reloaded by id and only its autologin flag is written back. The
					// in-memory currentUser keeps autologin 1.
					Local_user cuser = userDao.load(currentUser.getId());
					cuser.setAutologin(0);
					userDao.update(cuser);
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
			// 注销广播
			BroadcastHelper.getInstance().sendNativeBroadcast(getApplicationContext(), "com.priberel.teacher.logout", info);
			// 前往登录页面
			gotoLogin();
		} else {
			BroadcastHelper.getInstance().sendNativeBroadcast(getApplicationContext(), "com.priberel.teacher.logout", null);

		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}

	}

	/**
	 * 前往登录界面
	 */
	public void gotoLogin () {
		// Starts the login screen from the top tracked activity when one exists. Otherwise it uses
		// the application context, which Android requires to carry FLAG_ACTIVITY_NEW_TASK. It then
		// finishes every tracked activity that is not a LoginActivity.
		Intent intent = new Intent();
		Context objContext;
		//如果activity为空，则获取对应的上下文对象
		if (activities.isEmpty())
			objContext = this.getApplicationContext();
		else
			objContext = activities.get(activities.size() - 1);
		intent.setClass(objContext, LoginActivity.class);
		if (!(objContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		objContext.startActivity(intent);
		for (Activity a : activities) {
			if (!(a instanceof LoginActivity)) {
				a.finish();
			}
		}
	}

	/**
	 * 退出应用程序
	 */
	public void quit () {
		// System.exit in the finally ends the process even if logout or finishing activities
		// throws. When the finish loop fails, only mainActivity is finished as a fallback.
		try {
			logout(false, null);
		} catch (Exception e) {
			Utility.DebugError(e);
		} finally {
			try {
				for (int i = 0; i < activities.size(); i++) {
					if (activities.get(i) != null) {
						activities.get(i).finish();
					}
				}
				activities.clear();
			} catch (Exception e) {
				Utility.DebugError(e);
				if (mainActivity != null)
					mainActivity.finish();
			}
			System.exit(0);
		}
	}

	/**
	 * 获得组织信息
	 */
	public String getOrgStruct (boolean sync) {
		// With sync false the current field is serialized as-is. Gson writes a null map as the
		// text "null".
		if (org == null && sync) {
			LoadOrgStruct();
		}
		return Utility.CreateGson().toJson(org);
	}

	/**
	 * 加载当前的组织架构
	 */
	private void LoadOrgStruct () {
		// First looks for the row matching both the org code and the current user. Failing that,
		// it takes any row with the same org code, gives it a new GUID and assigns the current
		// user in memory only; SaveOrgStruct is what writes such a row. Failures are logged and
		// leave org unchanged.
		try {
			DaoSession session = DBHelper.getSession(this, false);
			Sys_orgDao orgDao = session.getSys_orgDao();
			Sys_org cuOrg = orgDao.queryBuilder().where(Sys_orgDao.Properties.Code.eq(currentUser.getOrg_code()), Sys_orgDao.Properties.User_id.eq(currentUser.getUser_id())).unique();
			if (cuOrg == null) {
				cuOrg = orgDao.queryBuilder().where(Sys_orgDao.Properties.Code.eq(currentUser.getOrg_code())).limit(1).unique();
				cuOrg.setId(Utility.GetGUID());
			}
			if (cuOrg != null) {
				cuOrg.setUser_id(currentUser.getUser_id());
				String json = cuOrg.getStruct();
				org = Utility.CreateGson().fromJson(json, mapTypeToken);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * 保存组织结构
	 */
	public void SaveOrgStruct () {
		// Updates the row matching code and user, or builds a new one from the current user. The
		// structure comes from getOrgStruct(false), so it never triggers a load, and a null org is
		// stored as "null".
		try {
			Sys_orgDao orgDao = DBHelper.getSession(getApplicationContext(), true).getSys_orgDao();
			Sys_org cuOrg = orgDao.queryBuilder().where(Sys_orgDao.Properties.Code.eq(getCurrentUser(false).getOrg_code()), Sys_orgDao.Properties.User_id.eq(getCurrentUser(false).getUser_id())).unique();
			if (cuOrg == null) {
				cuOrg = new Sys_org();
				cuOrg.setId(Utility.GetGUID());
				cuOrg.setCode(getCurrentUser(false).getOrg_code());
				cuOrg.setName(getCurrentUser(false).getOrg_name());
				cuOrg.setServer_id(getCurrentUser(false).getOrg_id());
			}
			cuOrg.setStruct(getOrgStruct(false));
			cuOrg.setUser_id(getCurrentUser(false).getUser_id());
			orgDao.insertOrReplace(cuOrg);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * @param load 是否加载缓存
	 * @return
	 */
	public Local_user getCurrentUser (boolean load) {
		// Passing loadIfNull as true means the database is queried whenever currentUser is null,
		// whatever load says. This includes calls such as getCurrentUser(false).
		return getCurrentUser(load, true);
	}

	/**
	 * 获得当前用户
	 *
	 * @param load 是否加载缓存
	 * @param loadIfNull 是否空加载缓存
	 * @return
	 */
	public Local_user getCurrentUser (boolean load, boolean loadIfNull) {
		// 设置缓存数据
		if (currentUser == null && load) {
			loadCurrentUser();
			if (currentUser != null) {
				//获得缓存目录
				currentUser.setCacheDir(FileHelper.getCacheDir(currentUser.getUser_id() + "/"));
				//设置加密密码
				currentUser.setEncryptPassword(SecurityHelper.EncryptMD5_L32(currentUser.getPassword()));
			}
		} else if (currentUser == null && loadIfNull) {
			loadCurrentUser();
			if (currentUser != null) {
				currentUser.setCacheDir(FileHelper.getCacheDir(currentUser.getUser_id() + "/"));
				currentUser.setEncryptPassword(SecurityHelper.EncryptMD5_L32(currentUser.getPassword()));
			}
		}
		return currentUser;
	}

	/**
	 * 设置对应的用户
	 * 记录缓存目录和密码
	 *
	 * @param currentUser
	 */
	public void setCurrentUser (Local_user currentUser) {

		// Setting null clears the user. A non-null user always gets its cache directory and
		// encrypted password recomputed from its id and password.
		this.currentUser = currentUser;
		if (this.currentUser != null) {
			currentUser.setCacheDir(FileHelper.getCacheDir(currentUser.getUser_id() + "/"));
			currentUser.setEncryptPassword(SecurityHelper.EncryptMD5_L32(currentUser.getPassword()));
		}
	}

	/**
	 * 加载当前用户，处理登陆模式和当前用户
	 */
	private void loadCurrentUser () {
		try {
			DaoSession session = DBHelper.getSession(this, false);
			Local_userDao userDao = session.getLocal_userDao();
			// Picks the status-1 row with the newest lastlogintime. A blank login mode is filled
			// as "username". loadLocalSetting is called even when no row matches, and ignores
			// null.
			currentUser = userDao.queryBuilder().where(Local_userDao.Properties.Status.eq(1)).orderDesc(Local_userDao.Properties.Lastlogintime).limit(1).unique();
			if (currentUser != null && TextUtils.isEmpty(currentUser.getLoginmode()))
				currentUser.setLoginmode("username");
			loadLocalSetting(session, currentUser);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * 加载用户的本地设置
	 *
	 * @param session
	 * @param cuser
	 */
	public void loadLocalSetting (DaoSession session, Local_user cuser) {
		// Replaces the user's settings map with every stored row for that user id, keyed by code.
		// With duplicate codes, the last row listed wins.
		if (cuser != null) {
			cuser.settings = new HashMap<String, Local_setting>();
			Local_settingDao settingDao = session.getLocal_settingDao();
			List<Local_setting> items = settingDao.queryBuilder().where(Local_settingDao.Properties.User_id.eq(cuser.getUser_id())).list();
			for (Local_setting item : items) {
				cuser.settings.put(item.getCode(), item);
			}
		}
	}

	/**
	 * 保存本地设置
	 *
	 * @param code
	 * @param value
	 */
	public void saveLocalSetting (String code, String value) {
		// Only updates an existing setting row. A code with no row leaves item null, and the
		// failure is just logged. Listeners get the changed code through the broadcast.
		try {
			Local_settingDao settingDao = DBHelper.getSession(this, true).getLocal_settingDao();
			Local_setting item = settingDao.queryBuilder().where(Local_settingDao.Properties.Code.eq(code), Local_settingDao.Properties.User_id.eq(currentUser.getUser_id())).limit(1)
					.unique();
			item.setValue(value);
			settingDao.insertOrReplace(item);
			currentUser.settings.put(code, item);
			BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.priberel.teacher.localSettingChange", code);

		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * 获得当前进程名称
	 *
	 * @param context
	 * @return process name
	 */
	public static String getCurrentProgressName (Context context) {
		// 获得pid
		int pid = android.os.Process.myPid();
		// 获得进程列表，取进程名称
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Finds the running process entry whose pid equals this process's pid. It returns null
		// when there is no match or the lookup throws.
		try {
			for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
				if (appProcess.pid == pid) {
					return appProcess.processName;
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return null;
	}

	/**
	 * 获得本地版本名称
	 */
	public String getVersionCode () {

		// Returns the package versionName and caches it. If the lookup fails it stays null and is
		// retried on the next call.
		if (clientVersion == null) {

			PackageManager packageManager = this.getPackageManager();// 获取packagemanager
			PackageInfo packInfo;
			try {
				packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				clientVersion = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return clientVersion;

	}

	/**
	 * 解析消息并设置私有服务，同时写入缓存
	 *
	 * @param msg
	 */
	public void setPrivateService (String msg) {
		// Expects a JSON envelope whose "message" field holds the service configuration as nested
		// JSON. It is parsed and written to the file cache under "service"/"private". An empty
		// message leaves the previous configuration in place.
		Gson gson = Utility.CreateGson();
		try {
			HashMap<String, Object> map = gson.fromJson(msg, mapTypeToken);
			String json = map.get("message").toString();
			if (!TextUtils.isEmpty(json)) {
				privateService = gson.fromJson(json, PrivateServiceMsg.class);
				FileCacheHelper fileCache = new FileCacheHelper(getApplicationContext());
				fileCache.save("service", "private", gson.toJson(privateService));
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * Null means no private configuration has been read into memory yet. The address getters then
	 * try the file cache.
	 */
	public PrivateServiceMsg privateService = null;
	public String resVersion = "";
	/**
	 * Stays -1 until the class-list reply in onService supplies a non-empty teacher type.
	 */
	public int teacherType = -1;
	public int teacherId;
	// 班级ID
	public String class_type_num = "";
	public boolean isCall;
	// 视频背景图
   public String videoImgBase64;
	public HashMap<String, String> lmMap = new HashMap<>();
	public String qmVersion;


	/**
	 * 是否是私有服务，存在缓存时从缓存加载
	 *
	 * @return
	 */
	public boolean isPrivateService () {
		// Reads the file cache on every call and replaces privateService when the entry exists. It
		// returns true only if reading and parsing succeed.
		FileCacheHelper fileCache = new FileCacheHelper(getApplicationContext());
		try {

			if (fileCache.isExist("service", "private")) {
				privateService = Utility.CreateGson().fromJson(fileCache.get("service", "private"), PrivateServiceMsg.class);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	public String getServerUrl () {
		if (privateService != null || isPrivateService()) {
			return "http://" + privateService.getWeb_addr() + ":" + privateService.getWeb_port() + "/";
		} else {
			return getResources().getString(R.string.serverUrl);
		}
	}

	/**
	 * Same selection as getServerUrl, but with the HTTP file-server address and port.
	 */
	public String getFileServerUrl () {
		if (privateService != null || isPrivateService()) {
			return "http://" + privateService.getHttpfile_addr() + ":" + privateService.getHttpfile_port() + "/";
		} else {
			return getResources().getString(R.string.fileServerUrl);
		}
	}
	public String getImServerAddr () {
		if (privateService != null || isPrivateService()) {
			return privateService.getIm_addr();
		} else {
			return getResources().getString(R.string.imServerAddr);
		}
	}

	/**
	 * The private port is stored as a string and parsed here. A non-numeric value throws
	 * NumberFormatException.
	 */
	public Integer getImServerPort () {
		if (privateService != null || isPrivateService()) {
			return Integer.parseInt(privateService.getIm_port());
		} else {
			return getResources().getInteger(R.integer.imServerPort);
		}
	}

	public String getTcpServerAddr () {
		if (privateService != null || isPrivateService()) {
			return privateService.getTcpfile_addr();
		} else {
			return getResources().getString(R.string.tcpServerAddr);
		}
	}

	public Integer getTcpServerPort () {
		if (privateService != null || isPrivateService()) {
			return Integer.parseInt(privateService.getTcpfile_port());
		} else {
			return getResources().getInteger(R.integer.tcpServerPort);
		}
	}

	/**
	 * Unlike the HTTP getters, this builds a wss address with no trailing slash.
	 */
	public String getSignalServer() {
		if(privateService != null || isPrivateService()) {
			return "wss://"+privateService.getRtc_addr()+":"+privateService.getRtc_port();
		} else {
			return getResources().getString(R.string.signalServer);
		}
	}

	public String getDefaultLoginMode () {
		return getResources().getString(R.string.default_login_mode);
	}

	public boolean isIntranet () {
		return getResources().getBoolean(R.bool.isIntranet);
	}

	public boolean isSingleOrg () {
		return getResources().getBoolean(R.bool.isSingleOrg);
	}

	/**
	 * getCurrentUser(false) may still load the user from the database, but org is checked
	 * directly. An unloaded org therefore counts as needing login.
	 */
	public boolean isNeedLogin () {
		return (TextUtils.isEmpty(getSessionId()) || getCurrentUser(false) == null || org == null);
	}

	public String getSessionId () {
		return sessionId;
	}


	public String getLoginResultMsg () {
		return loginResultMsg;
	}
	public void setSessionId (String sessionId) {
		this.sessionId = sessionId;
	}

	public void setLoginResultMsg (String loginResultMsg) {
		this.loginResultMsg = loginResultMsg;
	}


	/**
	 * Returns null until onCreate has run.
	 */
	public static MeansApplication getInstance () {
		return myapp;
	}

	public String SSID;
	public String EnSSID;

	public ArrayList<OutGroupElement> outGroups = new ArrayList<OutGroupElement>();
	public ArrayList<OutGroupElement> outUsers = new ArrayList<OutGroupElement>();
	public ArrayList<ContactsElement> contactsGroups = new ArrayList<ContactsElement>();
	public ArrayList<ContactsElement> contactsUsers = new ArrayList<ContactsElement>();
	/**
	 * Cleared on every successful login before the per-user data is reloaded.
	 */
	public List<MailAccount> mailAccounts = new ArrayList<>();
}
