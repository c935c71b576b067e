/*
 * Shows a paginated list of one network-disk file's versions and lets the user restore one of
 * them. Each server call runs on a new worker thread, and every UI change, including the loading
 * dialog, is posted back through `handler`. Pages are fetched by `getListFileVersion` through
 * `getPublicService`, which advances `toPage` and fills `elements`, the same list the adapter
 * displays. Pull-to-refresh resets `toPage` and replaces the list, while push-to-load-more appends
 * the next page only while `pageCount` exceeds `toPage`. A restore asks for confirmation, calls
 * `revertFile`, and on success finishes with `RESULT_OK`.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetDiskVersionActivity extends BaseActivity {

	private SuperSwipeRefreshLayout swipe_refresh;
	private ImageView headerImageView;
	private ProgressBar headerProgressBar;
	private TextView headerTextView;
	private ImageView footerImageView;
	private ProgressBar footerProgressBar;
	private TextView footerTextView;
	private Button bt_text;
	private ListView listView;
	private NetDiskVersionAdapter adapter;
	private List<NetDiskVersionInfo> elements;
	private int pageSize = 20;
	/**
	 * Number of pages loaded so far. Requests ask for `toPage + 1`, and the worker thread
	 * increments it after each response whose code is "0".
	 */
	private int toPage = 0;
	/**
	 * Total page count from the most recent successful list response; together with `toPage` it
	 * decides whether more pages remain.
	 */
	private int pageCount =0;
	private int fileId;
	/**
	 * When 1, service paths use the "public/" prefix; any other value, including the default 0,
	 * uses "personal/".
	 */
	private int look;
	private Handler handler;
	private TextView titleView;
	private TextView notice;
	private ProgressDialog pd;
	private String currentVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_disk_log);
		listView = (ListView) this.findViewById(R.id.listview);
		swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe);
		// This list instance is handed to the adapter and later mutated in place, so
		// `notifyDataSetChanged` is enough to refresh the rows.
		elements = new ArrayList<NetDiskVersionInfo>();
		handler = new Handler();

		/** 标题栏 **/
		Button backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setText("返回");
		TextView textTitle = (TextView) findViewById(R.id.txt_title);
		textTitle.setText("版本信息列表");

		/** 得到参数 **/
		Intent intent = getIntent();
		fileId = intent.getIntExtra("id", 0);
		look = intent.getIntExtra("look", 0);
		currentVersion = intent.getStringExtra("version");


		adapter = new NetDiskVersionAdapter(this,currentVersion, elements);
		listView.setAdapter(adapter);

		// 启动刷新功能
		onSwipeRefresh();

		getListFileVersion(true);

	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}else if (view.getId() == R.id.btn_add) {

		}
	}

	/**
	 * Public so the adapter's "restore" link can call it; it only confirms, then passes the
	 * version string to the private overload.
	 */
	public void revertFileVersion(final NetDiskVersionInfo ele) {
		new AlertDialog.Builder(NetDiskVersionActivity.this)
				.setTitle("恢复版本")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("确定要恢复文件到版本"+ele.getVersion()+"吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 点击“确认”后的操作
						revertFileVersion(ele.getVersion());
					}
				})
				.setNegativeButton("取消", null).show();
	}

	/**
	 * 获取文件版本信息列表
	 */
	private void getListFileVersion(boolean isClear) {
		// Asks for page `toPage + 1` with 20 rows, sorted by id descending. For example, with
		// `toPage` 0 this requests page 1.
		HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
		args.put("fileId", fileId);
		args.put("pageSize", pageSize);
		args.put("toPage", toPage + 1);
		args.put("orderName", "id");
		args.put("orderType", "desc");
		getPublicService("listFileVersion", isClear,args);
	}

	/**
	 * 恢复版本
	 */

	private void revertFileVersion(String version) {
		// Sends the file id and the chosen version; the outcome is handled by `onMyDiskService`.
		HashMap<String, Object> args = ServerHelper.createArgsMap(
				Utility.GetApplication(this), true);
		args.put("id", fileId);
		args.put("version", version);

		onMyDiskService("netdisk", "revertFile", args);
	}

	/**
	 * 网盘列表加载
	 * 
	 * @param action
	 *            服务名
	 * @param isClear
	 *            是否先清空已有列表
	 * @param args
	 *            请求参数
	 */
	private void getPublicService(String action, final boolean isClear, final HashMap<String, Object> args) {
		// Posts the loading dialog, then queries the server on a new thread. The result is applied
		// on the handler's thread, so `elements` and the adapter are only touched there.
		final String serviceName = action;
		handler.post(new Runnable() {

			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskVersionActivity.this);
			}

		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With `look` 1 and action "listFileVersion", the path becomes
					// "public/listFileVersion"; otherwise it is "personal/listFileVersion".
					String port = "personal/" + serviceName;
					if (look == 1) {
						port = "public/" + serviceName;
					}
					Utility.DebugMsg("获得文件版本信息列表服务："+Utility.CreateGson().toJson(args, args.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", port, args,
							app);
					// If the response has no "code", this throws, and the catch below dismisses
					// the dialog and shows a toast.
					String statusCode = resMap.get("code").toString();

					if (statusCode.equals("0")) {
						// Incremented here on the worker thread, before the posted runnable adds
						// the rows.
						toPage++;
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
								Gson gson = Utility.CreateGson();
								@SuppressWarnings("unchecked")
								HashMap<String, Object> data = (HashMap<String, Object>) resMap.get("dataPage");
								pageCount = Integer.parseInt(data.get("pageCount").toString());
								// The rows come back as a generic object array, so they are
								// serialized to JSON and parsed again with a `TypeToken` to get
								// typed `NetDiskVersionInfo` objects.
								Object[] rows = (Object[]) data.get("rows");
								Type listType = new TypeToken<ArrayList<NetDiskVersionInfo>>(){}.getType();
								List<NetDiskVersionInfo> itemCodes = gson.fromJson(Utility.CreateGson().toJson(rows), listType);
								// The first load and pull-to-refresh pass true and replace the
								// list; load-more passes false and appends.
								if (isClear) {
									elements.clear();
								}
								elements.addAll(itemCodes);
								adapter.notifyDataSetChanged();
							}

						});
					} else {
						// A non-zero code only dismisses the dialog, plus an alert when the
						// response carries a message; `toPage` is left unchanged, so the same page
						// is requested again next time.
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
								if (resMap.containsKey("message") && resMap.get("message") != null) {
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(NetDiskVersionActivity.this, resMap.get("message").toString());
								}
							}
						});
					}

				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
							ApplicationHelper.toastShort(NetDiskVersionActivity.this, e.getMessage());
						}

					});
				}
			}
		}).start();

	}


	/**
	 * 请求网盘服务（恢复版本）
	 * @param sys
	 *            应用名
	 * @param action
	 *            服务名
	 * @param args
	 *            请求参数
	 */
	private void onMyDiskService(final String sys, final String action,
			final HashMap<String, Object> args) {

		// The dialog runnable is posted first, so the handler runs it before any dismiss runnable
		// the worker thread posts later.
		handler.post(new Runnable() {

			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskVersionActivity.this, "数据保存中,请稍候......");
			}

		});
		new Thread(new Runnable() {
			// Set on the worker thread on failure and read by the runnable posted from `finally`.
			// It stays null on success or when the server supplied its own message.
			private String error = null;

			@Override
			public void run() {
				try {

					// The prefix follows the same `look` rule as the list request. For example,
					// "revertFile" becomes "personal/revertFile" when `look` is not 1.
					String port = "personal/" + action;
					if (look == 1) {
						port = "public/" + action;
					}

					Utility.DebugMsg("恢复版本服务："+Utility.CreateGson().toJson(args, args.getClass()));
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) ServerHelper.RequestService(sys, port, args,Utility.GetApplication(NetDiskVersionActivity.this));
					String errStr;
					if (map.get("code").toString().equals("0")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
								Toast.makeText(NetDiskVersionActivity.this, "版本恢复成功!", Toast.LENGTH_SHORT).show();
								// `RESULT_OK` lets the caller detect that the file changed before
								// this screen closes.
								setResult(RESULT_OK);
								goBack();
							}

						});
					} else {
						if (map.containsKey("message") && map.get("message") != null) {
							errStr = map.get("message").toString();
							final String message = errStr;
							handler.post(new Runnable() {

								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
									ApplicationHelper.Alert(NetDiskVersionActivity.this, message);
								}

							});
						} else {
							// No server message is available, so a generic text is stored for the
							// toast posted in `finally`.
							error = "数据保存失败";
							handler.post(new Runnable() {

								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
								}

							});
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "数据保存失败：" + e.getMessage();
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
						}

					});
				} finally {
					// Posted after the dismiss runnable in every branch, so any error toast
					// appears once the dialog is gone.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(error)) {
								ApplicationHelper.toastShort(
										NetDiskVersionActivity.this, error);
							}
						}

					});
				}
			}
		}).start();
	}

	/**
	 * 启动刷新功能
	 */
	public void onSwipeRefresh() {

		swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

			@Override
			public void onRefresh() {
				headerTextView.setText("正在刷新");
				headerProgressBar.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);

				// Resetting to 0 makes the next request ask for page 1, and `isClear` true
				// replaces the current rows.
				toPage = 0;
				getListFileVersion(true);
				// The spinner stops at once instead of waiting for the background request; the
				// loading dialog shows progress instead.
				swipe_refresh.setRefreshing(false);
				headerProgressBar.setVisibility(View.GONE);

			}

			@Override
			public void onPullDistance(int distance) {

			}

			@Override
			public void onPullEnable(boolean enable) {
				headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
				headerImageView.setVisibility(View.VISIBLE);

				headerImageView.setRotation(enable ? 180 : 0);
			}
		});

		// 设置上拉控件的HeaderView以及FooterView：
		swipe_refresh.setHeaderView(createHeaderView());

		swipe_refresh.setFooterView(createFooterView());

		swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {
				footerTextView.setText("正在加载...");

				footerImageView.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.VISIBLE);

				footerImageView.setVisibility(View.VISIBLE);
				footerProgressBar.setVisibility(View.GONE);

				// Only fetches while pages remain. For example, with `pageCount` 3 and `toPage` 3
				// no request is made and the footer simply closes.
				if (pageCount >toPage) {
					getListFileVersion(false);
				}

				swipe_refresh.setLoadMore(false);
			}

			@Override
			public void onPushDistance(int distance) {
			}

			@Override
			public void onPushEnable(boolean enable) {
				footerTextView.setText(enable ? "松开加载" : "上拉加载");

				footerImageView.setVisibility(View.VISIBLE);
				footerImageView.setRotation(enable ? 0 : 180);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View child = listView.getChildAt(firstVisibleItem);
				// At the top of the list the layout stays enabled for pull-to-refresh. Elsewhere
				// it is enabled only while more pages remain, so pushing past the last page does
				// nothing.
				if (firstVisibleItem == 0 && (child == null || child.getTop() == 0)) {
					swipe_refresh.setEnabled(true);
				} else {
					if (pageCount >toPage) {
						swipe_refresh.setEnabled(true);
					} else {
						swipe_refresh.setEnabled(false);
					}
				}

			}
		});
	}

	private View createFooterView() {
		// Stores the footer widgets in fields that the load-more listener updates, so it must run
		// before that listener can fire.
		View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
		footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
		footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
		footerProgressBar.setVisibility(View.GONE);
		footerImageView.setVisibility(View.VISIBLE);
		footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		footerTextView.setText("上拉加载更多...");
		return footerView;
	}


	private View createHeaderView() {
		// Stores the header widgets in fields that the pull-refresh listener updates; the arrow
		// starts visible and the progress bar hidden.
		View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
		headerTextView = (TextView) headerView.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return headerView;
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * Shared by the back button, the back key and a successful restore.
	 */
	private void goBack() {
		finish();
	}
}
