package com.priberel.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.priberel.teacher.ui.contact.ViewUserActivity;
import com.priberel.teacher.ui.mail.EmailServiceEnity;
import com.priberel.teacher.ui.mail.MailAccount;
import com.priberel.teacher.ui.mail.MailActivity;
import com.priberel.teacher.ui.mail.MailContactsActivity;
import com.priberel.teacher.ui.mail.MailDetailActivity;
import com.priberel.teacher.ui.mail.MailElement;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailLoginActivity;
import com.priberel.teacher.ui.mail.MailSendActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.ui.renxin.RenXinFolderElement;
import com.priberel.teacher.util.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * Mail (jobs 36-38): the providers' IMAP (993) and SMTP (465) servers are GreenMail on this machine
 * (stubs/hosts points imap.qq.com / smtp.qq.com at it); only the test trusts GreenMail's certificate.
 * The JDK's TLS serves both ends (Conscrypt refuses the anonymous cipher suites GreenMail asks for).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {

	/**
	 * Both the GreenMail login and address of the mailbox owner, and the account the app is given.
	 */
	private static final String ME = "zhangsan@qq.com";
	/**
	 * The password GreenMail accepts for ME; saveData stores it for the app.
	 */
	private static final String PW = "qq-auth-code";
	private static final String OTHER = "lisi@qq.com";

	private GreenMail mail;
	/**
	 * The GreenMail user whose mailboxes the tests deliver into and inspect.
	 */
	private GreenMailUser me;
	private SSLContext jdkDefault;
	/**
	 * Set by each test or by logInWithMailAccount; waitFor, next and the helpers read it.
	 */
	private AppRunner run;

	@Before
	public void startMailServers() throws Exception {
		// Must be read before trustGreenMail replaces the default.
		jdkDefault = SSLContext.getDefault();
		trustGreenMail();
		// The ports are those the app's provider settings use for QQ mail, so the app connects
		// without changed settings.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(993, "127.0.0.1", "imaps"),
				new ServerSetup(465, "127.0.0.1", "smtps") });
		mail.start();
		// Login name and address are both ME, matching what the app sends as the account.
		me = mail.setUser(ME, ME, PW);
		mail.setUser(OTHER, OTHER, "lisi-code");
		// the QQ mailbox's own folders (EmailServiceEnity.getMailFolderName)
		for (String f : new String[] { "Sent Messages", "Drafts", "Deleted Messages", "Junk" })
			mail.getManagers().getImapHostManager().createMailbox(me, f);
	}

	@After
	public void stopMailServers() {
		// Servers stop first, then the default context is restored, so later connections use the
		// normal trust.
		mail.stop();
		SSLContext.setDefault(jdkDefault);
	}

	/** The default SSL context trusts GreenMail's own certificate (greenmail.p12 in its jar). */
	private static void trustGreenMail() throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// The certificates come from the key store packed in GreenMail's jar, opened with its
		// store password.
		p12.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null makes an empty store of the default type.
		trusted.load(null, null);
		// The running counter keeps every entry name unique across aliases and chain certificates.
		int i = 0;
		for (String alias : java.util.Collections.list(p12.aliases()))
			for (Certificate c : p12.getCertificateChain(alias))
				trusted.setCertificateEntry("greenmail" + i++, c);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers, so this side offers no client certificate; null randomness takes the
		// default source.
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
	}

	/** Logs zhangsan in and keeps ME as the app's current mail account, as MailLoginActivity does. */
	private Activity logInWithMailAccount() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		// Stores the account under the user's key directly, skipping the IMAP check that
		// MailLoginActivity makes.
		MailUtil.saveData(main, mailKey(), ME, PW);
		return main;
	}

	private static String mailKey() {
		// The key is the current user's id plus "_mail", for user 1 "1_mail".
		return ((MeansApplication) AppRunner.app()).getCurrentUser(false).getUser_id() + "_mail";
	}

	/** Runs the app until the condition holds, moving the main looper's clock on (the login's postDelayed). */
	private boolean waitFor(Callable<Boolean> c) throws Exception {
		// A 15 s wall-clock limit; every round moves the main looper on 100 ms and checks once
		// with a zero wait, and the do-while checks at least once.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (run.waitFor(c, 0))
				return true;
		} while (System.currentTimeMillis() < end);
		return false;
	}

	private Activity next() throws Exception {
		final Intent[] started = new Intent[1];
		// Waits until a started activity is queued, then next(100) takes it.
		waitFor(() -> (started[0] = shadowOf(AppRunner.app()).peekNextStartedActivity()) != null);
		return run.next(100);
	}

	/**
	 * A mail from a fixed sender to ME with a UTF-8 text part, plus a named attachment part only
	 * when attachName is not null; saveChanges fills in the headers before delivery.
	 */
	private static MimeMessage delivered(String subject, String fromName, String text, String attachName, byte[] attach)
			throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
		// Later tests expect this address in the detail view, the reply-all list and the contact
		// form.
		m.setFrom(new InternetAddress("wangwu@163.com", fromName, "UTF-8"));
		m.setRecipients(Message.RecipientType.TO, ME);
		m.setSubject(subject, "UTF-8");
		m.setSentDate(new java.util.Date());
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text, "UTF-8");
		mp.addBodyPart(body);
		if (attachName != null) {
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(new ByteArrayDataSource(attach, "application/octet-stream")));
			file.setFileName(attachName);
			file.setDisposition(Part.ATTACHMENT);
			mp.addBodyPart(file);
		}
		m.setContent(mp);
		m.saveChanges();
		return m;
	}

	private static List<Map<String, Object>> savedAccounts() {
		// The account rows the app server keeps for user id 1.
		return AppRunner.servers.store.findAll("mail_accounts", "user_id", 1);
	}

	// ---- job 36: add an account

	@Test
	public void eachProviderHasItsServersAndTls() throws Exception {
		// The provider follows from the address's domain; the third argument picks the IMAP or
		// SMTP settings.
		EmailServiceEnity sinaCn = new EmailServiceEnity("a@sina.cn", "p", "imap");
		assertEquals("imap.sina.cn:993", sinaCn.getHOST() + ":" + sinaCn.getPORT());
		assertEquals("javax.net.ssl.SSLSocketFactory", sinaCn.initProper().getProperty("mail.imap.socketFactory.class"));
		java.util.Properties qq = new EmailServiceEnity(ME, "p", "smtp").initProper();
		assertEquals("smtp.qq.com", qq.getProperty("mail.smtp.host"));
		assertEquals("465", qq.getProperty("mail.smtp.socketFactory.port"));
		// The QQ settings use implicit SSL on 465 and also set the STARTTLS flag.
		assertEquals("true", qq.get("mail.smtp.starttls.enable"));
		java.util.Properties netease = new EmailServiceEnity("a@163.com", "p", "smtp").initProper();
		assertEquals("smtp.163.com", netease.getProperty("mail.smtp.host"));
		assertNull("no STARTTLS for 126/163/yeah.net", netease.get("mail.smtp.starttls.enable"));
		java.util.Properties outlook = new EmailServiceEnity("a@outlook.com", "p", "smtp").initProper();
		assertEquals("587", outlook.get("mail.smtp.port"));
		assertEquals("smtp-mail.outlook.com", outlook.getProperty("mail.smtp.ssl.trust"));
		assertNull("STARTTLS, not implicit SSL", outlook.getProperty("mail.smtp.socketFactory.class"));
		EmailServiceEnity other = new EmailServiceEnity("a@school.example", "p", "smtp");
		// A domain with no entry of its own falls back to a default host.
		assertEquals("smtp.263.net", other.getHOST());
		assertEquals("Sent Messages", new EmailServiceEnity(ME, "p", "imap").getMailFolderName("已发送"));
		assertEquals("[Gmail]/已删除邮件", EmailServiceEnity.getName("a@gmail.com"));
	}

	@Test
	public void addAccountChecksTheLoginOverImapSavesItAndListsIt() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		ApplicationHelper.viewUser(main, 2);
		ViewUserActivity user = (ViewUserActivity) run.next(5000);
		// With no mail account yet, the email action is expected to open the provider list.
		user.onEmailClick(null); // no mail account yet: the provider list
		MailHomeActivity home = (MailHomeActivity) run.next(3000);
		ListView providers = (ListView) home.findViewById(R.id.listview);
		// Position 1 is the QQ entry.
		providers.performItemClick(null, 1, 1); // QQ邮箱
		MailLoginActivity login = (MailLoginActivity) run.next(3000);
		// The screen's text is the failure message, so a failed check shows what was on screen.
		assertTrue(AppRunner.texts(login), AppRunner.texts(login).contains("@qq.com"));
		((EditText) login.findViewById(R.id.account)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password)).setText(PW);
		login.onLoginClick(null);

		// next() moves the looper's clock on, which the login's delayed post needs before the
		// mailbox opens.
		MailActivity box = (MailActivity) next();
		assertNotNull("the mailbox opens after the login", box);
		assertEquals(ME, MailUtil.getData(box, mailKey()).getCurrent_account());
		assertEquals(1, savedAccounts().size());
		Map<String, Object> saved = savedAccounts().get(0);
		assertEquals(ME, saved.get("account"));
		assertEquals("imap.qq.com", saved.get("receive_server"));
		assertEquals("smtp.qq.com", saved.get("send_server"));
		final ListView accounts = (ListView) box.findViewById(R.id.lv_account);
		// Two entries: the account plus the add-account item after it.
		assertTrue(waitFor(() -> accounts.getAdapter().getCount() == 2));
		assertEquals(ME, ((MailAccount) accounts.getAdapter().getItem(0)).getAccount());
		assertEquals("添加邮箱账号", ((MailAccount) accounts.getAdapter().getItem(1)).getAccount());
		ListView folders = (ListView) box.findViewById(R.id.lv_folder);
		assertEquals("收件箱", ((RenXinFolderElement) folders.getAdapter().getItem(0)).getName());
	}

	@Test
	public void aWrongPasswordSavesNoAccount() throws Exception {
		run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		main.startActivity(new Intent(main, MailHomeActivity.class));
		MailHomeActivity home = (MailHomeActivity) run.next(3000);
		((ListView) home.findViewById(R.id.listview)).performItemClick(null, 1, 1);
		MailLoginActivity login = (MailLoginActivity) run.next(3000);
		((EditText) login.findViewById(R.id.account)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		int saved = savedAccounts().size(); // the stand-in servers outlive a test
		login.onLoginClick(null);
		// The toast carries the IMAP server's refusal text.
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("LOGIN failed"));
		// Gives any delayed finish time to happen before checking the screen stayed.
		run.idle(2000);
		assertFalse(login.isFinishing());
		// Compared with the count taken before, since rows from earlier tests remain.
		assertEquals(saved, savedAccounts().size());
		assertNull(MailUtil.getData(login, mailKey()));
	}

	// ---- job 37: read mail

	/** Opens the mailbox as the app center's mail entry does, then its inbox once it has n mails. */
	private ListView openInbox(int n) throws Exception {
		Activity main = logInWithMailAccount();
		main.startActivity(new Intent(main, MailActivity.class));
		final MailActivity box = (MailActivity) run.next(3000);
		final ListView folders = (ListView) box.findViewById(R.id.lv_folder);
		// At least five folders: the inbox plus the four created in startMailServers.
		assertTrue(waitFor(() -> folders.getAdapter().getCount() >= 5));
		folders.performItemClick(null, 0, 0); // 收件箱
		final ListView lv = (ListView) run.next(3000).findViewById(R.id.listview);
		// Waits for exactly n mails, so the caller's expected count is also checked.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == n));
		return lv;
	}

	private MailDetailActivity open(ListView list, int position) throws Exception {
		list.performItemClick(null, position, position);
		final MailDetailActivity detail = (MailDetailActivity) run.next(3000);
		// The loading overlay going to GONE marks the mail's content as fetched.
		assertTrue(waitFor(() -> detail.findViewById(R.id.fl_loading).getVisibility() == android.view.View.GONE));
		return detail;
	}

	private static android.view.View button(Activity a, int id) {
		// Only the id of the passed view is set, so these tests rely on onMoreClick choosing its
		// action by id.
		android.view.View v = new android.view.View(a);
		v.setId(id);
		return v;
	}

	@Test
	public void aDeliveredMailIsListedReadAndItsAttachmentSaved() throws Exception {
		me.deliver(delivered("周五教研会通知", "王园长", "请各位老师准时参加。", "agenda.txt",
				"1. 教研\n2. 总结\n".getBytes(StandardCharsets.UTF_8)));
		final ListView lv = openInbox(1);
		run.idle(300);
		String shown = AppRunner.texts((Activity) lv.getContext());
		assertTrue(shown, shown.contains("周五教研会通知") && shown.contains("王园长"));

		final MailDetailActivity detail = open(lv, 0);
		assertTrue(waitFor(() -> AppRunner.texts(detail).contains("agenda.txt")));
		String read = AppRunner.texts(detail);
		// The count text shows one attachment.
		assertTrue(read, read.contains("王园长") && read.contains("wangwu@163.com") && read.contains("1个"));
		MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(me);
		// Opening the mail sets SEEN on the server copy.
		assertTrue("opening marks it read", inbox.getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));

		detail.findViewById(R.id.attach_layout).performClick(); // downloads it
		// The path is joined as a string, so it relies on getCacheDir ending with a separator.
		final File saved = new File(((MeansApplication) AppRunner.app()).getCurrentUser(false).getCacheDir() + "mail/agenda.txt");
		assertTrue(waitFor(() -> saved.length() > 0));
		run.idle(300);
		assertEquals("1. 教研\n2. 总结\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theListShowsTheNewestPageFirstAndLoadsOlderMailBelow() throws Exception {
		// Sixteen mails against a first page of fifteen: positions 0 to 14 hold mails 16 down to
		// 2, and loading more appends mail 1.
		for (int i = 1; i <= 16; i++)
			me.deliver(delivered("第" + i + "封", "王园长", "内容" + i, null, null));
		final ListView lv = openInbox(15);
		assertEquals("第16封", subject(lv, 0));
		assertEquals("第2封", subject(lv, 14));
		// The listener is private, so it is fetched by reflection and called as if the list had
		// been pushed up.
		java.lang.reflect.Field f = com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout.class.getDeclaredField("mPushListener");
		f.setAccessible(true);
		((com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout.OnPushLoadMoreListener) f.get(
				((Activity) lv.getContext()).findViewById(R.id.swipe_refresh))).onLoadMore();
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 16));
		assertEquals("第1封", subject(lv, 15));
	}

	private static String subject(ListView lv, int i) {
		return ((MailElement) lv.getAdapter().getItem(i)).getSubject();
	}

	@Test
	public void deletingAnInboxMailMovesItToDeletedMessages() throws Exception {
		me.deliver(delivered("广告", "王园长", "无用", null, null));
		MailDetailActivity detail = open(openInbox(1), 0);
		// Deleting from the inbox moves the mail without asking; the draft test below gets a
		// confirm dialog.
		detail.onMoreClick(button(detail, R.id.iv_del));
		assertTrue(waitFor(() -> detail.isFinishing()));
		assertEquals(0, mail.getManagers().getImapHostManager().getInbox(me).getMessageCount());
		MailFolder deleted = mail.getManagers().getImapHostManager().getFolder(me, "Deleted Messages");
		assertEquals(1, deleted.getMessageCount());
		assertEquals("广告", deleted.getMessages().get(0).getMimeMessage().getSubject());
	}

	/** In 草稿箱, tapping delete, then 取消 on the confirm, then 返回 leaves the draft there and listed. */
	@Test
	public void cancellingTheDeleteOfADraftKeepsIt() throws Exception {
		final MailFolder drafts = mail.getManagers().getImapHostManager().getFolder(me, "Drafts");
		// The draft is put in Drafts before the login, so the app finds it when the folder opens.
		drafts.appendMessage(delivered("未完成的通知", "王园长", "草稿", null, null), new Flags(Flags.Flag.DRAFT),
				new java.util.Date());
		Activity main = logInWithMailAccount();
		main.startActivity(new Intent(main, MailActivity.class));
		final ListView folders = (ListView) run.next(3000).findViewById(R.id.lv_folder);
		assertTrue(waitFor(() -> folders.getAdapter().getCount() >= 5));
		// Position 3 is the drafts folder.
		folders.performItemClick(null, 3, 3); // 草稿箱
		final ListView lv = (ListView) run.next(3000).findViewById(R.id.listview);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1));
		MailDetailActivity detail = open(lv, 0);
		detail.onMoreClick(button(detail, R.id.iv_del));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 取消
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(waitFor(() -> detail.isFinishing()));
		// No "isDele" extra in the result, so the list keeps the entry.
		assertFalse("the list keeps it", shadowOf(detail).getResultIntent().hasExtra("isDele"));
		assertEquals(1, drafts.getMessageCount());
		assertFalse(drafts.getMessages().get(0).getFlags().contains(Flags.Flag.DELETED));
		assertEquals(0, mail.getManagers().getImapHostManager().getFolder(me, "Deleted Messages").getMessageCount());
	}

	@Test
	public void replyAllAddressesTheSenderAndTheOthersButNotMe() throws Exception {
		MimeMessage m = delivered("排班表", "王园长", "请确认", null, null);
		// ME appears in both TO and CC; reply-all should drop it from both, keep OTHER in TO after
		// the sender, and leave only the third address in CC.
		m.setRecipients(Message.RecipientType.TO, ME + "," + OTHER);
		m.setRecipients(Message.RecipientType.CC, "zhaoliu@126.com," + ME);
		m.saveChanges();
		me.deliver(m);
		MailDetailActivity detail = open(openInbox(1), 0);
		detail.onMoreClick(button(detail, R.id.iv_replyall));
		MailSendActivity send = (MailSendActivity) run.next(3000);
		assertEquals("回复：排班表", ((EditText) send.findViewById(R.id.et_subject)).getText().toString());
		assertEquals("wangwu@163.com " + OTHER, ((EditText) send.findViewById(R.id.et_receiver)).getText().toString());
		assertEquals("zhaoliu@126.com", ((EditText) send.findViewById(R.id.et_cc)).getText().toString());
	}

	@Test
	public void theSenderIsAddedAsAnOutsideContact() throws Exception {
		me.deliver(delivered("家长会", "王园长", "周六", null, null));
		MailDetailActivity detail = open(openInbox(1), 0);
		detail.addUsersClick(null); // not among the contacts: offers to add
		// Item 0 of the offered choices opens the contact form filled from the sender.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		final MailContactsActivity contact = (MailContactsActivity) run.next(3000);
		assertEquals("王园长", ((EditText) contact.findViewById(R.id.edit_name)).getText().toString());
		assertEquals("wangwu@163.com", ((EditText) contact.findViewById(R.id.edit_email)).getText().toString());
		contact.onSaveClick(null);
		// Saving posts the contact to the app server, where it appears in outContacts.
		assertTrue(waitFor(() -> AppRunner.servers.store.find("outContacts", "email", "wangwu@163.com") != null));
		assertEquals("王园长", AppRunner.servers.store.find("outContacts", "email", "wangwu@163.com").get("name"));
	}

	// ---- job 38: write and send

	private MailSendActivity compose() throws Exception {
		Activity main = logInWithMailAccount();
		main.startActivity(new Intent(main, MailActivity.class));
		MailActivity box = (MailActivity) run.next(3000);
		// In the mailbox this button opens the writer; the idle lets it finish setting up.
		box.findViewById(R.id.btn_more).performClick(); // 写邮件
		MailSendActivity send = (MailSendActivity) run.next(3000);
		run.idle(500);
		return send;
	}

	/** Picks recipients as SelectMailContactsActivity returns them (outside addresses as JSON). */
	private static void pickRecipients(MailSendActivity send, String type, String... addresses) {
		// Builds a JSON array, so "a" gives [{"email":"a"}]; a comma goes before each object after
		// the first, because the length passes 1 once one is appended.
		StringBuilder out = new StringBuilder("[");
		for (String a : addresses)
			out.append(out.length() > 1 ? "," : "").append("{\"email\":\"").append(a).append("\"}");
		send.onAddToClick(null);
		// Takes the picker's intent and answers it with RESULT_OK, the field type and the JSON, as
		// if the picker had returned.
		Intent pick = shadowOf(send).getNextStartedActivity();
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("type", type).putExtra("out",
				out.append("]").toString()));
	}

	/**
	 * Opens the writer's popup menu and clicks a row: 0 sends, 1 saves a draft.
	 */
	private static void menu(MailSendActivity send, int item) {
		send.findViewById(R.id.btn_more).performClick();
		PopupWindow pop = shadowOf(AppRunner.app()).getLatestPopupWindow();
		((ListView) pop.getContentView().findViewById(R.id.list_moremenu)).performItemClick(null, item, item);
	}

	@Test
	public void aMailWrittenWithAnAttachmentIsSentOverSmtp() throws Exception {
		MailSendActivity send = compose();
		pickRecipients(send, "TO", OTHER);
		File doc = new File(AppRunner.app().getFilesDir(), "plan.txt");
		Files.write(doc.toPath(), "本周计划".getBytes(StandardCharsets.UTF_8));
		send.onFileClick(null);
		Intent files = shadowOf(send).getNextStartedActivity();
		// The file picker's answer is a list of paths under "data".
		shadowOf(send).receiveResult(files, Activity.RESULT_OK,
				new Intent().putExtra("data", new ArrayList<String>(Arrays.asList(doc.getPath()))));
		((EditText) send.findViewById(R.id.et_subject)).setText("下周计划");
		((EditText) send.findViewById(R.id.et_content)).setText("见附件");
		menu(send, 0); // 发送

		// GreenMail records what its SMTP side receives; the mail must have a text part and the
		// file.
		assertTrue(waitFor(() -> mail.getReceivedMessages().length == 1));
		MimeMessage got = mail.getReceivedMessages()[0];
		assertEquals("下周计划", got.getSubject());
		assertEquals(ME, ((InternetAddress) got.getFrom()[0]).getAddress());
		assertEquals(OTHER, ((InternetAddress) got.getRecipients(Message.RecipientType.TO)[0]).getAddress());
		Multipart mp = (Multipart) got.getContent();
		assertEquals(2, mp.getCount());
		assertTrue(String.valueOf(mp.getBodyPart(0).getContent()).contains("见附件"));
		assertEquals("plan.txt", mp.getBodyPart(1).getFileName());
		assertTrue(waitFor(() -> send.isFinishing()));
		assertEquals("邮件发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDraftIsKeptInTheDraftsFolderAndNotSent() throws Exception {
		MailSendActivity send = compose();
		((EditText) send.findViewById(R.id.et_subject)).setText("未完成的通知");
		menu(send, 1); // 保存草稿
		final MailFolder drafts = mail.getManagers().getImapHostManager().getFolder(me, "Drafts");
		assertTrue(waitFor(() -> drafts.getMessageCount() == 1));
		assertEquals("未完成的通知", drafts.getMessages().get(0).getMimeMessage().getSubject());
		assertTrue(drafts.getMessages().get(0).getFlags().contains(Flags.Flag.DRAFT));
		assertTrue(waitFor(() -> send.isFinishing()));
	}

	@Test
	public void aMalformedCopyAddressStopsTheSend() throws Exception {
		MailSendActivity send = compose();
		pickRecipients(send, "TO", OTHER);
		// Shows the copy fields so the bad address can be typed in.
		send.onCCANDBCClick(null);
		((EditText) send.findViewById(R.id.et_cc)).setText("lisi.qq.com");
		((EditText) send.findViewById(R.id.et_subject)).setText("抄送错误");
		menu(send, 0);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		String alert = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The alert names the bad copy address; after 1.5 s nothing has reached the server and the
		// writer is still open.
		assertTrue(alert, alert.startsWith("以下抄送地址中存在格式错误") && alert.contains("lisi.qq.com"));
		run.idle(1500);
		assertEquals(0, mail.getReceivedMessages().length);
		assertFalse(send.isFinishing());
	}
}
