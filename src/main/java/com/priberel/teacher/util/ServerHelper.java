/*
 * Sends JSON service requests to a task-message server over HTTP and keeps the organisation
 * structure held by MeansApplication (departments, roles, users, friends) in step with the server.
 * Each service call adds app, service and sessionId to its arguments, POSTs them to serverUrl +
 * "TaskMsgService", and reads the reply's "code": 501 re-logs in with the stored credentials and
 * retries up to three times with growing delays, and 502 clears the user and logs out. syncOrgInfo
 * fetches the whole structure, ArrangeOrgStruct turns its positional arrays into id-keyed maps,
 * and updateOrgStruct applies single server-reported changes to those same maps and saves them.
 * The remaining helpers check and download cached head images on background threads, read and
 * update attachment rows, and upload or download files with progress sent to an optional listener.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.bean.CommonResult;
import com.priberel.teacher.db.Attachment;
import com.priberel.teacher.db.AttachmentDao;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.util.listener.HttpUploadAttachListener;
import com.priberel.teacher.util.pinyin.PinyinFormat;
import com.priberel.teacher.util.pinyin.PinyinHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * 家校通·园丁 数据服务帮助类
 */
public class ServerHelper {

	public static final String AppCode_UserHead = "sys.userHead";

	/**
	 * 数据服务请求
	 * 
	 * @param appCode
	 * @param serviceName
	 * @param argsMap
	 * @return 响应数据
	 * @throws Exception 
	 */
	public static HashMap<String, Object> RequestService(String appCode, String serviceName, HashMap<String, Object> argsMap, MeansApplication application) throws Exception {
		// Delegates with retry 0, so any session-expiry re-login and any forced logout have
		// already happened before the reply is parsed here.
		String serverResp = RequestServiceString(appCode, serviceName, argsMap, application);
		Gson gson = Utility.CreateGson();
		HashMap<String, Object> map = null;
		if (serverResp != null) {
			// Gson returns null for empty input, so an empty body ends in the same "communication
			// failed" exception as a missing reply.
			map = gson.fromJson(serverResp, application.mapTypeToken);
		}
		// Only the presence of "code" is checked; a non-zero code is returned for the caller to
		// interpret.
		if (map == null) {
			throw new Exception("与服务器通讯失败");
		} else if (!map.containsKey("code")) {
			throw new Exception("无效的服务器响应");
		}
		return map;
	}
	
	/**
	 * 数据服务请求
	 * 
	 * @param appCode
	 * @param serviceName
	 * @param argsMap
	 * @return 响应结果
	 * @throws Exception
	 */
	public static String RequestServiceString(String appCode, String serviceName, HashMap<String, Object> argsMap, MeansApplication application) throws Exception {
		// Entry point with the retry counter at zero; the 501 handling below increments it on each
		// recursive call.
		return RequestServiceString(appCode, serviceName, argsMap, application, 0);
	}
		
	/**
	 * 数据服务请求
	 * 
	 * @param appCode
	 * @param serviceName
	 * @param argsMap
	 * @param retry 重新登录后再次发起请求的次数
	 * @return 响应结果
	 * @throws Exception
	 */
	public static String RequestServiceString(String appCode, String serviceName, HashMap<String, Object> argsMap, MeansApplication application, int retry) throws Exception {
		// Writes into the caller's map, so after the call that map also carries app, service and
		// sessionId.
		argsMap.put("app", appCode);
		argsMap.put("service", serviceName);
		// A non-null sessionId supplied by the caller is kept; otherwise the application's current
		// session is filled in.
		if(argsMap==null || !argsMap.containsKey("sessionId") || argsMap.get("sessionId")==null) {
			argsMap.put("sessionId", application.getSessionId());
		}
		
		Gson gson = Utility.CreateGson();
		// The map is serialised with its runtime class; this exact JSON text is the whole request
		// body.
		String jsonData = gson.toJson(argsMap, argsMap.getClass());
		
		//服务数据请求-json数据
		String serverResp = RequestService(application.getServerUrl(), jsonData, application); 
		
		//检查session
		try {
			// The reply is parsed a second time only to read its code. Any exception in this block
			// is logged and swallowed, so the caller still gets the raw reply string.
			HashMap<String, Object> json_map = null;
			if (serverResp != null) {
				json_map = gson.fromJson(serverResp, application.mapTypeToken);
			}
			if(json_map.containsKey("code")) {
				int code = Integer.parseInt(json_map.get("code").toString());
				switch(code) {
				case 501: //session 过期，重新登录
				{
					// Retries only while retry is below 3, so at most three re-login rounds (retry
					// 0, 1, 2); a sys/quit call is never retried, even when its session has
					// expired.
					if(retry<3 && !(appCode.equals("sys") && serviceName.equals("quit"))) {
						Utility.DebugMsg(serviceName + " Retry：" + retry);
						// Re-login uses the credentials stored on the local user record, passing 0
						// as the last argument.
						Local_user current = application.getCurrentUser(false);
						//重新登录
						application.login(current.getOrg_code(), current.getLoginname(), current.getMobile(), current.getPassword(), current.getLoginmode(), 0);

						//重新登录以后再次请求服务数据
						retry += 1;
						// The counter is incremented before the wait, so the pauses are 5000,
						// 10000 and 15000 ms, up to 30 s in total, all blocking the calling
						// thread.
						Thread.sleep(retry * 5000); //等待 retry*5 秒
						// The new session id replaces the expired one. Because the key now holds a
						// non-null value, the recursive call keeps it instead of refilling it.
						argsMap.put("sessionId", application.getSessionId());
						// The retried reply replaces serverResp, and its own 501/502 check runs
						// with the incremented counter, which is what bounds the recursion.
						serverResp = RequestServiceString(appCode, serviceName, argsMap, application, retry);
					}
					break;
				}
				case 502: //在其他客户端重新登录，此客户端要登出
				{
					// A quit call that receives 502 does not trigger a second logout; any other
					// service clears the current user before logging out.
					if(!serviceName.equals("quit")) {
						application.setCurrentUser(null);
						application.logout(true, "账号在别处登录");
					}
					break;
				}
				// Every other code, success included, passes through unchanged.
				default: break;
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		
		return serverResp;
	}
	
	
	
	/**
	 * 数据服务请求
	 * 
	 * @param appCode
	 * @param serviceName
	 * @param argsMap
	 * @return 响应结果
	 * @throws Exception
	 */
	public static String RequestService(String appCode, String serviceName, String argsMap, MeansApplication application) throws Exception {
		// String-argument entry point, starting with the retry counter at zero.
		return RequestService(appCode, serviceName, argsMap, application, 0);
	}
	
	/**
	 * 数据服务请求
	 * 
	 * @param appCode
	 * @param serviceName
	 * @param argsMap
	 * @param retry 重新登录后再次发起请求的次数
	 * @return 响应结果
	 * @throws Exception
	 */
	public static String RequestService(String appCode, String serviceName, String argsMap, MeansApplication application, int retry) throws Exception {
		Gson gson = Utility.CreateGson();
		// The JSON text is parsed into a fresh map, so the caller's string is never changed;
		// unlike the map variant, sessionId is always overwritten here.
		HashMap<String, Object> args = gson.fromJson(argsMap, application.mapTypeToken);
		args.put("app", appCode);
		args.put("service", serviceName);
		// The application's current session always wins over any sessionId already in the JSON.
		args.put("sessionId", application.getSessionId());
		
		String jsonData = gson.toJson(args, args.getClass());
		
		//服务数据请求-json数据
		String serverResp = RequestService(application.getServerUrl(), jsonData, application); 
		
		//检查session
		try {
			HashMap<String, Object> json_map = null;
			if (serverResp != null) {
				json_map = gson.fromJson(serverResp, application.mapTypeToken);
			}
			if(json_map.containsKey("code")) {
				int code = Integer.parseInt(json_map.get("code").toString());
				switch(code) {
				case 501: //session 过期，重新登录
				{
					// Only the service name is checked, so a "quit" under any app code is never
					// retried; the map variant checks sys and quit together.
					if(retry<3 && !serviceName.equals("quit")) {
						Utility.DebugMsg(serviceName + " Retry：" + retry);
						Local_user current = application.getCurrentUser(false);
						//重新登录
						application.login(current.getOrg_code(), current.getLoginname(), current.getMobile(), current.getPassword(), current.getLoginmode(), 0);

						//重新登录以后再次请求服务数据
						retry += 1;
						Thread.sleep(retry * 5000); //等待 retry*5 秒
						args.put("sessionId", application.getSessionId());
						// The retry passes the earlier jsonData, but the recursive call overwrites
						// sessionId with the application's session again, so it is sent with the
						// session set by the re-login.
						serverResp = RequestService(appCode, serviceName, jsonData, application, retry);
					}
					break;
				}
				case 502: //在其他客户端重新登录，此客户端要登出
				{
					if(!serviceName.equals("quit")) {
						application.setCurrentUser(null);
						application.logout(true, "您的账号已在别处登录");
					}
					break;
				}
				default: break;
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		
		return serverResp;
	}
		
	/**
	 * 发送数据服务请求
	 * @param serverUrl - 服务地址
	 * @param argsJson - 参数数据（json）
	 * @return
	 * @throws Exception
	 */
	public static String RequestService(String serverUrl, String argsJson, MeansApplication application) throws Exception {
		// The "no network" exception is not an IOException, so it passes the catch below
		// unchanged. Only I/O failures are turned into the generic "network failed" message.
		try {
			//网络是否连通
			if(DeviceHelper.GetNetState(application.getApplicationContext()).equals("no")) {
				throw new Exception("请开启网络！");
			}
			// The endpoint name is appended directly, so serverUrl must already end with its path
			// separator.
			URL url = new URL(serverUrl + "TaskMsgService");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);    
			conn.setDoOutput(true);   
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			// Declared as form-urlencoded, but the body written below is the raw JSON bytes with
			// no form encoding.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset", "utf-8");
			conn.connect();

			try {
				OutputStream os = null;
				os = new DataOutputStream(conn.getOutputStream());
				// A null or empty argument string is sent as "{}", so the body is never empty.
				if(TextUtils.isEmpty(argsJson)) {
					argsJson = "{}";
				}
				byte[] bytes = argsJson.getBytes("UTF-8");
				os.write(bytes);
				os.flush();
				os.close();

				// getInputStream throws an IOException for an error status, which becomes the
				// generic network message. readLine drops line breaks, so a multi-line reply comes
				// back joined into one string.
				BufferedReader bw=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String lines;
				String sb="";
				while((lines=bw.readLine())!=null){
					sb+=lines;
				}
				bw.close();

				return sb;
			} finally {
				// Runs on both the return path and the exception path, so the connection is
				// released either way.
				conn.disconnect();
			}
			
		}catch(IOException e) {
			// The original I/O error is only logged; callers see one fixed message.
			Utility.DebugError(e);
			throw new Exception("网络连接失败，请稍后再试！");
		}
	}
	
	/**
	 * 发送数据服务请求-请求数据放在url，get请求，不是post
	 * @param serverUrl
	 * @return
	 * @throws Exception
	 */
	public static String RequestService(String serverUrl, MeansApplication application) throws Exception {
		// Plain GET variant. Any query must already be in serverUrl; no body is sent, and the same
		// network check and error mapping apply.
		try {
			if(DeviceHelper.GetNetState(application.getApplicationContext()).equals("no")) {
				throw new Exception("请开启网络！");
			}
			URL url = new URL(serverUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);    
			conn.setDoOutput(false);   
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.connect();

			try {
				BufferedReader bw=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String lines;
				String sb="";
				while((lines=bw.readLine())!=null){
					sb+=lines;
				}
				bw.close();

				return sb;
			} finally {
				conn.disconnect();
			}
			
		}catch(IOException e) {
			Utility.DebugError(e);
			throw new Exception("网络连接失败，请稍后再试！");
		}
	}

	/**
	 * 同步组织结构
	 * 
	 * @param context 
	 * @return 运行结果信息
	 */
	public static CommonResult syncOrgInfo(final MeansApplication application, final Context context, boolean updateLastTime) {
		// stateCode 0 means the structure was stored, 1 means the server answered with a non-zero
		// code (message taken from the reply), and 2 means an exception (message from the
		// exception).
		CommonResult result = new CommonResult();
		try {
			// Base info only, so the request carries just sessionId.
			HashMap<String, Object> argsMap = createArgsMap(application, true);
			Gson gson = Utility.CreateGson();
			String mapjson = gson.toJson(argsMap);
			// Goes through the string variant, so expired sessions are retried and a 502 logs out
			// before the reply is used here.
			String serverResp = RequestService("sys", "getOrgInfo", mapjson, application); //组织机构数据服务请求
			Utility.DebugMsg(serverResp);
			HashMap<String, Object> org_map = gson.fromJson(serverResp, application.mapTypeToken);
			// Reshaping runs before the code check, so the reply must contain the deps, roles and
			// users arrays; a failure there is reported with stateCode 2.
			ArrangeOrgStruct(org_map, application);
			
			if(org_map.get("code").toString().equals("0")) {
				// Replaces the application's whole structure with the reshaped map, then persists
				// it.
				application.setOrg(org_map);
				application.SaveOrgStruct();
				result.stateCode = 0;
				// On success the message carries the raw server reply, not a readable text.
				result.message = serverResp;
				if(updateLastTime) {
					//保存最后更新组织结构的时间
					try {
						// Stamps the sync time on the current local user and writes it through a
						// writable DB session. A failure is only logged and does not change
						// stateCode 0.
						application.getCurrentUser(false).setOrg_lastupdatetime(new Date());
						DBHelper.getSession(context, true).getLocal_userDao().update(application.getCurrentUser(false));
					}catch(Exception e) { Utility.DebugError(e); }
				}
			} else {
				// The server's message is passed on as is; a reply without "message" throws and
				// ends in the stateCode 2 branch.
				result.stateCode = 1;
				result.message = org_map.get("message").toString();
			}
		} catch (Exception e) {
			Utility.DebugError(e);
			result.stateCode = 2;
			result.message = e.getMessage();
		}
		
		return result;
	}

	/**
	 * 组织结构整理 
	 */
	public static void ArrangeOrgStruct(HashMap org_map, Context context) {
		// LinkedHashMap keeps the server's row order while indexing each entry by its id string.
		// The Object[] casts below need the parsed JSON arrays in that form; any other shape
		// throws to the caller.
		HashMap<String, Object> deps = new LinkedHashMap<String, Object>();
		HashMap<String, Object> roles = new LinkedHashMap<String, Object>();
		HashMap<String, Object> users = new LinkedHashMap<String, Object>();
		HashMap<String, Object> friends = new LinkedHashMap<String, Object>();

		// Department rows are positional with six entries. A shorter row throws, and a repeated id
		// replaces the earlier entry.
		Object[] jobj_deps = (Object[])org_map.get("deps");
		int jobj_deps_len = jobj_deps.length;
		for(int i=0;i<jobj_deps_len;i++) {
			Object[] dep = (Object[])jobj_deps[i];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", dep[0]);
			map.put("code", dep[1]);
			map.put("name", dep[2]);
			map.put("parent_id", dep[3]);
			map.put("users", dep[4]);
			map.put("subDeps", dep[5]);
			deps.put(dep[0].toString(), map);
		}

		// Role rows are positional with eight entries, the last one being the description.
		Object[] jobj_roles = (Object[])org_map.get("roles");
		int jobj_roles_len = jobj_roles.length;
		for(int i=0;i<jobj_roles_len;i++) {
			Object[] role = (Object[])jobj_roles[i];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", role[0]);
			map.put("code", role[1]);
			map.put("name", role[2]);
			map.put("users", role[3]);
			map.put("type", role[4]);
			map.put("head_id", role[5]);
			map.put("allow_apply_join", role[6]);
			map.put("description", role[7]); //角色（群聊）描述信息
			roles.put(role[0].toString(), map);
		}

		// User rows are positional with eight entries; department membership and the two pinyin
		// forms are derived below.
		Object[] jobj_users = (Object[])org_map.get("users");
		int jobj_users_len = jobj_users.length;
		for(int i=0;i<jobj_users_len;i++) {
			Object[] user = (Object[])jobj_users[i];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", user[0]);
			map.put("code", user[1]);
			map.put("name", user[2]);
			map.put("head_id", user[3]);
			map.put("sex", user[4]);
			map.put("left", user[5]);
			map.put("right", user[6]);
			map.put("bottom", user[7]);
			// Every user starts as "online", whatever the server sent.
			map.put("imStatus", "online");
			//人员所属部门
			ArrayList<Integer> ali = new ArrayList<Integer>();
			// Membership is worked out by scanning every department's users list, so the cost is
			// departments times members for each user. Example: user 7 in dep "3" [5,7] and dep
			// "9" [7] gets deps [3,9] in map order; the break counts a repeated id once per
			// department.
			for(String userKey: deps.keySet()) {
				Object[] objarr = (Object[])((HashMap)deps.get(userKey)).get("users");
				for(Object obj: objarr) {
					// Both ids go through parseInt, so they must render as plain integers; a value
					// such as "7.0" throws out of the method.
					if(Integer.parseInt(obj.toString())==Integer.parseInt(user[0].toString())) {
						ali.add(Integer.valueOf(userKey));
						break;
					}
				}
			}
			// toArray yields Object[], the type that updateOrgStruct later casts the deps field
			// to.
			map.put("deps", ali.toArray()); //部门ID列表
			//中文名和英文名相关的拼音
			try {
				// A pinyin failure is only logged; the user is still added, just without "cc" or
				// "fc".
				String cc = PinyinHelper.getShortPinyin(user[2].toString(), context);
				map.put("cc", cc);
			}catch(Exception e) {
				Utility.DebugError(e);
			}
			try {
				String fc = PinyinHelper.convertToPinyinString(user[2].toString(), "", PinyinFormat.WITHOUT_TONE, context);
				map.put("fc", fc);
			}catch(Exception e) {
				Utility.DebugError(e);
			}
			users.put(user[0].toString(), map);
		}

		// The friends array is optional; without it, friends is still stored below as an empty
		// map.
		if(org_map.containsKey("friends")) {
			Object[] jobj = (Object[])org_map.get("friends");
			int jobj_len = jobj.length;
			for(int i=0;i<jobj_len;i++) {
				Object[] friend = (Object[])jobj[i];
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", friend[0]);
				map.put("code", friend[1]);
				map.put("name", friend[2]);
				map.put("head_id", friend[3]);
				map.put("sex", friend[4]);
				map.put("left", friend[5]);
				map.put("right", friend[6]);
				map.put("bottom", friend[7]);
				map.put("imStatus", "online");
				//人员所属部门
				ArrayList<Integer> ali = new ArrayList<Integer>();
				// Friends are not looked up in the departments; each one gets the single
				// department id 99.
				ali.add(99); //我的好友列
				map.put("deps", ali.toArray()); //部门ID列表
				//中文名和英文名相关的拼音
				try {
					String cc = PinyinHelper.getShortPinyin(friend[2].toString(), context);
					map.put("cc", cc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				try {
					String fc = PinyinHelper.convertToPinyinString(friend[2].toString(), "", PinyinFormat.WITHOUT_TONE, context);
					map.put("fc", fc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				friends.put(friend[0].toString(), map);
			}
		}

		// Overwrites the raw arrays in the caller's map in place, so afterwards deps, roles, users
		// and friends are id-keyed maps.
		org_map.put("deps", deps);
		org_map.put("roles", roles);
		org_map.put("users", users);
		org_map.put("friends", friends);
	}

	/**
	 * 更新内存中的组织结构信息
	 * @param operatorType 操作类型
	 * @param info_map 服务端返回的具体更新动作信息
	 * @param context
	 */    
	public static void updateOrgStruct(String operatorType, HashMap<String, Object> info_map,Context context) {  
		// Applies one change, chosen by operatorType, to the maps inside the application's
		// structure. Arrays are never grown in place: each add or remove builds a new array and
		// puts it back. An unknown operatorType changes nothing but still saves and stamps the
		// update time.
		MeansApplication application = Utility.GetApplication(context);

		HashMap<String, Object> temp;
		// The casts require a structure already reshaped by ArrangeOrgStruct; friends is never
		// touched here.
		HashMap<String, Object> deps = (HashMap<String, Object>)application.getOrg().get("deps");
		HashMap<String, Object> roles = (HashMap<String, Object>)application.getOrg().get("roles");
		HashMap<String, Object> users = (HashMap<String, Object>)application.getOrg().get("users");

		//新增部门
		if(operatorType.equals("addDep")) {
			// If the parent is missing, the department is still added but is not linked into any
			// parent's subDeps.
			temp = (HashMap<String, Object>)deps.get(info_map.get("parent_id").toString());
			if(temp!=null) {
				//1、给父节点的部门的subDeps属性增加元素
				Object[] osubDeps = (Object[])temp.get("subDeps");
				// Appends by copying into an array one longer, e.g. subDeps [4,5] plus id 8 gives
				// [4,5,8]; there is no duplicate check.
				Object[] dest = new Object[osubDeps.length + 1];
				System.arraycopy(osubDeps, 0, dest, 0, osubDeps.length);
				dest[dest.length - 1] = info_map.get("id");
				temp.put("subDeps", dest);
				deps.put(info_map.get("parent_id").toString(), temp);
			}
			// Fills in missing users and subDeps with empty arrays so later Object[] casts find
			// arrays. The info_map itself is stored, keeping every key the server sent.
			Object[] empty = new Object[]{};
			if(!info_map.containsKey("users")) info_map.put("users", empty);
			if(!info_map.containsKey("subDeps")) info_map.put("subDeps", empty);
			//2、增加新增的部门
			deps.put(info_map.get("id").toString(), info_map);
		} 
		//更新部门
		else if(operatorType.equals("updateDep")) {
			// The old parent id is captured before parent_id is overwritten, because it is needed
			// to unlink the department afterwards.
			Object oldParentID = null;
			//父节点Id改变
			temp = (HashMap<String, Object>)deps.get(info_map.get("id").toString());
			if(temp!=null) {
				//记录原parent_id
				oldParentID = temp.get("parent_id");
				temp.put("code", info_map.get("code"));
				temp.put("name", info_map.get("name"));
				temp.put("parent_id", info_map.get("parent_id"));
				deps.put(info_map.get("id").toString(), temp);
			}
			// If the department is already listed under the new parent, for example when the
			// parent did not change, nothing else is done and the old parent is left as it is.
			temp = (HashMap<String, Object>)deps.get(info_map.get("parent_id").toString());
			if(temp!=null) {
				Object[] subDeps = (Object[])temp.get("subDeps");
				boolean isExist = false;
				for(Object osub: subDeps) {
					if(osub.toString().equals(info_map.get("id").toString())) {
						isExist = true;
						break;
					}
				}
				if(!isExist) {
					//1、给新父节点的部门的subDeps属性增加元素
					Object[] dest = new Object[subDeps.length + 1];
					System.arraycopy(subDeps, 0, dest, 0, subDeps.length);
					dest[dest.length - 1] = info_map.get("id");
					temp.put("subDeps", dest);
					deps.put(info_map.get("parent_id").toString(), temp);
					if(oldParentID!=null) {
						//2、在旧父节点的部门subDeps属性中移除当前部门
						HashMap<String, Object> oldp = (HashMap<String, Object>)deps.get(oldParentID.toString());
						if(oldp!=null) {
							Object[] oldSubDeps = (Object[])oldp.get("subDeps");
							// Fewer than two entries collapse to an empty array. Otherwise the
							// non-matching ids are copied into an array one shorter, e.g. [4,8,9]
							// without 8 gives [4,9].
							if(oldSubDeps.length<2) {
								oldp.put("subDeps", new Object[]{});
							} else {
								Object[] temp2 = new Object[oldSubDeps.length-1];
								int n = 0;
								for(Object os2: oldSubDeps) {
									if(!os2.toString().equals(info_map.get("id").toString())) {
										temp2[n] = os2;
										n++;
									} 
								}
								oldp.put("subDeps", temp2);
							}
							deps.put(oldParentID.toString(), oldp);
						}
					}
				}

			} 
		}
		//删除部门
		else if(operatorType.equals("deleteDep")) {
			// Only the department entry and its id in the parent's subDeps are removed; its
			// sub-departments and its members' deps lists are left unchanged.
			temp = (HashMap<String, Object>)deps.get(info_map.get("id").toString());
			if(temp!=null) {
				//1、移除该部门
				deps.remove(info_map.get("id").toString());
				//2、移除父节点的部门中subDeps的当前部门
				temp = (HashMap<String, Object>)deps.get(temp.get("parent_id").toString());
				// The parent is looked up through the removed department's parent_id, which is
				// still readable from temp after the remove.
				if(temp!=null) {
					Object[] subDeps = (Object[])temp.get("subDeps");
					if(subDeps.length<2) {
						temp.put("subDeps", new Object[]{});
					} else {
						Object[] temp2 = new Object[subDeps.length-1];
						int n = 0;
						for(Object os2: subDeps) {
							if(!os2.toString().equals(info_map.get("id").toString())) {
								temp2[n] = os2;
								n++;
							} 
						}
						temp.put("subDeps", temp2);
					}
					deps.put(temp.get("id").toString(), temp);
				}
			}
		} 
		//部门中增加人员
		else if(operatorType.equals("addDepUser")) {
			// Adds the listed users to the department by concatenating arrays, e.g. [1,2] plus [3]
			// gives [1,2,3], with no duplicate filtering. Each listed user that is known locally
			// then gets this department id appended.
			temp = (HashMap<String, Object>)deps.get(info_map.get("id").toString());
			if(temp!=null) {
				//1、部门增加成员
				Object[] depUsers = (Object[])temp.get("users");
				Object[] addusers = (Object[])info_map.get("users");
				Object[] temp2 = new Object[depUsers.length + addusers.length];
				System.arraycopy(depUsers, 0, temp2, 0, depUsers.length);
				System.arraycopy(addusers, 0, temp2, depUsers.length, addusers.length);
				temp.put("users", temp2);
				deps.put(info_map.get("id").toString(), temp);
				//2、成员的部门ID属性中增加当前部门
				for(Object ouser: addusers) {
					// Users missing from the local map are skipped; only the department side is
					// updated for them.
					temp = (HashMap<String, Object>)users.get(ouser.toString());
					if(temp!=null) {
						Object[] deps_b = (Object[])temp.get("deps");
						Object[] dest = new Object[deps_b.length+1];
						System.arraycopy(deps_b, 0, dest, 0, deps_b.length);
						dest[dest.length - 1] = info_map.get("id");
						temp.put("deps", dest);
						users.put(ouser.toString(), temp);
					}
				}
			}
		}
		//部门删除人员
		else if(operatorType.equals("deleteDepUser")) {
			// Removes the listed users from the department, then removes this department from each
			// user's deps.
			temp = (HashMap<String, Object>)deps.get(info_map.get("id").toString());
			if(temp!=null) {
				//1、部门减少成员
				Object[] depUsers = (Object[])temp.get("users");
				Object[] delusers = (Object[])info_map.get("users");
				// The new size assumes every listed user is currently a member: [1,2,3] minus [2]
				// gives size 2, filled with [1,3]. A size below 1 just empties the list.
				int newlen = depUsers.length - delusers.length;
				if(newlen<1) {
					temp.put("users", new Object[]{});
				} else {
					Object[] temp2 = new Object[newlen];
					int n = 0;
					for(Object ouser: depUsers) {
						boolean isDel = false;
						for(Object o: delusers) {
							if(o.toString().equals(ouser.toString())) {
								isDel = true;
								break;
							}
						}
						if(isDel==false) {
							temp2[n] = ouser;
							n++;
						}
					}
					temp.put("users", temp2);
				}
				deps.put(info_map.get("id").toString(), temp);
				//2、成员的部门ID属性中移除当前部门
				for(Object ouser: delusers) {
					temp = (HashMap<String, Object>)users.get(ouser.toString());
					if(temp!=null) {
						Object[] deps_b = (Object[])temp.get("deps");
						// A user left with fewer than two departments gets an empty list instead
						// of a filtered copy.
						if(deps_b.length<2) {
							temp.put("deps", new Object[]{});
						} else {
							Object[] temp2 = new Object[deps_b.length-1];
							int n = 0;
							for(Object onewuser: deps_b) {
								if(!onewuser.toString().equals(info_map.get("id").toString())) {
									temp2[n] = onewuser;
									n++;
								} 
							}
							temp.put("deps", temp2);
						}
						users.put(ouser.toString(), temp);
					}
				}
			}
		}
		//增加角色
		else if(operatorType.equals("addRole")) {
			// The role is rebuilt field by field with the same keys ArrangeOrgStruct uses, so
			// extra server keys are dropped; a role with the same id is replaced.
			temp = new HashMap<String, Object>();
			temp.put("id", info_map.get("id"));
			temp.put("code", info_map.get("code"));
			temp.put("name", info_map.get("name"));
			temp.put("users", info_map.get("users"));
			temp.put("type", info_map.get("type"));
			temp.put("head_id", info_map.get("head_id"));
			temp.put("allow_apply_join", info_map.get("allow_apply_join"));
			temp.put("description", info_map.get("description"));
			roles.put(info_map.get("id").toString(), temp);
		}
		//变更角色
		else if(operatorType.equals("updateRole")) {
			// Members are not touched here; only the descriptive fields and head_id are
			// overwritten.
			temp = (HashMap<String, Object>)roles.get(info_map.get("id").toString());
			if(temp!=null) {
				temp.put("code", info_map.get("code"));
				temp.put("name", info_map.get("name"));
				temp.put("type", info_map.get("type"));
				temp.put("head_id", info_map.get("head_id"));
				temp.put("description", info_map.get("description"));
				temp.put("allow_apply_join", info_map.get("allow_apply_join"));
				roles.put(info_map.get("id").toString(), temp);
			}
		}
		//删除角色
		else if(operatorType.equals("deleteRole")) {
			temp = (HashMap<String, Object>)roles.get(info_map.get("id").toString());
			if(temp!=null) {
				roles.remove(info_map.get("id").toString());
			}
		}
		//角色增加人员
		else if(operatorType.equals("addRoleUser")) {
			// Members are appended without a duplicate check. When the role is unknown locally, it
			// is created from the full "role" object in the reply, if one is present.
			temp = (HashMap<String, Object>)roles.get(info_map.get("id").toString());
			if(temp!=null) {
				Object[] roleUsers = (Object[])temp.get("users");
				Object[] addusers = (Object[])info_map.get("users");
				Object[] temp2 = new Object[roleUsers.length + addusers.length];
				System.arraycopy(roleUsers, 0, temp2, 0, roleUsers.length);
				System.arraycopy(addusers, 0, temp2, roleUsers.length, addusers.length);
				temp.put("users", temp2);
				roles.put(info_map.get("id").toString(), temp);
			} else { //角色不存在时，使用返回的角色信息增加该角色
				// The nested role must arrive as a map; its users value is stored as delivered.
				if(info_map.containsKey("role") && info_map.get("role")!=null) {
					HashMap<String, Object> temp0 = (HashMap<String, Object>)info_map.get("role");
					temp = new HashMap<String, Object>();
					temp.put("id", temp0.get("id"));
					temp.put("code", temp0.get("code"));
					temp.put("name", temp0.get("name"));
					temp.put("users", temp0.get("users"));
					temp.put("type", temp0.get("type"));
					temp.put("head_id", temp0.get("head_id"));
					temp.put("allow_apply_join", temp0.get("allow_apply_join"));
					temp.put("description", temp0.get("description"));
					roles.put(temp0.get("id").toString(), temp);
				}
			}
		}
		//角色删除人员
		else if(operatorType.equals("deleteRoleUser")) {
			temp = (HashMap<String, Object>)roles.get(info_map.get("id").toString());
			if(temp!=null) {
				//被删除的成员中含有自己时删除此角色，否则仅从角色中移除这些成员
				Object[] delusers = (Object[])info_map.get("users");
				boolean isNeedDel = false;
				for(Object ouser: delusers) {
					if(application.getCurrentUser(false).getUser_id()==Integer.parseInt(ouser.toString())) {
						isNeedDel = true;
						break;
					}
				}
				// If the current user is among those removed, the whole role is dropped locally
				// instead of shrinking its member list.
				if(isNeedDel) {
					roles.remove(info_map.get("id").toString());
				} else {
					Object[] roleUsers = (Object[])temp.get("users");
					
					// Same sizing rule as for department members: current count minus removed
					// count, with a result below 1 giving an empty list.
					int newlen = roleUsers.length - delusers.length;
					if(newlen<1) {
						temp.put("users", new Object[]{});
					} else {
						Object[] temp2 = new Object[newlen];
						int n = 0;
						for(Object ouser: roleUsers) {
							boolean isDel = false;
							for(Object o: delusers) {
								if(o.toString().equals(ouser.toString())) {
									isDel = true;
									break;
								}
							}
							if(isDel==false) {
								temp2[n] = ouser;
								n++;
							}
						}
						temp.put("users", temp2);
					}
					roles.put(info_map.get("id").toString(), temp);
				}
			}
		}
		//增加员工
		else if(operatorType.equals("addUser")) {
			// New user maps get the same shape as arranged ones: blank left and bottom, the mobile
			// number in right, sex defaulting to 0, status "online", and deps as sent.
			temp = new HashMap<String, Object>();
			temp.put("id", info_map.get("id"));
			temp.put("code", info_map.get("code"));
			temp.put("name", info_map.get("name"));
			temp.put("head_id", info_map.get("head_id"));
			if(!info_map.containsKey("sex")) {
				temp.put("sex", 0);
			} else {
				temp.put("sex", info_map.get("sex"));
			}
			temp.put("left", "");
			temp.put("right", info_map.get("mobile"));
			temp.put("bottom", "");
			temp.put("imStatus", "online");
			temp.put("deps", info_map.get("deps"));
			//中文名和英文名相关的拼音
			try {
				String cc = PinyinHelper.getShortPinyin(info_map.get("name").toString(), context);
				temp.put("cc", cc);
			}catch(Exception e) {
				Utility.DebugError(e);
			}
			try {
				String fc = PinyinHelper.convertToPinyinString(info_map.get("name").toString(), "", PinyinFormat.WITHOUT_TONE, context);
				temp.put("fc", fc);
			}catch(Exception e) {
				Utility.DebugError(e);
			}
			users.put(info_map.get("id").toString(), temp);
			//1、部门增加成员
			Object[] userDeps = (Object[])info_map.get("deps");
			// Each listed department that exists locally gets the user id appended; unknown
			// departments are skipped.
			for(Object odep: userDeps) {
				temp = (HashMap<String, Object>)deps.get(odep.toString());
				if(temp!=null) {
					Object[] users_a = (Object[])temp.get("users");
					Object[] temp2 = new Object[users_a.length + 1];
					System.arraycopy(users_a, 0, temp2, 0, users_a.length);
					temp2[temp2.length - 1] = info_map.get("id");
					temp.put("users", temp2);
					deps.put(odep.toString(), temp);
				}
			}
		}
		//修改员工
		else if(operatorType.equals("updateUser")) {
			// Nothing changes for an unknown id; left, bottom and imStatus keep their previous
			// values.
			temp = (HashMap<String, Object>)users.get(info_map.get("id").toString());
			if(temp!=null) {
				temp.put("code", info_map.get("code"));
				temp.put("name", info_map.get("name"));
				temp.put("head_id", info_map.get("head_id"));
				if(!info_map.containsKey("sex")) {
					temp.put("sex", 0);
				} else {
					temp.put("sex", info_map.get("sex"));
				}
				temp.put("right", info_map.get("mobile"));
				// The user's deps list is replaced, but the departments' users arrays are not
				// updated to match.
				temp.put("deps", info_map.get("deps"));
				//中文名和英文名相关的拼音
				try {
					String cc = PinyinHelper.getShortPinyin(info_map.get("name").toString(), context);
					temp.put("cc", cc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				try {
					String fc = PinyinHelper.convertToPinyinString(info_map.get("name").toString(), "", PinyinFormat.WITHOUT_TONE, context);
					temp.put("fc", fc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				users.put(info_map.get("id").toString(), temp);
			}
		}
		//删除员工
		else if(operatorType.equals("deleteUsers") || operatorType.equals("disableUsers")) {
			// Delete and disable are handled alike: each known user is removed from users and from
			// the users array of every department in their deps list.
			Object[] disUsers = (Object[])info_map.get("users");
			for(Object ouser: disUsers) {
				temp = (HashMap<String, Object>)users.get(ouser.toString());
				if(temp!=null) {
					users.remove(ouser.toString()); //移除DepUser
					//移除users(部门成员)
					Object[] userDeps = (Object[])temp.get("deps");
					for(Object odep: userDeps) {
						HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(odep.toString());
						if(dep!=null) {
							//1、部门减少成员
							Object[] users_d = (Object[])dep.get("users");
							// A department with fewer than two members becomes empty; otherwise
							// the user's id is filtered out of a copy one shorter.
							if(users_d.length < 2) {
								dep.put("users", new Object[]{});
							} else {
								Object[] temp2 = new Object[users_d.length - 1];
								int n = 0;
								for(Object ouser0: users_d) {
									if(!ouser0.toString().equals(temp.get("id").toString())) {
										temp2[n] = ouser0;
										n++;
									}
								}
								dep.put("users", temp2);
							}
							deps.put(odep.toString(), dep);
						}
					}
					
				}
			}
		}
		//修改部门人员所属部门
		else if(operatorType.equals("updateUserDep")) {
			// Moves one user from old_dep_id to new_dep_id. The user's own deps array is edited in
			// place before the two department lists are changed.
			temp = (HashMap<String, Object>)users.get(info_map.get("user_id").toString());
			HashMap<String, Object> tempold = (HashMap<String, Object>)deps.get(info_map.get("old_dep_id").toString());
			HashMap<String, Object> tempnew = (HashMap<String, Object>)deps.get(info_map.get("new_dep_id").toString());
			if(temp!=null) {
				//更新人员的所属部门以存储新部门ID
				Object[] userOldDeps = (Object[])temp.get("deps");
				// Every occurrence of the old id is swapped for the new one, so the array keeps
				// its length.
				for(int k=0;k<userOldDeps.length;k++) {
					if(info_map.get("old_dep_id").toString().equals(userOldDeps[k].toString())) {
						userOldDeps[k] = info_map.get("new_dep_id");
					}
				}
				temp.put("deps", userOldDeps);
				users.put(info_map.get("user_id").toString(), temp);
				//老部门移除 user_id
				if(tempold!=null) {
					Object[] olduserids = (Object[])tempold.get("users");
					// The new array is one shorter than the old one, which requires the user to be
					// listed in the old department exactly once.
					Object[] temp0 = new Object[olduserids.length-1];
					int n = 0;
					for(Object olduserid: olduserids) {
						if(!olduserid.toString().equals(info_map.get("user_id").toString())) {
							temp0[n] = olduserid;
							n++;
						}
					}
					tempold.put("users", temp0);
					deps.put(info_map.get("old_dep_id").toString(), tempold);
				} 
				//新部门增加user_id
				if(tempnew!=null) {
					// The user id is appended to the new department without checking whether it is
					// already there.
					Object[] newuserids = (Object[])tempnew.get("users");
					Object[] temp2 = new Object[newuserids.length+1];
					System.arraycopy(newuserids, 0, temp2, 0, newuserids.length);
					temp2[temp2.length - 1] = info_map.get("user_id");
					tempnew.put("users", temp2);
					deps.put(info_map.get("new_dep_id").toString(), tempnew);
				} 
			}
		}
		//启用员工
		else if(operatorType.equals("enableUsers")) {
			// Re-enabled users come in the "content" array and are rebuilt exactly as addUser
			// does.
			Object[] enabUsers = (Object[])info_map.get("content");
			for(Object anewuser: enabUsers) {
				Gson gson = Utility.CreateGson();
				// Serialising each element and parsing it back gives a map, whatever type Gson
				// chose for the nested object.
				HashMap<String,Object> temp0 = gson.fromJson(gson.toJson(anewuser), application.mapTypeToken);
				HashMap<String, Object> newuser = new HashMap<String, Object>();
				newuser.put("id", temp0.get("id"));
				newuser.put("code", temp0.get("code"));
				newuser.put("name", temp0.get("name"));
				newuser.put("head_id", temp0.get("head_id"));
				if(!temp0.containsKey("sex")) {
					newuser.put("sex", 0);
				} else {
					newuser.put("sex", temp0.get("sex"));
				}
				newuser.put("left", "");
				newuser.put("right", temp0.get("mobile"));
				newuser.put("bottom", "");
				newuser.put("imStatus", "online");
				newuser.put("deps", temp0.get("deps"));
				//中文名和英文名相关的拼音
				try {
					String cc = PinyinHelper.getShortPinyin(temp0.get("name").toString(), context);
					newuser.put("cc", cc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				try {
					String fc = PinyinHelper.convertToPinyinString(temp0.get("name").toString(), "", PinyinFormat.WITHOUT_TONE, context);
					newuser.put("fc", fc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				users.put(newuser.get("id").toString(), newuser);
				//1、部门增加成员
				Object[] userDeps = (Object[])temp0.get("deps");
				for(Object odep: userDeps) {
					temp = (HashMap<String, Object>)deps.get(odep.toString());
					if(temp!=null) {
						Object[] users_a = (Object[])temp.get("users");
						Object[] temp2 = new Object[users_a.length + 1];
						System.arraycopy(users_a, 0, temp2, 0, users_a.length);
						temp2[temp2.length - 1] = temp0.get("id");
						temp.put("users", temp2);
						deps.put(odep.toString(), temp);
					}
				}
			}
		}
		//导入人员信息
		else if(operatorType.equals("importOrgInfo")) {
			//新部门
			Object[] newDeps = (Object[])info_map.get("deps");
			// Departments are imported before users, so imported users can join departments
			// created in the same import; each department is linked to its parent as in addDep.
			for(Object adep: newDeps) {
				Gson gson = Utility.CreateGson();
				HashMap<String,Object> newdep = gson.fromJson(gson.toJson(adep), application.mapTypeToken);
				temp = (HashMap<String, Object>)deps.get(newdep.get("parent_id").toString());
				if(temp!=null) {
					//1、给父节点的部门的subDeps属性增加元素
					Object[] osubDeps = (Object[])temp.get("subDeps");
					Object[] dest = new Object[osubDeps.length + 1];
					System.arraycopy(osubDeps, 0, dest, 0, osubDeps.length);
					dest[dest.length - 1] = newdep.get("id");
					temp.put("subDeps", dest);
					deps.put(newdep.get("parent_id").toString(), temp);
				}
				Object[] empty = new Object[]{};
				if(!newdep.containsKey("users")) newdep.put("users", empty);
				if(!newdep.containsKey("subDeps")) newdep.put("subDeps", empty);
				//2、增加新增的部门
				deps.put(newdep.get("id").toString(), newdep);
			}
			//新用户
			Object[] newUsers = (Object[])info_map.get("users");
			// Imported users are built like enabled users and appended to every listed department
			// that exists by then.
			for(Object anewuser: newUsers) {
				Gson gson = Utility.CreateGson();
				HashMap<String,Object> temp0 = gson.fromJson(gson.toJson(anewuser), application.mapTypeToken);
				HashMap<String, Object> newuser = new HashMap<String, Object>();
				newuser.put("id", temp0.get("id"));
				newuser.put("code", temp0.get("code"));
				newuser.put("name", temp0.get("name"));
				newuser.put("head_id", temp0.get("head_id"));
				if(!temp0.containsKey("sex")) {
					newuser.put("sex", 0);
				} else {
					newuser.put("sex", temp0.get("sex"));
				}
				newuser.put("left", "");
				newuser.put("right", temp0.get("mobile"));
				newuser.put("bottom", "");
				newuser.put("imStatus", "online");
				newuser.put("deps", temp0.get("deps"));
				//中文名和英文名相关的拼音
				try {
					String cc = PinyinHelper.getShortPinyin(temp0.get("name").toString(), context);
					newuser.put("cc", cc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				try {
					String fc = PinyinHelper.convertToPinyinString(temp0.get("name").toString(), "", PinyinFormat.WITHOUT_TONE, context);
					newuser.put("fc", fc);
				}catch(Exception e) {
					Utility.DebugError(e);
				}
				users.put(newuser.get("id").toString(), newuser);
				//1、部门增加成员
				Object[] userDeps = (Object[])temp0.get("deps");
				for(Object odep: userDeps) {
					temp = (HashMap<String, Object>)deps.get(odep.toString());
					if(temp!=null) {
						Object[] users_a = (Object[])temp.get("users");
						Object[] temp2 = new Object[users_a.length + 1];
						System.arraycopy(users_a, 0, temp2, 0, users_a.length);
						temp2[temp2.length - 1] = temp0.get("id");
						temp.put("users", temp2);
						deps.put(odep.toString(), temp);
					}
				}
			}
		}
		//重置更新后的组织结构信息到内存中
		application.getOrg().put("deps", deps);
		// The maps re-put here are the same objects changed above; SaveOrgStruct then persists the
		// whole structure.
		application.getOrg().put("roles", roles);
		application.getOrg().put("users", users);
		//保存
		application.SaveOrgStruct();
		
		CommonResult result = new CommonResult();
		//同步组织结构信息成功
		result.stateCode = 0;
		//保存最后更新组织结构的时间
		try {
			// Stamps the structure's update time on the local user; a failure is only logged.
			application.getCurrentUser(false).setOrg_lastupdatetime(new Date());
			DBHelper.getSession(context, true).getLocal_userDao().update(application.getCurrentUser(false));
		}catch(Exception e) { Utility.DebugError(e); }
	}  
	
	//---------------------------------------------点对点相关图片更新 start------------------------------------------------
	public static void SyncUsersHead(final MeansApplication app) {
		// Runs on a new thread and checks each user's head image one after another; an exception
		// ends the loop for the remaining users.
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					HashMap<String, Object> org = (HashMap<String, Object>)app.getOrg();
					HashMap<String, Object> users = (HashMap<String, Object>)org.get("users");
					for(String uid: users.keySet()) {
						// The user map is looked up again through UserHelper before it is checked.
						HashMap<String, Object> userinfo = UserHelper.getUserMap(app, uid);
						CheckUserHead(app, uid, userinfo);
					}
				}catch(Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}
	
	//---------------------------------------------群组相关图片更新 start-----------------------------------------------------
	public static void SyncGroupHead(final MeansApplication app) {
		// Background check of every role's head image; roles without a non-null head_id are
		// skipped, and an exception stops the loop.
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					//群组
					HashMap<String, Object> orgStruct = (HashMap<String, Object>)app.getOrg();
					HashMap<String, Object> roles = (HashMap<String, Object>)orgStruct.get("roles");
					//检查各群组头像，本地不存在或不完整则从服务器获取
					for(String key: roles.keySet()) {
						HashMap<String, Object> temp = (HashMap<String, Object>)roles.get(key);
						// Roles are passed with group type "role", which selects the
						// groups/head/role/ cache folder.
						if(temp.containsKey("head_id") && temp.get("head_id")!=null){
							CheckGroupHead(app, "role", key, temp.get("head_id").toString());
						}
					}
				}catch(Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}
	
	/**
	 * A head_id of 0 or less does nothing. If the shared cached file for this head_id already
	 * exists, no download is done.
	 */
	public static void updateMySelfHead(MeansApplication application, String myUserID, int head_id) {
		if(head_id > 0){
			//下载到 /files/cache/users/head/目录下
			String headPath = FileHelper.getCacheDir("users/head/");
			// Any head image whose file is missing here counts as changed, whether the id is new
			// or the file was removed.
			File file = new File(headPath + head_id + ".timg");
			if(!file.exists()){
				//判断本地是否已存在，头像ID不同或者文件不存在都属此情况
				String myHeadPath = FileHelper.getCacheDir("users/selfHead/");
				File file2 = new File(myHeadPath + myUserID + ".timg");
				if(file2.exists()){
					file2.delete();
				}
				// The image is downloaded twice: to the user's own selfHead copy, after deleting
				// the stale one, and to the shared per-head-id cache.
				IMHelper.downloadAttach(application, head_id, null, myHeadPath + myUserID + ".timg", "", 0);
				IMHelper.downloadAttach(application, head_id, null, headPath + head_id + ".timg", "", 0);
			}
		}
	}
	
	/**
	 * Cache files are named by head id, except the current user's, which is stored under
	 * selfHead/<userId> so a new head id overwrites the same path.
	 */
	public static void CheckUserHead(MeansApplication application, String myUserID, HashMap<String, Object> user) {
		int head_id = Integer.parseInt(user.get("head_id").toString());
		if(head_id==0) {//未设置头像
			return;
		}
		//下载到 /files/cache/users/head/目录下
		String headPath = FileHelper.getCacheDir("users/head/");
		String headPathNew = headPath + head_id + ".timg";
		// Compares against the current user's id as a string, so myUserID must be in the same
		// decimal form.
		if(myUserID.equals(application.getCurrentUser(false).getUser_id().toString())) {
			headPathNew = FileHelper.getCacheDir("users/selfHead/") + myUserID + ".timg";
		}
		File file = new File(headPathNew);
		if(!file.exists()){
			IMHelper.downloadAttach(application, head_id, null, headPathNew, "", 0);
		} else {
			Bitmap bm = null;
			try {
				// A cached file counts as complete only if it decodes to a 100×100 bitmap; an
				// exception is treated the same as a null result.
				bm = MediaHelper.OptimizeBitmap(headPathNew, 100, 100);
			}catch(Exception e) {
			}
			if(bm==null) {
				Utility.DebugMsg("用户" + myUserID + "头像不完整，重新下载");
				file.delete();
				try {
					// Short pause between deleting the broken file and downloading again; an
					// interrupt is ignored.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				IMHelper.downloadAttach(application, head_id, null, headPathNew, "", 0);
			}
		}
	}
	
	/**
	 * Same check as the map overload, but the id stays a string: the test is against "0", and it
	 * is parsed only when a download is needed.
	 */
	public static void CheckUserHead(MeansApplication application, String myUserID, String head_id) {
		if(head_id.equals("0")) {//未设置头像
			return;
		}
		//下载到 /files/cache/users/head/目录下
		String headPath = FileHelper.getCacheDir("users/head/");
		String headPathNew = headPath + head_id + ".timg";
		if(myUserID.equals(application.getCurrentUser(false).getUser_id().toString())) {
			headPathNew = FileHelper.getCacheDir("users/selfHead/") + myUserID + ".timg";
		}
		File file = new File(headPathNew);
		if(!file.exists()){
			Utility.DebugMsg("用户" + myUserID + "头像需要下载");
			IMHelper.downloadAttach(application, Integer.parseInt(head_id), null, headPathNew, "", 0);
		} else {
			Utility.DebugMsg("用户" + myUserID + "头像已经存在");
			Bitmap bm = null;
			try {
				bm = MediaHelper.OptimizeBitmap(headPathNew, 100, 100);
			}catch(Exception e) {
			}
			if(bm==null) {
				Utility.DebugMsg("用户" + myUserID + "头像不完整，重新下载");
				file.delete();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				IMHelper.downloadAttach(application, Integer.parseInt(head_id), null, headPathNew, "", 0);
			}
		}
	}
	
	/**
	 * Group heads follow the same missing-or-corrupt rule. The cache folder depends on groupType,
	 * and the file name on the head id.
	 */
	public static void CheckGroupHead(MeansApplication application, String groupType, String groupID, String groupHeadID) {
		if(groupHeadID.equals("0")) {//未设置头像
			return;
		}
		//下载到 /files/cache/groups/head/role/目录下
		String headPath = FileHelper.getCacheDir("groups/head/" + groupType + "/");
		// The file is named by head id, not by group id, so groups that share a head id share one
		// cached file.
		String headPathNew = headPath + groupHeadID + ".timg";
		File file = new File(headPathNew);
		if(!file.exists()){
			Utility.DebugMsg(groupType + "群组" + groupID + "头像需要下载");
			IMHelper.downloadAttach(application, Integer.parseInt(groupHeadID), null, headPathNew, "", 0);
		} else {
			Utility.DebugMsg(groupType + "群组" + groupID + "头像已经存在");
			Bitmap bm = null;
			try {
				bm = MediaHelper.OptimizeBitmap(headPathNew, 100, 100);
			}catch(Exception e) {
			}
			if(bm==null) {
				Utility.DebugMsg(groupType + "群组" + groupID + "头像不完整，重新下载");
				file.delete();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				IMHelper.downloadAttach(application, Integer.parseInt(groupHeadID), null, headPathNew, "", 0);
			}
		}
	}	

	//----------------------------------------------------------------------------------------------------------------------
	/**
	 * 获取服务器当前时间
	 * @param application
	 * @return
	 */
	public static Date GetServerTime(MeansApplication application) {
		//获取手机当前时间
		Date result_date = new Date();
		// Adds the stored offset in milliseconds to the device clock, e.g. 1,000,000 ms plus an
		// offset of -2,000 gives 998,000 ms.
		long diff = result_date.getTime();
		diff = diff + application.getCurrentUser(false).getTimeDiff();
		result_date.setTime(diff);
		return result_date;
	}
	
	/**
	 * 组装添加请求服务时action里经常用到的
	 * @param application
	 * @param isBaseInfo 是否为基本信息，true-只需要sessionID, false-还需要一些其他信息
	 */
	public static HashMap<String, Object> createArgsMap(MeansApplication application, boolean isBaseInfo) {
		// sessionId is always present. Non-base requests also describe the client and device, and
		// netType is the same value the network check compares with "no".
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		argsMap.put("sessionId", application.getSessionId());
		if(!isBaseInfo) {
			argsMap.put("clientVersion", application.getVersionCode());
			argsMap.put("clientType", "androidphone");
			argsMap.put("netType", DeviceHelper.GetNetState(application.getApplicationContext()));
			argsMap.put("deviceId", DeviceHelper.GetDeviceId(application.getApplicationContext()));
			argsMap.put("clientOSVersion", DeviceHelper.GetSystemVersion());
			argsMap.put("deviceManufactor", DeviceHelper.GetDeviceManufacturer());
			argsMap.put("deviceModel", DeviceHelper.GetDeviceModel());
			argsMap.put("operatorName", DeviceHelper.GetOperatorName(application.getApplicationContext()));
		}
		return argsMap;
	}
	
	//获取消息附件信息（通过本地附件ID） - 从本地数据库获取
	public static Attachment LoadAttachmentById(String attachID, Context context){
		// The loop bound lets the query run once; when no row matches, the miss is logged and null
		// is returned. greenDAO's unique() throws if more than one row matches.
		Attachment attach = null;
		int tryTimes = 0;
		while(attach==null && tryTimes<1) {
			if(tryTimes>0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Uses the read session (false flag), whereas writes in this class request a writable
			// one.
			attach = DBHelper.getSession(context, false).getAttachmentDao().queryBuilder()
					.where(AttachmentDao.Properties.Id.eq(attachID)).unique();
			if(attach==null) {
				Utility.DebugMsg("消息加载_重试第" + tryTimes + "次");
				tryTimes++;
			}
		}
		return attach;	
	}
	
	//获取消息附件信息（通过服务端附件ID）- 从本地数据库获取
	public static Attachment LoadAttachmentByServerId(int attachServerID, Context context){
		Attachment attach = null;
		int tryTimes = 0;
		while(attach==null && tryTimes<1) {
			if(tryTimes>0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			attach = DBHelper.getSession(context, false).getAttachmentDao().queryBuilder()
					.where(AttachmentDao.Properties.Server_id.eq(attachServerID)).unique();
			if(attach==null) {
				Utility.DebugMsg("消息加载_重试第" + tryTimes + "次");
				tryTimes++;
			}
		}
		return attach;
	}
	
	/**
	 * 保存附件信息(附件信息存储操作)
	 * @param attach 附件信息
	 */
	public static void UpdateAttachment(Attachment attach, Context context){
		// A failed update is only printed, so the caller gets no sign that it failed.
		try {
			DBHelper.getSession(context, true).getAttachmentDao().update(attach);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param file
	 *            文件绝对路径(含文件名)
	 * @param appCode
	 *            附件类型
	 * @param appDataId
	 *            关联保存的数据ID
	 * @param retainExt
	 *            是否保存文件后缀
	 * @param application
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, Object> uploadAttach(String file, String appCode, int appDataId, boolean retainExt,
			MeansApplication application, HttpUploadAttachListener listener) throws Exception {
		// Every failure inside the try, including a non-200 status, a bad reply or an exception
		// from the listener, ends in onError followed by one generic "upload failed" exception.
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		int res = 0;
		long writeLen = 0;
		String result = null;
		// A fresh UUID per request is the multipart boundary, used both in the Content-Type header
		// and in the body delimiters.
		String boundary2 = UUID.randomUUID().toString();
		File otfile = new File(file);
		String url = application.getFileServerUrl() + "TaskMsgUpload?sessionId=" + application.getSessionId()
				+ "&appCode=" + appCode;
		// appDataId is sent only when positive, and retainExt only when true, as the text "true".
		if (appDataId > 0)
			url += "&appDataId=" + appDataId;
		if (retainExt)
			url += "&retainExt=" + retainExt;

		try {
			URL fileUrl = new URL(url);

			conn = (HttpURLConnection) fileUrl.openConnection();
			// Both timeouts are 1000 × 100000 ms, about 27.8 hours.
			conn.setReadTimeout(1000 * 100000);
			conn.setConnectTimeout(1000 * 100000);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("connection", "keep-alive");

			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary2);

			// 得到输出流对象
			outStream = new DataOutputStream(conn.getOutputStream());

			// 表单头（文件正文部分的头）
			StringBuffer partTitle = new StringBuffer();
			partTitle.append("--");
			partTitle.append(boundary2);
			partTitle.append("\r\n");
			partTitle.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + otfile.getName() + "\"\r\n");
			partTitle.append("Content-Type: application/octet-stream; charset=utf-8" + "\r\n");
			partTitle.append("\r\n");
			// The part header uses the platform default charset, which on Android is UTF-8; the
			// file name is inserted without escaping.
			outStream.write(partTitle.toString().getBytes());

			// 文件正文部分
			if (listener != null)
				listener.onStart();
			InputStream in = new FileInputStream(otfile);
			byte[] buffer = new byte[1024 * 1];
			int bytes = 0;
			while ((bytes = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytes); // 文件正文部分
				// 把正文发送给服务端
				writeLen += bytes;
				if (listener != null) {
					listener.onProgress(writeLen);
				}
			}

			in.close();
			// The CRLF ends the file data before the closing delimiter, which is the boundary with
			// a trailing "--".
			outStream.write("\r\n".getBytes()); // 必须得加上，否则没办法结束截断符

			outStream.write(("--" + boundary2 + "--" + "\r\n").getBytes()); // 结尾部分（数据结束标志）

			// 将所有的正文内容发送给服务端
			outStream.flush();

			// Reading the status code completes the request. Any status other than 200 falls past
			// the if to onError and the exception.
			res = conn.getResponseCode();

			if (res == 200) {
				result = "";
				// 从服务器获得一个输入流(InputStream)
				BufferedReader bw = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String lines;
				while ((lines = bw.readLine()) != null) {
					result += lines;
				}

				// 解析
				Gson gson = Utility.CreateGson();
				HashMap<String, Object> map = null;
				if (!TextUtils.isEmpty(result)) {
					map = gson.fromJson(result, application.mapTypeToken);
				}
				// These exceptions are caught just below, so the caller only ever sees "upload
				// failed".
				if (map == null) {
					throw new Exception("与服务器通讯失败");
				} else if (!map.containsKey("code")) {
					throw new Exception("无效的服务器响应");
				} else {

					// onFinish needs fileCode and fileId in the reply. If either is missing, the
					// NPE is caught and the listener gets onError after its progress callbacks.
					if (listener != null)
						listener.onFinish(map.get("fileCode").toString(), map.get("fileId").toString());
					return map;

				}
			}
		} catch (Exception e) {
			// The cause is only logged; it is not attached to the exception thrown below.
			Utility.DebugError(e);
		}
		if (listener != null)
			listener.onError("上传失败");
		throw new Exception("上传失败");
	}

	/**
	 * 上传文件到指定地址
	 * 
	 * @param url
	 *            文件上传地址
	 * @param file
	 *            文件绝对路径(含文件名)
	 * @param application
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, Object> uploadToUrl(String url, String file, MeansApplication application,
			HttpUploadAttachListener listener) throws Exception {
		// Same multipart upload to a caller-given URL but without a catch. Exceptions reach the
		// caller unchanged, onError is never called, and a non-200 status throws with the code.
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		int res = 0;
		long writeLen = 0;
		String result = null;
		String boundary2 = UUID.randomUUID().toString();
		File otfile = new File(file);
		// 总的字节数
		long totalLen = otfile.length();

		URL fileUrl = new URL(url);

		conn = (HttpURLConnection) fileUrl.openConnection();
		conn.setReadTimeout(1000 * 100000);
		conn.setConnectTimeout(1000 * 100000);
		conn.setDoInput(true); // 允许输入流
		conn.setDoOutput(true); // 允许输出流
		conn.setUseCaches(false); // 不允许使用缓存
		conn.setRequestMethod("POST"); // 请求方式
		conn.setRequestProperty("Charset", "utf-8");
		conn.setRequestProperty("connection", "keep-alive");

		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary2);

		// 得到输出流对象
		outStream = new DataOutputStream(conn.getOutputStream());

		// 表单头（文件正文部分的头）
		StringBuffer partTitle = new StringBuffer();
		partTitle.append("--");
		partTitle.append(boundary2);
		partTitle.append("\r\n");
		partTitle.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + otfile.getName() + "\"\r\n");
		partTitle.append("Content-Type: application/octet-stream; charset=utf-8" + "\r\n");
		partTitle.append("\r\n");
		outStream.write(partTitle.toString().getBytes());

		// 文件正文部分
		if (listener != null)
			listener.onStart();
		InputStream in = new FileInputStream(otfile);
		byte[] buffer = new byte[1024 * 1];
		int bytes = 0;
		while ((bytes = in.read(buffer)) != -1) {
			outStream.write(buffer, 0, bytes); // 文件正文部分
			// 把正文发送给服务端
			writeLen += bytes;
			if (listener != null) {
				listener.onProgress(writeLen);
			}
		}

		in.close();
		outStream.write("\r\n".getBytes()); // 必须得加上，否则没办法结束截断符

		outStream.write(("--" + boundary2 + "--" + "\r\n").getBytes()); // 结尾部分（数据结束标志）

		// 将所有的正文内容发送给服务端
		outStream.flush();

		res = conn.getResponseCode();

		if (res == 200) {
			result = "";
			// 从服务器获得一个输入流(InputStream)
			BufferedReader bw = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String lines;
			while ((lines = bw.readLine()) != null) {
				result += lines;
			}

			// 解析
			Gson gson = Utility.CreateGson();
			HashMap<String, Object> map = null;
			if (!TextUtils.isEmpty(result)) {
				map = gson.fromJson(result, application.mapTypeToken);
			}
			if (map == null) {
				throw new Exception("与服务器通讯失败");
			} else if (!map.containsKey("code")) {
				throw new Exception("无效的服务器响应");
			} else {
				// If the file size changed during the upload, the map is still returned but
				// onFinish is skipped.
				if (writeLen == totalLen) {
					if (listener != null)
						listener.onFinish(map.get("fileCode").toString(), map.get("fileId").toString());
				}
				return map;
			}
		} else {
			// The message carries the HTTP status, e.g. "上传失败：500".
			throw new Exception("上传失败：" + res);
		}
	}

	public static HashMap<String, Object> downloadFromUrl(String url, String attachpath, MeansApplication application,
			HttpUploadAttachListener listener) throws Exception {
		// Streams a GET response into attachpath. On success the map holds code "0"; every failure
		// is rethrown as the generic network message.
		HashMap<String, Object> json_map = new HashMap<String, Object>();
		try {
			// 网络是否连通
			if (DeviceHelper.GetNetState(application.getApplicationContext()).equals("no")) {
				throw new Exception("请开启网络！");
			}
			URL url2 = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			// Only a 10 s connect timeout is set; no read timeout is set.
			conn.setConnectTimeout(1000 * 10);
			conn.connect();

			// getContentLength returns -1 when the length is unknown, and the listener receives
			// that value as fileSize.
			int fileSize = conn.getContentLength();
			if (listener != null)
				listener.fileSize = fileSize;
			int nRead = 0;
			int respCode = conn.getResponseCode();
			long nPos = 0;
			byte[] bytes = new byte[1024];
			if (respCode == 200) {

				if (listener != null)
					listener.onStart();

				InputStream inputStream = conn.getInputStream();
				FileOutputStream fs = new FileOutputStream(attachpath);
				try {
					while ((nRead = inputStream.read(bytes)) != -1) {
						fs.write(bytes, 0, nRead);
						// 将数据保存到文件中
						nPos += nRead;
						if (listener != null) {
							listener.onProgress(nPos);
						}
					}

					// onFinish fires only when the byte count matches Content-Length, so with an
					// unknown length it never fires. The two arguments are fixed strings, not
					// server values.
					if (nPos == fileSize) {
						if (listener != null)
							listener.onFinish("fileCode", "fileId");
					}

					inputStream.close();
					fs.flush();
					json_map.put("code", "0");
				} catch (Exception ex) {
					// On a write or read error the stream is closed first so the partial file can
					// be deleted; the exception is then rethrown, and the close in finally repeats
					// on the already closed stream.
					ex.printStackTrace();
					fs.close();
					new File(attachpath).delete();
					throw ex;
				} finally {
					fs.close();
				}

			} else {
				json_map.put("code", respCode + "");
				// The code stored just above is lost, because this exception is turned into the
				// generic message below.
				throw new Exception("下载失败：" + respCode);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
			// Even the "no network" and HTTP status exceptions end up as this one message.
			throw new Exception("网络连接失败，请稍后再试！");
		}

		// After a successful download, an empty session still sends onError to the listener, yet
		// the success map is returned.
		if (TextUtils.isEmpty(application.getSessionId())) {
			if (listener != null)
				listener.onError("下载失败，用户已离线。");
		}
		return json_map;
	}

}
