/*
 * Stand-in for the part of the app's own back end (not in this repository) that answers the
 * TaskMsgService (app, service) pairs of chat and calls: sys sendChatMsg (stored for the receiver
 * or the group's members and told with newMsgNotify), readMsg (a sys.ReadRet appMsg to the
 * sender), chat/revokeMsg (a revokeChatMsg appMsg to the receivers), user/get and group/get.
 * Each answer comes from the Store's data and from what earlier calls stored there. It also starts
 * BaiduStandIn, the map web APIs that location messages call.
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.same;
import static stubs.server.Store.str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatHandlers {

	public static void register(final Store store) {
		BaiduStandIn.start(store);

		// a chat message (text, location, call, quit, ...) to receiverId or to groupType/groupId
		store.handle("sys", "sendChatMsg", (s, a) -> {
			Map<String, Object> msg = reply("type", "chatMsg");
			store.setSender(msg, s.userId);
			String groupType = str(a.get("groupType"));
			if (groupType != null && !groupType.isEmpty()) {
				Map<String, Object> g = store.group(groupType, a.get("groupId"));
				if (g == null)
					throw new Store.Fail(1, "群组不存在");
				msg.put("groupType", groupType);
				msg.put("groupId", num(a.get("groupId")));
				msg.put("groupName", g.get("name"));
			} else {
				if (store.find("users", "id", a.get("receiverId")) == null)
					throw new Store.Fail(1, "接收人不存在");
				msg.put("receiverId", num(a.get("receiverId")));
			}
			msg.put("content", a.get("content"));
			msg.put("contentType", str(a.get("contentType")) == null ? "text" : str(a.get("contentType")));
			List<Integer> receivers = store.receiversOf(msg);
			msg.put("receiversCount", receivers.size());
			int id = store.send(msg, receivers);
			return reply("msgId", id, "receiversCount", receivers.size());
		});

		// the caller has read msgId (one id or a comma separated list) sent by receiverId
		store.handle("sys", "readMsg", (s, a) -> {
			List<Object> ids = list(str(a.get("msgId")));
			if (ids.isEmpty())
				throw new Store.Fail(1, "缺少消息ID");
			for (Object id : ids) {
				Map<String, Object> m = store.find("msgs", "id", id);
				if (m == null)
					throw new Store.Fail(1, "消息不存在");
				List<Object> readers = new ArrayList<>(list(m.get("readers")));
				if (!readers.contains((long) s.userId))
					readers.add((long) s.userId);
				m.put("readers", readers);
			}
			Map<String, Object> ret = reply("type", "appMsg", "appCode", "sys.ReadRet", "appDataType", a.get("msgType"),
					"appDataId", num(ids.get(0)), "message", "", "content", reply("msgId", str(a.get("msgId"))));
			store.setSender(ret, s.userId);
			if (store.find("users", "id", a.get("receiverId")) != null)
				store.send(ret, Collections.singletonList((int) num(a.get("receiverId"))));
			return null;
		});

		// the sender takes back a message: its receivers get a revokeChatMsg notice instead
		store.handle("sys", "chat/revokeMsg", (s, a) -> {
			Map<String, Object> m = store.find("msgs", "id", a.get("msgId"));
			if (m == null)
				throw new Store.Fail(1, "消息不存在");
			if (num(m.get("senderId")) != s.userId)
				throw new Store.Fail(1, "只能撤回自己发送的消息");
			List<Integer> receivers = store.receiversOf(m);
			for (int r : receivers)
				store.inbox(r).remove(m);
			m.put("revoked", 1);
			Map<String, Object> notice = reply("type", "appMsg", "appCode", "sys", "appDataType", "revokeChatMsg",
					"appDataId", num(m.get("id")), "message", m.get("senderName") + "撤回了一条消息", "content", "");
			store.setSender(notice, s.userId);
			store.send(notice, receivers);
			return null;
		});

		// a user's card: the row less its password, with the name of the department the user is in
		store.handle("sys", "user/get", (s, a) -> {
			Map<String, Object> u = store.find("users", "id", a.get("userId"));
			if (u == null)
				throw new Store.Fail(1, "用户不存在");
			Map<String, Object> user = new LinkedHashMap<>(u);
			user.remove("password");
			Object depName = null;
			for (Map<String, Object> d : store.table("deps"))
				for (Object id : list(d.get("users")))
					if (same(id, u.get("id")))
						depName = d.get("name");
			return reply("user", user, "dep_name", depName);
		});

		// a chat group made by group/add, its members as a comma separated membersId
		store.handle("sys", "group/get", (s, a) -> {
			Map<String, Object> g = store.find("groups", "id", a.get("groupId"));
			if (g == null)
				throw new Store.Fail(1, "群组不存在");
			StringBuilder members = new StringBuilder();
			for (Object u : list(g.get("users")))
				members.append(members.length() > 0 ? "," : "").append(num(u));
			return reply("group", reply("id", g.get("id"), "name", g.get("name"), "type", g.get("type"),
					"user_id", g.get("create_uid"), "membersId", members.toString(), "app_code", g.get("app_code"),
					"app_data_id", g.get("app_data_id")));
		});
	}
}
