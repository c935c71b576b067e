/*
 * Resolves user display data from the organization map held by the application. getUserMap looks
 * an id up first in the org's "users" map and then in its "friends" map, and the other methods
 * build head images, head paths and display names on top of that lookup. Head images come from
 * cache files, with one folder for the current user keyed by user id and one for others keyed by
 * head_id. When no file exists they fall back to built-in drawables chosen by sex. Most methods
 * catch exceptions and still return a value.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;

import java.io.File;
import java.util.HashMap;

public class UserHelper {
	/**
	 * Returns a bitmap scaled by BitmapHelper to width and height. That is the cached head file
	 * when it exists, otherwise a default chosen by sex. online_0 is used whenever nothing was
	 * produced, including for ids getUserMap does not find and after an exception.
	 */
	public static Bitmap getUserHeader(int userId,MeansApplication app,int width,int height){
		Bitmap bitmap = null;    
		try {
			HashMap<String, Object> item=getUserMap(app, userId+"");
			if (item!=null) {
				String localPath = null;
				// The current user's head is cached by user id under users/selfHead/, and other
				// users' heads by their head_id under users/head/.
				if (userId == app.getCurrentUser(false).getUser_id()) {
					localPath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
				} else {
					localPath = FileHelper.getCacheDir("users/head/") + item.get("head_id") + ".timg";
				}
				File file = new File(localPath);
				if (!file.exists()) {
					Resources res=app.getApplicationContext().getResources();
					// Sex "0" selects online_0 and any other value selects online_1. A missing sex
					// entry throws, which leads to the online_0 fallback below.
					if(item.get("sex").toString().equals("0")){
						bitmap = BitmapHelper.compressBitmap(res, R.drawable.online_0, width, height);
					}else {
						bitmap=BitmapHelper.compressBitmap(res, R.drawable.online_1, width, height);
					}
				}else {
					bitmap=BitmapHelper.compressBitmap(localPath, width, height);
				}
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
		if(bitmap==null){
			Resources res=app.getApplicationContext().getResources();
			bitmap = BitmapHelper.compressBitmap(res, R.drawable.online_0, width, height);
		}
		return bitmap;
	}

	/**
	 * 获取自己的头像
	 * @param app
	 * @param lUser 自己的信息对送
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getMyHead(MeansApplication app,Local_user lUser,int width,int height){
		// Unlike getUserHeader, it works from the given Local_user rather than the org map and has
		// no fallback after the catch, so an exception yields null.
		Bitmap bitmap = null;
		try {
			String localPath = null;
			localPath = FileHelper.getCacheDir("users/selfHead/") + lUser.getUser_id() + ".timg";
			File file = new File(localPath);
			if (!file.exists()) {
				Resources res=app.getApplicationContext().getResources();
				// Here sex 0 picks online_0, and a null or any other sex picks online_1.
				if(lUser.getSex()!=null && lUser.getSex()==0){
					bitmap = BitmapHelper.compressBitmap(res, R.drawable.online_0, width, height);
				}else {
					bitmap=BitmapHelper.compressBitmap(res, R.drawable.online_1, width, height);
				}
			}else {
				bitmap=BitmapHelper.compressBitmap(localPath, width, height);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}
	
	public static String getUserHeadPath(Integer userId,MeansApplication app,String headId,String sex){
		String localPath=null;
		try {
			HashMap<String, Object> item=getUserMap(app, userId.toString());
			boolean hasHead=false;
			if (item==null) {
				if (headId!=null && !headId.equals("0")) {
					if (userId.intValue() == app.getCurrentUser(false).getUser_id().intValue()) {
						localPath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
					} else {
						localPath = FileHelper.getCacheDir("users/head/") + headId + ".timg";
					}
					File file = new File(localPath);
					if (file.exists()) {
						hasHead=true;
						localPath=Uri.fromFile(file).toString();
					}
				}
				if (!hasHead) {
					// In this branch sex "1" gets one drawable and anything else, including null,
					// gets the other. The found-user branch below tests for 0 instead, so the two
					// branches map unknown values differently.
					if (sex!=null && sex.toString().equals("1")) {
						localPath="drawable://2131165729";
					}else {
						localPath="drawable://2131165728";
					}
				}
				return localPath;
			}
			// An empty head_id counts as 0, meaning no head file. A non-numeric one throws
			// NumberFormatException, which is caught below, and localPath stays null.
			int headIdTmp=TextUtils.isEmpty(item.get("head_id").toString()) ? 0 : Integer.parseInt(item.get("head_id").toString());
			if (headIdTmp>0) {
				String filePath;
				if (userId.intValue() == app.getCurrentUser(false).getUser_id().intValue()) {
					filePath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
				} else {
					filePath = FileHelper.getCacheDir("users/head/") + item.get("head_id") + ".timg";
				}
				File file = new File(filePath);
				if (file.exists()) {
					hasHead=true;
					localPath=Uri.fromFile(file).toString();
				}
			}
			if (!hasHead) {
				// Missing or non-numeric sex throws here; the catch then returns null, because
				// localPath was not set on this path.
				if (Integer.parseInt(item.get("sex").toString())==0) {
					localPath="drawable://2131165728";
				}else {
					localPath="drawable://2131165729";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return localPath;
	}
	
	public static String getUserHeadPath(Integer userId,MeansApplication app){
		return getUserHeadPath(userId, app,null,null);
	}
	
	
	/**
	 * Returns null only for a null id. The current user's id gives their own name; other ids give
	 * the name from getUserMap, or the supplied name when the user is unknown, or else an empty
	 * string. An exception also leaves the empty string.
	 */
	public static String getUserNameById(Integer userId, Context ct,
			String name) {
		if (userId == null) {
			return null;
		}
		String uName = "";
		try {
			if(userId.intValue()==Utility.GetApplication(ct).getCurrentUser(false).getUser_id().intValue()){
				uName=Utility.GetApplication(ct).getCurrentUser(false).getName();
			}else {
				HashMap<String, Object> uMap=getUserMap(Utility.GetApplication(ct), userId.toString());
				if (uMap!=null) {
					uName = uMap.get("name").toString();
				}else if (name!=null) {
					uName = name;
				}
			}

		} catch (Exception e) {
            e.printStackTrace();
		}
		return uName;
	}

	/**
	 * Splits a comma-separated list. For example "3,,7" becomes ["3", "", "7"], and the array
	 * overload skips the empty entry.
	 */
	public static String getUserNamesByIds(String ids, Context ct,boolean justSelf,boolean currentAsYou) {
		return getUserNamesByIds(ids.split(","), ct, justSelf,currentAsYou);
	}
	/**
	 * Joins the names of the given ids with "、" in input order. When justSelf is true the current
	 * user's id is left out; otherwise it appears as "您" when currentAsYou is true, or is named
	 * like any other id. Ids found in neither users nor friends are skipped. Example: ids 5 and 9,
	 * with 9 the current user and currentAsYou set, give the name of 5 followed by "、您".
	 */
	public static String getUserNamesByIds(String[] ids, Context ct,boolean justSelf,boolean currentAsYou) {
		String uNames = "";
		HashMap<String, HashMap<String, Object>> users = null,friends=null;
		try {
			users= (HashMap<String, HashMap<String, Object>>) Utility.GetApplication(ct).getOrg().get("users");
			if (Utility.GetApplication(ct).getOrg().containsKey("friends")) {
				friends = (HashMap<String, HashMap<String, Object>>) Utility.GetApplication(ct).getOrg().get("friends");
			}
			Local_user lu = Utility.GetApplication(ct).getCurrentUser(false);
			// With no "users" map in the org the result stays empty.
			if (users!=null) {
				for (String idItem : ids) {
					if(TextUtils.isEmpty(idItem)) continue;
					if (Integer.parseInt(idItem) == lu.getUser_id()) {
						if (!justSelf) {
							if (currentAsYou) {
								uNames += "、您";
							} else {
								HashMap<String, Object> uMap = null;
								if (users.containsKey(idItem)) {
									uMap = (HashMap<String, Object>) users.get(idItem);
								} else if (friends!=null && friends.containsKey(idItem)) {
									uMap=(HashMap<String, Object>) friends.get(idItem);
								}
								uNames += "、" + uMap.get("name");
							}
						}
					}else {
						// Other ids are named when they are in org users or, failing that, in
						// friends.
						if (users.containsKey(idItem) || (friends!=null && friends.containsKey(idItem))) {
							HashMap<String, Object> uMap = null;
							if (users.containsKey(idItem)) {
								uMap = (HashMap<String, Object>) users.get(idItem);
							}else if (friends!=null && friends.containsKey(idItem)) {
								uMap=(HashMap<String, Object>) friends.get(idItem);
							}
							uNames += "、" + uMap.get("name");
						}
					}
				}
				// Each match was appended with a leading "、", and this removes the one in front of
				// the first name.
				if (!uNames.equals("")) {
					uNames = uNames.substring(1);
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		return uNames;
	}
	
	/**
	 * Looks in users first, so an id present in both maps resolves to the users entry. Friends is
	 * consulted only when the org has that key, and the result is null when neither map holds the
	 * id.
	 */
	public static HashMap<String,Object> getUserMap(MeansApplication app,String userId){
		HashMap<String,HashMap<String,Object>> users=(HashMap<String,HashMap<String,Object>>)app.getOrg().get("users");
		if(users.containsKey(userId)) {
			return (HashMap<String, Object>) users.get(userId);
		}else if (app.getOrg().containsKey("friends")) {
			HashMap<String,HashMap<String,Object>> friends=(HashMap<String,HashMap<String,Object>>)app.getOrg().get("friends");
			return (HashMap<String, Object>) friends.get(userId);
		}
		return null;
	}
}
