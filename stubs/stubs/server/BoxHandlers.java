/*
 * Stand-in for the part of the app's own back end (not in this repository) that knows the Qiaoma boxes:
 * qiaoma qm_box/getBySn, answered from the "box" part of stubs/seed.json (boxes by serial number, each with the
 * box software version that it should run and where its package is).
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.reply;
import static stubs.server.Store.str;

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
	}
}
