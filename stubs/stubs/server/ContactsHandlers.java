/*
 * Stand-in for the part of the app's own back end (not in this repository) that answers the
 * contacts' TaskMsgService pairs: sys user/find, user/getOnlineStatus, user/getEmail,
 * user/applyAddFriend, user/agreeAddFriend, user/getFriendApplyList, role/get, role/find,
 * role/applyJoin, role/getRoleApplyList, role/agreeJoin, group/addUser, group/deleteUser,
 * group/update, group/delete, group/quit, group/favorite, group/cancelFavorite, group/getUserList,
 * and the external contacts (contacts getListGroup, addGroup, updateGroup, deleteGroup, getList,
 * add, update, delete). It also gives sys getOrgInfo the caller's part: the roles the caller is in
 * and the caller's friends, on top of what the handler registered before it answers.
 * The seed's "contacts" object adds org settings, each user's viewing rights, further users with
 * their departments, and the first rows of friends, requests and external contacts. Requests and
 * approvals are pushed as appMsg (sys, user/applyAddFriend|user/agreeAddFriend|role/applyJoin|
 * role/agreeJoin). Each answer comes from the Store's data and from what earlier calls stored there.
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.same;
import static stubs.server.Store.str;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsHandlers {

	@SuppressWarnings("unchecked")
	public static void register(final Store store) throws Exception {
		Map<String, Object> seed = map(store.values.get("contacts"));
		store.org().putAll(map(seed.get("org")));
		for (Object o : list(seed.get("users"))) {
			Map<String, Object> u = map(o);
			store.table("users").add(u);
			Map<String, Object> dep = store.find("deps", "id", u.remove("dep"));
			if (dep != null) {
				List<Object> members = new ArrayList<>(list(dep.get("users")));
				members.add(u.get("id"));
				dep.put("users", members);
			}
		}
		for (Object o : list(seed.get("rights"))) {
			Map<String, Object> r = new java.util.LinkedHashMap<>(map(o));
			Map<String, Object> u = store.find("users", "id", r.remove("id"));
			if (u != null)
				u.putAll(r);
		}
		for (String t : new String[] { "friends", "friendApplies", "roleApplies", "outGroups", "outContacts", "favorites" })
			for (Object row : list(seed.get(t)))
				store.table(t).add(map(row));

		// the org as the handler before this one gives it, less the roles the caller is not in,
		// with the caller's friends as users rows [id,code,name,head_id,sex,left,right,bottom]
		Field f = Store.class.getDeclaredField("handlers");
		f.setAccessible(true);
		final Store.Handler org = ((Map<String, Store.Handler>) f.get(store)).get("sys/getOrgInfo");
		store.handle("sys", "getOrgInfo", (s, a) -> {
			Map<String, Object> ret = org.handle(s, a);
			List<Object> roles = new ArrayList<>();
			for (Object r : list(ret.get("roles")))
				if (has(list(r).get(3), s.userId))
					roles.add(r);
			ret.put("roles", roles);
			List<Object> friends = new ArrayList<>();
			for (Map<String, Object> fr : store.findAll("friends", "user_id", s.userId)) {
				Map<String, Object> u = store.find("users", "id", fr.get("friend_id"));
				if (u != null)
					friends.add(Arrays.asList(u.get("id"), u.get("code"), u.get("name"), num(u.get("head_id")), num(u.get("sex")),
							"", u.get("mobile") == null ? "" : u.get("mobile"), ""));
			}
			ret.put("friends", friends);
			return ret;
		});

		// users whose name, login name or mobile holds the keyword, the caller left out
		store.handle("sys", "user/find", (s, a) -> {
			String k = str(a.get("keyword")) == null ? "" : str(a.get("keyword")).trim();
			List<Object> users = new ArrayList<>();
			for (Map<String, Object> u : store.table("users"))
				if (num(u.get("id")) != s.userId && !k.isEmpty() && (contains(u.get("name"), k) || contains(u.get("code"), k)
						|| contains(u.get("mobile"), k)))
					users.add(reply("id", u.get("id"), "name", u.get("name"), "sex", num(u.get("sex")), "head_id",
							num(u.get("head_id")), "head_code", head(store, u)));
			return reply("users", users);
		});

		// "1" for each user with an IM connection, "0" for the others, in the order asked
		store.handle("sys", "user/getOnlineStatus", (s, a) -> {
			List<Object> status = new ArrayList<>();
			for (Object id : list(a.get("usersId"))) {
				boolean online = false;
				for (Store.Session x : store.sessions.values())
					if (same(x.userId, id) && !x.other && x.conn != null)
						online = true;
				status.add(online ? "1" : "0");
			}
			return reply("status", status);
		});

		store.handle("sys", "user/getEmail", (s, a) -> {
			List<Object> data = new ArrayList<>();
			for (Object id : list(a.get("ids"))) {
				Map<String, Object> u = store.find("users", "id", id);
				if (u != null)
					data.add(reply("id", u.get("id"), "name", u.get("name"), "email", u.get("email")));
			}
			return reply("data", data);
		});

		store.handle("sys", "user/applyAddFriend", (s, a) -> {
			Map<String, Object> to = store.find("users", "id", a.get("userId"));
			if (to == null)
				throw new Store.Fail(1, "用户不存在");
			if (num(to.get("id")) == s.userId)
				throw new Store.Fail(1, "不能添加自己为好友");
			if (friend(store, s.userId, to.get("id")) != null)
				throw new Store.Fail(1, "对方已是您的好友");
			Map<String, Object> apply = pending(store.table("friendApplies"), "sender_id", s.userId, "receiver_id", to.get("id"));
			if (apply == null)
				store.table("friendApplies").add(apply = reply("id", store.nextId("friendApplies"), "sender_id", s.userId,
						"receiver_id", num(to.get("id")), "status", 0));
			apply.put("content", a.get("content"));
			apply.put("send_time", Store.now());
			String name = str(store.find("users", "id", s.userId).get("name"));
			push(store, s.userId, (int) num(to.get("id")), "user/applyAddFriend", s.userId, name + "申请加您为好友", str(a.get("content")));
			return null;
		});

		// the caller takes userId's request: each is the other's friend from now on
		store.handle("sys", "user/agreeAddFriend", (s, a) -> {
			Map<String, Object> apply = pending(store.table("friendApplies"), "sender_id", a.get("userId"), "receiver_id", s.userId);
			if (apply == null)
				throw new Store.Fail(1, "没有该用户的好友申请");
			apply.put("status", 1);
			int other = (int) num(a.get("userId"));
			if (friend(store, s.userId, other) == null)
				store.table("friends").add(reply("user_id", s.userId, "friend_id", other, "comment", a.get("comment")));
			if (friend(store, other, s.userId) == null)
				store.table("friends").add(reply("user_id", other, "friend_id", s.userId));
			String name = str(store.find("users", "id", s.userId).get("name"));
			push(store, s.userId, other, "user/agreeAddFriend", s.userId, name + "已同意加您为好友", "");
			return null;
		});

		// the requests waiting for the caller, newest first
		store.handle("sys", "user/getFriendApplyList", (s, a) -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> ap : store.findAll("friendApplies", "receiver_id", s.userId)) {
				Map<String, Object> u = store.find("users", "id", ap.get("sender_id"));
				if (num(ap.get("status")) == 0 && u != null)
					rows.add(0, reply("sender_id", u.get("id"), "sender_name", u.get("name"), "sender_sex", num(u.get("sex")),
							"head_id", num(u.get("head_id")), "head_code", head(store, u), "content", ap.get("content"),
							"send_time", ap.get("send_time")));
			}
			return reply("rows", rows);
		});

		store.handle("sys", "role/get", (s, a) -> reply("role", role(store.find("roles", "id", a.get("id")))));

		// roles whose name holds the given name (all of them for an empty name)
		store.handle("sys", "role/find", (s, a) -> {
			String name = str(a.get("name")) == null ? "" : str(a.get("name")).trim();
			List<Object> roles = new ArrayList<>();
			for (Map<String, Object> r : store.table("roles"))
				if (contains(r.get("name"), name))
					roles.add(role(r));
			return reply("roles", roles);
		});

		// a request to join a role; its members are told and may approve it
		store.handle("sys", "role/applyJoin", (s, a) -> {
			Map<String, Object> r = store.find("roles", "id", a.get("roleId"));
			if (r == null)
				throw new Store.Fail(1, "群组不存在");
			if (has(r.get("users"), s.userId))
				throw new Store.Fail(1, "您已在该群组中");
			if (num(r.get("allow_apply_join")) != 1)
				throw new Store.Fail(1, "该群组不允许申请加入");
			Map<String, Object> apply = pending(store.table("roleApplies"), "user_id", s.userId, "role_id", r.get("id"));
			if (apply == null)
				store.table("roleApplies").add(apply = reply("id", store.nextId("roleApplies"), "user_id", s.userId,
						"role_id", num(r.get("id")), "status", 0));
			apply.put("send_time", Store.now());
			apply.put("content", a.get("content"));
			String name = str(store.find("users", "id", s.userId).get("name"));
			for (Object m : list(r.get("users")))
				push(store, s.userId, (int) num(m), "role/applyJoin", num(r.get("id")), name + "申请加入" + r.get("name"),
						r.get("id") + "," + r.get("name"));
			return null;
		});

		// the requests to join the roles the caller is in, content "roleId,roleName"
		store.handle("sys", "role/getRoleApplyList", (s, a) -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> ap : store.table("roleApplies")) {
				Map<String, Object> r = store.find("roles", "id", ap.get("role_id"));
				Map<String, Object> u = store.find("users", "id", ap.get("user_id"));
				if (num(ap.get("status")) == 0 && r != null && u != null && has(r.get("users"), s.userId))
					rows.add(0, reply("sender_id", u.get("id"), "sender_name", u.get("name"), "sender_sex", num(u.get("sex")),
							"head_id", num(u.get("head_id")), "head_code", head(store, u), "content", r.get("id") + "," + r.get("name"),
							"send_time", ap.get("send_time")));
			}
			return reply("rows", rows);
		});

		store.handle("sys", "role/agreeJoin", (s, a) -> {
			Map<String, Object> r = store.find("roles", "id", a.get("roleId"));
			if (r == null || !has(r.get("users"), s.userId))
				throw new Store.Fail(1, "您不是该群组的成员");
			Map<String, Object> apply = pending(store.table("roleApplies"), "user_id", a.get("userId"), "role_id", r.get("id"));
			if (apply == null)
				throw new Store.Fail(1, "没有该用户的入群申请");
			apply.put("status", 1);
			List<Object> members = new ArrayList<>(list(r.get("users")));
			members.add(num(a.get("userId")));
			r.put("users", members);
			store.orgChanged();
			String name = str(store.find("users", "id", s.userId).get("name"));
			push(store, s.userId, (int) num(a.get("userId")), "role/agreeJoin", num(r.get("id")),
					name + "已同意您加入" + r.get("name"), r.get("id") + "," + r.get("name"));
			return null;
		});

		// chat groups made by group/add: members are ids as a comma separated text or a list
		store.handle("sys", "group/addUser", (s, a) -> {
			Map<String, Object> g = member(store, a.get("groupId"), s.userId);
			Set<Long> ids = ids(g.get("users"));
			for (Object u : list(a.get("userIdList")))
				if (store.find("users", "id", u) != null)
					ids.add(num(u));
			g.put("users", new ArrayList<>(ids));
			return reply("groupName", g.get("name"));
		});

		store.handle("sys", "group/deleteUser", (s, a) -> {
			Map<String, Object> g = owned(store, a.get("groupId"), s.userId);
			Set<Long> ids = ids(g.get("users"));
			for (Object u : list(a.get("userIdList")))
				if (num(u) != s.userId)
					ids.remove(num(u));
			g.put("users", new ArrayList<>(ids));
			return reply("groupName", g.get("name"));
		});

		store.handle("sys", "group/update", (s, a) -> {
			Map<String, Object> g = member(store, a.get("id"), s.userId);
			String name = str(a.get("name"));
			if (name == null || name.trim().isEmpty())
				throw new Store.Fail(1, "请输入群名称");
			g.put("name", name);
			return null;
		});

		store.handle("sys", "group/delete", (s, a) -> {
			store.table("groups").remove(owned(store, a.get("groupId"), s.userId));
			return null;
		});

		// a member leaves; a group left with fewer than three members is dissolved
		store.handle("sys", "group/quit", (s, a) -> {
			Map<String, Object> g = member(store, a.get("groupId"), s.userId);
			Set<Long> ids = ids(g.get("users"));
			ids.remove((long) s.userId);
			g.put("users", new ArrayList<>(ids));
			if (ids.size() < 3)
				store.table("groups").remove(g);
			return null;
		});

		store.handle("sys", "group/favorite", (s, a) -> {
			Map<String, Object> g = member(store, a.get("groupId"), s.userId);
			if (favorite(store, g.get("id"), s.userId) == null)
				store.table("favorites").add(reply("user_id", s.userId, "group_id", num(g.get("id"))));
			return reply("groupName", g.get("name"));
		});

		store.handle("sys", "group/cancelFavorite", (s, a) -> {
			store.table("favorites").remove(favorite(store, a.get("groupId"), s.userId));
			Map<String, Object> g = store.find("groups", "id", a.get("groupId"));
			return reply("groupName", g == null ? null : g.get("name"));
		});

		store.handle("sys", "group/getUserList", (s, a) -> {
			Map<String, Object> g = member(store, a.get("groupId"), s.userId);
			List<Object> users = new ArrayList<>();
			for (Object id : list(g.get("users"))) {
				Map<String, Object> u = store.find("users", "id", id);
				if (u != null)
					users.add(reply("id", u.get("id"), "code", u.get("code"), "name", u.get("name"), "sex", num(u.get("sex")),
							"head_id", num(u.get("head_id"))));
			}
			return reply("users", users);
		});

		// the caller's external contacts: groups {id,name} and people in them (group 0: my friends)
		store.handle("contacts", "getListGroup", (s, a) -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> g : store.findAll("outGroups", "user_id", s.userId))
				rows.add(reply("id", g.get("id"), "name", g.get("name")));
			return reply("rows", rows);
		});

		store.handle("contacts", "addGroup", (s, a) -> {
			int id = store.nextId("outGroups");
			store.table("outGroups").add(reply("id", id, "user_id", s.userId, "name", name(a)));
			return reply("id", id);
		});

		store.handle("contacts", "updateGroup", (s, a) -> {
			own(store, "outGroups", a.get("id"), s.userId).put("name", name(a));
			return null;
		});

		store.handle("contacts", "deleteGroup", (s, a) -> {
			Map<String, Object> g = own(store, "outGroups", a.get("id"), s.userId);
			for (Map<String, Object> c : store.findAll("outContacts", "user_id", s.userId))
				if (same(c.get("group_id"), g.get("id")))
					throw new Store.Fail(1, "该组内还有人员,请先删除组内人员后才能删除该分组");
			store.table("outGroups").remove(g);
			return null;
		});

		store.handle("contacts", "getList", (s, a) -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> c : store.findAll("outContacts", "user_id", s.userId))
				if (a.get("group_id") == null || same(c.get("group_id"), a.get("group_id")))
					rows.add(c);
			return reply("rows", rows);
		});

		store.handle("contacts", "add", (s, a) -> {
			Map<String, Object> c = reply("id", store.nextId("outContacts"), "user_id", s.userId);
			store.table("outContacts").add(fill(c, a));
			return reply("id", c.get("id"));
		});

		store.handle("contacts", "update", (s, a) -> {
			fill(own(store, "outContacts", a.get("id"), s.userId), a);
			return reply("id", num(a.get("id")));
		});

		store.handle("contacts", "delete", (s, a) -> {
			store.table("outContacts").remove(own(store, "outContacts", a.get("id"), s.userId));
			return null;
		});
	}

	private static final List<String> CONTACT_FIELDS = Arrays.asList("group_id", "name", "sex", "mobile", "email", "company",
			"address", "tel_work", "tel_home", "tel_short", "tel_other");

	private static Map<String, Object> fill(Map<String, Object> c, Map<String, Object> a) throws Store.Fail {
		name(a);
		for (String k : CONTACT_FIELDS)
			c.put(k, k.equals("group_id") || k.equals("sex") ? num(a.get(k)) : a.get(k) == null ? "" : a.get(k));
		return c;
	}

	private static String name(Map<String, Object> a) throws Store.Fail {
		String name = str(a.get("name"));
		if (name == null || name.trim().isEmpty())
			throw new Store.Fail(1, "名称不能为空");
		return name;
	}

	private static Map<String, Object> own(Store store, String table, Object id, int userId) throws Store.Fail {
		Map<String, Object> row = store.find(table, "id", id);
		if (row == null || num(row.get("user_id")) != userId)
			throw new Store.Fail(1, "记录不存在");
		return row;
	}

	private static Map<String, Object> member(Store store, Object groupId, int userId) throws Store.Fail {
		Map<String, Object> g = store.find("groups", "id", groupId);
		if (g == null)
			throw new Store.Fail(1, "请输入正确的群组编号");
		if (!has(g.get("users"), userId))
			throw new Store.Fail(1, "您不是该群组的成员");
		return g;
	}

	private static Map<String, Object> owned(Store store, Object groupId, int userId) throws Store.Fail {
		Map<String, Object> g = member(store, groupId, userId);
		if (num(g.get("create_uid")) != userId)
			throw new Store.Fail(1, "只有群主可以执行此操作");
		return g;
	}

	private static Map<String, Object> role(Map<String, Object> r) throws Store.Fail {
		if (r == null)
			throw new Store.Fail(1, "群组不存在");
		return reply("id", r.get("id"), "code", r.get("code"), "name", r.get("name"), "type", r.get("type"), "head_id",
				num(r.get("head_id")), "allow_apply_join", num(r.get("allow_apply_join")), "description", r.get("description"),
				"users", list(r.get("users")));
	}

	private static Map<String, Object> pending(List<Map<String, Object>> rows, String k1, Object v1, String k2, Object v2) {
		for (Map<String, Object> r : rows)
			if (num(r.get("status")) == 0 && same(r.get(k1), v1) && same(r.get(k2), v2))
				return r;
		return null;
	}

	private static Map<String, Object> friend(Store store, int userId, Object friendId) {
		for (Map<String, Object> f : store.findAll("friends", "user_id", userId))
			if (same(f.get("friend_id"), friendId))
				return f;
		return null;
	}

	private static Map<String, Object> favorite(Store store, Object groupId, int userId) {
		for (Map<String, Object> f : store.findAll("favorites", "user_id", userId))
			if (same(f.get("group_id"), groupId))
				return f;
		return null;
	}

	private static void push(Store store, int from, int to, String type, long dataId, String message, String content) {
		Map<String, Object> msg = reply("type", "appMsg", "appCode", "sys", "appDataType", type, "appDataId", dataId,
				"receiversId", String.valueOf(to), "message", message, "content", content == null ? "" : content);
		store.setSender(msg, from);
		store.send(msg, Collections.singletonList(to));
	}

	/** The file code of the user's head picture, null when the user has none. */
	private static Object head(Store store, Map<String, Object> u) {
		Map<String, Object> at = store.find("attachments", "id", u.get("head_id"));
		return at == null ? null : at.get("code");
	}

	private static boolean has(Object ids, long id) {
		for (Object o : list(ids))
			if (num(o) == id)
				return true;
		return false;
	}

	private static Set<Long> ids(Object ids) {
		Set<Long> set = new LinkedHashSet<>();
		for (Object o : list(ids))
			set.add(num(o));
		return set;
	}

	private static boolean contains(Object text, String part) {
		return text != null && text.toString().toLowerCase().contains(part.toLowerCase());
	}
}
