package com.priberel.teacher.ui.netdisc;

/**
 * An access permission on a public net disk file or folder: who holds it and which rights it grants (1 allowed, 0 not).
 */
public class NetDiskAuthInfo {

	/**
	 * Every field is a boxed Integer or a String and stays null when not filled in; unboxing a
	 * missing right to int throws NullPointerException.
	 */
	private Integer id;

	/**
	 * Set for a file permission.
	 */
	private Integer file_id;

	/**
	 * Set for a folder permission, null for a file permission.
	 */
	private Integer folder_id;

	private Integer owner_id;

	private String owner_name;

	/**
	 * user, dep, role or another group kind.
	 */
	private String owner_type;

	/**
	 * 1 for full control, which overrides the single rights.
	 */
	private Integer full;

	private Integer write;

	private Integer modify;

	private Integer down;

	private Integer read;

	private Integer list;

	public Integer getId() {
		return id;
	}

	public Integer getFile_id() {
		return file_id;
	}

	public Integer getFolder_id() {
		return folder_id;
	}

	public Integer getOwner_id() {
		return owner_id;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public String getOwner_type() {
		return owner_type;
	}

	public Integer getFull() {
		return full;
	}

	public Integer getWrite() {
		return write;
	}

	public Integer getModify() {
		return modify;
	}

	public Integer getDown() {
		return down;
	}

	public Integer getRead() {
		return read;
	}

	public Integer getList() {
		return list;
	}
}
