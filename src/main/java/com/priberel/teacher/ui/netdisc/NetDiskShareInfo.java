package com.priberel.teacher.ui.netdisc;

import java.util.Date;

/**
 * A share of a personal net disk file or folder: the sharing user, the owner it is shared to and until when.
 */
public class NetDiskShareInfo {

	/**
	 * Server fields have getters only; only checked can be set here, and it starts false.
	 */
	private Integer id;

	private Integer create_uid;

	private String create_name;

	private Integer owner_id;

	private String owner_name;

	/**
	 * user, dep, role or temp_group.
	 */
	private String owner_type;

	/**
	 * Null when the share does not end.
	 */
	private Date end_time;

	/**
	 * Client-side multi-select state, not server data.
	 */
	private boolean checked;

	public Integer getId() {
		return id;
	}

	public Integer getCreate_uid() {
		return create_uid;
	}

	public String getCreate_name() {
		return create_name;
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

	public Date getEnd_time() {
		return end_time;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
