// Stand-in for the WebRTC Android library's org.webrtc.VideoTrack (no registry serves it for the JVM):
// a track with an id, an enabled flag and its renderers; no frame ever reaches them.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {

	final String id;
	private boolean enabled = true;
	private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

	VideoTrack(String id) {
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

	public void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}

	public void removeRenderer(VideoRenderer renderer) {
		renderers.remove(renderer);
	}

	public void dispose() {
		renderers.clear();
	}
}
