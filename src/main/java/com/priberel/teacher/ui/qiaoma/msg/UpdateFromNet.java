package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Has the box update itself from the net, named "UpdateFromNet" on the wire.
 */
public class UpdateFromNet extends Request {

	/**
	 * A string here, but an int in UpdateResFromPhone. Keep each in the type the box expects.
	 */
	private String version;

	/**
	 * Where the box downloads the new version.
	 */
	private String url;

	/**
	 * Network the box joins to download it.
	 */
	private String ssid;

	private String pwdType;

	/**
	 * The password of the network in ssid, sent in the request as it stands.
	 */
	private String password;

	/**
	 * Leaves msgType and sn null. Both need setting before sending.
	 */
	public UpdateFromNet() {
	}

	public UpdateFromNet(String sn) {
		super("UpdateFromNet", sn);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPwdType() {
		return pwdType;
	}

	public void setPwdType(String pwdType) {
		this.pwdType = pwdType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
