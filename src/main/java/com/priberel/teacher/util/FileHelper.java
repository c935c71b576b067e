/*
 * Builds paths under the app's file root, creating folders on demand, and offers path-string
 * helpers, size formatting, and copy and move. getDir and getCacheDir resolve names against
 * getRootDir, which prefers app-specific external storage. copyGeneralFile is the stream copy that
 * cutGeneralFile falls back to when a rename fails.
 */
package com.priberel.teacher.util;

import android.content.Context;

import com.priberel.teacher.MeansApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 文件与目录。应用的文件放在应用专属的外部存储目录下（不可用时为内部存储），
 * 缓存文件在其下的cache/子目录中。
 */
public class FileHelper {

	/**
	 * 应用文件目录下的子目录（不存在时创建），返回的路径以subDir结尾，
	 * 如getDir("image/")为".../image/"
	 */
	public static String getDir(String subDir) {
		// subDir is appended as given, so the result ends with a slash only when subDir does.
		String path = getRootDir() + subDir;
		new File(path).mkdirs();
		return path;
	}

	/**
	 * 缓存目录下的子目录（不存在时创建），如getCacheDir("users/head/")
	 */
	public static String getCacheDir(String subDir) {
		return getDir("cache/" + subDir);
	}

	private static String getRootDir() {
		Context context = MeansApplication.getInstance();
		// Null when external storage is unavailable, hence the internal fallback.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 路径或网址中的文件名
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int index = path.lastIndexOf('/');
		return index > -1 ? path.substring(index + 1) : path;
	}

	/**
	 * 去掉扩展名的文件名
	 */
	public static String getFileNameNoEx(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot > -1 ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * 扩展名（不带"."），没有扩展名时为空串
	 */
	public static String getExtensionName(String fileName) {
		if (fileName == null) {
			return "";
		}
		// The folder part is dropped first so a dot in a folder name is not read as the extension:
		// "dir.v1/file" gives "".
		String name = getFileName(fileName);
		int dot = name.lastIndexOf('.');
		return dot > -1 ? name.substring(dot + 1) : "";
	}

	/**
	 * 文件字节数，文件不存在时为0
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		return file.exists() ? file.length() : 0;
	}

	/**
	 * 易读的文件大小，如"512 B"、"1.5 KB"、"2.03 MB"
	 */
	public static String getReadableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Picks the power of 1024 the size falls in: 1536 gives a log ratio of about 1.06, so
		// group 1, and 1536/1024 formats as "1.5 KB"; 500 gives group 0 and "500 B".
		int group = (int) (Math.log10(size) / Math.log10(1024));
		// Sizes past the last unit stay in TB, so 1024^5 bytes shows as "1,024 TB".
		if (group >= units.length) {
			group = units.length - 1;
		}
		return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/**
	 * 复制文件到目录中
	 * @param srcPath 源文件
	 * @param destDir 目标目录
	 * @param newName 新文件名，null时沿用原文件名
	 * @return 是否成功
	 */
	public static boolean copyGeneralFile(String srcPath, String destDir, String newName) {
		File src = new File(srcPath);
		if (!src.isFile()) {
			return false;
		}
		File dir = new File(destDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		File dest = new File(dir, newName == null ? src.getName() : newName);
		// Opening the output would truncate the source before it is read, so copying a file onto
		// itself reports success without touching it.
		if (dest.getAbsolutePath().equals(src.getAbsolutePath())) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			Utility.DebugError(e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

	/**
	 * 移动文件到目录中
	 * @param newName 新文件名，null时沿用原文件名
	 * @return 是否成功
	 */
	public static boolean cutGeneralFile(String srcPath, String destDir, String newName) {
		File src = new File(srcPath);
		File dest = new File(destDir, newName == null ? src.getName() : newName);
		if (dest.getAbsolutePath().equals(src.getAbsolutePath())) {
			return true;
		}
		new File(destDir).mkdirs();
		// An existing destination is removed only when the source is readable, so an unusable
		// source never costs the existing file.
		if (src.exists() && src.canRead() && dest.exists()) {
			dest.delete();
		}
		if (src.renameTo(dest)) {
			return true;
		}
		// renameTo fails across file systems, such as between internal and external storage;
		// copy-then-delete covers that case.
		if (copyGeneralFile(srcPath, destDir, newName)) {
			src.delete();
			return true;
		}
		return false;
	}
}
