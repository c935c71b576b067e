/*
 * Service that, on creation, makes a Handler, an AndroidWebRtcClient that reports back to this
 * service as its RtcListener, and window layout parameters for a small window pinned near the
 * top-right corner of the screen. Most call callbacks have empty bodies. Two of them act. When the
 * other side quits, onQuit pauses a still-alive client, records the quit id and reopens the
 * conversation screen with the client's call details, then stops this service. Time updates are
 * passed through the handler so the label text is set on the thread that created the service.
 */
package com.priberel.teacher.ui.webrtc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.priberel.teacher.util.ApplicationHelper;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class FloatService extends Service implements AndroidWebRtcClient.RtcListener{
	private static final String TAG = "FloatService";

	private GLSurfaceView glsf;
	private View mFloatView;
	private WindowManager.LayoutParams wmParams;
	private WindowManager mWindowManager;
	private int mFloatWinMarginTop = 50;
	private int mFloatWinMarginRight = 30;
	private int mFloatWinWidth;
	private int mFloatWinHeight;

	private int mLastX = 0;
	private int mLastY = 0;
	private int mStartX = 0;
	private int mStartY = 0;
	private TextView tv_time;
	private Handler handler;
	private AndroidWebRtcClient client;
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		client = new AndroidWebRtcClient(this);
		createWindowManager();
		createFloatView();
	}
	/** 初始化窗口参数 **/
	private void createWindowManager() {
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		// Width is 80% of the screen width split three ways, and height keeps a 3:4 ratio; on a
		// 1080 px wide screen the width is 1080*0.8/3 = 288 and the height is 288*4/3 = 384
		// (integer division).
		mFloatWinWidth = (int) (dm.widthPixels * 0.8 / 3);
		mFloatWinHeight = (int) (mFloatWinWidth * 4 / 3);
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = LayoutParams.TYPE_TOAST;
		wmParams.format = PixelFormat.RGBA_8888;
		// Not focusable, so key input still reaches the windows behind, and not touch modal, so
		// touches outside this window pass through to them.
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// With RIGHT|TOP gravity, x is measured from the right edge and y from the top, so the
		// margins are right and top offsets.
		wmParams.gravity = Gravity.RIGHT | Gravity.TOP;
		wmParams.x = mFloatWinMarginRight;
		wmParams.y = mFloatWinMarginTop;
		wmParams.width = mFloatWinWidth;
		wmParams.height = mFloatWinHeight;
	}
	/** 创建显示视图 **/
	private void createFloatView() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view is removed only if it was created and the window manager was obtained, so a
		// window that was never added is not removed.
		if (mFloatView != null && mWindowManager != null) {
			mWindowManager.removeView(mFloatView);
		}
	}

	@Override
	public void onCallOk() {

	}

	@Override
	public void onAddStream(MediaStream remoteStream, String endPoint) {

	}

	@Override
	public void onRemoveStream(MediaStream remoteStream) {

	}

	@Override
	public void onIceCandidate(IceCandidate candidate, String endpoint) {

	}

	@Override
	public void onIceConnectionChange(String type) {

	}

	@Override
	public void onLocalStream(MediaStream localStream) {

	}

	@Override
	public void onLocalDescription(SessionDescription sdp, String endPoint) {

	}

	@Override
	public void onServerOk() {

	}

	@Override
	public void onQuit(String quitId, int quitStatus) {
		// The conversation screen is reopened only while the WebRTC session is still alive; in
		// either case the service stops itself below.
		if(AndroidWebRtcClient.isWebRtcAlive()){
			client.onPause();
			AndroidWebRtcClient.setQuitId(quitId);
			ApplicationHelper.openConverse(FloatService.this,
					client.getType(), client.getOtherId(), client.getServerId(), client.getSendId(),
					client.getRoom(), client.getPub(), client.getGroupType(), client.getUsersId(),
					client.isIsReceiver(), true,true);
		}
	  	stopSelf();
	}

	@Override
	public void onUpdateTime(final String showTime) {
		// The handler was built in onCreate, so setText runs on that thread whatever thread
		// delivers the update.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Time updates that arrive before tv_time is set are skipped.
				if (tv_time != null) {
					tv_time.setText(showTime);
				}
			}
		});
	}
}
