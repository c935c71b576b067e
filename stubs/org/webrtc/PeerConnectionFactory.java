// Stand-in for the WebRTC Android library's org.webrtc.PeerConnectionFactory (no registry serves it for the JVM):
// it makes tracks without media and peer connections that only exchange descriptions and candidates.
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Like the library, each factory has one signalling thread, and its peer connections call their
 * observers on it.
 */
public class PeerConnectionFactory {

	private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "signaling_thread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public PeerConnectionFactory() {
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	/**
	 * The ICE servers are ignored in this stub; the library gathers candidates through them.
	 */
	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(signalingThread, constraints, observer);
	}

	public void dispose() {
		signalingThread.shutdown();
	}
}
