/*
 * Lists the steps of a lesson: media steps (video, audio, img, ppt) get a type icon, a state icon
 * and a tap target, and any other step is shown as courseware with no play control. curPosition
 * marks the current step; setPlayPosition changes it and redraws the list. getView picks each
 * state icon by comparing the row with curPosition: the current video or audio row shows playing
 * or paused, the current img or ppt row shows a selected icon, and other rows show finished or not
 * yet according to isPlayed. Tapping the state icon calls back into the hosting
 * ExtensionLessonActivity.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.qiaoma.bean.Step;

import java.util.List;

public class ExtensionLessonAdapter extends BaseAdapter {
	private List<Step> stepList;
	private Context context;
	// 当前播放位置，默认为-1
	private int curPosition = -1;

	public ExtensionLessonAdapter(Context context, List<Step> stepList) {
		this.context = context;
		this.stepList = stepList;
	}

	@Override
	public int getCount() {
		return stepList.size();
	}

	@Override
	public Object getItem(int position) {
		return stepList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			// The row is inflated against parent without attaching it, so it gets the list's
			// layout params; the adapter returns it for the list to add.
			view = LayoutInflater.from(context).inflate(
					R.layout.qm_lesson_item, parent, false);
			holder.qm_video = (ImageView) view.findViewById(R.id.qm_video);
			holder.img_play = (ImageView) view.findViewById(R.id.img_play);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final Step step = stepList.get(position);
		try {

			String action = step.getAction();
			// The action match is exact and case-sensitive; any other value falls to the
			// courseware branch at the end.
			if (action.equals("video") || action.equals("audio")
					|| action.equals("img") || action.equals("ppt")) {
				String stepName = "";
				if (action.equals("video")) {
					stepName = "视频";
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_video);
					// On the current row, the icon reflects the Step's own paused flag, so the
					// host must update that flag before calling setPlayPosition or
					// notifyDataSetChanged.
					if (curPosition == position) {
						if (step.isPaused()) {
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_pause);
						} else {
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_play_ing);
						}
					} else {
						if (step.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_video_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_video_copy);
					}
				} else if (action.equals("img")) {
					stepName = "图片";
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_picture);
					if (curPosition == position) {
						holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy_sel);
					} else {
						if (step.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy);
					}
				} else if (action.equals("ppt")) {
					stepName = "PPT";
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_ppt);
					if (curPosition == position) {
						holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy_sel);
					} else {
						if (step.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy);
					}
				} else {
					// Reaching this branch means the action is "audio", because the outer test
					// allows only the four media actions.
					stepName = "音频";
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_audio);
					if (curPosition == position) {
						if (step.isPaused()) {
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_pause);
						} else {
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_play_ing);
						}
					} else {
						if (step.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_audio_finish);

						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_audio_copy);
					}
				}
				// Visibility is restored because a recycled view may come from a courseware row
				// where img_play was hidden.
				holder.qm_video.setVisibility(View.VISIBLE);
				holder.img_play.setVisibility(View.VISIBLE);
				// A missing step name falls back to the type label chosen above.
				if (!TextUtils.isEmpty(step.getName())) {
					holder.tv_name.setText(step.getName());
				} else
					holder.tv_name.setText(stepName);

				// 播放
				holder.img_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps do nothing unless the adapter was built with an
						// ExtensionLessonActivity as its context.
						if (context instanceof ExtensionLessonActivity) {

							// A tap on another row passes its position to startPlay; a tap on the
							// current row passes the Step itself.
							if (curPosition != position) {
								((ExtensionLessonActivity) context).startPlay(position);
							} else {
								((ExtensionLessonActivity) context).startPlay(step);
							}
						}
					}
				});
			} else {
				holder.qm_video.setImageResource(R.drawable.qiaoma_icon_goal);
				// Courseware rows hide the play control but keep the icon, now set to the goal
				// image.
				holder.img_play.setVisibility(View.GONE);
				holder.tv_name.setText("课件");
			}
			// The description is set for every row, media or not.
			holder.tv_desc.setText(step.getDesc());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	public class ViewHolder {
		public ImageView qm_video;
		public ImageView img_play;
		public TextView tv_name;
		public TextView tv_desc;
	}

	// 设置当前播放位置并刷新列表
	public void setPlayPosition(int curPosition) {
		this.curPosition = curPosition;
		notifyDataSetChanged();
	}
}
