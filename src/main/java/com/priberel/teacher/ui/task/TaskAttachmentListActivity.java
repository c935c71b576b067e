/*
 * Lists a task's attachments fetched from the server and opens or downloads them on tap. loadData
 * fetches the list on a worker thread and refills the same list object the adapter holds. A tap
 * opens the file if it is already cached under the user's cache dir at attach/<code>/<name>;
 * otherwise it shows a horizontal progress dialog and starts a download. Download progress comes
 * back as broadcasts, and the Receiver updates the dialog only for the code stored in fileCode by
 * the tap. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.priberel.teacher.ui.task;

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

public class TaskAttachmentListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);

		handler = new Handler();
		taskId = getIntent().getStringExtra("taskId");

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("附件列表");

		// This list object is never replaced; loadData clears and refills it so the adapter keeps
		// seeing the same list.
		elements = new ArrayList<AttachmentElement>();
		listView = (ListView) findViewById(R.id.lv_attachment);
		attachmentListAdapter = new AttachmentListAdapter(this, elements);
		listView.setAdapter(attachmentListAdapter);

		// Returns at once; the rows appear later, when the worker thread's post runs.
		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AttachmentElement element = elements.get(position);

				// Example: code "c1" and name "a.pdf" give <cacheDir>attach/c1/a.pdf.
				String attachDir = app.getCurrentUser(false).getCacheDir()
						+ "attach/";
				File file = new File(attachDir + element.getCode() + "/"
						+ element.getName());
				// Taps whose code or name would resolve outside the attach folder, for example
				// through "..", are ignored without a message.
				if (!isInsideFolder(new File(attachDir), file)) {
					return;
				}
				if (file.exists()) {
					Intent intent = MediaHelper.openFile(file.getPath());
					// A null intent from MediaHelper means nothing happens; a failed start shows a
					// toast.
					if (intent != null)
						try {
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
							ApplicationHelper.toastShort(
									TaskAttachmentListActivity.this,
									"没有找到适合的程序打开该文件，请先安装");
						}

				} else {
					// Records which download the dialog follows; broadcasts for any other code are
					// ignored.
					fileCode = element.getCode();
					downloadDialog = new ProgressDialog(
							TaskAttachmentListActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(element.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					downloadDialog.setCancelable(false);
					downloadDialog.show();

					// taskId must be a decimal integer string here, or parseInt throws.
					IMHelper.downloadAttach(app, 0, element.getCode(),
							file.getPath(), "task",
							Integer.parseInt(taskId));
				}
			}
		});

		initReceiver();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator stops a sibling such as attach2 from matching the prefix attach. Example: base
	 * /x/attach/ and file /x/attach/../y resolves to /x/y, which gives false. An IOException also
	 * gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	private String taskId;
	private AttachmentListAdapter attachmentListAdapter;
	private List<AttachmentElement> elements;
	private ListView listView;
	private Handler handler;

	private void loadData() {
		final ProgressDialog pd = UIHelper
				.showLoadingDialog(TaskAttachmentListActivity.this);
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> params = ServerHelper
							.createArgsMap(app, true);
					params.put("taskId", taskId);
					HashMap<String, Object> result = ServerHelper
							.RequestService("task", "getAttachList", params, app);
					// "0" means success; "attachList" is expected to be an Object[].
					if (result.get("code").toString().equals("0")) {
						Object[] objs = (Object[]) result.get("attachList");

						Gson gson = Utility.CreateGson();
						// Turning the generic objects back into JSON lets Gson rebuild them as
						// typed AttachmentElement instances.
						String json = Utility.CreateGson().toJson(objs);
						// The list is parsed on the worker thread, then refilled and the adapter
						// notified together on the UI thread.
						final ArrayList<AttachmentElement> loaded = (ArrayList<AttachmentElement>) gson
								.fromJson(
										json,
										new TypeToken<ArrayList<AttachmentElement>>() {
										}.getType());
						// The shared list changes on the UI thread, the thread where the adapter
						// reads it.
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								attachmentListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						error = "加载数据失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "加载数据失败";
				} finally {
					// Runs on success and on failure, so the loading dialog is always closed. The
					// toast appears only when an error was set.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									TaskAttachmentListActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(
										TaskAttachmentListActivity.this,
										"加载数据失败");
							}
						}
					});
				}
			}
		}).start();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View target) {
		if (target.getId() == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentDownloadStart");
		filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
		filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
		filter.addAction("com.priberel.teacher.attachmentDownloadFail");
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null only if onCreate stopped before initReceiver ran.
		if (receiver != null) {
			this.unregisterReceiver(receiver);
		}
	}

	private Receiver receiver;
	private ProgressDialog downloadDialog;
	private String fileCode;

	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Start broadcasts are ignored; the dialog is already showing when the download
			// begins.
			if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {

			} else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// The extra has the form "code,percent"; for example "c1,42.5" sets the
					// progress to 42, since intValue drops the fraction.
					String argStr = intent.getStringExtra("args");
					final String[] args = argStr.split(",");
					String code = args[0];
					if (fileCode != null && code.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog
										.setProgress(Double.valueOf(args[1])
												.intValue());
							}
						});
					}
				}
			} else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
				// Each branch does nothing unless the tracked dialog is still showing.
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// Finish and fail broadcasts carry only the attachment code in "args".
					final String code = intent.getStringExtra("args");
					if (fileCode != null && code.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (TaskAttachmentListActivity.this != null
										&& !TaskAttachmentListActivity.this
												.isFinishing())
									downloadDialog.dismiss();
								// Redraws the rows once the download has finished.
								attachmentListAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			} else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					final String code = intent.getStringExtra("args");
					if (fileCode != null && code.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// On failure the dialog is just closed, with no message, unless
								// the activity is finishing.
								if (TaskAttachmentListActivity.this == null
										|| TaskAttachmentListActivity.this
												.isFinishing())
									return;
								downloadDialog.dismiss();
							}
						});
					}
				}
			}
		}
	}
}
