/*
 * Helpers for the file picker. getSpecificTypeOfFile asks MediaStore for external files whose path
 * ends with given suffixes, newest first. showFileIcon maps a path's extension to a drawable,
 * using getExtensionName to pull the extension out of the path.
 */
package ru.pelberia.exfilepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileUtils {
	/**
	 * 查询SD卡上指定后缀的文件
	 * @param context
	 * @param extension  例如 new String[]{".amr",".MP3"}
	 * @return 匹配的文件路径；查询结果为空时返回null
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static List<String> getSpecificTypeOfFile(Context context,String[] extension) {
		List<String> resultList=new ArrayList<String>();
		Uri filecontent=null;

		filecontent = MediaStore.Files.getContentUri("external");

		String[] projection = {MediaStore.Files.FileColumns.DATA,MediaStore.Files.FileColumns.TITLE};

		String selection="";
		// Builds one "DATA LIKE ?" clause per suffix joined with OR; {".amr", ".MP3"} gives two
		// clauses with arguments "%.amr" and "%.MP3".
		String[] selectionArgs=new String[extension.length];
		for(int i=0;i<extension.length;i++){
			if(i!=0){
				selection=selection+" OR ";
			}
			selection=selection+MediaStore.Files.FileColumns.DATA +" LIKE ?";
			selectionArgs[i]="%"+extension[i];
		}
		ContentResolver mResolver=context.getContentResolver();
		// Rows come back sorted by modification date ascending, so the loop below reads them from
		// the last row to the first, giving the newest first.
		Cursor cur= mResolver.query(filecontent, projection, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED);
		// A null cursor returns an empty list, while a query with no usable rows returns null, so
		// callers must handle both.
		if (cur == null) {
			return resultList;
		}
		if (cur.moveToLast()) {
			do {	
				String path = cur.getString(0);
				// Paths under these messaging-app folders are left out; continue in a do-while
				// still runs moveToPrevious, so the walk goes on.
				if(path.contains("tencent/MobileQQ")||path.contains("tencent/QQfile_recv")
						||path.contains("tencent/MicroMsg")||path.contains("com.tencent.mobileqq")){
					continue;
				}
				resultList.add(path);
			} while (cur.moveToPrevious());
		}
		cur.close();
		if(resultList.size()>0){
			return resultList;
		}else {
			return null;
		}
	}
	/**
	 * Starts from the generic file icon, which is kept for an unknown extension or no extension at
	 * all; "Report.DOCX" is lowercased to "docx" and gets the Word icon.
	 */
	public static int showFileIcon(String filePath){
		int correspondingIcon = 0;
		String exName = getExtensionName(filePath.toLowerCase());
		correspondingIcon =R.drawable.efp__ic_file;

		/**
		 * 判断是否为Word文件
		 */
		if (exName.equals("doc") || exName.equals("docx") || exName.equals("wps")|| exName.equals("wpt")) {
			correspondingIcon = R.drawable.efp_word;
		}

		/**
		 * 判断是否为Excel文件
		 */
		else if (exName.equals("xls") || exName.equals("xlsx") || exName.equals("et")|| exName.equals("ett")) {
			correspondingIcon = R.drawable.efp_excel;
		}

		/**
		 * 判断是否为PPT文件
		 */
		else if (exName.equals("ppt") || exName.equals("pptx") || exName.equals("dps")|| exName.equals("dpt")) {
			correspondingIcon = R.drawable.efp_ppt;
		}

		/**
		 * 判断是否为PDF文件
		 */
		else if (exName.equals("pdf")) {
			correspondingIcon = R.drawable.efp_pdf;
		}

		/**
		 * 判断是否为压缩文件
		 */
		else if (exName.equals("rar") || exName.equals("zip") || exName.equals("7z")|| exName.equals("gz")|| exName.equals("tar")) {
			correspondingIcon = R.drawable.efp_rar;
		}

		/**
		 * 判断是否为可执行文件
		 */
		else if (exName.equals("exe")) {
			correspondingIcon = R.drawable.efp_exe;
		}

		/**
		 * 判断是否为文本文件
		 */
		else if (exName.equals("txt")) {
			correspondingIcon = R.drawable.efp_text;
		}

		/**
		 * 判断是否为图片文件
		 */
		else if (exName.equals("bmp") || exName.equals("jpg")
				|| exName.equals("jpeg") || exName.equals("png")|| exName.equals("gif")|| exName.equals("timg")) {
			correspondingIcon = R.drawable.efp_img;
		}

		/**
		 * 判断是否为多媒体文件
		 */
		else if (exName.equals("avi") || exName.equals("mp4")
				|| exName.equals("3gp") || exName.equals("mov")
				|| exName.equals("wmv") || exName.equals("asf")
				|| exName.equals("mpeg")|| exName.equals("mkv")) {
			correspondingIcon = R.drawable.efp_video;
		}

		/**
		 * 判断是否为音乐文件
		 */
		else if (exName.equals("amr") || exName.equals("mp3") || exName.equals("wav")) {
			correspondingIcon = R.drawable.efp_music;
		}

		/**
		 * 判断是否为Apk文件
		 */
		else if (exName.equals("apk")) {
			correspondingIcon = R.drawable.efp_apk;
		}

		/**
		 * 判断是否为html文件
		 */
		else if (exName.equals("html")||exName.equals("htm")) {
			correspondingIcon = R.drawable.efp_html;
		}

		/**
		 * 判断是否为Flash文件
		 */
		else if (exName.equals("swf")) {
			correspondingIcon = R.drawable.efp_flash;
		}
		else if (exName.equals("psd")) {
			correspondingIcon = R.drawable.efp_ps;
		}else if (exName.equals("ai")) {
			correspondingIcon = R.drawable.efp_ai;
		}else if (exName.equals("cdr")) {
			correspondingIcon = R.drawable.efp_cdr;
		}else if (exName.equals("dwt")) {
			correspondingIcon = R.drawable.efp_cad;
		}else if (exName.equals("max")||exName.equals("3ds")) {
			correspondingIcon = R.drawable.efp_3d;
		}
		return correspondingIcon;
	}

	/**
	 * 根据文件路径返回文件的扩展名
	 * @param filePath	文件路径
	 * @return	文件的扩展名
	 */
	@SuppressLint("DefaultLocale")
	private static String getExtensionName(String filePath) {
		String exName = "";
		if ((filePath != null) && (filePath.length() > 0)) {
			// Takes the text after the last dot, so "a.tar.gz" yields "gz"; no dot, or a dot as
			// the last character, leaves the empty string.
			int i = filePath.lastIndexOf(".");
			if ((i > -1) && (i < (filePath.length() - 1))) {
				exName = filePath.substring(i + 1, filePath.length()).toLowerCase(Locale.getDefault());
			}
		}
		return exName;
	}
}
