/*
 * Stand-in for the app's own TCP file server (not in this repository) at
 * tcpServerAddr:tcpServerPort, the peer of util/im/*. One transfer per connection: the client
 * first sends one IMPackage data frame with a JSON header.
 * Upload (chat file, attachment, netdisk file or new version): the server answers a line "ok"
 * (or an error text), reads fileSize raw bytes, and answers one JSON line.
 * Download (chat file by message id, attachment by fileId or fileCode, netdisk file by fileId):
 * the server answers a JSON line {code, message, fileSize}, waits for one 0x00 byte, then sends
 * the bytes from "start" on.
 * Files are kept in the Store's file folder; their rows in the tables "attachments" (chat files
 * with app_code "im.file" and app_data_id the message id) and "netdisk_files".
 */
package stubs.server;

import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.str;

import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileStandIn {
	private final Store store;
	private final ServerSocket server;

	public FileStandIn(Store store, int port) throws IOException {
		this.store = store;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					final Socket s = server.accept();
					new Thread(() -> transfer(s), "stand-in-file-conn").start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "stand-in-file");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void transfer(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(60000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[4];
			in.readFully(head);
			byte[] body = new byte[((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff)];
			in.readFully(body);
			Map<String, Object> h = Store.GSON.fromJson(new String(body, StandardCharsets.UTF_8),
					new TypeToken<LinkedHashMap<String, Object>>() {
					}.getType());
			String service = String.valueOf(h.get("service"));
			boolean download = service.endsWith("downloadAttach") || service.endsWith("/downloadFile")
					|| !(service.endsWith("/uploadFile") || service.endsWith("/updateFile") || h.containsKey("receiverId")
							|| h.containsKey("groupType") || h.containsKey("fileType") || h.containsKey("appCode"));
			Store.Session session = store.session(str(h.get("sessionId")));
			if (session == null) {
				line(out, download ? json(reply("code", 501, "message", "会话已失效，请重新登录")) : "会话已失效，请重新登录");
				return;
			}
			if (service.endsWith("downloadAttach")) {
				Map<String, Object> a = num(h.get("fileId")) > 0 ? store.find("attachments", "id", h.get("fileId"))
						: store.find("attachments", "code", h.get("fileCode"));
				send(in, out, a == null ? null : store.file(str(a.get("code"))), num(h.get("start")));
			} else if (service.endsWith("/downloadFile")) {
				Map<String, Object> f = store.find("netdisk_files", "id", h.get("fileId"));
				send(in, out, f == null ? null : store.file(str(f.get("code"))), num(h.get("start")));
			} else if (service.endsWith("/uploadFile") || service.endsWith("/updateFile")) {
				netdisk(in, out, h, session, service);
			} else if (h.containsKey("receiverId") || h.containsKey("groupType") || h.containsKey("fileType")) {
				chatFile(in, out, h, session);
			} else if (h.containsKey("appCode")) {
				String code = Store.safeCode(str(h.get("fileCode")));
				line(out, "ok");
				receive(in, code, num(h.get("fileSize")));
				synchronized (store) {
					// onlyOne replaces the sender's own attachment of that app record, once there is a record (appDataId > 0)
					if ((Boolean.TRUE.equals(h.get("onlyOne")) || "1".equals(str(h.get("onlyOne")))) && num(h.get("appDataId")) > 0)
						store.table("attachments").removeIf(a -> Store.same(a.get("app_code"), h.get("appCode"))
								&& Store.same(a.get("app_data_id"), h.get("appDataId")) && Store.same(a.get("uploader_id"), session.userId));
					store.addAttachment(code, str(h.get("fileName")), num(h.get("fileSize")), str(h.get("appCode")),
							num(h.get("appDataId")), session.userId);
				}
				line(out, json(reply("code", 0, "message", "")));
			} else {
				File f = null;
				synchronized (store) {
					for (Map<String, Object> a : store.findAll("attachments", "app_data_id", h.get("id")))
						if ("im.file".equals(a.get("app_code")))
							f = store.file(str(a.get("code")));
				}
				send(in, out, f, num(h.get("start")));
			}
		} catch (IOException | RuntimeException e) {
			// the transfer ends with the connection
		}
	}

	private void chatFile(InputStream in, OutputStream out, Map<String, Object> h, Store.Session session) throws IOException {
		Map<String, Object> msg = reply("type", "fileMsg");
		String groupType = str(h.get("groupType"));
		synchronized (store) {
			store.setSender(msg, session.userId);
			if (num(h.get("receiverId")) > 0)
				msg.put("receiverId", num(h.get("receiverId")));
			if (groupType != null && !groupType.isEmpty()) {
				Map<String, Object> g = store.group(groupType, h.get("groupId"));
				msg.put("groupType", groupType);
				msg.put("groupId", num(h.get("groupId")));
				msg.put("groupName", g == null ? null : g.get("name"));
			}
		}
		msg.put("fileName", h.get("fileName"));
		msg.put("fileSize", num(h.get("fileSize")));
		msg.put("fileType", h.get("fileType"));
		msg.put("seconds", num(h.get("seconds")));
		msg.put("thumbnail", 0);
		List<Integer> receivers = store.receiversOf(msg);
		if (receivers.isEmpty()) {
			line(out, "接收人不存在");
			return;
		}
		String code = Store.newCode();
		line(out, "ok");
		receive(in, code, num(h.get("fileSize")));
		int id;
		synchronized (store) {
			msg.put("receiversCount", receivers.size());
			Map<String, Object> a = store.addAttachment(code, str(h.get("fileName")), num(h.get("fileSize")), "im.file", 0, session.userId);
			id = store.send(msg, receivers);
			a.put("app_data_id", id);
		}
		line(out, json(reply("code", 0, "message", "", "msgId", id, "receiversCount", receivers.size())));
	}

	private void netdisk(InputStream in, OutputStream out, Map<String, Object> h, Store.Session session, String service) throws IOException {
		Map<String, Object> f = null;
		if (service.endsWith("/updateFile")) {
			f = store.find("netdisk_files", "id", h.get("fileId"));
			if (f == null) {
				line(out, "文件不存在");
				return;
			}
		}
		String code = Store.safeCode(service.endsWith("/uploadFile") ? str(h.get("fileCode")) : null);
		line(out, "ok");
		receive(in, code, num(h.get("fileSize")));
		synchronized (store) {
			if (f == null) {
				f = reply("id", store.nextId("netdisk_files"), "look", service.substring(0, service.indexOf('/')),
						"folder_id", num(h.get("folderId")), "create_uid", session.userId, "createtime", Store.now(), "version", 0);
				store.table("netdisk_files").add(f);
			}
			f.put("name", h.get("fileName"));
			f.put("size", num(h.get("fileSize")));
			f.put("code", code);
			f.put("version", num(f.get("version")) + 1);
			f.put("update_uid", session.userId);
			f.put("updatetime", Store.now());
		}
		line(out, json(reply("code", 0, "message", "", "fileId", f.get("id"), "version", f.get("version"),
				"fileCode", code, "createtime", f.get("createtime"))));
	}

	/** Reads size raw bytes into the file kept under code. */
	private void receive(InputStream in, String code, long size) throws IOException {
		try (OutputStream out = Files.newOutputStream(store.file(code).toPath())) {
			byte[] buf = new byte[8192];
			for (long left = size; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					throw new IOException("upload cut short");
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	/** Answers {code, message, fileSize}, waits for the client's 0x00, then sends from start on. */
	private void send(InputStream in, OutputStream out, File f, long start) throws IOException {
		if (f == null || !f.isFile()) {
			line(out, json(reply("code", 1, "message", "文件不存在")));
			return;
		}
		line(out, json(reply("code", 0, "message", "", "fileSize", f.length())));
		if (in.read() < 0)
			return;
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			r.seek(Math.min(start, f.length()));
			byte[] buf = new byte[8192];
			for (int n; (n = r.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		out.flush();
	}

	private static void line(OutputStream out, String text) throws IOException {
		out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String json(Map<String, Object> m) {
		return Store.GSON.toJson(m);
	}
}
