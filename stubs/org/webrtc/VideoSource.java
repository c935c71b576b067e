// Stand-in for the WebRTC Android library's org.webrtc.VideoSource (no registry serves it for the JVM): no media.
package org.webrtc;

public class VideoSource {

	VideoSource() {
	}

	public void dispose() {
	}
}
