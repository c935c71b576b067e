/*
 * Holds one schedule entry: owner ids, start and end time, text, voice clip data, reminder
 * settings, image list and creation time. ScheduleAdapter reads the start time, content, all-day
 * flag, voice code and length, and images.
 */
package com.priberel.teacher.ui.schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ScheduleElement  implements Serializable{
	/**
	 * The int fields are exposed through Integer accessors, so passing null to their setters
	 * throws NullPointerException on unboxing.
	 */
	private int id,org_id,user_id;
	private Date begin_time,end_time;
	private String content,voice_path,voice_code;
	private String remind_type;
	private int all_day,voice_second,look_auth,remind_value;
	/**
	 * A null list hides the adapter's image grid, while an empty list shows an empty grid. The
	 * list must be Serializable for Java serialization of this object to succeed.
	 */
	private List<String> images;
	private Date createtime;
	
	/**
	 * Not read by ScheduleAdapter, which keeps its own adapter-wide flag.
	 */
	private boolean playing;

	
	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getOrg_Id() {
		return org_id;
	}
	
	public void setOrg_Id(Integer id) {
		this.org_id = id;
	}
	
	public Integer getUser_Id() {
		return user_id;
	}
	
	public void setUser_Id(Integer id) {
		this.user_id = id;
	}
	
	public void setVoice_Path(String voice_path) {
		this.voice_path = voice_path;
	}
	
	public String getVoice_Path() {
		return voice_path;
	}
	
	public Date getBegin_Time() {
		return begin_time;
	}
	
	public void setBegin_Time(Date begin_Time) {
		this.begin_time = begin_Time;
	}
		
	public Date getEnd_Time() {
		return end_time;
	}
	
	public void setEnd_Time(Date end_time) {
		this.end_time = end_time;
	}
	
	/**
	 * ScheduleAdapter treats the value 1 as all-day and shows no clock time.
	 */
	public Integer getAll_Day() {
		return all_day;
	}
	
	public void setAll_Day(Integer all_day) {
		this.all_day = all_day;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getVoice_Code() {
		return voice_code;
	}
	
	public void setVoice_Code(String voice_code) {
		this.voice_code = voice_code;
	}
	
	/**
	 * Must be greater than 0, together with a non-null voice code, for the adapter to show the
	 * voice row; it also sets the icon width.
	 */
	public int getVoice_Second() {
		return voice_second;
	}
	
	public void setVoice_Second(int voice_second) {
		this.voice_second = voice_second;
	}
	
	public String getRemind_Type() {
		return remind_type;
	}
	
	public void setRemind_Type(String remind_type) {
		this.remind_type = remind_type;
	}
	
	public int getRemind_Value() {
		return remind_value;
	}
	
	public void setRemind_Value(int remind_value) {
		this.remind_value = remind_value;
	}
	
	public int getLook_Auth() {
		return look_auth;
	}
	
	public void setLook_Auth(int look_auth) {
		this.look_auth = look_auth;
	}
	
	
	public Date getCreatetime() {
		return createtime;
	}

	public void setcCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
