/*
 * Response payload for a successful login, made of plain get/set properties: session id, download
 * address, org and user records, leader and subordinate int arrays, server time, banners, a task
 * message count, a time difference, mail accounts and a last-login flag. The class has no logic;
 * every getter returns the stored reference as it is.
 */
package com.priberel.teacher.im.messages;

import com.priberel.teacher.im.model.Banner;
import com.priberel.teacher.im.model.Org;
import com.priberel.teacher.im.model.User;
import com.priberel.teacher.ui.mail.MailAccount;

import java.util.Date;
import java.util.List;

/**
 * 登录成功返回参数
 * 
 * 
 */
public class LoginRetMsg extends ResponseMsg {
	
	/**
	 * Arrays are stored and returned as given, so changes made through a caller's reference show
	 * up here.
	 */
	private int[] leader; // 我的领导
	
	private int[] under; // 我下属
	
	private String sessionId;
	
	private String downAddress;
	
	private Org org;
	
	private User user;
	
	private Date curServerTime;
	
	private Banner[] banners;
	
	private int newTaskMsgCount;
	
	/**
	 * A Long rather than a long, so it stays null when no value was set; callers must check it
	 * before unboxing.
	 */
	private Long timeDiff; // 时间差
	
	private List<MailAccount> mailAccounts;
	
	/**
	 * Exposed as the bean property lastLogin through isLastLogin and setLastLogin.
	 */
	private boolean isLastLogin;

	public int[] getLeader() {
		return leader;
	}

	public void setLeader(int[] leader) {
		this.leader = leader;
	}

	public int[] getUnder() {
		return under;
	}

	public void setUnder(int[] under) {
		this.under = under;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDownAddress() {
		return downAddress;
	}

	public void setDownAddress(String downAddress) {
		this.downAddress = downAddress;
	}

	public Org getOrg() {
		return org;
	}

	public void setOrg(Org org) {
		this.org = org;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getCurServerTime() {
		return curServerTime;
	}

	public void setCurServerTime(Date curServerTime) {
		this.curServerTime = curServerTime;
	}

	public Banner[] getBanners() {
		return banners;
	}

	public void setBanners(Banner[] banners) {
		this.banners = banners;
	}

	public int getNewTaskMsgCount() {
		return newTaskMsgCount;
	}

	public void setNewTaskMsgCount(int newTaskMsgCount) {
		this.newTaskMsgCount = newTaskMsgCount;
	}

	public Long getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(Long timeDiff) {
		this.timeDiff = timeDiff;
	}

	public List<MailAccount> getMailAccounts() {
		return mailAccounts;
	}

	public void setMailAccounts(List<MailAccount> mailAccounts) {
		this.mailAccounts = mailAccounts;
	}

	public boolean isLastLogin() {
		return isLastLogin;
	}

	public void setLastLogin(boolean isLastLogin) {
		this.isLastLogin = isLastLogin;
	}

}
