// Stand-in for the WebRTC Android library's org.webrtc.SdpObserver (no registry serves it for the JVM).
package org.webrtc;

public interface SdpObserver {

	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
