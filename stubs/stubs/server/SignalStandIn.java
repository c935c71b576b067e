/*
 * Stand-in for the app's WebRTC signalling server (not in this repository) at signalServer, the
 * peer of ui/webrtc/AndroidWebRtcClient, ConverseActivity, ConverseGroupActivity and
 * TaskmsgActivity's checkRoom. Messages are JSON {event, data:{room, fuid, tuid, pub, sdp,
 * candidate, ...}}. A small relay: "call" opens a room (answered call_ok), "join" enters it
 * (answered join_ok with the other users), offer/answer/_ice_candidate go to data.tuid in the
 * room, "quit" (or closing) leaves it and tells the others (quit with id and liveCount), and
 * "checkRoom" is answered roomStatus alive or closed; the qiaoma link-mic's "applyJoinRoom" {roomKey, userId}
 * enters the user into that room and is answered agreeJoinRoom (applyJoinRoomError when either is missing).
 */
package stubs.server;

import static stubs.server.Store.map;
import static stubs.server.Store.reply;
import static stubs.server.Store.str;

import com.google.gson.reflect.TypeToken;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SignalStandIn extends WebSocketServer {
	// room -> user id -> socket
	private final Map<String, Map<String, WebSocket>> rooms = new HashMap<>();
	final CountDownLatch started = new CountDownLatch(1);

	public SignalStandIn(int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String text) {
		Map<String, Object> msg = Store.GSON.fromJson(text, new TypeToken<LinkedHashMap<String, Object>>() {
		}.getType());
		String event = str(msg.get("event"));
		Map<String, Object> data = map(msg.get("data"));
		String room = str(data.get("room"));
		Map<String, WebSocket> members = room == null ? null : rooms.get(room);
		if ("call".equals(event) || "join".equals(event)) {
			if (members == null) {
				if ("join".equals(event)) {
					send(conn, "error", reply("room", room));
					return;
				}
				rooms.put(room, members = new LinkedHashMap<>());
			}
			List<String> others = new ArrayList<>(members.keySet());
			members.put(str(data.get("fuid")), conn);
			conn.setAttachment(str(data.get("fuid")));
			if ("call".equals(event))
				send(conn, "call_ok", reply("room", room));
			else
				send(conn, "join_ok", reply("room", room, "users", String.join(",", others)));
		} else if ("offer".equals(event) || "answer".equals(event) || "_ice_candidate".equals(event)) {
			WebSocket to = members == null ? null : members.get(str(data.get("tuid")));
			if (to != null && to.isOpen())
				to.send(text);
		} else if ("quit".equals(event)) {
			if (members != null)
				leave(room, conn);
		} else if ("checkRoom".equals(event)) {
			send(conn, "roomStatus", reply("room", room, "status", members != null && !members.isEmpty() ? "alive" : "closed"));
		} else if ("applyJoinRoom".equals(event)) {
			// the qiaoma link-mic: no host answers here, so a named user is let into the named room
			String key = str(data.get("roomKey")), user = str(data.get("userId"));
			if (key == null || user == null) {
				conn.send(Store.GSON.toJson(reply("event", "applyJoinRoomError", "msg", "roomKey和userId不能为空")));
				return;
			}
			rooms.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(user, conn);
			conn.setAttachment(user);
			conn.send(Store.GSON.toJson(reply("event", "agreeJoinRoom", "msg", "")));
		}
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		for (String room : new ArrayList<>(rooms.keySet()))
			leave(room, conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	private void leave(String room, WebSocket conn) {
		Map<String, WebSocket> members = rooms.get(room);
		String id = conn.getAttachment();
		if (id == null || members.get(id) != conn)
			return;
		members.remove(id);
		for (WebSocket other : members.values())
			if (other.isOpen())
				send(other, "quit", reply("room", room, "id", id, "liveCount", members.size()));
		if (members.isEmpty())
			rooms.remove(room);
	}

	private static void send(WebSocket conn, String event, Map<String, Object> data) {
		if (conn.isOpen())
			conn.send(Store.GSON.toJson(reply("event", event, "data", data)));
	}
}
