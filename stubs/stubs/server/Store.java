/*
 * Stand-in for the data side of the app's own back end (not in this repository): the one store
 * that the stand-in HTTP service (TaskMsgService), IM server and TCP file server share. It is
 * loaded from stubs/seed.json and kept in memory: tables of rows (org, departments, roles, users,
 * apps, messages, attachments, ...), the sessions made by IM logins, the messages waiting for each
 * user, and the handlers keyed by (app, service) that answer TaskMsgService calls.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

	/** Answers one (app, service) call; the reply gets code 0 unless it sets its own. */
	public interface Handler {
		Map<String, Object> handle(Session session, Map<String, Object> args) throws Exception;
	}

	/** Writes one JSON message to an IM connection; false when the connection is gone. */
	public interface Pusher {
		boolean write(Object conn, Map<String, Object> msg);
	}

	/** Ends a call with the given code and message. */
	public static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		public final int code;

		public Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static class Session {
		public final String id;
		public final int userId;
		public String deviceId;
		public boolean other; // logged in again elsewhere: calls get 502
		public Object conn; // the IM connection, null when none

		Session(String id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.disableHtmlEscaping().create();

	public final File fileDir;
	public final Map<String, Object> values = new LinkedHashMap<>(); // seed objects: org, clientVersion
	public final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final Map<Integer, List<Map<String, Object>>> inbox = new HashMap<>();
	private final Map<String, Handler> handlers = new HashMap<>();
	private final Set<String> open = new HashSet<>();
	public Pusher pusher;

	public Store(File seed, File fileDir) throws Exception {
		this.fileDir = fileDir;
		fileDir.mkdirs();
		Map<String, Object> data;
		try (Reader r = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
			data = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, Object>>() {
			}.getType());
		}
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (e.getValue() instanceof List) {
				List<Map<String, Object>> rows = table(e.getKey());
				for (Object row : (List<?>) e.getValue())
					rows.add(map(row));
			} else {
				values.put(e.getKey(), e.getValue());
			}
		}
	}

	// ---- handlers

	public void handle(String app, String service, Handler handler) {
		handlers.put(app + "/" + service, handler);
	}

	/** Marks a pair that is called without a session (registration). */
	public void open(String app, String service) {
		open.add(app + "/" + service);
	}

	/** Answers one TaskMsgService body {app, service, sessionId, ...}. */
	public synchronized Map<String, Object> call(Map<String, Object> args) {
		String key = str(args.get("app")) + "/" + str(args.get("service"));
		Session session = sessions.get(str(args.get("sessionId")));
		Map<String, Object> ret;
		try {
			if (!open.contains(key)) {
				if (session == null)
					throw new Fail(501, "会话已失效，请重新登录");
				if (session.other)
					throw new Fail(502, "您的账号已在别处登录");
			}
			Handler handler = handlers.get(key);
			if (handler == null)
				throw new Fail(404, "服务不存在：" + key);
			Map<String, Object> r = handler.handle(session, args);
			ret = r == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(r);
			if (!ret.containsKey("code"))
				ret.put("code", 0);
		} catch (Fail f) {
			ret = reply("code", f.code, "message", f.getMessage());
		} catch (Exception e) {
			ret = reply("code", 500, "message", String.valueOf(e));
		}
		return ret;
	}

	// ---- sessions and IM

	/** Checks an IM login and answers it with a loginRet; conn is the IM connection. */
	public synchronized Map<String, Object> login(Map<String, Object> msg, Object conn) {
		Map<String, Object> ret = reply("type", "loginRet");
		Session old = sessions.get(str(msg.get("sessionId")));
		if (old != null && old.other)
			return fail(ret, 502, "您的账号已在别处登录");
		Map<String, Object> org = org();
		Map<String, Object> user;
		String mobile = str(msg.get("mobile"));
		if (mobile != null && !mobile.isEmpty()) {
			user = find("users", "mobile", mobile);
		} else {
			if (!String.valueOf(org.get("code")).equalsIgnoreCase(String.valueOf(msg.get("orgcode"))))
				return fail(ret, 12, "组织代码不存在");
			user = find("users", "code", msg.get("loginname"));
		}
		if (user == null)
			return fail(ret, 12, "用户不存在");
		if (!String.valueOf(user.get("password")).equalsIgnoreCase(String.valueOf(msg.get("password"))))
			return fail(ret, 13, "密码错误");
		Map<String, Object> version = map(values.get("clientVersion"));
		if (num(msg.get("checkVersion")) == 1 && version.get("version") != null
				&& older(str(msg.get("clientVersion")), str(version.get("version")))) {
			ret.put("downAddress", version.get("downAddress"));
			return fail(ret, 10, "客户端已有新的版本，需要升级！");
		}
		int userId = (int) num(user.get("id"));
		String deviceId = str(msg.get("deviceId"));
		Session session = old != null && old.userId == userId ? old : new Session(UUID.randomUUID().toString().replace("-", ""), userId);
		for (Session s : sessions.values()) {
			if (s != session && s.userId == userId && !s.other && !String.valueOf(s.deviceId).equals(String.valueOf(deviceId))) {
				s.other = true;
				if (s.conn != null && pusher != null)
					pusher.write(s.conn, reply("type", "loginOnOther"));
			}
		}
		session.deviceId = deviceId;
		session.conn = conn;
		sessions.put(session.id, session);
		ret.put("code", 0);
		ret.put("message", "");
		ret.put("sessionId", session.id);
		ret.put("org", org);
		ret.put("user", userView(user));
		ret.put("curServerTime", now());
		int unread = 0; // the 任信 that the user has not read yet
		for (Map<String, Object> m : table("taskmsgs")) {
			Map<String, Object> me = RenxinHandlers.receiver(m, userId);
			if (me != null && num(me.get("status")) < 2)
				unread++;
		}
		ret.put("newTaskMsgCount", unread);
		return ret;
	}

	public synchronized void quit(String sessionId) {
		sessions.remove(sessionId);
	}

	public synchronized void disconnect(Object conn) {
		for (Session s : sessions.values())
			if (s.conn == conn)
				s.conn = null;
	}

	public synchronized Session session(String sessionId) {
		Session s = sessions.get(sessionId);
		return s == null || s.other ? null : s;
	}

	/** Pushes a message to every IM connection of the user; false when none took it. */
	public synchronized boolean push(int userId, Map<String, Object> msg) {
		boolean sent = false;
		for (Session s : sessions.values())
			if (s.userId == userId && !s.other && s.conn != null && pusher != null)
				sent |= pusher.write(s.conn, msg);
		return sent;
	}

	/** Pushes a message to every user who is online. */
	public synchronized void pushAll(Map<String, Object> msg) {
		Set<Integer> users = new LinkedHashSet<>();
		for (Session s : sessions.values())
			users.add(s.userId);
		for (int u : users)
			push(u, msg);
	}

	// ---- messages (chatMsg, fileMsg, appMsg) waiting for sys/getNewMsg

	/**
	 * Stores a message for its receivers (receiverId, or the members of groupType/groupId, less the
	 * sender, or the given ids) and tells those online with newMsgNotify. Returns its id.
	 */
	public synchronized int send(Map<String, Object> msg, Collection<Integer> receivers) {
		int id = nextId("msgs");
		msg.put("id", id);
		if (!msg.containsKey("sendtime"))
			msg.put("sendtime", now());
		if (receivers == null)
			receivers = receiversOf(msg);
		table("msgs").add(msg);
		for (int r : receivers) {
			inbox(r).add(msg);
			push(r, reply("type", "newMsgNotify"));
		}
		return id;
	}

	public synchronized List<Integer> receiversOf(Map<String, Object> msg) {
		List<Integer> ids = new ArrayList<>();
		String groupType = str(msg.get("groupType"));
		if (groupType != null && !groupType.isEmpty()) {
			Map<String, Object> group = group(groupType, msg.get("groupId"));
			if (group != null)
				for (Object u : list(group.get("users")))
					if (num(u) != num(msg.get("senderId")))
						ids.add((int) num(u));
		} else if (find("users", "id", msg.get("receiverId")) != null) {
			ids.add((int) num(msg.get("receiverId")));
		}
		return ids;
	}

	/** The group a chat names: "temp" groups made by group/add, "role" roles, "dep" departments. */
	public synchronized Map<String, Object> group(String groupType, Object groupId) {
		String t = "role".equals(groupType) ? "roles" : "dep".equals(groupType) ? "deps" : "groups";
		return find(t, "id", groupId);
	}

	/** Puts senderId, senderName, senderSex and senderHeadId on a message. */
	public synchronized void setSender(Map<String, Object> msg, int userId) {
		Map<String, Object> u = find("users", "id", userId);
		msg.put("senderId", userId);
		if (u != null) {
			msg.put("senderName", u.get("name"));
			msg.put("senderSex", u.get("sex"));
			msg.put("senderHeadId", u.get("head_id"));
		}
	}

	public synchronized List<Map<String, Object>> inbox(int userId) {
		List<Map<String, Object>> l = inbox.get(userId);
		if (l == null)
			inbox.put(userId, l = new ArrayList<>());
		return l;
	}

	// ---- org

	public synchronized Map<String, Object> org() {
		return map(values.get("org"));
	}

	/** Marks the org structure as changed and tells everyone online (orgChange). */
	public synchronized void orgChanged() {
		org().put("lastUpdateTime", now());
		pushAll(reply("type", "orgChange"));
	}

	/** Deletes a user: userOnDelete to that user, orgChange to the others. */
	public synchronized void deleteUser(int userId) {
		push(userId, reply("type", "userOnDelete"));
		table("users").remove(find("users", "id", userId));
		for (String t : new String[] { "deps", "roles", "groups" })
			for (Map<String, Object> row : table(t))
				if (row.get("users") != null)
					list(row.get("users")).removeIf(u -> num(u) == userId);
		for (Session s : sessions.values())
			if (s.userId == userId)
				s.other = true;
		orgChanged();
	}

	/** The user as loginRet sends it: the row less its password, with the groups the user is in. */
	public synchronized Map<String, Object> userView(Map<String, Object> user) {
		Map<String, Object> v = new LinkedHashMap<>(user);
		v.remove("password");
		Map<String, Object> groups = new LinkedHashMap<>();
		for (Map<String, Object> g : table("groups"))
			for (Object u : list(g.get("users")))
				if (num(u) == num(user.get("id")))
					groups.put(String.valueOf(g.get("id")), g);
		v.put("groups", groups);
		return v;
	}

	// ---- files

	/** Adds an attachment row for a file kept in fileDir under its code. */
	public synchronized Map<String, Object> addAttachment(String code, String name, long size, String appCode, long appDataId, int uploaderId) {
		Map<String, Object> u = find("users", "id", uploaderId);
		Map<String, Object> a = reply("id", nextId("attachments"), "code", code, "name", name, "size", size,
				"app_code", appCode, "app_data_id", appDataId, "uploader_id", uploaderId,
				"uploader_name", u == null ? null : u.get("name"), "upload_time", now());
		table("attachments").add(a);
		if ("sys.userHead".equals(appCode) && u != null)
			u.put("head_id", a.get("id"));
		return a;
	}

	public File file(String code) {
		return new File(fileDir, safeCode(code));
	}

	public static String safeCode(String code) {
		return code == null || code.isEmpty() ? newCode() : code.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String newCode() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---- tables

	public synchronized List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null)
			tables.put(name, t = new ArrayList<>());
		return t;
	}

	public synchronized int nextId(String table) {
		long max = 0;
		for (Map<String, Object> row : table(table))
			max = Math.max(max, num(row.get("id")));
		return (int) max + 1;
	}

	/** The first row whose key holds the value (numbers compare by value, others as text). */
	public synchronized Map<String, Object> find(String table, String key, Object value) {
		for (Map<String, Object> row : table(table))
			if (same(row.get(key), value))
				return row;
		return null;
	}

	public synchronized List<Map<String, Object>> findAll(String table, String key, Object value) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : table(table))
			if (same(row.get(key), value))
				rows.add(row);
		return rows;
	}

	// ---- small helpers

	public static boolean same(Object a, Object b) {
		if (a == null || b == null)
			return a == b;
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.parseDouble(a.toString()) == Double.parseDouble(b.toString());
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return a.toString().equals(b.toString());
	}

	public static long num(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return o == null ? 0 : (long) Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String str(Object o) {
		return o == null ? null : o.toString();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	/** A JSON array as a list, or a comma separated text split into its parts. */
	@SuppressWarnings("unchecked")
	public static List<Object> list(Object o) {
		if (o instanceof List)
			return (List<Object>) o;
		List<Object> l = new ArrayList<>();
		if (o instanceof String)
			for (String s : ((String) o).split(","))
				if (!s.trim().isEmpty())
					l.add(s.trim());
		return l;
	}

	/** A map of the given key/value pairs, in order. */
	public static Map<String, Object> reply(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i].toString(), kv[i + 1]);
		return m;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Lower-case MD5 hex of the UTF-8 text, as the client's SecurityHelper.EncryptMD5_L32. */
	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Object> fail(Map<String, Object> ret, int code, String message) {
		ret.put("code", code);
		ret.put("message", message);
		return ret;
	}

	/** True when version a is below version b, comparing the dotted parts as numbers. */
	private static boolean older(String a, String b) {
		if (a == null)
			return false;
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}
}
