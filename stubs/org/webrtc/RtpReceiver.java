// Stand-in for the WebRTC Android library's org.webrtc.RtpReceiver (no registry serves it for the JVM):
// only named by PeerConnection.Observer; with no media nothing is received.
package org.webrtc;

public class RtpReceiver {

	private RtpReceiver() {
	}
}
