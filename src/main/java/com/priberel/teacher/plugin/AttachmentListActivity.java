/*
 * Shows the attachments of one business record, fetched from the server by appCode and, when it is
 * positive, appDataId. loadData fetches the list on a worker thread and refills the list that the
 * adapter shares. Tapping a row opens the file if it is already cached under the user's cache
 * directory as attach/<code>/<name>. Otherwise the tap shows a progress dialog and starts a
 * download. Receiver then matches download broadcasts against the remembered fileCode to drive
 * that dialog, and opens the file when the download finishes. The receiver is registered at the
 * end of onCreate and unregistered in onDestroy.
 */
package com.priberel.teacher.plugin;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentListActivity extends BaseActivity {

	private int appDataId; // 业务Id，主要和下面的appCode一起唯一确定一个业务
	private String appCode; // 业务类型Code
	private ListView listView;
	/**
	 * The same list object is handed to the adapter, so loadData changes its contents and never
	 * replaces the reference; a new list would leave the adapter showing stale rows.
	 */
	private List<AttachmentElement> elements;
	private AttachmentListAdapter attachmentListAdapter;
	/**
	 * fileCode and fileName identify the one download being tracked; a new tap overwrites them,
	 * and Receiver ignores broadcasts for any other code.
	 */
	private String fileCode;
	private String fileName;
	private ProgressDialog downloadDialog;
	/**
	 * Created in onCreate, so runnables posted from Receiver run on the thread that owns the
	 * dialog and the list.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);

		handler = new Handler();

		Intent intent = getIntent();
		// appDataId stays 0 when the extra is absent, and loadData then leaves it out of the
		// request.
		if (intent.hasExtra("appDataId"))
			appDataId = intent.getIntExtra("appDataId", 0);
		appCode = intent.getStringExtra("appCode");

		((TextView) findViewById(R.id.txt_title)).setText("附件列表");

		elements = new ArrayList<AttachmentElement>();
		listView = (ListView) findViewById(R.id.lv_attachment);
		attachmentListAdapter = new AttachmentListAdapter(this, elements);
		listView.setAdapter(attachmentListAdapter);
		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AttachmentElement element = elements.get(position);
				// The adapter's status check and the finish handler build this same path; all
				// three must stay in step, or a downloaded file will show as missing.
				File file = new File(app.getCurrentUser(false).getCacheDir()
						+ "attach/" + element.getCode() + "/"
						+ element.getName());
				if (file.exists()) {
					Intent fileIntent = MediaHelper.openFile(file.getPath());
					// openFile may return null, in which case the tap does nothing.
					if (fileIntent != null) {
						try {
							startActivity(fileIntent);
						} catch (Exception e) {
							e.printStackTrace();
							ApplicationHelper.toastShort(
									AttachmentListActivity.this, "没有找到适合的程序打开该文件，请先安装");
						}
					}
				} else {
					fileCode = element.getCode();
					fileName = element.getName();

					downloadDialog = new ProgressDialog(
							AttachmentListActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(element.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					// The dialog cannot be cancelled, so only a matching finish or fail broadcast
					// closes it.
					downloadDialog.setCancelable(false);
					downloadDialog.show();

					// The download writes to the same path checked above, so the row later reads
					// as downloaded; Receiver follows it by the attachment code.
					IMHelper.downloadAttach(app, 0, element.getCode(),
							file.getPath(), appCode, appDataId);
				}
			}
		});

		// Registered after the list and adapter exist, because the finish handler refreshes the
		// adapter.
		initReceiver();
	}

	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				try {
					HashMap<String, Object> dic = ServerHelper
							.createArgsMap(app, true);
					// A value of 0 (the default) or below is not sent, so the server receives only
					// appCode.
					if (appDataId > 0)
						dic.put("appDataId", appDataId);
					dic.put("appCode", appCode);

					HashMap<String, Object> result = ServerHelper
							.RequestService("sys", "app/getAttachList", dic,
									app);
					// Only code "0" counts as success. A missing "code" entry throws, and the
					// catch below turns that into the failure toast.
					if (result.get("code").toString().equals("0")) {
						Object[] objects = (Object[]) result.get("attachList");
						Gson gson = Utility.CreateGson();
						// attachList arrives as a plain Object[]; it is serialised back to JSON
						// and parsed with a TypeToken to get typed AttachmentElement objects.
						String json = Utility.CreateGson().toJson(objects);
						final List<AttachmentElement> loaded = (List<AttachmentElement>) gson.fromJson(
								json,
								new TypeToken<ArrayList<AttachmentElement>>() {
								}.getType());
						// The shared list is changed only inside this posted runnable, on the
						// thread where the adapter reads it.
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								attachmentListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						message = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "加载数据失败";
				} finally {
					// In finally, the loading dialog closes on success, on a failure code and on
					// an exception alike.
					UIHelper.dismissLoadingDialog(pd,
							AttachmentListActivity.this);
				}

				// message is set only on the two failure paths; the toast text is fixed whatever
				// the cause.
				if (message != null)
					ApplicationHelper.toastShort(AttachmentListActivity.this,
							"加载数据失败");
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

	/**
	 * Stays null if initReceiver never ran; onDestroy checks for that before unregistering.
	 */
	private Receiver receiver;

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
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The start broadcast needs no action, because the dialog is already showing from the
			// tap.
			if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {
			} else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// Progress args are "code,percent". For "a1,42.7", s[0] is "a1" and the dialog
					// is set to Double.valueOf("42.7").intValue() = 42.
					String args = intent.getStringExtra("args");
					final String[] s = args.split(",");
					String code = s[0];
					// Broadcasts for other attachments are dropped, so a stray download cannot
					// move this dialog.
					if (fileCode != null && code.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.setProgress(Double.valueOf(s[1])
										.intValue());
							}
						});
					}
				}
			} else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// Finish and fail broadcasts carry only the attachment code in args.
					String code = intent.getStringExtra("args");
					if (fileCode != null && code.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
								// Refreshing the adapter makes the row's status text check the
								// file again.
								attachmentListAdapter.notifyDataSetChanged();

								// 提示打开文件
								File file = new File(
										app.getCurrentUser(false).getCacheDir()
												+ "attach/" + fileCode + "/"
												+ fileName);
								Intent fileIntent = MediaHelper.openFile(file
										.getPath());
								if (fileIntent != null) {
									try {
										startActivity(fileIntent);
									} catch (Exception e) {
										e.printStackTrace();
										ApplicationHelper
												.toastShort(
														AttachmentListActivity.this,
														"没有找到适合的程序打开该文件，请先安装");
									}
								}
							}
						});
					}
				}
			} else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					String code = intent.getStringExtra("args");
					if (fileCode != null && code.equals(fileCode)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
							}
						});
					}
				}
			}
		}
	}
}
