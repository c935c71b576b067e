/*
 * Stand-in for the app's own HTTP back end (not in this repository), serving both serverUrl and
 * fileServerUrl: POST TaskMsgService (a raw UTF-8 JSON body {app, service, sessionId, ...},
 * answered by the Store's handlers), GET TaskMsgDownload?fileCode=C (the stored file's bytes) and
 * the multipart POST TaskMsgUpload?sessionId=S&appCode=A[&appDataId=N][&retainExt=true]
 * (answered {code, fileCode, fileId}); GET app/... answers a minimal page named after its path, the box
 * software version and a box package.
 */
package stubs.server;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpStandIn {
	private final Store store;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public HttpStandIn(Store store, int port) throws IOException {
		this.store = store;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(pool);
		server.createContext("/TaskMsgService", this::service);
		server.createContext("/TaskMsgDownload", this::download);
		server.createContext("/TaskMsgUpload", this::upload);
		server.createContext("/app/", this::page);
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void service(HttpExchange ex) throws IOException {
		Map<String, Object> args = null;
		try {
			args = Store.GSON.fromJson(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8),
					new TypeToken<LinkedHashMap<String, Object>>() {
					}.getType());
		} catch (RuntimeException e) {
			// answered below as a bad request
		}
		String reply;
		synchronized (store) {
			reply = Store.GSON.toJson(args == null ? Store.reply("code", 400, "message", "请求不是JSON对象") : store.call(args));
		}
		send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange ex) throws IOException {
		Map<String, Object> a = store.find("attachments", "code", query(ex).get("fileCode"));
		File f = a == null ? null : store.file(Store.str(a.get("code")));
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private void upload(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Store.Session session = store.session(q.get("sessionId"));
		if (session == null) {
			json(ex, Store.reply("code", 501, "message", "会话已失效，请重新登录"));
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		byte[] body = read(ex.getRequestBody());
		// one part: --B CRLF headers CRLF CRLF content CRLF --B--
		int head = b < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int end = head < 0 ? -1 : indexOf(body, ("\r\n--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1), head + 4);
		if (end < 0) {
			json(ex, Store.reply("code", 400, "message", "没有文件"));
			return;
		}
		String headers = new String(body, 0, head, StandardCharsets.UTF_8);
		int fn = headers.indexOf("filename=\"");
		String name = fn < 0 ? "file" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
		String code = Store.newCode();
		if ("true".equals(q.get("retainExt")) && name.lastIndexOf('.') > 0)
			code += Store.safeCode(name.substring(name.lastIndexOf('.')));
		try (OutputStream out = Files.newOutputStream(store.file(code).toPath())) {
			out.write(body, head + 4, end - head - 4);
		}
		Map<String, Object> a = store.addAttachment(code, name, end - head - 4, q.get("appCode"), Store.num(q.get("appDataId")), session.userId);
		json(ex, Store.reply("code", 0, "message", "", "fileCode", code, "fileId", a.get("id")));
	}

	/**
	 * A web module page (app/...): a minimal page named after its path, so that a WebView shows something. The
	 * box software that the boxes should run (app/qiaoma/boxVersion.html) is the seed's first box's version and
	 * package address; a box package (.apk) is a stand-in file named after its path.
	 */
	private void page(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getPath().equals("/app/qiaoma/boxVersion.html")) {
			Map<String, Object> box;
			synchronized (store) {
				box = Store.map(Store.list(Store.map(store.values.get("box")).get("boxes")).get(0));
			}
			json(ex, Store.reply("version", box.get("appVersion"), "url", box.get("appVersionUrl")));
			return;
		}
		if (ex.getRequestURI().getPath().endsWith(".apk")) {
			send(ex, 200, "application/vnd.android.package-archive",
					("stand-in box package " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = ex.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head><body><p>" + path
				+ "</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static void json(HttpExchange ex, Map<String, Object> reply) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
