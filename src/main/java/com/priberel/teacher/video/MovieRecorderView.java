/*
 * A layout that holds a SurfaceView for the camera preview and records video from it. The surface
 * callbacks open the current camera when the surface appears and free it when it goes away.
 * record() then creates an MP4 file, starts a MediaRecorder on the unlocked camera, and starts a
 * one-second timer that reports when the time limit is reached. setContext should come before the
 * surface exists, so the preview rotation matches the display. stop() ends the recording, releases
 * the recorder and closes the camera, in that order.
 */
package com.priberel.teacher.video;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.priberel.teacher.util.Utility;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示摄像头预览并用MediaRecorder录制视频的View
 */
public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener {

	/**
	 * Once the timer has counted this many ticks, the finish listener is called.
	 */
	private static final int RECORD_MAX_TIME = 10; // 最长录制秒数

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	/**
	 * Switched by switchCamera; getCameraRotation and the recorder's orientation hint both read
	 * it.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK; // 当前使用的摄像头
	private Activity activity;
	private Timer mTimer; // 录制计时器
	/**
	 * Raised by the timer thread once per second from zero.
	 */
	private int mTimeCount; // 已录制秒数
	private File mRecordFile; // 录制的视频文件
	private OnRecordFinishListener mOnRecordFinishListener;

	public MovieRecorderView(Context context) {
		this(context, null);
	}

	public MovieRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mSurfaceHolder = mSurfaceView.getHolder();
		// The camera is only opened once this callback reports that the surface exists.
		mSurfaceHolder.addCallback(new CustomCallBack());
	}

	public void setContext(Activity activity) {
		this.activity = activity;
	}

	private class CustomCallBack implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			initCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			freeCameraResource();
		}
	}

	/**
	 * 打开当前摄像头并开始预览
	 */
	private void initCamera() {
		// Any open camera is released first, because a second open of a held camera fails.
		if (mCamera != null) {
			freeCameraResource();
		}
		try {
			mCamera = Camera.open(cameraId);
			mCamera.setDisplayOrientation(getCameraRotation());
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Utility.DebugError(e);
			// On any failure the half-opened camera is released, leaving mCamera null.
			freeCameraResource();
		}
	}

	/**
	 * 按屏幕方向计算摄像头画面需要旋转的角度
	 */
	private int getCameraRotation() {
		// Without an activity, the display is taken to be unrotated.
		int degrees = 0;
		if (activity != null) {
			switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
			}
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored, so the angle is inverted: orientation 270 and display 90
			// give (360 - 0) % 360 = 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Adding 360 keeps the result non-negative: orientation 90 with display 270 gives 180.
		return (info.orientation - degrees + 360) % 360;
	}

	private void freeCameraResource() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.release();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			mCamera = null;
		}
	}

	/**
	 * 切换前后摄像头
	 */
	public void switchCamera() {
		// With only one camera, nothing changes.
		if (Camera.getNumberOfCameras() < 2) {
			return;
		}
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		// Reopens the preview with the new camera.
		initCamera();
	}

	/**
	 * 开始录制视频到目录dir，到达最长时间时回调onRecordFinishListener
	 */
	public void record(String dir, OnRecordFinishListener onRecordFinishListener) {
		this.mOnRecordFinishListener = onRecordFinishListener;
		try {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			// The current time in milliseconds names the file, so each recording gets its own
			// file.
			mRecordFile = new File(dirFile, "VID_" + System.currentTimeMillis() + ".mp4");
			if (mCamera == null) {
				initCamera();
			}
			initRecord();
			mTimeCount = 0;
			mTimer = new Timer();
			// The first tick comes one second after start and then one each second, on the Timer's
			// own thread, not the UI thread. At the limit the task only cancels itself and
			// notifies; stopping the recorder is left to the listener.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mTimeCount++;
					if (mTimeCount >= RECORD_MAX_TIME) {
						cancel();
						if (mOnRecordFinishListener != null) {
							mOnRecordFinishListener.onRecordFinish();
						}
					}
				}
			}, 1000, 1000);
		} catch (Exception e) {
			// Any failure is only logged; the caller gets no signal.
			Utility.DebugError(e);
		}
	}

	private void initRecord() throws Exception {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.reset();
		if (mCamera != null) {
			// The camera must be unlocked before MediaRecorder can take it over.
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
		}
		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		// MediaRecorder needs this order: sources, then output format, then encoders and size,
		// then the output file, and prepare before start.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoSize(640, 480);
		mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// For the front camera the hint is the inverse of the preview rotation, e.g. 90 becomes
		// 270.
		mMediaRecorder.setOrientationHint(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - getCameraRotation()) % 360 : getCameraRotation());
		mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
		mMediaRecorder.prepare();
		mMediaRecorder.start();
	}

	/**
	 * 停止录制
	 */
	public void stopRecord() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mMediaRecorder != null) {
			// The listener is removed first, so a failing stop does not also call onError.
			mMediaRecorder.setOnErrorListener(null);
			try {
				// stop throws when nothing usable has been recorded; that is logged and left at
				// that.
				mMediaRecorder.stop();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

	/**
	 * 释放录制资源
	 */
	public void releaseRecord() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.release();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			mMediaRecorder = null;
		}
	}

	/**
	 * 停止录制并释放录制和摄像头资源
	 */
	public void stop() {
		// The recorder must stop and release before the camera it uses is closed.
		stopRecord();
		releaseRecord();
		freeCameraResource();
	}

	/**
	 * Seconds recorded so far, as counted by the timer.
	 */
	public int getTimeCount() {
		return mTimeCount;
	}

	public File getmRecordFile() {
		return mRecordFile;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		try {
			// After an error the recorder is reset so it can be set up again.
			if (mr != null)
				mr.reset();
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * 录制到达最长时间后的回调
	 */
	public interface OnRecordFinishListener {
		void onRecordFinish();
	}
}
