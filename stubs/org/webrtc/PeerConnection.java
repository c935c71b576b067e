// Stand-in for the WebRTC Android library's org.webrtc.PeerConnection (no registry serves it for the JVM):
// descriptions and ICE candidates are made and taken as in an offer/answer exchange; no media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * createOffer/createAnswer make SDP text from the connection's streams and constraints. Setting a
 * description reports success; after the first local description the observer gets one host
 * candidate. Remote candidates are stored. Once both descriptions are set and a remote candidate
 * has come, the observer hears CONNECTED. Every callback runs on the factory's signalling thread;
 * after dispose() none does.
 */
public class PeerConnection {

	public static class IceServer {

		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	/** Never reported by the stand-in. */
	public enum SignalingState {
	}

	public enum IceConnectionState {
		CONNECTED, DISCONNECTED, FAILED
	}

	/** Never reported by the stand-in. */
	public enum IceGatheringState {
	}

	public interface Observer {

		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
	}

	private static final AtomicInteger count = new AtomicInteger();

	private final ExecutorService signalingThread;
	private final MediaConstraints constraints;
	private final Observer observer;
	/** Numbers this connection: its SDP session id and its candidate's port. */
	private final int number = count.incrementAndGet();
	private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	private int sdpVersion = 0;
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private boolean candidateSent;
	private boolean connected;
	private volatile boolean disposed;

	PeerConnection(ExecutorService signalingThread, MediaConstraints constraints, Observer observer) {
		this.signalingThread = signalingThread;
		this.constraints = constraints;
		this.observer = observer;
	}

	public boolean addStream(MediaStream stream) {
		synchronized (localStreams) {
			return localStreams.add(stream);
		}
	}

	public void removeStream(MediaStream stream) {
		synchronized (localStreams) {
			localStreams.remove(stream);
		}
	}

	public void createOffer(final SdpObserver sdpObserver, final MediaConstraints offerConstraints) {
		post(new Runnable() {
			@Override
			public void run() {
				sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(offerConstraints)));
			}
		});
	}

	public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints answerConstraints) {
		post(new Runnable() {
			@Override
			public void run() {
				if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
					sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
					return;
				}
				sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(answerConstraints)));
			}
		});
	}

	public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		post(new Runnable() {
			@Override
			public void run() {
				localDescription = sdp;
				sdpObserver.onSetSuccess();
				if (!candidateSent) {
					candidateSent = true;
					post(new Runnable() {
						@Override
						public void run() {
							observer.onIceCandidate(new IceCandidate(firstMid(sdp.description), 0,
									"candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + number) + " typ host"));
						}
					});
				}
				checkConnected();
			}
		});
	}

	/**
	 * Any type and text are taken as set here without parsing, unlike the library, which parses
	 * the SDP and reports a failure for text it cannot read.
	 */
	public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		post(new Runnable() {
			@Override
			public void run() {
				if (sdp == null) {
					sdpObserver.onSetFailure("SessionDescription is NULL.");
					return;
				}
				remoteDescription = sdp;
				sdpObserver.onSetSuccess();
				checkConnected();
			}
		});
	}

	/**
	 * Always true in this stub, even before a remote description is set; the library returns
	 * whether the native connection took the candidate.
	 */
	public boolean addIceCandidate(final IceCandidate candidate) {
		post(new Runnable() {
			@Override
			public void run() {
				remoteCandidates.add(candidate);
				checkConnected();
			}
		});
		return true;
	}

	/**
	 * Only stops later callbacks here; the library's dispose also closes and frees the native
	 * connection.
	 */
	public void dispose() {
		disposed = true;
	}

	private void checkConnected() {
		if (!connected && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
			connected = true;
			observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		}
	}

	/**
	 * Runs a task on the signalling thread unless the connection or its factory is gone.
	 */
	private void post(final Runnable task) {
		try {
			signalingThread.execute(new Runnable() {
				@Override
				public void run() {
					if (!disposed)
						task.run();
				}
			});
		} catch (RejectedExecutionException e) {
			// the factory was disposed
		}
	}

	/**
	 * The mid of a description's first media section ("" when it has none).
	 */
	private static String firstMid(String sdp) {
		int at = sdp == null ? -1 : sdp.indexOf("a=mid:");
		if (at < 0)
			return "";
		return sdp.substring(at + 6, sdp.indexOf("\r\n", at));
	}

	/**
	 * SDP text for this connection: one media section for audio and one for video, each present
	 * when a local stream has such a track or the constraints ask to receive it, naming the local
	 * streams' tracks.
	 */
	private String sdp(MediaConstraints extra) {
		boolean receiveAudio = (constraints != null && constraints.isTrue("OfferToReceiveAudio"))
				|| (extra != null && extra.isTrue("OfferToReceiveAudio"));
		boolean receiveVideo = (constraints != null && constraints.isTrue("OfferToReceiveVideo"))
				|| (extra != null && extra.isTrue("OfferToReceiveVideo"));
		StringBuilder text = new StringBuilder();
		text.append("v=0\r\n");
		text.append("o=- ").append(number).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\n");
		text.append("s=-\r\n");
		text.append("t=0 0\r\n");
		StringBuilder audio = new StringBuilder();
		StringBuilder video = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		synchronized (localStreams) {
			for (MediaStream stream : localStreams) {
				labels.append(' ').append(stream.label);
				for (AudioTrack track : stream.audioTracks)
					audio.append("a=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
				for (VideoTrack track : stream.videoTracks)
					video.append("a=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
			}
		}
		text.append("a=msid-semantic: WMS").append(labels).append("\r\n");
		if (audio.length() > 0 || receiveAudio)
			text.append(media("audio", audio, receiveAudio));
		if (video.length() > 0 || receiveVideo)
			text.append(media("video", video, receiveVideo));
		return text.toString();
	}

	private static String media(String kind, StringBuilder tracks, boolean receive) {
		String direction = tracks.length() > 0 ? (receive ? "sendrecv" : "sendonly") : "recvonly";
		return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF 0\r\n"
				+ "c=IN IP4 0.0.0.0\r\n"
				+ "a=mid:" + kind + "\r\n"
				+ "a=" + direction + "\r\n"
				+ tracks;
	}
}
