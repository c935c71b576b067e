package com.priberel.teacher.im.messages;

/**
 * 接收聊天文件 request sent to the TCP file server.
 */
public class ReceiveFileMsg extends RequestMsg {

	/**
	 * Server id of the file message.
	 */
	private int id;

	/**
	 * Offset to resume from; 0 reads from the start.
	 */
	private long start;

	/**
	 * 1 asks for the thumbnail instead of the file.
	 */
	private int thumbnail;

	/**
	 * Always addresses the sys application's receiveFile service. Set id, and set start only when
	 * resuming a download.
	 */
	public ReceiveFileMsg() {
		super("sys", "receiveFile");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public int getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(int thumbnail) {
		this.thumbnail = thumbnail;
	}
}
