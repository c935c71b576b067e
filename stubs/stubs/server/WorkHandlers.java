/*
 * Stand-in for the part of the app's own back end (not in this repository) that answers the work
 * apps: tasks (app task: send, getCount, getListByType, getDetail, getReceivers, getAttachList,
 * discuss, getDiscussList, confirm, confirmReceiver, getBadge), notices (app notice: send,
 * getMyList, get, getReceivers, getAttachList), the schedule (app minva: schedule/add,
 * schedule/getList) and work reports (app minva: report/add, getList, get, praise, discuss,
 * delete, count). Rows are kept in the Store's tables; a new task or notice is pushed to its
 * receivers as an appMsg (appCode task|notice, appDataType send). Attachments are the Store's
 * "attachments" rows of app code task|notice and the record's id (uploaded over the TCP file
 * server or TaskMsgUpload).
 *
 * States: a task is 0 open, 1 finished, 2 cancelled (by its sender); it has timed out when it is
 * open past its required finish time. A task receiver is 0 new, 2 opened, 3 gave feedback,
 * 4 finished, 5 cancelled; when the sender has confirmed every receiver the task is finished, or
 * cancelled when none of them finished. A notice receiver is 0 new, 2 read.
 * Reports are 1 daily, 2 weekly, 3 monthly; a query over dates finds the reports that begin in
 * them, and the counts group reports by the day, ISO week ("year,week") or month ("year,month")
 * they begin in.
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.same;
import static stubs.server.Store.str;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WorkHandlers {

	public static void register(final Store store) {
		registerTasks(store);
		registerNotices(store);
		registerSchedule(store);
		registerReports(store);
	}

	// ---- tasks

	private static void registerTasks(final Store store) {
		store.handle("task", "send", (s, a) -> {
			String name = str(a.get("name"));
			if (name == null || name.trim().isEmpty())
				throw new Store.Fail(1, "请输入任务标题");
			List<Integer> receivers = users(store, a.get("receiversId"));
			if (receivers.isEmpty())
				throw new Store.Fail(1, "请选择执行人");
			String content = str(a.get("content"));
			if ((content == null || content.isEmpty()) && empty(a.get("voiceCode")))
				throw new Store.Fail(1, "请输入任务内容");
			String finishTime = time(a.get("finishTime"));
			if (finishTime != null && !parse(finishTime).after(new Date()))
				throw new Store.Fail(1, "要求完成时间应该在当前时间之后");
			int id = store.nextId("tasks");
			Map<String, Object> t = reply("id", id, "name", name, "content", content, "sender_id", s.userId,
					"sender_name", userName(store, s.userId), "receivers_id", join(receivers), "receivers_name", names(store, receivers),
					"send_time", Store.now(), "require_finish_time", finishTime, "remind", num(a.get("remind")),
					"remind_time", time(a.get("remindTime")), "voice_code", empty(a.get("voiceCode")) ? null : str(a.get("voiceCode")),
					"voice_second", empty(a.get("voiceCode")) ? null : num(a.get("voiceSecond")), "status", 0,
					"real_finish_time", null, "confirm_time", null);
			store.table("tasks").add(t);
			for (int r : receivers)
				store.table("task_receivers").add(reply("id", store.nextId("task_receivers"), "task_id", id, "receiver_id", r,
						"receiver_name", userName(store, r), "status", 0, "receive_time", null, "open_time", null,
						"feedback_time", null, "confirm_time", null));
			tell(store, s.userId, "task", id, userName(store, s.userId) + "给您安排了任务：" + name, name, receivers);
			return reply("taskId", id);
		});

		store.handle("task", "getCount", (s, a) -> {
			Map<String, Object> r = reply();
			for (String side : new String[] { "receive", "send" }) {
				int total = 0, finish = 0, cancel = 0, doing = 0, timeout = 0;
				for (Map<String, Object> t : store.table("tasks")) {
					String st = state(store, t, side, s.userId);
					if (st == null)
						continue;
					total++;
					if (st.equals("wc"))
						finish++;
					else if (st.equals("qx"))
						cancel++;
					else if (st.equals("cs"))
						timeout++;
					else
						doing++;
				}
				r.put(side + "Count", total);
				r.put(side + "FinishCount", finish);
				r.put(side + "CancelCount", cancel);
				r.put(side + "DoingCount", doing);
				r.put(side + "TimeoutCount", timeout);
			}
			return r;
		});

		// type receive|send; status cs|cl|wc|qx, or empty for all
		store.handle("task", "getListByType", (s, a) -> {
			String side = "send".equals(str(a.get("type"))) ? "send" : "receive";
			String status = str(a.get("status"));
			List<Map<String, Object>> data = new ArrayList<>();
			int notFinish = 0;
			for (Map<String, Object> t : store.table("tasks")) {
				String st = state(store, t, side, s.userId);
				if (st == null)
					continue;
				if (st.equals("cs") || st.equals("cl"))
					notFinish++;
				if (status != null && !status.isEmpty() && !status.equals(st))
					continue;
				Map<String, Object> e = reply("id", t.get("id"), "name", t.get("name"), "sender_id", t.get("sender_id"),
						"sender_name", t.get("sender_name"), "receivers_id", t.get("receivers_id"),
						"receivers_name", t.get("receivers_name"), "send_time", t.get("send_time"),
						"status", st.equals("wc") ? 1 : st.equals("qx") ? 2 : 0);
				data.add(0, e);
			}
			return reply("notFinishCount", notFinish, "data", data);
		});

		store.handle("task", "getDetail", (s, a) -> {
			Map<String, Object> t = task(store, a.get("taskId"));
			Map<String, Object> me = receiver(store, t, s.userId);
			if (!same(t.get("sender_id"), s.userId) && me == null && num(a.get("canLookAll")) != 1)
				throw new Store.Fail(1, "您无权查看该任务");
			if (me != null && num(me.get("status")) < 2) {
				if (me.get("receive_time") == null)
					me.put("receive_time", Store.now());
				me.put("status", 2);
				me.put("open_time", Store.now());
			}
			Map<String, Object> info = reply();
			info.putAll(t);
			info.put("attach_count", attachments(store, "task", t.get("id")).size());
			info.put("discuss_count", store.findAll("task_discusses", "task_id", t.get("id")).size());
			info.put("chat_msg_count", 0);
			return reply("sendInfo", info);
		});

		store.handle("task", "getReceivers", (s, a) -> {
			Map<String, Object> t = task(store, a.get("taskId"));
			return reply("data", store.findAll("task_receivers", "task_id", t.get("id")));
		});

		store.handle("task", "getAttachList", (s, a) -> {
			Map<String, Object> t = task(store, a.get("taskId"));
			return reply("attachList", attachments(store, "task", t.get("id")));
		});

		store.handle("task", "discuss", (s, a) -> {
			Map<String, Object> t = task(store, a.get("taskId"));
			Map<String, Object> me = receiver(store, t, s.userId);
			if (!same(t.get("sender_id"), s.userId) && me == null)
				throw new Store.Fail(1, "您不是该任务的发送人或执行人");
			String content = str(a.get("content"));
			if (content == null || content.trim().isEmpty())
				throw new Store.Fail(1, "请输入反馈内容");
			store.table("task_discusses").add(reply("id", store.nextId("task_discusses"), "task_id", t.get("id"), "user_id", s.userId,
					"user_name", userName(store, s.userId), "content", content, "submit_time", Store.now()));
			if (me != null && num(me.get("status")) < 3) {
				me.put("status", 3);
				me.put("feedback_time", Store.now());
			}
			return null;
		});

		store.handle("task", "getDiscussList", (s, a) -> {
			Map<String, Object> t = task(store, a.get("taskId"));
			return reply("discussList", store.findAll("task_discusses", "task_id", t.get("id")));
		});

		// status 1 finished, 2 cancelled
		store.handle("task", "confirm", (s, a) -> {
			Map<String, Object> t = senderTask(store, a.get("taskId"), s.userId);
			long status = num(a.get("status"));
			if (status != 1 && status != 2)
				throw new Store.Fail(1, "请任务选择状态");
			t.put("status", status);
			t.put("confirm_time", Store.now());
			if (status == 1)
				t.put("real_finish_time", time(a.get("finishTime")));
			for (Map<String, Object> r : store.findAll("task_receivers", "task_id", t.get("id")))
				if (num(r.get("status")) < 4) {
					r.put("status", status + 3);
					r.put("confirm_time", Store.now());
				}
			return null;
		});

		// status 4 finished, 5 cancelled, for one receiver
		store.handle("task", "confirmReceiver", (s, a) -> {
			Map<String, Object> t = senderTask(store, a.get("taskId"), s.userId);
			long status = num(a.get("status"));
			if (status != 4 && status != 5)
				throw new Store.Fail(1, "请任务选择状态");
			Map<String, Object> r = receiver(store, t, (int) num(a.get("receiverId")));
			if (r == null)
				throw new Store.Fail(1, "执行人不存在");
			r.put("status", status);
			r.put("confirm_time", Store.now());
			boolean finished = false;
			for (Map<String, Object> o : store.findAll("task_receivers", "task_id", t.get("id"))) {
				if (num(o.get("status")) < 4)
					return null;
				finished |= num(o.get("status")) == 4;
			}
			t.put("status", finished ? 1 : 2);
			t.put("confirm_time", Store.now());
			if (finished)
				t.put("real_finish_time", time(a.get("finishTime")));
			return null;
		});

		// received tasks still open
		store.handle("task", "getBadge", (s, a) -> {
			int badge = 0;
			for (Map<String, Object> t : store.table("tasks")) {
				String st = state(store, t, "receive", s.userId);
				if ("cs".equals(st) || "cl".equals(st))
					badge++;
			}
			return reply("badge", badge);
		});
	}

	/**
	 * The task's state for the user on the given side: wc finished, qx cancelled, cs timed out, cl
	 * in hand; null when the task is not on that side of the user. A receiver's own finish or
	 * cancel counts on the receive side.
	 */
	private static String state(Store store, Map<String, Object> t, String side, int userId) {
		long status = num(t.get("status"));
		if (side.equals("send")) {
			if (!same(t.get("sender_id"), userId))
				return null;
		} else {
			Map<String, Object> me = receiver(store, t, userId);
			if (me == null)
				return null;
			if (num(me.get("status")) == 4)
				status = 1;
			else if (num(me.get("status")) == 5)
				status = 2;
		}
		if (status == 1)
			return "wc";
		if (status == 2)
			return "qx";
		String finish = str(t.get("require_finish_time"));
		return finish != null && parse(finish).before(new Date()) ? "cs" : "cl";
	}

	private static Map<String, Object> task(Store store, Object id) throws Store.Fail {
		Map<String, Object> t = store.find("tasks", "id", id);
		if (t == null)
			throw new Store.Fail(1, "任务不存在");
		return t;
	}

	private static Map<String, Object> senderTask(Store store, Object id, int userId) throws Store.Fail {
		Map<String, Object> t = task(store, id);
		if (!same(t.get("sender_id"), userId))
			throw new Store.Fail(1, "只有任务的发送人可以确认");
		return t;
	}

	private static Map<String, Object> receiver(Store store, Map<String, Object> t, int userId) {
		for (Map<String, Object> r : store.findAll("task_receivers", "task_id", t.get("id")))
			if (same(r.get("receiver_id"), userId))
				return r;
		return null;
	}

	// ---- notices

	private static void registerNotices(final Store store) {
		store.handle("notice", "send", (s, a) -> {
			String title = str(a.get("title"));
			if (title == null || title.trim().isEmpty())
				throw new Store.Fail(1, "请输入公告标题");
			List<Integer> receivers = users(store, a.get("receiversId"));
			if (receivers.isEmpty())
				throw new Store.Fail(1, "请选择接收人");
			String content = str(a.get("content"));
			if (content == null || content.isEmpty())
				throw new Store.Fail(1, "请输入公告内容");
			int id = store.nextId("notices");
			store.table("notices").add(reply("id", id, "title", title, "content", content, "sender_id", s.userId,
					"sender_name", userName(store, s.userId), "send_time", Store.now()));
			for (int r : receivers)
				store.table("notice_receivers").add(reply("id", store.nextId("notice_receivers"), "notice_id", id, "receiver_id", r,
						"receiver_name", userName(store, r), "status", 0, "receive_time", null, "open_time", null));
			tell(store, s.userId, "notice", id, userName(store, s.userId) + "发布了公告：" + title, title, receivers);
			return reply("noticeId", id);
		});

		// the notices sent to the user and those the user sent, newest first
		store.handle("notice", "getMyList", (s, a) -> {
			List<Map<String, Object>> data = new ArrayList<>();
			int notRead = 0;
			for (Map<String, Object> n : store.table("notices")) {
				Map<String, Object> me = noticeReceiver(store, n, s.userId);
				if (me == null && !same(n.get("sender_id"), s.userId))
					continue;
				int status = me == null ? 2 : (int) num(me.get("status"));
				if (status < 2)
					notRead++;
				data.add(0, reply("id", n.get("id"), "title", n.get("title"), "sender_id", n.get("sender_id"),
						"sender_name", n.get("sender_name"), "send_time", n.get("send_time"), "receive_status", status));
			}
			return reply("notReadCount", notRead, "data", data);
		});

		// reading a notice marks it read for its receiver
		store.handle("notice", "get", (s, a) -> {
			Map<String, Object> n = notice(store, a.get("noticeId"));
			Map<String, Object> me = noticeReceiver(store, n, s.userId);
			if (me == null && !same(n.get("sender_id"), s.userId))
				throw new Store.Fail(1, "您无权查看该公告");
			if (me != null && num(me.get("status")) < 2) {
				if (me.get("receive_time") == null)
					me.put("receive_time", Store.now());
				me.put("status", 2);
				me.put("open_time", Store.now());
			}
			List<Map<String, Object>> rs = store.findAll("notice_receivers", "notice_id", n.get("id"));
			int read = 0;
			for (Map<String, Object> r : rs)
				if (num(r.get("status")) == 2)
					read++;
			Map<String, Object> info = reply();
			info.putAll(n);
			info.put("ysrs", read);
			info.put("jsrzs", rs.size());
			info.put("attach_count", attachments(store, "notice", n.get("id")).size());
			return reply("sendInfo", info);
		});

		store.handle("notice", "getReceivers", (s, a) -> {
			Map<String, Object> n = notice(store, a.get("noticeId"));
			return reply("data", store.findAll("notice_receivers", "notice_id", n.get("id")));
		});

		store.handle("notice", "getAttachList", (s, a) -> {
			Map<String, Object> n = notice(store, a.get("noticeId"));
			return reply("attachList", attachments(store, "notice", n.get("id")));
		});
	}

	private static Map<String, Object> notice(Store store, Object id) throws Store.Fail {
		Map<String, Object> n = store.find("notices", "id", id);
		if (n == null)
			throw new Store.Fail(1, "公告不存在");
		return n;
	}

	private static Map<String, Object> noticeReceiver(Store store, Map<String, Object> n, int userId) {
		for (Map<String, Object> r : store.findAll("notice_receivers", "notice_id", n.get("id")))
			if (same(r.get("receiver_id"), userId))
				return r;
		return null;
	}

	// ---- schedule

	private static void registerSchedule(final Store store) {
		// lookAuth 0 personal, 1 public, 2 leaders, 3 the users in authInfo
		store.handle("minva", "schedule/add", (s, a) -> {
			String begin = time(a.get("beginTime")), end = time(a.get("endTime"));
			if (begin == null || end == null)
				throw new Store.Fail(1, "请设置日程日期");
			if (parse(end).before(parse(begin)))
				throw new Store.Fail(1, "结束时间不能早于开始时间");
			String content = str(a.get("content"));
			if ((content == null || content.isEmpty()) && empty(a.get("voiceCode")))
				throw new Store.Fail(1, "请输入内容或者录音");
			List<Object> auth = new ArrayList<>();
			for (Object o : list(a.get("authInfo")))
				auth.add(num(Store.map(o).get("id")));
			List<Object> images = list(a.get("images"));
			int id = store.nextId("schedules");
			store.table("schedules").add(reply("id", id, "org_id", store.org().get("id"), "user_id", s.userId, "begin_time", begin,
					"end_time", end, "all_day", num(a.get("allDay")), "content", content,
					"voice_code", empty(a.get("voiceCode")) ? null : str(a.get("voiceCode")), "voice_second", num(a.get("voiceSecond")),
					"look_auth", num(a.get("lookAuth")), "auth_users", auth, "remind_type", str(a.get("remindType")),
					"remind_value", num(a.get("remindValue")), "images", images.isEmpty() ? null : images, "createtime", Store.now()));
			return reply("thingId", id);
		});

		// the entries that overlap the range: the user's own, with onlySelf 0 also those shared with the user
		store.handle("minva", "schedule/getList", (s, a) -> {
			String begin = time(a.get("beginTime")), end = time(a.get("endTime"));
			if (begin == null || end == null)
				throw new Store.Fail(1, "请设置时间范围");
			Date from = parse(begin), to = parse(end);
			boolean onlySelf = num(a.get("onlySelf")) == 1;
			List<Map<String, Object>> things = new ArrayList<>();
			for (Map<String, Object> t : store.table("schedules")) {
				boolean mine = same(t.get("user_id"), s.userId);
				boolean shared = num(t.get("look_auth")) == 1
						|| num(t.get("look_auth")) == 3 && list(t.get("auth_users")).contains((long) s.userId);
				if (!mine && (onlySelf || !shared))
					continue;
				if (parse(str(t.get("begin_time"))).after(to) || parse(str(t.get("end_time"))).before(from))
					continue;
				things.add(t);
			}
			things.sort(Comparator.comparing(t -> parse(str(t.get("begin_time")))));
			return reply("things", things);
		});
	}

	// ---- reports

	private static void registerReports(final Store store) {
		// type 1 daily, 2 weekly, 3 monthly, for the period beginDate..endDate
		store.handle("minva", "report/add", (s, a) -> {
			long type = num(a.get("type"));
			if (type < 1 || type > 3)
				throw new Store.Fail(1, "汇报类型不正确");
			String begin = day(a.get("beginDate")), end = day(a.get("endDate"));
			if (begin == null || end == null || end.compareTo(begin) < 0)
				throw new Store.Fail(1, "汇报日期不正确");
			String content = str(a.get("content"));
			if (content == null || content.trim().isEmpty())
				throw new Store.Fail(1, "请输入汇报内容");
			int id = store.nextId("reports");
			store.table("reports").add(reply("id", id, "user_id", s.userId, "user_name", userName(store, s.userId), "type", type,
					"begin_date", begin + " 00:00:00", "end_date", end + " 00:00:00", "content", content,
					"createtime", Store.now(), "location", null, "images", new ArrayList<>()));
			return reply("msgId", id);
		});

		// userId (0 or none for everyone), type (0 for all), reports beginning in beginDate..endDate or in yearWeek; newest first
		store.handle("minva", "report/getList", (s, a) -> {
			List<Map<String, Object>> found = reports(store, a);
			int pageSize = (int) Math.max(1, num(a.get("pageSize")) > 0 ? num(a.get("pageSize")) : 20);
			int toPage = (int) Math.max(1, num(a.get("toPage")));
			List<Map<String, Object>> rows = new ArrayList<>();
			for (int i = (toPage - 1) * pageSize; i < found.size() && i < toPage * pageSize; i++)
				rows.add(view(store, found.get(i), found, i));
			return reply("dataPage", reply("pageCount", (found.size() + pageSize - 1) / pageSize, "rows", rows,
					"rowsCount", found.size()));
		});

		// nid is the report after it in the list (older), pid the one before (newer)
		store.handle("minva", "report/get", (s, a) -> {
			Map<String, Object> r = report(store, a.get("msgId"));
			List<Map<String, Object>> all = reports(store, reply());
			Map<String, Object> msg = view(store, r, all, all.indexOf(r));
			return reply("msg", msg, "praiseList", msg.get("praises"), "discussList", msg.get("discusses"), "images", msg.get("images"));
		});

		store.handle("minva", "report/praise", (s, a) -> {
			Map<String, Object> r = report(store, a.get("msgId"));
			for (Map<String, Object> p : store.findAll("report_praises", "report_id", r.get("id")))
				if (same(p.get("praiser_id"), s.userId))
					throw new Store.Fail(1, "您已经赞过了");
			store.table("report_praises").add(reply("id", store.nextId("report_praises"), "report_id", r.get("id"),
					"praiser_id", s.userId, "praiser_name", userName(store, s.userId), "createtime", Store.now()));
			return null;
		});

		store.handle("minva", "report/discuss", (s, a) -> {
			Map<String, Object> r = report(store, a.get("msgId"));
			String content = str(a.get("content"));
			if (content == null || content.trim().isEmpty())
				throw new Store.Fail(1, "请输入评论内容");
			store.table("report_discusses").add(reply("id", store.nextId("report_discusses"), "report_id", r.get("id"),
					"creater_id", s.userId, "creater_name", userName(store, s.userId), "content", content,
					"to_user_id", a.get("toUser") == null ? null : num(a.get("toUser")), "createtime", Store.now()));
			return null;
		});

		store.handle("minva", "report/delete", (s, a) -> {
			Map<String, Object> r = report(store, a.get("msgId"));
			if (!same(r.get("user_id"), s.userId))
				throw new Store.Fail(1, "只能删除自己的汇报");
			store.table("reports").remove(r);
			store.table("report_praises").removeIf(p -> same(p.get("report_id"), r.get("id")));
			store.table("report_discusses").removeIf(d -> same(d.get("report_id"), r.get("id")));
			return null;
		});

		// type day|week|month over beginDate..endDate: data [{k, v}] with k the day, "year,week" or "year,month"
		store.handle("minva", "report/count", (s, a) -> {
			String type = str(a.get("type"));
			String begin = day(a.get("beginDate")), end = day(a.get("endDate"));
			if (begin == null || end == null)
				throw new Store.Fail(1, "请选择统计日期");
			TreeMap<String, Integer> counts = new TreeMap<>(Comparator.comparing(WorkHandlers::sortKey));
			for (Map<String, Object> r : store.table("reports")) {
				String b = str(r.get("begin_date")).substring(0, 10);
				if (b.compareTo(begin) < 0 || b.compareTo(end) > 0)
					continue;
				String k = "week".equals(type) ? weekKey(b) : "month".equals(type) ? monthKey(b) : b;
				counts.put(k, counts.containsKey(k) ? counts.get(k) + 1 : 1);
			}
			List<Map<String, Object>> data = new ArrayList<>();
			for (Map.Entry<String, Integer> e : counts.entrySet())
				data.add(reply("k", e.getKey(), "v", String.valueOf(e.getValue())));
			return reply("data", data);
		});
	}

	private static List<Map<String, Object>> reports(Store store, Map<String, Object> a) {
		long userId = num(a.get("userId")), type = num(a.get("type"));
		String begin = day(a.get("beginDate")), end = day(a.get("endDate")), week = str(a.get("yearWeek"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> r : store.table("reports")) {
			String b = str(r.get("begin_date")).substring(0, 10);
			if (userId > 0 && !same(r.get("user_id"), userId) || type > 0 && num(r.get("type")) != type
					|| begin != null && b.compareTo(begin) < 0 || end != null && b.compareTo(end) > 0
					|| week != null && !week.isEmpty() && !weekKey(b).equals(week))
				continue;
			found.add(r);
		}
		Collections.reverse(found);
		return found;
	}

	/** A report row as the client reads it, with its praises, comments and neighbours in the list. */
	private static Map<String, Object> view(Store store, Map<String, Object> r, List<Map<String, Object>> list, int i) {
		Map<String, Object> v = reply();
		v.putAll(r);
		v.put("praises", store.findAll("report_praises", "report_id", r.get("id")));
		v.put("discusses", store.findAll("report_discusses", "report_id", r.get("id")));
		v.put("nid", i >= 0 && i + 1 < list.size() ? list.get(i + 1).get("id") : null);
		v.put("pid", i > 0 ? list.get(i - 1).get("id") : null);
		return v;
	}

	private static Map<String, Object> report(Store store, Object id) throws Store.Fail {
		Map<String, Object> r = store.find("reports", "id", id);
		if (r == null)
			throw new Store.Fail(1, "汇报不存在");
		return r;
	}

	private static String weekKey(String day) {
		LocalDate d = LocalDate.parse(day);
		return d.get(IsoFields.WEEK_BASED_YEAR) + "," + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	private static String monthKey(String day) {
		LocalDate d = LocalDate.parse(day);
		return d.getYear() + "," + d.getMonthValue();
	}

	/** Orders days, "year,week" and "year,month" keys by their numbers. */
	private static String sortKey(String k) {
		if (k.indexOf(',') < 0)
			return k;
		String[] p = k.split(",");
		return String.format("%04d,%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]));
	}

	// ---- shared

	/** Stores an appMsg for the receivers and tells those online (newMsgNotify). */
	private static void tell(Store store, int senderId, String appCode, int dataId, String message, String content,
			List<Integer> receivers) {
		Map<String, Object> msg = reply("type", "appMsg", "appCode", appCode, "appDataType", "send", "appDataId", dataId,
				"message", message, "content", content, "receiversId", join(receivers));
		store.setSender(msg, senderId);
		store.send(msg, receivers);
	}

	private static List<Map<String, Object>> attachments(Store store, String appCode, Object dataId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> r : store.findAll("attachments", "app_code", appCode))
			if (same(r.get("app_data_id"), dataId))
				rows.add(r);
		return rows;
	}

	/** The ids of known users in a comma separated text or a list, without repeats. */
	private static List<Integer> users(Store store, Object ids) {
		Set<Integer> found = new LinkedHashSet<>();
		for (Object id : list(ids))
			if (store.find("users", "id", id) != null)
				found.add((int) num(id));
		return new ArrayList<>(found);
	}

	private static String userName(Store store, Object id) {
		Map<String, Object> u = store.find("users", "id", id);
		return u == null ? null : str(u.get("name"));
	}

	private static String names(Store store, List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(sb.length() > 0 ? "、" : "").append(userName(store, id));
		return sb.toString();
	}

	private static String join(List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(sb.length() > 0 ? "," : "").append(id);
		return sb.toString();
	}

	private static boolean empty(Object o) {
		return o == null || o.toString().isEmpty();
	}

	/** A time sent as "yyyy-MM-dd HH:mm[:ss]" as "yyyy-MM-dd HH:mm:ss"; null when none was sent. */
	private static String time(Object o) {
		if (empty(o))
			return null;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(parse(o.toString()));
	}

	/** A day sent as "yyyy-M-d" (or with a time) as "yyyy-MM-dd"; null when none was sent. */
	private static String day(Object o) {
		if (empty(o))
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-MM-dd").parse(o.toString()));
		} catch (ParseException e) {
			return null;
		}
	}

	private static Date parse(String text) {
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(f);
				format.setLenient(false);
				return format.parse(text.trim());
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("时间格式不正确：" + text);
	}
}
