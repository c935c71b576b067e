// Stand-in for the WebRTC Android library's org.webrtc.MediaConstraints (no registry serves it for the JVM).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

	public static class KeyValuePair {

		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
	public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();

	/**
	 * Whether a mandatory constraint sets the key to "true".
	 */
	boolean isTrue(String key) {
		for (KeyValuePair pair : mandatory) {
			if (pair.key.equals(key))
				return "true".equals(pair.value);
		}
		return false;
	}
}
