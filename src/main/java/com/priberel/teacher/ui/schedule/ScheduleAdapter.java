/*
 * Binds schedule entries to list rows, showing an image grid, the title, the start day and time
 * coloured by weekday, and an optional voice clip. Tapping the voice icon plays the cached .amr
 * file if it exists. Otherwise it shows a progress dialog and asks IMHelper to download the clip.
 * The Receiver, registered on the first getView call, listens for download broadcasts: it moves
 * the dialog's progress and, when the download finishes, plays the clip. The click handler and the
 * receiver share audioCode, downloadDialog, voicePlayListener, mode and the single playing flag.
 * unregisterReceiver removes the registration, and the next bind registers the receiver again.
 */
package com.priberel.teacher.ui.schedule;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {
	private List<ScheduleElement> mList;
	private Context context;
	private MeansApplication app;
	private Handler handler;
	private Receiver receiver;
	/**
	 * Voice code of the clip most recently requested by a tap. The finish broadcast uses it to
	 * rebuild the file path, then clears it.
	 */
	private String audioCode;
	private AnimationDrawable anim;
	private VoicePlayListener voicePlayListener;
	/**
	 * Created on the handler's thread when a download begins. The receiver only updates or
	 * dismisses it while it is showing.
	 */
	private ProgressDialog downloadDialog;
	private boolean isInsertEar;
	private boolean isBloothEar;
	/**
	 * One flag for the whole adapter, not one per row. Clicks toggle it, the playback listener's
	 * onFinish clears it, and so do both earphone setters.
	 */
	private boolean playing;
	/**
	 * Output mode passed to MediaHelper.PlayVoiceFile: 0 by default, 1 when the wired-earphone
	 * flag or the "chatVoiceCall" setting is true, and 2 when the Bluetooth flag is set, which
	 * takes precedence.
	 */
	private int mode;

	public ScheduleAdapter(Context context, List<ScheduleElement> mList,
			MeansApplication app, Handler handler) {
		this.context = context;
		this.mList = mList;
		this.app = app;
		this.handler = handler;
	}

	/**
	 * Leaves mList null, so setData must be called before the list asks for getCount.
	 */
	public ScheduleAdapter(Context context, MeansApplication app,
			Handler handler) {
		this.context = context;
		this.app = app;
		this.handler = handler;
	}

	/**
	 * Only swaps the reference; the caller still has to notify the list that the data changed.
	 */
	public void setData(List<ScheduleElement> data) {
		mList = data;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ScheduleElement getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids can't tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A recycled row keeps its child views in a ViewHolder stored as the tag, which saves a
		// findViewById call for each child on every bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_schedule_adapter, null);
			holder.iv_voice = (ImageView) convertView
					.findViewById(R.id.iv_voice);
			holder.ivShowPoint = (ImageView) convertView
					.findViewById(R.id.iv_showpoint);
			holder.tvShowDay = (TextView) convertView
					.findViewById(R.id.tv_show_day);
			holder.tvShowTime = (TextView) convertView
					.findViewById(R.id.tv_show_time);
			holder.tvShowTitle = (TextView) convertView
					.findViewById(R.id.tv_show_title);
			holder.tv_second = (TextView) convertView
					.findViewById(R.id.tv_second);
			holder.ll_voice = (LinearLayout) convertView
					.findViewById(R.id.ll_voice);
			holder.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ScheduleElement element = getItem(position);
		if(mList != null && mList.size() > 0){
				if(element.getImages() != null){
					holder.gv_img.setVisibility(View.VISIBLE);
					// 设置显示样式
					if (element.getImages().size() == 1) {
						holder.gv_img.setNumColumns(1);
					} else if (element.getImages().size() == 2
							|| element.getImages().size() == 4) {
						holder.gv_img.setNumColumns(2);
					} else {
						holder.gv_img.setNumColumns(3);
					}
					// A fresh image adapter and click listener are set on every bind, because a
					// recycled row may still hold another element's images.
					holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element
							.getImages(), context));
					holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// This position is the index of the tapped image inside the grid, not
							// the list row.
							imageBrower(position, element.getImages());
						}
					});
				}else{
					holder.gv_img.setVisibility(View.GONE);
				}
			}
			
		// 设置标题
		if(!TextUtils.isEmpty(element.getContent())){
			holder.tvShowTitle.setVisibility(View.VISIBLE);
			holder.tvShowTitle.setText(element.getContent());
		}else{
			holder.tvShowTitle.setVisibility(View.GONE);
		}

		// 设置时间
		Date begin_Time = element.getBegin_Time();
		// Runs on every bind, but initReceiver returns early once the receiver exists.
		initReceiver();
		// Date.getDay gives 0 for Sunday through 6 for Saturday in the default time zone. Each
		// value selects a dot drawable and one text colour for both the day and the time labels.
		int datenumber = begin_Time.getDay();
		if (datenumber == 0) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.sundaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_blue_light));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_blue_light));
		} else if (datenumber == 1) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.mondaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_red_dark));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_red_dark));
		} else if (datenumber == 2) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.tusedaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_orange_dark));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_orange_dark));
		} else if (datenumber == 3) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.wednesdaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_orange_light));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_orange_light));
		} else if (datenumber == 4) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.thursdaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_green_dark));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_green_dark));
		} else if (datenumber == 5) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.fridaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_green_light));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_green_light));
		} else if (datenumber == 6) {
			holder.ivShowPoint
					.setBackgroundResource(R.drawable.saturdaypoint);
			holder.tvShowDay.setTextColor(holder.tvShowDay
					.getResources().getColor(R.color.holo_blue));
			holder.tvShowTime.setTextColor(holder.tvShowTime
					.getResources().getColor(R.color.holo_blue));
		}

		// 得到需要的时间数据
		SimpleDateFormat dateformat1 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The pattern has a fixed width, so characters 8-9 are always the two-digit day of the
		// month and 11-15 are HH:mm.
		String begintime = dateformat1.format(begin_Time);
		String begindate = begintime.substring(8, 10);// 得到日期
		String begintimenow = begintime.substring(11, 16);// 得到时间
		holder.tvShowDay.setText(begindate);
		holder.tvShowTime.setText(begintimenow);
		
		// 如果为全天日程时间设置为全天
		if (element.getAll_Day() == 1) {
			holder.tvShowTime.setText("全天");
		}
		// 设置语音的播放，有语音时才显示
		if (element.getVoice_Code() != null
				&& element.getVoice_Second() > 0) {
			holder.ll_voice.setVisibility(View.VISIBLE);
			holder.tv_second.setText(element.getVoice_Second() + "'");
			// The icon's right padding grows with clip length: seconds × 10dp, minus 5dp, capped
			// at 150dp. For example, 3 s gives 25dp, while 20 s would give 195dp and is capped at
			// 150dp. The two dip2px results are rounded separately before they are subtracted.
			int padding = DensityHelper.dip2px(context,
					element.getVoice_Second() * 10)
					- DensityHelper.dip2px(context, 5);
			if (padding > DensityHelper.dip2px(context, 150)) {
				padding = DensityHelper.dip2px(context, 150);
			}
			holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(),
					holder.iv_voice.getPaddingTop(), padding,
					holder.iv_voice.getPaddingBottom());
			// The anonymous listener needs a final reference to this row's holder.
			final ViewHolder holder1 = holder;
			holder.iv_voice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A new listener is made on each tap and kept in a field, so that playback
					// started later by the finish broadcast reports to the most recent row.
					voicePlayListener = new VoicePlayListener() {

						@Override
						public void onFinish(String audiotionCode) {
							holder1.iv_voice
									.setImageResource(R.drawable.voice_play_left_3);
							playing = false;
						}
					};
					// Because playing is adapter-wide, a tap on any voice row while a clip plays
					// only stops playback and resets that row's icon.
					if (playing) {
						MediaHelper.StopVoicePlay(context);
						holder1.iv_voice
								.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
					} else {
						// If reading the setting throws, for example because the user or setting
						// is missing, the error is printed and mode keeps its last assigned value.
						try {
							mode = 0;
							if (isBloothEar) {
								mode = 2;
							} else if (isInsertEar
									|| Boolean.parseBoolean(app
											.getCurrentUser(false).settings
											.get("chatVoiceCall").getValue())) {
								mode = 1;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						audioCode = element.getVoice_Code().toString();
						// The receiver builds the same cache path on download finish, so the two
						// must stay identical.
						final String path = app.getCurrentUser(false)
								.getCacheDir()
								+ "attach/"
								+ audioCode
								+ "/" + audioCode + ".amr";
						File audio = new File(path);
						if (audio.exists()) {
							holder1.iv_voice
									.setImageResource(R.drawable.voice_from_icon_anim);
							anim = (AnimationDrawable) holder1.iv_voice
									.getDrawable();
							// Posted to the view so that the animation starts after the new
							// animated drawable has been applied.
							holder1.iv_voice.post(new Runnable() {
								public void run() {
									anim.start();
								}
							});
							playing = true;
							MediaHelper.PlayVoiceFile(path, mode, context,
									voicePlayListener);
						} else {
							// Playback of a downloaded clip is started by the receiver on the
							// finish broadcast, not here; that path does not set playing or start
							// the animation.
							handler.post(new Runnable() {
								@Override
								public void run() {
									downloadDialog = new ProgressDialog(context);
									downloadDialog
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									downloadDialog
											.setTitle("正在下载");
									downloadDialog.setMessage(audioCode);
									downloadDialog
											.setIcon(R.drawable.icon_attach);
									downloadDialog.setIndeterminate(false);
									downloadDialog.setCancelable(false);
									downloadDialog.show();
								}
							});
							IMHelper.downloadAttach(app, 0, audioCode,
									audio.getPath(), null, 0);
						}
					}

				}
			});
		} else {
			holder.ll_voice.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		TextView tvShowDay, tvShowTime, tvShowTitle, tv_second;
		ImageView ivShowPoint, iv_voice;
		LinearLayout ll_voice;
		NoScrollGridView gv_img;
	}

	/**
	 * Reacts to the four actions registered in initReceiver. The "start" action does nothing.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {

			} else if (action
					.equals("com.priberel.teacher.attachmentDownloadProgress")) {

				if (downloadDialog != null && downloadDialog.isShowing()) {

					// Takes the second comma-separated field as the percentage. A field of "42.7"
					// is parsed as a double and truncated, so progress becomes 42.
					String args = arg1.getStringExtra("args");
					final String[] value = args.split(",");

					handler.post(new Runnable() {
						@Override
						public void run() {
							downloadDialog
									.setProgress((int) Double
											.valueOf(value[1]).doubleValue());
						}
					});

				}
			} else if (action
					.equals("com.priberel.teacher.attachmentDownloadFinish")) {
				// Dialog and playback work is posted to the handler so that it runs on the
				// handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadDialog != null && downloadDialog.isShowing()) {
							downloadDialog.dismiss();
						}

						if (!TextUtils.isEmpty(audioCode)) {
							try {
								final String path = app
										.getCurrentUser(false).getCacheDir()
										+ "attach/"
										+ audioCode
										+ "/"
										+ audioCode
										+ ".amr";
								// Mode is computed again because the earphone state may have
								// changed while the download ran.
								mode = 0;
								if (isBloothEar) {
									mode = 2;
								} else if (isInsertEar
										|| Boolean.parseBoolean(app
												.getCurrentUser(false).settings
												.get("chatVoiceCall").getValue())) {
									mode = 1;
								}
								MediaHelper.PlayVoiceFile(path, mode, context,
										voicePlayListener);
								// Cleared after playback starts, so a later finish broadcast does
								// not play the same clip again.
								audioCode = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

				});
			} else if (action
					.equals("com.priberel.teacher.attachmentDownloadFail")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							downloadDialog.dismiss();
						}
					});
				}
			}

		}
	}

	/**
	 * Registers on the adapter's context for the four download actions that Receiver handles.
	 */
	private void initReceiver() {

		// 只注册一次，避免每次刷新列表项重复注册
		if (receiver != null) {
			return;
		}
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentDownloadStart");
		filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
		filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
		filter.addAction("com.priberel.teacher.attachmentDownloadFail");
		context.registerReceiver(receiver, filter);

	}

	/**
	 * Unregisters the download receiver, if a row has registered it.
	 */
	public void unregisterReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			// Nulling the field lets the next getView register a new receiver.
			receiver = null;
		}
	}

	public void setInsertEar(boolean isInsertEar) {
		this.isInsertEar = isInsertEar;
		// Resetting the flag makes the next tap start playback instead of stopping it. It does not
		// stop any clip that is already playing.
		playing = false;
	}

	public void setBloothEar(boolean isBloothEar) {
		this.isBloothEar = isBloothEar;
		playing = false;
	}

	public void stopAudio() {
		// Only stops the player; the playing flag and the row icon are left as they are.
		MediaHelper.StopVoicePlay(context);
	}
	
	
	/**
	 * 跳转图片浏览
	 */
	protected void imageBrower(int position, List<String> list) {
		Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
		// The cast requires the list to be Serializable at run time, otherwise a
		// ClassCastException is thrown. The pager receives the tapped index and the "web" flag.
		intent.putExtra("image_urls", (Serializable) list);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
	}
}
