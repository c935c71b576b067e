// Stand-in for the WebRTC Android library's org.webrtc.DataChannel (no registry serves it for the JVM):
// only named by PeerConnection.Observer; the stand-in opens no data channels.
package org.webrtc;

public class DataChannel {

	private DataChannel() {
	}
}
