/*
 * Immutable value object: every field is public final and set once in the constructor. A call's
 * settings therefore cannot change after they are built, and they are read directly without
 * getters.
 */
package com.priberel.teacher.ui.webrtc;

/**
 * Call settings handed to AndroidWebRtcClient: whether video is sent, the capture size and frame
 * rate, and the codecs and bitrates to use.
 */
public class PeerConnectionParameters {
	public final boolean videoCallEnabled;
	public final boolean loopback;
	public final int videoWidth;
	public final int videoHeight;
	public final int videoFps;
	public final int videoStartBitrate;
	public final String videoCodec;
	public final boolean videoCodecHwAcceleration;
	public final int audioStartBitrate;
	public final String audioCodec;
	public final boolean cpuOveruseDetection;

	/**
	 * Arguments are stored exactly as given, with no range checks, so zero or negative sizes,
	 * rates or bitrates pass through unchanged.
	 */
	public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
			int videoFps, int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
			int audioStartBitrate, String audioCodec, boolean cpuOveruseDetection) {
		this.videoCallEnabled = videoCallEnabled;
		this.loopback = loopback;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoFps = videoFps;
		this.videoStartBitrate = videoStartBitrate;
		this.videoCodec = videoCodec;
		this.videoCodecHwAcceleration = videoCodecHwAcceleration;
		this.audioStartBitrate = audioStartBitrate;
		this.audioCodec = audioCodec;
		this.cpuOveruseDetection = cpuOveruseDetection;
	}
}
