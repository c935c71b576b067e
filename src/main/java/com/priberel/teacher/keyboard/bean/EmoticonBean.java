package com.priberel.teacher.keyboard.bean;

/**
 * One cell of the emoticon keyboard: an image (iconUri, see ImageBase.Scheme) and the text code
 * it stands for in messages, for example "[微笑]".
 */
public class EmoticonBean {

	/** Inserts the content into the input field. */
	public static final long FACE_TYPE_NORMAL = 0;
	/** Deletes one emoticon or character before the cursor. */
	public static final long FACE_TYPE_DEL = 1;

	/**
	 * A long, to match FACE_TYPE_NORMAL and FACE_TYPE_DEL and DBUtil's event_type column.
	 */
	private long eventType;
	private String iconUri;
	/**
	 * A null content makes a normal click insert nothing. A FACE_TYPE_DEL click ignores the
	 * content.
	 */
	private String content;

	/**
	 * @param eventType what a click does: FACE_TYPE_NORMAL (what EmoticonsUtils.ParseData passes)
	 *            or FACE_TYPE_DEL
	 */
	public EmoticonBean(long eventType, String iconUri, String content) {
		this.eventType = eventType;
		this.iconUri = iconUri;
		this.content = content;
	}

	public long getEventType() {
		return eventType;
	}

	public String getIconUri() {
		return iconUri;
	}

	public String getContent() {
		return content;
	}
}
