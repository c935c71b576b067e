// Stand-in for the WebRTC Android library's org.webrtc.AudioSource (no registry serves it for the JVM): no media.
package org.webrtc;

public class AudioSource {

	AudioSource() {
	}
}
