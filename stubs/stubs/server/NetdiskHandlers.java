/*
 * Stand-in for the netdisk part of the app's own back end (not in this repository): the
 * TaskMsgService pairs of app netdisk (personal/... and public/...: list, search, folders, files,
 * rename, delete, versions, locks, passwords, permissions and shares, logs, sending a file to a
 * chat, saving a chat or 任信 attachment, the user's space) and of the older app minva
 * (netdisc/...). File bodies come and go over the TCP file stand-in, which keeps the rows of
 * "netdisk_files" (id, look, folder_id, name, size, code, version, create_uid, createtime,
 * update_uid, updatetime); every version a file had is kept in "netdisk_versions".
 * Rules: a personal item is its creator's. A public item is seen by everyone when no permission
 * applies to it (the nearest of the item and its folders that has permissions), with "read"
 * rights; where permissions apply, it is seen by their holders with their highest right. The
 * creator always has "full". Renaming, deleting and locking a public item need "modify" or
 * "full", passwords need "full". Each answer comes from the seed (key "netdisk") and what earlier
 * calls stored.
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.same;
import static stubs.server.Store.str;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetdiskHandlers {
	private static final String[] RIGHTS = { "full", "modify", "write", "down", "read", "list" };

	public static void register(final Store store) {
		Map<String, Object> seed = map(store.values.get("netdisk"));
		for (Object f : list(seed.get("folders")))
			store.table("netdisk_folders").add(map(f));

		for (final String look : new String[] { "personal", "public" }) {
			store.handle("netdisk", look + "/list", (s, a) -> listing(store, s, look, a, null));
			store.handle("netdisk", look + "/search", (s, a) -> listing(store, s, look, a, str(a.get("keyword"))));

			store.handle("netdisk", look + "/addFolder", (s, a) -> {
				Map<String, Object> parent = num(a.get("parentId")) == 0 ? null : item(store, "folder", a.get("parentId"));
				if (parent != null)
					need(store, s, parent, "write");
				String name = name(a.get("name"));
				for (Map<String, Object> f : store.findAll("netdisk_folders", "parent_id", num(a.get("parentId"))))
					if (same(f.get("look"), look) && name.equals(f.get("name")) && visible(store, s, look, f))
						throw new Store.Fail(1, "该文件夹已存在");
				store.table("netdisk_folders").add(reply("id", store.nextId("netdisk_folders"), "look", look, "parent_id",
						num(a.get("parentId")), "name", name, "create_uid", s.userId, "createtime", Store.now()));
				return null;
			});

			// an empty file of the given type ("docx", "txt" ...) named name.type
			store.handle("netdisk", look + "/addFile", (s, a) -> {
				String code = Store.newCode();
				try {
					Files.write(store.file(code).toPath(), new byte[0]);
				} catch (IOException e) {
					throw new Store.Fail(1, "文件创建失败");
				}
				store.table("netdisk_files").add(reply("id", store.nextId("netdisk_files"), "look", look, "folder_id",
						num(a.get("folderId")), "name", name(a.get("name")) + "." + str(a.get("type")), "size", 0L, "code", code,
						"version", 1L, "create_uid", s.userId, "createtime", Store.now(), "update_uid", s.userId,
						"updatetime", Store.now()));
				return null;
			});

			store.handle("netdisk", look + "/renameFile", (s, a) -> rename(store, s, "file", a));
			store.handle("netdisk", look + "/renameFolder", (s, a) -> rename(store, s, "folder", a));

			store.handle("netdisk", look + "/delete", (s, a) -> {
				for (Object o : list(a.get("delObjs"))) {
					Map<String, Object> d = map(o);
					Map<String, Object> it = item(store, str(d.get("type")), d.get("id"));
					need(store, s, it, "modify");
					delete(store, str(d.get("type")), it);
				}
				return null;
			});

			store.handle("netdisk", look + "/listFileVersion", (s, a) -> {
				Map<String, Object> f = item(store, "file", a.get("fileId"));
				List<Map<String, Object>> rows = new ArrayList<>();
				for (Map<String, Object> v : store.findAll("netdisk_versions", "file_id", f.get("id")))
					rows.add(reply("id", v.get("id"), "file_id", v.get("file_id"), "version", str(v.get("version")), "name", v.get("name"),
							"code", v.get("code"), "size", v.get("size"), "create_uid", v.get("create_uid"),
							"creater_name", userName(store, v.get("create_uid")), "create_time", v.get("create_time")));
				sort(rows, "version", str(a.get("orderType")));
				return reply("dataPage", page(rows, a));
			});

			store.handle("netdisk", look + "/getFileVersion", (s, a) -> reply("version", str(item(store, "file", a.get("fileId")).get("version"))));

			// a new version with the body of the given one; the name stays
			store.handle("netdisk", look + "/revertFile", (s, a) -> {
				Map<String, Object> f = item(store, "file", a.get("id"));
				need(store, s, f, "modify");
				Map<String, Object> v = null;
				for (Map<String, Object> r : store.findAll("netdisk_versions", "file_id", f.get("id")))
					if (same(r.get("version"), a.get("version")))
						v = r;
				if (v == null)
					throw new Store.Fail(1, "该版本不存在");
				f.put("size", v.get("size"));
				f.put("code", v.get("code"));
				f.put("version", num(f.get("version")) + 1);
				f.put("update_uid", s.userId);
				f.put("updatetime", Store.now());
				log(store, s, f, "revert", "恢复到版本" + v.get("version"));
				return null;
			});

			store.handle("netdisk", look + "/lockingFile", (s, a) -> {
				Map<String, Object> f = item(store, "file", a.get("fileId"));
				need(store, s, f, "modify");
				if (num(f.get("lock_status")) == 1)
					throw new Store.Fail(1, "该文件已被" + userName(store, f.get("lock_people")) + "锁定");
				f.put("lock_status", 1);
				f.put("lock_people", s.userId);
				f.put("lock_time", Store.now());
				log(store, s, f, "lock", "锁定文件");
				return reply("file", fileView(store, s, f));
			});

			store.handle("netdisk", look + "/unlockFile", (s, a) -> {
				Map<String, Object> f = item(store, "file", a.get("fileId"));
				if (num(f.get("lock_status")) == 1 && num(f.get("lock_people")) != s.userId)
					throw new Store.Fail(1, "该文件已被" + userName(store, f.get("lock_people")) + "锁定,暂时不能进行解锁");
				f.put("lock_status", 0);
				f.remove("lock_people");
				f.remove("lock_time");
				log(store, s, f, "unlock", "解锁文件");
				return reply("file", fileView(store, s, f));
			});

			store.handle("netdisk", look + "/setPassword", (s, a) -> password(store, s, a, false));
			store.handle("netdisk", look + "/updatePassword", (s, a) -> password(store, s, a, true));

			store.handle("netdisk", look + "/cancelPassword", (s, a) -> {
				Map<String, Object> it = target(store, a);
				if (num(it.get("pwd_people")) != s.userId)
					throw new Store.Fail(1, "只有设置密码的人可以清空密码");
				it.remove("pwd");
				it.remove("pwd_people");
				it.remove("pwd_time");
				return null;
			});

			store.handle("netdisk", look + "/verifyPassword", (s, a) -> {
				Map<String, Object> it = target(store, a);
				if (it.get("pwd") != null && !Store.md5(String.valueOf(a.get("password"))).equals(it.get("pwd")))
					throw new Store.Fail(1, "密码错误");
				return null;
			});

			// the file as a chat file message to one user or a group; the chat file is the same body
			store.handle("netdisk", look + "/sendChat", (s, a) -> {
				Map<String, Object> f = item(store, "file", a.get("fileId"));
				need(store, s, f, "down");
				Map<String, Object> msg = reply("type", "fileMsg");
				store.setSender(msg, s.userId);
				String groupType = str(a.get("groupType"));
				if (groupType != null && !groupType.isEmpty()) {
					Map<String, Object> g = store.group(groupType, a.get("groupId"));
					msg.put("groupType", groupType);
					msg.put("groupId", num(a.get("groupId")));
					msg.put("groupName", g == null ? null : g.get("name"));
				} else {
					msg.put("receiverId", num(a.get("receiverId")));
				}
				msg.put("fileName", f.get("name"));
				msg.put("fileSize", f.get("size"));
				msg.put("fileType", "file");
				msg.put("seconds", 0);
				msg.put("thumbnail", 0);
				List<Integer> receivers = store.receiversOf(msg);
				if (receivers.isEmpty())
					throw new Store.Fail(1, "接收人不存在");
				msg.put("receiversCount", receivers.size());
				Map<String, Object> att = store.addAttachment(str(f.get("code")), str(f.get("name")), num(f.get("size")), "im.file", 0, s.userId);
				int id = store.send(msg, receivers);
				att.put("app_data_id", id);
				log(store, s, f, "sendChat", "发送到聊天");
				return reply("msgId", id, "receiversCount", receivers.size());
			});

			// a chat file (msgId) or a 任信 attachment (fileCode) saved as a new file in folderId
			store.handle("netdisk", look + "/chatToHere", (s, a) -> {
				Map<String, Object> att = null;
				for (Map<String, Object> r : store.findAll("attachments", "app_data_id", a.get("msgId")))
					if ("im.file".equals(r.get("app_code")))
						att = r;
				return saveHere(store, s, look, att, a);
			});
			store.handle("netdisk", look + "/taskMsgToHere", (s, a) -> saveHere(store, s, look, store.find("attachments", "code", a.get("fileCode")), a));

			store.handle("netdisk", look + "/setFileAuth", (s, a) -> setAuth(store, s, look, "file", a));
			store.handle("netdisk", look + "/setFolderAuth", (s, a) -> setAuth(store, s, look, "folder", a));
			store.handle("netdisk", look + "/deleteFileAuth", (s, a) -> deleteAuth(store, s, "file", a));
			store.handle("netdisk", look + "/deleteFolderAuth", (s, a) -> deleteAuth(store, s, "folder", a));

			store.handle("netdisk", look + "/listFileLog", (s, a) -> {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (Map<String, Object> l : store.findAll("netdisk_logs", "file_id", a.get("fileId")))
					if (a.get("accessType") == null || same(a.get("accessType"), l.get("access_type")))
						rows.add(l);
				sort(rows, "id", str(a.get("orderType")));
				return reply("dataPage", page(rows, a));
			});
		}

		// the grants of a personal item (its shares) and of a public item (its permissions)
		store.handle("netdisk", "personal/fileAuthList", (s, a) -> reply("dataPage", page(shares(store, "file", a.get("fileId")), a)));
		store.handle("netdisk", "personal/folderAuthList", (s, a) -> reply("dataPage", page(shares(store, "folder", a.get("folderId")), a)));
		store.handle("netdisk", "public/listFileAuth", (s, a) -> reply("dataPage", page(shares(store, "file", a.get("fileId")), a)));
		store.handle("netdisk", "public/listFolderAuth", (s, a) -> reply("dataPage", page(shares(store, "folder", a.get("folderId")), a)));

		// without create_uid: what the caller shares; with it: what that user shares with the caller
		store.handle("netdisk", "personal/listFileAuth", (s, a) -> {
			boolean mine = a.get("create_uid") == null;
			long sharer = mine ? s.userId : num(a.get("create_uid"));
			Set<String> seen = new LinkedHashSet<>();
			List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
			for (Map<String, Object> g : store.findAll("netdisk_auths", "look", "personal")) {
				String kind = g.get("file_id") != null ? "file" : "folder";
				Object id = g.get(kind + "_id");
				if (num(g.get("create_uid")) != sharer || (!mine && !holds(store, s.userId, g)) || !seen.add(kind + id))
					continue;
				if (a.get("fileId") != null && !("file".equals(kind) && same(id, a.get("fileId")))
						|| a.get("folderId") != null && !("folder".equals(kind) && same(id, a.get("folderId"))))
					continue;
				Map<String, Object> it = store.find("netdisk_" + kind + "s", "id", id);
				if (it == null || a.get("searchText") != null && !str(it.get("name")).contains(str(a.get("searchText"))))
					continue;
				Map<String, Object> v = "file".equals(kind) ? fileView(store, s, it) : folderView(store, s, it);
				v.put("auth", mine ? "full" : best(g));
				v.put("auth_create_time", g.get("create_time"));
				("file".equals(kind) ? files : folders).add(v);
			}
			return reply("pageCount", 1, "folderList", folders, "fileList", files);
		});

		// list: [{id, openType 0 folder, 1 file}]: the caller's shares of those items end
		store.handle("netdisk", "personal/deleteAuth", (s, a) -> {
			for (Object o : list(a.get("list"))) {
				Map<String, Object> d = map(o);
				final String key = num(d.get("openType")) == 0 ? "folder_id" : "file_id";
				store.table("netdisk_auths").removeIf(g -> "personal".equals(g.get("look")) && num(g.get("create_uid")) == s.userId
						&& same(g.get(key), d.get("id")));
			}
			return null;
		});

		// the users who share something with the caller
		store.handle("netdisk", "personal/listSharePerson", (s, a) -> {
			Set<Long> ids = new LinkedHashSet<>();
			for (Map<String, Object> g : store.findAll("netdisk_auths", "look", "personal"))
				if (holds(store, s.userId, g) && num(g.get("create_uid")) != s.userId)
					ids.add(num(g.get("create_uid")));
			List<Object> rows = new ArrayList<>();
			for (long id : ids)
				rows.add(reply("create_uid", id, "create_name", userName(store, id)));
			return reply("rows", rows);
		});

		store.handle("netdisk", "personal/addLinkShare", (s, a) -> {
			if (store.find("netdisk_files", "code", a.get("fileCode")) == null)
				throw new Store.Fail(1, "文件不存在");
			store.table("netdisk_links").add(reply("code", a.get("fileCode"), "create_uid", s.userId, "create_time", Store.now()));
			return null;
		});

		store.handle("netdisk", "personal/getUserSize", (s, a) -> {
			long limit = num(seed.get("limit")), used = 0;
			for (Map<String, Object> f : store.findAll("netdisk_files", "look", "personal"))
				if (num(f.get("create_uid")) == s.userId)
					used += num(f.get("size"));
			return reply("di", reply("limit", readable(limit), "used", readable(used), "free", Math.max(0, limit - used),
					"percent", limit == 0 ? 0 : used * 100.0 / limit));
		});

		registerNetdisc(store);
	}

	// ---- the older netdisc of app minva: lookAuth 0 the caller's own items, 1 the shared ones

	private static void registerNetdisc(final Store store) {
		store.handle("minva", "netdisc/getList", (s, a) -> {
			long look = num(a.get("lookAuth"));
			String keyword = str(a.get("keyword"));
			List<Map<String, Object>> folders = new ArrayList<>(), files = new ArrayList<>();
			for (String t : new String[] { "netdisc_folders", "netdisc_files" })
				for (Map<String, Object> r : store.table(t)) {
					boolean found = keyword == null || keyword.isEmpty() ? same(r.get("folder_id"), num(a.get("folderId")))
							: str(r.get(t.endsWith("files") ? "file_name" : "name")).contains(keyword);
					if (found && num(r.get("look_auth")) == look && (look != 0 || num(r.get("creator_id")) == s.userId)) {
						Map<String, Object> v = new LinkedHashMap<>(r);
						v.put("creator_name", userName(store, r.get("creator_id")));
						(t.endsWith("files") ? files : folders).add(v);
					}
				}
			String order = str(a.get("order"));
			if ("name".equals(order)) {
				sort(folders, "name", "asc");
				sort(files, "file_name", "asc");
			} else {
				sort(folders, "createtime", "desc");
				sort(files, "createtime", "desc");
			}
			return reply("folders", folders, "files", files);
		});

		store.handle("minva", "netdisc/addFolder", (s, a) -> {
			store.table("netdisc_folders").add(reply("id", store.nextId("netdisc_folders"), "name", name(a.get("name")), "folder_id",
					num(a.get("parentId")), "look_auth", num(a.get("lookAuth")), "creator_id", s.userId, "createtime", Store.now()));
			return null;
		});

		// a file already uploaded as an attachment (appCode netdisc.file)
		store.handle("minva", "netdisc/add", (s, a) -> {
			Map<String, Object> att = store.find("attachments", "code", a.get("fileCode"));
			if (att == null)
				throw new Store.Fail(1, "文件不存在");
			store.table("netdisc_files").add(reply("id", store.nextId("netdisc_files"), "file_name", a.get("fileName"), "file_code",
					a.get("fileCode"), "file_size", att.get("size"), "folder_id", num(a.get("folderId")), "look_auth",
					num(a.get("lookAuth")), "creator_id", s.userId, "createtime", Store.now()));
			return null;
		});

		for (final String kind : new String[] { "File", "Folder" }) {
			final String table = "File".equals(kind) ? "netdisc_files" : "netdisc_folders";
			store.handle("minva", "netdisc/move" + kind, (s, a) -> {
				mineNetdisc(store, s, table, a).put("folder_id", num(a.get("File".equals(kind) ? "folderId" : "parentId")));
				return null;
			});
			store.handle("minva", "netdisc/rename" + kind, (s, a) -> {
				mineNetdisc(store, s, table, a).put("File".equals(kind) ? "file_name" : "name", name(a.get("name")));
				return null;
			});
			store.handle("minva", "netdisc/delete" + kind, (s, a) -> {
				store.table(table).remove(mineNetdisc(store, s, table, a));
				return null;
			});
		}
	}

	private static Map<String, Object> mineNetdisc(Store store, Store.Session s, String table, Map<String, Object> a) throws Store.Fail {
		Map<String, Object> r = store.find(table, "id", a.get("id"));
		if (r == null)
			throw new Store.Fail(1, "文件不存在");
		if (num(r.get("creator_id")) != s.userId)
			throw new Store.Fail(1, "您没有权限操作");
		return r;
	}

	// ---- listing

	private static Map<String, Object> listing(Store store, Store.Session s, String look, Map<String, Object> a, String keyword) throws Store.Fail {
		versions(store);
		boolean search = keyword != null && !keyword.isEmpty();
		long folderId = num(a.get("folderId"));
		if (folderId != 0 && !search) {
			Map<String, Object> folder = item(store, "folder", folderId);
			if (!visible(store, s, look, folder))
				throw new Store.Fail(1, "您没有权限查看该文件夹");
		}
		List<Map<String, Object>> folders = new ArrayList<>(), files = new ArrayList<>();
		for (Map<String, Object> f : store.table("netdisk_folders"))
			if (same(f.get("look"), look) && (search ? str(f.get("name")).contains(keyword) : num(f.get("parent_id")) == folderId)
					&& visible(store, s, look, f) && ("public".equals(look) || num(f.get("create_uid")) == s.userId))
				folders.add(folderView(store, s, f));
		if (search || !Boolean.FALSE.equals(a.get("listFile")))
			for (Map<String, Object> f : store.table("netdisk_files"))
				if (same(f.get("look"), look) && (search ? str(f.get("name")).contains(keyword) : num(f.get("folder_id")) == folderId)
						&& visible(store, s, look, f) && ("public".equals(look) || num(f.get("create_uid")) == s.userId))
					files.add(fileView(store, s, f));
		String field = str(a.get("orderField"));
		String type = str(a.get("orderType"));
		if ("size".equals(field)) {
			sort(files, "last_size", type);
		} else if ("type".equals(field)) {
			sort(files, "type", type);
		} else if ("createtime".equals(field)) {
			sort(folders, "create_time", type);
			sort(files, "create_time", type);
		} else if ("lastupdate".equals(field)) {
			sort(folders, "create_time", type);
			sort(files, "last_update_time", type);
		} else {
			sort(folders, "name", type);
			sort(files, "name", type);
		}
		return reply("folders", folders, "files", files);
	}

	private static Map<String, Object> folderView(Store store, Store.Session s, Map<String, Object> f) {
		Map<String, Object> v = reply("id", f.get("id"), "name", f.get("name"), "parent_id", f.get("parent_id"), "create_uid",
				f.get("create_uid"), "creater_name", userName(store, f.get("create_uid")), "create_time", f.get("createtime"),
				"pwd_people", f.get("pwd_people"), "pwd_time", f.get("pwd_time"));
		v.put("auth", auth(store, s.userId, str(f.get("look")), f, "folder"));
		return v;
	}

	private static Map<String, Object> fileView(Store store, Store.Session s, Map<String, Object> f) {
		String name = str(f.get("name"));
		Map<String, Object> v = reply("id", f.get("id"), "name", name, "folder_id", f.get("folder_id"), "type",
				name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "create_uid", f.get("create_uid"),
				"creater_name", userName(store, f.get("create_uid")), "create_time", f.get("createtime"), "last_update_uid",
				f.get("update_uid"), "last_updater_name", userName(store, f.get("update_uid")), "last_update_time", f.get("updatetime"),
				"last_size", num(f.get("size")), "last_version", str(num(f.get("version"))), "last_code", f.get("code"), "lock_status",
				num(f.get("lock_status")), "lock_people", f.get("lock_people"), "lock_time", f.get("lock_time"), "pwd_people",
				f.get("pwd_people"), "pwd_time", f.get("pwd_time"));
		v.put("auth", auth(store, s.userId, str(f.get("look")), f, "file"));
		return v;
	}

	// ---- rights

	/**
	 * The caller's right on an item: "full" for its creator, else the best grant that applies: on a
	 * personal item its shares, on a public item the permissions of the nearest of it and its folders
	 * that has any ("read" when none has). Null for no right.
	 */
	private static String auth(Store store, long userId, String look, Map<String, Object> it, String kind) {
		if (num(it.get("create_uid")) == userId)
			return "full";
		for (Map<String, Object> at = it; at != null; kind = "folder") {
			List<Map<String, Object>> grants = store.findAll("netdisk_auths", kind + "_id", at.get("id"));
			grants.removeIf(g -> !look.equals(g.get("look")));
			if (!grants.isEmpty() || "personal".equals(look)) {
				String right = null;
				for (Map<String, Object> g : grants)
					if (holds(store, userId, g))
						right = better(right, best(g));
				return right;
			}
			Object parent = "file".equals(kind) ? at.get("folder_id") : at.get("parent_id");
			at = num(parent) == 0 ? null : store.find("netdisk_folders", "id", parent);
		}
		return "public".equals(look) ? "read" : null;
	}

	private static boolean visible(Store store, Store.Session s, String look, Map<String, Object> it) {
		return auth(store, s.userId, look, it, it.containsKey("parent_id") ? "folder" : "file") != null;
	}

	/** Fails unless the caller has at least the right on the item. */
	private static void need(Store store, Store.Session s, Map<String, Object> it, String right) throws Store.Fail {
		String has = auth(store, s.userId, str(it.get("look")), it, it.containsKey("parent_id") ? "folder" : "file");
		if (has == null || rank(has) > rank(right))
			throw new Store.Fail(1, "您没有权限进行该操作");
	}

	private static String best(Map<String, Object> g) {
		for (String r : RIGHTS)
			if (num(g.get(r)) == 1)
				return r;
		return "list";
	}

	private static String better(String a, String b) {
		return a == null || rank(b) < rank(a) ? b : a;
	}

	private static int rank(String right) {
		for (int i = 0; i < RIGHTS.length; i++)
			if (RIGHTS[i].equals(right))
				return i;
		return RIGHTS.length;
	}

	/** True when a grant names the user, a department, role or chat group of the user, and has not ended. */
	private static boolean holds(Store store, long userId, Map<String, Object> g) {
		String end = str(g.get("end_time"));
		if (end != null && !end.isEmpty() && end.compareTo(Store.now().substring(0, Math.min(end.length(), 19))) < 0)
			return false;
		String type = str(g.get("owner_type"));
		if ("user".equals(type))
			return num(g.get("owner_id")) == userId;
		Map<String, Object> group = store.find("dep".equals(type) ? "deps" : "role".equals(type) ? "roles" : "groups", "id", g.get("owner_id"));
		if (group != null)
			for (Object u : list(group.get("users")))
				if (num(u) == userId)
					return true;
		return false;
	}

	// ---- changes

	private static Map<String, Object> rename(Store store, Store.Session s, String kind, Map<String, Object> a) throws Store.Fail {
		Map<String, Object> it = item(store, kind, a.get("id"));
		need(store, s, it, "modify");
		if ("file".equals(kind) && num(it.get("lock_status")) == 1 && num(it.get("lock_people")) != s.userId)
			throw new Store.Fail(1, "该文件已被" + userName(store, it.get("lock_people")) + "锁定");
		String old = str(it.get("name"));
		it.put("name", name(a.get("name")));
		if ("file".equals(kind))
			log(store, s, it, "rename", "重命名：" + old + " → " + it.get("name"));
		return null;
	}

	private static void delete(Store store, String kind, Map<String, Object> it) {
		if ("folder".equals(kind)) {
			for (Map<String, Object> f : store.findAll("netdisk_folders", "parent_id", it.get("id")))
				delete(store, "folder", f);
			for (Map<String, Object> f : store.findAll("netdisk_files", "folder_id", it.get("id")))
				if (same(f.get("look"), it.get("look")))
					delete(store, "file", f);
		}
		store.table("netdisk_" + kind + "s").remove(it);
		store.table("netdisk_auths").removeIf(g -> same(g.get(kind + "_id"), it.get("id")));
		if ("file".equals(kind))
			store.table("netdisk_versions").removeIf(v -> same(v.get("file_id"), it.get("id")));
	}

	private static Map<String, Object> password(Store store, Store.Session s, Map<String, Object> a, boolean update) throws Store.Fail {
		Map<String, Object> it = target(store, a);
		need(store, s, it, "full");
		if (update && !Store.md5(String.valueOf(a.get("oldPassword"))).equals(it.get("pwd")))
			throw new Store.Fail(1, "原密码错误");
		String password = str(a.get("password"));
		if (password == null || password.isEmpty())
			throw new Store.Fail(1, "密码不能为空");
		it.put("pwd", Store.md5(password));
		it.put("pwd_people", s.userId);
		it.put("pwd_time", Store.now());
		return null;
	}

	private static Map<String, Object> saveHere(Store store, Store.Session s, String look, Map<String, Object> att, Map<String, Object> a) throws Store.Fail {
		if (att == null || !store.file(str(att.get("code"))).isFile())
			throw new Store.Fail(1, "文件不存在");
		long folderId = num(a.get("folderId"));
		if (folderId != 0)
			need(store, s, item(store, "folder", folderId), "write");
		store.table("netdisk_files").add(reply("id", store.nextId("netdisk_files"), "look", look, "folder_id", folderId, "name",
				att.get("name"), "size", num(att.get("size")), "code", att.get("code"), "version", 1L, "create_uid", s.userId,
				"createtime", Store.now(), "update_uid", s.userId, "updatetime", Store.now()));
		return null;
	}

	/** owners [{ownerId, ownerType}] get the rights sent (read, down, list, write, modify, full) until endTime. */
	private static Map<String, Object> setAuth(Store store, Store.Session s, String look, String kind, Map<String, Object> a) throws Store.Fail {
		Map<String, Object> it = item(store, kind, a.get(kind + "Id"));
		need(store, s, it, "full");
		for (Object o : list(a.get("owners"))) {
			Map<String, Object> owner = map(o);
			String type = str(owner.get("ownerType"));
			Map<String, Object> g = null;
			for (Map<String, Object> r : store.findAll("netdisk_auths", kind + "_id", it.get("id")))
				if (same(r.get("look"), look) && same(r.get("owner_type"), type) && same(r.get("owner_id"), owner.get("ownerId")))
					g = r;
			if (g == null) {
				g = reply("id", store.nextId("netdisk_auths"), "look", look, kind + "_id", it.get("id"), "owner_type", type, "owner_id",
						num(owner.get("ownerId")), "owner_name", ownerName(store, type, owner.get("ownerId")));
				store.table("netdisk_auths").add(g);
			}
			g.put("create_uid", s.userId);
			g.put("create_time", Store.now());
			for (String r : RIGHTS)
				g.put(r, num(a.get(r)));
			g.put("end_time", str(a.get("endTime")) == null || str(a.get("endTime")).isEmpty() ? null : a.get("endTime"));
		}
		if ("file".equals(kind))
			log(store, s, it, "share", "设置共享");
		return null;
	}

	private static Map<String, Object> deleteAuth(Store store, Store.Session s, String kind, Map<String, Object> a) throws Store.Fail {
		Map<String, Object> it = item(store, kind, a.get(kind + "Id"));
		need(store, s, it, "full");
		final List<Object> ids = list(str(a.get("authId")));
		store.table("netdisk_auths").removeIf(g -> same(g.get(kind + "_id"), it.get("id")) && ids.stream().anyMatch(id -> same(id, g.get("id"))));
		return null;
	}

	private static List<Map<String, Object>> shares(Store store, String kind, Object id) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> g : store.findAll("netdisk_auths", kind + "_id", id)) {
			Map<String, Object> v = new LinkedHashMap<>(g);
			v.put("create_name", userName(store, g.get("create_uid")));
			rows.add(v);
		}
		return rows;
	}

	// ---- helpers

	/** Adds a version row for each file version not yet kept (the TCP stand-in writes new versions). */
	private static void versions(Store store) {
		for (Map<String, Object> f : store.table("netdisk_files")) {
			boolean kept = false;
			for (Map<String, Object> v : store.findAll("netdisk_versions", "file_id", f.get("id")))
				kept |= same(v.get("version"), f.get("version"));
			if (!kept)
				store.table("netdisk_versions").add(reply("id", store.nextId("netdisk_versions"), "file_id", f.get("id"), "version",
						num(f.get("version")), "name", f.get("name"), "size", num(f.get("size")), "code", f.get("code"), "create_uid",
						f.get("update_uid") == null ? f.get("create_uid") : f.get("update_uid"), "create_time",
						f.get("updatetime") == null ? f.get("createtime") : f.get("updatetime")));
		}
	}

	private static Map<String, Object> item(Store store, String kind, Object id) throws Store.Fail {
		versions(store);
		Map<String, Object> it = store.find("folder".equals(kind) ? "netdisk_folders" : "netdisk_files", "id", id);
		if (it == null)
			throw new Store.Fail(1, "folder".equals(kind) ? "文件夹不存在" : "文件不存在");
		return it;
	}

	/** The folder of folderId or else the file of fileId. */
	private static Map<String, Object> target(Store store, Map<String, Object> a) throws Store.Fail {
		return a.get("folderId") != null ? item(store, "folder", a.get("folderId")) : item(store, "file", a.get("fileId"));
	}

	private static void log(Store store, Store.Session s, Map<String, Object> f, String type, String content) {
		store.table("netdisk_logs").add(reply("id", store.nextId("netdisk_logs"), "file_id", f.get("id"), "access_type", type,
				"operate_uid", s.userId, "operater_name", userName(store, s.userId), "operate_time", Store.now(), "operate_content", content));
	}

	private static String name(Object o) throws Store.Fail {
		String name = o == null ? "" : o.toString().trim();
		if (name.isEmpty() || name.contains("/") || name.contains("\\"))
			throw new Store.Fail(1, "名称无效");
		return name;
	}

	private static String userName(Store store, Object id) {
		Map<String, Object> u = store.find("users", "id", id);
		return u == null ? null : str(u.get("name"));
	}

	private static String ownerName(Store store, String type, Object id) {
		Map<String, Object> r = store.find("user".equals(type) ? "users" : "dep".equals(type) ? "deps" : "role".equals(type) ? "roles" : "groups",
				"id", id);
		return r == null ? null : str(r.get("name"));
	}

	private static void sort(List<? extends Map<String, Object>> rows, final String key, String type) {
		Comparator<Map<String, Object>> c = (x, y) -> {
			Object a = x.get(key), b = y.get(key);
			if (a instanceof Number || b instanceof Number)
				return Long.compare(num(a), num(b));
			return String.valueOf(a).compareTo(String.valueOf(b));
		};
		Collections.sort(rows, "desc".equals(type) ? c.reversed() : c);
	}

	/** {pageCount, rows, rowsCount} of page toPage (from 1) of pageSize rows (20 when not sent). */
	private static Map<String, Object> page(List<Map<String, Object>> rows, Map<String, Object> a) {
		int size = a.get("pageSize") == null ? 20 : (int) Math.max(1, num(a.get("pageSize")));
		int page = (int) Math.max(1, num(a.get("toPage")));
		int from = Math.min(rows.size(), (page - 1) * size);
		return reply("pageCount", (rows.size() + size - 1) / size, "rows", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))),
				"rowsCount", rows.size());
	}

	private static String readable(long size) {
		if (size < 1024)
			return size + "B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double v = size;
		int u = -1;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return new java.text.DecimalFormat("#.##").format(v) + units[u];
	}
}
