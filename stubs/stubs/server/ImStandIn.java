/*
 * Stand-in for the app's own IM server (not in this repository) at imServerAddr:imServerPort, the
 * peer of push/CoreService. Frames are as im/IMPackage makes them: a type byte (1 data, 2
 * heartbeat, 3 kick), a 3-byte big-endian body length and the body, UTF-8 JSON for data. It
 * answers sys/login with loginRet (through the Store), sys/quit by ending the session, a heartbeat
 * with a heartbeat, and writes the Store's pushes (newMsgNotify, loginOnOther, ...) to the user's
 * connection.
 */
package stubs.server;

import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImStandIn implements Store.Pusher {
	private final Store store;
	private final ServerSocket server;
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();

	public ImStandIn(Store store, int port) throws IOException {
		this.store = store;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		store.pusher = this;
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Conn c = new Conn(server.accept());
					conns.add(c);
					new Thread(c, "stand-in-im-conn").start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "stand-in-im");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Conn c : conns)
			c.quietClose();
	}

	@Override
	public boolean write(Object conn, Map<String, Object> msg) {
		return ((Conn) conn).send(1, Store.GSON.toJson(msg).getBytes(StandardCharsets.UTF_8));
	}

	class Conn implements Runnable {
		final Socket socket;

		Conn(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[4];
				while (true) {
					in.readFully(head);
					byte[] body = new byte[((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff)];
					in.readFully(body);
					if (head[0] == 2)
						send(2, null);
					else if (head[0] == 1 && !onData(new String(body, StandardCharsets.UTF_8)))
						break;
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		/** Handles one data frame; false ends the connection. */
		boolean onData(String json) {
			Map<String, Object> msg;
			try {
				msg = Store.GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
				}.getType());
			} catch (RuntimeException e) {
				msg = null;
			}
			String service = msg == null ? null : Store.str(msg.get("service"));
			if ("login".equals(service)) {
				synchronized (store) {
					write(this, store.login(msg, this));
				}
			} else if ("quit".equals(service)) {
				store.quit(Store.str(msg.get("sessionId")));
				return false;
			} else {
				write(this, Store.reply("type", "error", "message", "不支持的请求：" + service));
			}
			return true;
		}

		synchronized boolean send(int type, byte[] body) {
			int len = body == null ? 0 : body.length;
			byte[] frame = new byte[len + 4];
			frame[0] = (byte) type;
			frame[1] = (byte) (len >> 16);
			frame[2] = (byte) (len >> 8);
			frame[3] = (byte) len;
			if (len > 0)
				System.arraycopy(body, 0, frame, 4, len);
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame);
				out.flush();
				return true;
			} catch (IOException e) {
				quietClose();
				return false;
			}
		}

		// run() then ends and close() tells the Store
		void quietClose() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		void close() {
			conns.remove(this);
			store.disconnect(this);
			quietClose();
		}
	}
}
