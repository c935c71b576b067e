package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Starts or stops the live link on the box, named "StartLm" on the wire.
 */
public class StartLm extends Request {

	private String cmd;

	private String name;

	private String liveUrl;

	/**
	 * Leaves msgType and sn null. Both need setting before sending.
	 */
	public StartLm() {
	}

	public StartLm(String sn) {
		super("StartLm", sn);
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live stream the link is started or stopped for.
	 */
	public String getLiveUrl() {
		return liveUrl;
	}

	public void setLiveUrl(String liveUrl) {
		this.liveUrl = liveUrl;
	}
}
