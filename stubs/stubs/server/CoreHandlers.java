/*
 * Stand-in for the part of the app's own back end (not in this repository) that answers the
 * TaskMsgService (app, service) pairs of logging in, the main screen and the message pull:
 * sys getOrgInfo, getNewMsg, receiveMsg, quit, getClientVersion, user/regist, user/updateSelfPwd,
 * user/setHint, app/getMyAppList, app/getAttachList, group/add, and qiaoma sj_base/getListClass.
 * Each answer comes from the Store's data and from what earlier calls stored there.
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreHandlers {

	public static void register(final Store store) {
		// deps [id,code,name,parent_id,[userIds],[subDepIds]], roles [id,code,name,[userIds],type,
		// head_id,allow_apply_join,description], users [id,code,name,head_id,sex,left,right,bottom]
		store.handle("sys", "getOrgInfo", (s, a) -> {
			List<Object> deps = new ArrayList<>();
			for (Map<String, Object> d : store.table("deps")) {
				List<Object> sub = new ArrayList<>();
				for (Map<String, Object> c : store.table("deps"))
					if (same(c.get("parent_id"), d.get("id")))
						sub.add(c.get("id"));
				deps.add(Arrays.asList(d.get("id"), d.get("code"), d.get("name"), d.get("parent_id"), list(d.get("users")), sub));
			}
			List<Object> roles = new ArrayList<>();
			for (Map<String, Object> r : store.table("roles"))
				roles.add(Arrays.asList(r.get("id"), r.get("code"), r.get("name"), list(r.get("users")), r.get("type"),
						num(r.get("head_id")), num(r.get("allow_apply_join")), r.get("description")));
			List<Object> users = new ArrayList<>();
			for (Map<String, Object> u : store.table("users"))
				users.add(Arrays.asList(u.get("id"), u.get("code"), u.get("name"), num(u.get("head_id")), num(u.get("sex")),
						"", u.get("mobile") == null ? "" : u.get("mobile"), ""));
			return reply("deps", deps, "roles", roles, "users", users);
		});

		store.handle("sys", "getNewMsg", (s, a) ->
				reply("msgs", new ArrayList<>(store.inbox(s.userId)), "lastReadId", 0, "pcOnline", false));

		// acknowledges msgIds (or everything up to msgId when no list is sent)
		store.handle("sys", "receiveMsg", (s, a) -> {
			final Set<Long> ids = new HashSet<>();
			for (Object id : list(a.get("msgIds")))
				ids.add(num(id));
			final long upTo = num(a.get("msgId"));
			store.inbox(s.userId).removeIf(m -> ids.isEmpty() ? num(m.get("id")) <= upTo : ids.contains(num(m.get("id"))));
			return null;
		});

		store.handle("sys", "quit", (s, a) -> {
			store.quit(s.id);
			return null;
		});

		store.handle("sys", "getClientVersion", (s, a) -> map(store.values.get("clientVersion")));

		store.open("sys", "user/regist");
		store.handle("sys", "user/regist", (s, a) -> {
			String mobile = str(a.get("mobile"));
			if (mobile == null || mobile.isEmpty() || str(a.get("password")) == null)
				throw new Store.Fail(1, "请填写手机号和密码");
			String orgCode = str(a.get("orgCode"));
			if (orgCode != null && !orgCode.isEmpty() && !orgCode.equalsIgnoreCase(str(store.org().get("code"))))
				throw new Store.Fail(1, "组织代码不存在");
			if (store.find("users", "mobile", mobile) != null || store.find("users", "code", mobile) != null)
				throw new Store.Fail(1, "该手机号已注册");
			int id = store.nextId("users");
			store.table("users").add(reply("id", id, "code", mobile, "name", a.get("name"), "nickname", a.get("nickname"),
					"sex", num(a.get("sex")), "head_id", 0, "mobile", mobile, "password", Store.md5(str(a.get("password")))));
			Map<String, Object> root = store.find("deps", "parent_id", 0);
			if (root != null) {
				List<Object> members = new ArrayList<>(list(root.get("users")));
				members.add(id);
				root.put("users", members);
			}
			store.orgChanged();
			return null;
		});

		store.handle("sys", "user/updateSelfPwd", (s, a) -> {
			Map<String, Object> u = store.find("users", "id", s.userId);
			if (!Store.md5(String.valueOf(a.get("oldPwd"))).equalsIgnoreCase(str(u.get("password"))))
				throw new Store.Fail(1, "原密码错误");
			u.put("password", Store.md5(String.valueOf(a.get("newPwd"))));
			return null;
		});

		store.handle("sys", "user/setHint", (s, a) -> {
			store.find("users", "id", s.userId).put("hintPCOnline", num(a.get("hintPCOnline")));
			return null;
		});

		store.handle("sys", "app/getMyAppList", (s, a) -> reply("apps", store.table("apps"), "categorys", store.table("categorys")));

		store.handle("sys", "app/getAttachList", (s, a) -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> r : store.findAll("attachments", "app_code", a.get("appCode")))
				if (a.get("appDataId") == null || same(r.get("app_data_id"), a.get("appDataId")))
					rows.add(r);
			return reply("attachList", rows);
		});

		// a chat group of the given users (a comma separated text or a list) and the caller
		store.handle("sys", "group/add", (s, a) -> {
			Set<Long> ids = new LinkedHashSet<>();
			for (Object u : list(a.get("userIdList")))
				if (store.find("users", "id", u) != null)
					ids.add(num(u));
			ids.add((long) s.userId);
			String name = str(a.get("name"));
			if (name == null || name.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (long u : ids)
					if (sb.length() < 20)
						sb.append(sb.length() > 0 ? "、" : "").append(store.find("users", "id", u).get("name"));
				name = sb.toString();
			}
			int id = store.nextId("groups");
			String type = str(a.get("type")) == null ? "temp" : str(a.get("type"));
			store.table("groups").add(reply("id", id, "type", type, "name", name, "users", new ArrayList<>(ids), "create_uid", s.userId));
			return reply("groupId", id, "groupName", name);
		});

		// the teacher's id and type and the classes the teacher is in
		store.handle("qiaoma", "sj_base/getListClass", (s, a) -> {
			Map<String, Object> u = store.find("users", "id", s.userId);
			List<Object> classes = new ArrayList<>();
			for (Map<String, Object> c : store.table("classes"))
				for (Object t : list(c.get("teachers")))
					if (num(t) == s.userId)
						classes.add(reply("class_code", c.get("class_code"), "school_name", c.get("school_name")));
			Object type = u.get("teacher_type");
			return reply("data", reply("teacher_id", s.userId, "teacher_type", type == null ? null : type.toString()), "classList", classes);
		});
	}
}
