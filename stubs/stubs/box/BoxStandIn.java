/*
 * Stand-in for the Qiaoma classroom box (a device on the teacher's LAN, reached on TCP port 5008): it listens on
 * 127.0.0.1:5008 and answers the box commands that the app sends (ui/qiaoma/msg), from the "box" part of
 * stubs/seed.json (version, curriculas, courses, lessons), keeping what it is told: the teacher registered, the
 * player's state, the volume, the live/link-mic and open-app requests and the files uploaded.
 * Frames are those of im/IMPackage: [type:1][length:3 big-endian][UTF-8 JSON]; a request may also come as plain JSON
 * (ClientThread and QmUploader write it so). Replies are always framed, type "<command>Ret".
 */
package stubs.box;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoxStandIn {
	public static final int PORT = 5008;
	static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private final Map<String, Object> seed;
	private final File fileDir;
	private final ServerSocket server;

	/** What the box was told, in order: each request as it came. */
	public final List<Map<String, Object>> requests = new ArrayList<>();
	public Map<String, Object> teacher;
	public String playing;
	public String playerState = "closed";
	public int page;
	public int volume = 5;
	/** The files pushed to the box (UpdateFromPhone & co), kept in fileDir. */
	public final List<File> uploads = new ArrayList<>();
	public final List<Map<String, Object>> teachLogs = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public BoxStandIn(File seedFile, File fileDir) throws IOException {
		try (Reader r = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
			Map<String, Object> all = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, Object>>() {
			}.getType());
			seed = (Map<String, Object>) all.get("box");
		}
		this.fileDir = fileDir;
		fileDir.mkdirs();
		server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		server.setReuseAddress(true);
		Thread t = new Thread(this::accept, "box stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignore) {
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "box connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String json;
			while ((json = read(in)) != null) {
				if (json.isEmpty())
					continue; // heartbeat
				Map<String, Object> req = GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
				}.getType());
				answer(req, in, out);
			}
		} catch (IOException ignore) {
		}
	}

	/** One request: a frame's body ("" for a heartbeat), or plain JSON up to its closing brace; null at the end. */
	private static String read(InputStream in) throws IOException {
		int first = in.read();
		if (first < 0)
			return null;
		if (first == '{') {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(first);
			int depth = 1, c;
			boolean quoted = false, escaped = false;
			while (depth > 0 && (c = in.read()) >= 0) {
				b.write(c);
				if (escaped)
					escaped = false;
				else if (c == '\\')
					escaped = quoted;
				else if (c == '"')
					quoted = !quoted;
				else if (!quoted && c == '{')
					depth++;
				else if (!quoted && c == '}')
					depth--;
			}
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}
		int len = (in.read() << 16) | (in.read() << 8) | in.read();
		byte[] body = new byte[len];
		readFully(in, body);
		return first == 1 ? new String(body, StandardCharsets.UTF_8) : "";
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int n = 0;
		while (n < b.length) {
			int r = in.read(b, n, b.length - n);
			if (r < 0)
				throw new IOException("closed");
			n += r;
		}
	}

	static byte[] frame(Map<String, Object> msg) {
		byte[] body = GSON.toJson(msg).getBytes(StandardCharsets.UTF_8);
		byte[] f = new byte[body.length + 4];
		f[0] = 1;
		f[1] = (byte) (body.length >> 16);
		f[2] = (byte) (body.length >> 8);
		f[3] = (byte) body.length;
		System.arraycopy(body, 0, f, 4, body.length);
		return f;
	}

	private static Map<String, Object> ret(String type, Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type);
		m.put("code", 0);
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String str(Object o) {
		if (o instanceof Number && ((Number) o).doubleValue() == ((Number) o).longValue())
			return String.valueOf(((Number) o).longValue());
		return o == null ? null : o.toString();
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(String key, String field, Object value) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object o : (List<Object>) seed.get(key)) {
			Map<String, Object> row = (Map<String, Object>) o;
			if (field == null || str(row.get(field)).equals(str(value)))
				found.add(row);
		}
		return found;
	}

	private Map<String, Object> lesson(String url) {
		for (Map<String, Object> l : rows("lessons", null, null))
			if (url != null && url.endsWith(str(l.get("resource_url"))))
				return l;
		return null;
	}

	private void answer(Map<String, Object> req, InputStream in, OutputStream out) throws IOException {
		Map<String, Object> reply = null;
		String cmd = str(req.get("msgType"));
		synchronized (this) {
			requests.add(req);
			notifyAll();
		}
		if ("RegSN".equals(cmd)) {
			teacher = req;
			List<String> ids = new ArrayList<>();
			for (Map<String, Object> c : rows("curriculas", null, null))
				ids.add(str(c.get("id")));
			reply = ret("RegSNRet", "version", seed.get("version"), "curriculas", String.join(",", ids), "teachLogList",
					new ArrayList<>(teachLogs), "flashCode", "", "teacherId", req.get("teacherId"));
		} else if ("ListCurricula".equals(cmd)) {
			reply = ret("ListCurriculaRet", "curList", rows("curriculas", "type", str(req.get("type"))));
		} else if ("ListCourse".equals(cmd)) {
			reply = ret("ListCourseRet", "courseList", rows("courses", "curricula_id", req.get("curricula_id")));
		} else if ("ListLesson".equals(cmd)) {
			reply = ret("ListLessonRet", "lessonList", rows("lessons", "course_id", req.get("course_id")));
		} else if ("GetImgB64".equals(cmd)) {
			reply = ret("GetImgB64Ret", "img", "", "imgCode", req.get("code"));
		} else if ("Player".equals(cmd)) {
			reply = player(str(req.get("cmd")), str(req.get("args")));
		} else if ("Volume".equals(cmd)) {
			volume = Math.max(0, Math.min(15, volume + ("up".equals(req.get("direction")) ? 1 : -1)));
		} else if ("LogOut".equals(cmd)) {
			reply = ret("LogOutRet", "teachLogList", new ArrayList<>(teachLogs));
			teacher = null;
		} else if ("UpdateFromPhone".equals(cmd) || "UpdateResFromPhone".equals(cmd) || "UpdateImgFromPhone".equals(cmd)) {
			Object size = req.containsKey("apkSize") ? req.get("apkSize") : req.get("fileSize");
			out.write(frame(ret(cmd + "Ret")));
			out.flush();
			byte[] data = new byte[(int) Double.parseDouble(str(size))];
			readFully(in, data);
			File f = new File(fileDir, cmd + "-" + (req.containsKey("version") ? str(req.get("version")) : str(req.get("code"))));
			try (FileOutputStream o = new FileOutputStream(f)) {
				o.write(data);
			}
			synchronized (this) {
				uploads.add(f);
			}
			reply = ret(cmd + "Ret", "message", "ok");
		}
		if (reply != null) {
			out.write(frame(reply));
			out.flush();
		}
	}

	/** The box's player: plays a lesson's resource, pauses, resumes, seeks, pages, reports the length. */
	private Map<String, Object> player(String cmd, String args) {
		String result = "0";
		if ("play".equals(cmd)) {
			playing = args != null && args.contains(",") ? args.substring(args.indexOf(',') + 1) : args;
			playerState = "playing";
			page = 0;
		} else if ("pause".equals(cmd)) {
			playerState = "paused";
		} else if ("start".equals(cmd) || "seekTo".equals(cmd)) {
			playerState = "playing";
		} else if ("close".equals(cmd) || "stop".equals(cmd)) {
			playerState = "closed";
			playing = null;
		} else if ("getDuration".equals(cmd)) {
			Map<String, Object> l = lesson(playing);
			result = l == null ? "0" : str(l.get("duration"));
		} else if ("next".equals(cmd) || "previous".equals(cmd)) {
			page = Math.max(0, page + ("next".equals(cmd) ? 1 : -1));
			result = String.valueOf(page);
		}
		return ret("PlayerRet", "cmd", cmd, "result", result);
	}
}
