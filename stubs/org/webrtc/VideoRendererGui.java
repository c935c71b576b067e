// Stand-in for the WebRTC Android library's org.webrtc.VideoRendererGui (no registry serves it for the JVM):
// a renderer is not rebuilt; with no media the callbacks it makes are never drawn on.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {

	public static void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
	}

	public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		return new VideoRenderer.Callbacks() {
		};
	}
}
