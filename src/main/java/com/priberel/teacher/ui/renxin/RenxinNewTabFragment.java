/*
 * Builds two lists over the boxes and tags fields, shows the fixed rows at once, then onRefresh
 * loads folders and tags on a background thread and posts the results to the main thread through
 * handler. The boxes list holds the fixed boxes, the drafts and then the folders; folderStart,
 * reset by showBoxes, tells the click listener which rows are folders. onSelect and onBackKey cast
 * context to TaskmsgActivity, so the fragment must live in that activity.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任信 tab of the main screen: the message boxes (with the unread count on "未读和在办"), the
 * drafts, then the user's folders ("taskmsg/dir/getList") and tags ("taskmsg/tag/getList").
 * A box, folder or tag opens RenXinActivity on it; the drafts open RenXinDraftsActivity. The
 * tab's menu sends a 任信 or opens the templates. TaskmsgActivity calls onRefresh when a 任信
 * message arrives, once hasInit is set.
 */
public class RenxinNewTabFragment extends BaseTabFragment {

	/**
	 * Order matters: showBoxes puts the unread count on index 0. Each name is also passed to
	 * RenXinActivity as both its type and title.
	 */
	private static final String[] BOXES = { "未读和在办", "接收的", "发送的", "已办结", "已搁置", "已取消" };
	private static final String DRAFTS = "草稿箱";

	/**
	 * Turns true only after the handler and adapters exist, which onRefresh needs.
	 */
	public boolean hasInit = false;

	private Handler handler;
	private ListView lv_box;
	private ListView lv_tag;
	private List<RenXinFolderElement> boxes;
	private List<RenXinFolderElement> tags;
	private RenxinNewTabAdapter boxAdapter;
	private RenxinNewTabAdapter tagAdapter;
	/**
	 * Rows of boxes from this index on are folders.
	 */
	private int folderStart;

	public static RenxinNewTabFragment newInstance(Context context) {
		RenxinNewTabFragment fragment = new RenxinNewTabFragment();
		// Held until onCreateView replaces it with the inflated view's context.
		fragment.context = context;
		return fragment;
	}

	public RenxinNewTabFragment() {
		title = "任信";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_renxin_tab, null);
		context = view.getContext();
		handler = new Handler();
		lv_box = (ListView) view.findViewById(R.id.lv_box);
		lv_tag = (ListView) view.findViewById(R.id.lv_tag);

		boxes = new ArrayList<RenXinFolderElement>();
		tags = new ArrayList<RenXinFolderElement>();
		boxAdapter = new RenxinNewTabAdapter(context, boxes);
		boxAdapter.setLook(0);
		lv_box.setAdapter(boxAdapter);
		tagAdapter = new RenxinNewTabAdapter(context, tags);
		tagAdapter.setLook(1);
		lv_tag.setAdapter(tagAdapter);

		lv_box.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RenXinFolderElement element = boxes.get(position);
				// Both tests are needed: a user folder named "草稿箱" lies at or after folderStart
				// and so still opens as a folder.
				if (element.getName().equals(DRAFTS) && position < folderStart) {
					startActivity(new Intent(context, RenXinDraftsActivity.class));
				} else if (position >= folderStart) {
					// Folders open as type "文件夹" with their id; fixed boxes pass their own name as
					// type and title, with no id.
					openList("文件夹", element.getName(), element.getId());
				} else {
					openList(element.getName(), element.getName(), null);
				}
			}
		});
		lv_tag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RenXinFolderElement element = tags.get(position);
				openList("标签", element.getName(), element.getId());
			}
		});

		// Shows the fixed rows with no folders at once, so the list is filled while the server is
		// asked.
		showBoxes(new ArrayList<RenXinFolderElement>());
		hasInit = true;
		onRefresh();
		return view;
	}

	private void openList(String msgType, String listTitle, Integer msgTypeId) {
		Intent intent = new Intent(context, RenXinActivity.class);
		intent.putExtra("msgType", msgType);
		intent.putExtra("title", listTitle);
		// The id extra is put only when an id exists, so box lists get none.
		if (msgTypeId != null) {
			intent.putExtra("msgTypeId", msgTypeId.intValue());
		}
		startActivity(intent);
	}

	/**
	 * The fixed boxes and the drafts, then the given folders.
	 */
	private void showBoxes(List<RenXinFolderElement> folders) {
		// The list is rebuilt from empty each time, so repeated refreshes add no duplicate rows.
		boxes.clear();
		for (String box : BOXES) {
			boxes.add(new RenXinFolderElement(box, 0));
		}
		Integer unread = getApp(context).getCurrentUser(false).getNewTaskMsgCount();
		// A missing unread count is shown as 0.
		boxes.get(0).setUnread_num(unread == null ? 0 : unread);
		boxes.add(new RenXinFolderElement(DRAFTS, 0));
		// Six boxes plus the drafts make folderStart 7; with two folders, rows 7 and 8 are
		// folders.
		folderStart = boxes.size();
		boxes.addAll(folders);
		boxAdapter.notifyDataSetChanged();
	}

	/**
	 * Reloads the unread count, the folders and the tags.
	 */
	public void onRefresh() {
		// Both requests run in turn off the main thread; views are touched only in the posted
		// Runnable, on the thread that created handler in onCreateView.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed request yields an empty list, so the shown folders or tags are cleared
				// rather than kept.
				final List<RenXinFolderElement> folders = getList("taskmsg/dir/getList");
				final List<RenXinFolderElement> tagList = getList("taskmsg/tag/getList");
				handler.post(new Runnable() {
					@Override
					public void run() {
						showBoxes(folders);
						tags.clear();
						tags.addAll(tagList);
						tagAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Success is code "0"; "list" is turned back into JSON and parsed with a TypeToken to get
	 * typed elements from the generic map. Any exception, such as a missing "code", is logged and
	 * an empty list returned.
	 */
	private List<RenXinFolderElement> getList(String service) {
		List<RenXinFolderElement> list = new ArrayList<RenXinFolderElement>();
		try {
			HashMap<String, Object> resMap = ServerHelper.RequestService("sys", service,
					ServerHelper.createArgsMap(getApp(context), true), getApp(context));
			if (resMap.get("code").toString().equals("0")) {
				Gson gson = Utility.CreateGson();
				List<RenXinFolderElement> rows = gson.fromJson(gson.toJson(resMap.get("list")),
						new TypeToken<ArrayList<RenXinFolderElement>>() {
						}.getType());
				if (rows != null) {
					list.addAll(rows);
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return list;
	}

	@Override
	public void onSelect() {
		// Each menu entry is a map with "img", "text" and "onClick" keys for createMoreMenu.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.icon_add);
		map.put("text", "发送任信");
		map.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RenXinSendActivity.class));
			}
		});
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("img", R.drawable.icon_renxin);
		map.put("text", "模板");
		map.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RenXinTemplateActivity.class));
			}
		});
		data.add(map);

		((TaskmsgActivity) context).createMoreMenu(data);
		((TaskmsgActivity) context).changeTitle(title);
		((TaskmsgActivity) context).changeLeftIcon(false);
	}

	@Override
	public void onBackKey(int keyCode) {
		// 4 is Android's back key code; other keys are ignored.
		if (keyCode == 4) {
			((TaskmsgActivity) context).onBackKey();
		}
	}
}
