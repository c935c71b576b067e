/*
 * Stores strings as UTF-8 files under a fileCache folder in the app's internal files directory,
 * one file per key, optionally inside a named group folder. Every save and get builds a File from
 * cacheDir and the given names and passes it to write or read, so the key, or the dir and fileName
 * pair, is the whole address. Saving creates missing folders, while reading an absent entry fails
 * with an IOException, so callers check isExist first.
 */
package com.priberel.teacher.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文本缓存，每个键一个文件，存放在应用内部存储的fileCache目录下（可按目录分组）。
 * 文件以UTF-8保存。
 */
public class FileCacheHelper {
	/**
	 * Only a path; the folder is created on the first save.
	 */
	private File cacheDir;

	public FileCacheHelper(Context context) {
		cacheDir = new File(context.getFilesDir(), "fileCache");
	}

	public boolean isExist(String key) {
		return new File(cacheDir, key).isFile();
	}

	public boolean isExist(String dir, String fileName) {
		return new File(new File(cacheDir, dir), fileName).isFile();
	}

	public String get(String key) throws IOException {
		return read(new File(cacheDir, key));
	}

	public String get(String dir, String fileName) throws IOException {
		return read(new File(new File(cacheDir, dir), fileName));
	}

	public void save(String key, String value) throws IOException {
		write(new File(cacheDir, key), value);
	}

	public void save(String dir, String fileName, String value) throws IOException {
		write(new File(new File(cacheDir, dir), fileName), value);
	}

	/**
	 * 删除目录中的一个缓存
	 */
	public void delete(String dir, String fileName) {
		new File(new File(cacheDir, dir), fileName).delete();
	}

	/**
	 * 删除缓存，fileName为null时删除整个目录
	 */
	public void deletes(String dir, String fileName) {
		// File.delete removes a directory only when it is empty, so its contents are cleared
		// before the folder itself is deleted.
		if (fileName == null) {
			clearFile(new File(cacheDir, dir));
			new File(cacheDir, dir).delete();
		} else {
			delete(dir, fileName);
		}
	}

	/**
	 * 目录中的缓存名称，目录不存在时为null
	 */
	public String[] getFiles(String dir) {
		return new File(cacheDir, dir).list();
	}

	/**
	 * 目录中的缓存个数
	 */
	public int getFileSize(String dir) {
		String[] files = getFiles(dir);
		return files == null ? 0 : files.length;
	}

	/**
	 * 清空目录中的所有文件和子目录（目录本身保留）；是文件时删除该文件
	 */
	public static void clearFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
			return;
		}
		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		// Each subfolder is emptied recursively before its own delete so that delete can succeed;
		// a plain file goes straight to delete.
		for (File child : children) {
			if (child.isDirectory()) {
				clearFile(child);
			}
			child.delete();
		}
	}

	private String read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private void write(File file, String value) throws IOException {
		// Creates fileCache and any group folder on first save; a failure here is not checked and
		// surfaces as an IOException when the stream opens.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// A null value is stored as an empty file, which get later returns as "".
			out.write((value == null ? "" : value).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
