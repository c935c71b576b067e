/*
 * Shows the details behind work-circle praise and comment push messages. The activity takes a list
 * of Msg from the "appmsg" extra. For each message it schedules a background fetch of
 * "workcircle/get" keyed by the message's record id. Each fetch builds a WorkcircleElement with
 * its discussions and image codes. It then appends the element to lists the adapter reads. On
 * creation it also marks the user's unread praise and discuss messages as viewed and broadcasts a
 * zero unread count for "workcircle".
 */
package com.priberel.teacher.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description: WorkCircle 的推送消息详情
 */
public class WorkcirclePush extends BaseActivity {

	/**
	 * Shared by reference with the adapter, together with filecodes; both are appended in the same
	 * main-thread runnable, so index i in each describes the same fetched row.
	 */
	private List<WorkcircleElement> elements;
	private List<Msg> pushMsgs;
	private TextView back;
	private String filecode;
	private List<String> filecodes;
	private Handler handler;
	private List<String> images;
	private WorkcircleElement element;
	private ListView lv_workcircle;
	private WorkcirclePushAdapter adapter;
	private ImageLoader imageLoader;
	private String content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_pushdetail);
		imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
		// The loop below iterates this list directly, so the extra must be present.
		pushMsgs = (List<Msg>) this.getIntent().getSerializableExtra("appmsg");
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("详情");
		images = new ArrayList<String>();
		filecodes = new ArrayList<String>();
		elements = new ArrayList<WorkcircleElement>();
		this.lv_workcircle = (ListView) findViewById(R.id.lv_workcircle);
		this.adapter = new WorkcirclePushAdapter(this);
		// The adapter holds these same list objects, and its row count comes from elements, so the
		// list starts empty and grows as fetches finish.
		this.adapter.setData(pushMsgs, elements, filecodes);
		this.lv_workcircle.setAdapter(adapter);
		handler = new Handler();
		// Every message gets its own runnable with the same 200 ms delay. Each one starts a
		// separate thread, so responses can complete in any order.
		for(final Msg msg : pushMsgs){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData(msg.getRecord_id());
				}
			}, 200);
		}
		// 将该App的消息的ViewStatus全更改为1
		try {
			// Any exception here, including one from the update, is caught and printed, so the
			// screen still opens; the broadcast below is skipped in that case.
			DBHelper.getSession(app.getApplicationContext(), true)
					.getMsgDao()
					.getDatabase()
					.execSQL(
							"update msg set view_status = 1 where user_id="
									+ app.getCurrentUser(false).getUser_id()
									+ " and app_code in ('sys_workcircle_praise','sys_workcircle_discuss') and view_status=0");
			// 发送广播
			BroadcastHelper.getInstance().sendNativeBroadcast(
					getApplicationContext(),
					"com.priberel.teacher.appUnreadCountChange",
					new String[] { "appCode", "number" },
					new String[] { "workcircle", "0" });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取详情
	 */
	public void loadData(final int appDataId) {

		// One dialog is shown per call, and the finally block dismisses it on success or failure.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errMsg = null;
				try {
					HashMap<String, Object> args = ServerHelper
							.createArgsMap(
									Utility.GetApplication(WorkcirclePush.this),
									true);
					args.put("msgId", appDataId);
					HashMap<String, Object> respData = ServerHelper
							.RequestService(
									"sys",
									"workcircle/get",
									args,
									Utility.GetApplication(WorkcirclePush.this));
					// Only code "0" counts as success; anything else only sets errMsg.
					if (respData.get("code").toString().equals("0")) {

						HashMap<String, Object> kvMsg = (HashMap<String, Object>) respData
								.get("msg");
						Gson gson = Utility.CreateGson();
						// The response map is serialised back to JSON so Gson can map its keys
						// onto WorkcircleElement fields.
						String json = Utility.CreateGson().toJson(kvMsg);
						Utility.DebugMsg(json);
						// element and images are local to this fetch, so the posted runnable
						// adds the row built from this response.
						final WorkcircleElement element = gson.fromJson(json,
								WorkcircleElement.class);
						// Each discussion map must carry creater_id, content and createtime in
						// "yyyy-MM-dd HH:mm:ss". A missing key or other format throws, and the
						// whole row is dropped through the catch.
						Object[] kvArray = (Object[]) ((Object[]) respData.get("discussList"));
						List<WorkcircleDiscuss> discusses = new ArrayList<WorkcircleDiscuss>();
						for (Object obj : kvArray) {
							HashMap<String, Object> kv = (HashMap<String, Object>) obj;
							WorkcircleDiscuss discuss = new WorkcircleDiscuss();
							discuss.setCreater_id(Integer.valueOf(kv.get(
									"creater_id").toString()));
							discuss.setContent(kv.get("content").toString());
							discuss.setCreatetime(new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").parse(kv.get(
									"createtime").toString()));
							discusses.add(discuss);
						}
						element.setDiscusses(discusses);
						Object[] kvImageArray = (Object[]) ((Object[]) respData.get("images"));
						
						Gson gson1 = Utility.CreateGson();
						String imagesJson = Utility.CreateGson().toJson(
								kvImageArray);
						Utility.DebugMsg(imagesJson);
						final List<String> images = gson1.fromJson(imagesJson,
								new TypeToken<ArrayList<String>>() {
								}.getType());

						// Posted to the handler's thread because the adapter reads these lists
						// there. Only the first image code is kept. With no images the "filecode"
						// placeholder is added instead, which the adapter treats as text-only.
						handler.post(new Runnable() {
							public void run() {
								elements.add(element);
								if(images != null && images.size() > 0) {
									filecodes.add(images.get(0));
								}else {
									filecodes.add("filecode");
								}
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						errMsg = "加载数据失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					errMsg = "加载数据失败";
				} finally {
					UIHelper.dismissLoadingDialog(pd, WorkcirclePush.this);
				}

				// Runs after the finally block, so the dialog is already dismissed.
				if (errMsg != null) {
					ApplicationHelper.toastShort(WorkcirclePush.this,
							"加载数据失败");
				}

			}
		}).start();
	}

	/**
	 * 返回按钮
	 * 
	 * @param view
	 */
	public void onToolButtonClick(View view) {
		// Only btn_back is handled; it returns RESULT_OK with an empty intent.
		int i = view.getId();
		if (i == R.id.btn_back) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();

		}
	}

}
