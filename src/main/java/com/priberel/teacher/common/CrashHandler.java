/*
 * Saves every uncaught exception as a text report in the crash cache folder and uploads those
 * reports later. init() installs the single instance as the default handler and keeps the previous
 * one. uncaughtException() writes the report with saveReport() and then hands the exception to
 * that previous handler. sendPreviousReportsToServer() works on a new thread: it reads each .log
 * file with readFile(), sends it, and deletes it once the server answers with code 0.
 */
package com.priberel.teacher.common;

import android.content.Context;
import android.os.Build;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 崩溃捕获：未捕获的异常写成报告文件（缓存目录的crash/下），下次启动时发送到服务器
 * （sys crash/add，参数fileName、content），发送成功的报告删除。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String CRASH_DIR = "crash/";
	private static final String CRASH_EXT = ".log";
	/**
	 * Created lazily in the synchronized getInstance(), so all threads share one handler and its
	 * saved previous handler.
	 */
	private static CrashHandler instance;

	private Context context;
	private MeansApplication app;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 接管未捕获异常，保存报告后再交给系统原来的处理者
	 */
	public void init(Context context, MeansApplication app) {
		this.context = context;
		this.app = app;
		// Without this check a second init() would store this instance as its own previous
		// handler, and uncaughtException() would then call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Any failure while writing the report is swallowed here, so the previous handler
			// still runs and the process ends as it normally would.
			saveReport(thread, ex);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// When no default handler existed before init(), the report is written and nothing else
		// happens.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 在后台发送之前保存的报告
	 */
	public void sendPreviousReportsToServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// listFiles() gives null when the folder is missing or unreadable, which means
				// there is nothing to send.
				File[] files = new File(FileHelper.getCacheDir(CRASH_DIR)).listFiles();
				if (files == null) {
					return;
				}
				for (File file : files) {
					if (!file.getName().endsWith(CRASH_EXT)) {
						continue;
					}
					try {
						HashMap<String, Object> args = new HashMap<String, Object>();
						args.put("fileName", file.getName());
						args.put("content", readFile(file));
						HashMap<String, Object> result = ServerHelper.RequestService("sys", "crash/add", args, app);
						// Parsing the code's text as a double accepts both 0 and 0.0. Any other
						// code keeps the file for the next run.
						if (Double.parseDouble(result.get("code").toString()) == 0) {
							file.delete();
						}
					} catch (Exception e) {
						Utility.DebugError(e);
						// The first failed read or request ends the whole loop, so the remaining
						// reports wait for a later call.
						return;
					}
				}
			}
		}).start();
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		// The report starts with key=value header lines, followed by the stack trace.
		pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		pw.println("versionName=" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		pw.println("manufacturer=" + Build.MANUFACTURER);
		pw.println("model=" + Build.MODEL);
		pw.println("osVersion=" + Build.VERSION.RELEASE);
		pw.println("thread=" + thread.getName());
		ex.printStackTrace(pw);
		pw.flush();
		// The name carries milliseconds, so two crashes in the same second get different files.
		// The .log ending is what the sender filters on.
		String name = "crash-" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date()) + CRASH_EXT;
		FileOutputStream out = new FileOutputStream(new File(FileHelper.getCacheDir(CRASH_DIR), name));
		try {
			out.write(writer.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static String readFile(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized to the file length. The loop repeats because read() may return
			// fewer bytes than asked, and offset stops at the bytes actually read if the file
			// shrank.
			byte[] data = new byte[(int) file.length()];
			int offset = 0;
			int len;
			while (offset < data.length && (len = in.read(data, offset, data.length - offset)) != -1) {
				offset += len;
			}
			return new String(data, 0, offset, "UTF-8");
		} finally {
			in.close();
		}
	}
}
