package com.priberel.teacher.bean;

/**
 * Outcome of a call to the server as the client sees it.
 */
public class CommonResult {

	/**
	 * 0 when the call succeeded, 1 when the server answered with a code other than 0, 2 when the
	 * call failed with an exception.
	 */
	public int stateCode;

	/**
	 * What went wrong, for display.
	 */
	public String message;
}
