// Stand-in for the WebRTC Android library's org.webrtc.AudioTrack (no registry serves it for the JVM):
// a track with an id and an enabled flag, and no sound.
package org.webrtc;

public class AudioTrack {

	final String id;
	private boolean enabled = true;

	AudioTrack(String id) {
		this.id = id;
	}

	/**
	 * Always true here; the library reports native success.
	 */
	public boolean setEnabled(boolean enable) {
		this.enabled = enable;
		return true;
	}

	public boolean enabled() {
		return enabled;
	}
}
