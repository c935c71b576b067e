/*
 * Static helpers used across the app: reaching the application object, debug logging gated by a
 * resource flag, parsing URL query strings, clipboard access, truncating text by display width,
 * Gson setup, format checks by regular expression, file-type icons and labels, Base64 image
 * conversion, duration formatting and class-type names. The methods are independent of each other.
 * The shared pieces are the constants and the IconLibrary map, which a static block fills once
 * when the class loads.
 */
package com.priberel.teacher.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class Utility {

	/**
	 * Casts the application context, so it works from any Context but throws ClassCastException if
	 * the application is not a MeansApplication.
	 */
	public static MeansApplication GetApplication(Context ctx){
		return (MeansApplication)ctx.getApplicationContext();
	}
	/**
	 * Reads FLAG_DEBUGGABLE from the app's ApplicationInfo; any exception counts as not
	 * debuggable.
	 */
	public static boolean isApkDebugable(Context context) {
		try {
			ApplicationInfo info= context.getApplicationInfo();
			return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
		} catch (Exception e) {
			return false;
		}
	}
	public static void DebugMsg(String msg){
		try {
			// Logs only when the debugLevel integer resource equals 1; any failure reading it is
			// swallowed and nothing is logged.
			int debugLevel=MeansApplication.getInstance().getResources().getInteger(R.integer.debugLevel);
			if(debugLevel==1){
				Log.i("巧马园丁----->", msg);
			}
		} catch (Exception e) {
		}
	}
	public static void DebugError(Exception ex){
		ex.printStackTrace();
	}
	
	/**
	 * 从网址中取出?号关于后面的参数
	 * @param 网址
	 * @return
	 */
	private static String TruncateUrlPage(String strURL) {
		// The URL is trimmed and lower-cased before splitting, so the returned text is lower case
		// too. Only the text between the first and second '?' is kept: "a?X=1?y" yields "x=1". The
		// result is null when there is no '?' or nothing follows it.
		String strAllParam = null;
		strURL = strURL.trim().toLowerCase();
		String[] arrSplit = strURL.split("[?]");
		if (strURL.length() > 1 && arrSplit.length > 1) {
			if (arrSplit[1] != null) {
				strAllParam = arrSplit[1];
			}
		}
		return strAllParam;
	}

	/**
	 * 函数名：URLRequest
	 * 
	 * 作 用：取出网址链接中的参数
	 * 
	 * 参 数：strURL 网址
	 * 
	 * @return
	 */
	public static Map<String, String> URLRequest(String strURL) {
		Map<String, String> mapRequest = new HashMap<String, String>();

		String[] arrSplit = null;

		// Returns an empty map, never null, when the URL has no query part.
		String strUrlParam = Utility.TruncateUrlPage(strURL);
		if (strUrlParam == null) {
			return mapRequest;
		}
		// 每个键值为一组
		arrSplit = strUrlParam.split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitEqual = null;
			arrSplitEqual = strSplit.split("[=]");

			// 解析出键值
			if (arrSplitEqual.length > 1) {
				// 正确解析
				mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

			} else {
				// An empty segment, as produced by "&&", splits to a single empty element and is
				// skipped.
				if (!arrSplitEqual[0].equals("")) {
					// 只有参数没有值，值记为空字符串
					mapRequest.put(arrSplitEqual[0], "");
				}
			}
		}
		return mapRequest;
	}
	
	/**
	 * 复制文本到剪切板
	 * @param str
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void CopyText(String str,Context context){
		// Stores str as a plain-text clip labelled "text/plain" and shows a short confirmation
		// toast.
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text/plain", str));
		ApplicationHelper.toastShort(context,"已复制");
	}
	
	/**
	 * 得到剪切板文本
	 * @param context
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static String GetClipboardText(Context context){
		// Returns the first clip item coerced to HTML text, or null when the clipboard holds no
		// clip or the clip has no items.
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cd = clipboard.getPrimaryClip();
		if(cd!=null && cd.getItemCount()>0){
			return cd.getItemAt(0).coerceToHtmlText(context);
		}		
		return null;
	}
	
	/**
	 * 截取指定长度的字符串，超出长度时截断并加省略号
	 * 
	 * @param input
	 *            原字符串
	 * @param length
	 *            制定长度
	 * 
	 * return 指定长度字符串
	 */
	public static String ToLength(String input, int length) {
		// Length is measured in GBK bytes, where ASCII takes one byte and Chinese characters take
		// two. Strings within the limit are returned unchanged.
		if (input == null) {
			return null;
		}

		if (length <= 0) {
			return "";
		}

		try {
			if (input.getBytes("GBK").length <= length) {
				return input;
			}
		} catch (Exception e) {
		}

		StringBuffer sb = new StringBuffer();
		int currentLength = 0;
		int index = 0;
		// 非ASCII字符按两个长度计算
		while (currentLength < length - 3) {
			char c = input.charAt(index);
			if (c < 128) {
				currentLength += 1;
			} else {
				currentLength += 2;
			}
			sb.append(c);
			index++;
		}
		sb.append("...");

		return sb.toString();
	}
	
	/**
	 * Parses each element with Integer.parseInt. A single non-numeric or null entry throws
	 * NumberFormatException, and then no array is returned.
	 */
	public static int[] toIntArray(String[] arr){
		int len=arr.length;
		int[] result=new int[len];
		for (int i=0;i<len;i++) {
			result[i]=Integer.parseInt(arr[i]);
		}
		return result;
	}

	public static Gson CreateGson() {
		return CreateGson(false);
	}
	/**
	 * Dates use the pattern yyyy-MM-dd HH:mm:ss in both modes. NaturalDeserializer is registered
	 * for the HashMap class only when containsEmpty is false, and Gson then uses it when
	 * deserializing into a HashMap.
	 */
	public static Gson CreateGson(boolean containsEmpty) {
		Gson gson;
		GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");

		if (!containsEmpty) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			builder.registerTypeAdapter(map.getClass(), new NaturalDeserializer());
			gson = builder.create();
		} else {
			gson = builder.create();
		}


		return gson;
	}
	public static final int NetReTryTimes = 5;
	public static final int ConectionTimeout = 30000;
	public static final int ReadTimeout = 30000;
	public static final String BASEURL = "file:///android_asset/www/";
	/**
	 * Maps toolbar icon names to drawable ids. The static block fills it once when the class
	 * loads, and "search" points to a platform drawable rather than an app one.
	 */
	public static final Map<String, Integer> IconLibrary = new HashMap<String, Integer>();

	static {
		IconLibrary.put("back", R.drawable.icon_back);
		IconLibrary.put("more", R.drawable.icon_more);
		IconLibrary.put("add", R.drawable.icon_add);
		IconLibrary.put("chat", R.drawable.icon_chat_0);
		IconLibrary.put("group", R.drawable.icon_chat_2);
		IconLibrary.put("search", android.R.drawable.ic_menu_search);
	}

	public static final int MinVelocity = 100; // 最小速度
	public static final int VerticalMinDistance = 200; // 最小距离

	/**
	 * A random UUID with its dashes removed, which leaves 32 hex characters.
	 */
	public static String GetGUID() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 *
	 * 正则表达式判断数据项的格式是否合法
	 *
	 * @param checkItem
	 *            验证项
	 * @param checkValue
	 *            验证值
	 * @return false 不合法 ，true合法
	 */
	public static boolean isCheck(String checkItem, String checkValue) {

		// checkItem picks one of seven patterns. matches() requires the whole value to match, so
		// the unanchored postCode pattern must still cover the entire string.
		String tmpPhoneRegex = "^((1[3,5,8][0-9])|(14[5,7])|(17[0,6,7,8]))\\d{8}$";// 手机号码
		String tmpIdCardRegex = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)";// 身份证
		String tmpTelRegex = "^(010|02\\d|0[3-9]\\d{2})+(\\-)+?\\d{6,8}$";// 固定电话号码

		String tmpNumberRegex = "^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,9})?$";// 正数
		String tmpMoneyRegex = "^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,2})?$";// 金额
		String tmpPostCodeRegex = "[1-9]\\d{5}(?!\\d)";// 邮政编码
		String tmpEamilRegex = "^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";// 电子邮件
		String regex = "";

		if (checkItem.equals("number")) {
			regex = tmpNumberRegex;
		} else if (checkItem.equals("money")) {
			regex = tmpMoneyRegex;
		} else if (checkItem.equals("mobile")) {
			regex = tmpPhoneRegex;
		} else if (checkItem.equals("tel")) {
			regex = tmpTelRegex;
		} else if (checkItem.equals("postCode")) {
			regex = tmpPostCodeRegex;
		} else if (checkItem.equals("email")) {
			regex = tmpEamilRegex;
		} else if (checkItem.equals("idCard")) {
			regex = tmpIdCardRegex;
		}

		return Pattern.compile(regex).matcher(checkValue).matches();
	}

	// 判断一个字符串是否都为数字
	public static boolean isNumeric(String strNum) {
		// The pattern allows zero digits, so an empty string returns true; only ASCII 0 to 9 count
		// as digits.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(strNum).matches();
	}

	/**
	 * 显示文件图标
	 * 
	 * @param fileName
	 * @return
	 */
	public static int showFileIcon(String fileName) {
		// Matching uses the lower-cased extension from FileHelper, and any extension not listed
		// keeps the generic icon_file.
		String fileEnd = FileHelper.getExtensionName(fileName.toLowerCase());
		int resId = R.drawable.icon_file;
		if (fileEnd.equals("doc") || fileEnd.equals("docx") || fileEnd.equals("wps") || fileEnd.equals("wpt")) {
			resId = R.drawable.file_iocn_word;
		} else if (fileEnd.equals("xls") || fileEnd.equals("xlsx") || fileEnd.equals("et") || fileEnd.equals("ett")) {
			resId = R.drawable.file_iocn_excel;
		} else if (fileEnd.equals("ppt") || fileEnd.equals("pptx") || fileEnd.equals("dps") || fileEnd.equals("dpt")) {
			resId = R.drawable.file_iocn_ppt;
		} else if (fileEnd.equals("pdf")) {
			resId = R.drawable.file_iocn_pdf;
		} else if (fileEnd.equals("rar") || fileEnd.equals("zip") || fileEnd.equals("7z") || fileEnd.equals("gz")
				|| fileEnd.equals("tar")) {
			resId = R.drawable.file_iocn_rar;
		} else if (fileEnd.equals("exe")) {
			resId = R.drawable.file_iocn_exe;
		} else if (fileEnd.equals("txt")) {
			resId = R.drawable.file_iocn_txt;
		} else if (fileEnd.equals("bmp") || fileEnd.equals("jpg") || fileEnd.equals("jpeg") || fileEnd.equals("png")
				|| fileEnd.equals("gif") || fileEnd.equals("timg")) {
			resId = R.drawable.file_iocn_picture;
		} else if (fileEnd.equals("avi") || fileEnd.equals("mp4") || fileEnd.equals("3gp") || fileEnd.equals("mov")
				|| fileEnd.equals("wmv") || fileEnd.equals("asf") || fileEnd.equals("mpeg") || fileEnd.equals("mkv")) {
			resId = R.drawable.file_iocn_video;
		} else if (fileEnd.equals("amr") || fileEnd.equals("mp3") || fileEnd.equals("wav")) {
			resId = R.drawable.file_iocn_music;
		} else if (fileEnd.equals("apk")) {
			resId = R.drawable.file_iocn_apk;
		} else if (fileEnd.equals("html") || fileEnd.equals("htm")) {
			resId = R.drawable.file_iocn_html;
		} else if (fileEnd.equals("swf")) {
			resId = R.drawable.file_iocn_flash;
		} else if (fileEnd.equals("psd")) {
			resId = R.drawable.file_iocn_ps;
		} else if (fileEnd.equals("ai")) {
			resId = R.drawable.file_iocn_ai;
		} else if (fileEnd.equals("cdr")) {
			resId = R.drawable.file_iocn_cdr;
		} else if (fileEnd.equals("dwt")) {
			resId = R.drawable.file_iocn_cad;
		} else if (fileEnd.equals("max") || fileEnd.equals("3ds")) {
			resId = R.drawable.file_iocn_3d;
		}
		return resId;
	}

	public static String getFileType(String fileName) {
		// Groups extensions into labels for documents, images, audio and video, using the same
		// lists as showFileIcon. Everything else, including archives, gets the "其他" label.
		String fileEnd = FileHelper.getExtensionName(fileName.toLowerCase());
		String type = "其他";
		if (fileEnd.equals("doc") || fileEnd.equals("docx") || fileEnd.equals("wps") || fileEnd.equals("wpt")
				|| fileEnd.equals("xls") || fileEnd.equals("xlsx") || fileEnd.equals("et") || fileEnd.equals("ett")
				|| fileEnd.equals("ppt") || fileEnd.equals("pptx") || fileEnd.equals("dps") || fileEnd.equals("dpt")
				|| fileEnd.equals("pdf") || fileEnd.equals("txt") || fileEnd.equals("html") || fileEnd.equals("htm")) {
			type = "文档";
		} else if (fileEnd.equals("bmp") || fileEnd.equals("jpg") || fileEnd.equals("jpeg") || fileEnd.equals("png")
				|| fileEnd.equals("gif") || fileEnd.equals("timg")) {
			type = "图片";
		} else if (fileEnd.equals("amr") || fileEnd.equals("mp3") || fileEnd.equals("wav")) {
			type = "音频";
		} else if (fileEnd.equals("avi") || fileEnd.equals("mp4") || fileEnd.equals("3gp") || fileEnd.equals("mov")
				|| fileEnd.equals("wmv") || fileEnd.equals("asf") || fileEnd.equals("mpeg") || fileEnd.equals("mkv")) {
			type = "视频";
		}
		return type;
	}
	
	/**
	 * Decodes standard Base64 and then the image bytes. Returns null when Base64 decoding throws
	 * or BitmapFactory cannot decode the bytes.
	 */
	public static Bitmap stringtoBitmap(String string){
        Bitmap bitmap=null;
        try {
            //将字符串转换成Bitmap类型
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
	}

	/**
	 * Formats a duration as HH:mm:ss with zero padding, and hours are not wrapped at 24. Example:
	 * 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "01:02:05".
	 */
	public static String msToTime(long ms){
		int s=(int)(ms/1000);
		int hours=(int)(s/3600);
		int minites=(int)((s%3600)/60);
		int seconds=(int)((s%60));
		String hs=String.valueOf(hours);
		if(hours<10){
			hs="0"+hs;
		}
		String ms_s=String.valueOf(minites);
		if(minites<10){
			ms_s="0"+ms_s;
		}

		String ss_s=String.valueOf(seconds);
		if(seconds<10){
			ss_s="0"+ss_s;
		}

		return hs+":"+ms_s+":"+ss_s;
	}

	/**
	 * Like msToTime, but whole days are split off and prefixed as a count with "天 " only when
	 * there is at least one. Example: 90061000 ms gives 90061 s, which is 1 day, 1 h, 1 min and 1
	 * s, so "1天 01:01:01".
	 */
	public static String getLastTime(long ms)
	{
		ms/=1000;
		long day=ms/(24*60*60);
		long hour=(ms%(24*60*60))/(60*60);
		long min=(ms%(60*60))/60;
		long second=ms%60;

		String result="";
		if(day>0){
			result+=day+"天 ";
		}
		if (hour<10) {
			result+="0"+hour+":";
		}else {
			result+=""+hour+":";
		}
		if (min<10) {
			result+="0"+min+":";
		}else {
			result+=""+min+":";
		}
		if (second<10) {
			result+="0"+second;
		}else {
			result+=""+second;
		}
		return result;
	}

	/**
	 * 获取自己头像图片的BASE64字符串
	 * @param ctx  活动对象
	 * @param lUser   自己的信息对象
	 * @return
	 */
	public static String getMyHeadBase64Str(Context ctx, Local_user lUser){
		// Gets a 96×96 head from getMyHead and encodes it as JPEG at quality 100, returning null
		// when no bitmap could be made. Base64.DEFAULT output includes line breaks.
		Bitmap bitmap= UserHelper.getMyHead(Utility.GetApplication(ctx),lUser,96,96);
		if(bitmap==null) return null;
		ByteArrayOutputStream bStream=new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
		byte[] byt= bStream.toByteArray();
		return Base64.encodeToString(byt, Base64.DEFAULT);
	}

	/**
	 * 根据类型编码得到班级类型的中文名
	 * @param type  班级类型编码
	 * @return  班级的中文名
	 */
	public static String getClassByType(String type){
		// Maps class type codes "1" to "5" to their Chinese names; any other code yields an empty
		// string.
		String typeName = "";
		if (type.equals("1"))
			typeName = "小班";
		else if (type.equals("2"))
			typeName = "中班";
		else if (type.equals("3"))
			typeName = "大班";
		else if (type.equals("4"))
			typeName = "学前班";
		else if (type.equals("5"))
			typeName = "托班";
		return typeName;
	}

}
