package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Controls the player on the box, named "Player" on the wire.
 */
public class Player extends Request {

	/**
	 * "play", "close", "pause", "start", "stop", "seekTo", "getDuration", "black",
	 * "cancelBlack", "setLooping", "next" or "previous".
	 */
	private String cmd;

	/**
	 * Argument of the command: "type,url" for play, milliseconds for seekTo, "true" or
	 * "false" for setLooping.
	 */
	private String args;

	public Player() {
	}

	public Player(String sn) {
		super("Player", sn);
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getArgs() {
		return args;
	}

	/**
	 * A single string for every command. For seekTo, 90 seconds is "90000". For play, the type and
	 * url are joined by one comma.
	 */
	public void setArgs(String args) {
		this.args = args;
	}
}
