/*
 * Runs the screen for a group WebRTC call, either placing a new call or answering an invitation,
 * and lays each participant out as a tile over a shared GLSurfaceView. onCreate reads the call
 * parameters from the intent. It then either builds a fresh AndroidWebRtcClient through connect or
 * reattaches to a session that is still alive, reading mute, speaker, camera, users, pub and room
 * back from that client. Signalling goes two ways: onSend pushes JSON events through the client's
 * socket, and callMsg posts chat control messages such as call, quit, camera and busy through the
 * server API. The Receiver broadcast handler and the RtcListener callbacks feed incoming events
 * into onQuit, createVideoView and the tile views. The comma-separated usersId string and the map
 * of user id to cover ImageView are the shared state that drive the layout. Most UI work is posted
 * to the main-thread handler, because callbacks and network threads must not touch views directly.
 */
package com.priberel.teacher.ui.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.im.messages.ChatMsg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DeviceHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ServiceHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

/**
 * Acts as the RtcListener for AndroidWebRtcClient, so the client's signalling and media events
 * arrive through the overridden callbacks below.
 */
public class ConverseGroupActivity extends BaseActivity implements
		AndroidWebRtcClient.RtcListener {

	private static final String VIDEO_CODEC_VP9 = "VP9";
	private static final String AUDIO_CODEC_OPUS = "opus";
	private static final int WIDTH = 30;
	private static final int HEIGHT = 30;
	private static final int SMALL_WIDTH = 25;// 子窗口大小
	private static final int SMALL_HEIGHT = 25;
	private static final int SMALL_X = 72;
	private static final int SMALL_Y = 3;
	private static final int X = 0;
	/**
	 * X and Y place the local user's tile at the top-left corner, given as a percentage of the
	 * screen size.
	 */
	private static final int Y = 0;

	private LinearLayout ll_waitting, ll_left, ll_middle, ll_right;
	private ImageView add_user, suspend, icon_left, icon_middle, icon_right;
	private TextView tv_senderName, tv_label, tv_notice, tv_time, tv_cancel,
			tv_left, tv_middle, tv_right;
	private RelativeLayout background, rev_background;
	private GLSurfaceView glsf;
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

	/**
	 * Maps a remote user id to the render callbacks used for that user's video; onAddStream and
	 * reView wrap these in a VideoRenderer.
	 */
	private HashMap<String, VideoRenderer.Callbacks> remoteRenders = new HashMap<String, VideoRenderer.Callbacks>();
	private VideoRenderer locVr;
	private VideoRenderer remoteVr;
	private VideoRenderer.Callbacks localRender;
	private VideoRenderer.Callbacks remoteRender;

	private String usersId, pub, room, sendId, groupType, type;
	private int otherId, serverId;// 目标用户id
	private int thirdId;// 通话记录id
	private boolean isConnected, isReceiver, isExit, isInsertEar, isBloothEar,
			isSwitchExit;
	private AndroidWebRtcClient client;
	private String socketAddress;
	private Handler handler;
	/**
	 * Call flags that are mirrored into the client so a resumed screen can restore them: MUTE 1
	 * means the microphone is off, HF 1 means the speakerphone is on, and CAMERA 1 means local
	 * video is enabled.
	 */
	private int MUTE = 0, HF = 0, CAMERA = 1;
	private Receiver receiver = null;
	private AlertDialog dialog;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	/**
	 * Maps a user id to that user's cover ImageView, which shows the avatar. Alpha 0 reveals the
	 * video beneath it and alpha 1 hides the video. onQuit reads its size to decide whether the
	 * call has ended.
	 */
	private HashMap<String, ImageView> map = new HashMap<String, ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets an incoming call light up and show over the lock screen and keeps the display on
		// for the whole call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.converse_group_activity);

		background = (RelativeLayout) findViewById(R.id.background);
		rev_background = (RelativeLayout) findViewById(R.id.rev_background);
		glsf = (GLSurfaceView) findViewById(R.id.glview_call);

		ll_waitting = (LinearLayout) findViewById(R.id.ll_waitting);

		suspend = (ImageView) findViewById(R.id.suspend);
		add_user = (ImageView) findViewById(R.id.add_user);

		tv_senderName = (TextView) findViewById(R.id.tv_senderName);
		tv_label = (TextView) findViewById(R.id.tv_label);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_time = (TextView) findViewById(R.id.tv_time);

		ll_left = (LinearLayout) findViewById(R.id.ll_left);
		ll_middle = (LinearLayout) findViewById(R.id.ll_middle);
		ll_right = (LinearLayout) findViewById(R.id.ll_right);

		tv_left = (TextView) findViewById(R.id.tv_left);
		tv_middle = (TextView) findViewById(R.id.tv_middle);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);

		icon_left = (ImageView) findViewById(R.id.icon_left);
		icon_middle = (ImageView) findViewById(R.id.icon_middle);
		icon_right = (ImageView) findViewById(R.id.icon_right);

		// 启动媒体服务
		ServiceHelper.startMediaService(this);

		handler = new Handler();
		Intent intent = getIntent();
		// otherId holds the group id; onAddUserClick passes it as groupId and callMsg sends it as
		// groupId whenever groupType is non-empty.
		otherId = intent.getIntExtra("otherId", 0);
		type = intent.getStringExtra("type");
		groupType = intent.getStringExtra("groupType");
		usersId = intent.getStringExtra("usersId");
		isReceiver = intent.getBooleanExtra("isReceiver", false);
		isExit = intent.getBooleanExtra("isQuit", false);

		// The receiver gets room, pub and serverId from the invitation. Only when no session is
		// running yet does it show the invitation text with cancel and answer controls in place of
		// the normal buttons.
		if (isReceiver) {
			room = intent.getStringExtra("room");
			pub = intent.getStringExtra("pub");
			serverId = intent.getIntExtra("serverId", 0);

			String senderName = intent.getStringExtra("senderName");
			if (!AndroidWebRtcClient.isWebRtcAlive()) {
				tv_notice.setText("通话成员："
						+ UserHelper.getUserNamesByIds(usersId, this, false,
								false));
				tv_senderName.setText(senderName);
				tv_label.setText("邀请你加入群语音通话");
				ll_left.setVisibility(View.GONE);
				tv_cancel.setText("取消");
				tv_right.setText("接听");
				icon_right.setImageResource(R.drawable.tab_converse_answer_selector);
			}
		} else {
			sendId = intent.getStringExtra("sendId");
			// A caller may already hold a room when it is launched with one; otherwise onServerOk
			// generates a new room and pub later.
			if (intent.hasExtra("room")) {
				room = intent.getStringExtra("room");
				pub = intent.getStringExtra("pub");
				serverId = intent.getIntExtra("serverId", 0);
			}
			ll_middle.setVisibility(View.VISIBLE);
			tv_notice.setText("等待接听");
			tv_cancel.setVisibility(View.GONE);
		}

		app.isCall = true;

		init();
		initReceiver();

		socketAddress = app.getSignalServer();
		// The EGL context is kept across pause so the video renderers survive onPause and
		// onResume.
		glsf.setPreserveEGLContextOnPause(true);
		glsf.setKeepScreenOn(true);
		try {
			showNativeWindow();
			// Passing isWebRtcAlive as isBegin makes createVideoView reattach the existing tracks
			// to the new views only when resuming a running session.
			createVideoView(AndroidWebRtcClient.isWebRtcAlive());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The avatar options decode in RGB_565 and cache only in memory, and the avatars are stretched
	 * to fill the square tiles.
	 */
	private void init() {
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_userHead_big);
	}

	private int count;

	/**
	 * Positions one tile per id in usersId, with sizes in pixels and positions in percent of the
	 * screen. Fewer than 5 users gives a 2x2 grid of half-width tiles; otherwise it gives a 3x3
	 * grid of third-width tiles. Existing tiles are moved through updateMediaView and new ones are
	 * created through setCoverView.
	 */
	private void createVideoView(boolean isBegin) throws Exception {
		try {
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			Integer userId = app.getCurrentUser(false).getUser_id();
			String[] ids = usersId.split(",");
			count = ids.length;
			// The height value is the screen's aspect ratio, so a row offset of x percent of the
			// height equals one tile's height in pixels.
			float height = (float) point.y / point.x;
			int j = 0;
			if (count < 5) {
				// Worked example on a 1080x1920 screen: the aspect ratio is about 1.78, so x =
				// (int)(50/1.78) = 28. Then 19.2 px per percent times 28 gives 537.6, roughly the
				// 540 px tile height.
				int x = (int) (50 / height);
				for (String id : ids) {
					// The local user always sits at (0,0) whatever its place in the list, and j
					// counts only remote users.
					if (id.equals(userId.toString())) {
						if (map.containsKey(id)) {
							updateMediaView(X, Y, point.x / 2, point.x / 2,
									"local", id);
						} else {
							setCoverView(X, Y, point.x / 2, point.x / 2,
									"local", id);
						}
					} else {
						// With w = j + 2, the remote tiles land at: j=0 gives (50,0); j=1 gives
						// 50*(3/4)=0, so (0,x); j=2 gives 50*(4/4)=50, so (50,x). Together with
						// the local tile this fills the 2x2 grid.
						int w = j + 2;
						int m = 0, n = 0;
						if (w < 3) {
							m = 50;
							n = 0;
						} else if (w < 5) {
							m = 50 * (w / 4);
							n = x;
						}
						if (map.containsKey(id)) {
							updateMediaView(m, n, point.x / 2, point.x / 2,
									"remote", id);
						} else {
							// The render callbacks are registered before the tile exists, so that
							// onAddStream can find them when the remote stream arrives.
							remoteRenders.put(id, remoteRender);
							setCoverView(m, n, point.x / 2, point.x / 2,
									"remote", id);
						}
						j++;
					}
					// The 50 ms delay makes reView run after the setCoverView or updateMediaView
					// work posted above, so that the ImageView it looks up in map is already
					// present.
					if (isBegin) {
						final String uId = id;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								reView(uId);
							}
						}, 50);
					}
				}
			} else {
				int x = (int) (33 / height);
				for (String id : ids) {
					if (id.equals(userId.toString())) {
						if (map.containsKey(id)) {
							updateMediaView(X, Y, point.x / 3, point.x / 3,
									"local", id);
						} else {
							setCoverView(X, Y, point.x / 3, point.x / 3,
									"local", id);
						}
					} else {
						// For the 3x3 grid, integer division gives: w=2 to (33,0), w=3 to (66,0),
						// w=4 to (0,x), w=5 to (33,x), w=6 to (66,x), w=7 to (0,2x), w=8 to
						// (33,2x) and w=9 to (66,2x).
						int w = j + 2;
						int m = 0, n = 0;
						if (w < 4) {
							m = 33 * ((w / 3) + 1);
							n = 0;
						} else if (w < 7) {
							if (w != 4) {
								m = 33 * ((w / 6) + 1);
								n = x;
							} else {
								m = 0;
								n = x;
							}
						} else {
							n = 2 * x;
							if (w != 7) {
								m = 33 * ((w / 9) + 1);
							} else {
								m = 0;
							}
						}
						if (map.containsKey(id)) {
							updateMediaView(m, n, point.x / 3, point.x / 3,
									"remote", id);
						} else {
							remoteRenders.put(id, remoteRender);
							setCoverView(m, n, point.x / 3, point.x / 3,
									"remote", id);
						}
						j++;
					}
					if (isBegin) {
						final String uId = id;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								reView(uId);
							}
						}, 50);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves a user's existing video track onto a fresh VideoRenderer built from the current
	 * callbacks, by removing the old renderer first and then adding the new one. It then sets that
	 * user's cover alpha from the track state.
	 */
	private void reView(String puId) {
		try {
			if (puId.equals(app.getCurrentUser(false).getUser_id().toString())) {
				// The local path uses the client's first video track and stores the new renderer
				// back in the client, so that a later reattach can remove it.
				client.getLocalMS().videoTracks.get(0).removeRenderer(
						client.getLocVr());
				locVr = new VideoRenderer(localRender);
				client.setLocVr(locVr);
				client.getLocalMS().videoTracks.get(0).addRenderer(
						client.getLocVr());
				ImageView view = map.get(puId);
				if (client.getLocalMS().videoTracks.get(0).enabled()) {
					view.setAlpha(0F);
				} else {
					view.setAlpha(1F);
				}
			} else {
				// Remote streams and renderers are kept in static maps on AndroidWebRtcClient,
				// which is why they are still there after this screen is recreated.
				if (AndroidWebRtcClient.remoteMediaMap.containsKey(puId)) {
					if (AndroidWebRtcClient.remoteMediaMap.get(puId).videoTracks.size() > 0) {
						AndroidWebRtcClient.remoteMediaMap.get(puId).videoTracks.get(0)
								.removeRenderer(
										AndroidWebRtcClient.remoteRenderMap
												.get(puId));
						remoteVr = new VideoRenderer(remoteRenders.get(puId));
						AndroidWebRtcClient.remoteRenderMap.put(puId, remoteVr);
						AndroidWebRtcClient.remoteMediaMap.get(puId).videoTracks.get(0)
								.addRenderer(remoteVr);
						ImageView view = map.get(puId);
						if (AndroidWebRtcClient.remoteMediaMap.get(puId).videoTracks.get(0)
								.enabled()) {
							view.setAlpha(0F);
						} else {
							// When remote video is off, the cover is made opaque only if that
							// user's first audio track is enabled; otherwise the alpha is left as
							// it is.
							if (AndroidWebRtcClient.remoteMediaMap.get(puId).audioTracks.get(0)
									.enabled()) {
								view.setAlpha(1F);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used when a call session is already running, for example when the screen is reopened after
	 * being suspended. Mute, speaker, camera state, users, pub and room are all read back from the
	 * client instead of the intent. Otherwise it connects to the signal server for a new call.
	 */
	private void showNativeWindow() throws Exception {
		if (AndroidWebRtcClient.isWebRtcAlive()) {
			tv_notice.setText("");
			isConnected = true;
			client = new AndroidWebRtcClient(this);
			suspend.setVisibility(View.VISIBLE);

			MUTE = client.getMUTE();
			HF = client.getHF();
			CAMERA = client.getCAMERA();
			usersId = client.getUsersId();

			pub = client.getPub();
			room = client.getRoom();

			client.onResume();
			onUpdateButtonStatus();

			// The isQuit extra asks the reopened screen to process a pending quit. The 600 ms
			// delay lets the layout posted from onCreate run before onQuit reads map.
			if (isExit) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onQuit(AndroidWebRtcClient.getQuitId(), 0);
					}
				}, 600);
			}
		} else {
			connect();
		}
	}

	/**
	 * If the caller is still unconnected 30 seconds after
	 * setup, it sends quit and closes the screen as unanswered. goback sets isConnected to true,
	 * so the check does not fire again once the call has ended.
	 */
	private void connect() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Builds the connection parameters from the display size and the VP9 and opus codec names.
		PeerConnectionParameters params = new PeerConnectionParameters(true,
				false, size.x, size.y, WIDTH, 1, VIDEO_CODEC_VP9, true, 1,
				AUDIO_CODEC_OPUS, true);
		client = new AndroidWebRtcClient(this, socketAddress, params);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!isConnected && !isReceiver) {
					callMsg("quit", otherId, groupType, usersId, pub, room);
					isExit = true;
					showToast("语音通话未接听");
					goback("语音通话未接听");
				}
			}
		}, 30000);
	}

	/**
	 * Listens for call-quit chat broadcasts and for the login-elsewhere push. On Android 13 and
	 * later the receiver is registered as not exported.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.chatMsgCallQuit");
		filter.addAction("com.priberel.teacher.push.loginOther");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Builds the signalling JSON. A null type sends only the room, as quit does. The call and join
	 * types add pub and the client type. Every non-null type adds this user as fuid, and the sdp
	 * and candidate types add the target user and their payload. The send is posted to the handler
	 * so client.onSend runs on the main thread.
	 */
	private void onSend(String event, String type, Object des, String tuid) {
		if (client != null) {
			WebRtcBean webBean = new WebRtcBean();
			webBean.setEvent(event);
			DataBean dataBean = new DataBean();
			dataBean.setRoom(room);
			if (type != null) {
				if (type.equals("call")) {
					dataBean.setPub(pub);
					dataBean.setClientType("android");
				} else if (type.equals("join")) {
					dataBean.setPub(pub);
					dataBean.setClientType("android");
				}
				dataBean.setFuid(app.getCurrentUser(false).getUser_id()
						.toString());
				if (type.equals("sdp")) {
					dataBean.setTuid(tuid);
					dataBean.setSdp((SessionDescription) des);
				} else if (type.equals("candidate")) {
					dataBean.setTuid(tuid);
					dataBean.setCandidate((IceCandidate) des);
				}
			}
			webBean.setData(dataBean);
			final String json = Utility.CreateGson().toJson(webBean);
			Utility.DebugMsg(json);
			handler.post(new Runnable() {
				@Override
				public void run() {
					client.onSend(json);
				}
			});
		}
	}

	/**
	 * When connected, the quit goes over the signalling socket. Before connection it goes as a
	 * chat message, so that invitees who have not joined are also told. The login-elsewhere
	 * broadcast calls this with a null view.
	 */
	public void onCancelClick(View view) {
		if (isConnected) {
			onSend("quit", null, null, null);
		} else {
			callMsg("quit", otherId, groupType, usersId, pub, room);
		}
		isExit = true;
		showToast("语音通话已经结束");
		goback("语音通话已经结束");
	}

	public void onLeftClick(View view) {
		// The button acts only once onUpdateButtonStatus has set the mute label; before that the
		// left control is hidden for receivers.
		if (tv_left.getText().toString().equals("静音")) {
			if (MUTE == 0) {
				MUTE = 1;
				icon_left.setImageResource(R.drawable.mute_sel);
				tv_left.setTextColor(Color.parseColor("#0081ff"));
				// Setting MUTE to 1 disables the microphone track; setMute takes "enabled", hence
				// the inverted argument.
				setMute(false);
			} else {
				MUTE = 0;
				icon_left.setImageResource(R.drawable.mute);
				tv_left.setTextColor(Color.parseColor("#ffffff"));
				setMute(true);
			}
		}
	}

	public void onMiddleClick(View view) {
		if (CAMERA == 0) {
			CAMERA = 1;
			icon_middle.setImageResource(R.drawable.open_camera_sel);
			tv_middle.setText("关闭摄像头");
			setCamera(true);
		} else {
			CAMERA = 0;
			icon_middle.setImageResource(R.drawable.open_camera);
			tv_middle.setText("打开摄像头");
			setCamera(false);
		}
		if (isConnected) {
			// callMsg reads the CAMERA field at send time, so the new state is what other members
			// receive as the status.
			callMsg("camera", otherId, groupType, usersId, pub, room);
		}
	}

	/**
	 * Keeps the call running in the background: the client is paused, a floating service is
	 * started and the screen closes. Because isExit stays false, onDestroy does not tear down the
	 * client, and reopening takes the isWebRtcAlive path.
	 */
	public void onSuspendClick(View view) {
		client.onPause();
		startService(new Intent(this, FloatService.class));
		finish();
	}

	public void onAddUserClick(View view) {
		Intent intent = new Intent(this, SelectCallerListActivity.class);
		intent.putExtra("groupId", otherId + "");
		intent.putExtra("groupType", groupType);
		intent.putExtra("type", "addUsers");
		intent.putExtra("ids", usersId);
		// Request code 1001 is matched in onActivityResult, which adds the selected users to the
		// call.
		startActivityForResult(intent, 1001);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void onRightClick(View view) {
		// The same button is an answer button while an invitation is shown and a speakerphone
		// toggle after connection; the current label decides which.
		String str = tv_right.getText().toString();
		if (str.equals("免提")) {
			if (HF == 0) {
				HF = 1;
				icon_right.setImageResource(R.drawable.hand_free_sel);
				tv_right.setTextColor(Color.parseColor("#0081ff"));
				setSpeaker(true);
			} else {
				HF = 0;
				icon_right.setImageResource(R.drawable.hand_free);
				tv_right.setTextColor(Color.parseColor("#ffffff"));
				setSpeaker(false);
			}
		} else if (str.equals("接听")) {
			onSend("join", "join", null, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed so the call cannot be left without hanging up or suspending.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called once the signalling server is reachable. A caller creates a new room and pub and
	 * sends the call event, while a receiver keeps the values from the invitation. The call
	 * details are then saved into the client so that a reopened screen can read them back.
	 */
	@Override
	public void onServerOk() {
		handler.post(new Runnable() {
			public void run() {
				if (!isReceiver) {
					room = Utility.GetGUID();
					pub = Utility.GetGUID();
					onSend("call", "call", null, null);
				}
				client.saveElement(type, room, pub, otherId, serverId, sendId,
						thirdId, groupType, isReceiver);
				client.setUsersId(usersId);
				// Matches the initial CAMERA value of 1, so the camera starts enabled.
				client.setCAMERA(1);
				client.setUserMedia(app.getCurrentUser(false).getUser_id(),
						localRender, remoteRender);
			}
		});
	}

	@Override
	public void onCallOk() {
		// Once the call is set up on the signalling side, the invitation is also posted as a chat
		// message to the other members.
		callMsg("call", otherId, groupType, usersId, pub, room);
	}

	@Override
	public void onQuit(final String id, int type) {
		// The call ends for this user when only two tiles remain, meaning self and the leaver, or
		// when the quitting id is this user's own.
		if (map.size() == 2
				|| app.getCurrentUser(false).getUser_id().toString()
						.equals(id)) {
			isExit = true;
			showToast("语音通话已经结束");
			goback("语音通话已经结束");
		} else {
			try {
				isExit = false;
				// Removes the id from the comma list. For example, usersId "1,2,3" with id "2"
				// becomes "1,3". The client is updated too, so a resumed screen sees the same
				// members.
				String s[] = usersId.split(",");
				String str = "";
				for (String string : s) {
					if (!id.equals(string)) {
						if (!str.equals("")) {
							str += ",";
						}
						str += string;
					}
				}
				client.setUsersId(str);
				usersId = str;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast(UserHelper.getUserNameById(
								Integer.parseInt(id), ConverseGroupActivity.this, "") + "结束了通话");
						try {
							removeVideoView(id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpdateTime(final String time) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				tv_time.setText(time);
			}
		});
	}

	@Override
	public void onLocalStream(final MediaStream localStream) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String userId = app.getCurrentUser(false).getUser_id()
						.toString();
				ImageView view = map.get(userId);
				if (localStream.videoTracks.get(0).enabled()) {
					view.setAlpha(0F);
				} else {
					view.setAlpha(1F);
				}
			}
		});
	}

	@Override
	public void onLocalDescription(final SessionDescription description,
			String sendUserId) {
		// The event name is the SDP type's canonical form, such as "offer" or "answer", and it is
		// addressed to the peer it was made for.
		onSend(description.type.canonicalForm(), "sdp", description, sendUserId);
	}

	@Override
	public void onIceConnectionChange(final String sta) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// DISCONNECTED shows only a warning, because the connection may recover. CONNECTED
				// sets isConnected, which also disables the 30 second unanswered check in connect,
				// and it starts the call timer.
				if (sta.equals("DISCONNECTED")) {
					if (isConnected) {
						showToast("当前通话连接质量不佳");
					}
				} else if (sta.equals("CONNECTED")) {
					suspend.setVisibility(View.VISIBLE);
					tv_notice.setVisibility(View.GONE);
					isConnected = true;
					startTimerThread();
					onUpdateButtonStatus();
				} else if (sta.equals("FAILED")) {
				}
			}
		});
	}

	@Override
	public void onIceCandidate(final IceCandidate candidate, String sendUserId) {
		onSend("_ice_candidate", "candidate", candidate, sendUserId);
	}

	/**
	 * Attaches a newly arrived remote stream to the callbacks registered for that user in
	 * createVideoView. The stream and its renderer are stored in the static client maps so that
	 * reView and removeVideoView can reach them later.
	 */
	@Override
	public void onAddStream(final MediaStream remoteMediaStream, final String id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					VideoRenderer.Callbacks callbacks = remoteRenders.get(id);
					VideoRenderer videoRender = new VideoRenderer(callbacks);
					remoteMediaStream.videoTracks.get(0).addRenderer(
							videoRender);
					AndroidWebRtcClient.remoteRenderMap.put(id, videoRender);
					AndroidWebRtcClient.remoteMediaMap
							.put(id, remoteMediaStream);
					ImageView view = map.get(id);
					TextView textView = (TextView) background.findViewWithTag("NAME"+id);
					// The name label is shown only while the avatar covers the tile, because the
					// video replaces both.
					if (remoteMediaStream.videoTracks.get(0).enabled()) {
						if (view != null) {
							view.setAlpha(0F);
							textView.setVisibility(View.GONE);
						}
					} else {
						if (view != null) {
							view.setAlpha(1F);
							textView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRemoveStream(MediaStream stream) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView needs its onPause called explicitly
		glsf.onPause();
		if (client != null) {
			client.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView needs its onResume called explicitly
		glsf.onResume();
		if (client != null) {
			client.onResume();
		}
	}

	/**
	 * The client and MediaService are torn down only when the call really ended (isExit). After
	 * suspend they keep running.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (client != null && isExit) {
			client.onDestroy();
			stopService(new Intent(this, MediaService.class));
		}
		super.onDestroy();
	}

	/**
	 * The headset flag is routed to isInsertEar or isBloothEar by model, and "Screen" events are
	 * ignored. The boolean argument shadows the field, so the parameter value alone chooses
	 * between earpiece and speaker.
	 */
	@Override
	public void changeAudioModel(String model, boolean isInsertEar) {
		if (model.equals("InsertEar")) {
			this.isInsertEar = isInsertEar;
		} else if (model.equals("BloothEar")) {
			this.isBloothEar = isInsertEar;
		} else if (model.equals("Screen")) {
			return;
		}
		// type is null when the launching intent had no type extra; in that case audio routing is
		// left unchanged.
		if (type != null) {
			if (isInsertEar) {
				setSpeaker(false);
				HF = 0;
				if (isConnected) {
					icon_right.setImageResource(R.drawable.hand_free);
					tv_right.setTextColor(Color.parseColor("#ffffff"));
				} else {
					tv_right.setText("接听");
					icon_right
							.setImageResource(R.drawable.tab_converse_answer_selector);
				}
			} else {
				setSpeaker(true);
				HF = 1;
				icon_right.setImageResource(R.drawable.hand_free_sel);
				tv_right.setTextColor(Color.parseColor("#0081ff"));
			}
		}
	}

	/**
	 * Creates a user's avatar tile at x,y percent of the screen with pixel size covWidth by
	 * covHeight. It tags the tile with the id, and for remote users it adds a name label tagged
	 * "NAME"+id. updateMediaView, removeVideoView, onAddStream and the camera broadcast all find
	 * views by these tags.
	 */
	private void setCoverView(final int x, final int y, final int covWidth,
			final int covHeight, final String type, final String id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Point point = new Point();
					getWindowManager().getDefaultDisplay().getSize(point);
					LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(covWidth, covHeight);
					ImageView view = new ImageView(ConverseGroupActivity.this);
					view.setX((point.x / 100f) * x);
					view.setY((point.y / 100f) * y);
					if (type.equals("local")) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping your own tile switches between cameras only while the
								// camera is on.
								if (CAMERA == 1) {
									client.switchCamera();
								}
							}
						});
					} else {
						// Remote tiles start half-transparent until onAddStream or reView sets
						// their alpha from the track state.
						view.setAlpha(0.3F);
					}
					imageLoader.displayImage(
							UserHelper.getUserHeadPath(
									Integer.parseInt(id), app), view,
							defaultDisplayImageOptions);
					map.put(id, view);
					view.setTag(id);
					background.addView(view, parames);
					if (!type.equals("local")) {
						TextView tv = new TextView(ConverseGroupActivity.this);
						tv.setX((point.x / 100f) * x + 10);
						tv.setY((point.y / 100f) * y + 10);
						tv.setText(UserHelper.getUserNameById(Integer.parseInt(id), ConverseGroupActivity.this, ""));
						tv.setTextColor(Color.parseColor("#ffffff"));
						tv.setTextSize(14);
						tv.setTag("NAME"+id);
						LinearLayout.LayoutParams textParames = new LinearLayout.LayoutParams(100, 50);
						background.addView(tv, textParames);
					}
					// New tiles are added on top, so the suspend, add-user and waiting views are
					// raised again to stay tappable.
					suspend.bringToFront();
					add_user.bringToFront();
					ll_waitting.bringToFront();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Moves an existing tile and its name label. Each view is removed and added back so that the
	 * new layout params, and with them the tile size, take effect.
	 */
	private void updateMediaView(final int x, final int y,
			final int covWidth, final int covHeight, final String type,
			final String id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Point point = new Point();
					getWindowManager().getDefaultDisplay().getSize(point);
					LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(covWidth, covHeight);
					ImageView view = (ImageView) background
							.findViewWithTag(id);
					view.setX((point.x / 100f) * x);
					view.setY((point.y / 100f) * y);
					background.removeView(background.findViewWithTag(id));
					view.setTag(id);
					background.addView(view, parames);
					if (!type.equals("local")) {
						TextView textView = (TextView) background.findViewWithTag("NAME"+id);
						textView.setX((point.x / 100f) * x + 10);
						textView.setY((point.y / 100f) * y + 10);
						background.removeView(background.findViewWithTag("NAME"+id));
						textView.setTag("NAME"+id);
						LinearLayout.LayoutParams textParames = new LinearLayout.LayoutParams(100, 50);
						background.addView(textView, textParames);
					}
					suspend.bringToFront();
					add_user.bringToFront();
					ll_waitting.bringToFront();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Removes a user's tile, name label, render callbacks and stored media. It then reflows the
	 * remaining tiles 500 ms later, which can switch the grid from 3x3 to 2x2 when usersId has
	 * dropped below 5 entries.
	 */
	private void removeVideoView(final String id) throws Exception {
		background.removeView(background.findViewWithTag(id));
		background.removeView(background.findViewWithTag("NAME"+id));
		remoteRenders.remove(id);
		map.remove(id);
		if (AndroidWebRtcClient.remoteMediaMap.containsKey(id)) {
			AndroidWebRtcClient.remoteMediaMap.remove(id);
			AndroidWebRtcClient.remoteRenderMap.remove(id);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					createVideoView(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	/**
	 * Switches from the invitation layout to the in-call controls and paints each control from the
	 * MUTE, HF and CAMERA flags. It is used both after connecting and when restoring a running
	 * session.
	 */
	private void onUpdateButtonStatus() {
		handler.post(new Runnable() {
			public void run() {
				ll_left.setVisibility(View.VISIBLE);
				ll_middle.setVisibility(View.VISIBLE);
				ll_right.setVisibility(View.VISIBLE);
				ll_waitting.setVisibility(View.GONE);

				tv_left.setText("静音");
				if (MUTE == 0) {
					icon_left.setImageResource(R.drawable.mute);
					tv_left.setTextColor(Color.parseColor("#ffffff"));
				} else {
					icon_left.setImageResource(R.drawable.mute_sel);
					tv_left.setTextColor(Color.parseColor("#0081ff"));
				}

				tv_cancel.setText("挂断");
				// The hang-up label is set but left hidden.
				tv_cancel.setVisibility(View.GONE);

				tv_right.setText("免提");
				if (HF == 0) {
					icon_right.setImageResource(R.drawable.hand_free);
					tv_right.setTextColor(Color.parseColor("#ffffff"));
				} else {
					icon_right.setImageResource(R.drawable.hand_free_sel);
					tv_right.setTextColor(Color.parseColor("#0081ff"));
				}

				if (CAMERA == 0) {
					icon_middle.setImageResource(R.drawable.open_camera);
					tv_middle.setText("打开摄像头");
				} else {
					icon_middle.setImageResource(R.drawable.open_camera_sel);
					tv_middle.setText("关闭摄像头");
				}
			}
		});
	}

	/**
	 * Speaker mode uses MODE_NORMAL with the speakerphone on and the music stream at maximum.
	 * Otherwise a Bluetooth headset just turns the speaker off, while the earpiece path switches
	 * to a call mode and routes the volume keys to the voice-call stream. HF is recorded in the
	 * client for restore.
	 */
	private void setSpeaker(boolean isSpeaker) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (isSpeaker) {
			// 免提
			am.setMode(AudioManager.MODE_NORMAL);
			am.setSpeakerphoneOn(true);
			am.setStreamVolume(AudioManager.STREAM_MUSIC,
					am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			if (client != null) {
				client.setHF(1);
			}
		} else {
			if (isBloothEar) {
				am.setSpeakerphoneOn(false);
				am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						am.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
			} else {
				// One device manufacturer gets MODE_IN_CALL and all others get
				// MODE_IN_COMMUNICATION for earpiece audio.
				if ("Meizu".equals(DeviceHelper.GetDeviceManufacturer())) {
					am.setMode(AudioManager.MODE_IN_CALL);
				} else {
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				if (am.isSpeakerphoneOn()) {
					am.setSpeakerphoneOn(false);
				}
				am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						am.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			}
			if (client != null) {
				client.setHF(0);
			}
		}
	}

	/**
	 * Does nothing until the client has a local stream with at least one audio track, so an early
	 * tap changes only the icon.
	 */
	private void setMute(boolean isEnable) {
		if (client != null && (client.getLocalMS() != null)) {
			if (client.getLocalMS().audioTracks.size() > 0) {
				client.getLocalMS().audioTracks.get(0).setEnabled(isEnable);
				if (isEnable) {
					client.setMUTE(0);
				} else {
					client.setMUTE(1);
				}
			}
		}
	}

	/**
	 * Disabling the track hides local video, so the avatar is made opaque; enabling it makes the
	 * avatar transparent again.
	 */
	private void setCamera(boolean isEnable) {
		if (client != null && (client.getVideoTrack() != null)) {
			String userId = app.getCurrentUser(false).getUser_id().toString();
			ImageView view = map.get(userId);
			client.getVideoTrack().setEnabled(isEnable);
			if (isEnable) {
				client.setCAMERA(1);
				if (view != null) {
					view.setAlpha(0F);
				}
			} else {
				client.setCAMERA(0);
				if (view != null) {
					view.setAlpha(1F);
				}
			}
		}
	}

	private void startTimerThread() {
		tv_time.setVisibility(View.VISIBLE);
		// The client ticks the elapsed time back through onUpdateTime.
		client.startTimerThread();
	}

	/**
	 * Ends this screen. It stops the call timer and sets isConnected so the 30 second unanswered
	 * check in connect cannot fire afterwards. It records the outcome as a chat notice and
	 * finishes after 500 ms, clearing app.isCall at the same moment.
	 */
	private void goback(String content) {
		if (client != null) {
			client.timeInterrupt();
		}
		isConnected = true;
		try {
			updateMsg(serverId, sendId, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				app.isCall = false;
				finish();
				ConverseGroupActivity.this.overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
			}
		}, 500);
	}

	/** 更新已发语音通话消息记录 */
	private void updateMsg(int id, String mid, String content) throws Exception {
		MsgDao msgDao = DBHelper.getSession(this, true).getMsgDao();
		Msg msg = null;
		// A caller identifies the call message by its local id sendId; a receiver has only
		// serverId.
		if (TextUtils.isEmpty(mid)) {
			msg = MessageHelper.loadMsgByServerId(id, app
					.getApplicationContext());
		} else {
			msg = MessageHelper.loadMsgById(mid, app.getApplicationContext());
		}
		// The original call message is reused as a template and inserted as a new incoming notice
		// with a fresh GUID and the server time. Nothing happens if no message is found.
		if (msg != null) {
			msg.setCreate_time(new Date());
			msg.setId(Utility.GetGUID());
			msg.setMsg_time(ServerHelper.GetServerTime(app));
			msg.setContent(content);
			msg.setType("im_msg");
			msg.setContent_type("notice");
			msg.setDirectiond("in");
			// 插入通知消息
			msgDao.insert(msg);

			MessageHelper.saveMsgGroup("im_msg", msg.getApp_code(),
					groupType, msg.getGroup_id(), msg.getGroup_name(), null,
					app);

			// 发送聊天消息广播
			BroadcastHelper.getInstance().sendNativeBroadcast(app,
					"com.priberel.teacher.chatMsgCall",
					new String[] { "args", "value" },
					new String[] { "group_call",
							Utility.CreateGson().toJson(msg) });
		}
	}

	/** 更新已发语音通话消息记录 */
	private void updateMsg(int id, String mid, int otherId, String content)
			throws Exception {
		// Updates the call message in place rather than inserting a new one. Content containing
		// the cancelled marker also resets the play status to 0.
		MsgDao msgDao = DBHelper.getSession(this, true).getMsgDao();
		Msg msg = null;
		if (TextUtils.isEmpty(mid)) {
			msg = MessageHelper.loadMsgByServerId(id, app
					.getApplicationContext());
		} else {
			msg = MessageHelper.loadMsgById(mid, app.getApplicationContext());
		}
		msg.setContent(content);
		if (content.contains("对方已取消")) {
			msg.setPlay_status(0);
		}
		msgDao.update(msg);

		// One-to-one messages have no group type, so the conversation is named after the sender;
		// group messages use the group name.
		String shopName = TextUtils.isEmpty(msg.getGroup_type()) ? msg
				.getSender_name() : msg.getGroup_name();
		MessageHelper.saveMsgGroup("im_msg", msg.getApp_code(),
				msg.getGroup_type(), msg.getGroup_id(), shopName, otherId, app);

		// 发送聊天消息广播
		BroadcastHelper bh = BroadcastHelper.getInstance();
		bh.sendNativeBroadcast(app, "com.priberel.teacher.chatMsgCall",
				Utility.CreateGson().toJson(msg));
	}

	/**
	 * Handles broadcasts for call-related chat messages. The args value "group/delete" ends the
	 * call and "group/deleteUser" removes the listed users. Other args values carry a ChatMsg
	 * whose content is a CallBean, and those are ignored unless pub and room match the current
	 * call.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.priberel.teacher.chatMsgCallQuit")) {
				final String args = intent.getStringExtra("args");
				String content = intent.getStringExtra("content");
				if (args.contains("group/")) {
					if (args.equals("group/delete")) {
						isExit = true;
						showToast("群主解散了该群,通话结束");
						goback("语音通话已经结束");
					} else if (args.equals("group/deleteUser")) {
						try {
							final String[] ids = usersId.split(",");
							String[] dels = content.split(",");
							// Only deleted users who are in this call are removed. Each onQuit is
							// delayed by 500 ms and runs separately, because each one reflows the
							// layout.
							for (final String del : dels) {
								for (String id : ids) {
									if (del.equals(id)) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												onQuit(del, 0);
											}
										}, 500);
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						Gson gson = Utility.CreateGson();
						ChatMsg chatMsg = gson.fromJson(content, ChatMsg.class);
						CallBean callBean = gson.fromJson(chatMsg.getContent(),
								CallBean.class);
						if (args.equals("quit")) {
							if (callBean.getPub().equals(pub)
									&& callBean.getRoom().equals(room)) {
								// Status "0" means the caller quit before anyone joined, as set by
								// callMsg, so the whole call ends as unanswered. Any other status
								// removes only the sender.
								if (callBean.getStatus().equals("0")) {
									isExit = true;
									showToast("语音通话未接听");
									goback("语音通话未接听");
								} else {
									onQuit(chatMsg.getSenderId() + "", 0);
								}
							}
						} else if (args.equals("camera")) {
							if (callBean.getPub().equals(pub)
									&& callBean.getRoom().equals(room)) {
								String status = callBean.getStatus();
								ImageView view = map.get(chatMsg.getSenderId()
										+ "");
								TextView textView = (TextView) background.findViewWithTag("NAME"+chatMsg.getSenderId());
								if (status.equals("0")) {
									if (view != null) {
										showToast(chatMsg.getSenderName()
												+ "关闭了摄像头");
										view.setAlpha(1F);
										textView.setVisibility(View.VISIBLE);
									}
								} else {
									if (view != null) {
										showToast(chatMsg.getSenderName()
												+ "打开了摄像头");
										view.setAlpha(0F);
										textView.setVisibility(View.GONE);
									}
								}
							}
						} else if (args.equals("call_busy")) {
							if (callBean.getPub().equals(pub)
									&& callBean.getRoom().equals(room)) {
								// The member list has grown, and the new ids are those not in the
								// old list. For example, old "1,2" and new "1,2,3" give addIds
								// ["3"]. The array is sized as the difference in list lengths.
								String[] oldIds = usersId.split(",");
								String[] newIds = callBean.getUsers().split(",");
								int i = 0;
								final String[] addIds = new String[newIds.length
										- oldIds.length];
								for (String newId : newIds) {
									boolean y = false;
									for (String oldId : oldIds) {
										if (newId.equals(oldId)) {
											y = true;
											break;
										}
									}
									if (!y) {
										addIds[i] = newId;
										i++;
									}
								}
								usersId = callBean.getUsers();
								client.setUsersId(callBean.getUsers());
								client.addUsers(addIds);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										showToast("正在邀请 "
												+ UserHelper.getUserNamesByIds(
														addIds,
														ConverseGroupActivity.this,
														false, false)
												+ " 加入通话");
										try {
											createVideoView(false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, 600);
							} else {
								// An invitation from a different call while this one is running.
								// The sender is answered with busy, and for a one-to-one call the
								// stored message is marked as cancelled.
								if (TextUtils.isEmpty(chatMsg.getGroupType())) {
									thirdId = chatMsg.getId();
									callMsg("busy", chatMsg.getSenderId(),
											chatMsg.getGroupType(), null,
											callBean.getPub(),
											callBean.getRoom());
									updateMsg(thirdId, null,
											chatMsg.getSenderId(), "["
													+ type + "通话] 对方已取消");
								} else {
									callMsg("busy", chatMsg.getGroupId(),
											chatMsg.getGroupType(),
											callBean.getUsers(),
											callBean.getPub(),
											callBean.getRoom());
								}
								showToast(chatMsg.getSenderName() + "对你发起了"
										+ type + "通话邀请");
								showToast("对方已取消");
							}
						} else if (args.equals("busy")) {
							// A member who is busy is treated as having quit.
							if (callBean.getPub().equals(pub)
									&& callBean.getRoom().equals(room)) {
								showToast(chatMsg.getSenderName() + "正在忙线中");
								onQuit(chatMsg.getSenderId() + "", 0);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals("com.priberel.teacher.push.loginOther")) {
				onCancelClick(null);
			}
		}
	}

	/** Toast显示提示信息 */
	private void showToast(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(ConverseGroupActivity.this, text,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/** activity返回刷新数据 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The selected ids are appended to usersId before the invitation goes out, so the chat
		// message carries the full member list. The re-layout is delayed by 300 ms after the
		// client adds the new users.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1001) {
				String ids = data.getStringExtra("ids");
				if (!TextUtils.isEmpty(ids)) {
					usersId += "," + ids;
					callMsg("call", otherId, groupType, usersId, pub, room);
					client.setUsersId(usersId);
					client.addUsers(ids);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								createVideoView(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 300);
				}
			}
		}
	}

	/**
	 * Ringtone player. sound holds the playing stream id, or -1 when nothing plays, which guards
	 * playSound against starting twice.
	 */
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
	private int sound = -1;

	/**
	 * Builds a two-stream SoundPool on the music stream, using the builder API from Lollipop on,
	 * and loads audio.mp3 from assets. It then starts playback. If loading throws, no sound id is
	 * stored.
	 */
	@SuppressLint("NewApi")
	private void initSP() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder = new SoundPool.Builder();
			// 传入最多播放音频数量,
			builder.setMaxStreams(2);
			// AudioAttributes是一个封装音频各种属性的方法
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			// 设置音频流的合适属性
			attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			builder.setAudioAttributes(attrBuilder.build());
			mSoundPool = builder.build();
		} else {
			/**
			 * 第一个参数：int maxStreams：SoundPool对象的最大并发流数 第二个参数：int
			 * streamType：AudioManager中描述的音频流类型 第三个参数：int srcQuality：采样率转换器的质量
			 */
			mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
		}
		try {
			soundID.put(1, mSoundPool.load(getAssets().openFd("audio.mp3"), 1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		playSound();
	}

	public void playSound() {
		if (sound == -1) {
			/**
			 * 第一个参数：int soundID 某个音频资源的ID（existing sound id） 第二个参数：float
			 * 左声道音量值（lefe volume） 第三个参数：float 右声道音量（right volume） 第四个参数：int
			 * 拥有最高优先级的音频流（priority） 0代表优先级最低 第五个参数：int 是否循环播放（loop） 0不循环，-1循环
			 * 第六个参数：float 回放速率 （playback rate）速率最低0.5最高为2，1代表正常速度
			 */
			sound = mSoundPool.play(soundID.get(1), 1, 1, 1, -1, 1);
		}
	}

	/**
	 * The pool is released as well as stopped, so initSP must run again before another playSound.
	 */
	public void stopSound() {
		if (sound != -1) {
			mSoundPool.stop(sound);
			mSoundPool.release();
			sound = -1;
		}
	}

	/** 发送语音视频通话控制消息 */
	private void callMsg(final String ope, final int otherId,
			final String otherGroupType, final String usersId,
			final String pub, final String room) {
		CallBean callBean = new CallBean();
		callBean.setAppCode("rtc");
		callBean.setPub(pub);
		callBean.setRoom(room);
		callBean.setAppDataType("call_audio");
		callBean.setUsers(usersId);
		if (ope.equals("camera")) {
			callBean.setStatus(CAMERA + "");
		}
		// Status "1" tells the others that only this user left. Status "0" means the caller gave
		// up before anyone joined, which makes receivers end the whole call.
		if (ope.equals("quit")) {
			if (isReceiver || isConnected) {
				callBean.setStatus("1");
			} else {
				callBean.setStatus("0");
			}
		}
		final String content = Utility.CreateGson().toJson(callBean);
		Utility.DebugMsg(content);
		new Thread(new Runnable() {
			public void run() {
				String err = null;
				try {
					Gson gson = Utility.CreateGson();
					HashMap<String, Object> args = ServerHelper
							.createArgsMap(app, true);
					// 接收者id
					if (TextUtils.isEmpty(otherGroupType)) {
						args.put("receiverId", otherId);
					} else {
						args.put("groupType", otherGroupType);
						args.put("groupId", otherId);
					}
					// 聊天消息内容
					args.put("content", content);
					// ope类型
					args.put("contentType", ope);
					String json = ServerHelper.RequestService(
							"sys",
							"sendChatMsg",
							gson.toJson(args), app);
					final HashMap<String, Object> resMap = gson.fromJson(json,
							app.mapTypeToken);
					// A non-zero code shows the server's message in an alert. On success, only the
					// call operation shows a confirmation toast.
					if (!resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								// 显示服务端返回的错误信息
								ApplicationHelper.Alert(
										ConverseGroupActivity.this,
										resMap.get("message").toString());
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (ope.equals("call")) {
									Toast.makeText(ConverseGroupActivity.this,
											"通话邀请已发出", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					err = e.getMessage();
				} finally {
					// The finally block always posts, but it shows a toast only when the request
					// threw an exception that has a message.
					final String error = err;
					handler.post(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(error)) {
								Toast.makeText(ConverseGroupActivity.this,
										error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}

}
