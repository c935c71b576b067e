// Stand-in for the WebRTC Android library's org.webrtc.SessionDescription (no registry serves it for the JVM).
package org.webrtc;

/**
 * An offer or an answer and its SDP text.
 */
public class SessionDescription {

	public enum Type {
		OFFER, ANSWER;

		/**
		 * The lower-case name, as signalling messages carry it: "offer" or "answer".
		 */
		public String canonicalForm() {
			return name().toLowerCase();
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
