/*
 * Shows a single IMAP message picked by the folder type and UID in the launching intent's
 * MailElement. It also offers reply, forward, move, delete, read toggling and attachment handling
 * for that message. loadData runs on a worker thread: it connects the store, opens the folder
 * read-write, fetches the message, marks it seen and pulls out the body, inline images and
 * attachments, then posts updateData to the main thread. The open folder and store stay in fields
 * that later worker-thread actions reuse, and goBack closes them. Attachment rows are keyed by
 * generated codes, so broadcasts can drive their progress bars.
 */
package com.priberel.teacher.ui.mail;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.plugin.MeansWebview;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.ContactsElement;
import com.priberel.teacher.ui.contact.OutContractsDetailActivity;
import com.priberel.teacher.ui.netdisc.SelectDiskFileActivity;
import com.priberel.teacher.ui.renxin.RenXinFolderElement;
import com.priberel.teacher.ui.renxin.RenXinSendActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.internet.MimeUtility;

/**
 * 邮件详情
 */
public class MailDetailActivity extends BaseActivity {

	private TextView tvName, tv_sender, tv_sub, tv_attach, tv_attachment,
			tv_content, tv_sender_mail, tv_time;
	private LinearLayout ll_defualt, ll_alter, ll_all, ll_single,
			ll_receivers, ll_ccs, ll_cc, ll_to, ll_attach;
	private FrameLayout fl_loading;
	private ImageView iv_add, flag1, flag2;// 未读标志
	/**
	 * Message summary from the launching screen; the loader thread fills in sender, body, HTML and
	 * attachments, and it is handed on to the compose screens.
	 */
	private MailElement element;
	private ProgressDialog pd;
	private String type;
	private long uid;
	private Handler handler;
	/**
	 * Set by the loader thread and left open so attachment downloads, moves, deletes and read
	 * toggles reuse the same connection; goBack closes both.
	 */
	IMAPFolder folder = null;
	IMAPStore store = null;
	EmailServiceEnity enity;
	private MailDetailActivity.Receiver receiver = null;
	/**
	 * Maps each attachment row's generated code to its ProgressBar so broadcasts carrying that
	 * code can update the right row.
	 */
	private HashMap<String, Object> otherWidget = new HashMap<String, Object>();
	private String USERNAME, PASSWORD, HOST, PORT;
	private int position;
	private MeansWebview webView;
	/**
	 * Built-in folders followed by the server's top-level folders; filled by loadData and used to
	 * build the move-target list.
	 */
	private List<RenXinFolderElement> folderLists = new ArrayList<RenXinFolderElement>();
	/**
	 * Local cache paths of the attachments in display order, passed to compose screens instead of
	 * the Attachment objects.
	 */
	private List<String> attachLists = new ArrayList<String>();
	/**
	 * isDele marks that the message leaves this folder (delete or move); isFlag marks that server
	 * state was changed, which makes goBack take the path that expunges and closes.
	 */
	private boolean isDele = false, isFlag = false;
	private View attchView;
	private PopupWindow popMoreMenu;
	/**
	 * Tracks whether the more-menu is shown, so the add/close icon can be swapped; the popup's
	 * dismiss listener resets it.
	 */
	private boolean isMore = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_detail_activity);

		fl_loading = (FrameLayout) findViewById(R.id.fl_loading);
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		ll_single = (LinearLayout) findViewById(R.id.ll_single);
		ll_receivers = (LinearLayout) findViewById(R.id.ll_receivers);
		ll_ccs = (LinearLayout) findViewById(R.id.ll_ccs);
		ll_cc = (LinearLayout) findViewById(R.id.ll_cc);
		ll_to = (LinearLayout) findViewById(R.id.ll_to);
		ll_attach = (LinearLayout) findViewById(R.id.ll_attach);
		tvName = (TextView) findViewById(R.id.tvName);
		tv_sender = (TextView) findViewById(R.id.tv_sender);
		tv_sender_mail = (TextView) findViewById(R.id.tv_sender_mail);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_sub = (TextView) findViewById(R.id.tv_sub);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_attach = (TextView) findViewById(R.id.tv_attach);
		tv_attachment = (TextView) findViewById(R.id.tv_attachment);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		flag1 = (ImageView) findViewById(R.id.flag1);
		flag2 = (ImageView) findViewById(R.id.flag2);
		webView = (MeansWebview) findViewById(R.id.webViewBlank);

		// 初始化webview
		WebHelper.InitWebView(webView, this);

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		final TextView titleView = (TextView) findViewById(R.id.txt_title);
		handler = new Handler();
		Intent intent = getIntent();
		element = (MailElement) intent.getSerializableExtra("data");
		position = intent.getIntExtra("position", 0);
		type = element.getType();
		// type names the folder the message lives in and is resolved to a server folder name in
		// loadData; uid identifies the message inside that folder.
		uid = element.getUid();
		// 设置标题
		titleView.setText(element.getSubject());
		// 创建下拉菜单
		onMorePopwindow();
		// 创建广播监听
		initReceiver();

		// Mail credentials are stored per app user under the key "<user_id>_mail"; they must be
		// read before loadData because the worker thread uses them to connect.
		MailBean map = MailUtil.getData(this, app.getCurrentUser(false)
				.getUser_id() + "_mail");
		USERNAME = map.getCurrent_account();
		PASSWORD = map.getCurrent_password();

		loadData();
	}

	/**
	 * Runs on the main thread after the loader has filled element. It appends rows to
	 * ll_receivers, ll_cc and ll_attach without clearing them, so it expects to run once per load.
	 */
	private void updateData() throws Exception {
		if (TextUtils.isEmpty(element.getSubject()))
			tv_sub.setText("(无主题)");
		else
			tv_sub.setText(element.getSubject());
		String[] senders = element.getFrom().split("<");
		String name = senders[0];
		if (name.contains("@")) {
			name = name.substring(0, name.indexOf("@"));
		}
		tvName.setText(name);
		tv_sender.setText(name);
		tv_sender_mail.setText(senders[1].replace(">", ""));
		tv_time.setText(MailUtil.getSentData(element.getSentdata()));

		// The count is shown twice, as a bare number in the header badge and with a unit in the
		// attachment section.
		if (element.getAttachments() != null
				&& element.getAttachments().size() > 0) {
			tv_attachment.setVisibility(View.VISIBLE);
			tv_attachment.setText(element.getAttachments().size() + "");
			tv_attach.setText(element.getAttachments().size() + "个");
			ll_attach.setVisibility(View.VISIBLE);
		} else {
			tv_attachment.setVisibility(View.INVISIBLE);
			ll_attach.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(element.getTo())) {
			ll_to.setVisibility(View.VISIBLE);
			String[] receivers = element.getTo().split(",");

			for (final String item : receivers) {
				View view = getLayoutInflater().inflate(
						R.layout.mail_detail_item, null);
				TextView tvName = (TextView) view.findViewById(R.id.tv_name);
				TextView tv_mail = (TextView) view.findViewById(R.id.tv_mail);
				String[] cc = item.split("<");
				String name1 = cc[0];
				if (name1.contains("@")) {
					name1 = name1.substring(0, name1.indexOf("@"));
				}
				tvName.setText(name1);
				// An entry without "<" has no separate address part, so the whole entry is shown
				// as the address.
				tv_mail.setText(cc.length > 1 ? cc[1].replace(">", "") : cc[0]);
				tvName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onContract(item);
					}
				});
				ll_receivers.addView(view);
			}
		}
		// Cc entries use the same parsing and row layout as the To list, and tapping a name checks
		// it against the contacts as well.
		if (!TextUtils.isEmpty(element.getCc())) {
			ll_ccs.setVisibility(View.VISIBLE);
			String[] receivers = element.getCc().split(",");

			for (final String item : receivers) {
				View view = getLayoutInflater().inflate(
						R.layout.mail_detail_item, null);
				TextView tvName = (TextView) view.findViewById(R.id.tv_name);
				TextView tv_mail = (TextView) view.findViewById(R.id.tv_mail);
				String[] cc = item.split("<");
				String name1 = cc[0];
				if (name1.contains("@")) {
					name1 = name1.substring(0, name1.indexOf("@"));
				}
				tvName.setText(name1);
				tv_mail.setText(cc.length > 1 ? cc[1].replace(">", "") : cc[0]);
				tvName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onContract(item);
					}
				});
				ll_cc.addView(view);
			}
		}
		if (element.getAttachments() != null) {
			for (Attachment item3 : element.getAttachments()) {
				// A fresh code per attachment row links the row, its progress bar and any download
				// or upload broadcasts for it.
				final String fileCode=Utility.GetGUID();
				final Attachment attachment = item3;
				View view = getLayoutInflater().inflate(
						R.layout.mail_loader_item, null);
				view.setTag(fileCode);
				final TextView tv_path = (TextView) view
						.findViewById(R.id.tv_path);
				ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
				LinearLayout layout = (LinearLayout) view
						.findViewById(R.id.attach_layout);
				final ProgressBar pb_transferred = (ProgressBar) view.findViewById(R.id.pb_transferred);
				layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The bar is registered under the row's code before the file operation
						// starts, so a progress broadcast for that code can find it.
						otherWidget.put(fileCode, pb_transferred);
						openFile(attachment,fileCode);
					}
				});
				// Long press offers to upload the attachment to the net disk, but only if it has
				// already been downloaded to the local cache path.
				layout.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						DialogHelper dialog = new DialogHelper(MailDetailActivity.this, "保存到网盘");
						dialog.showDialog(new DialogHelper.OnDialogListener() {
							
							@Override
							public void onClick() {
								try {
									String name = MimeUtility.decodeText(attachment.getFileName());
									String path = getAttachPath(name);
									File file = new File(path);
									// 判断文件是否存在
									if (file.exists()) {
										//保存到网盘
										saveToNetdisk(path,fileCode);
										
									} else {
										// 文件还没有下载
										Toast.makeText(MailDetailActivity.this,
												"文件还没有下载，不能保存到网盘", Toast.LENGTH_SHORT)
												.show();
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						});
						return true;
					}
				});
				ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
				iv_del.setImageResource(R.drawable.img_mail_download);
				try {
					String attachName = MimeUtility.decodeText(item3.getFileName());
					tv_path.setText(attachName);
					// The icon is picked from the decoded file name shown in the row, so the
					// extension decides it.
					iv_img.setImageResource(Utility.showFileIcon((tv_path.getText().toString())));
					//附件列表
					String path = getAttachPath(attachName);
					attachLists.add(path);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ll_attach.addView(view);
			}
		}

		webView.getSettings().setDefaultTextEncodingName("utf-8");

		// A non-empty charset field means the HTML had inline "cid:" images rewritten to local
		// files; that HTML is wrapped by getHtmlData and loaded through loadDataWithBaseURL, while
		// plain HTML goes through loadData. If there is no HTML, the text content is shown.
		if (!TextUtils.isEmpty(element.getUrl())) {
			if (TextUtils.isEmpty(element.getCharset())) {
				webView.loadData(element.getUrl(), "text/html; charset=utf-8",
						"utf-8");
			} else {
				webView.loadDataWithBaseURL(null,
						getHtmlData(element.getUrl()),
						"text/html; charset=utf-8", "utf-8", null);
			}
		} else if (!TextUtils.isEmpty(element.getContent())) {
			webView.loadData(element.getContent(),
					"text/html; charset=utf-8", "utf-8");
		}
	}

	/**
	 * Only the last path segment of the name is kept, so "a/b/report.pdf" maps to the user cache
	 * dir plus "mail/report.pdf".
	 */
	private String getAttachPath(String fileName) {
		String name = fileName == null ? null : new File(fileName).getName();
		return app.getCurrentUser(false).getCacheDir() + "mail/" + name;
	}

	/**
	 * Wraps a body fragment in a full page whose viewport and img style scale images down to the
	 * screen width.
	 */
	private String getHtmlData(String bodyHTML) {
		String head = "<head><meta name=\"viewport\" content=\"width=device-width, "
				+ "initial-scale=1.0, " + "user-scalable=no\">"
				+ " <style>img{max-width: 100%; width:auto; height:auto;}</style>"
				+ "</head>";
		return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
	}

	/**
	 * Fetches the full message in the background, then hands rendering to updateData on the main
	 * thread. The loading dialog is always dismissed in finally, whatever the outcome.
	 */
	private void loadData() {
		// The dialog is shown through the same handler that later dismisses it, so the show runs
		// before the dismiss even when the worker finishes quickly.
		handler.post(new Runnable() {
			public void run() {
				pd = UIHelper.showLoadingDialog(MailDetailActivity.this);
			}
		});
		new Thread(new Runnable() {

			public void run() {

				// The service entity derives host, port and mail session from the account; it
				// stays in a field because move resolves folder names through it.
				enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
				HOST = enity.getHOST();
				PORT = enity.getPORT();
				Session mSession = enity.getSession();

				try {

					store = (IMAPStore) mSession
							.getStore("imap");
					store.connect(HOST, USERNAME, PASSWORD);
					// The type is first mapped to a server folder name; if no mapping exists, the
					// type itself is used as the folder name.
					String name = enity.getMailFolderName(type);
					if (TextUtils.isEmpty(name)) {
						name = type;
					}
					folder = (IMAPFolder) store.getFolder(name);
					// Read-write mode is needed because the message is flagged SEEN here and later
					// flagged DELETED or copied out.
					folder.open(Folder.READ_WRITE);
					Folder[] folders = store.getDefaultFolder().list();

					folderLists.clear();
					folderLists.addAll(enity.getBaseFolders());
					folderLists.addAll(enity.getFolders(folders));

					Message message = folder.getMessageByUID(uid);

					// If no message has this UID, nothing is rendered and the loading overlay
					// stays visible.
					if (message != null) {
						// Opening an unread message marks it SEEN on the server and sets isFlag,
						// so the list screen receives seen=true on return.
						if (!message.getFlags().contains(Flags.Flag.SEEN)) {
							element.setRead(true);
							message.setFlag(Flags.Flag.SEEN, true);
							isFlag = true;
						} else {
							element.setRead(true);
						}
						element.setFrom(MailUtil.getFrom(message, true));
						Map<String, String> imageIds = new HashMap<String, String>();
						String body = MailUtil.getMailContent(
								MailDetailActivity.this, message, imageIds);
						// getMailContent fills imageIds with inline image ids mapped to local file
						// paths, and MailUtil exposes the HTML part through static getters
						// afterwards.
						Iterator<Map.Entry<String, String>> iters = imageIds
								.entrySet().iterator();

						if (!TextUtils.isEmpty(body)) {
							element.setContent(body);
						}
						String url = MailUtil.getHtmlContent();
						if (MailUtil.isHtml()) {
							element.setHtml(MailUtil.isHtml());
							if (url.contains("cid:")) {
								element.setCharset(url);
								// 将内嵌图片的cid替换为本地文件路径
								while (iters.hasNext()) {
									Map.Entry<String, String> entry = iters.next();
									url = url.replace(
											entry.getKey(),
											"file://" + entry.getValue());
								}
							}

							element.setUrl(url);
						}
						try {

							// An attachment read failure is caught here, so the message body is
							// still rendered without attachments.
							ArrayList<Attachment> list = MailUtil
									.getAttachs(message);

							if (list.size() > 0) {
								element.setAttachments(list);
								element.setHaveAttach(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// updateData touches views, so it is posted to the main thread; the
						// overlay is hidden even if rendering throws.
						handler.post(new Runnable() {
							public void run() {
								try {
									updateData();
								} catch (Exception e) {
									e.printStackTrace();
								}
								fl_loading.setVisibility(View.GONE);
								System.out.println("接收完毕！");
							}
						});

					}
				} catch (NoSuchProviderException e) {

					e.printStackTrace();

				} catch (MessagingException e) {

					e.printStackTrace();
					// Only two known server/network error texts produce a toast; other messaging
					// errors are just logged.
					if (e.getMessage() != null
							&& e.getMessage().contains(
									"Failed to load IMAP envelope")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(MailDetailActivity.this,
										"数据加载失败,请重新加载", Toast.LENGTH_LONG)
										.show();

							}
						});
					} else if (e.getMessage() != null
							&& e.getMessage().contains("Host is unresolved")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(MailDetailActivity.this,
										"网络连接失败", Toast.LENGTH_LONG).show();

							}
						});
					}
				} catch (Exception e) {

					e.printStackTrace();

				} finally {
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									MailDetailActivity.this);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The first tap downloads the attachment to the cache path; once the file exists, a tap opens
	 * it with an app chosen from its type.
	 */
	private void openFile(final Attachment attachment,final String fileCode) {

		String fileName = null;
		try {
			fileName = MimeUtility.decodeText(attachment.getFileName());
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		} 
		final String path = getAttachPath(fileName);
		File file = new File(path);
		// 判断文件是否存在
		if (!file.exists()) {
			// 文件没有的话则下载
			new Thread(new Runnable() {
				public void run() {
					try {
						// Downloading needs the folder opened by loadData; a closed folder yields
						// a network-error toast instead.
						if (!folder.isOpen()) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(MailDetailActivity.this,
											"网络连接异常", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							// 保存附件
							MailUtil.save(path, attachment,fileCode, MailDetailActivity.this);
						}
					} catch (Exception e) {

						e.printStackTrace();

					}
				}
			}).start();
		} else {

			// 打开文件
			Intent intent = MediaHelper.openFile(path);
			// A failed start, such as no app handling the type, is reported with a toast asking
			// the user to install one.
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					ApplicationHelper.toastShort(MailDetailActivity.this,
							"没有找到适合的程序打开该文件，请先安装");
				}
			}
		}
	}

	public void addUsersClick(View v) {
		onContract(element.getFrom());

	}

	/**
	 * Looks for a contact whose email occurs in the given address text; without a break, the last
	 * matching contact wins. A match opens its detail page; otherwise a dialog offers to add the
	 * raw address text as a new contact.
	 */
	private void onContract(String obj) {
		ContactsElement element = null;
		boolean isView = false;
		for (ContactsElement item : app.contactsUsers) {
			if (obj.contains(item.getEmail())) {
				isView = true;
				element = item;
			}
		}
		if (isView) {
			// 弹出到联系人
			Intent intent = new Intent(this, OutContractsDetailActivity.class);
			intent.putExtra("data", element);
			startActivity(intent);
		} else {
			DialogHelper dialog = new DialogHelper(MailDetailActivity.this, "添加联系人");
			final String email = obj;
			dialog.showDialog(new DialogHelper.OnDialogListener() {
				
				@Override
				public void onClick() {
					Intent intent2 = new Intent(MailDetailActivity.this,
							MailContactsActivity.class);
					intent2.putExtra("data", email);
					startActivity(intent2);
				}
			});
			
		}
	}

	/**
	 * Switches the header from the collapsed single-line view to the full recipient view;
	 * onHideClick reverses it.
	 */
	public void onDetailClick(View v) {
		ll_all.setVisibility(View.VISIBLE);
		ll_single.setVisibility(View.GONE);
	}

	public void onHideClick(View v) {
		ll_all.setVisibility(View.GONE);
		ll_single.setVisibility(View.VISIBLE);
	}

	/**
	 * Single click handler for the menu button and the popup items, dispatched on the clicked
	 * view's id.
	 */
	public void onMoreClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add:
			onViewShow();
			break;
		case R.id.iv_alter:// 编辑
			handler.post(new Runnable() {
				public void run() {
					forwradAlter("编辑");
					popDissmiss();
				}
			});
			break;
		case R.id.iv_del:// 删除
			// In the deleted, drafts and spam folders the delete is permanent and needs
			// confirmation; elsewhere the message is moved to the account's deleted folder without
			// asking.
			if (type.equals("已删除") || type.equals("草稿箱") || type.equals("垃圾箱")) {
				DialogHelper dialog = new DialogHelper(MailDetailActivity.this,
						"删除后邮件将无法恢复，您确定要删除吗?");
				dialog.showDelDialog(new DialogHelper.OnDialogListener() {
					
					@Override
					public void onClick() {
						isDele = true;
						isFlag = true;
						goBack(true);
					}
				});
				
			} else {
				// 保存到已删除中
				isDele = true;
				isFlag = true;
				goBack(false);
			}
			break;
		case R.id.iv_forward:// 转发
			handler.post(new Runnable() {
				public void run() {
					// If the user setting equals 1, only a plain mail forward is offered;
					// otherwise the user chooses between a mail forward (index 0) and forwarding
					// as a RenXin message.
					Integer option = app.getCurrentUser(false)
							.getDisable_taskmsg();
					if (option != null && option.intValue() == 1) {
						// 转发邮件模式
						forwradAlter("转发");
					} else {
						DialogHelper dialog = new DialogHelper(MailDetailActivity.this,
								"转发邮件", "转成任信");
						dialog.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
							
							@Override
							public void onClick(int type) {
								if(type==0)
								{
									forwradAlter("转发");
								}
								else
								{
									//转成任信模式
									String mailContent="";
									// The HTML body is preferred, a body of just "\r\n" counts as
									// empty, and the text content is the fallback.
									if(!TextUtils.isEmpty(element.getUrl())){
										mailContent = element.getUrl();
										if(mailContent.equals("\r\n"))
											mailContent ="";
									}else if(!TextUtils.isEmpty(element.getContent()))
										mailContent =element.getContent();
									Intent intent = new Intent(MailDetailActivity.this,RenXinSendActivity.class);
									intent.putExtra("mailTitle", element.getSubject());
									intent.putExtra("mailContent", mailContent);
									intent.putExtra("mailFile", (Serializable)attachLists);
									startActivity(intent);
								}
								
							}
						});
						
					}
					popDissmiss();
				}
			});
			break;
		case R.id.iv_reply:// 回复
			reply("回复");
			popDissmiss();
			break;
		case R.id.iv_replyall:// 回复全部
			reply("回复全部");
			popDissmiss();
			break;
		case R.id.iv_move:// 移动
		
				handler.post(new Runnable() {
					public void run() {
						try {
							List<String> datas = new ArrayList<String>();
							// Move targets leave out the current folder and the deleted and drafts
							// folders.
							for (RenXinFolderElement item : folderLists) {
								if (!type.equals(item.getName())
										&& !item.getName().equals("已删除")
										&& !item.getName().equals("草稿箱")) {
									datas.add(item.getName());
								}
							}
							String[] ss = new String[datas.size()];
							int i = 0;
							// Display names drop everything up to the first "/", so "INBOX/Work"
							// shows as "Work", while tempList keeps "INBOX/Work" for the move
							// itself.
							for (String item : datas) {
								if (item.contains("/")) {
									item = item.substring(
											item.indexOf("/") + 1, item.length());
								}
								ss[i++] = item;
							}
							DialogHelper dialog = new DialogHelper(MailDetailActivity.this);
							final List<String> tempList=datas;
							dialog.showDialogWithImgList(ss, new DialogHelper.OnChoiceDialogListener() {
								
								@Override
								public void onClick(int position) {
									move(tempList.get(position));
								}
							});
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			break;
		case R.id.iv_tig:// 标记未读
			toggleRead();
			popDissmiss();
			break;

		default:
			break;
		}

	}

	/**
	 * Toggles the menu icon and, for drafts, shows the edit group instead of the default action
	 * group before displaying the popup near the bottom-right corner.
	 */
	private void onViewShow() {
		if (isMore) {
			isMore = false;
			iv_add.setImageResource(R.drawable.img_mail_add);
		} else {
			isMore = true;
			iv_add.setImageResource(R.drawable.img_mail_close);
			if (type.equals("草稿箱")) {
				ll_alter.setVisibility(View.VISIBLE);
				ll_defualt.setVisibility(View.GONE);
			} else {
				ll_alter.setVisibility(View.GONE);
				ll_defualt.setVisibility(View.VISIBLE);
			}
		}
		popMoreMenu.showAtLocation(attchView, Gravity.BOTTOM|Gravity.RIGHT, DensityHelper.dip2px(this, 20),DensityHelper.dip2px(this, 80));

	}

	public void onToolButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back://返回
			goBack(false);
			break;
	
		}
	}
	/*
	 * 初始化广播监听
	 */
	private void initReceiver() {
		// Listens for attachment upload progress, finish and fail broadcasts; it is unregistered
		// in onDestroy.
		receiver = new MailDetailActivity.Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentUploadProgress");
		filter.addAction("com.priberel.teacher.attachmentUploadFinish");
		filter.addAction("com.priberel.teacher.attachmentUploadFail");
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {

			if (receiver != null)
				unregisterReceiver(receiver);
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}
	/**
	 * Leaves the screen and returns the result. Without server changes it closes the folder
	 * without expunging on a background thread and returns after 500 ms. Otherwise it applies any
	 * pending delete, closes the folder with expunge and then returns. isRealDel true only flags
	 * the message DELETED; false first copies it to the account's deleted folder.
	 */
	private void goBack(final boolean isRealDel) {
		if(!isFlag)
		{
			new Thread(new Runnable() {
				public void run() {
					try {
						if (folder != null && folder.isOpen()) {
							folder.close(false);
						}
						if (store != null && store.isConnected()) {
							store.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			handler.postDelayed(new Runnable() {
				public void run() {
					back();
				}
			}, 500);
			
		}
		else
		{
		new Thread(new Runnable() {

			public void run() {

				try {
					// isDele is also set by move after the copy, so the DELETED flag here
					// completes a move as well as a delete.
					if(isDele)
					{
					Message message = folder.getMessageByUID(uid);
					if(isRealDel)
					{
						//彻底删除
						message.setFlag(Flags.Flag.DELETED, true);
					}
					else
					{
						// The deleted folder's name is derived from the account name, and the copy
						// must succeed before the original is flagged DELETED.
						Message[] messages = new Message[] { message };
						String name = EmailServiceEnity.getName(USERNAME);
						Folder folder2 = store.getFolder(name);

						folder.copyMessages(messages, folder2);
						message.setFlag(Flags.Flag.DELETED, true);
						if (folder2 != null && folder2.isOpen()) {
							folder2.close(true);
						}
					}
					}
					// close(true) expunges, which actually removes any message flagged DELETED
					// above.
					if (folder != null && folder.isOpen()) {
						folder.close(true);
					}
					if (store != null && store.isConnected()) {
						store.close();
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							back();
						}
					}, 10);
				} catch (Exception e) {
					e.printStackTrace();
					// Even if a server step fails, the screen still returns, with the same result
					// extras.
					handler.post(new Runnable() {
						public void run() {
							back();
						}
					});
				}

			}

		}).start();
	}
	}

	/**
	 * Returns the list position, isDele when the message left the folder, and the current read
	 * state, so the caller can update its row.
	 */
	private void back() {
		Intent intent = new Intent();

		intent.putExtra("position", position);
		if (isDele) {
			intent.putExtra("isDele", true);
		}
		intent.putExtra("seen", element.isRead());
		setResult(RESULT_OK, intent);
		this.finish();
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack(false);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/*
	 * 编辑
	 */
	private void forwradAlter(String type) {

		// The element is sent without its Attachment objects, and the local cache paths go under
		// "attach" instead; this also clears the attachments held by this screen.
		element.setAttachments(null);
		Intent intent = new Intent(this, MailSendActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("data", element);
		intent.putExtra("attach",(Serializable) attachLists);
		startActivityForResult(intent, 1001);

	}

	/*
	 * 移动
	 */
	private void move(final String type) {

		// Copies the message to the chosen folder, resolving the name as loadData does, then
		// reuses the delete path: isDele here plus isFlag and goBack(true) flag the original
		// DELETED and expunge it.
		new Thread(new Runnable() {

			public void run() {

				try {
					Message message = folder.getMessageByUID(uid);
					Message[] messages = new Message[] { message };

					String name = enity.getMailFolderName(type);
					if (TextUtils.isEmpty(name)) {
						name = type;
					}
					Folder folder2 = store.getFolder(name);

					folder.copyMessages(messages, folder2);
					isDele = true;

					if (folder2 != null && folder2.isOpen()) {
						folder2.close(true);
					}

					handler.post(new Runnable() {
						public void run() {
							isFlag = true;
							goBack(true);
							Toast.makeText(MailDetailActivity.this, "邮件移动成功!",
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/*
	 * 标记未读
	 */
	private void toggleRead() {

		// Flips the read state both in element and as the server SEEN flag, then updates the
		// unread markers on the main thread after 100 ms. isFlag is set so the new state goes back
		// in the result.
		new Thread(new Runnable() {

			public void run() {

				try {
					Message message = folder.getMessageByUID(uid);

					message.getFlags();
					if (element.isRead()) {
						// 设置为未读
						element.setRead(false);
						message.setFlag(Flags.Flag.SEEN, false);
						handler.postDelayed(new Runnable() {
							public void run() {
								flag1.setVisibility(View.VISIBLE);
								flag2.setVisibility(View.VISIBLE);
								Toast.makeText(MailDetailActivity.this, "标记未读成功",
										Toast.LENGTH_SHORT).show();
							}
						}, 100);

					} else {
						// 设置为已读
						element.setRead(true);
						message.setFlag(Flags.Flag.SEEN, true);
						handler.postDelayed(new Runnable() {
							public void run() {
								flag1.setVisibility(View.GONE);
								flag2.setVisibility(View.GONE);
								Toast.makeText(MailDetailActivity.this, "标记已读成功",
										Toast.LENGTH_SHORT).show();
							}
						}, 100);
					}
					isFlag = true;
				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/**
	 * Like forwradAlter, but no attachment paths are passed, so replies carry no attachments.
	 */
	private void reply(String type) {
		element.setAttachments(null);

		Intent intent = new Intent(this, MailSendActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("data", element);
		startActivityForResult(intent, 1001);

	}
	/**
	 * Builds the more-menu popup once; ll_defualt and ll_alter live inside it and stay null until
	 * this runs, so it must run before onViewShow.
	 */
	private void onMorePopwindow() {
		attchView = LayoutInflater.from(this).inflate(
				R.layout.popwindow_mailmenu, null);
		ll_defualt = (LinearLayout) attchView.findViewById(R.id.ll_defualt);
		ll_alter = (LinearLayout) attchView.findViewById(R.id.ll_alter);
		popMoreMenu = new PopupWindow(attchView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		popMoreMenu.setOutsideTouchable(true);
		popMoreMenu.setFocusable(true);
		ColorDrawable cd = new ColorDrawable();

		popMoreMenu.setBackgroundDrawable(cd);
		// 设置popWindow的显示和消失动画
		popMoreMenu.setAnimationStyle(R.style.mystyle);
		// Covers dismissal by an outside touch as well as by code, keeping isMore and the icon in
		// step.
		popMoreMenu.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				isMore = false;
				iv_add.setImageResource(R.drawable.img_mail_add);
			}
			
		});
	}
	/**
	 * Skipped while finishing, because actions such as move or delete may already have called
	 * back().
	 */
	private void popDissmiss() {
		if(!MailDetailActivity.this.isFinishing())
			popMoreMenu.dismiss();
		
	}
	private String uploadPath, uploadCode;
	/**
	 * The chosen file and its row code are stored in fields, because the net disk picker only
	 * returns a folder and the upload starts in onActivityResult.
	 */
	private void saveToNetdisk(String filePath,String fileCode) {
		this.uploadPath=filePath;
		this.uploadCode=fileCode;
		Intent intent = new Intent(MailDetailActivity.this,
				SelectDiskFileActivity.class);
		intent.putExtra("type", "saveFile");
		
		startActivityForResult(intent, 1001);
	}
	/**
	 * Compose screens and the net disk picker all use request code 1001, so any RESULT_OK with
	 * that code starts an upload of the last stored uploadPath and uploadCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {//覆盖BaseActivity
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				// "look" and "folderId" come from the picker and default to 0 when absent.
				int look = data.getIntExtra("look", 0);
				// 文件夹id
				int folderId = data.getIntExtra("folderId", 0);
				IMHelper.uploadFile(app, look, uploadPath, uploadCode,
						folderId);
				break;
			}
		}
	}
	/**
	 * Maps upload broadcasts to attachment rows through otherWidget, and posts UI changes to the
	 * main thread; codes with no registered row are ignored.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 处理接收到的广播
				String action = intent.getAction();
				String args = intent.getStringExtra("args");
				if (action
						.equals("com.priberel.teacher.attachmentUploadProgress")) {
					// args has the form "code,percent", e.g. "abc,42.5" gives bar "abc" the value
					// 42, since the fraction is cut off.
					String[] temp = args.split(",");
					final String code = temp[0];
					final String finalValue = temp[1];
					final ProgressBar pb_transferred = (ProgressBar) otherWidget
							.get(code);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (pb_transferred != null) {
								pb_transferred
										.setVisibility(View.VISIBLE);
								pb_transferred.setProgress(Double.valueOf(
										finalValue).intValue());
							}
						}
					});
				} else if (action
						.equals("com.priberel.teacher.attachmentUploadFinish")) {
					// For finish and fail, args is the code itself; the bar is hidden and a
					// success toast or the failure message is shown.
					if (otherWidget.containsKey(args)) {
						final ProgressBar pb_downImg = (ProgressBar) otherWidget
								.get(args);
						handler.post(new Runnable() {

							@Override
							public void run() {
								pb_downImg.setVisibility(View.GONE);
								Toast.makeText(MailDetailActivity.this,
										"保存成功", Toast.LENGTH_SHORT).show();
							}
						});

					}

				} else if (action
						.equals("com.priberel.teacher.attachmentUploadFail")) {
					if (otherWidget.containsKey(args)) {
						final ProgressBar pb_downImg = (ProgressBar) otherWidget
								.get(args);
						final String msg = intent
								.getStringExtra("message");
						handler.post(new Runnable() {

							@Override
							public void run() {
								pb_downImg.setVisibility(View.GONE);
								ApplicationHelper
										.Alert(MailDetailActivity.this,
												msg);
							}
						});

					}

				}
			} catch (Exception ex) {
				Utility.DebugError(ex);
			}
		}
	}
}
