/*
 * Broadcast message about a read. On top of BroadcastMsg it adds the sender's name, sex and head
 * id, and an app data id.
 */
package com.priberel.teacher.im.messages;

public class ReadRetMsg extends BroadcastMsg {

	private String senderName;

    /**
     * Sex and head id are ints and read 0 when never set.
     */
    private int senderSex;
    
    private int senderHeadId;
    
    private int appDataId; // 阅读消息
   
	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public int getSenderSex() {
		return senderSex;
	}

	public void setSenderSex(int senderSex) {
		this.senderSex = senderSex;
	}

	public int getSenderHeadId() {
		return senderHeadId;
	}

	public void setSenderHeadId(int senderHeadId) {
		this.senderHeadId = senderHeadId;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

}
