/*
 * Records a voice clip while the user holds a button, and returns the file path and length in
 * seconds to the calling screen. Touching down starts the recorder and a background thread that
 * adds 0.1 s every 100 ms, reads the amplitude and messages recordHandler, which redraws the level
 * image and timer on the main thread. Sliding the finger more than 80 px up marks the take as
 * canceled, and sliding back within 50 px unmarks it. On release, a canceled or too-short file is
 * deleted; otherwise the result is set and the activity finishes. The touch handler and the timer
 * thread share recordState, recodeTime, voiceValue and isCanceled.
 */
package com.priberel.teacher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.audio.AudioRecorder;
import com.priberel.teacher.audio.RecordStrategy;
import com.priberel.teacher.util.Utility;

/**
 * 语音录入交互页面
 * 
 */
public class AudioRecorderActivity extends BaseActivity {
	/**
	 * Writes into the per-user cache folder chosen in onCreate; it is started on touch down and
	 * stopped on release, on cancel or at the 60 s limit.
	 */
	private RecordStrategy mAudioRecorder;
	private ImageView iv_record; // 录音图片
	private TextView tv_record;
	private Handler handler;
	private Button btn_voice;

	/**
	 * RECORD_ON while a take is in progress; both the touch handler and the timer thread clear it,
	 * and the timer loop exits once it is RECORD_OFF.
	 */
	private int recordState = RECORD_OFF;
	/**
	 * Elapsed seconds, advanced by 0.1 per timer tick, so it approaches whole values only
	 * approximately because of float rounding.
	 */
	private float recodeTime = 0.0f; // 录音的时间
	private double voiceValue = 0.0; // 麦克风获取的音量值
	/**
	 * Y of the touch-down point; vertical movement during the gesture is measured against it to
	 * decide whether to cancel.
	 */
	private float downY;

	private TextView tv_second;

	// 标识是否取消录制
	private boolean isCanceled = false;

	/**
	 * Set only when a take ends normally; result() sends both values to the caller.
	 */
	private String voicePath;// 音频的路径
	private int voiceSecond;// 音频的长度

	private Thread mRecordThread;
	/**
	 * Hint shown under the image; replaced by a seconds-left countdown during the last 10 s.
	 */
	private String dialogTextNomore = "向上滑动可取消录音"; // 录音还可录制多少秒

	private static final int RECORD_OFF = 0; // 不在录音
	private static final int RECORD_ON = 1; // 正在录音

	/**
	 * Limits in seconds: at 60 the timer thread stops the take itself, and on release a take under
	 * 2 is deleted.
	 */
	private static final int MAX_RECORD_TIME = 60; // 最大录音时长
	private static final int MIN_RECORD_TIME = 2; // 最短录音时长

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);
		TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
		txtTitle.setText("录制语音");

		tv_second = (TextView) findViewById(R.id.tv_second);
		handler = new Handler();
		btn_voice = (Button) findViewById(R.id.btn_voice);
		iv_record = (ImageView) findViewById(R.id.iv_record);
		tv_record = (TextView) findViewById(R.id.tv_record);
		// A "taskmsg" extra selects a separate voice subfolder under the user's cache directory.
		if (getIntent().hasExtra("taskmsg")) {
			mAudioRecorder = new AudioRecorder(app.getCurrentUser(false)
					.getCacheDir() + "taskmsg/voice", this);
		} else {
			mAudioRecorder = new AudioRecorder(app.getCurrentUser(false)
					.getCacheDir() + "voice/", this);
		}
		btn_voice.setOnTouchListener(new OnTouch());

	}

	/**
	 * Last level image drawn; setVoiceImage starts from it and stores its new choice back here.
	 */
	int lastVImgId = R.drawable.record_animate_01;

	/**
	 * Maps the amplitude to one of 14 level images using v1 = 20·log10(voiceValue/600), which is 0
	 * at or below 600, with bands 2 wide from 5 upward. For example, voiceValue 6000 gives v0 10
	 * and v1 20, which falls in the 19–21 band and shows image 09; silence gives image 01.
	 */
	private void setVoiceImage() {
		int vImgId = 0;
		double v0 = voiceValue / 600.0;
		double v1 = 0.0;
		if (v0 > 1.0) {
			v1 = 20 * Math.log10(v0);
		}
		vImgId = lastVImgId;
		if ((int) v1 < 5) {
			vImgId = R.drawable.record_animate_01;
		} else if ((int) v1 >= 5 && (int) v1 < 7) {
			vImgId = R.drawable.record_animate_02;
		} else if ((int) v1 >= 7 && (int) v1 < 9) {
			vImgId = R.drawable.record_animate_03;
		} else if ((int) v1 >= 9 && (int) v1 < 11) {
			vImgId = R.drawable.record_animate_04;
		} else if ((int) v1 >= 11 && (int) v1 < 13) {
			vImgId = R.drawable.record_animate_05;
		} else if ((int) v1 >= 13 && (int) v1 < 15) {
			vImgId = R.drawable.record_animate_06;
		} else if ((int) v1 >= 15 && (int) v1 < 17) {
			vImgId = R.drawable.record_animate_07;
		} else if ((int) v1 >= 17 && (int) v1 < 19) {
			vImgId = R.drawable.record_animate_08;
		} else if ((int) v1 >= 19 && (int) v1 < 21) {
			vImgId = R.drawable.record_animate_09;
		} else if ((int) v1 >= 21 && (int) v1 < 23) {
			vImgId = R.drawable.record_animate_10;
		} else if ((int) v1 >= 23 && (int) v1 < 25) {
			vImgId = R.drawable.record_animate_11;
		} else if ((int) v1 >= 25 && (int) v1 < 27) {
			vImgId = R.drawable.record_animate_12;
		} else if ((int) v1 >= 27 && (int) v1 < 29) {
			vImgId = R.drawable.record_animate_13;
		} else if ((int) v1 >= 29) {
			vImgId = R.drawable.record_animate_14;
		}
		iv_record.setImageResource(vImgId);
		lastVImgId = vImgId;

	}

	/**
	 * Shows the elapsed time as mm:ss with values under 10 zero-padded; for example, recodeTime
	 * 75.3 gives minute 1 and second 15, shown as 01:15.
	 */
	private void setAudioSecond() {

		int hour = (int) ((recodeTime / 3600) % 24);
		int minute = (int) ((recodeTime / 60) % 60);
		int second = (int) (recodeTime % 60);
		String hour1 = "", minute1 = "", second1 = "";
		if (hour < 10) {
			hour1 = "0" + hour;
		} else {
			hour1 = hour + "";
		}
		if (minute < 10) {
			minute1 = "0" + minute;
		} else {
			minute1 = minute + "";
		}
		if (second < 10) {
			second1 = "0" + second;
		} else {
			second1 = second + "";
		}
		tv_second.setText(minute1 + ":" + second1);
	}

	private void showWarnToast(String toastText) {
		Toast toast = new Toast(this);
		View toastRoot = LayoutInflater.from(this).inflate(
				R.layout.toast_warn, null);
		toast.setView(toastRoot);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 录音计时线程
	 * */
	private Runnable recordThread = new Runnable() {

		// Runs on its own thread. Every 100 ms it adds 0.1 s and, unless the take is canceled,
		// samples the amplitude and messages recordHandler to redraw. It loops until recordState
		// leaves RECORD_ON.
		public void run() {
			recodeTime = 0.0f;
			dialogTextNomore = "向上滑动可取消录音";
			
			while (recordState == RECORD_ON) {
				try {
					Thread.sleep(100);
					recodeTime += 0.1;

					// At the limit the thread ends the take itself: it stops recording, deletes
					// the file if the take is canceled, and resets the button label; the loop then
					// ends at its next state check.
					if (recodeTime >= MAX_RECORD_TIME) { // 录音超过60秒则强制结束
						recordState = RECORD_OFF;
						mAudioRecorder.stop();
						voiceValue = 0.0;
						if (isCanceled) {
							mAudioRecorder.deleteOldFile(); // 删除录音文件
						}
						isCanceled = false; // 重置标识

						// View changes must run on the main thread, so the label reset is posted
						// to handler.
						handler.post(new Runnable() {

							public void run() {
								btn_voice.setText("按住 说话");
							}
						});
					}

					if (!isCanceled) {
						voiceValue = mAudioRecorder.getAmplitude();
						recordHandler.sendEmptyMessage(1); // 获取分贝值，重绘图片
					}

				} catch (InterruptedException e) {
					Utility.DebugError(e);
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler recordHandler = new Handler() { // 录音动画处理类
		// Runs on the main thread once per timer tick. In the last 10 s it shows the whole seconds
		// left; for example, recodeTime 52.4 leaves 7.6, shown as 7.
		public void handleMessage(Message msg) {
			setVoiceImage();
			setAudioSecond();
			if (!isCanceled) {
				if (MAX_RECORD_TIME - recodeTime <= 10) {// 录音时间还剩10秒则操作取消可倒计时
					dialogTextNomore = "还可以录制"
							+ Double.valueOf(MAX_RECORD_TIME - recodeTime)
									.intValue() + "秒";
					tv_record.setText(dialogTextNomore);
				} else {
					dialogTextNomore = "向上滑动可取消录音";
				}
			}
		}
	};

	/**
	 * 开启录音计时线程
	 */
	private void callRecordTimeThread() {

		// Starts a new thread for each take; the previous thread ends once recordState left
		// RECORD_ON.
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	/**
	 * A flag of RECORD_ON shows the cancel image and the release-to-cancel labels; any other value
	 * restores the recording hint. The update is posted to handler so it runs on the main thread.
	 */
	private void showVoice(final int flag) {

		handler.post(new Runnable() {

			public void run() {
				if (flag != RECORD_ON) {
					if (iv_record.getDrawable() == null) {
						iv_record.setImageResource(R.drawable.record_animate_01);
					}
					tv_record.setText(dialogTextNomore);
					btn_voice.setText("松开手指 完成录音");
				} else {
					iv_record.setImageResource(R.drawable.record_cancel);
					tv_record.setText("松开手指可取消录音");
					btn_voice.setText("松开手指 取消录音");
				}
				tv_record.setTextSize(14);
			}
		});
	}

	class OnTouch implements View.OnTouchListener {

		/**
		 * Always returns true, so the button keeps receiving the MOVE and UP events of the gesture
		 * after DOWN.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				handler.post(new Runnable() {

					public void run() {
						btn_voice.setBackgroundResource(R.drawable.btn_voice_press);
					}
				});
				// A second down while a take is running is ignored. ready() is called before
				// start(), and recordState is set before the timer thread starts, so the timer
				// loop does not exit at once.
				if (recordState != RECORD_ON) { // 判断是否在录音，没有则开始录音
					showVoice(RECORD_OFF); // 显示初始化音量，和录音状态
					downY = event.getY(); // 记录 刚开始触摸的坐标

					if (mAudioRecorder != null) {
						mAudioRecorder.ready();
						recordState = RECORD_ON;
						mAudioRecorder.start();
						callRecordTimeThread(); // 开启录音计时线程
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				handler.post(new Runnable() {

					public void run() {
						btn_voice.setBackgroundResource(R.drawable.btn_voice_nomal);
					}
				});
				// The state check keeps a release that comes after the timer's forced stop at 60 s
				// from stopping the recorder again. The interrupt wakes the timer thread from its
				// sleep so it sees RECORD_OFF.
				if (recordState == RECORD_ON) {
					recordState = RECORD_OFF; // 录音状态改为false
					mAudioRecorder.stop();
					mRecordThread.interrupt();
					voiceValue = 0.0;

					if (isCanceled) {
						mAudioRecorder.deleteOldFile(); // 删除录音文件
					} else if (recodeTime < MIN_RECORD_TIME) {
						showWarnToast("时间太短  录音失败");
						mAudioRecorder.deleteOldFile();
					} else { // 正常 录音结束
						voicePath = mAudioRecorder.getFilePath();
						voiceSecond = Double.valueOf(recodeTime).intValue();
						result();
						finish();
					}
					isCanceled = false;
					handler.post(new Runnable() {

						public void run() {
							btn_voice.setText("按住 说话");
							dialogTextNomore = "向上滑动可取消录音";
							tv_second.setText("00:00");
							tv_record.setText(dialogTextNomore);
							iv_record.setImageResource(R.drawable.record_animate_01);
						}
					});
					// Reset after the branches so the next take counts from zero.
					recodeTime = 0.0f;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (recordState == RECORD_ON) {
					float moveY = event.getY();
					// Moving more than 80 px above the down point marks the take as canceled, and
					// coming back within 50 px unmarks it; between 50 and 80 px the previous state
					// stays, so the mark does not flicker. For example, downY 500 and moveY 400
					// give 100, which cancels.
					if (downY - moveY > 80) {
						isCanceled = true;
						showVoice(RECORD_ON);
					}

					if (downY - moveY < 50) {
						isCanceled = false;
						showVoice(RECORD_OFF);
					}
				}
				break;
			// The system took the gesture away, so the take is always discarded, whatever
			// isCanceled was.
			case MotionEvent.ACTION_CANCEL:

				handler.post(new Runnable() {

					public void run() {
						btn_voice.setBackgroundResource(R.drawable.btn_voice_nomal);
					}
				});
				recordState = RECORD_OFF; // 录音状态改为false
				mAudioRecorder.stop();
				mRecordThread.interrupt();
				voiceValue = 0.0;
				mAudioRecorder.deleteOldFile(); // 删除录音文件
				isCanceled = false;
				handler.post(new Runnable() {

					public void run() {
						btn_voice.setText("按住 说话");
						dialogTextNomore = "向上滑动可取消录音";
						tv_second.setText("00:00");
						tv_record.setText(dialogTextNomore);
						iv_record.setImageResource(R.drawable.record_animate_01);
					}
				});
				recodeTime = 0.0f;
				break;
			default:
				break;
			}

			return true;
		}
	}

	/**
	 * OK sets a result only when a take has produced a path; back finishes without setting one.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			if (!TextUtils.isEmpty(voicePath)) { // 有录音
				result();
			}
			finish();
		}

	}

	/**
	 * Stores the path under "path" and the length under "second" with RESULT_OK; the activity must
	 * still finish for the caller to receive it.
	 */
	public void result() {
		Intent intent = new Intent();
		intent.putExtra("path", voicePath);
		intent.putExtra("second", voiceSecond);
		AudioRecorderActivity.this.setResult(Activity.RESULT_OK, intent);
	}

	private void goBack() {
		finish();
	}

	/**
	 * The back key closes the screen the same way as the back button.
	 */
	@Override
	public void onBackKey() {
		goBack();
	}
}
