/*
 * Stand-in for the part of the app's own back end (not in this repository) that answers the work
 * circle (sys workcircle/*: add, getList, get, praise, discuss, favorite, cancelFavorite, forward,
 * delete, getTagList) and the photo album (minva album/*). Posts, praises, comments, favourites,
 * folders and photos are kept in the Store's tables; a post's pictures and attachments are the
 * attachments uploaded for it (workcircle.image, workcircle.attach). A praise or a comment is
 * pushed to the post's author as an appMsg (sys, workcircle/praise|workcircle/discuss). The tags
 * offered come from the seed's "workcircle" object and the tags of earlier posts.
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.same;
import static stubs.server.Store.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkcircleHandlers {

	public static void register(final Store store) {
		store.handle("sys", "workcircle/add", (s, a) -> {
			Map<String, Object> u = store.find("users", "id", s.userId);
			List<Object> auth = new ArrayList<>();
			for (Object item : list(a.get("authInfo")))
				auth.add(num(map(item).get("id")));
			int id = store.nextId("workcircle");
			store.table("workcircle").add(reply("id", id, "user_id", s.userId, "user_name", u.get("name"),
					"content", str(a.get("content")), "createtime", Store.now(), "location", blank(a.get("location")),
					"tag", blank(a.get("tag")), "article_url", blank(a.get("url")), "look_auth", num(a.get("lookAuth")),
					"auth_users", auth));
			return reply("wcMsgId", id);
		});

		// the posts the caller may see, newest first: all, one user's, or the caller's favourites
		store.handle("sys", "workcircle/getList", (s, a) -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> m : store.table("workcircle")) {
				if (!visible(m, s.userId))
					continue;
				if (a.get("userId") != null && !same(m.get("user_id"), a.get("userId")))
					continue;
				if (num(a.get("favorite")) == 1 && favorite(store, m.get("id"), s.userId) == null)
					continue;
				rows.add(m);
			}
			Collections.sort(rows, Comparator.comparing((Map<String, Object> m) -> num(m.get("id"))).reversed());
			List<Object> page = new ArrayList<>();
			for (Map<String, Object> m : page(rows, a))
				page.add(element(store, m));
			Map<String, Object> u = store.find("users", "id", a.get("userId") == null ? s.userId : a.get("userId"));
			return reply("bgWall", u == null ? null : u.get("bg_wall"), "dataPage", dataPage(rows.size(), a, page));
		});

		store.handle("sys", "workcircle/get", (s, a) -> {
			Map<String, Object> m = post(store, a.get("msgId"), s.userId);
			Map<String, Object> e = element(store, m);
			List<Object> attachs = new ArrayList<>();
			for (Map<String, Object> at : store.findAll("attachments", "app_code", "workcircle.attach"))
				if (same(at.get("app_data_id"), m.get("id")))
					attachs.add(at.get("code"));
			return reply("msg", e, "praiseList", e.get("praises"), "discussList", e.get("discusses"), "images", e.get("images"),
					"attachs", attachs);
		});

		store.handle("sys", "workcircle/praise", (s, a) -> {
			Map<String, Object> m = post(store, a.get("msgId"), s.userId);
			for (Map<String, Object> p : store.findAll("workcircle_praises", "msg_id", m.get("id")))
				if (same(p.get("praiser_id"), s.userId))
					throw new Store.Fail(1, "您已经赞过了");
			String name = str(store.find("users", "id", s.userId).get("name"));
			store.table("workcircle_praises").add(reply("msg_id", m.get("id"), "praiser_id", s.userId, "praiser_name", name,
					"createtime", Store.now()));
			tell(store, m, s.userId, "workcircle/praise", name + "赞了你的动态");
			return null;
		});

		store.handle("sys", "workcircle/discuss", (s, a) -> {
			Map<String, Object> m = post(store, a.get("msgId"), s.userId);
			String content = str(a.get("content"));
			if (content == null || content.trim().isEmpty())
				throw new Store.Fail(1, "请输入评论内容");
			String name = str(store.find("users", "id", s.userId).get("name"));
			Object toUser = num(a.get("toUser")) > 0 ? num(a.get("toUser")) : null;
			store.table("workcircle_discuss").add(reply("msg_id", m.get("id"), "creater_id", s.userId, "creater_name", name,
					"createtime", Store.now(), "content", content, "to_user_id", toUser));
			tell(store, m, s.userId, "workcircle/discuss", name + "评论：" + content);
			return null;
		});

		store.handle("sys", "workcircle/favorite", (s, a) -> {
			Map<String, Object> m = post(store, a.get("msgId"), s.userId);
			if (favorite(store, m.get("id"), s.userId) == null)
				store.table("workcircle_favorites").add(reply("msg_id", m.get("id"), "user_id", s.userId));
			return null;
		});

		store.handle("sys", "workcircle/cancelFavorite", (s, a) -> {
			store.table("workcircle_favorites").remove(favorite(store, a.get("msgId"), s.userId));
			return null;
		});

		// a new post of the caller's that shares the post's link
		store.handle("sys", "workcircle/forward", (s, a) -> {
			Map<String, Object> m = post(store, a.get("msgId"), s.userId);
			int id = store.nextId("workcircle");
			store.table("workcircle").add(reply("id", id, "user_id", s.userId, "user_name", store.find("users", "id", s.userId).get("name"),
					"content", m.get("content"), "createtime", Store.now(), "location", "", "tag", "",
					"article_url", m.get("article_url"), "look_auth", 0, "auth_users", new ArrayList<>()));
			return reply("wcMsgId", id);
		});

		store.handle("sys", "workcircle/delete", (s, a) -> {
			Map<String, Object> m = post(store, a.get("msgId"), s.userId);
			if (!same(m.get("user_id"), s.userId))
				throw new Store.Fail(1, "只能删除自己的动态");
			store.table("workcircle").remove(m);
			return null;
		});

		store.handle("sys", "workcircle/getTagList", (s, a) -> {
			Set<String> names = new LinkedHashSet<>();
			for (Object t : list(map(store.values.get("workcircle")).get("tags")))
				names.add(str(t));
			for (Map<String, Object> m : store.table("workcircle"))
				if (str(m.get("tag")) != null && !str(m.get("tag")).isEmpty())
					names.add(str(m.get("tag")));
			List<Object> tags = new ArrayList<>();
			for (String n : names)
				tags.add(reply("name", n));
			return reply("tags", tags);
		});

		// ---- album: folders and photos of the personal album (lookAuth 0, the caller's own) or the
		// public one (lookAuth 1, everyone's)

		store.handle("minva", "album/getCover", (s, a) -> {
			int own = 0, shared = 0;
			for (Map<String, Object> p : store.table("album_photos")) {
				if (num(p.get("look_auth")) == 0 && same(p.get("creator_id"), s.userId))
					own++;
				else if (num(p.get("look_auth")) == 1)
					shared++;
			}
			Map<String, Object> u = store.find("users", "id", s.userId);
			return reply("private_count", own, "public_count", shared, "userCover", u.get("album_cover"),
					"orgCover", store.org().get("album_cover"));
		});

		store.handle("minva", "album/getList", (s, a) -> {
			List<Map<String, Object>> folders = new ArrayList<>(), photos = new ArrayList<>();
			String keyword = str(a.get("keyword"));
			for (Map<String, Object> f : inAlbum(store, "album_folders", a, s.userId))
				if (same(f.get("parent_id"), num(a.get("folderId"))) && (keyword == null || str(f.get("name")).contains(keyword)))
					folders.add(f);
			for (Map<String, Object> p : inAlbum(store, "album_photos", a, s.userId))
				if (same(p.get("folder_id"), num(a.get("folderId"))) && (keyword == null || str(p.get("file_name")).contains(keyword)))
					photos.add(p);
			sort(folders, "name", a.get("order"));
			sort(photos, "file_name", a.get("order"));
			return reply("folders", folders, "photos", photos);
		});

		store.handle("minva", "album/getListFolder", (s, a) -> {
			List<Map<String, Object>> folders = new ArrayList<>();
			for (Map<String, Object> f : inAlbum(store, "album_folders", a, s.userId))
				if (same(f.get("parent_id"), num(a.get("folderId"))))
					folders.add(f);
			sort(folders, "name", a.get("order"));
			return reply("folders", folders);
		});

		store.handle("minva", "album/addFolder", (s, a) -> {
			String name = str(a.get("name"));
			if (name == null || name.trim().isEmpty())
				throw new Store.Fail(1, "目录名称不能为空");
			long parent = num(a.get("parentId"));
			if (parent != 0)
				own(store, "album_folders", parent, s.userId);
			int id = store.nextId("album_folders");
			store.table("album_folders").add(reply("id", id, "org_id", store.org().get("id"), "parent_id", parent, "name", name,
					"look_auth", num(a.get("lookAuth")), "creator_id", s.userId, "creator_name", userName(store, s.userId),
					"createtime", Store.now(), "cover_code", null));
			return reply("id", id);
		});

		// a photo of a file uploaded before as an attachment (album.photo), which the photo takes over as its own
		store.handle("minva", "album/addPhoto", (s, a) -> {
			Map<String, Object> file = store.find("attachments", "code", Store.safeCode(str(a.get("fileCode"))));
			if (file == null)
				throw new Store.Fail(1, "文件不存在");
			long folder = num(a.get("folderId"));
			if (folder != 0)
				own(store, "album_folders", folder, s.userId);
			int id = store.nextId("album_photos");
			file.put("app_data_id", id);
			store.table("album_photos").add(reply("id", id, "org_id", store.org().get("id"), "file_code", Store.safeCode(str(a.get("fileCode"))),
					"file_name", str(a.get("fileName")), "folder_id", folder == 0 ? null : folder, "look_auth", num(a.get("lookAuth")),
					"creator_id", s.userId, "creator_name", userName(store, s.userId), "createtime", Store.now()));
			return reply("id", id);
		});

		store.handle("minva", "album/renamePhoto", (s, a) -> {
			String name = str(a.get("fileName"));
			if (name == null || name.trim().isEmpty())
				throw new Store.Fail(1, "名称不能为空");
			own(store, "album_photos", a.get("id"), s.userId).put("file_name", name);
			return null;
		});

		store.handle("minva", "album/renameFolder", (s, a) -> {
			String name = str(a.get("name"));
			if (name == null || name.trim().isEmpty())
				throw new Store.Fail(1, "名称不能为空");
			own(store, "album_folders", a.get("id"), s.userId).put("name", name);
			return null;
		});

		store.handle("minva", "album/deletePhoto", (s, a) -> {
			store.table("album_photos").remove(own(store, "album_photos", a.get("id"), s.userId));
			return null;
		});

		// the folder with the folders and photos in it
		store.handle("minva", "album/deleteFolder", (s, a) -> {
			Map<String, Object> f = own(store, "album_folders", a.get("id"), s.userId);
			List<Object> ids = new ArrayList<>(Arrays.asList(num(f.get("id"))));
			for (int i = 0; i < ids.size(); i++)
				for (Map<String, Object> c : store.findAll("album_folders", "parent_id", ids.get(i)))
					ids.add(num(c.get("id")));
			store.table("album_folders").removeIf(r -> ids.contains(num(r.get("id"))));
			store.table("album_photos").removeIf(r -> r.get("folder_id") != null && ids.contains(num(r.get("folder_id"))));
			return null;
		});

		store.handle("minva", "album/movePhoto", (s, a) -> {
			long folder = num(a.get("folderId"));
			if (folder != 0)
				own(store, "album_folders", folder, s.userId);
			own(store, "album_photos", a.get("id"), s.userId).put("folder_id", folder == 0 ? null : folder);
			return null;
		});

		store.handle("minva", "album/moveFolder", (s, a) -> {
			Map<String, Object> f = own(store, "album_folders", a.get("id"), s.userId);
			long parent = num(a.get("parentId"));
			for (Object p = parent; num(p) != 0; p = own(store, "album_folders", p, s.userId).get("parent_id"))
				if (num(p) == num(f.get("id")))
					throw new Store.Fail(1, "不能移动到子目录中");
			f.put("parent_id", parent);
			return null;
		});

		store.handle("minva", "album/setUserCover", (s, a) -> {
			store.find("users", "id", s.userId).put("album_cover", a.get("coverCode"));
			return null;
		});

		store.handle("minva", "album/setFolderCover", (s, a) -> {
			own(store, "album_folders", a.get("id"), s.userId).put("cover_code", a.get("coverCode"));
			return null;
		});
	}

	private static Object blank(Object o) {
		return o == null ? "" : o.toString();
	}

	private static String userName(Store store, int userId) {
		return str(store.find("users", "id", userId).get("name"));
	}

	private static boolean visible(Map<String, Object> m, int userId) {
		if (num(m.get("look_auth")) != 1 || same(m.get("user_id"), userId))
			return true;
		for (Object u : list(m.get("auth_users")))
			if (num(u) == userId)
				return true;
		return false;
	}

	private static Map<String, Object> post(Store store, Object id, int userId) throws Store.Fail {
		Map<String, Object> m = store.find("workcircle", "id", id);
		if (m == null || !visible(m, userId))
			throw new Store.Fail(1, "该动态已被删除");
		return m;
	}

	private static Map<String, Object> favorite(Store store, Object msgId, int userId) {
		for (Map<String, Object> f : store.findAll("workcircle_favorites", "msg_id", msgId))
			if (same(f.get("user_id"), userId))
				return f;
		return null;
	}

	/** The post as the feed shows it: with its picture codes, attachments, praises and comments. */
	private static Map<String, Object> element(Store store, Map<String, Object> m) {
		Map<String, Object> e = reply("id", m.get("id"), "user_id", m.get("user_id"), "user_name", m.get("user_name"),
				"content", m.get("content"), "createtime", m.get("createtime"), "location", m.get("location"), "tag", m.get("tag"),
				"article_url", m.get("article_url"), "article_title", m.get("article_title"), "article_image", m.get("article_image"));
		List<Object> images = new ArrayList<>(), attachs = new ArrayList<>();
		for (Map<String, Object> at : store.table("attachments")) {
			if (!same(at.get("app_data_id"), m.get("id")))
				continue;
			if ("workcircle.image".equals(at.get("app_code")))
				images.add(at.get("code"));
			else if ("workcircle.attach".equals(at.get("app_code")))
				attachs.add(reply("id", at.get("id"), "name", at.get("name"), "code", at.get("code"), "size", at.get("size"),
						"upload_time", at.get("upload_time"), "uploader_id", at.get("uploader_id"), "uploader_name", at.get("uploader_name")));
		}
		List<Object> praises = new ArrayList<>(), discusses = new ArrayList<>();
		for (Map<String, Object> p : store.findAll("workcircle_praises", "msg_id", m.get("id")))
			praises.add(reply("praiser_id", p.get("praiser_id"), "praiser_name", p.get("praiser_name"), "createtime", p.get("createtime")));
		for (Map<String, Object> d : store.findAll("workcircle_discuss", "msg_id", m.get("id")))
			discusses.add(reply("content", d.get("content"), "creater_id", d.get("creater_id"), "creater_name", d.get("creater_name"),
					"createtime", d.get("createtime"), "to_user_id", d.get("to_user_id")));
		e.put("images", images);
		e.put("attachs", attachs);
		e.put("praises", praises);
		e.put("discusses", discusses);
		return e;
	}

	/** Tells the post's author (not the one who acted) with an appMsg of the given type. */
	private static void tell(Store store, Map<String, Object> m, int from, String type, String text) {
		if (same(m.get("user_id"), from))
			return;
		Map<String, Object> msg = reply("type", "appMsg", "appCode", "sys", "appDataType", type, "appDataId", m.get("id"),
				"receiversId", String.valueOf(m.get("user_id")), "message", text, "content", str(m.get("content")));
		store.setSender(msg, from);
		store.send(msg, Arrays.asList((int) num(m.get("user_id"))));
	}

	static List<Map<String, Object>> page(List<Map<String, Object>> rows, Map<String, Object> a) {
		int size = num(a.get("pageSize")) > 0 ? (int) num(a.get("pageSize")) : 20;
		int from = (int) Math.max(0, num(a.get("toPage")) - 1) * size;
		return rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
	}

	static Map<String, Object> dataPage(int count, Map<String, Object> a, List<?> rows) {
		int size = num(a.get("pageSize")) > 0 ? (int) num(a.get("pageSize")) : 20;
		return reply("pageCount", (count + size - 1) / size, "rowsCount", count, "rows", rows);
	}

	private static List<Map<String, Object>> inAlbum(Store store, String table, Map<String, Object> a, int userId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		long look = num(a.get("lookAuth"));
		for (Map<String, Object> r : store.table(table))
			if (num(r.get("look_auth")) == look && (look == 1 || same(r.get("creator_id"), userId)))
				rows.add(r);
		return rows;
	}

	/** A row of the caller's; others' rows are refused. */
	private static Map<String, Object> own(Store store, String table, Object id, int userId) throws Store.Fail {
		Map<String, Object> r = store.find(table, "id", id);
		if (r == null)
			throw new Store.Fail(1, "不存在或已被删除");
		if (!same(r.get("creator_id"), userId))
			throw new Store.Fail(1, "没有权限");
		return r;
	}

	private static void sort(List<Map<String, Object>> rows, String nameKey, Object order) {
		if ("name".equals(order))
			rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get(nameKey))));
		else
			rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("createtime"))).reversed());
	}
}
