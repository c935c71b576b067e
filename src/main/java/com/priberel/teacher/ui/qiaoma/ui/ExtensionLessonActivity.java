/*
 * Shows a lesson passed as JSON in the "qm" extra and drives the box's player from it. onCreate
 * parses name, description and steps, fills the list, registers a receiver for box replies and
 * starts a connection. startPlay(int) starts a new step and startPlay(Step) acts on the playing
 * one; curStep, the adapter's play position and the close button's visibility are set together
 * there and cleared together in closePlay, which back always runs before finishing with RESULT_OK.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.qiaoma.bean.Step;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.server.BoxConnectMethod;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * School-based (校本) lesson opened from a web page: the "qm" extra is the lesson as JSON, with
 * "name", "desc" and its "steps" (each with action, name, desc and url). The screen connects to
 * the box and plays a step on it when its play control is tapped; a tap on the playing step
 * pauses or resumes it (turns the page for a PPT). Back closes the player and returns RESULT_OK.
 */
public class ExtensionLessonActivity extends BaseActivity {

	private Handler handler;
	private ListView listView;
	private ExtensionLessonAdapter adapter;
	private List<Step> steps;
	private Step curStep;
	private Button btn_close;
	private Receiver receiver;
	/**
	 * Counts retries after a failed connection: 0 allows one automatic retry, 1 means the retry
	 * was used.
	 */
	private int connectCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_extension_lesson);
		handler = new Handler();
		steps = new ArrayList<Step>();

		// name defaults to "" so the title reads "校本课程-" when parsing fails, while desc stays null
		// so its view is hidden.
		String name = "";
		String desc = null;
		try {
			Gson gson = Utility.CreateGson();
			HashMap<String, Object> qm = gson.fromJson(getIntent().getStringExtra("qm"), app.mapTypeToken);
			if (qm.get("name") != null) {
				name = qm.get("name").toString();
			}
			if (qm.get("desc") != null) {
				desc = qm.get("desc").toString();
			}
			if (qm.get("steps") != null) {
				// Values of a map parsed as Object come back as generic maps and lists, so the
				// steps are written back to JSON and parsed again as Step objects.
				List<Step> list = gson.fromJson(gson.toJson(qm.get("steps")), new TypeToken<ArrayList<Step>>() {
				}.getType());
				steps.addAll(list);
			}
		} catch (Exception e) {
			// With no "qm" extra, fromJson returns null and qm.get throws; the screen then opens
			// with the default title and no steps. Steps are only added once the whole list has
			// parsed.
			Utility.DebugError(e);
		}
		pageTitle = "校本课程-" + name;
		((TextView) findViewById(R.id.txt_title)).setText(Utility.ToLength(name, 16));
		TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
		if (TextUtils.isEmpty(desc)) {
			tv_desc.setVisibility(View.GONE);
		} else {
			tv_desc.setText(desc);
		}
		btn_close = (Button) findViewById(R.id.btn_more);
		btn_close.setText("结束");

		listView = (ListView) findViewById(R.id.listview);
		adapter = new ExtensionLessonAdapter(this, steps);
		listView.setAdapter(adapter);

		// Registered before connectBox so the result of the first connection attempt can reach it.
		initReceiver();
		BoxConnectMethod.connectBox(this, handler, 1, true);
	}

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.msgRet");
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending to this
		// receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Plays the step at position on the box.
	 */
	public void startPlay(int position) {
		// position must be a valid index into steps. Clearing paused means a step restarted after
		// a pause is shown as playing.
		curStep = steps.get(position);
		curStep.setPlayed(true);
		curStep.setPaused(false);
		adapter.setPlayPosition(position);
		btn_close.setVisibility(View.VISIBLE);
		MsgUtil.videoPlay(this, "播放", curStep.getAction(), curStep.getUrl(), 0);
	}

	/**
	 * The playing step was tapped again: audio and video pause or resume, a PPT turns the page.
	 */
	public void startPlay(Step step) {
		String action = step.getAction();
		if (action.equals("video") || action.equals("audio")) {
			if (step.isPaused()) {
				MsgUtil.videoPlay(this, "继续", step.getUrl(), 0);
			} else {
				MsgUtil.videoPlay(this, "暂停", step.getUrl(), 0);
			}
			// The flag flips after the command, so it records the state the box is now in: paused
			// after "暂停", playing after "继续".
			step.setPaused(!step.isPaused());
			adapter.notifyDataSetChanged();
		} else if (action.equals("ppt")) {
			// Each tap on a playing PPT step sends one "下一张" command and changes no step state.
			MsgUtil.videoPlay(this, "下一张", "", 0);
		}
	}

	private void closePlay() {
		// The box only gets "关闭" while a step is current, so leaving without playing sends
		// nothing; the list and button are reset either way.
		if (curStep != null) {
			MsgUtil.videoPlay(this, "关闭", "", 0);
			curStep = null;
		}
		adapter.setPlayPosition(-1);
		btn_close.setVisibility(View.INVISIBLE);
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			onBackKey();
		} else if (view.getId() == R.id.btn_more) {
			closePlay();
		}
	}

	@Override
	public void onBackKey() {
		closePlay();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackKey();
			return true;
		}
		// Volume keys go to the box only while a step is current; otherwise the system handles
		// them.
		if (curStep != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				MsgUtil.volume(this, "up");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				MsgUtil.volume(this, "down");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The box QR code scanned through BoxConnectMethod when no box was known yet.
		if (resultCode == Activity.RESULT_OK && requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()
				&& data != null) {
			String value = data.getStringExtra("value");
			if (!TextUtils.isEmpty(value) && new QiaomaHelper(this).onSweepCodeResult(value)) {
				BoxConnectMethod.connectBox(this, handler, 1, true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Broadcasts that arrive while another screen is on top are ignored.
				if (!(app.getTopActivity() instanceof ExtensionLessonActivity)) return;
				String args = intent.getStringExtra("args");
				Response response = Utility.CreateGson().fromJson(args, Response.class);
				if (response.getType().equals("concectOK")) {
					DialogHelper.dismissLoading();
					connectCount = 0;
				} else if (response.getType().equals("concectFail")) {
					DialogHelper.dismissLoading();
					// Example: a first failure with connectCount 0 sets it to 1 and reconnects; a
					// second failure shows the toast; a later concectOK resets it to 0 so one
					// retry is allowed again.
					if (connectCount == 0) {
						connectCount++;
						BoxConnectMethod.connectBox(ExtensionLessonActivity.this, handler, 1, true);
					} else {
						Toast.makeText(ExtensionLessonActivity.this, "盒子连接失败，请检查热点是否连接正确", Toast.LENGTH_SHORT).show();
					}
				} else if (response.getCode() != 0 && !TextUtils.isEmpty(response.getMessage())) {
					Toast.makeText(ExtensionLessonActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}
}
