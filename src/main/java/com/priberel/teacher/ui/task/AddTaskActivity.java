/*
 * Lets a user compose and send a task with a title, receivers, an optional required finish time,
 * an optional reminder with its time, and text content and/or a recorded voice clip. The receiver
 * ids live in the tag of tv_receivers. They come from the launching intent's "userId" extra or
 * from the user selector result (request 1000). A recording result supplies a path and a length in
 * seconds, gets a fresh code, and starts an upload; showVoice then redraws the clip view from
 * those fields. onSave checks the inputs, sends them to the server on a worker thread, and uses
 * the Handler to bring the outcome back to the UI thread.
 */
package com.priberel.teacher.ui.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTaskActivity extends BaseActivity {
	
	/**
	 * Created in onCreate on the UI thread; the save thread posts its dialog dismissal, alerts and
	 * finish through it.
	 */
	Handler handler;
	
	/**
	 * 界面元素
	 */
	EditText et_title;
	TextView tv_receivers;
	TextView tv_requireFinishTime;
	Switch sw_remind;
	TextView tv_remindTime;
	EditText et_content;
	LinearLayout ll_remindTime;
	RelativeLayout rl_voice;
	private TextView tv_second;
	private ImageView iv_voice;
	
	/**
	 * 声音文件路径
	 */
	private String audioFilePath;
	
	/**
	 * 声音时长（秒）
	 */
	private int audioSeconds;
	
	/**
	 * 声音文件代号
	 */
	private String audioFileCode;
	
	/**
	 * 正在播放声音
	 */
	private boolean playing;
	
	/**
	 * 声音播放监听器
	 */
	private VoicePlayListener voicePlayListener;
	
    /**
     * Binds the views and makes the reminder switch show or hide the remind-time row. It also
     * builds the listener that resets the voice icon when playback ends. Then it preloads
     * receivers from the intent and calls showVoice, which hides the voice icon because no clip
     * exists yet.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_add);
		
		handler = new Handler();
		
		// 初始化界面
		Button btnBack = ((Button)findViewById(R.id.btn_back));
		btnBack.setText("返回");
		TextView txtTitle = (TextView)findViewById(R.id.txt_title);
		txtTitle.setText("安排任务");
		Button btnSave = (Button)findViewById(R.id.btn_ok);
		btnSave.setText("确定");
		
		et_title = (EditText)findViewById(R.id.et_title);
		tv_receivers = (TextView)findViewById(R.id.tv_receivers);
		tv_requireFinishTime = (TextView)findViewById(R.id.tv_requireFinishTime);
		sw_remind = (Switch)findViewById(R.id.sw_remind);
		tv_remindTime = (TextView)findViewById(R.id.tv_remindTime);
		et_content = (EditText)findViewById(R.id.et_content);
		ll_remindTime = (LinearLayout)findViewById(R.id.ll_remindTime);
		rl_voice = (RelativeLayout)findViewById(R.id.rl_voice);
		tv_second = (TextView)findViewById(R.id.tv_second);
		
		// 自动提醒开关
		sw_remind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Reads the switch itself rather than isChecked; both hold the same value here.
				if (sw_remind.isChecked()) {
					ll_remindTime.setVisibility(View.VISIBLE);
				} else {
					ll_remindTime.setVisibility(View.GONE);
				}
			}
			
		});
		
		// 语音
		iv_voice = (ImageView)findViewById(R.id.iv_voice);
		voicePlayListener = new VoicePlayListener() {
			
			@Override
			public void onFinish(String audioFile) {
				// Puts back the static frame and clears playing, so the next click starts playback
				// again instead of stopping it.
				iv_voice.setImageResource(R.drawable.voice_play_left_3);
				playing = false;
			}
		};
		
		Intent intent = getIntent();
		
		// 接收人
		if (intent.hasExtra("userId")) {
			String userId = intent.getStringExtra("userId");
			if (!TextUtils.isEmpty(userId)) {
				// The tag carries the ids that onSave sends as receiversId; the text only shows
				// names.
				tv_receivers.setTag(userId);
				String realNames = UserHelper.getUserNamesByIds(userId, this, true, false);
				tv_receivers.setText(realNames);
				// Clears any earlier "select receivers" error left by onSave.
				tv_receivers.setError(null);
			}
		}
		
		// 显示语音
		showVoice();
	}
	
	/**
	 * Shows the clip only when both a path and a nonzero length are set; otherwise it hides the
	 * icon and removes its click handler.
	 */
	private void showVoice() {
		if (audioFilePath != null && audioSeconds != 0) {
			// 按语音时长计算宽度，最大150dp
			int width = DensityHelper.dip2px(this, audioSeconds * 10) - DensityHelper.dip2px(this, 5);
			if (width > DensityHelper.dip2px(this, 150))
				width = DensityHelper.dip2px(this, 150);
			// Extra right padding stretches the voice bubble, so longer clips look longer.
			iv_voice.setPadding(
					iv_voice.getPaddingLeft(), 
					iv_voice.getPaddingTop(), 
					width, 
					iv_voice.getPaddingBottom());
			tv_second.setText(audioSeconds + "″");
			iv_voice.setVisibility(View.VISIBLE);
			iv_voice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click during playback stops it and returns, so the icon works as a
					// play/stop toggle.
					if (playing) {
						MediaHelper.StopVoicePlay(AddTaskActivity.this);
						iv_voice.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
						return;
					}
					
					try {
						// The user setting "chatVoiceCall" parsed as a boolean becomes 1 or 0 for
						// PlayVoiceFile's second argument.
						boolean callSpeaker = Boolean.parseBoolean(app.getCurrentUser(false).settings
								.get("chatVoiceCall").getValue());
						iv_voice.setImageResource(R.drawable.voice_from_icon_anim);

			            final AnimationDrawable anim = (AnimationDrawable) iv_voice
			                        .getDrawable();
			                // Starting the animation from a posted Runnable runs it on a later UI
			                // pass, after the animated drawable has been set.
			                iv_voice.post(new Runnable() {
			                    @Override
			                    public void run() {
			                        anim.start();
			                    }
			                });
			            
			            MediaHelper.PlayVoiceFile(
							audioFilePath, 
							(callSpeaker ? 1 : 0), 
							AddTaskActivity.this,
							voicePlayListener);
						
						// 设置标志
						playing = true;
					} catch (Exception e) {
						// Any exception here skips setting playing, so the flag stays false.
						e.printStackTrace();
					}
				}
			});
		} else {
			// Zeroes the right padding so a later clip's width is computed from a clean state.
			iv_voice.setPadding(
					iv_voice.getPaddingLeft(), 
					iv_voice.getPaddingTop(), 
					0, 
					iv_voice.getPaddingBottom());
			iv_voice.setVisibility(View.GONE);
			tv_second.setText("");
			iv_voice.setOnClickListener(null);
		}
	}
	
	/**
	 * 返回，关闭
	 */
	private void goBack() {
		finish();
	}
	
	/**
	 * Dispatches the title-bar buttons by view id; any other id does nothing.
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			// 返回
			goBack();
		} else if (view.getId() == R.id.btn_ok) {
			// 保存
			onSave();
		}
	}
	
	/**
	 * 录音点击事件
	 * @param view
	 */
	public void onRecordClick(View view) {
		// The recorder answers through onActivityResult with MediaHelper's AudioRecorder request
		// code.
		MediaHelper.OpenAudioRecorder(this);
	}
	
	/**
	 * 保存点击事件
	 * @param view
	 */
	public void onSaveClick(View view) {
		// 保存
		onSave();
	}
	
	/**
	 * 保存
	 */
	private void onSave() {
		// All inputs are read into finals first so the worker thread can use them. Checks run in
		// order: empty title, title symbols, receivers, remind time when reminding, content or
		// voice, then the two times. Each failure sets an error on its field, focuses it and
		// returns before any request starts.
		final String title = et_title.getText().toString();
		final String receiversId = tv_receivers.getTag().toString();
		final String content = et_content.getText().toString();
		final String requireFinishTime = tv_requireFinishTime.getText().toString();
		final boolean remind = sw_remind.isChecked();
		final String remindTime = tv_remindTime.getText().toString();
		if (TextUtils.isEmpty(title)) {
			et_title.setError("请输入任务标题");
			et_title.requestFocus();
			return;
		}
		
		// 监测Emoji表情内容，不支持
		String reg = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
		// Only the title is scanned; the content field is not checked against this pattern.
		Pattern emoji = Pattern.compile(reg, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher emojiMatcher = emoji.matcher(et_title.getText());
		if (emojiMatcher.find()) {
			et_title.setError("不支持输入特殊字符");
			et_title.requestFocus();
			return;
		}
		
		if (TextUtils.isEmpty(receiversId)) {
			tv_receivers.setError("请选择执行人");
			tv_receivers.requestFocus();
			return;
		}
		
		if (remind && TextUtils.isEmpty(remindTime)) {
			tv_remindTime.setError("请选择提醒时间");
			tv_remindTime.requestFocus();
			return;
		}
		
		// Text content may be empty only when a voice clip code exists.
		if (TextUtils.isEmpty(audioFileCode) && TextUtils.isEmpty(content)) {
			et_content.setError("请输入任务内容");
			et_content.requestFocus();
			return;
		}
		
		// The pickers' text has no seconds, so ":00" is appended before parsing; "yyyy-MM-dd
		// HH:mm" becomes "yyyy-MM-dd HH:mm:00".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentDate = new Date();
		Date requireFinishTimeDate = null;
		if (!TextUtils.isEmpty(requireFinishTime)) {
			try {
				requireFinishTimeDate = sdf.parse(requireFinishTime + ":00");
			} catch (ParseException e) {
				// Unparseable text leaves the date null, which skips the future-time check below.
				Utility.DebugError(e);
			}
		}
		Date remindTimeDate = null;
		if (!TextUtils.isEmpty(remindTime)) {
			try {
				remindTimeDate = sdf.parse(remindTime + ":00");
			} catch (ParseException e) {
				Utility.DebugError(e);
			}
		}
		// Uses !after, so a time equal to the current moment is rejected as well as past times.
		if (requireFinishTimeDate != null && !requireFinishTimeDate.after(currentDate)) {
			tv_requireFinishTime.setError("要求完成时间应该在当前时间之后");
			tv_requireFinishTime.requestFocus();
			return;
		}
		// A remind time is checked only while the switch is on; with it off, the time is neither
		// checked nor sent.
		if (remind && remindTimeDate != null && !remindTimeDate.after(currentDate)) {
			tv_remindTime.setError("提醒时间应该在当前时间之后");
			tv_remindTime.requestFocus();
			return;
		}
		
		// 显示等待提示框
		final ProgressDialog pd = UIHelper.showLoadingDialog(
				AddTaskActivity.this, 
				"正在保存，请稍候...");
		// The request runs off the UI thread, and every outcome posts a dismissal of pd back
		// through handler.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 准备参数
				HashMap<String, Object> map = 
						ServerHelper.createArgsMap(app, true);
				map.put("name", title);
				map.put("receiversId", receiversId);
				map.put("content", content);
				// The flag is sent as 1 or 0.
				map.put("remind", (remind ? 1 : 0));
				// Voice fields are sent only after a recording; onSave does not wait for the
				// upload started in onActivityResult.
				if (!TextUtils.isEmpty(audioFileCode)) {
					map.put("voiceCode", audioFileCode);
					map.put("voiceSecond", audioSeconds);
				}
				if (remind) {
					map.put("remindTime", remindTime + ":00");
				}
				if (!TextUtils.isEmpty(requireFinishTime)) {
					map.put("finishTime", requireFinishTime + ":00");
				}
				
				String message = "保存失败";
				try {
					// 执行服务请求
					HashMap<String, Object> responseResult = 
							ServerHelper.RequestService(
									"task",
									"send", 
									map, 
									app);
					// A response code of "0" means success. Otherwise the server's non-empty
					// message replaces the default "保存失败" text.
					if (!responseResult.get("code").toString().equals("0")) {
						if (responseResult.containsKey("message") &&
								!responseResult.get("message").toString().equals("")) {
							message = responseResult.get("message").toString();
						}
						
						// 返回客户端，告知错误
						final String finalMessage = message;
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 关闭等待进度条
								UIHelper.dismissLoadingDialog(pd, AddTaskActivity.this);
								
								ApplicationHelper.Alert(AddTaskActivity.this, finalMessage);
							}
							
						});
						
						return;
					} else {
						// On success it broadcasts an unread-count change for appCode "task" with
						// number "1", returns RESULT_OK to the caller and closes.
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 关闭等待进度条
								UIHelper.dismissLoadingDialog(pd, AddTaskActivity.this);
								
								// 发送广播，更新未处理数量外观
								BroadcastHelper
								.getInstance()
								.sendNativeBroadcast(
										AddTaskActivity.this,
										"com.priberel.teacher.appUnreadCountChange",
										new String[] { "appCode", "number" },
										new String[] { "task", "1" });
								// 关闭
								setResult(Activity.RESULT_OK);
								finish();
							}
							
						});
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					// The alert text is the exception message with the "保存时出错：" prefix.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// 关闭等待进度条
							UIHelper.dismissLoadingDialog(pd, AddTaskActivity.this);
							
							ApplicationHelper.Alert(AddTaskActivity.this, "保存时出错：" + e.getMessage());
						}
						
					});
				}
			}
			
		});
		thread.start();
	}
	
	/**
	 * The hardware back key behaves like the title-bar back button.
	 */
	@Override
    public void onBackKey() {
		goBack();
    }
	
	/**
	 * 执行人点击事件
	 * @param view
	 */
	public void onLineReceiversClick(View view) {
		// 启动通用的人员选择控件
		ApplicationHelper.openUserSelector(this, "选择执行人", tv_receivers.getTag().toString(), null, false, true, 1000);
	}
	
	/**
	 * Only RESULT_OK results are handled. Request 1000 matches the code passed to openUserSelector
	 * in onLineReceiversClick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 处理选择或录音的返回结果
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1000) {
				// 收件人选择之后
				String receiverIds = data.getStringExtra("args");
				// The selection replaces the earlier receivers completely rather than adding to
				// them.
				tv_receivers.setTag(receiverIds);
				tv_receivers.setText(UserHelper.getUserNamesByIds(receiverIds, this, false, false));
				tv_receivers.setError(null);
			} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
				// 录音之后
				audioFilePath = data.getExtras().getString("path");
				audioSeconds = data.getIntExtra("second", 0);
				// Each recording gets a new code. That code names the uploaded file and is sent as
				// voiceCode on save, so recording again replaces the clip the task points to.
				audioFileCode = Utility.GetGUID();
				
				// 显示语音，并后台传输语音到服务器
				showVoice();
				IMHelper.uploadAttach(app, "task.voice", audioFilePath, audioFileCode, 0, true);
			} 
		}
	}
	
	/**
	 * 要求完成时间点击事件
	 * @param view
	 */
	public void onLineRequireFinishTimeClick(View view) {
		// The picker starts from the field's current text and writes its choice back into the same
		// TextView.
		DateTimePickDialogUtil dateTimePickDialogUtil = 
				new DateTimePickDialogUtil(AddTaskActivity.this, 
						tv_requireFinishTime.getText().toString());
		dateTimePickDialogUtil.dateTimePicKDialog(tv_requireFinishTime);
	}
	
	/**
	 * 提醒设置点击事件
	 * @param view
	 */
	public void onLineRemindClick(View view) {
		// Toggling also fires the switch listener set in onCreate; both set the same visibility
		// for the row.
		sw_remind.toggle();
		if (sw_remind.isChecked()) {
			ll_remindTime.setVisibility(View.VISIBLE);
		} else {
			ll_remindTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 提醒时间点击事件
	 * @param view
	 */
	public void onLineRemindTime(View view) {
		DateTimePickDialogUtil dateTimePickDialogUtil = 
				new DateTimePickDialogUtil(AddTaskActivity.this, 
						tv_remindTime.getText().toString());
		dateTimePickDialogUtil.dateTimePicKDialog(tv_remindTime);
	}
}
