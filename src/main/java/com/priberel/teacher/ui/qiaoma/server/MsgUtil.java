/*
 * Builds command messages for the box, each stamped with the token held by the application. It
 * sends each one by serializing the object to JSON with Gson and emitting it as a local broadcast
 * with action com.priberel.teacher.sendMsg. Every public method creates a fresh message, fills its
 * fields from the arguments and calls send, and nothing is kept between calls.
 */
package com.priberel.teacher.ui.qiaoma.server;

import android.content.Context;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.qiaoma.msg.GetImgB64;
import com.priberel.teacher.ui.qiaoma.msg.ListCourse;
import com.priberel.teacher.ui.qiaoma.msg.ListCurricula;
import com.priberel.teacher.ui.qiaoma.msg.ListLesson;
import com.priberel.teacher.ui.qiaoma.msg.LogOut;
import com.priberel.teacher.ui.qiaoma.msg.OpenApp;
import com.priberel.teacher.ui.qiaoma.msg.Player;
import com.priberel.teacher.ui.qiaoma.msg.RegSN;
import com.priberel.teacher.ui.qiaoma.msg.StartLm;
import com.priberel.teacher.ui.qiaoma.msg.Volume;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;

public class MsgUtil {
	
	/**
	 * Reads the token anew on each call, so a message built after the token changes carries the
	 * new value.
	 */
	public static String getToken(Context context) {
		MeansApplication app = Utility.GetApplication(context);
		return app.QIAOMA_TOKEN;
	}
	
	/**
	 * This method only hands over the JSON string; actual delivery depends on whatever receives
	 * that broadcast action.
	 */
	public static void send(Context context, Object obj) {
		Gson gson = Utility.CreateGson();
		BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.sendMsg", gson.toJson(obj));
	}
	
	public static void logout(Context context) {
		LogOut msg = new LogOut(getToken(context));
		send(context, msg);
	}
	
	public static void boxlm(Context context, String cmd, String name, String liveUrl) {
		StartLm msg = new StartLm(getToken(context));
		msg.setCmd(cmd);
		msg.setName(name);
		msg.setLiveUrl(liveUrl);
		send(context, msg);
	}
	
	public static void videoPlay(Context context, String action, String args, int videoTimeMs) {
		videoPlay(context, action, null, args, videoTimeMs);
	}
	
	/**
	 * Maps a Chinese action label to a player command. An unknown label still sends a Player
	 * message, with no command set.
	 */
	public static void videoPlay(Context context, String action, String type, String args, int videoTimeMs) {
		Player msg = new Player(getToken(context));
		if(action.equals("播放")) {
			msg.setCmd("play");
			// A type is joined in front of the arguments with a comma, so type "x" and args "y"
			// give "x,y".
			if(type != null)
				msg.setArgs(type + "," + args);
			else
				msg.setArgs(args);
		}else if(action.equals("关闭")) {
			msg.setCmd("close");
		}else if(action.equals("暂停")) {
			msg.setCmd("pause");
		}else if(action.equals("继续")) {
			msg.setCmd("start");
		}else if(action.equals("结束")) {
			msg.setCmd("stop");
		}else if(action.equals("跳转")) {
			msg.setCmd("seekTo");
			// videoTimeMs is used only by the seek command. Every other branch ignores it, and
			// only play forwards args.
			msg.setArgs(""+videoTimeMs);
		}else if(action.equals("获取长度")) {
			msg.setCmd("getDuration");
		}else if(action.equals("黑屏")) {
			msg.setCmd("black");
		}else if(action.equals("亮屏")) {
			msg.setCmd("cancelBlack");
		}else if(action.equals("循环播放")) {
			// Looping on and looping off share one command and differ only in the string argument.
			msg.setCmd("setLooping");
			msg.setArgs("true");
		}else if(action.equals("取消循环")) {
			msg.setCmd("setLooping");
			msg.setArgs("false");
		}else if(action.equals("下一张")) {
			msg.setCmd("next");
		}else if(action.equals("上一张")) {
			msg.setCmd("previous");
		}
		send(context, msg);
	}
	
	public static void volume(Context context, String val) {
		Volume msg = new Volume(getToken(context));
		msg.setDirection(val);
		send(context, msg);
	}
	
	public static void GetThumbnail(Context context, String code) {
		GetImgB64 msg = new GetImgB64(getToken(context));
		msg.setCode(code);
		send(context, msg);
	}
	
	public static void GetListCurricula(Context context, int type) {
		ListCurricula msg = new ListCurricula(getToken(context));
		msg.setType(type);
		send(context, msg);
	}
	
	public static void GetListCourse(Context context, String id, int course_type, int class_type) {
		ListCourse msg = new ListCourse(getToken(context));
		msg.setCurricula_id(id);
		msg.setType(course_type);
		msg.setClass_type(class_type);
		send(context, msg);
	}
	
	public static void GetListLesson(Context context, String id, int type) {
		ListLesson msg = new ListLesson(getToken(context));
		msg.setCourse_id(id);
		msg.setType(type);
		send(context, msg);
	}
	
	/**
	 * 打开、关闭盒子上的AndroidApp，状态为0时附带登录账号信息
	 */
	public static void openApp(Context context, int status) {
		MeansApplication app = Utility.GetApplication(context);
    	// When status is 0, the current user must exist, because its login name and password are
    	// read from it directly.
    	Local_user user = app.getCurrentUser(false);
		OpenApp msg = new OpenApp(app.QIAOMA_TOKEN);
		msg.setStatus(status);
		// Only status 0 carries the account and a timestamp in whole seconds; for example,
		// 12345678 ms becomes "12345".
		if(status == 0) {
			msg.setTimeStamp(System.currentTimeMillis()/1000+"");
			msg.setAccount(user.getLoginname());
			msg.setPassword(user.getPassword());
		}
		send(context, msg);
	}
	
	public static void regsn(Context context, String className, String kinder, String percen, String teacherId) {
		MeansApplication app = Utility.GetApplication(context);
    	Local_user user = app.getCurrentUser(false);
		RegSN msg = new RegSN(app.QIAOMA_TOKEN);
		msg.setName(user.getName());
		// Sex code 0 maps to "男", and any other value maps to "女".
		msg.setSex(user.getSex() == 0 ? "男" : "女");
		msg.setClassName(className);
		msg.setKinder(kinder);
		msg.setPercen(percen);
		msg.setTeacherId(teacherId);
		// Unlike openApp, this timestamp stays in milliseconds as a number.
		msg.setCurrentTimeMillis(System.currentTimeMillis());
		String base64 = Utility.getMyHeadBase64Str(context, user);
		// The head image is attached only when a Base64 string could be produced; otherwise the
		// field is left unset.
		if(base64 != null) {
			msg.setImgStr(base64);
		}
		send(context, msg);
	}
	
}
