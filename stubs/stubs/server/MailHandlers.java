/*
 * Stand-in for the part of the app's own back end (not in this repository) that keeps the users'
 * mail accounts and sends mail for them (app mail): add saves an account checked by the client
 * over IMAP (one row per user and address; a new default one makes the others non-default),
 * getList gives the caller's accounts, send takes a mail {subject,to,cc,bcc,text,html,attachments}
 * for the given or the default account and keeps it in the "mails" table. The mail itself goes
 * to the providers' servers from the client (IMAP/SMTP), not through here.
 */
package stubs.server;

import static stubs.server.Store.map;
import static stubs.server.Store.num;
import static stubs.server.Store.reply;
import static stubs.server.Store.same;
import static stubs.server.Store.str;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MailHandlers {

	private static final List<String> ACCOUNT_FIELDS = Arrays.asList("provider", "account", "password", "receive_protocol",
			"receive_server", "receive_port", "receive_ssl", "send_server", "send_port", "send_auth", "is_default");

	public static void register(final Store store) {
		store.handle("mail", "add", (s, a) -> {
			String account = str(a.get("account"));
			if (account == null || account.trim().isEmpty())
				throw new Store.Fail(1, "请输入邮箱账号");
			Map<String, Object> row = null;
			for (Map<String, Object> r : store.findAll("mail_accounts", "user_id", s.userId))
				if (same(r.get("account"), account))
					row = r;
			if (row == null) {
				row = reply("id", store.nextId("mail_accounts"), "user_id", s.userId);
				store.table("mail_accounts").add(row);
			}
			for (String k : ACCOUNT_FIELDS)
				row.put(k, a.get(k));
			row.put("is_default", num(a.get("is_default")));
			if (num(a.get("is_default")) == 1)
				for (Map<String, Object> r : store.findAll("mail_accounts", "user_id", s.userId))
					if (r != row)
						r.put("is_default", 0);
			return reply("id", row.get("id"));
		});
		store.handle("mail", "getList", (s, a) -> reply("rows", store.findAll("mail_accounts", "user_id", s.userId)));
		store.handle("mail", "send", (s, a) -> {
			Map<String, Object> account = null;
			for (Map<String, Object> r : store.findAll("mail_accounts", "user_id", s.userId))
				if (a.get("accountId") != null ? same(r.get("id"), a.get("accountId")) : num(r.get("is_default")) == 1)
					account = r;
			if (account == null)
				throw new Store.Fail(1, "邮箱账号不存在");
			Map<String, Object> mail = map(a.get("mail"));
			int id = store.nextId("mails");
			store.table("mails").add(reply("id", id, "user_id", s.userId, "account_id", account.get("id"), "from",
					account.get("account"), "mail", mail, "sendtime", Store.now()));
			return reply("id", id);
		});
	}
}
