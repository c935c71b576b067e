/*
 * Builds a task-message send form at runtime from template field definitions, which come from the
 * intent or from the "taskmsg/getTemplate" service. It inflates one row per field and shows only
 * the sub-layout for that field's type. Each row's name, type, flags and widgets go into a map in
 * lists, and later code reaches it through lists.get(currentIndex - 1), which assumes a bean's
 * index is its 1-based position in fieldLists. Rows are pre-filled from data_list, then from a
 * forwarded SendInfo, then from a saved draft. Send validates the rows, posts "taskmsg/send",
 * uploads local files and closes when upload-finish broadcasts drain uploadings. Save writes the
 * same state as JSON into the "taskmsg_drafts" cache.
 */
package com.priberel.teacher.ui.renxin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.bean.Location;
import com.priberel.teacher.common.DateTimePickDialogUtil;
import com.priberel.teacher.db.DaoSession;
import com.priberel.teacher.db.File_record;
import com.priberel.teacher.db.File_recordDao;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.AudioRecorderActivity;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.map.PoiLocationMapActivity;
import com.priberel.teacher.ui.netdisc.NetDiskInfo;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 绑定模板数据到具体的控件
 */
public class RenXinTemplateSendActivity extends BaseActivity {

	/**
	 * Template-level switches (tag, archive, remind, reply, forward and similar flags). It stays
	 * null until the intent or loadData supplies it, and onUpdateTagOrDirUi and onUpdateRemindUi
	 * do nothing while it is null.
	 */
	private TemplateInfo templateInfo;
	/**
	 * Field definitions in display order. onUpdateData turns each entry into one row and one map
	 * in lists, so positions here match positions in lists.
	 */
	private List<TemplateBean> fieldLists;
	private Handler handler;
	private LinearLayout template_layout;
	/**
	 * Holds the tag, folder and reminder views under fixed keys so the 1004 and 1005 results can
	 * update them later. Only one set is kept, so a later call that registers the same keys
	 * replaces the earlier views.
	 */
	private HashMap<String, Object> other_widget = new HashMap<String, Object>();
	/**
	 * One map per rendered field, in fieldLists order. The keys "name", "type", "isMulti",
	 * "not_null" and "widget" are always set; "widget1", "widget2", "value" and "user_dep" are
	 * added only for the types that use them. onSend and onSave read the user's input back only
	 * through these maps.
	 */
	private List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
	/**
	 * True while a voice file is playing. A tap on the voice icon toggles it, and
	 * voicePlayListener.onFinish resets it when playback ends by itself.
	 */
	private boolean playing;
	private PopupWindow popMoreMenu;
	private ProgressDialog pd;
	/**
	 * data_list maps keys of the form "field_<id>" to values handed over from a previous template
	 * (read by onValues). video is the voice descriptor with "code" and "seconds". A non-null
	 * video counts as "voice present" for the required check and is sent as that field's value.
	 */
	private HashMap<String, Object> data_list, video = null;
	/**
	 * Request codes for startActivityForResult. The tag/folder picker uses the literal 1004 and
	 * the reminder screen uses 1005, so new codes must avoid those values as well.
	 */
	private static final int USER_DEP = 1002, DEL_PHOTO = 1003,
			DATA_LIST = 1000, LOCATION = 1001;
	/**
	 * template_id is sent as "templateId". audioSeconds is the recording length. msgId is the
	 * "taskmsgId" returned by send, and createFileRecordMsg stores it as the group id of each
	 * upload record.
	 */
	private int template_id, audioSeconds, msgId;
	/**
	 * Reminder settings come from RemindConfigActivity or from a draft. An empty remindType means
	 * onSend and onSave leave out all reminder keys.
	 */
	private String title, audioFilePath, audioFileCode, remindType, remindRange,
			remindTime, remindUser, remindNames;
	/**
	 * Present only when forwarding. Its title, content, barcode, location and voice pre-fill rows,
	 * and its allow flags replace the template's flags in onSend.
	 */
	private SendInfo sendinfo;
	/**
	 * attachs and fileLits are parallel lists: the Info at position i describes entry i of
	 * fileLits. That entry is a local path when it contains "/" or ".", and otherwise a server or
	 * netdisk code. updateFile and onSend index both lists together, so every add and remove must
	 * touch both.
	 */
	private List<Info> attachs = new ArrayList<Info>();
	private List<String> fileLits = new ArrayList<String>();
	private Location location = null;
	private VoicePlayListener voicePlayListener;

	/**
	 * photoLists/photoPics serve the "photo" row and takeLists/takePics serve the "camera" row.
	 * Each pair follows the same parallel path-or-code rule as attachs/fileLits.
	 */
	private List<Info> photoLists = new ArrayList<Info>();
	private List<String> photoPics = new ArrayList<String>();
	private List<Info> takeLists = new ArrayList<Info>();
	private List<String> takePics = new ArrayList<String>();
	/**
	 * subject is captured from the "主题" row in onSend and stored as the group name of upload
	 * records. currentTagId and currentDirsIds are passed to RenXinMoveActivity as the preselected
	 * value, with folder ids comma-joined.
	 */
	private String subject, currentTagId = "", currentDirsIds = "";
	/**
	 * The users currently chosen in the rows named "接收人", "抄送" and "密送". They are passed as a
	 * three-element list to the reminder screen.
	 */
	private ArrayList<HashMap<String, Object>> toList = new ArrayList<HashMap<String, Object>>(),
			ccList = new ArrayList<HashMap<String, Object>>(),
			bccList = new ArrayList<HashMap<String, Object>>();
	/**
	 * The chosen tag as id/name/color, or null when no tag is set. onSend and onSave include it
	 * only when it is non-null.
	 */
	private HashMap<String, Object> tagMap;
	/**
	 * Folder ids sent with the message. The parallel dirLists field holds id/name maps, and only
	 * those are saved in drafts.
	 */
	private List<Integer> dirList = new ArrayList<Integer>();
	private Receiver receiver = null;
	/**
	 * finishTimeIndex is the index of the last datetime row whose picker was opened (0 when none
	 * was opened), and the reminder click reads the finish time from it. currentIndex is set by
	 * whichever row launched a picker so onActivityResult can find its widgets. draftId > 0 means
	 * a draft is being edited.
	 */
	private int finishTimeIndex = 0, currentIndex = 0, draftId = 0;

	private DaoSession session;
	private File_recordDao recordDao;

	/**
	 * isNoFile starts true. onSend clears it when any attachment or picture is still a local path,
	 * and onService then uploads before closing instead of closing at once.
	 */
	private boolean isNoFile = true, remind_workdate;

	/**
	 * Reads the extras, opens the database session used for upload records, builds the menu and
	 * registers the receiver. It then builds rows from the fields carried in the intent, or
	 * fetches the template when no fields were passed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_template_send);
		template_layout = (LinearLayout) findViewById(R.id.template_layout);
		Button button = (Button) findViewById(R.id.btn_back);
		TextView txt = (TextView) findViewById(R.id.txt_title);

		// recordDao is used only by setFileRecord, which runs after a successful send when files
		// are uploaded.
		session = DBHelper.getSession(this, true);
		recordDao = session.getFile_recordDao();

		button.setText("返回");
		handler = new Handler();
		fieldLists = new ArrayList<TemplateBean>();
		Intent intent = getIntent();
		template_id = intent.getIntExtra("id", 0);
		title = intent.getStringExtra("name");
		// The template may arrive ready-made. Otherwise loadData fills templateInfo from the
		// server response.
		if (intent.hasExtra("template")) {
			templateInfo = (TemplateInfo) intent.getSerializableExtra("template");
		}
		// Forwarding passes the field list, attachments and photos together with sendinfo. These
		// replace the empty defaults, so fieldLists is non-empty and the server fetch is skipped.
		if(intent.hasExtra("sendinfo")){
			sendinfo = (SendInfo) intent.getSerializableExtra("sendinfo");
			fieldLists = (List<TemplateBean>) intent.getSerializableExtra("fields");
			attachs = (List<Info>) intent.getSerializableExtra("attach");
			forwardPhotos = (List<Info>) intent.getSerializableExtra("photo");
		}

		if (intent.hasExtra("data_list")) {
			data_list = (HashMap<String, Object>) intent
					.getSerializableExtra("data_list");
		}

		// draftId > 0 switches onUpdateData, onUpdateTagOrDirUi and onUpdateRemindUi into restore
		// mode. draftName is the cache key the draft JSON is read from and later rewritten under.
		if (intent.hasExtra("draft_id")) {
			draftId = intent.getIntExtra("draft_id", 0);
			draftName = intent.getStringExtra("draft_name");
		}

		txt.setText(title);
		// 加载更多菜单
		onSelect();
		// 初始化附件上传完成接收器
		initReceiver();

		// Building the rows runs on the main thread. Posting it 100 ms later lets the loading
		// dialog show first. onUpdateData dismisses that dialog when it finishes.
		if (fieldLists.size() > 0) {
			pd = UIHelper.showLoadingDialog(RenXinTemplateSendActivity.this,
					"正在加载界面,请稍候......");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						onUpdateData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 100);

		} else {
			loadData();
		}
	}

	/**
	 * 初始化附件上传完成接收器
	 */
	private void initReceiver() {
		// The receiver listens for "com.priberel.teacher.attachmentUploadFinish". It stays
		// registered for the activity's life and is unregistered in onDestroy.
		receiver = new RenXinTemplateSendActivity.Receiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.priberel.teacher.attachmentUploadFinish");
		registerReceiver(receiver, iFilter);
	}

	/**
	 * 加载模板数据
	 */
	private void loadData() {
		// The loading dialog is posted to the main thread. The network call runs on a new thread,
		// and each UI step afterwards is posted back through handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(RenXinTemplateSendActivity.this, "正在获取模板数据,请稍候......");
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The request asks for the template with its fields in one call. A "code" of
					// "0" in the response means success.
					HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
					argsMap.put("id", template_id);
					argsMap.put("getFields", true);
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getTemplate", argsMap, app);
					final String code = resMap.get("code").toString();
					if (code.equals("0")) {
						HashMap<String, Object> template = (HashMap<String, Object>) resMap.get("template");
						Gson gson = Utility.CreateGson();
						// The template comes back as a generic HashMap and the fields as Object[].
						// Serializing them back to JSON with the app's Gson and parsing again
						// turns them into TemplateInfo and a typed List<TemplateBean>.
						String json = gson.toJson(template);
						templateInfo = gson.fromJson(json, TemplateInfo.class);
						Object[] fields;
						fields = (Object[]) resMap.get("fields");
						json = gson.toJson(fields);
						fieldLists.clear();
						fieldLists = gson.fromJson(json,new TypeToken<ArrayList<TemplateBean>>() {}.getType());
						// onUpdateData inflates views, so it is posted to the main thread. It
						// dismisses the loading dialog itself.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									onUpdateData();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						// On a non-zero code the dialog is dismissed, and the server's "message"
						// is shown only when the response carries one.
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
							}
						});
						if (resMap.containsKey("message")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(RenXinTemplateSendActivity.this, resMap.get("message").toString());
								}
							});
						}
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					// On an exception, such as a network or parse failure, the dialog is dismissed
					// and a short toast shows the exception message.
					final String error = "获取模板数据失败: " + e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
							if (error != null) {
								ApplicationHelper.toastShort(RenXinTemplateSendActivity.this, error);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 绑定模板数据,加载模板
	 *
	 * @throws Exception
	 */
	private void onUpdateData() throws Exception {
		// Loads the draft map first, when editing a draft. It then inflates each field's row into
		// template_layout in order and registers its map in lists. The loading dialog is dismissed
		// 200 ms after the loop.
		lists.clear();
		HashMap<String, Object> map = null;
		// The draft is read from the "taskmsg_drafts" cache under draftName. When draftId is 0,
		// map stays null, so every later draft lookup tests draftId > 0 before touching map.
		if(draftId>0){
			FileCacheHelper cacheHelper = new FileCacheHelper(this);
			String str=null;
			try {
				str = cacheHelper.get("taskmsg_drafts", draftName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			map = Utility.CreateGson().fromJson(str, app.mapTypeToken);
		}
		for (final TemplateBean bean : fieldLists) {
			View rootView = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
			rootView.setTag(bean.getIndex());
			template_layout.addView(rootView);
			View tag_up = rootView.findViewById(R.id.upper_space);
			View tag_down = rootView.findViewById(R.id.lower_space);
			// A spacing value of 1 shows the spacer view above or below the row. Any other value
			// leaves the layout's default.
			if (bean.getTop_spacing() == 1) {
				tag_up.setVisibility(View.VISIBLE);
			}
			if (bean.getBottom_spacing() == 1) {
				tag_down.setVisibility(View.VISIBLE);
			}

			final String type = bean.getType();
			/*
			 * widget 即是界面的元素控件
			 * other_widget 用来管理标签、文件夹和提醒控件
			 */
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("name", bean.getName());
			hashMap.put("type", type);
			hashMap.put("isMulti", bean.getMulti());
			hashMap.put("not_null", bean.getNot_null());

			if(type.equals("text")){
				LinearLayout ll_single = (LinearLayout)rootView.findViewById(R.id.ll_single);
				View option_single = rootView.findViewById(R.id.option_single);
				TextView tv_label = (TextView)rootView.findViewById(R.id.tv_single);
				EditText et_single1 = (EditText)rootView.findViewById(R.id.et_single1);
				EditText et_single2 = (EditText)rootView.findViewById(R.id.et_single2);
				ll_single.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_single.setVisibility(View.VISIBLE);
				}
				//	是否显示标签名称 : 0时,标签名称显示在输入框之内,否则在输入框之前显示
				if(bean.getShow_label() == 0){
					et_single1.setVisibility(View.VISIBLE);
					et_single1.setHint("请输入"+bean.getName());
					hashMap.put("widget",et_single1);
					// The "主题" row of a forwarded message gets "FW:" plus the original title; for
					// example, the title "周报" becomes "FW:周报". Other text rows take their value
					// from data_list. The draft value, checked afterwards, overrides both.
					if(bean.getName().equals("主题") ){
						if(sendinfo != null && !TextUtils.isEmpty(sendinfo.getTitle()))
							et_single1.setText("FW:"+sendinfo.getTitle());
					}else{
						String r = onValues(bean.getId());
						if (r != null) {
							et_single1.setText(r);
						}
					}
					if(draftId>0&&map.containsKey(bean.getName())){
						et_single1.setText(map.get(bean.getName()).toString());
					}
				}else{
					tv_label.setVisibility(View.VISIBLE);
					et_single2.setVisibility(View.VISIBLE);
					tv_label.setText(bean.getName());
					hashMap.put("widget",et_single2);
					if(bean.getName().equals("主题") ){
						if(sendinfo != null && !TextUtils.isEmpty(sendinfo.getTitle()))
							et_single2.setText("FW:"+sendinfo.getTitle());
					}else{
						String r = onValues(bean.getId());
						if(r != null){
							et_single2.setText(r);
						}
					}
					if(draftId>0&&map.containsKey(bean.getName())){
						et_single2.setText(map.get(bean.getName()).toString());
					}
				}
			}else if(type.equals("textarea")){
				LinearLayout ll_area = (LinearLayout)rootView.findViewById(R.id.ll_area);
				View option_area = rootView.findViewById(R.id.option_area);
				EditText et_area = (EditText)rootView.findViewById(R.id.et_area);
				ll_area.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_area.setVisibility(View.VISIBLE);
				}
				et_area.setHint("请输入"+bean.getName());
				hashMap.put("widget",et_area);
				if(bean.getName().equals("内容") ){
					if(sendinfo != null  && !TextUtils.isEmpty(sendinfo.getContent()))
						et_area.setText(sendinfo.getContent());
				}else{
					String r = onValues(bean.getId());
					if(r != null){
						et_area.setText(r);
					}
				}
				if(draftId>0&&map.containsKey(bean.getName())){
					et_area.setText(map.get(bean.getName()).toString());
				}
			}else if(type.equals("switch")){
				LinearLayout ll_switch = (LinearLayout)rootView.findViewById(R.id.ll_switch);
				View option_switch = rootView.findViewById(R.id.option_switch);
				TextView tv_switch = (TextView)rootView.findViewById(R.id.tv_switch);
				Switch switch_widget = (Switch)rootView.findViewById(R.id.switch_widget);
				hashMap.put("widget",switch_widget);
				ll_switch.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_switch.setVisibility(View.VISIBLE);
				}
				tv_switch.setText(bean.getName());
				// texts gives the switch labels: texts[0] is shown when on and texts[1] when off.
				// The comma-separated values are kept under "value" and used by onSend and onSave.
				String[] texts = bean.getTexts().split(",");
				switch_widget.setTextOff(texts[1]);
				switch_widget.setTextOn(texts[0]);
				hashMap.put("value",bean.getValues());
				switch_widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					}
				});
				// When restoring, a saved value equal to values[0] leaves the switch off and one
				// equal to values[1] turns it on. With values "a,b", the draft value "b" restores
				// the checked state, matching onSave, which stores split[1] when checked.
				if(draftId>0&&map.containsKey(bean.getName())){
					String[] values = bean.getValues().split(",");
					for (int i = 0; i < values.length; i++) {
						if(values[i].equals(map.get(bean.getName()).toString())){
							if(i == 0){
								switch_widget.setChecked(false);
							}else if(i == 1){
								switch_widget.setChecked(true);
							}
						}
					}
				}
			}else if(type.equals("number") || type.equals("money") || type.equals("password") ||
					type.equals("email") || type.equals("mobile") || type.equals("tel") ||
					type.equals("postCode") || type.equals("idCard")){

				LinearLayout ll_widget2 = (LinearLayout)rootView.findViewById(R.id.ll_widget2);
				View option_tag2 = rootView.findViewById(R.id.option_tag2);
				TextView tv_label2 = (TextView)rootView.findViewById(R.id.label2);
				EditText edit2 = (EditText)rootView.findViewById(R.id.edit2);
				hashMap.put("widget",edit2);
				ll_widget2.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_tag2.setVisibility(View.VISIBLE);
				}
				tv_label2.setText(bean.getName());
				// Each input type gets a maximum length, such as 15 for number and money, 11 for
				// mobile and 6 for postCode. Most also get an input type that picks the keyboard.
				// Format checking happens only at send time through Utility.isCheck.
				if(type.equals("number") || type.equals("money")){
					// 输入字符长度
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(15) };
					edit2.setFilters(filters);
				}else if(type.equals("password")){
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(30) };
					edit2.setFilters(filters);
					edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}else if(type.equals("email")){
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(50) };
					edit2.setFilters(filters);
					edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}else if(type.equals("mobile")){
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(11) };
					edit2.setFilters(filters);
					edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(type.equals("tel")){
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(13) };
					edit2.setFilters(filters);
					edit2.setInputType(InputType.TYPE_CLASS_PHONE);
				}else if(type.equals("postCode")){
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(6) };
					edit2.setFilters(filters);
					edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(type.equals("idCard")){
					InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(18) };
					edit2.setFilters(filters);
					edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				// 赋值
				String r = onValues(bean.getId());
				if (r != null) {
					edit2.setText(r);
				}
				if(draftId > 0 && map.containsKey(bean.getName())){
					edit2.setText(map.get(bean.getName()).toString());
				}
			}else if(type.equals("user") || type.equals("dep") || type.equals("location")
					|| type.equals("barcode") || type.equals("date") || type.equals("time")
					|| type.equals("datetime") || type.equals("list") || type.equals("voice") ||
					type.equals("file")){
				// 模板的选项的控件全部显示到一个布局里
				final LinearLayout ll_widget1 = (LinearLayout)rootView.findViewById(R.id.ll_widget1);
				final View  option_tag1 =  rootView.findViewById(R.id.option_tag1);
				ImageView icon1 = (ImageView)rootView.findViewById(R.id.icon1);
				TextView label1 = (TextView)rootView.findViewById(R.id.label1);
				final TextView text1 =(TextView)rootView.findViewById(R.id.text1);
				final ImageView iv_voice = (ImageView)rootView.findViewById(R.id.iv_voice);
				final TextView tv_second = (TextView)rootView.findViewById(R.id.tv_second);
				final TextView voice_del = (TextView)rootView.findViewById(R.id.voice_del);
				hashMap.put("widget",text1);
				ll_widget1.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_tag1.setVisibility(View.VISIBLE);
				}
				label1.setText(bean.getName());
				// 显示模板选项icon的图标
				if(bean.getShow_icon() == 0){
					icon1.setVisibility(View.GONE);
				}else {
					if (type.equals("user")) {
						icon1.setImageResource(R.drawable.renxin_person);
					} else if (type.equals("dep")) {
						icon1.setImageResource(R.drawable.renxin_depart);
					} else if (type.equals("location")) {
						icon1.setImageResource(R.drawable.renxin_location);
					} else if (type.equals("barcode")) {
						icon1.setImageResource(R.drawable.renxin_scan);
					} else if (type.equals("voice")) {
						icon1.setImageResource(R.drawable.renxin_voice);
					} else if (type.equals("file")) {
						icon1.setImageResource(R.drawable.renxin_attach);
					}
				}
				// For a "list" row, text1's tag holds the chosen values comma-joined, and its text
				// shows the matching labels joined by "、". RenXinDataListActivity receives the
				// current tag as "check_values" so it can preselect them.
				if(type.equals("list")){
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							Intent intent = new Intent(RenXinTemplateSendActivity.this,RenXinDataListActivity.class);
							intent.putExtra("data_list",bean);
							if(text1.getTag() != null){
								intent.putExtra("check_values",text1.getTag().toString());
							}
							startActivityForResult(intent,DATA_LIST);
						}
					});
					//	获取模板传过来的数据
					String r = onValues(bean.getId());
					if(r != null){
						String[] texts = bean.getTexts().split(",");
						String[] values = bean.getValues().split(",");
						String[] temp = r.split(",");
						String text = "";
						for (String t : temp) {
							for (int i = 0; i < values.length; i++) {
								if(values[i].equals(t)){
									if(!text.equals("")){
										text+="、";
									}
									text += texts[i];
								}
							}
						}
						text1.setText(text);
						text1.setTag(r);
					}
					//从草稿中获取之前保存的数据
					if(draftId>0&&map.containsKey(bean.getName())){
						String text = map.get(bean.getName()).toString();
						String[] texts = bean.getTexts().split(",");
						String[] values = bean.getValues().split(",");
						String[] temp = text.split(",");
						text = "";
						for (String t : temp) {
							for (int i = 0; i < values.length; i++) {
								if(values[i].equals(t)){
									if(!text.equals("")){
										text+="、";
									}
									text += texts[i];
								}
							}
						}
						text1.setText(text);
						text1.setTag(map.get(bean.getName()).toString());
					}
				} else if(type.equals("barcode")){
					hashMap.put("widget", ll_widget1);
					hashMap.put("widget1", text1);
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							MediaHelper.BarcodeScanner(RenXinTemplateSendActivity.this);
						}
					});
					String code="";
					// A draft code takes precedence over a forwarded barcode. Only a non-empty
					// code builds the inline barcode view.
					if(draftId>0&&map.containsKey(bean.getName())){
						code = map.get(bean.getName()).toString();
					}else{
						if(sendinfo != null &&!TextUtils.isEmpty(sendinfo.getBarcode())){
							code = sendinfo.getBarcode();
						}
					}
					if(!TextUtils.isEmpty(code)){
						final View barcode_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
						// The barcode view is tagged with the bean index, so a new code first
						// removes the previous view found by that tag inside this row.
						if(ll_widget1.getTag() != null){
							ll_widget1.removeView(ll_widget1.findViewWithTag(bean.getIndex()));
						}
						ll_widget1.setTag(code);
						barcode_view.setTag(bean.getIndex());
						ll_widget1.addView(barcode_view);
						LinearLayout ll_barcode = (LinearLayout) barcode_view.findViewById(R.id.ll_barcode);
						TextView code_text = (TextView) barcode_view.findViewById(R.id.code_text);
						TextView copy = (TextView) barcode_view.findViewById(R.id.copy);
						final TextView open = (TextView) barcode_view.findViewById(R.id.open);
						TextView delete = (TextView) barcode_view.findViewById(R.id.delete);
						ll_barcode.setVisibility(View.VISIBLE);
						final String finalCode = code;
						code_text.setText(code);
						ll_barcode.setOnClickListener(null);
						copy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Utility.CopyText(finalCode, RenXinTemplateSendActivity.this);
							}
						});
						open.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri url = Uri.parse(finalCode);
								intent.setData(url);
								startActivity(intent);
							}
						});
						// Removing the view and clearing the tag makes the row count as unscanned
						// again, so onSend neither sends a code nor passes a required check.
						delete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ll_widget1.removeView(barcode_view);
								ll_widget1.setTag(null);
							}
						});
					}
				}else if(type.equals("user") || type.equals("dep")){
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							boolean m = true;
							// A multi value of 1 allows multiple selection. Any other value limits
							// the selector to one.
							if(bean.getMulti() != 1){
								m = false;
							}
							if(text1.getTag() == null){
								text1.setTag("");
							}
							if(type.equals("user")){
								ApplicationHelper.openUserSelector(RenXinTemplateSendActivity.this, "选择人员", text1.getTag().toString(), null,false, false, m, true, USER_DEP);
							}else if(type.equals("dep")){
								ApplicationHelper.openDepSelector(RenXinTemplateSendActivity.this, "选择部门", text1.getTag().toString(), m, true, USER_DEP);
							}
						}
					});
					// Scans every field. type_user ends as the name of the last "user" field named
					// "接收人", "抄送" or "密送", so the tag/folder and reminder controls attach under
					// that single row. addF records whether a datetime row named "要求完成时间" exists.
					boolean addF = false;
					String type_user="";
					// 如果用户选项中存在接收人,抄送,密送选项,就显示标签和文件夹选项,以及添加任务提醒
					if(type.equals("user")){
						for (TemplateBean tb : fieldLists) {
							if(tb.getType().equals("user"))
								if((tb.getName().equals("接收人")||tb.getName().equals("抄送")||tb.getName().equals("密送")))
									type_user = tb.getName();
							if(tb.getType().equals("datetime") && tb.getName().equals("要求完成时间")){
								addF = true;
							}
						}
					}
					if(type_user.equals(bean.getName())){
						//	更新文件夹和标签UI
						try {
							onUpdateTagOrDirUi(rootView,map);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// When a "要求完成时间" row exists, the reminder controls are placed under that
						// datetime row instead (see the datetime branch), so they appear only
						// once.
						if(!addF){
							//	更新任务提醒UI
							try {
								onUpdateRemindUi(rootView,map);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					String name = bean.getName();
					// The condition is grouped as (not one of the three recipient names) OR dep.
					// Recipient user rows therefore skip data_list pre-fill, while department rows
					// always use it.
					if(!name.equals("接收人") && !name.equals("抄送") && !name.equals("密送") || type.equals("dep")){
						// 获取模板传过来的数据
						String text = onValues(bean.getId());
						if(text != null){
							String user_id = "";
							String user_names = "";
							// The incoming value is JSON: an array of id/name objects, or a single
							// object. A single object is wrapped in brackets so "user_dep" always
							// holds an array. For example, {"id":5,"name":"X"} gives the tag "5",
							// the text "X" and user_dep "[{...}]".
							if(text.contains("[") && text.contains("]")){
								hashMap.put("user_dep", text);
								Gson gson = Utility.CreateGson();
								ArrayList<HashMap<String, Object>> ch = gson.fromJson(text, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
								for (HashMap<String, Object> c : ch) {
									if(!user_id.equals("")){
										user_id += ",";
										user_names += "、";
									}
									user_id += c.get("id");
									user_names += c.get("name");
								}
							}else{
								Gson gson = Utility.CreateGson();
								HashMap<String, Object> c =gson.fromJson(text, app.mapTypeToken);
								hashMap.put("user_dep", "[" + text + "]");
								user_id += c.get("id");
								user_names += c.get("name");
							}
							text1.setText(user_names);
							text1.setTag(user_id);
						}
					}
					//	获取草稿中保存的数据
					if(draftId>0 && map.containsKey(bean.getName())){
						String user_name_id = map.get(bean.getName()).toString();
						if(!TextUtils.isEmpty(user_name_id)){
							String user_names = "",user_id = "";
							Gson gson = Utility.CreateGson();
							ArrayList<HashMap<String, Object>> ch = gson.fromJson(user_name_id, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
							for (HashMap<String, Object> o : ch) {
								if(!user_id.equals("")){
									user_id += ",";
									user_names += ",";
								}
								user_id += o.get("id");
								user_names += o.get("name");
							}
							text1.setText(user_names);
							text1.setTag(user_id);
							//	这个map会保存到草稿中
							hashMap.put("user_dep", user_name_id);
							// Keeps the recipient lists given to the reminder screen in step with
							// the restored selection.
							if(type.equals("user")){
								if(bean.getName().equals("接收人")){
									toList.clear();
									toList.addAll(ch);
								}else if(bean.getName().equals("抄送")){
									ccList.clear();
									ccList.addAll(ch);
								}else if(bean.getName().equals("密送")){
									bccList.clear();
									bccList.addAll(ch);
								}
							}
						}
					}
				}else if(type.equals("location")){
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							// 距离范围
							int radius = 1000;
							Intent intent = new Intent(RenXinTemplateSendActivity.this, PoiLocationMapActivity.class);
							intent.putExtra("radius", radius);
							CommonUtils.launchActivityForResult(RenXinTemplateSendActivity.this, intent, LOCATION);
						}
					});
					// 获取转发信息中的位置
					if(sendinfo!=null&&!TextUtils.isEmpty(sendinfo.getLocation_address())){
						location = new Location();
						location.setAddrStr(sendinfo.getLocation_address());
						location.setLatitude(Double.parseDouble(sendinfo.getLocation_latitude()));
						location.setLongitude(Double.parseDouble(sendinfo.getLocation_longitude()));
						text1.setText(sendinfo.getLocation_address());
					}
					// The draft holds the Location as a generic JSON object. Serializing it and
					// parsing it back yields a Location instance again.
					if(draftId>0 && map.containsKey(bean.getName())){
						Gson gson = Utility.CreateGson();
						location = gson.fromJson(gson.toJson(map.get(bean.getName())), Location.class);
						location.setAddrStr(location.getAddrStr());
						location.setLatitude(location.getLatitude());
						location.setLongitude(location.getLongitude());
						text1.setText(location.getAddrStr());
					}
				}else if(type.equals("date") || type.equals("time") || type.equals("datetime")){
					// 获取模板传过来的数据
					String r = onValues(bean.getId());
					if(r != null){
						text1.setText(r);
					}
					//	获取草稿中保存的数据
					if(draftId>0 && map.containsKey(bean.getName())){
						text1.setText(map.get(bean.getName()).toString());
					}
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							// No date-set listener is passed to the dialog, so only the custom
							// buttons write to the row. "完成" formats the picked date as yyyy-MM-dd
							// and "清空" clears it. Both remove a validation error left by onSend.
							if(type.equals("date")){
								Calendar calendar = Calendar.getInstance();
								final DatePickerDialog mDialog = new DatePickerDialog(RenXinTemplateSendActivity.this, null,calendar.get(Calendar.YEAR),
										calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
								mDialog.setButton(DialogInterface.BUTTON_POSITIVE,"完成",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DatePicker mDatePicker = mDialog.getDatePicker();
										int year = mDatePicker.getYear();
										int monthOfYear = mDatePicker.getMonth();
										int dayOfMonth = mDatePicker.getDayOfMonth();
										Calendar calendar = Calendar.getInstance();
										calendar.set(year, monthOfYear, dayOfMonth);
										SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
										String strDate = formatter.format(calendar.getTime());
										text1.setText(strDate);
										text1.setError(null);
									}
								});
								mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"清空",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										text1.setText("");
										text1.setError(null);
									}
								});
								mDialog.show();
							}else if(type.equals("time")){
								// The time picker is 24-hour and starts at the current time. "完成"
								// writes HH:mm, for example 08:05, and "清空" clears the text.
								Calendar calendar = Calendar.getInstance();
								AlertDialog.Builder dialog = new AlertDialog.Builder(RenXinTemplateSendActivity.this);
								final TimePicker timePicker = new TimePicker(RenXinTemplateSendActivity.this);
								timePicker.setIs24HourView(true);
								timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
								timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
								dialog.setView(timePicker);
								dialog.setPositiveButton("完成", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										int hourOfDay = timePicker.getCurrentHour();
										int minute = timePicker.getCurrentMinute();
										Calendar calendar = Calendar.getInstance();
										calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
										calendar.set(Calendar.MINUTE, minute);
										SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
										String strDate = formatter.format(calendar.getTime());
										text1.setText(strDate);
										text1.setError(null);
									}
								});
								dialog.setNegativeButton("清空",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										text1.setText("");
										text1.setError(null);
									}
								});
								dialog.show();
							}else{
								// The index is recorded so the reminder screen can read this row's
								// text as the finish time. DateTimePickDialogUtil writes the
								// chosen value into text1, and onSend later parses it as
								// "yyyy-MM-dd HH:mm".
								finishTimeIndex = bean.getIndex();
								DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(
										RenXinTemplateSendActivity.this,text1.getText().toString());
								dateTimePickDialogUtil.dateTimePicKDialog(text1);
								text1.setError(null);
							}
						}
					});

					if(type.equals("datetime")){
						// The reminder controls go under this row when it is named "要求完成时间"
						// (compare the addF check in the user branch).
						if(bean.getName().equals("要求完成时间")){
							try {
								onUpdateRemindUi(rootView,map);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}else if(type.equals("voice")){
					// The voice row keeps three widgets: the play icon, the seconds label and the
					// delete link. showVoice and the required check look them up by these keys.
					hashMap.put("widget", iv_voice);
					hashMap.put("widget1", tv_second);
					hashMap.put("widget2", voice_del);
					// Shared by playback started from setVoiceView. When a file finishes, the icon
					// returns to the still frame and playing is cleared.
					voicePlayListener = new VoicePlayListener() {
						@Override
						public void onFinish(String path) {
							iv_voice.setImageResource(R.drawable.voice_play_left_3);
							playing = false;
						}
					};
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							// The recorder returns "path" and "second". They are handled under
							// AudioRecorder in onActivityResult.
							Intent intent = new Intent(RenXinTemplateSendActivity.this, AudioRecorderActivity.class);
							intent.putExtra("taskmsg", true);
							startActivityForResult(intent, MediaHelper.ActivityRequestCode.AudioRecorder.value());
						}
					});

					// Clearing video, the path and the seconds removes the voice from send and
					// save. showVoice then hides the icon and delete link because the path is
					// empty.
					voice_del.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							video = null;
							audioFilePath = null;
							audioSeconds = 0;
							showVoice();
						}
					});
					// 获取转发信息中的语音
					if(sendinfo!=null&&!TextUtils.isEmpty(sendinfo.getVoice_code())){
						video = new HashMap<String, Object>();
						video.put("code", sendinfo.getVoice_code());
						video.put("seconds", sendinfo.getVoice_seconds());
						audioSeconds = sendinfo.getVoice_seconds();
						audioFileCode = sendinfo.getVoice_code();
						setVoiceView(iv_voice, tv_second, voice_del);
					}
					// A draft restores the voice code and seconds, and the local path only when
					// one was saved. Without a path the voice is again send-by-code only.
					if(draftId > 0 && map.containsKey("语音_code")){
						if(map.containsKey("语音_path"))
							audioFilePath = map.get("语音_path").toString();
						audioSeconds = Integer.parseInt(map.get("语音_second").toString());
						audioFileCode = map.get("语音_code").toString();
						video = new HashMap<String, Object>();
						video.put("code", audioFileCode);
						video.put("seconds", audioSeconds);
						setVoiceView(iv_voice, tv_second, voice_del);
					}
				}else if(type.equals("file")){
					hashMap.put("widget", ll_widget1);
					hashMap.put("widget1", text1);
					ll_widget1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentIndex = bean.getIndex();
							// A single-select row accepts at most one file and a multi row at most
							// nine. The selector is asked for 9 minus the current count; with four
							// files already listed, up to five more can be picked.
							boolean isMulti = false;
							if(bean.getMulti() == 1){
								isMulti = true;
							}
							if(!isMulti){
								if(fileLits.size()==1){
									Toast.makeText(RenXinTemplateSendActivity.this,"最多只能选择1个文件",Toast.LENGTH_SHORT).show();
								}else{
									MediaHelper.SelectorFiles(RenXinTemplateSendActivity.this,9-fileLits.size(),
											isMulti,false,true);
								}
							}else{
								if(fileLits.size()==9){
									Toast.makeText(RenXinTemplateSendActivity.this,"最多只能选择9个文件",Toast.LENGTH_SHORT).show();
								}else{
									MediaHelper.SelectorFiles(RenXinTemplateSendActivity.this,9-fileLits.size(),
											isMulti,false,true);
								}
							}
						}
					});
					// Forwarded attachments are listed by code. fileLits gets the code rather than
					// a path, so updateFile does not upload them and onSend sends their Info as
					// is.
					if(attachs != null && attachs.size() > 0){
						for (int i = 0; i < attachs.size(); i++) {
							final String fileCode = attachs.get(i).getCode();
							View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
							file_view.setTag(fileCode);
							ll_widget1.addView(file_view);
							RelativeLayout rl_attach = (RelativeLayout)file_view.findViewById(R.id.rl_attach);
							TextView attch_name = (TextView)file_view.findViewById(R.id.attch_name);
							TextView attach_size = (TextView)file_view.findViewById(R.id.attach_size);
							TextView attach_del = (TextView)file_view.findViewById(R.id.attach_del);
							ImageView icon_image = (ImageView)file_view.findViewById(R.id.icon_image);
							rl_attach.setVisibility(View.VISIBLE);
							attch_name.setText(attachs.get(i).getName());
							icon_image.setImageResource(Utility.showFileIcon(attachs.get(i).getName()));
							attach_size.setText(FileHelper.getReadableFileSize(attachs.get(i).getSize()));
							rl_attach.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							});
							// Removal is posted to the handler. It drops the view, the fileLits
							// entry and the first Info with the same code, which keeps the two
							// lists aligned.
							attach_del.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											ll_widget1.removeView(ll_widget1.findViewWithTag(fileCode));
											fileLits.remove(fileCode);
											for (Info info : attachs) {
												if(info.getCode().equals(fileCode)){
													attachs.remove(info);
													break;
												}
											}
										}
									});
								}
							});
							fileLits.add(fileCode);
						}
					}
					//	获取草稿中保存的数据
					if(draftId>0 && map.containsKey(bean.getName())){
						attachs.clear();
						Gson gson = Utility.CreateGson();
						fileLits = gson.fromJson(gson.toJson(map.get("附件_P")),
								new TypeToken<ArrayList<String>>() {
								}.getType());
						List<Info> info_lists = gson.fromJson(gson.toJson(map.get(bean.getName())),
								new TypeToken<ArrayList<Info>>() {}.getType());
						for (int i = 0; i < fileLits.size(); i++) {
							final String fileCode;
							// A local-path entry gets a fresh GUID as its code and will be
							// uploaded under it. A code entry keeps its saved Info code.
							if(fileLits.get(i).contains("/") || fileLits.get(i).contains(".")){
								fileCode = Utility.GetGUID();
							}else{
								fileCode = info_lists.get(i).getCode();
							}
							View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
							file_view.setTag(fileCode);
							ll_widget1.addView(file_view);
							RelativeLayout rl_attach = (RelativeLayout)file_view.findViewById(R.id.rl_attach);
							TextView attch_name = (TextView)file_view.findViewById(R.id.attch_name);
							TextView attach_size = (TextView)file_view.findViewById(R.id.attach_size);
							TextView attach_del = (TextView)file_view.findViewById(R.id.attach_del);
							ImageView icon_image = (ImageView)file_view.findViewById(R.id.icon_image);
							rl_attach.setVisibility(View.VISIBLE);
							attch_name.setText(info_lists.get(i).getName());
							icon_image.setImageResource(Utility.showFileIcon(info_lists.get(i).getName()));
							attach_size.setText(FileHelper.getReadableFileSize(info_lists.get(i).getSize()));
							rl_attach.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							});
							final String dexPath = fileLits.get(i);
							attach_del.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											ll_widget1.removeView(ll_widget1.findViewWithTag(fileCode));
											// The entry is the one kept when the draft was
											// loaded, so earlier removals do not change which
											// entry is removed here.
											if(dexPath.contains("/") || dexPath.contains("."))
												fileLits.remove(dexPath);
											else{
												fileLits.remove(fileCode);
											}
											for (Info info : attachs) {
												if(info.getCode().equals(fileCode)){
													attachs.remove(info);
													break;
												}
											}
										}
									});
								}
							});

							// attachs is rebuilt in the same order as fileLits. Local files get an
							// Info whose size is read from disk now, and code entries reuse the
							// saved Info.
							if(fileLits.get(i).contains("/") || fileLits.get(i).contains(".")){
								File file = new File(fileLits.get(i));
								Info info = new Info();
								info.setName(file.getName());
								info.setSize(file.length());
								info.setCode(fileCode);
								attachs.add(info);
							}else{
								attachs.add(info_lists.get(i));
							}

						}
					}
				}
			}else if(type.equals("photo")){
				// isHave marks that the form has a "photo" field. The camera branch and the
				// DEL_PHOTO result use it to decide which lists forwarded photos belong to.
				isHave = true;
				if(forwardPhotos != null && forwardPhotos.size() > 0){
					for (Info info : forwardPhotos) {
						photoPics.add(info.getCode());
						photoLists.add(info);
					}
				}
				//	如果存在草稿
				if(draftId > 0 && map.containsKey(bean.getName())){
					Gson gson = Utility.CreateGson();
					photoPics = gson.fromJson(gson.toJson(map.get("图片_P")),
							new TypeToken<ArrayList<String>>() {
							}.getType());
					photoLists = gson.fromJson(gson.toJson(map.get(bean.getName())),
							new TypeToken<ArrayList<Info>>() {}.getType());
				}

				LinearLayout ll_pic = (LinearLayout)rootView.findViewById(R.id.ll_pic);
				View option_pic = rootView.findViewById(R.id.option_pic);
				MeansGridView gv_pic = (MeansGridView) rootView.findViewById(R.id.gv_pic);
				RenXinPicAdapter adapter = new RenXinPicAdapter(this,photoPics);
				gv_pic.setAdapter(adapter);
				gv_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						currentIndex = bean.getIndex();
						// A tap at position photoPics.size(), one past the last picture, opens the
						// selector: one photo for a single-select row, or 9 minus the current
						// count otherwise. Any other position opens the viewer, and deletions come
						// back under DEL_PHOTO.
						if (position == photoPics.size()) {
							if(bean.getMulti() == 0){
								MediaHelper.SelectorPhoto(RenXinTemplateSendActivity.this, 1, true);
							}else{
								MediaHelper.SelectorPhoto(RenXinTemplateSendActivity.this, 9 - photoPics.size(), true);
							}
						} else {
							Intent intent = new Intent(RenXinTemplateSendActivity.this,RenXinImageViewActivity.class);
							intent.putExtra("image_index",position);
							intent.putExtra("image_urls",(Serializable)photoPics);
							// 查看大图,可删除图片
							startActivityForResult(intent,DEL_PHOTO);
						}
					}
				});
				ll_pic.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_pic.setVisibility(View.VISIBLE);
				}
				hashMap.put("widget",adapter);
			}else if(type.equals("camera")){
				// The camera row takes the forwarded photos only when no "photo" field exists.
				// Otherwise the photo row has already claimed them.
				for (TemplateBean tb : fieldLists) {
					if(tb.getType().equals("photo")){
						isHave = true;
						break;
					}
				}

				if(!isHave){
					if(forwardPhotos != null && forwardPhotos.size() > 0){
						for (Info info : forwardPhotos) {
							takePics.add(info.getCode());
							takeLists.add(info);
						}
					}
				}

				if(draftId > 0 && map.containsKey(bean.getName())){
					Gson gson = Utility.CreateGson();
					takePics = gson.fromJson(gson.toJson(map.get("拍照_P")),
							new TypeToken<ArrayList<String>>() {
							}.getType());
					takeLists = gson.fromJson(gson.toJson(map.get(bean.getName())),
							new TypeToken<ArrayList<Info>>() {}.getType());
				}

				LinearLayout photos = (LinearLayout)rootView.findViewById(R.id.ll_pic);
				View option_pic = rootView.findViewById(R.id.option_pic);
				MeansGridView pics = (MeansGridView) rootView.findViewById(R.id.gv_pic);
				RenXinPicAdapter adapter = new RenXinPicAdapter(this,takePics);
				pics.setAdapter(adapter);
				pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						currentIndex = bean.getIndex();
						// The extra cell starts a capture, and the result arrives under
						// ImageCaptureCompress. Other cells open the same viewer with the captured
						// list.
						if(position == takePics.size()){
							MediaHelper.CatchPicture(RenXinTemplateSendActivity.this, true);
						}else{

							Intent intent = new Intent(RenXinTemplateSendActivity.this,RenXinImageViewActivity.class);
							intent.putExtra("image_index",position);
							intent.putExtra("image_urls",(Serializable) takePics);
							startActivityForResult(intent,DEL_PHOTO);
						}
					}
				});

				photos.setVisibility(View.VISIBLE);
				if(bean.getNot_null() == 1){
					option_pic.setVisibility(View.VISIBLE);
				}
				hashMap.put("widget",adapter);
			}

			lists.add(hashMap);
		}


		RenXinTemplateSendActivity.this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(pd != null){
					UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
				}
			}
		}, 200);

	}
	/**
	 * 获取模板传过来的数据
	 * @param id 根据这个id获取前一个模板中的值
	 * @return 对应的值,没有或为空时返回null
	 */
	private String onValues(int id) throws Exception {
		// Scans data_list keys containing "field_", strips that prefix and parses the rest as an
		// int. The first key whose number equals id returns its value; for example, key "field_12"
		// matches id 12. A key whose remainder is not a number throws NumberFormatException to the
		// caller.
		if(data_list!=null){
			for (String key : data_list.keySet()) {
				if(key.contains("field_")&&data_list.get(key)!=null){
					String value = data_list.get(key).toString();
					int k = Integer.parseInt(key.replace("field_", ""));
					if(id==k){
						return TextUtils.isEmpty(value) ? null : value;
					}
				}
			}
		}
		return null;
	}
	/**
	 * 动态布局标签和文件夹
	 */
	private void onUpdateTagOrDirUi(View view, final HashMap<String, Object> map) throws Exception {
		// Shows the folder area when the template allows tags or archiving. It wires the pickers
		// (both use request code 1004) and registers the views in other_widget so the result
		// handler can update them. When editing a draft, it restores the saved tag and folders.
		if(templateInfo ==null){
			return;
		}
		if((templateInfo.getAllow_tag()!=null&&templateInfo.getAllow_tag()==1) ||
				(templateInfo.getAllow_archive()!=null&&templateInfo.getAllow_archive()==1)){
			LinearLayout ll_folder = (LinearLayout) view.findViewById(R.id.ll_folder);
			ll_folder.setVisibility(View.VISIBLE);
			if(templateInfo.getAllow_tag()!=null&&templateInfo.getAllow_tag()==1){
				RelativeLayout rl_tag = (RelativeLayout) view.findViewById(R.id.rl_tag);
				final TextView tagName = (TextView) view.findViewById(R.id.tagName);
				final View tag_color = view.findViewById(R.id.tag_color);
				final TextView tag_delete = (TextView) view.findViewById(R.id.tag_delete);
				rl_tag.setVisibility(View.VISIBLE);
				other_widget.put("tag_name", tagName);
				other_widget.put("tag_color", tag_color);
				other_widget.put("tag_delete", tag_delete);
				rl_tag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onTagOrDir("标签", 1004);
					}
				});
				tag_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the tag resets tagMap and currentTagId, so the next send or
						// save carries no tag and the picker opens with nothing preselected.
						tagMap = null;
						tag_color.setVisibility(View.GONE);
						tagName.setText("标签");
						currentTagId = "";
						tag_delete.setVisibility(View.GONE);
					}
				});
				// The draft tag is read back as a map with "id", "name" and "color". currentTagId
				// is set from its id so the picker preselects it.
				if(draftId>0 && map.containsKey("标签")){
					tagMap = (HashMap<String, Object>) map.get("标签");
					final String color = tagMap.get("color").toString();
					tag_delete.setVisibility(View.VISIBLE);
					tagName.setText(tagMap.get("name").toString());
					GradientDrawable background = (GradientDrawable) tag_color.getBackground();
					// Colour strings are read three ways. "rgb(r,g,b)" becomes Color.rgb, and
					// fewer than three parts gives red. A 7-character string such as "#1a2b3c"
					// goes to Color.parseColor. Any other string is rebuilt with "0" after each
					// character past the first, so "#abc" becomes "#a0b0c0".
					if(color.toLowerCase().startsWith("rgb(")){
						String[] temp  = color.toLowerCase().replace("rgb(", "").replace(")", "").split(",");
						if(temp.length<3){
							background.setColor(Color.RED);
						}else{
							background.setColor(Color.rgb(Integer.parseInt(temp[0].trim()),Integer.parseInt(temp[1].trim()),Integer.parseInt(temp[2].trim())));
						}
					}else{
						if(color.length()==7){
							background.setColor(Color.parseColor(color));
						}else{
							StringBuffer sb = new StringBuffer();
							sb.append("#");
							for (int i = 1; i < color.length(); i++) {
								sb.append(String.valueOf(color.charAt(i)));
								sb.append("0");
							}
							background.setColor(Color.parseColor(sb.toString()));
						}
					}
					tag_color.setVisibility(View.VISIBLE);
					currentTagId = tagMap.get("id").toString();
				}
			}
			if(templateInfo.getAllow_archive()!=null&&templateInfo.getAllow_archive()==1){
				LinearLayout ll_dir = (LinearLayout) view.findViewById(R.id.ll_dir);
				final TextView dirName = (TextView) view.findViewById(R.id.dirName);
				final TextView dir_delete = (TextView) view.findViewById(R.id.dir_delete);
				ll_dir.setVisibility(View.VISIBLE);
				other_widget.put("dir_name", dirName);
				other_widget.put("dir_delete", dir_delete);
				ll_dir.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onTagOrDir("文件夹", 1004);
					}
				});

				dir_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing folders empties both folder lists and currentDirsIds, so
						// neither send nor save includes "文件夹".
						dirLists.clear();
						dirList.clear();
						dirName.setText("文件夹");
						currentDirsIds = "";
						dir_delete.setVisibility(View.GONE);
					}
				});
				// Saved folders are id/name maps. Names are joined with "、" for display, and ids
				// are joined with "," into currentDirsIds and collected into dirList for sending.
				// Two folders with ids 3 and 7 give currentDirsIds "3,7".
				if(draftId>0 && map.containsKey("文件夹")){
					Object[] dirs = (Object[]) map.get("文件夹");
					Gson gson = Utility.CreateGson();
					String str = gson.toJson(dirs);
					dirLists.clear();
					dirLists = gson.fromJson(str, new TypeToken<ArrayList<HashMap<String, Object>>>() {
					}.getType());
					dir_delete.setVisibility(View.VISIBLE);
					String name = "";
					currentDirsIds="";
					dirList.clear();
					for (HashMap<String, Object> da:dirLists) {
						if(!name.equals("")){
							name+="、";
							currentDirsIds+=",";
						}
						name+=da.get("name").toString();
						currentDirsIds += Integer.parseInt(da.get("id").toString());
						dirList.add(Integer.parseInt(da.get("id").toString()));
					}
					dirName.setText(name);
				}
			}
		}
	}

	/**
	 * 更新任务提醒下的UI，可进行任务提醒相关设置
	 */
	private void onUpdateRemindUi(View view, final HashMap<String, Object> map) throws Exception {
		// Shows the reminder row when the template allows reminders. A tap opens
		// RemindConfigActivity with the finish time and the three recipient lists, and the result
		// is handled under 1005. When editing a draft, it restores and labels the saved reminder.
		if(templateInfo == null){
			return;
		}
		if(templateInfo.getAllow_remind() != null && templateInfo.getAllow_remind() == 1){
			LinearLayout ll_remind = (LinearLayout) view.findViewById(R.id.ll_remind);
			final TextView tv_remind_time = (TextView) view.findViewById(R.id.tv_remind_time);
			final TextView tv_remind_users = (TextView) view.findViewById(R.id.tv_remind_users);
			final TextView remind_delete = (TextView) view.findViewById(R.id.remind_delete);
			ll_remind.setVisibility(View.VISIBLE);
			other_widget.put("remind_time",tv_remind_time);
			other_widget.put("remind_users",tv_remind_users);
			other_widget.put("remind_delete",remind_delete);
			ll_remind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String finishTime = "";
					// The finish time is read only if a datetime row has been opened and that row
					// is named "要求完成时间". Otherwise an empty FINISH_TIME is sent.
					if(finishTimeIndex!=0){
						TextView widget = (TextView)lists.get(finishTimeIndex-1).get("widget");
						String name = lists.get(finishTimeIndex-1).get("name").toString();
						if(!TextUtils.isEmpty(name)&& name.equals("要求完成时间")){
							finishTime = widget.getText().toString();
						}
					}
					Intent intent = new Intent(RenXinTemplateSendActivity.this,RemindConfigActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("FINISH_TIME", finishTime);
					bundle.putBoolean("isTemplateRemind",true);
					// The recipients are passed as one list of three lists in the fixed order to,
					// cc, bcc.
					ArrayList users = new ArrayList<>();
					users.add(toList);
					users.add(ccList);
					users.add(bccList);
					bundle.putParcelableArrayList("to_users",users);
					intent.putExtras(bundle);
					CommonUtils.launchActivityForResult(RenXinTemplateSendActivity.this,intent,1005);
				}
			});
			remind_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv_remind_time.setText("");
					tv_remind_users.setText("");
					remind_delete.setVisibility(View.GONE);
					// An empty remindType is what makes onSend and onSave drop the reminder
					// fields. The other remind values are left in place but ignored.
					remindType = "";
				}
			});
			if(draftId>0 && map.containsKey("remind_type")){
				//	将草稿中保存的值赋予对象
				remindType = map.get("remind_type").toString();
				remind_workdate = Boolean.parseBoolean(map.get("remind_workdate").toString());
				remindUser = map.get("remind_users").toString();
				remindNames = map.get("remind_names").toString();
				if(map.containsKey("remind_range"))
					remindRange = map.get("remind_range").toString();
				if(map.containsKey("remind_time"))
					remindTime = map.get("remind_time").toString();
				tv_remind_users.setText(remindNames);
				remind_delete.setVisibility(View.VISIBLE);
				String text = "";
				// remindType picks the label. "00" is a fixed time, "01" to "04" are lead times
				// from 10 minutes to 1 day, and "10" to "13" repeat daily, weekly, monthly and
				// yearly. For "13" the range is "M-D", so range "3-15" with time "08:00" reads
				// "每年3月15日08:00提醒".
				if(remindType.equals("00")){
					text = remindTime+"提醒";
				}else if(remindType.equals("01")){
					text = "提前10分钟提醒";
				}else  if(remindType.equals("02")){
					text = "提前30分钟提醒";
				}else  if(remindType.equals("03")){
					text = "提前1小时提醒";
				}else  if(remindType.equals("04")){
					text = "提前1天提醒";
				}else if(remindType.equals("10")){
					text = "每天"+remindTime+"提醒";
				}else if(remindType.equals("11")){
					text = "每周"+remindRange+remindTime+"提醒";
				}else if(remindType.equals("12")){
					text = "每月"+remindRange+"号"+remindTime+"提醒";
				}else if(remindType.equals("13")){
					String[] time = remindRange.split("-");
					text = "每年"+time[0]+"月"+time[1]+"日"+remindTime+"提醒";
				}
				tv_remind_time.setText(text);
			}
		}
	}

	/**
	 * 打开标签或文件夹选择界面
	 * @param type 类型
	 * @param requestCode
	 */
	private void onTagOrDir(String type,int requestCode) {
		// Opens RenXinMoveActivity in selection mode for tags or folders. The current choice is
		// passed as "value" when one exists.
		Intent intent = new Intent(RenXinTemplateSendActivity.this,RenXinMoveActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("msgIds","");
		intent.putExtra("getInfo", true);
		intent.putExtra("isSend",true);
		if(type.equals("标签") && !TextUtils.isEmpty(currentTagId)){
			intent.putExtra("value",currentTagId);
		}
		if(type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)){
			intent.putExtra("value",currentDirsIds);
		}
		startActivityForResult(intent,requestCode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(receiver!=null){
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * Only RESULT_OK results are handled. Most branches update the row at lists.get(currentIndex -
	 * 1), which is the row whose tap launched the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			// The list picker returns comma-joined values and matching display texts. The values
			// become the tag that onSend and onSave read.
			if(requestCode == DATA_LIST){
				String values = data.getStringExtra("values");
				String texts = data.getStringExtra("texts");
				TextView text1 = (TextView)lists.get(currentIndex-1).get("widget");
				text1.setText(texts);
				text1.setTag(values);
				text1.setError(null);
			}else if(requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()){
				TextView widget1 = (TextView)lists.get(currentIndex-1).get("widget1");
				widget1.setError(null);
				final String code = data.getExtras().getString("value");
				final LinearLayout ll_widget = (LinearLayout) lists.get(currentIndex-1).get("widget");
				final View barcode_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
				if(ll_widget.getTag()!=null){
					ll_widget.removeView(ll_widget.findViewWithTag(currentIndex));
				}
				ll_widget.setTag(code);
				barcode_view.setTag(currentIndex);
				ll_widget.addView(barcode_view);
				LinearLayout ll_barcode = (LinearLayout) barcode_view.findViewById(R.id.ll_barcode);
				TextView code_text = (TextView) barcode_view.findViewById(R.id.code_text);
				TextView copy = (TextView) barcode_view.findViewById(R.id.copy);
				final TextView open = (TextView) barcode_view.findViewById(R.id.open);
				TextView delete = (TextView) barcode_view.findViewById(R.id.delete);
				ll_barcode.setVisibility(View.VISIBLE);
				code_text.setText(code);
				if(code.startsWith("http")){
					open.setVisibility(View.VISIBLE);
				}else{
					open.setVisibility(View.GONE);
				}
				ll_barcode.setOnClickListener(null);
				copy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.CopyText(code,RenXinTemplateSendActivity.this);
					}
				});
				open.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri url = Uri.parse(code);
						intent.setData(url);
						startActivity(intent);
					}
				});
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ll_widget.removeView(barcode_view);
						ll_widget.setTag(null);
					}
				});
			}else if(requestCode == LOCATION){
				String value = data.getStringExtra("location");
				location = Utility.CreateGson().fromJson(value, Location.class);
				if(location != null){
					TextView text1 = (TextView)lists.get(currentIndex-1).get("widget");
					if (!location.getName().equals("我的位置")) {
						location.setAddrStr(location.getName());
					}
					text1.setText(location.getAddrStr());
					text1.setError(null);
				}
			}else if(requestCode == USER_DEP){
				String values = "";
				String texts = "";
				String json = data.getStringExtra("args");
				Gson gson = Utility.CreateGson();
				ArrayList<HashMap<String, Object>> ch = gson.fromJson(json, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
				for (HashMap<String, Object> c : ch) {
					if(!values.equals("")){
						values += ",";
						texts += ",";
					}
					values += c.get("id");
					texts += c.get("name");
				}
				TextView text1 = (TextView)lists.get(currentIndex-1).get("widget");
				text1.setText(texts);
				text1.setTag(values);
				text1.setError(null);
				lists.get(currentIndex-1).put("user_dep", json);
				String type = lists.get(currentIndex-1).get("type").toString();
				String name = lists.get(currentIndex-1).get("name").toString();
				if(type.equals("user")){
					if(name.equals("接收人")){
						toList.clear();
						toList.addAll(ch);
					}else if(name.equals("抄送")){
						ccList.clear();
						ccList.addAll(ch);
					}else if(name.equals("密送")){
						bccList.clear();
						bccList.addAll(ch);
					}
				}
			}else if(requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()){
				TextView widget1 = (TextView)lists.get(currentIndex-1).get("widget1");
				widget1.setError(null);
				audioFilePath = data.getExtras().getString("path");
				audioSeconds = data.getIntExtra("second", 0);
				audioFileCode = Utility.GetGUID();
				if(!TextUtils.isEmpty(audioFilePath) && audioSeconds>0){
					video = new HashMap<String, Object>();
					video.put("code", audioFileCode);
					video.put("seconds", audioSeconds);
					showVoice();
				}else{
					Toast.makeText(RenXinTemplateSendActivity.this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
				}
			}else if(requestCode == MediaHelper.ActivityRequestCode.FilesSelector
					.value()){
				if (data == null) {
					return;
				}
				// 获取返回文件列表
				@SuppressWarnings("unchecked")
				List<String> files = (List<String>) data.getSerializableExtra("data");
				TextView widget1 = (TextView)lists.get(currentIndex-1).get("widget1");
				widget1.setError(null);
				for (final String file : files) {
					if(fileLits.indexOf(file)==-1){
						File f = new File(file);
						final String fileCode = Utility.GetGUID();
						final LinearLayout ll_widget = (LinearLayout)lists.get(currentIndex-1).get("widget");
						View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
						file_view.setTag(fileCode);
						ll_widget.addView(file_view);
						RelativeLayout rl_attach = (RelativeLayout)file_view.findViewById(R.id.rl_attach);
						TextView attch_name = (TextView)file_view.findViewById(R.id.attch_name);
						TextView attach_size = (TextView)file_view.findViewById(R.id.attach_size);
						TextView attach_del = (TextView)file_view.findViewById(R.id.attach_del);
						ImageView icon_image = (ImageView)file_view.findViewById(R.id.icon_image);
						rl_attach.setVisibility(View.VISIBLE);
						attch_name.setText(f.getName());
						icon_image.setImageResource(Utility.showFileIcon(f.getName()));
						attach_size.setText(FileHelper.getReadableFileSize(f.length()));
						rl_attach.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						});
						attach_del.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ll_widget.removeView(ll_widget.findViewWithTag(fileCode));
										fileLits.remove(file);
										for (Info info : attachs) {
											if(info.getCode().equals(fileCode)){
												attachs.remove(info);
												break;
											}
										}
									}
								});
							}
						});

						Info info = new Info();
						info.setName(f.getName());
						info.setSize(f.length());
						info.setCode(fileCode);
						attachs.add(info);
						fileLits.add(file);
					}else{
						Toast.makeText(RenXinTemplateSendActivity.this,"文件已添加",Toast.LENGTH_SHORT).show();
					}
				}

				// Netdisk files are already on the server, so fileLits stores their code and they
				// are sent as Info without uploading. The Info marks the source as "netdisk" and
				// the scope as "personal" when look is 0, otherwise "public".
				if(data.hasExtra("netdisk")){
					List<NetDiskInfo> netDiskInfos = (List<NetDiskInfo>) data.getSerializableExtra("netdisk");
					for (NetDiskInfo netDiskInfo : netDiskInfos) {
						final String fileCode = netDiskInfo.getLast_code();
						final LinearLayout ll_widget = (LinearLayout)lists.get(currentIndex-1).get("widget");
						View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
						file_view.setTag(fileCode);
						ll_widget.addView(file_view);
						RelativeLayout rl_attach = (RelativeLayout)file_view.findViewById(R.id.rl_attach);
						TextView attch_name = (TextView)file_view.findViewById(R.id.attch_name);
						TextView attach_size = (TextView)file_view.findViewById(R.id.attach_size);
						TextView attach_del = (TextView)file_view.findViewById(R.id.attach_del);
						ImageView icon_image = (ImageView)file_view.findViewById(R.id.icon_image);
						rl_attach.setVisibility(View.VISIBLE);
						attch_name.setText(netDiskInfo.getName());
						icon_image.setImageResource(Utility.showFileIcon(netDiskInfo.getName()));
						attach_size.setText(FileHelper.getReadableFileSize(netDiskInfo.getLast_size()));
						rl_attach.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						});

						attach_del.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ll_widget.removeView(ll_widget.findViewWithTag(fileCode));
										fileLits.remove(fileCode);
										for (Info info : attachs) {
											if(info.getCode().equals(fileCode)){
												attachs.remove(info);
												break;
											}
										}
									}
								});
							}
						});

						Info info = new Info(netDiskInfo.getName(),netDiskInfo.getLast_code(),netDiskInfo.getLast_size(),
								"netdisk",netDiskInfo.getLook()==0?"personal":"public",
								netDiskInfo.getCreate_uid(),new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(netDiskInfo.getLast_update_time()));
						attachs.add(info);
						fileLits.add(fileCode);

					}
				}

			}else if(requestCode == MediaHelper.ActivityRequestCode.PhotoSelector
					.value()){
				if(data.getExtras() == null)
					return;
				@SuppressWarnings("unchecked")
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
				if(photos == null || photos.isEmpty())
					return;
				String isMulti = lists.get(currentIndex-1).get("isMulti").toString();
				RenXinPicAdapter adapter = (RenXinPicAdapter) lists.get(currentIndex-1).get("widget");
				String type = lists.get(currentIndex-1).get("type").toString();
				if(isMulti.equals("0")){
					photoPics.clear();
					photoLists.clear();
				}
				for (PhotoModel photo : photos) {
					updatePic(type,photo.getOriginalPath());
				}
				adapter.notifyDataSetChanged();
			}else if(requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()){
				String fileName = app.getCurrentUser(false).getUser_id()
						.toString();
				String file = BitmapHelper
						.compressBitmap(this, fileName, CommonUtils.query(
								app.getApplicationContext(),
								MediaHelper.PicturePath), "jpg",1024,
								1024, false);
				String isMulti = lists.get(currentIndex-1).get("isMulti").toString();
				RenXinPicAdapter adapter = (RenXinPicAdapter) lists.get(currentIndex-1).get("widget");
				String type = lists.get(currentIndex-1).get("type").toString();
				if(isMulti.equals("0")){
					takePics.clear();
					takeLists.clear();
				}
				updatePic(type,file);
				adapter.notifyDataSetChanged();
			}else if(requestCode == DEL_PHOTO){
				// 看大图时有删除图片的
				if(data!=null&&data.getExtras()!=null){
					try {
						ArrayList<String> newPics = (ArrayList<String>)data.getExtras().getSerializable("pics");
						RenXinPicAdapter adapter = (RenXinPicAdapter) lists.get(currentIndex-1).get("widget");
						String type = lists.get(currentIndex-1).get("type").toString();
						if (type.equals("photo")) {
							// When editing a draft, the current Infos are appended to
							// forwardPhotos before clearing. This lets codes restored from the
							// draft still be matched back in the loop below.
							if (draftId > 0) {
								forwardPhotos.addAll(photoLists);
							}
							photoPics.clear();
							photoLists.clear();
						} else {
							if (draftId > 0) {
								forwardPhotos.addAll(takeLists);
							}
							takeLists.clear();
							takePics.clear();
						}

						if(newPics != null && newPics.size() > 0){
							// isHave decides the target lists for matched codes: the photo lists
							// when a "photo" field exists, the camera lists otherwise. Paths go
							// through updatePic, which uses the row type instead.
							if(isHave){
								for (String pic : newPics) {
									if (!pic.contains(".") && !pic.contains("/")) {
										for(Info info : forwardPhotos){
											if(info.getCode().equals(pic)){
												photoLists.add(info);
												photoPics.add(pic);
												break;
											}
										}
									}else{
										updatePic(type,pic);
									}
								}
							}else{
								for (String pic : newPics) {
									if (!pic.contains(".") && !pic.contains("/")) {
										for(Info info : forwardPhotos){
											if(info.getCode().equals(pic)){
												takeLists.add(info);
												takePics.add(pic);
												break;
											}
										}
									}else{
										updatePic(type,pic);
									}
								}
							}
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(requestCode == 1004){
				String moduleType = data.getStringExtra("type");
				List<RenXinFolderElement> list = (List<RenXinFolderElement>) data.getSerializableExtra("info");
				try {
					// For tags, each checked element overwrites the label, colour, tagMap and
					// currentTagId, so the last checked element is the one kept. The colour string
					// is read the same three ways as when restoring a draft.
					if(moduleType.equals("标签")){
						TextView tagName = (TextView) other_widget.get("tag_name");
						TextView tag_delete = (TextView) other_widget.get("tag_delete");
						View tag_color = (View) other_widget.get("tag_color");
						tag_delete.setVisibility(View.VISIBLE);
						for (RenXinFolderElement folder : list) {
							if(folder.isChecked()){
								tagName.setText(folder.getName());
								GradientDrawable background = (GradientDrawable) tag_color.getBackground();
								if(folder.getColor().toLowerCase().startsWith("rgb(")){
									String[] temp  = folder.getColor().toLowerCase().replace("rgb(", "").replace(")", "").split(",");
									if(temp.length<3){
										background.setColor(Color.RED);
									}else{
										background.setColor(Color.rgb(Integer.parseInt(temp[0].trim()),Integer.parseInt(temp[1].trim()),Integer.parseInt(temp[2].trim())));
									}
								}else{
									if(folder.getColor().length()==7){
										background.setColor(Color.parseColor(folder.getColor()));
									}else{
										StringBuffer sb = new StringBuffer();
										sb.append("#");
										for (int i = 1; i < folder.getColor().length(); i++) {
											sb.append(String.valueOf(folder.getColor().charAt(i)));
											sb.append("0");
										}
										background.setColor(Color.parseColor(sb.toString()));
									}
								}
								tag_color.setVisibility(View.VISIBLE);
								tagMap = new HashMap<String, Object>();
								tagMap.put("id", folder.getId());
								tagMap.put("name", folder.getName());
								tagMap.put("color", folder.getColor());
								currentTagId = folder.getId()+"";
							}
						}
					}
					// For folders, every checked element is collected. Names are joined with "、",
					// ids are comma-joined into currentDirsIds, and id/name maps and ids go into
					// dirLists and dirList.
					if(moduleType.equals("文件夹")){
						TextView dirName = (TextView) other_widget.get("dir_name");
						TextView dir_delete = (TextView) other_widget.get("dir_delete");
						dir_delete.setVisibility(View.VISIBLE);
						String name = "";
						currentDirsIds = "";
						dirLists.clear();
						dirList.clear();
						for (RenXinFolderElement folder : list) {
							if(folder.isChecked()){
								if(!name.equals("")){
									name+="、";
									currentDirsIds+=",";
								}
								name+=folder.getName();
								currentDirsIds+=folder.getId();
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("id", folder.getId());
								hashMap.put("name", folder.getName());
								dirLists.add(hashMap);
								dirList.add(folder.getId());
							}
						}
						dirName.setText(name);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(requestCode == 1005){
				// All reminder fields are taken from the result. remind_workdate defaults to true
				// when absent, and the row is relabelled only when a type came back.
				remindType = data.getStringExtra("remind_type");
				remindRange = data.getStringExtra("remind_range");
				remindTime = data.getStringExtra("remind_time");
				remind_workdate = data.getBooleanExtra("remind_workdate", true);
				remindUser = data.getStringExtra("remind_users");
				remindNames = data.getStringExtra("NAMES");
				if(!TextUtils.isEmpty(remindType)){
					TextView tv_remind_time = (TextView) other_widget.get("remind_time");
					TextView tv_remind_users = (TextView) other_widget.get("remind_users");
					TextView remind_delete = (TextView) other_widget.get("remind_delete");
					tv_remind_users.setText(remindNames);
					remind_delete.setVisibility(View.VISIBLE);
					String text = "";
					if(remindType.equals("00")){
						text = remindTime+"提醒";
					}else if(remindType.equals("01")){
						text = "提前10分钟提醒";
					}else  if(remindType.equals("02")){
						text = "提前30分钟提醒";
					}else  if(remindType.equals("03")){
						text = "提前1小时提醒";
					}else  if(remindType.equals("04")){
						text = "提前1天提醒";
					}else if(remindType.equals("10")){
						text = "每天"+remindTime+"提醒";
					}else if(remindType.equals("11")){
						text = "每周"+remindRange+remindTime+"提醒";
					}else if(remindType.equals("12")){
						text = "每月"+remindRange+"号"+remindTime+"提醒";
					}else if(remindType.equals("13")){
						String[] time = remindRange.split("-");
						text = "每年"+time[0]+"月"+time[1]+"日"+remindTime+"提醒";
					}
					tv_remind_time.setText(text);
				}
			}
		}
	}

	/**
	 * Gives the file a new GUID code and an Info with its name and on-disk size. It appends the
	 * path and Info to the photo lists when type is "photo", and to the camera lists otherwise.
	 * Adding the same path twice yields two entries with different codes.
	 */
	private void updatePic(String type,String file) {
		String code = Utility.GetGUID();
		Info info = new Info();
		File f = new File(file);
		info.setName(f.getName());
		info.setSize(f.length());
		info.setCode(code);
		if(type.equals("photo")){
			photoPics.add(file);
			photoLists.add(info);
		}else{
			takePics.add(file);
			takeLists.add(info);
		}
	}

	/**
	 * 设置语音
	 */
	private void showVoice() {
		// 语音
		ImageView widget = (ImageView)lists.get(currentIndex-1).get("widget");
		// Works on the voice row at currentIndex. With no local path or zero seconds, it collapses
		// the icon padding and hides the icon, seconds label and delete link; otherwise
		// setVoiceView shows them.
		TextView widget1 = (TextView)lists.get(currentIndex-1).get("widget1");
		TextView widget2 = (TextView)lists.get(currentIndex-1).get("widget2");
		if(TextUtils.isEmpty(audioFilePath) || audioSeconds==0){
			widget.setPadding(widget.getPaddingLeft(),widget.getPaddingTop(), 0, widget.getPaddingBottom());
			widget.setVisibility(View.GONE);
			widget1.setText("");
			widget2.setVisibility(View.GONE);
		}else{
			setVoiceView(widget,widget1,widget2);
		}
	}

	/**
	 * 设置语音图片及加载播放事件处理
	 * @param iv_voice
	 * @param tv_second
	 * @param voice_del 语音删除
	 */
	public void setVoiceView(final ImageView iv_voice,TextView tv_second,TextView voice_del){
		// 语音
		int width = DensityHelper.dip2px(RenXinTemplateSendActivity.this, audioSeconds*10);
		// The icon's right padding grows with the length: 10 dp per second minus 5 dp, capped at
		// 150 dp. An 8-second clip gets about 75 dp, and a 20-second clip hits the 150 dp cap.
		width = width - DensityHelper.dip2px(RenXinTemplateSendActivity.this, 5);
		if (width > DensityHelper.dip2px(RenXinTemplateSendActivity.this, 150)) {
			width = DensityHelper.dip2px(RenXinTemplateSendActivity.this, 150);
		}

		iv_voice.setPadding(iv_voice.getPaddingLeft(),
				iv_voice.getPaddingTop(), width, iv_voice.getPaddingBottom());
		tv_second.setText(audioSeconds + "″");
		iv_voice.setVisibility(View.VISIBLE);
		voice_del.setVisibility(View.VISIBLE);
		// A tap stops playback when playing is true, and otherwise starts it. The "chatVoiceCall"
		// user setting picks the output passed to PlayVoiceFile. The animation is started in a
		// post so it runs after the new drawable is set on the view.
		iv_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(audioFilePath)){
					return;
				}
				try {
					if (playing) {
						MediaHelper.StopVoicePlay(RenXinTemplateSendActivity.this);
						iv_voice.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
					} else {
						boolean useSpk = Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue());
						iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
						final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
						iv_voice.post(new Runnable() {
							@Override
							public void run() {
								anim.start();
							}
						});
						MediaHelper.PlayVoiceFile(audioFilePath, useSpk ? 1 : 0,
								RenXinTemplateSendActivity.this,
								voicePlayListener);
						playing = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	// 上传本地的附件、图片和语音
	@SuppressWarnings("unchecked")
	private void updateFile(int id) {
		// Registers the uploads after a send succeeds: the voice first, then each attachment,
		// photo and camera picture whose entry is a local path (contains "/" or "."). Code entries
		// are already on the server and are skipped. Each local entry is sent under its Info code.
		addVoice(id);
		for (int i = 0; i < attachs.size(); i++) {
			Info info = attachs.get(i);
			if(fileLits.get(i).contains("/") || fileLits.get(i).contains(".")){
				addAttach(fileLits.get(i),info.getCode(),id);
			}
		}
		for (int i = 0; i < photoLists.size(); i++) {
			Info info = photoLists.get(i);
			if(photoPics.get(i).contains("/") || photoPics.get(i).contains(".")){
				addImage(photoPics.get(i),info.getCode(), id);
			}
		}
		for (int i = 0; i < takeLists.size(); i++) {
			Info info = takeLists.get(i);
			if(takePics.get(i).contains("/") || takePics.get(i).contains(".")){
				addImage(takePics.get(i),info.getCode(),id);
			}
		}
	}

	/**
	 * Codes of uploads registered by this screen. The receiver removes each finished code and
	 * closes the screen when none are left.
	 */
	private HashMap uploadings = new HashMap();

	// 登记图片上传
	public void addImage(String file, String fileName, int id) {
		// Starts the upload under the "taskmsg.photo" module with the message id, marks the code
		// as pending and records the file locally. addAttach and addVoice do the same with
		// "taskmsg.file" and "taskmsg.voice".
		IMHelper.uploadAttach(app, "taskmsg.photo", file, fileName, id, false);
		uploadings.put(fileName, "Y");
		setFileRecord("image", file);
	}

	// 登记附件上传
	public void addAttach(String file, String fileName, int id) {
		IMHelper.uploadAttach(app, "taskmsg.file", file, fileName, id, false);
		uploadings.put(fileName, "Y");
		setFileRecord("file", file);
	}

	// 登记语音上传
	public void addVoice(int id) {
		// Only a recording made on this device, with a path and more than zero seconds, is
		// uploaded. A forwarded or draft voice without a path is sent by code alone.
		if(!TextUtils.isEmpty(audioFilePath) && audioSeconds>0){
			IMHelper.uploadAttach(app, "taskmsg.voice", audioFilePath, audioFileCode, id, false);
			uploadings.put(audioFileCode, "Y");
			setFileRecord("voice", audioFilePath);
		}
	}


	public class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();
				if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
					String args = intent.getStringExtra("args");
					// When every upload is registered before the first finish broadcast arrives,
					// the map drains to empty only after the last file is done.
					// If a finish broadcast arrives before the next upload is registered, the map
					// can be empty early, and the page would then close before the later uploads
					// are added. Another screen's upload, not in the map, closes nothing.
					if (uploadings.remove(args) != null && uploadings.size() == 0) {
						// The 500 ms delay gives the last upload broadcast time to settle before
						// the screen dismisses the dialog, reports RESULT_OK and finishes.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,RenXinTemplateSendActivity.this);
								Intent intent = new Intent();
								RenXinTemplateSendActivity.this.setResult(RESULT_OK, intent);
								goBack();
							}
						},500);
					}
				}

			} catch (Exception e) {
				Utility.DebugError(e);
			}

		}
	}

	/**
	 * 返回
	 */
	private void goBack() {
		finish();
	}

	/**
	 * btn_back finishes the screen. btn_more shows the popup menu, which createMoreMenu builds
	 * only when there is more than one item; onSelect supplies two.
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {// 返回
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			// 显示弹出菜单
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	/**
	 * draftName is the cache key of the draft. dirLists holds id/name maps for drafts.
	 * forwardPhotos keeps forwarded Infos so codes can be matched back after the viewer deletes
	 * pictures. isHave is set when a "photo" field exists.
	 */
	private String draftName = "";
	private ArrayList<HashMap<String, Object>> dirLists = new ArrayList<HashMap<String,Object>>();
	private List<Info>forwardPhotos = new ArrayList<Info>();
	private boolean isHave =false;
	/**
	 * 发送
	 */
	private void onSend() throws Exception {
		// Walks the rows in order. The first failed check marks its widget with an error, or shows
		// a toast for picture rows, and returns without sending. Passing values go into argsMap
		// under the field name. Local files are not put in argsMap; they clear isNoFile and are
		// uploaded after the send succeeds.
		HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
		argsMap.put("templateId", template_id);

		for (final HashMap<String, Object> list_map:lists) {
			String type = list_map.get("type").toString();
			String isMulti = list_map.get("isMulti").toString();
			String not_null = list_map.get("not_null").toString();
			String name = list_map.get("name").toString();
			// "主题" and "接收人" are required whatever not_null says. The subject text is kept in
			// subject for the upload records.
			if(type.equals("text") && name.equals("主题")){
				final EditText edit = (EditText) list_map.get("widget");
				String title_text = edit.getText().toString();
				if(TextUtils.isEmpty(title_text)){
					edit.setError("主题不能为空");
					edit.requestFocus();
					return;
				}else{
					subject = title_text;
				}
			}else if(type.equals("user") && name.equals("接收人")){
				final TextView text1 = (TextView)list_map.get("widget");
				String text = text1.getText().toString();
				if(TextUtils.isEmpty(text)){
					text1.setError("请选择接收人");
					text1.requestFocus();
					return;
				}
			}
			// A not_null value of "1" requires input. Text rows check their EditText, picker rows
			// check their TextView, barcode checks for a scanned tag, voice checks video, and file
			// and picture rows check their Info lists.
			if(not_null.equals("1")){
				if(type.equals("text") || type.equals("textarea") || type.equals("number") || type.equals("money") ||
						type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") ||
						type.equals("postCode") || type.equals("idCard")){
					final EditText edit = (EditText) list_map.get("widget");
					String text = edit.getText().toString();
					if(TextUtils.isEmpty(text)){
						edit.setError("请添加"+name);
						edit.requestFocus();
						return;
					}
				}else if(type.equals("user") || type.equals("dep") || type.equals("location") || type.equals("date") || type.equals("time")
						|| type.equals("datetime") || type.equals("list")){

					final TextView text1 = (TextView)list_map.get("widget");
					String text = text1.getText().toString();
					if(TextUtils.isEmpty(text)){
						text1.setError("请添加"+name);
						text1.requestFocus();
						return;
					}
				}else if(type.equals("barcode")){
					LinearLayout widget = (LinearLayout)list_map.get("widget");
					TextView text1 = (TextView)list_map.get("widget1");
					if(widget.getTag()==null){
						text1.setError("还没有进行扫码");
						text1.requestFocus();
						return;
					}
				}else if(type.equals("voice")){
					TextView text1 = (TextView)list_map.get("widget1");
					if(video == null){
						text1.setError("请添加语音");
						text1.requestFocus();
						return;
					}
				}else if(type.equals("file")){
					TextView text1 = (TextView)list_map.get("widget1");
					if(attachs.size()<1){
						text1.setError("请添加"+name);
						text1.requestFocus();
						return;
					}
				}else if(type.equals("photo")){
					if(photoLists.size() < 1){
						Toast.makeText(this,"请添加图片",Toast.LENGTH_SHORT).show();
						return;
					}
				}else if(type.equals("camera")){
					if(takeLists.size() < 1){
						Toast.makeText(this,"请添加拍照图片",Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			// Non-empty values of these types must pass Utility.isCheck for their type. Empty ones
			// pass here and are caught above only when required.
			if(type.equals("money") || type.equals("email") || type.equals("mobile") || type.equals("number") || type.equals("tel") ||
					type.equals("postCode") || type.equals("idCard")){
				final EditText edit = (EditText) list_map.get("widget");
				String n = edit.getText().toString();
				if(!TextUtils.isEmpty(n)){
					if(!Utility.isCheck(type,n)){
						edit.setError(name+"输入项格式不正确");
						edit.requestFocus();
						return;
					}
				}
			}
			// 判断输入项是否是特殊字符
			if(type.equals("text") || type.equals("textarea") || type.equals("number") || type.equals("money") ||
					type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") ||
					type.equals("postCode") || type.equals("idCard")){
				final EditText edit = (EditText) list_map.get("widget");
				String n = edit.getText().toString();
				if(!TextUtils.isEmpty(n)){
					Matcher matcher = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher(n);
					if(matcher.find()){
						edit.setError(name+"输入项不支持输入特殊字符");
						edit.requestFocus();
						return;
					}else{
						argsMap.put(name, n);
					}
				}
			}

			//	判断要求完成时间是否在当前时间之后
			if(type.equals("datetime") && name.equals("要求完成时间")){
				final TextView text1 = (TextView)list_map.get("widget");
				String text = text1.getText().toString();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = new Date();
				Date date2 = null;
				if(!TextUtils.isEmpty(text)){
					try {
						date2 = format.parse(text);
					} catch (ParseException e) {
						Utility.DebugError(e);
					}
					if(!date2.after(date)){
						text1.setError("要求完成时间应该在当前时间之后");
						text1.requestFocus();
						return;
					}
				}
			}

			// "user_dep" holds a JSON array. A single-select row sends only the first entry's id
			// and name as a map, and a multi row sends an array of id/name maps.
			if(type.equals("user") || type.equals("dep")){
				if(list_map.containsKey("user_dep")){
					String text = list_map.get("user_dep").toString();
					if(!TextUtils.isEmpty(text)){
						Gson gson = Utility.CreateGson();
						ArrayList<HashMap<String, Object>> ch = gson.fromJson(text, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
						if(isMulti.equals("0")){
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("id", ch.get(0).get("id"));
							hashMap.put("name", ch.get(0).get("name"));
							argsMap.put(name, hashMap);
						}else{
							ArrayList<HashMap<String, Object>> mHash = new ArrayList<HashMap<String, Object>>();
							for (HashMap<String, Object> user_dep : ch) {
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("id", user_dep.get("id"));
								hashMap.put("name", user_dep.get("name"));
								mHash.add(hashMap);
							}
							argsMap.put(name, mHash.toArray());
						}
					}
				}
			}

			// A checked switch sends the second configured value and an unchecked one the first;
			// with values "a,b", checked sends "b".
			if(type.equals("switch")){
				Switch widget = (Switch) list_map.get("widget");
				String[] split = list_map.get("value").toString().split(",");
				if(widget.isChecked()){
					argsMap.put(name, split[1]);
				}else{
					argsMap.put(name, split[0]);
				}
			}

			if(type.equals("list")){
				TextView text1 = (TextView)list_map.get("widget");
				if(text1.getTag() != null){
					argsMap.put(name, text1.getTag().toString());
				}
			}

			if(type.equals("location")){
				if(location != null){
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("longitude", location.getLongitude());
					hashMap.put("latitude", location.getLatitude());
					hashMap.put("addrStr", location.getAddrStr());
					argsMap.put(name, hashMap);
				}
			}

			if(type.equals("date") || type.equals("time") || type.equals("datetime")){
				final TextView text1 = (TextView)list_map.get("widget");
				String text = text1.getText().toString();
				if(!TextUtils.isEmpty(text)){
					argsMap.put(name, text);
				}
			}

			if(type.equals("barcode")){
				LinearLayout widget = (LinearLayout)list_map.get("widget");
				if(widget.getTag() != null){
					argsMap.put(name, widget.getTag().toString());
				}
			}
			if(type.equals("voice")){
				if(video != null){
					argsMap.put(name, video);
				}
			}
			
			// A single-select row looks only at the first entry: a local path clears isNoFile and
			// sends nothing now, and a code sends its Info. A multi row sends the Infos of code
			// entries only, so fileLits ["/sdcard/a.pdf", "XYZ"] sends the "XYZ" Info and leaves
			// a.pdf for upload.
			if(type.equals("file")){
				if(attachs.size() > 0){
					if(isMulti.equals("0")){
						Info attach = attachs.get(0);
						if(fileLits.get(0).contains("/") || fileLits.get(0).contains(".")){
							isNoFile = false;
						}else{
							argsMap.put(name, attach);
						}
					}else{
						List<Info> lists = new ArrayList<Info>();
						for (int i = 0; i < fileLits.size(); i++) {
							if(fileLits.get(i).contains("/") || fileLits.get(i).contains(".")){
								isNoFile = false;
							}else{
								lists.add(attachs.get(i));
							}
						}
						if(lists.size() > 0){
							argsMap.put(name,lists.toArray());
						}
					}
				}
			}
            // Pictures follow the same rule as files: code entries are sent as Info now, and local
            // paths clear isNoFile and wait for updateFile.
            if(type.equals("photo")){
            	if(photoLists.size() > 0){
            		if(isMulti.equals("0")){
            			Info info = photoLists.get(0);
            			if(photoPics.get(0).contains("/") || photoPics.get(0).contains(".")){
            				isNoFile = false;
            			}else{
            				argsMap.put(name, info);
            			}
						
					}else{
						List<Info> lists = new ArrayList<Info>();
						for (int i = 0; i < photoPics.size(); i++) {
							if(photoPics.get(i).contains("/") || photoPics.get(i).contains(".")){
								isNoFile = false;
							}else{
								lists.add(photoLists.get(i));
							}
						}
						if(lists.size() > 0){
							argsMap.put(name,lists.toArray());
						}
					}
            	}
            }
            if(type.equals("camera")){
            	if(takeLists.size() > 0){
            		if(isMulti.equals("0")){
            			Info info = takeLists.get(0);
            			if(takePics.get(0).contains("/") || takePics.get(0).contains(".")){
            				isNoFile = false;
            			}else{
            				argsMap.put(name, info);
            			}
						
					}else{
						List<Info> lists = new ArrayList<Info>();
						for (int i = 0; i < takePics.size(); i++) {
							if(takePics.get(i).contains("/") || takePics.get(i).contains(".")){
								isNoFile = false;
							}else{
								lists.add(takeLists.get(i));
							}
						}
						if(lists.size() > 0){
							argsMap.put(name,lists.toArray());
						}
					}
            	}
            }

		}
		
		// The counts include files still to be uploaded. photoCount adds the photo and camera
		// lists together.
		argsMap.put("attachCount", fileLits.size());
		argsMap.put("photoCount", photoPics.size()+takePics.size());
		if(tagMap != null){
			argsMap.put("标签", tagMap);
		}
		if(dirList.size() > 0){
			argsMap.put("文件夹", dirList.toArray());
		}
		if(!TextUtils.isEmpty(remindType)){
			argsMap.put("remind_type", remindType);
			argsMap.put("remind_range", remindRange);
			argsMap.put("remind_time", remindTime);
			argsMap.put("remind_workdate", remind_workdate);
			argsMap.put("remind_users", remindUser);
		}
		// Reply, forward, finish-confirmation, circulate and assign flags come from the forwarded
		// message when present, otherwise from the template.
		if(sendinfo!=null){
			argsMap.put("允许回复", sendinfo.getAllow_reply());
			argsMap.put("允许转发", sendinfo.getAllow_forward());
			argsMap.put("要求办结确认",sendinfo.getConfirm_finish());
			argsMap.put("允许传阅", sendinfo.getAllow_circulate());
			argsMap.put("允许交办", sendinfo.getAllow_assign());
		}else{
			argsMap.put("允许回复", templateInfo.getAllow_reply());
			argsMap.put("允许转发", templateInfo.getAllow_forward());
			argsMap.put("要求办结确认",templateInfo.getConfirm_finish());
			argsMap.put("允许传阅", templateInfo.getAllow_circulate());
			argsMap.put("允许交办", templateInfo.getAllow_assign());
		}
		Utility.DebugMsg("send-template："+Utility.CreateGson().toJson(argsMap, argsMap.getClass()));
		onService(argsMap);
	}
	
	/**
	 * Posts argsMap to "taskmsg/send" on a background thread while a saving dialog shows. A
	 * non-zero code shows the server message or "发送失败". On success, the screen closes at once when
	 * nothing needs uploading; otherwise updateFile starts the uploads and the dialog stays until
	 * the receiver sees them finish.
	 */
	private void onService(final HashMap<String, Object> argsMap) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(
						RenXinTemplateSendActivity.this, "正在保存，请稍候...");
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;

				try {
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "taskmsg/send", argsMap, app);
					final String code = resMap.get("code").toString();
					if (!code.equals("0")) {
						error = "发送失败";
						if (resMap.containsKey("message")
								&& !resMap.get("message").toString().equals(""))
							error = resMap.get("message").toString();
						final String finalMessage = error;

						handler.post(new Runnable() {
							@Override
							public void run() {

								UIHelper.dismissLoadingDialog(pd,RenXinTemplateSendActivity.this);
								ApplicationHelper.Alert(
										RenXinTemplateSendActivity.this,
										finalMessage);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A recording with a local path also needs uploading, so it clears
								// isNoFile here even though onSend did not look at it.
								if(!TextUtils.isEmpty(audioFilePath) && audioSeconds>0)
									isNoFile = false;
								// msgId must be set before updateFile, because each upload record
								// built in createFileRecordMsg takes msgId as its group id.
								msgId = Integer.parseInt(resMap.get("taskmsgId").toString());
								if(isNoFile){
									UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									goBack();
								}else{
									int id = Integer.parseInt(resMap.get("taskmsgId").toString());
									Utility.DebugMsg(id+"");
									updateFile(id);
								}
							}
						});
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,RenXinTemplateSendActivity.this);
							ApplicationHelper.Alert(
									RenXinTemplateSendActivity.this,
									"发送失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
		
	}

	/**
	 * 保存消息草稿
	 * @throws Exception
	 */
	private void onSave() throws Exception {
		// A new draft takes an id one past the count of cached drafts and a name of "renxin_" plus
		// the current milliseconds. An existing draft keeps its id and name, so saving overwrites
		// it. Only the "主题" row is required here.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		FileCacheHelper cacheHelper = new FileCacheHelper(this);
		int id = draftId;
		if(id<1){
			id =  cacheHelper.getFileSize("taskmsg_drafts")+1;
			draftName = "renxin_"+System.currentTimeMillis();
		}
		HashMap<String, Object> draftMap = new HashMap<String, Object>();
		draftMap.put("draft_id", id);
		draftMap.put("draft_name", draftName);
		draftMap.put("template_id", template_id);
		draftMap.put("title", title);
		draftMap.put("sender_id", app.getCurrentUser(false).getUser_id().intValue());
		draftMap.put("sender_time", formatter.format(new Date()));
		
		for (final HashMap<String, Object> list_map:lists) {
			String type = list_map.get("type").toString();
			String name = list_map.get("name").toString();
			if(type.equals("text") && name.equals("主题")){
				final EditText edit = (EditText) list_map.get("widget");
				String other_name = edit.getText().toString();
				if(TextUtils.isEmpty(other_name)){
					edit.setError("主题不能为空");
					edit.requestFocus();
					return;
				}
			}
			// Text values face the same special-character check as in onSend. Empty values are not
			// stored, so on reload those rows keep their pre-filled value.
			if(type.equals("text") || type.equals("textarea") || type.equals("number") || type.equals("money") ||
					type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") ||
					type.equals("postCode") || type.equals("idCard")){
				
				final EditText edit = (EditText) list_map.get("widget");
				String n = edit.getText().toString();
				if(!TextUtils.isEmpty(n)){
					Matcher matcher = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher(n);
					if(matcher.find()){
						edit.setError(name+"输入项不支持输入特殊字符");
						edit.requestFocus();
						return;
					}else{
						draftMap.put(name, n);
					}
				}
			}
			
			// The raw "user_dep" JSON is stored as it is, and the user/dep draft branch of
			// onUpdateData parses it back.
			if(type.equals("user") || type.equals("dep")){
				if(list_map.containsKey("user_dep")){
					String text = list_map.get("user_dep").toString();
					if(!TextUtils.isEmpty(text)){
						draftMap.put(name,text);
					}
				}
			}
			
			if(type.equals("switch")){
				Switch widget = (Switch) list_map.get("widget");
				String[] split = list_map.get("value").toString().split(",");
				if(widget.isChecked()){
					draftMap.put(name, split[1]);
				}else{
					draftMap.put(name, split[0]);
				}
			}
			
			if(type.equals("list")){
				TextView text1 = (TextView)list_map.get("widget");
				if(text1.getTag() != null){
					draftMap.put(name, text1.getTag().toString());
				}
			}
			
			// The whole Location object is stored, and onUpdateData rebuilds it with a Gson round
			// trip.
			if(type.equals("location")){
				if(location != null){
					draftMap.put(name, location);
				}
			}
			
			if(type.equals("date") || type.equals("time") || type.equals("datetime")){
				final TextView text1 = (TextView)list_map.get("widget");
				String text = text1.getText().toString();
				if(!TextUtils.isEmpty(text)){
					draftMap.put(name, text);
				}
			}
			
			if(type.equals("barcode")){
				LinearLayout widget = (LinearLayout)list_map.get("widget");
				if(widget.getTag() != null){
					draftMap.put(name, widget.getTag().toString());
				}
			}
			// The voice is saved under fixed keys instead of the field name: "语音_path" only when a
			// local path exists, plus "语音_code" and "语音_second". onUpdateData looks for "语音_code"
			// to restore it.
			if(type.equals("voice")){
				if(video != null){
					if(!TextUtils.isEmpty(audioFilePath))
						draftMap.put("语音_path", audioFilePath);
					draftMap.put("语音_code", audioFileCode);
					draftMap.put("语音_second", audioSeconds);
				}
			}
			// Tag, folder and reminder keys do not depend on the row, so they are rewritten with
			// the same values on every pass of the loop.
			if(tagMap != null){
				draftMap.put("标签", tagMap);
			}
			if(dirLists.size() > 0){
				draftMap.put("文件夹", dirLists);
			}
			// Each Info list is saved under the field name with its parallel path/code list under
			// "附件_P", "图片_P" or "拍照_P". onUpdateData needs both to rebuild aligned lists.
			if(type.equals("file")){
				if(attachs.size() > 0){
					draftMap.put(name, attachs);
					draftMap.put("附件_P", fileLits);
				}
			}
	        if(type.equals("photo")){
	        	if(photoLists.size() > 0){
	        		draftMap.put(name, photoLists);
	        		draftMap.put("图片_P", photoPics);
				}
	        }
	        if(type.equals("camera")){
	        	if(takeLists.size() > 0){
	        		draftMap.put(name, takeLists);
	        		draftMap.put("拍照_P", takePics);
				}
	        }
	        if(!TextUtils.isEmpty(remindType)){
				draftMap.put("remind_type", remindType);
				draftMap.put("remind_range", remindRange);
				draftMap.put("remind_time", remindTime);
				draftMap.put("remind_workdate", remind_workdate);
				draftMap.put("remind_users", remindUser);
				draftMap.put("remind_names", remindNames);
			}
		}

		// The draft map is written as JSON under draftName. On success the screen reports
		// RESULT_OK and finishes; an IOException is only printed and the screen stays open.
		String file = Utility.CreateGson().toJson(draftMap,app.mapTypeToken);
		try {
			cacheHelper.save("taskmsg_drafts", draftName, file);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RenXinTemplateSendActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 加载更多菜单
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onSelect() {
		// Builds two menu entries, send and save draft. Each runs its method and prints any
		// exception it throws. Having two entries makes createMoreMenu build a popup list.
		ArrayList<Map<String, Object>> moreMenus = new ArrayList<Map<String, Object>>();
		Map<String, Object> more = new HashMap<String, Object>();
		more.put("img", R.drawable.icon_add);
		more.put("text", "发        送");
		more.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					onSend();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		moreMenus.add(more);

		Map<String, Object> more1 = new HashMap<String, Object>();
		more1.put("img", R.drawable.icon_add);
		more1.put("text", "保 存 草 稿");
		more1.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					onSave();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		moreMenus.add(more1);
		this.createMoreMenu(moreMenus);
	}

	/**
	 * The button stays invisible until an item list is configured. With one item the button itself
	 * runs that item's click listener and shows its text without spaces, or its image when "img"
	 * is set. With more items a popup list is built, and a tap runs the item and then dismisses
	 * the popup if the screen is not finishing.
	 */
	@Override
	public void createMoreMenu(final List<Map<String, Object>> itemList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if (itemList.size() == 0) {
			return;
		}

		// 只有一个菜单时
		if (itemList.size() == 1) {
			HashMap<String, Object> map = (HashMap<String, Object>) itemList
					.get(0);
			Integer img = (Integer) map.get("img");
			if (img == null) {
				btnMore.setText(map.get("text").toString().replaceAll(" ", ""));
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable top = getResources().getDrawable(img);
				top.setBounds(0, 0, top.getMinimumWidth(),
						top.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, top, null);
			}
			btnMore.setOnClickListener((View.OnClickListener) map
					.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else if (itemList.size() > 1) {
			View moremenu = LayoutInflater.from(this.getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);
			ListView listMoreMenu = (ListView) moremenu
					.findViewById(R.id.list_moremenu);
			SimpleAdapter adapter = new SimpleAdapter(this, itemList,
					R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listMoreMenu.setAdapter(adapter);
			listMoreMenu
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
							((View.OnClickListener) itemList.get(position).get("onClick")).onClick(view);
							if (RenXinTemplateSendActivity.this != null
									&& !RenXinTemplateSendActivity.this.isFinishing()) {
								popMoreMenu.dismiss();
							}
						}
					});

			popMoreMenu = new PopupWindow(moremenu, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inserts one local File_record for an uploaded file, with the given type ("image", "file" or
	 * "voice"), its path, and the name and size read from disk at this moment.
	 */
	private void setFileRecord(String type,String path){
		File file = new File(path);
		File_record record = createFileRecordMsg();
		record.setType(type);
		record.setFile_path(path);
		record.setFile_size(file.length());
		record.setFile_name(file.getName());
		recordDao.insert(record);
	}
	/**
	 * The record is keyed by a new GUID and tied to the current user and org. The message id from
	 * send is its group id, the subject its group name, with other_id 1 and category "任信".
	 */
	private File_record createFileRecordMsg() {
		File_record message = new File_record();
		message.setId(Utility.GetGUID());
		message.setOrg_id(app.getCurrentUser(false).getOrg_id());
		message.setUser_id(app.getCurrentUser(false).getUser_id());
		message.setOther_id(1);
		message.setGroup_id(msgId);
		message.setGroup_name(subject);
		message.setCreate_time(new Date());
		message.setCategory("任信");
		return message;
	}


}
