package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.chat.ChatActivity;
import com.priberel.teacher.ui.webrtc.CallBean;
import com.priberel.teacher.ui.webrtc.ConverseActivity;
import com.priberel.teacher.ui.webrtc.ConverseGroupActivity;
import com.priberel.teacher.util.ApplicationHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.Store;

/** Voice calls (job 16) between the app's user and a second user whose phone the test plays on the signal server. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	private AppRunner run;
	/**
	 * Stays null in tests where lisi never joins, which closeOther allows for.
	 */
	private Peer other;

	/** The other user's phone on the signal server: it keeps what it is sent. */
	static class Peer extends WebSocketClient {
		/**
		 * Sent as fuid with every event, so the signal server takes the messages as coming from
		 * this user.
		 */
		final String id;
		/**
		 * Filled on the WebSocket client's thread and read from the test thread, so a
		 * copy-on-write list is used.
		 */
		final List<Map<String, Object>> got = new CopyOnWriteArrayList<Map<String, Object>>();

		Peer(String id) throws Exception {
			super(new URI("ws://127.0.0.1:18083"));
			this.id = id;
			// Blocks until the handshake is done, so the first send does not race the connection.
			connectBlocking();
		}

		/**
		 * kv goes to Store.reply as key, value pairs, the way every call here writes them; the
		 * data gets fuid added and is wrapped as an event and data object in JSON.
		 */
		void send(String event, Object... kv) {
			Map<String, Object> data = Store.reply(kv);
			data.put("fuid", id);
			send(Store.GSON.toJson(Store.reply("event", event, "data", data)));
		}

		/**
		 * Returns the data of the earliest kept message with this event, or null when none has
		 * arrived; later messages with the same event are never returned.
		 */
		Map<String, Object> find(String event) {
			for (Map<String, Object> m : got)
				if (event.equals(m.get("event")))
					return Store.map(m.get("data"));
			return null;
		}

		@Override
		public void onMessage(String text) {
			got.add(Store.map(Store.GSON.fromJson(text, Map.class)));
		}

		/**
		 * Nothing is done on open, close or error; the tests look only at the kept messages.
		 */
		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	@After
	public void closeOther() throws Exception {
		if (other != null)
			other.closeBlocking();
	}

	/** Logs in as zhangsan and opens a chat from a web page's bridge (showChatView). */
	private ChatActivity openChat(String params) throws Exception {
		run = new AppRunner();
		AppRunner.servers.store.inbox.clear(); // what earlier tests left for the users
		ChatTest.asPushProcess();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "页面", true);
		BlankActivity page = (BlankActivity) run.next(3000);
		// The bridge is taken from the page's WebView under the name WebInterface, the object that
		// the page's script calls.
		WebInterface bridge = (WebInterface) shadowOf((WebView) page.findViewById(R.id.webViewBlank)).getJavascriptInterface("WebInterface");
		bridge.showChatView(params);
		return (ChatActivity) run.next(3000);
	}

	/** Taps an item of the chat's "+" panel (图片, 拍照, 文件, 位置, 扫码, 小视频, 语音通话, 视频通话). */
	private static void tapApp(ChatActivity chat, int position) {
		GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
		// The item click runs with a null view; the tests use position 6, the seventh entry of the
		// list above.
		apps.performItemClick(null, position, position);
	}

	/** The newest message of the content type that waits for the user on the stand-in. */
	private Map<String, Object> waitForMessage(final int userId, final String contentType) throws Exception {
		final Object[] found = new Object[1];
		run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Scans the whole inbox on each round and keeps the last match, so the newest
				// message of that type wins; after 8 s with none, null is returned.
				for (Map<String, Object> m : AppRunner.servers.store.inbox(userId))
					if (contentType.equals(m.get("contentType")))
						found[0] = m;
				return found[0] != null;
			}
		}, 8000);
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) found[0];
		return m;
	}

	/** Destroys a finished screen as the system does; a call screen then ends its signalling client. */
	private static void destroy(Activity finished) {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(finished);
	}

	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Every wait in these tests allows 8 s.
		return run.waitFor(condition, 8000);
	}

	@Test
	public void oneToOneCallIsOfferedAnsweredAndHungUp() throws Exception {
		final ChatActivity chat = openChat("{\"msgGroupId\":\"2\",\"title\":\"李老师\"}");
		tapApp(chat, 6);
		final ConverseActivity call = (ConverseActivity) run.next(3000);
		assertEquals("正在等待对方接受邀请...", ((TextView) call.findViewById(R.id.tv_label)).getText().toString());

		// the invitation reaches lisi once the signal server has opened the room
		Map<String, Object> invite = waitForMessage(2, "call");
		// The invitation's content is a CallBean in JSON; its room and pub are what lisi needs to
		// join.
		CallBean bean = new Gson().fromJson((String) invite.get("content"), CallBean.class);
		assertEquals("call_audio", bean.getAppDataType());

		// lisi answers as the app's callee does: join, then an offer and a candidate to the caller
		other = new Peer("2");
		other.send("join", "room", bean.getRoom(), "pub", bean.getPub(), "clientType", "android");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return other.find("join_ok") != null;
			}
		}));
		// join_ok must report users as "1", the caller who is already in the room.
		assertEquals("1", other.find("join_ok").get("users"));
		// The SDP and the candidate are minimal fixed texts, addressed with tuid 1 to the caller.
		other.send("offer", "room", bean.getRoom(), "tuid", "1", "sdp", Store.reply("type", "OFFER", "description", "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=mid:audio\r\n"));
		other.send("_ice_candidate", "room", bean.getRoom(), "tuid", "1",
				"candidate", Store.reply("sdpMid", "audio", "sdpMLineIndex", 0, "sdp", "candidate:1 1 udp 2122260223 127.0.0.1 50999 typ host"));
		// The change of the left button's text is taken as the sign that the call screen is
		// connected, together with the answer reaching lisi.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return other.find("answer") != null && "静音".equals(((TextView) call.findViewById(R.id.tv_left)).getText().toString());
			}
		}));
		assertEquals("1", other.find("answer").get("fuid"));
		assertEquals("挂断", ((TextView) call.findViewById(R.id.tv_cancel)).getText().toString());

		// The timer has to reach one second, the length that the chat note reports afterwards.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) call.findViewById(R.id.tv_notice)).getText().toString().equals("00:01");
			}
		}));

		// hanging up tells lisi through the signal server, closes the screen and notes the call in the chat
		((View) call.findViewById(R.id.tv_cancel).getParent()).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return other.find("quit") != null;
			}
		}));
		// quit carries the leaving user's id, 1.
		assertEquals("1", other.find("quit").get("id"));
		// The screen is checked for finishing only after a second of looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(call.isFinishing());
		destroy(call);
		assertTrue(AppRunner.texts(chat).contains("通话时长 00:01"));
	}

	@Test
	public void groupCallIsJoinedByASecondUser() throws Exception {
		ChatActivity chat = openChat("{\"msgGroupType\":\"role\",\"msgGroupId\":\"1\",\"title\":\"全体教师\"}");
		tapApp(chat, 6);
		// In a role chat the call entry opens a member picker first; idling lets its list fill
		// before the names are read.
		Activity select = run.next(3000);
		ListView members = (ListView) select.findViewById(R.id.lv_attachment);
		run.idle(300);
		String names = AppRunner.texts(select);
		assertTrue(names, names.contains("张老师") && names.contains("李老师") && names.contains("王园长"));
		// Only lisi's row is clicked, found by its shown name, so the call invites user 2
		// alongside the caller.
		for (int i = 0; i < members.getCount(); i++)
			if ("李老师".equals(((com.priberel.teacher.ui.contact.Element) members.getItemAtPosition(i)).getContentText()))
				members.performItemClick(null, i, i);
		select.findViewById(R.id.btn_more).performClick();
		final ConverseGroupActivity call = (ConverseGroupActivity) run.next(3000);

		// the invitation goes to the role's members and names the two callers
		Map<String, Object> invite = waitForMessage(2, "call");
		// groupId is read as a Number and compared as a long, whatever numeric type the parsed map
		// holds.
		assertEquals(1L, ((Number) invite.get("groupId")).longValue());
		CallBean bean = new Gson().fromJson((String) invite.get("content"), CallBean.class);
		// users lists the caller and the picked member, in that order: 1,2.
		assertEquals("1,2", bean.getUsers());

		other = new Peer("2");
		other.send("join", "room", bean.getRoom(), "pub", bean.getPub(), "clientType", "android");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return other.find("join_ok") != null;
			}
		}));
		other.send("offer", "room", bean.getRoom(), "tuid", "1", "sdp", Store.reply("type", "OFFER", "description", "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=mid:audio\r\n"));
		other.send("_ice_candidate", "room", bean.getRoom(), "tuid", "1",
				"candidate", Store.reply("sdpMid", "audio", "sdpMLineIndex", 0, "sdp", "candidate:1 1 udp 2122260223 127.0.0.1 50998 typ host"));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return other.find("answer") != null && "静音".equals(((TextView) call.findViewById(R.id.tv_left)).getText().toString());
			}
		}));
		// In the group call the app's answer is addressed back to lisi with tuid 2.
		assertEquals("2", other.find("answer").get("tuid"));

		// lisi leaves: with two in the call the call ends for zhangsan too
		other.send("quit", "room", bean.getRoom());
		// Half a second of real idling lets the quit arrive; a second of looper time then lets the
		// call screen close.
		run.idle(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(call.isFinishing());
		destroy(call);
	}

	@Test
	public void anUnansweredCallEndsAfterThirtySecondsAndTellsTheCallee() throws Exception {
		ChatActivity chat = openChat("{\"msgGroupId\":\"2\",\"title\":\"李老师\"}");
		tapApp(chat, 6);
		ConverseActivity call = (ConverseActivity) run.next(3000);
		CallBean bean = new Gson().fromJson((String) waitForMessage(2, "call").get("content"), CallBean.class);

		// Thirty seconds of looper time pass at once, reaching the unanswered timeout with no real
		// wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("无人接听", ((TextView) call.findViewById(R.id.tv_label)).getText().toString());
		// The app also leaves lisi a quit message naming the same room as the invitation.
		CallBean quit = new Gson().fromJson((String) waitForMessage(2, "quit").get("content"), CallBean.class);
		assertEquals(bean.getRoom(), quit.getRoom());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(call.isFinishing());
		destroy(call);
		assertTrue(AppRunner.texts(chat).contains("已取消"));
	}

	@Test
	public void anIncomingCallForARoomThatIsGoneIsNotRung() throws Exception {
		final ChatActivity chat = openChat("{\"msgGroupId\":\"2\",\"title\":\"李老师\"}");
		String lisi = (String) AppRunner.servers.store.login(Store.reply("orgcode", "demo", "loginname", "lisi",
				"password", Store.md5("123456"), "deviceId", "lisi-phone"), null).get("sessionId");
		// An invitation for a room that the signal server does not have is sent from lisi to user
		// 1 as a chat message.
		CallBean bean = new CallBean();
		bean.setAppCode("rtc");
		bean.setAppDataType("call_audio");
		bean.setRoom("a-room-that-was-closed");
		bean.setPub("p");
		AppRunner.servers.store.call(Store.reply("app", "sys", "service", "sendChatMsg", "sessionId", lisi, "receiverId", 1,
				"content", new Gson().toJson(bean), "contentType", "call"));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.texts(chat).contains("对方已取消");
			}
		}));
		// No call screen is started; only the chat shows the cancel note.
		assertEquals(null, shadowOf(AppRunner.app()).peekNextStartedActivity());
	}
}
