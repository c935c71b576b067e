// Stand-in for the WebRTC Android library's org.webrtc.RendererCommon (no registry serves it for the JVM).
package org.webrtc;

public class RendererCommon {

	public enum ScalingType {
		SCALE_ASPECT_FILL
	}
}
