/*
 * Binds a list of LessonInfo rows to lesson item views, choosing a type icon, a play-state icon
 * and a title for each row. The adapter keeps one piece of state, curPosition, the index of the
 * row currently playing or shown. setPlayPosition changes it and forces every visible row to
 * redraw, and getView compares each row's index against it to pick the current-row icon. Tapping a
 * row's play icon calls back into the hosting LessonListActivity, so the adapter must be created
 * with that activity as its context.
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
import com.priberel.teacher.ui.qiaoma.bean.LessonInfo;

import java.util.List;

public class LessonListAdapter extends BaseAdapter{
	private Context context;
	private List<LessonInfo> elements;
	/**
	 * -1 matches no row, so until setPlayPosition is called every row shows its played or
	 * not-played icon.
	 */
	private int curPosition=-1;

	public LessonListAdapter(Context context,List<LessonInfo> elements)
	{
		this.context=context;
		this.elements=elements;
	}
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	public class ViewHolder
	{
		public ImageView qm_video;
		public ImageView img_play;
		public TextView tv_name,tv_desc;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null)
		{
			holder=new ViewHolder();
			// Inflating against parent without attaching keeps the layout's own LayoutParams; the
			// holder is stored as the tag so recycled views skip the findViewById lookups.
			convertView=LayoutInflater.from(context).inflate(R.layout.qm_lesson_item,parent,false);
			holder.qm_video=(ImageView)convertView.findViewById(R.id.qm_video);
			holder.img_play=(ImageView)convertView.findViewById(R.id.img_play);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_desc=(TextView)convertView.findViewById(R.id.tv_desc);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		final LessonInfo info=elements.get(position);
		try{
			final int type=info.getResource_type();
			// Types 0, 1, 2 and 4 get a play icon and a click handler; any other value falls to
			// the final else with no play icon. Type 0 has no branch of its own and is drawn by
			// the innermost else with the audio icons.
			if(type==0||type==1||type==2||type==4)
			{
				String name="音频";
				
				if(type==1)
				{
					name="视频";
					
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_video);
					// For example, with curPosition 3, row 3 shows the pause icon when paused and
					// the playing icon otherwise, while row 5 shows the finished icon if it has
					// been played.
					if(curPosition==position)
					{
						if(info.isPaused())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_pause);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_play_ing);
					}else{
						if(info.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_video_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_video_copy);
					}
				}else if(type==2)
				{
					name="图片";
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_picture);
					if(curPosition==position)
						holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy_sel);
					else{
						if(info.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy);
					}
				}else if(type==4)
				{
					name="PPT";
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_ppt);
					if(curPosition==position)
						holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy_sel);
					else{
						if(info.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_ppt_copy);
					}
				}else{
					holder.qm_video.setImageResource(R.drawable.qiaoma_icon_audio);
					if(curPosition==position)
					{
						if(info.isPaused())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_pause);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_play_ing);
					}else{
						if(info.isPlayed())
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_audio_finish);
						else
							holder.img_play.setImageResource(R.drawable.qiaoma_icon_audio_copy);
					}
				}
				
				holder.qm_video.setVisibility(View.VISIBLE);
				holder.img_play.setVisibility(View.VISIBLE);
				// The lesson's own name wins; the per-type label chosen above is only the fallback
				// when the name is null or empty.
				if(!TextUtils.isEmpty(info.getName()))
					holder.tv_name.setText(info.getName());
				else
					holder.tv_name.setText(name);
				
				holder.img_play.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// A tap on a different row starts that row by index, while a tap on the
						// current row passes the LessonInfo itself to the other startPlay
						// overload. The cast throws ClassCastException if the context is not a
						// LessonListActivity.
						if(curPosition!=position)
							((LessonListActivity)context).startPlay(position);
						else
							((LessonListActivity)context).startPlay(info);
					}
				});
			}else{
				holder.qm_video.setImageResource(R.drawable.qiaoma_icon_goal);
				// Set to GONE so a recycled view from a playable row loses its button; the
				// playable branch sets it visible again.
				holder.img_play.setVisibility(View.GONE);
				holder.tv_name.setText("课件");
			}
			
			holder.tv_desc.setText(info.getDesc());
		}catch(Exception e){
			// Any failure while binding is only printed, so the row is returned with whatever
			// fields were already set.
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public void setPlayPosition(int pos)
	{
		curPosition=pos;
		// The whole list is redrawn because both the old and the new current rows change icons.
		notifyDataSetChanged();
	}
}
