/*
 * Carries a login request. It holds the password hash, the account given either as orgcode plus
 * loginname or as a mobile number, and a description of the client: package name, client type and
 * version, OS version, network type, device id, manufacturer, model and operator name. It extends
 * RequestMsg and holds plain fields with getters and setters. Nothing here checks that exactly one
 * way of naming the account is filled in, or that the password really is a hash.
 */
package com.priberel.teacher.im.messages;

/**
 * 登录请求 (sys/login): the account and the device that logs in.
 */
public class LoginMsg extends RequestMsg {

	/**
	 * MD5 of the password, lower-case hex.
	 */
	private String password;

	private String orgcode;

	private String loginname;

	/**
	 * Set instead of orgcode and loginname when logging in by mobile number.
	 */
	private String mobile;

	private String packageName;

	/**
	 * 1 asks the server to check the client version.
	 */
	private int checkVersion;

	private String clientType;

	private String clientVersion;

	private String netType;

	private String clientOSVersion;

	private String deviceId;

	private String deviceManufactor;

	private String operatorName;

	private String deviceModel;

	public String getPassword() {
		return password;
	}

	/**
	 * Stored exactly as given; no hashing is done in this class, so the value must already be
	 * hashed when it is set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getOrgcode() {
		return orgcode;
	}

	public void setOrgcode(String orgcode) {
		this.orgcode = orgcode;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getMobile() {
		return mobile;
	}

	/**
	 * Setting mobile does not clear orgcode or loginname; the two ways of naming the account are
	 * independent fields.
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getCheckVersion() {
		return checkVersion;
	}

	/**
	 * Any int is stored; the value reads 0 when it was never set.
	 */
	public void setCheckVersion(int checkVersion) {
		this.checkVersion = checkVersion;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getClientOSVersion() {
		return clientOSVersion;
	}

	public void setClientOSVersion(String clientOSVersion) {
		this.clientOSVersion = clientOSVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceManufactor() {
		return deviceManufactor;
	}

	public void setDeviceManufactor(String deviceManufactor) {
		this.deviceManufactor = deviceManufactor;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
}
