/*
 * Lists the current user's saved message drafts and lets the user open, delete or start new ones.
 * initData reads each JSON file in the drafts cache folder and keeps those whose sender_id matches
 * the logged-in user. It turns each kept file into a RenXinElement and sorts them newest first
 * into the shared elements list that the adapter shows. Tapping a row reopens the draft in a send
 * screen, a long press deletes both the file and the row, and the toolbar button starts a new
 * message. A send screen that returns RESULT_OK makes the list reload from disk.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.db.Msg_group;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenXinDraftsActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Backing list of the adapter. initData clears and refills it in place so the adapter keeps
	 * the same reference, and every change must be followed by notifyDataSetChanged.
	 */
	private List<RenXinElement> elements;
	private RenxinAdapter adapter;
	/**
	 * Only built when createMoreMenu gets two or more items; with the single item set up in
	 * onSelect it stays null.
	 */
	private PopupWindow popMoreMenu;
	/**
	 * Created on the main thread in onCreate, so reloads posted to it run on the UI thread.
	 */
	private Handler handler;

	private TextView titleView;
	private TextView notice;
	private FileCacheHelper renxinCache;
	/**
	 * Cache folder name shared by loading in initData and by deleting on long press.
	 */
	private final static String dirName = "taskmsg_drafts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_drafts);

		listView = (ListView) findViewById(R.id.listview);
		titleView = (TextView) findViewById(R.id.txt_title);
		notice = (TextView) this.findViewById(R.id.notice);
		titleView.setText("草稿箱");

		elements = new ArrayList<RenXinElement>();
		handler = new Handler();
		adapter = new RenxinAdapter(this, elements, new ArrayList<Msg_group>());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RenXinElement element = elements.get(position);
				// A template id above zero sends the draft to the template send screen with the
				// template id and title; otherwise it goes to the plain send screen. Both use
				// request code 1002, so a successful return reloads the list. template_id is
				// unboxed here, so it must be set on every element, which initData does.
				if (element.getTemplate_id() > 0) {
					Intent intent = new Intent(RenXinDraftsActivity.this, RenXinTemplateSendActivity.class);
					intent.putExtra("id", element.getTemplate_id());
					intent.putExtra("name", element.getHeadName());
					intent.putExtra("draft_id", element.getId());
					intent.putExtra("draft_name", element.getDraftName());
					startActivityForResult(intent, 1002);
				} else {
					Intent intent = new Intent(RenXinDraftsActivity.this, RenXinSendActivity.class);
					intent.putExtra("draft_id", element.getId());
					intent.putExtra("draft_name", element.getDraftName());
					startActivityForResult(intent, 1002);
				}
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				DialogHelper dialogHelper = new DialogHelper(RenXinDraftsActivity.this, "删除草稿");
				dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
					@Override
					public void onClick() {
						// The file is removed under the draft's stored draft_name before the row
						// is dropped, and both steps use the position captured when the press
						// happened.
						renxinCache.delete(dirName, elements.get(position).getDraftName());
						elements.remove(position);
						adapter.notifyDataSetChanged();
					}
				});

				return true;
			}
		});
		// The toolbar button is set up before data loads, and any exception escaping initData is
		// only printed, so the screen still opens.
		onSelect();

		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each file is parsed inside its own try. A file that fails to parse or lacks a required key
	 * (draft_id, draft_name, template_id, sender_id, sender_time) is skipped and the rest still
	 * load; optional keys only fill extra display fields.
	 */
	private void initData() throws Exception {

		elements.clear();
		renxinCache = new FileCacheHelper(this);
		// With no folder listing the method returns here, before the adapter refresh and the
		// notice toggle at the end.
		if (renxinCache.getFiles(dirName) == null) {
			return;
		}

		String[] files = renxinCache.getFiles(dirName);
		for (int i = 0; i < files.length; i++) {
			try {
				String values = renxinCache.get(dirName, files[i]);

				Gson gson = Utility.CreateGson();
				HashMap<String, Object> map = gson.fromJson(values, app.mapTypeToken);
				// Only files whose sender_id equals the current user's id are listed; others are
				// skipped.
				if (Integer.parseInt(map.get("sender_id").toString()) == app.getCurrentUser(false).getUser_id()) {
					RenXinElement element = new RenXinElement();
					// sender_time must be a year-month-day date followed by hours and minutes; any
					// other form makes parse throw and the file is skipped.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

					element.setType(0);
					element.setId(Integer.parseInt(map.get("draft_id").toString()));
					element.setDraftName(map.get("draft_name").toString());
					element.setTemplate_id(Integer.parseInt(map.get("template_id").toString()));
					element.setOther_id(map.get("sender_id").toString());
					element.setSend_status(-1);
					element.setSendtime(sdf.parse(map.get("sender_time").toString()));
					if (map.containsKey("title")) {
						element.setHeadName(map.get("title").toString());
					}
					if (map.containsKey("主题")) {
						element.setTitle(map.get("主题").toString());
					}
					if (map.containsKey("内容")) {
						// The preview puts the current user's name in brackets before the body, so
						// for a user named N and body hello the summary is [N]hello.
						element.setLast_summary("[" + app.getCurrentUser(false).getName() + "]"
								+ map.get("内容").toString());
					}
					if (map.containsKey("标签")) {
						// The tag entry is a nested map, and only its color value is kept.
						element.setTag_color(((HashMap<String, Object>) map.get("标签")).get("color").toString());
					}
					if (map.containsKey("语音_code")) {
						// The presence of the voice code key selects reading the duration from the
						// separate seconds key, which must then exist and hold an integer.
						element.setVoice_seconds(Integer.parseInt(map.get("语音_second").toString()));
					}
					if (map.containsKey("图片_P") || map.containsKey("拍照_P")) {
						// Photo and attachment counts act as flags: either key sets 1, not a real
						// count.
						element.setPhoto_count(1);
					}
					if (map.containsKey("附件_P")) {
						element.setAttch_count(1);
					}
					elements.add(element);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 排序
		Collections.sort(elements, new Comparator<RenXinElement>() {
			@Override
			public int compare(RenXinElement lhs, RenXinElement rhs) {
				// Comparing rhs to lhs reverses the natural order, so a draft saved at 11:05 sorts
				// above one saved at 09:30.
				Date sendtime = lhs.getSendtime();
				return rhs.getSendtime().compareTo(sendtime);
			}
		});

		adapter.notifyDataSetChanged();
		if (elements.size() == 0) {
			notice.setVisibility(View.VISIBLE);
		} else {
			notice.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers one menu entry, New, so createMoreMenu shows it as a plain icon button instead of a
	 * dropdown.
	 */
	public void onSelect() {
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.icon_add);
		map.put("text", "新        建");
		map.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newCreate();
			}
		});
		menuList.add(map);
		createMoreMenu(menuList);

	}

	@Override
	public void createMoreMenu(final List<Map<String, Object>> menuList) {
		// 添加更多下拉菜单
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		// This default listener opens the dropdown; the single-item branch below replaces it with
		// the item's own listener.
		btnMore.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});

		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		// The button stays hidden until one of the branches below makes it visible, so an empty
		// menu leaves no button.
		btnMore.setVisibility(View.INVISIBLE);
		if (menuList.size() == 0)
			return;

		if (menuList.size() == 1) {// 如果只有一个按钮，则不显示下拉菜单，直接显示图标按钮
			HashMap<String, Object> map = (HashMap<String, Object>) menuList.get(0);
			Integer src = (Integer) map.get("img");
			if (src == null) {
				// With no icon the label is shown with all spaces removed, so the padded "新
				// 建" shows as "新建".
				btnMore.setText(map.get("text").toString().replaceAll(" ", ""));
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(src);
				// setCompoundDrawables draws nothing unless bounds are set, so the icon is first
				// sized to its minimum dimensions.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}

			btnMore.setOnClickListener((android.view.View.OnClickListener) map.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else {// 如果多于一个按钮，则使用下拉菜单
				// 更多功能按钮
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			final View view = inflater.inflate(R.layout.popupwindow_moremenu, null);
			final ListView list = (ListView) view.findViewById(R.id.list_moremenu);
			SimpleAdapter adapter = new SimpleAdapter(this, menuList, R.layout.listview_moremenu, new String[] {
					"img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

					Map<String, Object> item = menuList.get(position);
					((View.OnClickListener) item.get("onClick")).onClick(itemView);
					if (RenXinDraftsActivity.this != null && !RenXinDraftsActivity.this.isFinishing()) {
						popMoreMenu.dismiss();
					}
				}
			});

			popMoreMenu = new PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true); // 加上这个popupwindow中的ListView才可以接收点击事件
			popMoreMenu.setOutsideTouchable(true); // 允许点击除ListView的其他区域响应
			// A background drawable lets the popup close on outside touches on older platform
			// versions.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful returns from the new-message (1001) or open-draft (1002) screens reload
		// the list; cancelled results and other codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
			case 1002:
				// The reload is posted rather than run inline, so it happens after this callback
				// returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							initData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				break;
			default:
				break;
			}
		}
	};

	public void newCreate() {
		String[] templateStr = { "默认模板", "自定义模板" };
		// Both choices use request 1001: the first opens the plain send screen, the second the
		// template screen.
		new DialogHelper(RenXinDraftsActivity.this).showDialogList(templateStr, new DialogHelper.OnChoiceDialogListener() {

			@Override
			public void onClick(int which) {
				switch (which) {
				case 0:// 默认
					Intent intent = new Intent(RenXinDraftsActivity.this, RenXinSendActivity.class);
					startActivityForResult(intent, 1001);
					break;
				case 1:
					Intent intent2 = new Intent(RenXinDraftsActivity.this, RenXinTemplateActivity.class);
					startActivityForResult(intent2, 1001);
					break;
				}
			}
		});
	}

	/**
	 * The back button finishes with RESULT_OK. The more button opens the dropdown, which needs
	 * popMoreMenu to have been built by the multi-item branch.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * 返回
	 */
	private void goBack() {
		// 返回
		setResult(RESULT_OK);
		finish();
	}

}
