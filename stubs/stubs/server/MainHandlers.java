/*
 * Stand-in for the part of the app's own back end (not in this repository) behind the main screen's
 * app centre and the settings screens: the apps and app categories of the seed's "main" key join
 * the Store's "apps" and "categorys" tables (sys app/getMyAppList answers from those), and
 * sys user/setMotto (a user's motto, sent again at the next login) and sys feedback/add (kept in
 * the "feedback" table) are answered from the Store.
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.reply;
import static stubs.server.Store.str;

import java.util.Map;

public class MainHandlers {

	public static void register(final Store store) {
		Map<String, Object> seed = map(store.values.get("main"));
		for (Object a : list(seed.get("apps")))
			store.table("apps").add(map(a));
		for (Object c : list(seed.get("categorys")))
			store.table("categorys").add(map(c));

		store.handle("sys", "user/setMotto", (s, a) -> {
			store.find("users", "id", s.userId).put("motto", str(a.get("motto")));
			return null;
		});

		store.handle("sys", "feedback/add", (s, a) -> {
			String content = str(a.get("content"));
			if (content == null || content.trim().isEmpty())
				throw new Store.Fail(1, "请输入反馈内容");
			store.table("feedback").add(reply("id", store.nextId("feedback"), "user_id", s.userId, "content", content,
					"createtime", Store.now()));
			return null;
		});
	}
}
