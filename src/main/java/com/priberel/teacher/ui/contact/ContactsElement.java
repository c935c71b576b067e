package com.priberel.teacher.ui.contact;

import java.io.Serializable;

/**
 * A row of the contacts list: a user or department of the organisation tree, a group or a
 * group category, or an outside contact or contact group. Outside contacts are read from the
 * server's rows, so their field names are the keys of those rows.
 */
public class ContactsElement implements Serializable {

	/**
	 * The meaning of the id depends on the kind of row: user, department, group, category, contact
	 * group or contact.
	 */
	private int id;

	/**
	 * "user" or "dep" in the organisation tree.
	 */
	private String type;

	/**
	 * Text of a row of the organisation tree.
	 */
	private String contentText;

	/**
	 * Name of a group, a contact group or a contact.
	 */
	private String name;

	private int level;

	/**
	 * Id of the department the row is under.
	 */
	private int parendId;

	/**
	 * Only the category and tree constructors set this. Groups and contacts start without
	 * children.
	 */
	private boolean hasChildren;

	private boolean expanded;

	/**
	 * Set only by the tree and contact constructors; 0 otherwise.
	 */
	private int sex;

	/**
	 * Set only by the tree and group constructors; 0 otherwise.
	 */
	private int headId;

	/**
	 * The info texts are set only through their setters and are null until then.
	 */
	private String leftInfo;

	private String rightInfo;

	private String bottomInfo;

	/**
	 * "0", "1" or "2" as user/getOnlineStatus returns it.
	 */
	private String onlineStatus;

	/**
	 * Name of the category a group is listed under.
	 */
	private String groupName;

	/**
	 * Type of a group: "role", "dep", "user", "app" or "temp".
	 */
	private String itemType;

	/**
	 * Category of a group, or contact group of a contact.
	 */
	private int group_id;

	/**
	 * Set only by the group constructor.
	 */
	private int userCount;

	/**
	 * Whether the current user created the group.
	 */
	private boolean mine;

	/**
	 * 1 when users may apply to join the role group.
	 */
	private int allowApplyJoin;

	private String description;

	/**
	 * No constructor sets this, so every row starts unchecked.
	 */
	private boolean checked;

	/**
	 * Renaming any contact field breaks reading contacts, because the names are the keys of the
	 * server's rows.
	 */
	private String mobile;

	private String email;

	private String address;

	private String company;

	private String tel_short;

	private String tel_work;

	private String tel_home;

	private String tel_other;

	/**
	 * A category or contact group at the top of a list. It counts as having children until it
	 * turns out to be empty.
	 */
	public ContactsElement(int id, String name, int level) {
		this.id = id;
		this.name = name;
		this.level = level;
		this.hasChildren = true;
	}

	/**
	 * A user or department of the organisation tree.
	 */
	public ContactsElement(String type, String contentText, int level, int id, int parendId,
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
	 * A group listed under the category group_id.
	 */
	public ContactsElement(int id, String name, int level, String groupName, String itemType,
			int group_id, int userCount, boolean mine, int headId, int allowApplyJoin, String description) {
		this.id = id;
		this.name = name;
		this.level = level;
		this.groupName = groupName;
		this.itemType = itemType;
		this.group_id = group_id;
		this.userCount = userCount;
		this.mine = mine;
		this.headId = headId;
		this.allowApplyJoin = allowApplyJoin;
		this.description = description;
	}

	/**
	 * An outside contact of the contact group group_id.
	 */
	public ContactsElement(int id, int level, int group_id, String name, String mobile, String email,
			int sex, String address, String company, String tel_short, String tel_work, String tel_home,
			String tel_other) {
		this.id = id;
		this.level = level;
		this.group_id = group_id;
		this.name = name;
		this.mobile = mobile;
		this.email = email;
		this.sex = sex;
		this.address = address;
		this.company = company;
		this.tel_short = tel_short;
		this.tel_work = tel_work;
		this.tel_home = tel_home;
		this.tel_other = tel_other;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getContentText() {
		return contentText;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getParendId() {
		return parendId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	/**
	 * Reads the same flag as isHasChildren. setHaveChildren is the only way to change it.
	 */
	public boolean isHaveChildren() {
		return hasChildren;
	}

	public void setHaveChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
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

	public String getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(String onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getItemType() {
		return itemType;
	}

	public int getGroup_id() {
		return group_id;
	}

	public int getUserCount() {
		return userCount;
	}

	public boolean isMine() {
		return mine;
	}

	public int getAllowApplyJoin() {
		return allowApplyJoin;
	}

	public void setAllowApplyJoin(int allowApplyJoin) {
		this.allowApplyJoin = allowApplyJoin;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setIsChecked(boolean checked) {
		this.checked = checked;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getAddress() {
		return address;
	}

	public String getCompany() {
		return company;
	}

	public String getTel_short() {
		return tel_short;
	}

	public String getTel_work() {
		return tel_work;
	}

	public String getTel_home() {
		return tel_home;
	}

	public String getTel_other() {
		return tel_other;
	}
}
