package com.priberel.teacher.ui.contact;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of a tree of users, departments and roles, or a member of a group.
 */
public class Element implements Serializable {

	private int id;

	private String contentText;

	/**
	 * "user", "dep", "role", or "btnAdd"/"btnDel" for the add and remove buttons.
	 */
	private String type;

	/**
	 * Set only through setCode; null otherwise.
	 */
	private String code;

	private int level;

	/**
	 * Id of the node the element is under.
	 */
	private int parendId;

	private boolean hasChildren;

	private boolean expanded;

	private int sex;

	private int headId;

	private String leftInfo;

	private String rightInfo;

	private String bottomInfo;

	private boolean checked;

	public Element(String type, String contentText, int level, int id, int parendId,
			boolean hasChildren, boolean expanded, int sex, int headId) {
		this.type = type;
		this.contentText = contentText;
		this.level = level;
		this.id = id;
		this.parendId = parendId;
		this.hasChildren = hasChildren;
		this.expanded = expanded;
		this.sex = sex;
		this.headId = headId;
	}

	/**
	 * A group member or an add/remove button. Level, parent and the flags stay 0 or false.
	 */
	public Element(int id, String contentText, String type) {
		this.id = id;
		this.contentText = contentText;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getContentText() {
		return contentText;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getLevel() {
		return level;
	}

	public int getParendId() {
		return parendId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getSex() {
		return sex;
	}

	public int getHeadId() {
		return headId;
	}

	public String getLeftInfo() {
		return leftInfo;
	}

	public void setLeftInfo(String leftInfo) {
		this.leftInfo = leftInfo;
	}

	public String getRightInfo() {
		return rightInfo;
	}

	public void setRightInfo(String rightInfo) {
		this.rightInfo = rightInfo;
	}

	public String getBottomInfo() {
		return bottomInfo;
	}

	public void setBottomInfo(String bottomInfo) {
		this.bottomInfo = bottomInfo;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setIsChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Ids of the users under the node depId and under the nodes below it, each preceded by a
	 * comma; "" when there are none.
	 */
	public static String getDepUsers(int depId, ArrayList<Element> elementsData) {
		// Results follow list order. For example, department 1 holding user 5 and department 2,
		// which holds user 7, gives ",5,7". The parent links must form a tree; a cycle would
		// recurse without end.
		String userIds = "";
		for (Element e : elementsData) {
			if (e.getParendId() != depId) {
				continue;
			}
			// Type must not be null. Every node that is not a user, including role and button
			// nodes, is searched for children.
			if (e.getType().equals("user")) {
				userIds += "," + e.getId();
			} else {
				userIds += getDepUsers(e.getId(), elementsData);
			}
		}
		return userIds;
	}
}
