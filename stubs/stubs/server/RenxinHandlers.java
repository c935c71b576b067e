/*
 * Stand-in for the part of the app's own back end (not in this repository) that answers the 任信
 * messages (sys taskmsg/*): send (free text or a template form, with the Chinese keys the client
 * sends), getMsgList by box, folder or tag, get, discuss, getDiscussList, confirm, addReceiver,
 * pause, restore, cancel, delete, the folders and tags (dir/*, tag/*) and the template library
 * (getCategorys, getMyTemplates, getTemplate). Messages, receivers, discussions and filings are
 * kept in the Store's tables; each event is pushed to the other people of the message as an
 * appMsg (taskmsg, send|reply|confirm|pause|restore|cancel). The seed's "taskmsg" object holds
 * the template categories, the templates with their fields, and every user's folders and tags.
 *
 * States: a message is 0 open, 1 finished (办结 by its sender), 2 paused, 3 cancelled. A receiver
 * is 1 new, 2 read, 3 replied, 4 done (已办), 5 paused by that receiver.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RenxinHandlers {

	/** Keys of taskmsg/send that are not form data. */
	private static final List<String> NOT_DATA = Arrays.asList("app", "service", "sessionId", "templateId", "attachCount",
			"photoCount", "标签", "文件夹", "remind_type", "remind_range", "remind_time", "remind_workdate", "remind_users");

	public static void register(final Store store) {
		store.handle("sys", "taskmsg/send", (s, a) -> {
			String title = str(a.get("主题"));
			if (title == null || title.trim().isEmpty())
				throw new Store.Fail(1, "请输入主题");
			List<Map<String, Object>> receivers = new ArrayList<>();
			addReceivers(store, receivers, a.get("接收人"), 0);
			if (receivers.isEmpty())
				throw new Store.Fail(1, "请选择接收人");
			addReceivers(store, receivers, a.get("抄送"), 1);
			addReceivers(store, receivers, a.get("密送"), 2);
			Map<String, Object> template = null;
			if (num(a.get("templateId")) > 0) {
				template = store.find("taskmsg_templates", "id", a.get("templateId"));
				if (template == null)
					throw new Store.Fail(1, "模板不存在");
			}
			Map<String, Object> location = map(a.get("位置"));
			Map<String, Object> voice = map(a.get("语音"));
			int id = store.nextId("taskmsgs");
			Map<String, Object> m = reply("id", id, "template_id", template == null ? 0 : template.get("id"), "sender_id", s.userId,
					"sender_name", userName(store, s.userId), "sendtime", Store.now(), "last_update", Store.now(), "status", 0,
					"title", title, "content", str(a.get("内容")), "is_html", a.get("is_html"),
					"require_finish_time", blankNull(a.get("要求完成时间")), "allow_reply", flag(a.get("允许回复")),
					"allow_forward", flag(a.get("允许转发")), "confirm_finish", flag(a.get("要求办结确认")),
					"allow_circulate", flag(a.get("允许传阅")), "allow_assign", flag(a.get("允许交办")),
					"location_longitude", str(location.get("longitude")), "location_latitude", str(location.get("latitude")),
					"location_address", str(location.get("addrStr")), "voice_code", voice.get("code"),
					"voice_seconds", voice.get("seconds"), "photos", infos(a.get("图片")), "attachs", infos(a.get("附件")),
					"receivers", receivers);
			if (template != null) {
				Map<String, Object> data = new LinkedHashMap<>();
				for (Map.Entry<String, Object> e : a.entrySet())
					if (!NOT_DATA.contains(e.getKey()))
						data.put(e.getKey(), e.getValue());
				m.put("data", data);
			}
			store.table("taskmsgs").add(m);
			Map<String, Object> tag = map(a.get("标签"));
			if (tag.get("id") != null)
				setTag(store, id, tag.get("id"), s.userId);
			for (Object d : list(a.get("文件夹")))
				fileIn(store, id, map(d).get("id"), s.userId);
			tell(store, m, s.userId, "send", null, null);
			return reply("taskmsgId", id);
		});

		// the caller's messages in a box, a folder or a tag, newest first
		store.handle("sys", "taskmsg/getMsgList", (s, a) -> {
			String box = str(a.get("msgType"));
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> m : store.table("taskmsgs")) {
				Map<String, Object> me = receiver(m, s.userId);
				boolean sent = same(m.get("sender_id"), s.userId);
				if ((!sent && me == null) || deleted(store, m.get("id"), s.userId))
					continue;
				if (num(a.get("templateId")) > 0 && !same(m.get("template_id"), a.get("templateId")))
					continue;
				if (inBox(store, m, box, a.get("msgTypeId"), sent, me, s.userId))
					rows.add(row(store, m, sent, me, s.userId));
			}
			Collections.sort(rows, Comparator.comparing((Map<String, Object> r) -> str(r.get("last_update"))).thenComparing(
					r -> num(r.get("id"))).reversed());
			return reply("dataPage", WorkcircleHandlers.dataPage(rows.size(), a, WorkcircleHandlers.page(rows, a)),
					"templates", store.table("taskmsg_templates"));
		});

		// the message as its sender or a receiver sees it; a receiver's first look marks it read
		store.handle("sys", "taskmsg/get", (s, a) -> {
			Map<String, Object> m = message(store, a.get("id"), s.userId);
			Map<String, Object> me = receiver(m, s.userId);
			if (me != null && num(me.get("status")) < 2)
				me.put("status", 2);
			Map<String, Object> r = state(store, m, s.userId);
			Map<String, Object> tag = tagOf(store, m.get("id"), s.userId);
			if (tag != null)
				r.put("tag", tag);
			List<Object> dirs = new ArrayList<>();
			for (Map<String, Object> f : store.findAll("taskmsg_filed", "msg_id", m.get("id")))
				if (same(f.get("user_id"), s.userId))
					dirs.add(store.find("taskmsg_dirs", "id", f.get("dir_id")));
			r.put("dirs", dirs);
			r.put("group", null);
			r.put("photos", files(store, m, "photos", "taskmsg.photo"));
			r.put("attachs", files(store, m, "attachs", "taskmsg.file"));
			r.put("discusssCount", store.findAll("taskmsg_discuss", "msg_id", m.get("id")).size());
			if (num(m.get("template_id")) > 0) {
				Map<String, Object> t = store.find("taskmsg_templates", "id", m.get("template_id"));
				r.put("template", t);
				r.put("fields", t.get("fields"));
				// the form's values as the detail screen reads them: under "field_" and the field's id
				Map<String, Object> data = new LinkedHashMap<>();
				for (Object f : list(t.get("fields"))) {
					Object v = map(m.get("data")).get(str(map(f).get("name")));
					if (v != null)
						data.put("field_" + num(map(f).get("id")), v);
				}
				r.put("data", data);
			}
			return r;
		});

		store.handle("sys", "taskmsg/discuss", (s, a) -> {
			Map<String, Object> m = message(store, a.get("id"), s.userId);
			if (num(m.get("allow_reply")) == 0 && !same(m.get("sender_id"), s.userId))
				throw new Store.Fail(1, "该任信不允许回复");
			String type = str(a.get("type"));
			if ("text".equals(type) && (str(a.get("content")) == null || str(a.get("content")).trim().isEmpty()))
				throw new Store.Fail(1, "请输入回复内容");
			Map<String, Object> d = discuss(store, m, s.userId, type, str(a.get("content")));
			d.put("file_code", a.get("file_code"));
			d.put("file_name", a.get("file_name"));
			d.put("file_size", a.get("file_size"));
			d.put("voice_seconds", num(a.get("voice_seconds")));
			d.put("location_longitude", a.get("location_longitude"));
			d.put("location_latitude", a.get("location_latitude"));
			d.put("location_address", a.get("location_address"));
			Map<String, Object> me = receiver(m, s.userId);
			if (me != null && num(me.get("status")) < 3)
				me.put("status", 3);
			tell(store, m, s.userId, "reply", summary(d), null);
			return null;
		});

		store.handle("sys", "taskmsg/getDiscussList", (s, a) -> {
			Map<String, Object> m = message(store, a.get("msgId"), s.userId);
			List<Map<String, Object>> rows = store.findAll("taskmsg_discuss", "msg_id", m.get("id"));
			return reply("dataPage", WorkcircleHandlers.dataPage(rows.size(), a, WorkcircleHandlers.page(rows, a)));
		});

		// the sender finishes the message (办结) at finish_time; a main receiver marks its part done (已办)
		store.handle("sys", "taskmsg/confirm", (s, a) -> {
			Map<String, Object> m = message(store, a.get("id") != null ? a.get("id") : a.get("msgId"), s.userId);
			Map<String, Object> me = receiver(m, s.userId);
			if (same(m.get("sender_id"), s.userId)) {
				if (num(m.get("status")) != 0 && num(m.get("status")) != 2)
					throw new Store.Fail(1, "该任信不能办结");
				String time = str(a.get("finish_time"));
				if (time == null || time.isEmpty())
					throw new Store.Fail(1, "请选择办结时间");
				m.put("status", 1);
				m.put("actual_finish_time", time.length() == 16 ? time + ":00" : time);
				m.put("confirmer_id", s.userId);
				m.put("confirm_time", Store.now());
			} else if (me != null && num(me.get("receiver_type")) == 0 && num(m.get("status")) == 0 && num(me.get("status")) < 4) {
				me.put("status", 4);
			} else {
				throw new Store.Fail(1, "没有权限办结该任信");
			}
			if (str(a.get("content")) != null && !str(a.get("content")).isEmpty())
				discuss(store, m, s.userId, "text", str(a.get("content")));
			touch(m, null);
			tell(store, m, s.userId, "confirm", null, null);
			return state(store, m, s.userId);
		});

		store.handle("sys", "taskmsg/pause", (s, a) -> {
			Map<String, Object> m = message(store, a.get("msgId"), s.userId);
			Map<String, Object> me = receiver(m, s.userId);
			if (num(m.get("status")) != 0)
				throw new Store.Fail(1, "该任信不在办理中");
			if (same(m.get("sender_id"), s.userId))
				m.put("status", 2);
			else if (me != null && num(me.get("receiver_type")) == 0 && num(me.get("status")) < 4)
				me.put("status", 5);
			else
				throw new Store.Fail(1, "没有权限搁置该任信");
			touch(m, null);
			tell(store, m, s.userId, "pause", null, null);
			return state(store, m, s.userId);
		});

		store.handle("sys", "taskmsg/restore", (s, a) -> {
			Map<String, Object> m = message(store, a.get("msgId"), s.userId);
			Map<String, Object> me = receiver(m, s.userId);
			if (same(m.get("sender_id"), s.userId) && num(m.get("status")) == 2)
				m.put("status", 0);
			else if (me != null && num(m.get("status")) == 0 && num(me.get("status")) == 5)
				me.put("status", 2);
			else
				throw new Store.Fail(1, "该任信不能启用");
			touch(m, null);
			tell(store, m, s.userId, "restore", null, null);
			return state(store, m, s.userId);
		});

		store.handle("sys", "taskmsg/cancel", (s, a) -> {
			Map<String, Object> m = message(store, a.get("msgId"), s.userId);
			if (!same(m.get("sender_id"), s.userId))
				throw new Store.Fail(1, "只有发送人可以取消");
			if (num(m.get("status")) != 0 && num(m.get("status")) != 2)
				throw new Store.Fail(1, "该任信不能取消");
			m.put("status", 3);
			touch(m, null);
			tell(store, m, s.userId, "cancel", null, null);
			return state(store, m, s.userId);
		});

		// removes the message from the caller's lists only
		store.handle("sys", "taskmsg/delete", (s, a) -> {
			Map<String, Object> m = message(store, a.get("id") != null ? a.get("id") : a.get("msgId"), s.userId);
			store.table("taskmsg_deleted").add(reply("msg_id", m.get("id"), "user_id", s.userId));
			return null;
		});

		// 传阅 (receiverType 1) or 交办 (0) to more users
		store.handle("sys", "taskmsg/addReceiver", (s, a) -> {
			Map<String, Object> m = message(store, a.get("msgId"), s.userId);
			Map<String, Object> me = receiver(m, s.userId);
			boolean sender = same(m.get("sender_id"), s.userId);
			int type = (int) num(a.get("receiverType"));
			if (!sender && (me == null || num(me.get("receiver_type")) != 0
					|| num(type == 1 ? m.get("allow_circulate") : m.get("allow_assign")) != 1))
				throw new Store.Fail(1, "没有权限");
			List<Map<String, Object>> receivers = list(m.get("receivers")).stream().map(Store::map)
					.collect(java.util.stream.Collectors.toList());
			List<Integer> added = new ArrayList<>();
			for (Object id : list(a.get("receiversId"))) {
				if (receiver(m, (int) num(id)) != null || same(id, m.get("sender_id")) || store.find("users", "id", id) == null)
					continue;
				receivers.add(reply("receiver_id", num(id), "receiver_name", userName(store, (int) num(id)), "receiver_type", type,
						"status", 1));
				added.add((int) num(id));
			}
			m.put("receivers", receivers);
			touch(m, null);
			tell(store, m, s.userId, "send", null, added);
			return state(store, m, s.userId);
		});

		store.handle("sys", "taskmsg/dir/getList", (s, a) -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> d : store.table("taskmsg_dirs")) {
				int unread = 0;
				for (Map<String, Object> f : store.findAll("taskmsg_filed", "dir_id", d.get("id"))) {
					Map<String, Object> m = store.find("taskmsgs", "id", f.get("msg_id"));
					Map<String, Object> me = m == null ? null : receiver(m, s.userId);
					if (same(f.get("user_id"), s.userId) && me != null && num(me.get("status")) < 2)
						unread++;
				}
				rows.add(reply("id", d.get("id"), "parent_id", num(d.get("parent_id")), "name", d.get("name"), "unread_num", unread));
			}
			return reply("list", rows);
		});

		store.handle("sys", "taskmsg/tag/getList", (s, a) -> reply("list", store.table("taskmsg_tags")));

		store.handle("sys", "taskmsg/dir/addMsg", (s, a) -> {
			if (store.find("taskmsg_dirs", "id", a.get("dir_id")) == null)
				throw new Store.Fail(1, "文件夹不存在");
			for (Object id : list(a.get("msg_id")))
				fileIn(store, message(store, id, s.userId).get("id"), a.get("dir_id"), s.userId);
			return null;
		});

		store.handle("sys", "taskmsg/tag/addMsg", (s, a) -> {
			if (store.find("taskmsg_tags", "id", a.get("tag_id")) == null)
				throw new Store.Fail(1, "标签不存在");
			for (Object id : list(a.get("msg_id")))
				setTag(store, message(store, id, s.userId).get("id"), a.get("tag_id"), s.userId);
			return null;
		});

		store.handle("sys", "taskmsg/dir/deleteMsg", (s, a) -> {
			List<Object> dirs = list(a.get("dir_id"));
			for (Object id : list(a.get("msg_id")))
				store.table("taskmsg_filed").removeIf(f -> same(f.get("msg_id"), id) && same(f.get("user_id"), s.userId)
						&& dirs.stream().anyMatch(d -> same(d, f.get("dir_id"))));
			return null;
		});

		store.handle("sys", "taskmsg/tag/deleteMsg", (s, a) -> {
			for (Object id : list(a.get("msg_id")))
				store.table("taskmsg_tagged").removeIf(t -> same(t.get("msg_id"), id) && same(t.get("user_id"), s.userId));
			return null;
		});

		store.handle("sys", "taskmsg/getCategorys", (s, a) -> reply("categorys", store.table("taskmsg_categorys")));

		store.handle("sys", "taskmsg/getMyTemplates", (s, a) -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> t : store.table("taskmsg_templates")) {
				Map<String, Object> r = new LinkedHashMap<>(t);
				r.remove("fields");
				rows.add(r);
			}
			return reply("templates", rows);
		});

		store.handle("sys", "taskmsg/getTemplate", (s, a) -> {
			Map<String, Object> t = store.find("taskmsg_templates", "id", a.get("id"));
			if (t == null)
				throw new Store.Fail(1, "模板不存在");
			return reply("template", t, "fields", t.get("fields"));
		});

		// the seed's categories, templates, folders and tags as tables
		Map<String, Object> seed = map(store.values.get("taskmsg"));
		for (String key : new String[] { "categorys", "templates", "dirs", "tags" })
			for (Object row : list(seed.get(key)))
				store.table("taskmsg_" + key).add(map(row));
	}

	private static String userName(Store store, int userId) {
		Map<String, Object> u = store.find("users", "id", userId);
		return u == null ? null : str(u.get("name"));
	}

	private static Object blankNull(Object o) {
		return o == null || o.toString().isEmpty() ? null : (o.toString().length() == 16 ? o + ":00" : o);
	}

	/** A permission flag as 0 or 1 (the client sends numbers or booleans; missing means allowed). */
	private static int flag(Object o) {
		if (o == null)
			return 1;
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		return num(o) == 0 ? 0 : 1;
	}

	private static List<Object> infos(Object o) {
		List<Object> l = new ArrayList<>();
		for (Object i : list(o))
			l.add(reply("name", map(i).get("name"), "code", map(i).get("code"), "size", num(map(i).get("size"))));
		return l;
	}

	/** Adds the users of a JSON list (or one map) of {id,name} as receivers of the given type. */
	private static void addReceivers(Store store, List<Map<String, Object>> receivers, Object users, int type) {
		List<Object> l = users instanceof Map ? Arrays.asList(users) : list(users);
		for (Object u : l) {
			Object id = map(u).get("id");
			if (store.find("users", "id", id) == null)
				continue;
			boolean known = false;
			for (Map<String, Object> r : receivers)
				known |= same(r.get("receiver_id"), id);
			if (!known)
				receivers.add(reply("receiver_id", num(id), "receiver_name", userName(store, (int) num(id)), "receiver_type", type,
						"status", 1));
		}
	}

	static Map<String, Object> receiver(Map<String, Object> m, int userId) {
		for (Object r : list(m.get("receivers")))
			if (same(map(r).get("receiver_id"), userId))
				return map(r);
		return null;
	}

	private static boolean deleted(Store store, Object msgId, int userId) {
		for (Map<String, Object> d : store.findAll("taskmsg_deleted", "msg_id", msgId))
			if (same(d.get("user_id"), userId))
				return true;
		return false;
	}

	/** A message the caller sent or receives (and did not delete). */
	private static Map<String, Object> message(Store store, Object id, int userId) throws Store.Fail {
		Map<String, Object> m = store.find("taskmsgs", "id", id);
		if (m == null || (!same(m.get("sender_id"), userId) && receiver(m, userId) == null) || deleted(store, id, userId))
			throw new Store.Fail(1, "该任信不存在或已被删除");
		return m;
	}

	private static boolean inBox(Store store, Map<String, Object> m, String box, Object boxId, boolean sent, Map<String, Object> me,
			int userId) {
		long status = num(m.get("status"));
		if (box == null || box.isEmpty() || "接收的".equals(box))
			return box == null || box.isEmpty() || me != null;
		switch (box) {
		case "未读和在办":
			return status == 0 && (sent || num(me.get("status")) < 4);
		case "发送的":
			return sent;
		case "已办结":
			return status == 1;
		case "已搁置":
			return status == 2 || (me != null && num(me.get("status")) == 5);
		case "已取消":
			return status == 3;
		case "文件夹":
			for (Map<String, Object> f : store.findAll("taskmsg_filed", "msg_id", m.get("id")))
				if (same(f.get("user_id"), userId) && same(f.get("dir_id"), boxId))
					return true;
			return false;
		case "标签":
			Map<String, Object> tag = tagOf(store, m.get("id"), userId);
			return tag != null && same(tag.get("id"), boxId);
		default:
			return false;
		}
	}

	/** One line of the inbox: type 0 sent by the caller (other = the receivers), 1 received (other = the sender). */
	private static Map<String, Object> row(Store store, Map<String, Object> m, boolean sent, Map<String, Object> me, int userId) {
		StringBuilder ids = new StringBuilder(), names = new StringBuilder();
		for (Object r : list(m.get("receivers"))) {
			if (num(map(r).get("receiver_type")) == 2)
				continue;
			ids.append(ids.length() > 0 ? "," : "").append(num(map(r).get("receiver_id")));
			names.append(names.length() > 0 ? "、" : "").append(map(r).get("receiver_name"));
		}
		Map<String, Object> tag = tagOf(store, m.get("id"), userId);
		return reply("id", m.get("id"), "org_id", store.org().get("id"), "template_id", m.get("template_id"), "self_id", userId,
				"other_id", sent ? ids.toString() : String.valueOf(m.get("sender_id")),
				"sender_name", m.get("sender_name"), "other_name", sent ? names.toString() : m.get("sender_name"),
				"sendtime", m.get("sendtime"), "title", m.get("title"), "send_status", m.get("status"),
				"receive_status", sent ? 2 : me.get("status"), "type", sent ? 0 : 1, "allow_flow", 0,
				"last_update", m.get("last_update"), "tag_id", tag == null ? null : tag.get("id"), "last_summary", m.get("last_summary"),
				"tag_color", tag == null ? null : tag.get("color"),
				"discuss_count", store.findAll("taskmsg_discuss", "msg_id", m.get("id")).size(),
				"photo_count", list(m.get("photos")).size(), "attch_count", list(m.get("attachs")).size(),
				"voice_seconds", m.get("voice_seconds"), "receivers_count", list(m.get("receivers")).size());
	}

	/** sendInfo, curReceiver and receiversInfo of the message as the caller sees them. */
	private static Map<String, Object> state(Store store, Map<String, Object> m, int userId) {
		boolean sender = same(m.get("sender_id"), userId);
		List<Object> receivers = new ArrayList<>();
		StringBuilder ids = new StringBuilder(), names = new StringBuilder();
		int read = 0, feedback = 0;
		for (Object o : list(m.get("receivers"))) {
			Map<String, Object> r = map(o);
			if (num(r.get("receiver_type")) == 2 && !sender && !same(r.get("receiver_id"), userId))
				continue;
			receivers.add(r);
			if (num(r.get("status")) >= 2)
				read++;
			if (num(r.get("status")) >= 3)
				feedback++;
			if (num(r.get("receiver_type")) == 0) {
				ids.append(ids.length() > 0 ? "," : "").append(num(r.get("receiver_id")));
				names.append(names.length() > 0 ? "、" : "").append(r.get("receiver_name"));
			}
		}
		Map<String, Object> info = new LinkedHashMap<>(m);
		for (String k : new String[] { "receivers", "photos", "attachs", "data", "last_summary", "last_update" })
			info.remove(k);
		info.put("receivers_count", receivers.size());
		info.put("receive_count", receivers.size());
		info.put("read_count", read);
		info.put("feedback_count", feedback);
		info.put("receivers_id", ids.toString());
		info.put("receivers_name", names.toString());
		info.put("photo_count", list(m.get("photos")).size());
		info.put("attach_count", list(m.get("attachs")).size());
		info.put("discuss_count", store.findAll("taskmsg_discuss", "msg_id", m.get("id")).size());
		return reply("sendInfo", info, "curReceiver", receiver(m, userId), "receiversInfo", receivers);
	}

	/** The files sent with the message and those uploaded for it afterwards (appCode, appDataId). */
	private static List<Object> files(Store store, Map<String, Object> m, String key, String appCode) {
		List<Object> l = new ArrayList<>(list(m.get(key)));
		for (Map<String, Object> at : store.findAll("attachments", "app_code", appCode))
			if (same(at.get("app_data_id"), m.get("id")))
				l.add(reply("name", at.get("name"), "code", at.get("code"), "size", at.get("size")));
		return l;
	}

	private static Map<String, Object> discuss(Store store, Map<String, Object> m, int userId, String type, String content) {
		Map<String, Object> d = reply("id", store.nextId("taskmsg_discuss"), "msg_id", m.get("id"), "creater_id", userId,
				"creater_name", userName(store, userId), "createtime", Store.now(), "type", type, "content", content);
		store.table("taskmsg_discuss").add(d);
		touch(m, "[" + userName(store, userId) + "]" + summary(d));
		return d;
	}

	private static String summary(Map<String, Object> d) {
		String type = str(d.get("type"));
		if ("text".equals(type))
			return str(d.get("content"));
		return "photo".equals(type) ? "图片" : "voice".equals(type) ? "语音" : "location".equals(type) ? "位置" : "文件";
	}

	private static void touch(Map<String, Object> m, String summary) {
		m.put("last_update", Store.now());
		if (summary != null)
			m.put("last_summary", summary);
	}

	private static Map<String, Object> tagOf(Store store, Object msgId, int userId) {
		for (Map<String, Object> t : store.findAll("taskmsg_tagged", "msg_id", msgId))
			if (same(t.get("user_id"), userId))
				return store.find("taskmsg_tags", "id", t.get("tag_id"));
		return null;
	}

	private static void setTag(Store store, Object msgId, Object tagId, int userId) {
		store.table("taskmsg_tagged").removeIf(t -> same(t.get("msg_id"), msgId) && same(t.get("user_id"), userId));
		store.table("taskmsg_tagged").add(reply("msg_id", num(msgId), "tag_id", num(tagId), "user_id", userId));
	}

	private static void fileIn(Store store, Object msgId, Object dirId, int userId) {
		for (Map<String, Object> f : store.findAll("taskmsg_filed", "msg_id", msgId))
			if (same(f.get("user_id"), userId) && same(f.get("dir_id"), dirId))
				return;
		store.table("taskmsg_filed").add(reply("msg_id", num(msgId), "dir_id", num(dirId), "user_id", userId));
	}

	/**
	 * Pushes an appMsg (taskmsg, type) to the given users, or to everyone of the message but the
	 * one who acted; blind copies see only the sender's own events.
	 */
	private static void tell(Store store, Map<String, Object> m, int from, String type, String content, List<Integer> to) {
		List<Integer> users = new ArrayList<>();
		if (to != null) {
			users.addAll(to);
		} else {
			if (!same(m.get("sender_id"), from))
				users.add((int) num(m.get("sender_id")));
			for (Object r : list(m.get("receivers")))
				if (!same(map(r).get("receiver_id"), from) && (num(map(r).get("receiver_type")) != 2 || same(m.get("sender_id"), from)))
					users.add((int) num(map(r).get("receiver_id")));
		}
		Map<String, Object> body = reply("title", m.get("title"), "content", content);
		if (num(m.get("template_id")) > 0)
			body.put("templateId", m.get("template_id"));
		Map<String, Object> msg = reply("type", "appMsg", "appCode", "taskmsg", "appDataType", type, "appDataId", m.get("id"),
				"message", m.get("title"), "content", body);
		store.setSender(msg, from);
		msg.put("receiversId", users.toString().replaceAll("[\\[\\] ]", ""));
		if (!users.isEmpty())
			store.send(msg, users);
	}
}
