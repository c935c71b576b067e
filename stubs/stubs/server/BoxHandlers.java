/*
 * Stand-in for the part of the app's own back end (not in this repository) that knows the Qiaoma boxes:
 * qiaoma qm_box/getBySn, answered from the "box" part of stubs/seed.json (boxes by serial number, each with the
 * box software version that it should run and where its package is); qm_live/getLive and rtc/getRoomToken from its
 * "lives" (the live broadcasts announced to the teachers, the newest last, each with its link-mic room).
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.reply;
import static stubs.server.Store.str;

import java.util.List;
import java.util.Map;

public class BoxHandlers {

	public static void register(final Store store) {
		// the box bound under the token (its serial number): its class type, and the newer package when the phone
		// tells of another version on the box
		store.handle("qiaoma", "qm_box/getBySn", (s, a) -> {
			for (Object o : list(map(store.values.get("box")).get("boxes"))) {
				Map<String, Object> box = map(o);
				if (str(box.get("sn")).equals(str(a.get("sn")))) {
					Map<String, Object> r = reply("box", reply("class_type_num", box.get("class_type_num")));
					if (a.get("appVersion") != null && !str(box.get("appVersion")).equals(str(a.get("appVersion")))) {
						r.put("newAppVersion", box.get("appVersion"));
						r.put("appVersionUrl", box.get("appVersionUrl"));
					}
					return r;
				}
			}
			throw new Store.Fail(1, "盒子未登记：" + a.get("sn"));
		});
		// the newest live broadcast announced: its name, stream and start time
		store.handle("qiaoma", "qm_live/getLive", (s, a) -> {
			Map<String, Object> live = newestLive(store);
			return live == null ? null : reply("live", reply("name", live.get("name"), "url", live.get("url"), "start_time", live.get("start_time")));
		});
		// a token for the teacher to join the link-mic room of that live, kept with the room and the user
		store.handle("qiaoma", "rtc/getRoomToken", (s, a) -> {
			Map<String, Object> live = newestLive(store);
			if (live == null)
				throw new Store.Fail(1, "当前没有直播");
			Map<String, Object> row = reply("token", Store.newCode(), "userId", store.find("users", "id", s.userId).get("code"),
					"roomKey", live.get("roomKey"));
			store.table("rtc_tokens").add(row);
			return reply("token", row.get("token"), "userId", row.get("userId"), "roomKey", row.get("roomKey"));
		});
	}

	private static Map<String, Object> newestLive(Store store) {
		List<Object> lives = list(map(store.values.get("box")).get("lives"));
		return lives.isEmpty() ? null : map(lives.get(lives.size() - 1));
	}
}
