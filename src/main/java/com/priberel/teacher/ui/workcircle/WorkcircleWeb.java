/*
 * Shows a shared link in a WebView, loading the "url" extra. When a nonzero "msgId" extra is
 * given, it builds a three-entry menu (forward, favorite, copy link) through createMoreMenu, which
 * puts the entries in a popup list opened from the more button. Forward and favorite each send
 * msgId to a server endpoint on a background thread and report the outcome in a toast posted
 * through handler to the main thread. The back key, onBackKey and the back button all finish the
 * activity; result() finishes it with an "args" extra.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.WebViewActivity;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享链接web
 * 
 */
public class WorkcircleWeb extends WebViewActivity {

	/**
	 * Page address from the "url" intent extra; it is both loaded into the WebView and copied by
	 * the "复制链接" entry.
	 */
	String url;
	public String backKeyJsListener;

	public Boolean enableBack = true;
	/**
	 * Only assigned when createMoreMenu receives two or more entries; onToolButtonClick shows it
	 * for the more button.
	 */
	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;
	/**
	 * Defaults to 0 when the intent has no "msgId" extra; 0 means no menu is built, and any other
	 * value is sent as "msgId" to the forward and favorite endpoints.
	 */
	int msgId;
	MeansApplication app;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it from the worker
	 * threads runs on the main thread.
	 */
	Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_web);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		handler = new Handler();

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		msgId = intent.getIntExtra("msgId", 0);

		app = Utility.GetApplication(this);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setText("返回");

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("分享链接");

		webView = (WebView) findViewById(R.id.webViewBlank);
		WebHelper.InitWebView(webView, this);
		webView.setLongClickable(true);

		// Loaded only after WebHelper.InitWebView has configured the view.
		webView.loadUrl(url);

		// The menu exists only for a real message id, so a plain link opened without "msgId" gets
		// no forward or favorite actions.
		if (msgId != 0) {
			onMoreMenu();
		}
	}

	/**
	 * Each entry is a map with a "text" label and an "onClick" listener and no "img" key; with
	 * three entries, createMoreMenu always takes its popup-list branch.
	 */
	private void onMoreMenu() {
		ArrayList<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> menuItem = new HashMap<String, Object>();
		menuItem.put("text", "转发");
		menuItem.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forward();
			}
		});
		menuList.add(menuItem);

		menuItem = new HashMap<String, Object>();
		menuItem.put("text", "收藏");
		menuItem.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favorite();
			}
		});
		menuList.add(menuItem);

		menuItem = new HashMap<String, Object>();
		menuItem.put("text", "复制链接");
		menuItem.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The worker thread only posts back to handler, so the clipboard copy itself runs
				// on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Utility.CopyText(url, WorkcircleWeb.this);
							}
						});

					}
				}).start();
			}
		});
		menuList.add(menuItem);

		this.createMoreMenu(menuList);
	}

	protected void onPause() {
		super.onPause();
		// 暂停应用程序时暂停JS
		webView.onPause();
	}

	protected void onResume() {
		super.onResume();
		// 唤醒应用程序时激活JS
		webView.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands args back to the caller as the "args" extra with RESULT_OK, then closes.
	 */
	public void result(String args) {
		Intent intent = new Intent();
		intent.putExtra("args", args);
		super.setResult(RESULT_OK, intent);
		finish();
	}

	private void goBack() {
		finish();
	}

	/**
	 * The back button returns RESULT_OK with an empty intent; the more button opens the popup
	 * directly below itself with no offset.
	 */
	public void onToolButtonClick(View v) {
		// 后退
		if (v.getId() == R.id.btn_back) {
			Intent intent = new Intent();
			super.setResult(RESULT_OK, intent);
			finish();

		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	private void favorite() {
		new Thread(new Runnable() {
			// Field of the runnable so the finally block and the posted toast can read what the
			// try or catch set.
			String message = null;

			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleWeb.this), true);
				args.put("msgId", msgId);

				try {
					HashMap<String, Object> result = ServerHelper.RequestService("sys", "workcircle/favorite", args,
							Utility.GetApplication(WorkcircleWeb.this));

					// The code is compared through toString, so an Integer 0 and a String "0" both
					// count as success; otherwise the server's "message" is shown if present.
					if (result.containsKey("code") && result.get("code").toString().equals("0")) {
						message = "收藏成功";
					} else if (result.containsKey("message")) {
						message = result.get("message").toString();
					} else {
						message = "收藏失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					message = "收藏失败";
				} finally {
					// Running in finally guarantees exactly one toast per attempt, including when
					// the request throws.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WorkcircleWeb.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Same flow as favorite but against "workcircle/forward", and any server message is ignored in
	 * favour of a fixed failure text.
	 */
	private void forward() {
		new Thread(new Runnable() {
			String message = null;

			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleWeb.this), true);
				args.put("msgId", msgId);

				try {
					HashMap<String, Object> result = ServerHelper.RequestService("sys", "workcircle/forward", args,
							Utility.GetApplication(WorkcircleWeb.this));

					if (result.containsKey("code") && result.get("code").toString().equals("0")) {
						message = "转发成功";
					} else {
						message = "转发失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					message = "转发失败";
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WorkcircleWeb.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/*
	 * 改变标题
	 */
	public void changeTitle(String title) {
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		// The title is passed through Utility.ToLength with a limit of 16 before display.
		txt_title.setText(Utility.ToLength(title, 16));
	}

	/**
	 * 创建更多菜单
	 * 
	 * @param buttonList
	 */
	public void createMoreMenu(List<Map<String, Object>> buttonList) {
		// Resets the more button to an icon and hides it, then chooses by entry count: an empty
		// list leaves it hidden, one entry makes the button itself the action, and two or more put
		// the entries in a popup list.
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		// Default routing to onToolButtonClick; the single-entry branch replaces this listener
		// with the entry's own.
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});

		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (buttonList.size() == 0) {
			return;
		}
		if (buttonList.size() == 1) {
			// Entries must really be HashMap instances here, or this cast throws
			// ClassCastException.
			HashMap<String, Object> map = (HashMap<String, Object>) buttonList.get(0);
			// Optional drawable resource id; without it the button shows the entry's "text"
			// instead.
			Integer img = (Integer) map.get("img");

			if (img == null) {
				btnMore.setText(map.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(img);
				// Bounds are set by hand because setCompoundDrawables, unlike
				// setCompoundDrawablesWithIntrinsicBounds, draws using the drawable's own bounds.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}

			btnMore.setOnClickListener((View.OnClickListener) map.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else {

			View moreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView lvMoreMenu = (ListView) moreMenu.findViewById(R.id.list_moremenu);

			// Kept in a field so the item-click listener can look up the entry's "onClick" by row
			// position.
			this.moreMenuList = buttonList;

			// SimpleAdapter binds each map's "img" value to the row image and its "text" value to
			// the row label.
			SimpleAdapter adapter = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			lvMoreMenu.setAdapter(adapter);
			lvMoreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
					// The entry's action runs before the popup is dismissed; if that action has
					// started finishing the activity, dismiss is skipped.
					View.OnClickListener onclickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
					onclickListener.onClick(v);
					if (WorkcircleWeb.this == null || WorkcircleWeb.this.isFinishing()) {
						return;
					}
					popMoreMenu.dismiss();
				}
			});

			// 创建PopupWindow对象
			popMoreMenu = new PopupWindow(moreMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置可获得焦点
			popMoreMenu.setFocusable(true);
			// 设置弹窗外可点击
			popMoreMenu.setOutsideTouchable(true);
			// 注意 要是点击外部空白处弹框消息 那么必须给弹框设置一个背景色 不然是不起作用的
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

			btnMore.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity outright instead of stepping back through the WebView's
		// page history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
