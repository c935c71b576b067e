package com.priberel.teacher.ui.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Data of a signalling event.
 */
public class DataBean {

	/**
	 * Only the fields a given event carries are set. The others stay null, and liveCount stays 0.
	 */
	private String room;

	private String pub;

	private String clientType;

	/**
	 * Id of the user the event comes from.
	 */
	private String fuid;

	/**
	 * Id of the user the event goes to.
	 */
	private String tuid;

	/**
	 * Offer or answer description for session setup.
	 */
	private SessionDescription sdp;

	/**
	 * An ICE candidate passed on while the connection is being set up.
	 */
	private IceCandidate candidate;

	private String roomKey;

	private String userId;

	/**
	 * Ids of the users in the room, comma separated.
	 */
	private String users;

	/**
	 * "alive" while a call is still going on in the room.
	 */
	private String status;

	/**
	 * Id of the user who quit.
	 */
	private String id;

	/**
	 * A plain int, so a missing value reads as 0 and looks the same as a real count of zero.
	 */
	private int liveCount;

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getPub() {
		return pub;
	}

	public void setPub(String pub) {
		this.pub = pub;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getFuid() {
		return fuid;
	}

	public void setFuid(String fuid) {
		this.fuid = fuid;
	}

	public String getTuid() {
		return tuid;
	}

	public void setTuid(String tuid) {
		this.tuid = tuid;
	}

	public SessionDescription getSdp() {
		return sdp;
	}

	public void setSdp(SessionDescription sdp) {
		this.sdp = sdp;
	}

	public IceCandidate getCandidate() {
		return candidate;
	}

	public void setCandidate(IceCandidate candidate) {
		this.candidate = candidate;
	}

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLiveCount() {
		return liveCount;
	}

	public void setLiveCount(int liveCount) {
		this.liveCount = liveCount;
	}
}
