/*
 * Lists the attachments of one notice, given by the "noticeId" extra, and opens or downloads them
 * on tap. loadData fetches the list from the notice/getAttachList service on a worker thread and
 * swaps the items into the adapter's list on the UI thread. Tapping an item opens the cached file
 * if it exists under the user's attach directory; otherwise it shows a horizontal progress dialog
 * and asks IMHelper to download the file. Progress, finish and failure arrive as broadcasts to the
 * inner Receiver, which acts only while the dialog is showing and only when the broadcast's key
 * equals fileCode. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.priberel.teacher.ui.notice;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.common.AttachmentElement;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.task.AttachmentListAdapter;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 公告附件
 * 
 */
public class NoticeAttachmentListActivity extends BaseActivity {
	private ListView listView;
	/**
	 * This same list instance is handed to the adapter, so loads clear and refill it in place
	 * rather than replacing it.
	 */
	private List<AttachmentElement> elements;
	private AttachmentListAdapter attachmentListAdapter;

	private String noticeId;
	private Handler handler;
	/**
	 * A new dialog is made for each download. The receiver checks that it exists and is showing
	 * before touching it.
	 */
	private ProgressDialog downloadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		handler = new Handler();

		noticeId = getIntent().getStringExtra("noticeId");

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("附件列表");

		elements = new ArrayList<AttachmentElement>();
		listView = (ListView) findViewById(R.id.lv_attachment);
		attachmentListAdapter = new AttachmentListAdapter(this, elements);
		listView.setAdapter(attachmentListAdapter);
		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final AttachmentElement e = elements.get(position);
				// Files are cached at <cacheDir>attach/<code>/<name>. For example, a cache dir of
				// "/c/" with code 12 and name a.pdf gives "/c/attach/12/a.pdf".
				String attachDir = app.getCurrentUser(false).getCacheDir()
						+ "attach/";
				File attachFile = new File(
						attachDir + e.getCode() + "/" + e.getName());
				// A name that resolves outside the attach directory, such as one containing "..",
				// makes the tap do nothing and show no message.
				if (!isInsideDir(new File(attachDir), attachFile)) {
					return;
				}
				if (attachFile.exists()) {
					// When openFile returns null, the tap does nothing.
					Intent intent = MediaHelper.openFile(attachFile.getPath());
					if (intent != null) {
						try {
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
							ApplicationHelper.toastShort(
									NoticeAttachmentListActivity.this,
									"没有找到适合的程序打开该文件，请先安装");
						}
					}
				} else {
					// Set before the download starts so that the Receiver accepts broadcasts
					// carrying this code.
					fileCode = e.getCode();
					downloadDialog = new ProgressDialog(
							NoticeAttachmentListActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");// 设置标题内容
					downloadDialog.setMessage(e.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);// 设置进度条是否不明确
					downloadDialog.setCancelable(false);
					downloadDialog.show();
					// noticeId must parse as a decimal int here, or parseInt throws.
					IMHelper.downloadAttach(app, 0, e.getCode(),
							attachFile.getPath(), "notice",
							Integer.parseInt(noticeId));
				}
			}
		});
		initReceiver();
	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links before the comparison. The added
	 * separator makes /c/attach/12/a.pdf count as inside /c/attach, while /c/attach2/a.pdf and the
	 * directory itself do not. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errMessage = null;
				try {
					HashMap<String, Object> args = ServerHelper
							.createArgsMap(app, true);
					args.put("noticeId", noticeId);

					HashMap<String, Object> rr = ServerHelper
							.RequestService("notice", "getAttachList", args, app);
					// Any code other than "0" is treated as a load failure.
					if (rr.get("code").toString().equals("0")) {
						Object list = rr.get("attachList");
						Gson gson = Utility.CreateGson();
						// attachList is cast to Object[] and turned back into JSON so that Gson
						// can rebuild it as typed AttachmentElement objects. If the value is not
						// an array, the cast throws and the catch reports a failure.
						String json = Utility.CreateGson()
								.toJson((Object[]) list);
						// The items are parsed on the worker thread. The list is cleared and
						// refilled on the UI thread, together with telling the adapter.
						final List<AttachmentElement> loaded =
								gson.fromJson(json, new TypeToken<ArrayList<AttachmentElement>>() {
								}.getType());

						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								attachmentListAdapter.notifyDataSetChanged();
							}
						});

					} else {
						errMessage = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					errMessage = "加载数据失败";
				} finally {
					UIHelper.dismissLoadingDialog(pd,
							NoticeAttachmentListActivity.this);
				}
				// errMessage only decides whether the toast appears; the toast always shows the
				// same fixed text.
				if (errMessage != null) {
					ApplicationHelper.toastShort(
							NoticeAttachmentListActivity.this, "加载数据失败");
				}
			}
		}).start();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private NoticeAttachmentListActivity.Receiver receiver;
	private String fileCode;

	/**
	 * Inner so that it can read downloadDialog, fileCode, handler and the adapter. Its UI updates
	 * are posted through handler.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Download start broadcasts are received but cause no action.
			if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {
			} else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
				if (downloadDialog == null || !downloadDialog.isShowing()) {
					return;
				}
				final String args = intent.getStringExtra("args");
				// Progress args hold the file key and a value separated by a comma. For example,
				// "12,45.6" gives key "12" and progress 45 after intValue truncates the fraction.
				String temp[] = args.split(",");
				final String fileKey = temp[0];
				if (fileCode == null || !fileKey.equals(fileCode)) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						String temp[] = args.split(",");
						downloadDialog.setProgress(
								Double.valueOf(temp[1]).intValue());
					}
				});
			} else if (action
					.equals("com.priberel.teacher.attachmentDownloadFinish")) {
				if (downloadDialog == null || !downloadDialog.isShowing()) {
					return;
				}
				// Finish and fail broadcasts carry only the file key in args, with no progress
				// part.
				String fileKey = intent.getStringExtra("args");
				if (fileCode == null || !fileKey.equals(fileCode)) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						// Re-binds the list rows after the download completes.
						attachmentListAdapter.notifyDataSetChanged();
					}
				});
			} else if (action
					.equals("com.priberel.teacher.attachmentDownloadFail")) {
				if (downloadDialog == null || !downloadDialog.isShowing()) {
					return;
				}
				String fileKey = intent.getStringExtra("args");
				if (fileCode == null || !fileKey.equals(fileCode)) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Registers the receiver for four download actions; onDestroy unregisters the same instance.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentDownloadStart");
		filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
		filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
		filter.addAction("com.priberel.teacher.attachmentDownloadFail");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the case where onCreate ended before initReceiver ran.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
}
