// Stand-in for the WebRTC Android library's org.webrtc.VideoRenderer (no registry serves it for the JVM):
// it is handed to tracks, and with no media it never draws.
package org.webrtc;

public class VideoRenderer {

	/**
	 * What a renderer draws on; with no media nothing is ever called on it.
	 */
	public interface Callbacks {
	}

	private Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void dispose() {
		callbacks = null;
	}
}
