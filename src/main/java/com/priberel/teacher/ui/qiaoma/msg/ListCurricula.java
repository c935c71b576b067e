package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Request for the curricula on the box, named "ListCurricula" on the wire.
 */
public class ListCurricula extends Request {

	/**
	 * Kind of content asked for.
	 */
	private int type;

	/**
	 * Leaves msgType and sn null. Both need setting before the request is sent.
	 */
	public ListCurricula() {
	}

	public ListCurricula(String sn) {
		super("ListCurricula", sn);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
