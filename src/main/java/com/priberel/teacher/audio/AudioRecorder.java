/*
 * Records microphone audio into a new AMR narrowband file for each take. ready() creates the
 * folder, picks a fresh file path and configures a MediaRecorder; start() then prepares and starts
 * it; stop() releases it, so the next take needs ready() again. The isRecording flag and the null
 * recorder make calls in the wrong order return without effect.
 */
package com.priberel.teacher.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.priberel.teacher.util.Utility;

import java.io.File;

/**
 * 录音（AMR格式），每次录音在指定目录下生成一个新文件
 */
public class AudioRecorder implements RecordStrategy {
	private MediaRecorder recorder;
	private String dir;
	private String filePath;
	private boolean isRecording = false;

	/**
	 * @param dir 录音文件存放目录
	 * @param context 上下文
	 */
	public AudioRecorder(String dir, Context context) {
		this.dir = dir;
	}

	@Override
	public void ready() {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// A new name on every ready() call means filePath always points to the latest take, and
		// deleteOldFile() removes only that file.
		filePath = new File(folder, Utility.GetGUID() + ".amr").getAbsolutePath();
		recorder = new MediaRecorder();
		recorder.setOutputFile(filePath);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}

	@Override
	public void start() {
		// Returns when already recording or when ready() has not run since the last stop(). If
		// prepare or start fails, isRecording stays false.
		if (isRecording || recorder == null) {
			return;
		}
		try {
			recorder.prepare();
			recorder.start();
			isRecording = true;
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	@Override
	public void stop() {
		if (recorder == null) {
			return;
		}
		try {
			if (isRecording) {
				recorder.stop();
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		} finally {
			// Release runs even when stop() throws. Dropping the recorder forces ready() before
			// the next start().
			recorder.release();
			recorder = null;
			isRecording = false;
		}
	}

	@Override
	public void deleteOldFile() {
		if (filePath != null) {
			new File(filePath).delete();
		}
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	/**
	 * 上次取值以来的最大振幅（0~32767），未录音时为0
	 */
	@Override
	public double getAmplitude() {
		// Reports 0 outside a take and on any error, so callers polling the level need no checks.
		if (!isRecording || recorder == null) {
			return 0;
		}
		try {
			return recorder.getMaxAmplitude();
		} catch (Exception e) {
			return 0;
		}
	}
}
