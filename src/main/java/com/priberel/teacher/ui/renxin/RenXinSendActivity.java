/*
 * Composes a task message with recipients, plain or HTML content, images, attachments, voice,
 * location, reminder, tag and folders, then posts it to taskmsg/send or saves it as JSON in the
 * file-cache folder taskmsg_drafts. onCreate prefills the form from the first matching intent
 * source, and picker screens return their choices through onActivityResult. Images and attachments
 * sit in index-aligned path and code lists, where a "photo_" or "attach_" prefix marks an item
 * already on the server. After a successful send, only unprefixed items and a local voice file are
 * uploaded, and the screen closes once the upload-finish receiver has emptied the pending-code
 * map.
 */
package com.priberel.teacher.ui.renxin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.plugin.MeansWebview;
import com.priberel.teacher.ui.AudioRecorderActivity;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.map.PoiLocationMapActivity;
import com.priberel.teacher.ui.netdisc.NetDiskInfo;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the whole form in fields rather than a model object: the widgets, the three recipient
 * lists, the parallel image and attachment lists, and the voice, location, reminder, tag and
 * folder state. UI changes triggered from click listeners and from the send thread are posted
 * through handler so they run on the main thread.
 */
public class RenXinSendActivity extends BaseActivity  implements OnLayoutChangeListener{

	/**
	 * Container of the plain-text content editor; showHtml hides it and shows webView instead, so
	 * HTML content cannot be edited on this screen.
	 */
	private LinearLayout ll_text;
	/**
	 * Single row offering copy and blind copy; once tapped, or when a draft carries either list,
	 * it is hidden and ll_cc and ll_bcc are shown instead.
	 */
	LinearLayout ll_cc_bcc;

	LinearLayout ll_cc;
	LinearLayout ll_bcc;

	/**
	 * Bottom navigation bar that onLayoutChange hides while the soft keyboard is judged to be
	 * open.
	 */
	LinearLayout ll_navigation;
	LinearLayout ll_location;
	LinearLayout ll_voice;
	LinearLayout ll_attach;
	EditText et_subject;
	/**
	 * Its tag holds the comma-separated ids of the main recipients, for example "5,9"; onSend,
	 * onSave and onLineToClick call toString on that tag, and onSend treats an empty tag as no
	 * recipients. tv_cc and tv_bcc keep their ids the same way.
	 */
	TextView tv_to;
	TextView tv_cc;
	TextView tv_bcc;
	TextView tv_remind_users;
	/**
	 * Shows the required finish time as text; onSend parses that text with the pattern yyyy-MM-dd
	 * HH:mm, while onSave stores it unchanged.
	 */
	TextView tv_requireFinishTime;
	/**
	 * Shows the reminder's display names, while tv_remind_users shows the schedule built by
	 * remindView; onRemindDeleteClick treats a non-empty tv_remind as the sign that a reminder is
	 * set.
	 */
	TextView tv_remind;
	TextView tv_location;
	EditText et_content;
	private TextView tv_second;
	private ImageView iv_voice;
	private ImageView remind_image;

	private View activityView;
	ScrollView scrollview;

	// 附件上传完成广播接收器
	private RenXinSendActivity.Receiver receiver = null;

	/**
	 * Drop-down menu that createMoreMenu builds only when it is given more than one item;
	 * onToolButtonClick shows it under btn_more.
	 */
	private PopupWindow popMoreMenu;

	/**
	 * Bundle key under which onIcRemindClick passes all three recipient lists to the reminder
	 * screen.
	 */
	public static final String TO_USERS = "to_users";
	public static final String CC_USERS = "cc_users";
	public static final String BCC_USERS = "bcc_users";

	/**
	 * Chosen location, or null when none; onSend sends its longitude, latitude and address, while
	 * onSave stores the object itself.
	 */
	private Location location = null;
	private boolean allow = false;
	// 一下值，缺省均为true
	private int allow_reply = 1;// 允许回复,
	/**
	 * These five flags are kept as ints and are sent and saved unchanged. onUpdateDraft replaces
	 * them with the draft's values, and the settings screen result (request 1004) replaces them as
	 * well.
	 */
	private int allow_forward = 1;// 允许转发,
	private int allow_confirm = 1;// 要求办结确认
	private int allow_circulate = 1;// 允许传阅
	private int allow_hand = 1;// 允许交办

	/**
	 * Recipient lists as returned by the user selector or restored from a draft, each entry a map
	 * with at least "id" and "name"; each new selection replaces the list instead of merging into
	 * it.
	 */
	private ArrayList<HashMap<String, Object>> toList;
	/**
	 * Rebuilt by onSend from toList with only id and name, and sent as the 接收人 array; ccs and bccs
	 * are built the same way from ccList and bccList.
	 */
	private ArrayList<HashMap<String, Object>> receives = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> ccList;
	private ArrayList<HashMap<String, Object>> ccs = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> bccList;
	private ArrayList<HashMap<String, Object>> bccs = new ArrayList<HashMap<String, Object>>();

	/**
	 * Tag or folder elements returned by the move screen for request 1005.
	 */
	private List<RenXinFolderElement> Lists = new ArrayList<RenXinFolderElement>();
	/**
	 * fileCodes and filePaths are index-aligned: entry i of each describes the same attachment
	 * row, and that row's view tag equals the code. A path starting with "attach_" is a server
	 * attachment that is not uploaded again; any other path is a local file uploaded after the
	 * send.
	 */
	private List<String> fileCodes;
	private List<String> filePaths;
	/**
	 * Server-side metadata sent in the 附件 array; only forwarded, draft-restored and net-disk
	 * attachments are added here, not picked local files.
	 */
	private List<Info> attachs = new ArrayList<Info>();
	/**
	 * imageCodes and imagePaths follow the same alignment rule as the attachment lists, with the
	 * prefix "photo_" marking images already on the server; onIcPicClick caps the total at nine.
	 */
	private List<String> imageCodes;
	private List<String> imagePaths;
	/**
	 * Metadata for server-side images sent as the 图片 array; locally picked images are not added.
	 */
	private List<Info> photos = new ArrayList<Info>();
	/**
	 * Chosen folders as id and name maps, which are saved into drafts; dirList keeps only the ids,
	 * which is what onSend sends.
	 */
	private ArrayList<HashMap<String, Object>> dirLists = new ArrayList<HashMap<String, Object>>();

	private List<Integer> dirList = new ArrayList<Integer>();

	/**
	 * Comma-separated ids of the current tag and folders, passed to the move screen as the
	 * preselected value; an empty string means nothing is chosen.
	 */
	private String currentTagId = "";
	private String currentDirsIds = "";

	// 上级菜单点击 回复 信息时 ，保存的是否为回复信息的标记
	private boolean isRebackMessage = false;

	/**
	 * Any value below one means the form is not yet a saved draft, and onSave then assigns a new
	 * id and name.
	 */
	private int draftId = 0;
	/**
	 * File name of the draft in taskmsg_drafts; onSave writes to this name, so saving a reopened
	 * draft overwrites it.
	 */
	private String draftName = "";
	private DisplayImageOptions defaultDisplayImageOptions;
	Handler handler;
	/**
	 * Forwarded message passed in the intent; updateForwardData reads it once during onCreate.
	 */
	private SendInfo sendinfo;
	private Msg chatMsg;
	private ProgressDialog pd;
	/**
	 * Local voice file. It stays empty for forwarded voices, which exist only on the server, and
	 * both addVoice and the play click need it. audioFileCode identifies the voice in the send
	 * request and in the upload.
	 */
	private String audioFilePath;
	private String audioFileCode;
	private int audioSeconds;
	/**
	 * Attachment paths passed by the mail screen; onUpdateMailUI skips those that no longer exist
	 * on disk.
	 */
	private ArrayList<String> mailLists = new ArrayList<String>();
	private String mailTitle;
	private String mailContent;
	private String diskFilePath;
	private DaoSession session;
	private File_recordDao recordDao;
	/**
	 * Message id from the send response; createFileRecordMsg uses it as the group id of every
	 * upload record, so it must be set before updateFile runs.
	 */
	private int msgId;
	/**
	 * True while the voice clip plays; the voice click toggles between stop and play, and
	 * voicePlayListener resets the flag when playback ends on its own.
	 */
	private boolean playing;

	private VoicePlayListener voicePlayListener ;

	/**
	 * Chosen tag as a map of id, name and color, sent and saved as 标签; null when no tag is chosen.
	 */
	private HashMap<String, Object> tagMap;
	/**
	 * Codes of uploads started after sending, each mapped to "Y". The Receiver removes a code when
	 * that code's finish broadcast arrives and closes the screen once the map is empty.
	 */
	private HashMap uploadings = new HashMap();
	private TextView tagName;
	private TextView dirName;
	private View tagColor;
	private ImageView dirArrow;
	private ImageView tagArrow;

	private ImageView tagDelete;

	private ImageView dirDelete;

	private MeansWebview webView;

	/**
	 * Reminder settings from the reminder screen (request 1003) or from a draft. remindType
	 * selects how remindView formats the schedule, and an empty remindType means no reminder is
	 * sent or saved.
	 */
	private String remindType;
	private String remindTime;
	private boolean remind_workdate;
	private String remindUser;
	private String remindRange;
	/**
	 * Voice payload with the keys "code" and "seconds", sent as 语音; null means no voice, and
	 * onSave uses it as the test for writing the 语音_ keys.
	 */
	private HashMap<String, Object> video = null;
	private String remindNames;
	/**
	 * Container for image rows; it is hidden whenever imagePaths becomes empty.
	 */
	LinearLayout ll_dynamic;

	/**
	 * Loader used for server thumbnails of draft-restored and forwarded images.
	 */
	private ImageLoader imageLoader;

	/**
	 * Binds the views, registers the upload receiver, opens the database session and then prefills
	 * the form. The lists must exist before the prefill branches because those branches append to
	 * them. Only the first intent source found is applied, checked in the order sendinfo,
	 * draft_id, chatMsg, netdisk, mailContent, filePath, though userId recipients are added in
	 * every case.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_renxin_send);

		// The options and the loader must exist before the draft and forward branches, which
		// request server thumbnails.
		initImageLoader();


		// Created on the main thread, so everything posted to it from listeners or from the send
		// thread runs on the UI thread.
		handler = new Handler();

		toList = new ArrayList<HashMap<String, Object>>();
		ccList = new ArrayList<HashMap<String, Object>>();
		bccList = new ArrayList<HashMap<String, Object>>();

		fileCodes = new ArrayList<String>();
		filePaths = new ArrayList<String>();
		imageCodes = new ArrayList<String>();
		imagePaths = new ArrayList<String>();

		((Button) findViewById(R.id.btn_back)).setText("返回");
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("发送任信");
		// 绑定--确认操作
		onSelect();


		activityView = findViewById(R.id.linearLayout_root);

		ll_text = (LinearLayout) findViewById(R.id.ll_text);
		ll_cc_bcc = (LinearLayout) findViewById(R.id.ll_cc_bcc);

		ll_cc = (LinearLayout) findViewById(R.id.ll_cc);
		ll_bcc = (LinearLayout) findViewById(R.id.ll_bcc);

		ll_navigation = (LinearLayout) findViewById(R.id.navigation);
		ll_location = (LinearLayout) findViewById(R.id.ll_location);
		ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
		ll_attach = (LinearLayout) findViewById(R.id.ll_attach);

		et_subject = (EditText) findViewById(R.id.et_subject);
		tv_to = (TextView) findViewById(R.id.tv_to);
		tv_cc = (TextView) findViewById(R.id.tv_cc);
		tv_bcc = (TextView) findViewById(R.id.tv_bcc);
		tv_remind_users = (TextView) findViewById(R.id.tv_remind_users);
		tv_requireFinishTime = (TextView) findViewById(R.id.tv_requireFinishTime);
		tv_remind = (TextView) findViewById(R.id.tv_remind);
		tv_location = (TextView) findViewById(R.id.tv_location);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_second = (TextView) findViewById(R.id.tv_second);
		iv_voice = (ImageView) findViewById(R.id.iv_voice);
		remind_image = (ImageView) findViewById(R.id.remind_image);

		scrollview = (ScrollView) findViewById(R.id.scrollview);

		tagName = (TextView) findViewById(R.id.tagName);
		dirName = (TextView) findViewById(R.id.dirName);
		tagColor = findViewById(R.id.tag_color);
		tagDelete = (ImageView)findViewById(R.id.tag_delete);
		dirDelete = (ImageView)findViewById(R.id.dir_delete);
		tagArrow =(ImageView)findViewById(R.id.tag_arrow);
		dirArrow =(ImageView)findViewById(R.id.dir_arrow);

		webView = (MeansWebview) findViewById(R.id.webView);
		// Resets the voice icon and the playing flag when playback completes, so the next tap
		// plays again instead of trying to stop.
		voicePlayListener = new VoicePlayListener() {
			@Override
			public void onFinish(String filePath) {
				iv_voice.setImageResource(R.drawable.voice_play_left_3);
				playing = false;
			}
		};
		ll_dynamic = (LinearLayout) findViewById(R.id.ll_dynamic);
		// Registered here and unregistered in onDestroy; it must be in place before any upload
		// started by this screen can finish.
		initReceiver();

		// The file-record DAO is used by setFileRecord to log each upload started after sending.
		session = DBHelper.getSession(this, true);
		recordDao = session.getFile_recordDao();

		Intent intent = getIntent();
		// The extra is a comma-separated id list, and each id becomes a recipient map. Every id
		// must parse as an integer, so "12,15" gives two entries with ids 12 and 15 while the tag
		// keeps "12,15"; a non-numeric id throws out of onCreate.
		if (intent.hasExtra("userId")) {
			String userIds = intent.getStringExtra("userId");
			if (!TextUtils.isEmpty(userIds)) {
				tv_to.setTag(userIds);
				tv_to.setText(UserHelper.getUserNamesByIds(userIds, this, true, false));
				tv_to.setError(null);
				for (String id : userIds.split(",")) {
					HashMap<String, Object> user = new HashMap<String, Object>();
					user.put("id", Integer.valueOf(id));
					user.put("name", UserHelper.getUserNamesByIds(id, this, true, false));
					toList.add(user);
				}
			}
		}
		// Only the presence of the extra matters; its value is not read. It makes the back button
		// broadcast a tab switch first.
		if (intent.hasExtra("isRebackMessage")) {
			this.isRebackMessage = true;
		}
		// A forward replaces the attachment and photo lists with the ones passed in the intent.
		// A list missing from the intent is replaced by an empty one.
		if (intent.hasExtra("sendinfo")) {
			this.attachs.clear();
			this.attachs = (List<Info>) intent.getSerializableExtra("attach");
			if (this.attachs == null) this.attachs = new ArrayList<Info>();
			this.photos.clear();
			this.photos = (List<Info>) intent.getSerializableExtra("photo");
			if (this.photos == null) this.photos = new ArrayList<Info>();
			this.sendinfo = (SendInfo) intent.getSerializableExtra("sendinfo");
			// Any exception while filling the form is printed and the screen stays open with
			// whatever was filled so far; the draft and chat branches below behave the same way.
			try {
				updateForwardData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			txt_title.setText("转发任信");
		}
		else if (intent.hasExtra("draft_id")) {
			// The draft is loaded by name, and the id is kept so that a later onSave reuses it
			// instead of allocating a new one.
			this.draftId = intent.getIntExtra("draft_id", 0);
			this.draftName = intent.getStringExtra("draft_name");
			try {
				onUpdateDraft();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent.hasExtra("chatMsg")) {
			chatMsg = (Msg) intent.getSerializableExtra("chatMsg");
			try {
				onUpdateChatMsgUi();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent.hasExtra("netdisk")) {
			// Adds a single net-disk file as an already-uploaded attachment; unlike the branches
			// above, exceptions here are not caught.
			NetDiskInfo fileInfo =  (NetDiskInfo)intent.getSerializableExtra("netdisk");
			onUpdateDiskUi(fileInfo);
		}
		else if (intent.hasExtra("mailContent")) {
			mailContent = intent.getStringExtra("mailContent");
			mailTitle = intent.getStringExtra("mailTitle");
			// A missing extra leaves mailLists null, which onUpdateMailUI checks before looping.
			mailLists = (ArrayList<String>) intent.getSerializableExtra("mailFile");
			onUpdateMailUI();
		}
		else if (intent.hasExtra("filePath")) {
			// Adds one local file as an attachment, skipping it if the path is already listed.
			onUpdateFileUi(intent.getStringExtra("filePath"));
		}

		// getHeight is deprecated, hence the suppression on onCreate. On a 1920-pixel screen
		// keyHeight is 640, the shift in bottom edge that onLayoutChange treats as the keyboard
		// opening or closing.
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight(); // 屏幕高度
		keyHeight = screenHeight / 3;// 弹起高度为屏幕高度的1/3

	}

	/**
	 * 注册广播接收器
	 */
	private void initReceiver() {
		receiver = new RenXinSendActivity.Receiver();
		// 注册广播处理
		IntentFilter filter = new IntentFilter();
		// Only this action is handled; the broadcast's "args" extra carries the code of the
		// finished upload.
		filter.addAction("com.priberel.teacher.attachmentUploadFinish");
		registerReceiver(receiver, filter);
	}

	/**
	 * Thumbnails are decoded as RGB_565, cached in memory only, and stretched to fit the view
	 * exactly.
	 */
	public void initImageLoader() {
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader=BitmapHelper.getImageLoader(this,BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * Restores a draft written by onSave: reads the JSON by draftName from taskmsg_drafts, then
	 * restores each section whose key is present. The five flags and the subject are read without
	 * checks, so a draft lacking them throws, and the exception reaches onCreate's catch.
	 */
	public void onUpdateDraft() throws Exception {

		FileCacheHelper fileCache = new FileCacheHelper(this);

		String folder = "taskmsg_drafts";
		String s=null;
		try {
			// If the read fails, the trace is printed and s stays null. Gson then returns null for
			// a null string, and the first hash.get below throws.
			s= fileCache.get(folder, this.draftName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nested values come back as generic maps and arrays, so the sections below serialise them
		// again with gson and parse them into concrete types.
		HashMap<String, Object> hash = Utility.CreateGson().fromJson(s, app.mapTypeToken);

		Gson gson = Utility.CreateGson();

		allow_reply = Integer.parseInt(hash.get("允许回复").toString());
		allow_forward = Integer.parseInt(hash.get("允许转发").toString());
		allow_confirm = Integer.parseInt(hash.get("要求办结确认").toString());
		allow_circulate = Integer.parseInt(hash.get("允许传阅").toString());
		allow_hand = Integer.parseInt(hash.get("允许交办").toString());
		et_subject.setText(hash.get("主题").toString()); // 主题
		// The html key, written by onSave for mail content, sends the content to the web view
		// instead of the text editor.
		if(hash.containsKey("内容")){ //内容
			if(hash.containsKey("html")){
				mailContent = hash.get("内容").toString();
				showHtml();
			}
			else{
				et_content.setText(hash.get("内容").toString());
			}
		}

		// A voice is restored only when its code exists. The path is optional because a forwarded
		// voice has none, and without a path the play click does nothing and addVoice uploads
		// nothing.
		if(hash.containsKey("语音_code")){ //语音
			if(hash.containsKey("语音_path")){
				audioFilePath = hash.get("语音_path").toString();
			}
			audioSeconds = Integer.parseInt(hash.get("语音_second").toString());
			audioFileCode = hash.get("语音_code").toString();
			video = new HashMap<String, Object>();
			video.put("code", audioFileCode);
			video.put("seconds", audioSeconds);

			setVoiceView();
			ll_voice.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_mic)).setImageResource(R.drawable.microphone_sel);
		}

		if(hash.containsKey("位置")){ //位置
			// Round-trips the generic map through JSON to get a Location object.
			this.location = gson.fromJson(gson.toJson(hash.get("位置")),Location.class);
			tv_location.setText(this.location.getAddrStr());
			ll_location.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_loc)).setImageResource(R.drawable.icon_location_sel);
		}

		if(hash.containsKey("要求完成时间")){ //要求完成时间
			tv_requireFinishTime.setText(hash.get("要求完成时间").toString());
		}

		// onSave writes remind_workdate, remind_users and remind_names together with remind_type,
		// so they are read without checks; range and time are present only for some types.
		if(hash.containsKey("remind_type")){
			remindType = hash.get("remind_type").toString();
			remind_workdate = Boolean.parseBoolean(hash.get("remind_workdate").toString());
			remindUser = hash.get("remind_users").toString();
			remindNames = hash.get("remind_names").toString();
			if(hash.containsKey("remind_range")){
				remindRange = hash.get("remind_range").toString();
			}
			if(hash.containsKey("remind_time")){
				remindTime = hash.get("remind_time").toString();
			}
			remindView();
			tv_remind.setText(remindNames);
			remind_image.setImageResource(android.R.drawable.ic_menu_delete);
		}

		if(hash.containsKey("标签")){ //标签
			// Colors come in three forms. "rgb(10, 20, 30)" gives Color.rgb(10, 20, 30), and fewer
			// than three parts give red. A seven-character string such as "#1a2b3c" is parsed as
			// is. Any other string keeps "#" first and follows each later character with "0", so
			// "#abc" becomes "#a0b0c0".
			tagMap = (HashMap)hash.get("标签");
			String tagColorText = tagMap.get("color").toString();
			tagArrow.setVisibility(View.GONE);
			tagDelete.setVisibility(View.VISIBLE);
			tagName.setText(tagMap.get("name").toString());
			GradientDrawable drawable = (GradientDrawable) tagColor.getBackground();
			if(tagColorText.toLowerCase().startsWith("rgb(")){
				String[] colors = tagColorText.toLowerCase().replace("rgb(", "").replace(")","").split(",");
				if (colors.length <3) {
					drawable.setColor(Color.RED); // 设置颜色，会覆盖在xml文件中设置的颜色
				}
				else {
					drawable.setColor(Color.rgb(Integer.parseInt(colors[0].trim()), Integer.parseInt(colors[1].trim()),Integer.parseInt(colors[2].trim())));
				}
			}
			else{
				if (tagColorText.length() == 7) {
					drawable.setColor(Color.parseColor(tagColorText)); // 设置颜色，会覆盖在xml文件中设置的颜色
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("#");
					for (int i = 1; i < tagColorText.length(); i++) {
						sb.append(String.valueOf(tagColorText.charAt(i)));
						sb.append("0");
					}
					drawable.setColor(Color.parseColor(sb.toString())); // 设置颜色，会覆盖在xml文件中设置的颜色
				}
			}

			tagColor.setVisibility(View.VISIBLE);
			currentTagId = tagMap.get("id").toString();
		}

		if(hash.containsKey("文件夹")){ //文件夹
			// The casts in this method expect the draft's JSON arrays to arrive as Object[]; each
			// array is serialised again and parsed with a TypeToken into the list type needed.
			String mygson = gson.toJson((Object[])hash.get("文件夹"));
			dirLists.clear();
			dirLists = (ArrayList<HashMap<String,Object>>)gson.fromJson(mygson,new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());

			dirArrow.setVisibility(View.GONE);
			dirDelete.setVisibility(View.VISIBLE);
			String dirValue="";
			currentDirsIds = "";
			dirList.clear();
			// Names are joined with "、" and ids with ",". Folders 3 "A" and 7 "B" give the label
			// "A、B", currentDirsIds "3,7" and dirList [3, 7].
			for(HashMap<String,Object> item : dirLists){
				if (!dirValue.equals("")) {
					dirValue =dirValue+ "、";
					currentDirsIds = currentDirsIds + "," ;
				}
				dirValue =dirValue + item.get("name").toString();
				currentDirsIds = currentDirsIds + Integer.parseInt(item.get("id").toString());
				dirList.add(Integer.parseInt(item.get("id").toString()));

			}
			dirName.setText(dirValue);
		}

		// Rebuilds toList, the tag and the label from the saved maps by joining ids and names with
		// commas, so ids 5 and 9 named A and B give the tag "5,9" and the text "A,B". Each id is
		// appended in whatever string form it has in the map.
		if(hash.containsKey("接收人")){ //接收人
			String mygson = gson.toJson((Object[])hash.get("接收人"));
			toList.clear();
			toList = (ArrayList<HashMap<String,Object>>)gson.fromJson(mygson,new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());
			String userIds = "";
			String userNames = "";
			for(HashMap<String,Object> item : toList){
				if (!userIds.equals("")) {
					userNames = userNames+ ",";
					userIds = userIds + "," ;
				}
				userIds = userIds + item.get("id");
				userNames = userNames + item.get("name");
			}
			tv_to.setTag(userIds);
			tv_to.setText(userNames);
			tv_to.setError(null);
		}

		// Restoring either copy list also shows the separate copy and blind-copy rows.
		if(hash.containsKey("密送")){ //
			String mygson = gson.toJson((Object[])hash.get("密送"));
			bccList.clear();
			bccList = (ArrayList<HashMap<String,Object>>)gson.fromJson(mygson,new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());
			String userIds = "";
			String userNames = "";
			for(HashMap<String,Object> item : bccList){
				if (!userIds.equals("")) {
					userNames = userNames+ ",";
					userIds = userIds + "," ;
				}
				userIds = userIds + item.get("id");
				userNames = userNames + item.get("name");
			}
			tv_bcc.setTag(userIds);
			tv_bcc.setText(userNames);
			tv_bcc.setError(null);
			ll_cc_bcc.setVisibility(View.GONE);
			ll_cc.setVisibility(View.VISIBLE);
			ll_bcc.setVisibility(View.VISIBLE);
		}

		if(hash.containsKey("抄送")){ //
			String mygson = gson.toJson((Object[])hash.get("抄送"));
			ccList.clear();
			ccList = (ArrayList<HashMap<String,Object>>)gson.fromJson(mygson,new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());
			String userIds = "";
			String userNames = "";
			for(HashMap<String,Object> item : ccList){
				if (!userIds.equals("")) {
					userNames = userNames+ ",";
					userIds = userIds + "," ;
				}
				userIds = userIds + item.get("id");
				userNames = userNames + item.get("name");
			}
			tv_cc.setTag(userIds);
			tv_cc.setText(userNames);
			tv_cc.setError(null);

			ll_cc_bcc.setVisibility(View.GONE);
			ll_cc.setVisibility(View.VISIBLE);
			ll_bcc.setVisibility(View.VISIBLE);
		}

		// Images are restored from 图片_P, the saved imagePaths, and 图片_F, the saved photos
		// metadata. A "photo_abc" entry keeps code "abc" and loads a server thumbnail. A local
		// path such as "/sdcard/x.jpg" gets a new GUID code, is labelled "x" and is shown from its
		// URI, so it is uploaded after the send.
		if(hash.containsKey("图片_P")){ //图片_pid
			// Cleared first so the restored entries stay aligned with the rows added below.
			this.imagePaths.clear();
			this.imageCodes.clear();
			List<String> array = gson.fromJson(gson.toJson((Object[])hash.get("图片_P")),new TypeToken<ArrayList<String>>(){}.getType());

			// Replaces photos entirely, so only the metadata saved in the draft remains.
			this.photos = gson.fromJson(gson.toJson((Object[])hash.get("图片_F")),new TypeToken<ArrayList<Info>>(){}.getType());
			for(final String code : array){
				String fileCode = Utility.GetGUID();
				if(code.startsWith("photo_")){
					fileCode = code.replace("photo_", "");
				}

				View child = this.getLayoutInflater().inflate(R.layout.renxin_send_image,null);
				child.setTag(fileCode);
				final ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
				final TextView tv_path = (TextView) child.findViewById(R.id.tv_path);
				final ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
				final String finalImgCode = fileCode;

				if(code.startsWith("photo_")){
					tv_path.setText(fileCode);
					imageLoader.displayImage(app.getServerUrl() +"TaskMsgDownload?thumbnail=true&fileCode="+fileCode +"&sessionId="+app.getSessionId(), iv_img, defaultDisplayImageOptions);
				}
				else{
					tv_path.setText(FileHelper.getFileNameNoEx(FileHelper.getFileName(code)));
					iv_img.setImageURI(Uri.parse(code));
				}

				OnClickListener myClick =new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(code.startsWith("photo_")){
							browseNetImage(finalImgCode);
						}
						else{
							ApplicationHelper.openImage(RenXinSendActivity.this,code);
						}
					}
				};
				iv_img.setOnClickListener(myClick);
				tv_path.setOnClickListener(myClick);

				// The delete is posted to the handler. It removes the row found by its tag,
				// removes the same index from both parallel lists, and drops the first photos
				// entry with that code. The size guard skips the removal when the lists are
				// already empty.
				iv_del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (imagePaths.size() > 0) {
									ll_dynamic.removeView(ll_dynamic
											.findViewWithTag(finalImgCode));
									int index = imageCodes
											.indexOf(finalImgCode);
									imagePaths.remove(index);
									imageCodes.remove(index);
									for (Info item : photos) {
										if (item.getCode().equals(finalImgCode)) {
											photos.remove(item);
											break;
										}
									}
								}
								// The container hides once no image is left, whether or not a
								// removal ran.
								if (imagePaths.size() == 0) {
									ll_dynamic.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				ll_dynamic.addView(child);

				this.imagePaths.add(code);

				this.imageCodes.add(fileCode);
			}
			if (imagePaths.size() > 0) {
				ll_dynamic.setVisibility(View.VISIBLE);
			} else {
				ll_dynamic.setVisibility(View.GONE);
			}

		}

		// Attachments are restored the same way from 附件_P and 附件_F. An "attach_" entry keeps its
		// code and takes its label and icon from the matching attachs entry, while a local path
		// gets a new GUID and is labelled with its file name.
		if(hash.containsKey("附件_P")){ //附件
			String mygson = gson.toJson((Object[])hash.get("附件_P"));
			this.filePaths.clear();
			this.fileCodes.clear();
			List<String> array = gson.fromJson(mygson,new TypeToken<ArrayList<String>>(){}.getType());

			this.attachs = gson.fromJson(gson.toJson((Object[])hash.get("附件_F")),new TypeToken<ArrayList<Info>>(){}.getType());
			for(final String code : array){
				String fileCode = Utility.GetGUID();
				if(code.startsWith("attach_")){
					fileCode = code.replace("attach_", "");
				}
				final String finalFileCode= fileCode;

				View child = this.getLayoutInflater().inflate(R.layout.renxin_send_attach,null);
				child.setTag(fileCode);
				ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
				TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

				OnClickListener myClick =new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				};
				iv_img.setOnClickListener(myClick);
				tv_path.setOnClickListener(myClick);

				final ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
				// If no attachs entry has this code, the label and icon keep their layout
				// defaults.
				if(code.startsWith("attach_")){
					for(Info item : attachs){
						if(item.getCode().equals(fileCode)){
							tv_path.setText(item.getName());
							iv_img.setImageResource(Utility.showFileIcon(item.getName()));
							break;
						}
					}
				}
				else{
					tv_path.setText(new File(code).getName());
					iv_img.setImageResource(Utility.showFileIcon(tv_path.getText().toString()));
				}
				iv_del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (filePaths.size() > 0) {
									ll_attach.removeView(ll_attach.findViewWithTag(finalFileCode));
									int index = fileCodes.indexOf(finalFileCode);
									fileCodes.remove(index);
									filePaths.remove(index);
									for (Info item : attachs) {
										if (item.getCode().equals(finalFileCode)) {
											attachs.remove(item);
											break;
										}
									}
								}
								if (filePaths.size() == 0) {
									ll_attach.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				// Path and code are appended at the same index so that the delete handlers and
				// updateFile can pair them.
				ll_attach.addView(child);
				this.filePaths.add(code);
				this.fileCodes.add(fileCode);

			}

			if (filePaths.size() > 0) {
				ll_attach.setVisibility(View.VISIBLE);
			} else {
				ll_attach.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the form from the forwarded sendinfo and from the photos and attachs lists already
	 * taken from the intent. The subject gets "FW:" in front, and the content goes to the web view
	 * when is_html is "Y". Location coordinates are parsed from strings, so a non-numeric latitude
	 * or longitude throws to onCreate. Images and attachments are listed with the "photo_" and
	 * "attach_" prefixes, so none of them is uploaded again.
	 */
	public void updateForwardData() throws Exception {

		if(this.sendinfo == null){
			return;
		}

		this.et_subject.setText("FW:"+sendinfo.getTitle()); // 主题

		if(!TextUtils.isEmpty(sendinfo.getContent())){
			if(sendinfo.getIs_html()!=null && sendinfo.getIs_html().equals("Y")){
				mailContent = sendinfo.getContent();
				showHtml();
			}
			else{
				et_content.setText(sendinfo.getContent());
			}
		}

		if(!TextUtils.isEmpty(sendinfo.getLocation_address())){
			this.location = new Location();
			this.location.setAddrStr(sendinfo.getLocation_address());
			this.location.setLatitude(Double.parseDouble(sendinfo.getLocation_latitude()));
			this.location.setLongitude(Double.parseDouble(sendinfo.getLocation_longitude()));
			tv_location.setText(sendinfo.getLocation_address());
			ll_location.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_loc)).setImageResource(R.drawable.icon_location_sel);
		}

		// The forwarded voice carries only a server code and seconds. audioFilePath stays unset,
		// so the clip cannot be played here and is not uploaded.
		if(!TextUtils.isEmpty(sendinfo.getVoice_code())){
			video = new HashMap<String, Object>();
			video.put("code", sendinfo.getVoice_code());
			video.put("seconds", sendinfo.getVoice_seconds());
			this.audioSeconds = sendinfo.getVoice_seconds();
			this.audioFileCode = sendinfo.getVoice_code();

			setVoiceView();
			ll_voice.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_mic)).setImageResource(R.drawable.microphone_sel);
		}

		if (photos != null && photos.size() > 0) {

			for (final Info item : photos) {

				final String code = item.getCode();

				View child = this.getLayoutInflater().inflate(R.layout.renxin_send_image,null);
				child.setTag(code);
				final ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
				TextView tv_path = (TextView) child.findViewById(R.id.tv_path);
				final ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);


				tv_path.setText(item.getCode());

				// Thumbnails of forwarded images are fetched from the server by code, with the
				// session id in the query.
				imageLoader.displayImage(app.getServerUrl() +"TaskMsgDownload?thumbnail=true&fileCode="+item.getCode() +"&sessionId="+app.getSessionId(), iv_img, defaultDisplayImageOptions);

				OnClickListener myClick =new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						browseNetImage(item.getCode());
					}
				};
				iv_img.setOnClickListener(myClick);
				tv_path.setOnClickListener(myClick);

				iv_del.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (imagePaths.size() > 0) {
									ll_dynamic
											.removeView(ll_dynamic
													.findViewWithTag(code));
									int index = imageCodes.indexOf(code);
									imagePaths.remove(index);
									imageCodes.remove(index);
									for (Info info : photos) {
										if (info.getCode().equals(code)) {
											photos.remove(info);
											break;
										}
									}
								}
								if (imagePaths.size() == 0) {
									ll_dynamic.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				ll_dynamic.addView(child);
				// The prefix records that the image is already on the server, so addImage and the
				// onlyText test in onSend skip it.
				this.imagePaths.add("photo_"+code);
				this.imageCodes.add(code);
			}
			if (photos.size() > 0) {
				ll_dynamic.setVisibility(View.VISIBLE);
			} else {
				ll_dynamic.setVisibility(View.GONE);
			}
		}

		// 此段代码用于更新附件的UI
		if (attachs != null && attachs.size() > 0) {

			for (final Info item : attachs) {
				String code = item.getCode();
				final String fileCode = code;

				View child = this.getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
				child.setTag(code);
				ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
				TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

				OnClickListener myClick = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				};
				iv_img.setOnClickListener(myClick);
				tv_path.setOnClickListener(myClick);

				final ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
				tv_path.setText(item.getName());
				iv_img.setImageResource(Utility.showFileIcon(item.getName()));

				iv_del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (filePaths.size() > 0) {
									ll_attach.removeView(ll_attach
											.findViewWithTag(fileCode));
									int index = fileCodes.indexOf(fileCode);
									fileCodes.remove(index);
									filePaths.remove(index);
									for (Info info : attachs) {
										if (info.getCode().equals(fileCode)) {
											attachs.remove(info);
											break;
										}
									}
								}
								if (filePaths.size() == 0) {
									ll_attach.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				ll_attach.addView(child);
				// Listed with the prefix so addAttach does not upload it again; its metadata stays
				// in attachs and is sent as 附件.
				this.filePaths.add("attach_" + code);
				this.fileCodes.add(code);

			}
			if (attachs.size() > 0) {
				ll_attach.setVisibility(View.VISIBLE);
			} else {
				ll_attach.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Prefills from a single chat message according to its content type: text, location, voice,
	 * image, or file and video. Any other type changes nothing, and a null content type throws to
	 * onCreate.
	 */
	private void onUpdateChatMsgUi() throws Exception {

		if(this.chatMsg == null) return;


		String type = chatMsg.getContent_type();
		if (type.equals("text")) {
			et_content.setText(chatMsg.getContent());
		}
		else if (type.equals("location")) {
			// Location content has the form "longitude,latitude", so "116.4,39.9" sets longitude
			// 116.4 and latitude 39.9; fewer than two parts throws.
			String[] loc= chatMsg.getContent().split(",");
			location = new Location();
			location.setAddrStr(chatMsg.getLocation_addr());
			location.setLatitude(Double.parseDouble(loc[1]));
			location.setLongitude(Double.parseDouble(loc[0]));
			tv_location.setText(chatMsg.getLocation_addr());
			ll_location.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_loc)).setImageResource(R.drawable.icon_location_sel);

			scrollToEnd();
		}
		else if (type.equals("voice")) {
			audioFilePath = chatMsg.getFile_path();
			audioSeconds = chatMsg.getSeconds();
			// A fresh code is needed because this voice is uploaded as a new file after the send.
			audioFileCode = Utility.GetGUID();

			if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
				video = new HashMap<String, Object>();
				video.put("code", audioFileCode);
				video.put("seconds", audioSeconds);
				setVoiceView();

				ll_voice.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.iv_mic)).setImageResource(R.drawable.microphone_sel);
				scrollToEnd();
			}
		}
		else if (type.equals("image")) {

			// A chat image is treated as a local file: it gets a new code, is not added to photos,
			// and is uploaded after the send.
			final String imgCode = Utility.GetGUID();

			View child = this.getLayoutInflater().inflate(R.layout.renxin_send_image,null);
			child.setTag(imgCode);
			final ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
			final TextView tv_path = (TextView) child.findViewById(R.id.tv_path);
			final ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);

			tv_path.setText(FileHelper.getFileNameNoEx(FileHelper.getFileName(chatMsg.getFile_path())));
			iv_img.setImageURI(Uri.parse(chatMsg.getFile_path()));

			OnClickListener myClick =new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ApplicationHelper.openImage(RenXinSendActivity.this,chatMsg.getFile_path());
				}
			};
			iv_img.setOnClickListener(myClick);
			tv_path.setOnClickListener(myClick);

			iv_del.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (imagePaths.size() > 0) {
								ll_dynamic
										.removeView(ll_dynamic
												.findViewWithTag(imgCode));
								int index = imageCodes
										.indexOf(imgCode);
								imagePaths.remove(index);
								imageCodes.remove(index);
							}
							if (imagePaths.size() == 0) {
								ll_dynamic.setVisibility(View.GONE);
							}
						}
					});
				}
			});
			ll_dynamic.addView(child);
			this.imagePaths.add(chatMsg.getFile_path());
			this.imageCodes.add(imgCode);

			scrollToEnd();

			ll_dynamic.setVisibility(View.VISIBLE);

		} else if (type.equals("file") || type.equals("video")) {

			final String path = chatMsg.getFile_path();
			// A file already listed under the same path is not added twice.
			if (filePaths.indexOf(path) == -1) {
				final String fileCode = Utility.GetGUID();

				View child = this.getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
				child.setTag(fileCode);
				ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
				TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

				OnClickListener myClick = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				};
				iv_img.setOnClickListener(myClick);
				tv_path.setOnClickListener(myClick);

				ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
				tv_path.setText(FileHelper.getFileName(chatMsg.getFile_path()));
				iv_img.setImageResource( Utility.showFileIcon(tv_path.getText().toString()));

				iv_del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (filePaths.size() > 0) {
									ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
									int index = fileCodes.indexOf(fileCode);
									fileCodes.remove(index);
									filePaths.remove(index);
								}
								if (filePaths.size() == 0) {
									ll_attach.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				ll_attach.addView(child);
				this.filePaths.add(path);
				this.fileCodes.add(fileCode);

				scrollToEnd();

				ll_attach.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adds one local file as an attachment row with a fresh code; it is uploaded after the send
	 * because its path carries no prefix. A path already in filePaths is ignored.
	 */
	private void onUpdateFileUi(String path) {
		if (filePaths.indexOf(path) == -1) {
			final String fileCode = Utility.GetGUID();

			View child = this.getLayoutInflater().inflate(
                    R.layout.renxin_send_attach, null);
			child.setTag(fileCode);
			ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
			TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

			OnClickListener myClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			};
			iv_img.setOnClickListener(myClick);
			tv_path.setOnClickListener(myClick);

			ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
			tv_path.setText(FileHelper.getFileName(path));
			iv_img.setImageResource(Utility.showFileIcon(FileHelper.getFileName(path)));

			iv_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (filePaths.size() > 0) {
								ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
								int index = fileCodes.indexOf(fileCode);
								fileCodes.remove(index);
								filePaths.remove(index);
							}
							if (filePaths.size() == 0) {
								ll_attach.setVisibility(View.GONE);
							}
						}
					});
				}
			});
			ll_attach.addView(child);

			this.fileCodes.add(fileCode);
			this.filePaths.add(path);

			scrollToEnd();

			ll_attach.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds a net-disk file as an already-uploaded attachment. Its last_code serves as both the
	 * view tag and the code, and the path is stored as "attach_" plus that code, so the file is
	 * not uploaded. An Info built from the disk entry is added to attachs so that it is sent as 附件
	 * metadata.
	 */
	private void onUpdateDiskUi(NetDiskInfo diskInfo) {

		String path = diskInfo.getName();
		//网盘文件
		if (filePaths.indexOf(path) == -1) {
			final String fileCode = diskInfo.getLast_code();

			View child = this.getLayoutInflater().inflate(R.layout.renxin_send_attach,null);
			child.setTag(fileCode);
			ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
			TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

			OnClickListener myClick =new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			};
			iv_img.setOnClickListener(myClick);
			tv_path.setOnClickListener(myClick);

			ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
			tv_path.setText(FileHelper.getFileName(path));
			iv_img.setImageResource( Utility.showFileIcon(FileHelper.getFileName(path)));

			iv_del.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (filePaths.size() > 0) {
								ll_attach.removeView(ll_attach
										.findViewWithTag(fileCode));
								int index = fileCodes.indexOf(fileCode);
								fileCodes.remove(index);
								filePaths.remove(index);
								// Net-disk rows also drop their attachs entry, since attachs is
								// what onSend sends.
								for (Info info : attachs) {
									if (info.getCode().equals(fileCode)) {
										attachs.remove(info);
										break;
									}
								}
							}
							if (filePaths.size() == 0) {
								ll_attach.setVisibility(View.GONE);
							}
						}
					});
				}
			});
			ll_attach.addView(child);

			this.fileCodes.add(fileCode);
			this.filePaths.add("attach_"+ fileCode);
			// The Info marks the source as "netdisk", maps look 0 to "personal" and any other
			// value to "public", and formats the last update time with the pattern yyyy-MM-dd
			// HH:mm:ss.
			Info info = new Info(diskInfo.getName(),diskInfo.getLast_code(),diskInfo.getLast_size().longValue(),
					"netdisk",(diskInfo.getLook().intValue()==0?"personal":"public"),diskInfo.getCreate_uid(),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(diskInfo.getLast_update_time()));
			this.attachs.add(info);

			scrollToEnd();

			ll_attach.setVisibility(View.VISIBLE);		}
	}

	/**
	 * Prefills from mail. The title becomes the subject, and the content is treated as HTML and
	 * shown in the web view. Each mail attachment that still exists and is not listed yet becomes
	 * a local attachment, uploaded after the send.
	 */
	private void onUpdateMailUI() {
		if (!TextUtils.isEmpty(mailTitle)) {
			this.et_subject.setText(mailTitle);
		}

		if(!TextUtils.isEmpty(mailContent)){
			showHtml();
		}

		if (mailLists != null && mailLists.size() > 0) {

			for(final String path : mailLists){
				File file = new File(path);
				if(!file.exists())continue;
				if (filePaths.indexOf(path) == -1) {
					final String fileCode = Utility.GetGUID();

					View child = this.getLayoutInflater().inflate(R.layout.renxin_send_attach,null);
					child.setTag(fileCode);
					ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
					TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

					OnClickListener myClick =new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					};
					iv_img.setOnClickListener(myClick);
					tv_path.setOnClickListener(myClick);

					ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
					tv_path.setText(FileHelper.getFileName(path));
					iv_img.setImageResource( Utility.showFileIcon(tv_path.getText().toString()));

					iv_del.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (filePaths.size() > 0) {
										ll_attach.removeView(ll_attach
												.findViewWithTag(fileCode));
										int index = fileCodes.indexOf(fileCode);
										fileCodes.remove(index);
										filePaths.remove(index);
									}
									if (filePaths.size() == 0) {
										ll_attach.setVisibility(View.GONE);
									}
								}
							});
						}
					});
					ll_attach.addView(child);
					this.filePaths.add(path);
					this.fileCodes.add(fileCode);

					scrollToEnd();

					ll_attach.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	/**
	 * HTML content is shown read-only: the text editor is hidden and mailContent is loaded into
	 * the web view as UTF-8. et_content stays empty, so onSend falls back to mailContent and flags
	 * it with is_html.
	 */
	private void showHtml() {
		WebHelper.InitWebView(this.webView, this);

		this.ll_text.setVisibility(View.GONE);
		this.webView.setVisibility(View.VISIBLE);

		this.webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.loadData(mailContent,"text/html; charset=utf-8", "utf-8");
	}

	private void goBack() {
		finish();
	}

	/**
	 * btn_back first broadcasts a switch to the reply tab when the screen was opened for a reply.
	 * btn_more shows popMoreMenu, which exists only because onSelect gives createMoreMenu two
	 * items.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			if (this.isRebackMessage) {
				BroadcastHelper.getInstance();
				BroadcastHelper.sendNativeBroadcast(RenXinSendActivity.this,"com.priberel.teacher.rebackMessageTab", "");
			}
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			this.popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	public void onSendClick(View view) {
		onSend();
	}

	/**
	 * Validates in a fixed order and stops at the first failure: the subject is present, the
	 * subject and any non-empty content have no matched symbol characters, there is at least one
	 * main recipient, and the finish time is later than now. It then shows a loading dialog and
	 * sends the request on a background thread. Success either closes the screen or starts the
	 * uploads through updateFile.
	 */
	private void onSend() {

		final String subject = et_subject.getText().toString();
		final String userIds = tv_to.getTag().toString();

		tv_cc.getTag().toString();
		tv_bcc.getTag().toString();

		final String content = et_content.getText().toString();
		final String requireFinishTime = tv_requireFinishTime.getText().toString();

		if (TextUtils.isEmpty(subject)) {
			et_subject.setError("请输入主题");
			et_subject.requestFocus();
			return;
		}

		String regex ="[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
		Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher matcher =pattern.matcher(subject);
		boolean hasSpecialChar =  matcher.find();
		if (hasSpecialChar) {
			et_subject.setError("主题不支持输入特殊字符");
			et_subject.requestFocus();
			return;
		}
		// The match also runs on the content, but it only counts when the content is non-empty.
		matcher =pattern.matcher(content);
		hasSpecialChar =  matcher.find();
		if(!TextUtils.isEmpty(content)){
			if (hasSpecialChar ) {
				et_content.setError("内容不支持输入特殊字符");
				et_content.requestFocus();
				return;
			}
		}

		// userIds comes from the tv_to tag, which the selector and prefill paths keep in step with
		// toList.
		if (TextUtils.isEmpty(userIds)) {
			tv_to.setError("请选择主送人");
			tv_to.requestFocus();
			return;
		}

		// Fresh maps are built so that only the id and name of each selected user are sent.
		this.receives.clear();
		for(HashMap<String,Object> item : this.toList){
			HashMap<String,Object> user = new HashMap<String,Object>();
			user.put("id", item.get("id"));
			user.put("name", item.get("name"));
			receives.add(user);
		}

		this.ccs.clear();
		for(HashMap<String,Object> item : this.ccList){
			HashMap<String,Object> user = new HashMap<String,Object>();
			user.put("id", item.get("id"));
			user.put("name", item.get("name"));
			ccs.add(user);
		}

		this.bccs.clear();
		for(HashMap<String,Object> item : this.bccList){
			HashMap<String,Object> user = new HashMap<String,Object>();
			user.put("id", item.get("id"));
			user.put("name", item.get("name"));
			bccs.add(user);
		}

		// Only a non-empty finish time is checked. It must parse with this pattern and be strictly
		// after now, so a time in the current minute is rejected, since it parses to the start of
		// that minute.
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date();
		Date date1 = null;
		if(!TextUtils.isEmpty(requireFinishTime)){
			try {
				date1 = dateFormater.parse(requireFinishTime);	// 异常崩溃 date 1 可能 为null
			} catch (ParseException e) {
				Utility.DebugError(e);
			}
			// 要求完成时间应该在当前时间之后
			if(!date1.after(date)){
				tv_requireFinishTime.setError("要求完成时间应该在当前时间之后");
				tv_requireFinishTime.requestFocus();
				return;
			}
		}

		// The dialog is posted to the main thread, and the request runs on a new thread so the
		// network call does not block the UI.
		handler.post(new Runnable() {

			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(RenXinSendActivity.this,"正在保存，请稍候...");
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, Object> args = ServerHelper.createArgsMap(app,true);
				args.put("主题", subject);
				args.put("接收人", receives.toArray());

				// 一下值，缺省均为true
				args.put("允许回复", allow_reply);// 允许回复,
				args.put("允许转发", allow_forward);// 允许转发,
				args.put("要求办结确认", allow_confirm);// 要求办结确认
				args.put("允许传阅", allow_circulate);// 允许传阅
				args.put("允许交办", allow_hand);// 允许交办
				// Both counts include server items, so they count all rows, not only the uploads
				// that follow.
				args.put("attachCount", filePaths.size());// 附件数
				args.put("photoCount", imagePaths.size());// 图片数

				if (ccs.size() > 0) {
					args.put("抄送", ccs.toArray());
				}
				if (bccs.size() > 0) {
					args.put("密送", bccs.toArray());
				}

				// Plain content takes precedence over HTML; is_html is sent only when the HTML
				// mail content is used.
				if (!TextUtils.isEmpty(content)) {
					args.put("内容", content);
				}
				else if (!TextUtils.isEmpty(mailContent)) {
					args.put("内容", mailContent);
					args.put("is_html", "Y");
				}
				// Always sent, and empty when no finish time was chosen.
				args.put("要求完成时间", requireFinishTime);
				if (attachs.size() > 0) {
					args.put("附件", attachs.toArray());
				}
				if (photos.size() > 0) {
					args.put("图片", photos.toArray());
				}

				if (video != null) {
					args.put("语音", video);
				}

				if (location != null) {
					HashMap<String, Object> addr = new HashMap<String, Object>();
					addr.put("longitude", location.getLongitude());
					addr.put("latitude", location.getLatitude());
					addr.put("addrStr", location.getAddrStr());
					args.put("位置", addr);
				}

				// Reminder fields are sent only when a type is set; onRemindDeleteClick clears
				// just the type, and that is enough to drop them all.
				if(!TextUtils.isEmpty(remindType)){
					args.put("remind_type", remindType);
					args.put("remind_range", remindRange);
					args.put("remind_time", remindTime);
					args.put("remind_workdate", remind_workdate);
					args.put("remind_users", remindUser);
				}

				if (tagMap != null) {
					args.put("标签", tagMap);
				}
				if (dirList.size() > 0) {
					args.put("文件夹", dirList.toArray());
				}
				// Logs the full request as JSON before sending it.
				Utility.DebugMsg("send-renxin：" + Utility.CreateGson().toJson(args, args.getClass()));

				try {
					String url = "taskmsg/send";
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", url, args,app);

					// A code of "0" means success, and the response must then carry taskmsgId.
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// onlyText stays true only when nothing needs uploading: no local
								// voice, every image path prefixed "photo_" and every file path
								// prefixed "attach_". For example, one picked local image makes it
								// false, so the dialog stays open and updateFile starts the
								// upload.
								boolean onlyText = true;
								if (!TextUtils.isEmpty(audioFilePath)&& audioSeconds > 0) {
									onlyText = false;
								}

								for (String path : imagePaths) {
									if (!path.startsWith("photo_")) {
										onlyText = false;
										break;
									}
								}

								for (String path : filePaths) {
									if (!path.startsWith("attach_")) {
										onlyText = false;
										break;
									}
								}

								// Set before updateFile because each upload record takes msgId as
								// its group id.
								msgId = Integer.parseInt(resMap.get("taskmsgId").toString());

								if (onlyText) {
									UIHelper.dismissLoadingDialog(pd,RenXinSendActivity.this);
									setResult(RESULT_OK);
									finish();
								}
								else {
									int taskmsgId = Integer.parseInt(resMap.get("taskmsgId").toString());
									Utility.DebugMsg(taskmsgId + "");
									updateFile(taskmsgId);
								}
							}
						});
					} else {
						// 抽取返回的异常信息提示语
						final String finalMessage;
						// A missing or empty message falls back to the generic failure text.
						if (!resMap.containsKey("message") || resMap.get("message").toString().equals("")) {
							finalMessage = "保存失败";
						} else {
							finalMessage = resMap.get("message").toString();
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,RenXinSendActivity.this);
								ApplicationHelper.Alert(RenXinSendActivity.this,finalMessage);
							}
						});
					}
				} catch (Exception e) {
					// Network and parsing errors are logged, and their message is shown after the
					// dialog closes.
					Utility.DebugError(e);

					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,RenXinSendActivity.this);
							ApplicationHelper.Alert(RenXinSendActivity.this,"保存时出错：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Saves the form as a JSON draft. It applies the same subject and content checks as onSend,
	 * but it does not require recipients or check the finish time. The map uses the keys that
	 * onUpdateDraft reads back, and it stores images and attachments as both their path lists and
	 * their metadata lists.
	 */
	private void onSave() {
		final String subject = et_subject.getText().toString();
		tv_to.getTag().toString();
		final String content = et_content.getText().toString();
		final String requireFinishTime = tv_requireFinishTime.getText().toString();

		if (TextUtils.isEmpty(subject)) {
			et_subject.setError("请输入主题");
			et_subject.requestFocus();
			return;
		}

		String regex ="[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
		Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher matcher =pattern.matcher(subject);
		boolean hasSpecialChar =  matcher.find();
		if (hasSpecialChar) {
			et_subject.setError("主题不支持输入特殊字符");
			et_subject.requestFocus();
			return;
		}
		matcher =pattern.matcher(content);
		hasSpecialChar =  matcher.find();
		if(!TextUtils.isEmpty(content)){
			if (hasSpecialChar ) {
				et_content.setError("内容不支持输入特殊字符");
				et_content.requestFocus();
				return;
			}
		}

		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		FileCacheHelper fileCache = new FileCacheHelper(this);
		// A new draft gets the number of files already in the folder plus one as its id, and a
		// name built from the current time in milliseconds. A reopened draft keeps both, so its
		// file is overwritten.
		int currentId = draftId;
		if(draftId<1){
			currentId = fileCache.getFileSize("taskmsg_drafts")+1;
			draftName = "renxin_"+System.currentTimeMillis();

		}
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("draft_id", currentId);
		args.put("draft_name", draftName);
		args.put("template_id", 0);
		// Records the id of the user who saved the draft and the save time.
		args.put("sender_id", app.getCurrentUser(false).getUser_id().intValue());
		args.put("sender_time", dateFormater.format(new Date()));

		args.put("主题", subject);

		// 一下值，缺省均为true
		args.put("允许回复", allow_reply);// 允许回复,
		args.put("允许转发", allow_forward);// 允许转发,
		args.put("要求办结确认", allow_confirm);// 要求办结确认
		args.put("允许传阅", allow_circulate);// 允许传阅
		args.put("允许交办", allow_hand);// 允许交办

		args.put("接收人", toList);
		if(ccList.size()>0){
			args.put("抄送", ccList);
		}
		if (bccList.size() > 0) {
			args.put("密送", bccList);
		}

		if(!TextUtils.isEmpty(content)){
			args.put("内容", content);
		}
		if(!TextUtils.isEmpty(content)){
			args.put("内容", content);
		}
		else if(!TextUtils.isEmpty(mailContent)){
			args.put("内容", mailContent);
			// Stored as a boolean, whereas onSend sends is_html as "Y"; onUpdateDraft only checks
			// that this key exists.
			args.put("html", true);
		}

		if(!TextUtils.isEmpty(requireFinishTime)){
			args.put("要求完成时间", requireFinishTime);
		}

		if(!TextUtils.isEmpty(remindType)){
			args.put("remind_type", remindType);
			args.put("remind_range", remindRange);
			args.put("remind_time", remindTime);
			args.put("remind_workdate", remind_workdate);
			args.put("remind_users", remindUser);
			args.put("remind_names", remindNames);
		}

		if(video != null){
			// The path is optional because a forwarded voice has only its code.
			if(!TextUtils.isEmpty(audioFilePath)){
				args.put("语音_path", audioFilePath);
			}
			args.put("语音_second", audioSeconds);
			args.put("语音_code", audioFileCode);
		}

		if(location != null){
			// The Location object itself is serialised, and onUpdateDraft converts it back through
			// JSON.
			args.put("位置", location);
		}

		if(tagMap != null){
			args.put("标签", tagMap);
		}

		if(dirLists.size()>0){
			args.put("文件夹", dirLists);
		}

		// These keys are written only when the lists are non-empty, which matches the containsKey
		// checks on load.
		if (imageCodes.size() > 0) {
			args.put("图片_P", imagePaths);
			args.put("图片_F", photos);
		}

		if (fileCodes.size() > 0) {
			args.put("附件_P", filePaths);
			args.put("附件_F", attachs);
		}

		// Serialised with the app's map type token and written synchronously on the UI thread.
		String val = Utility.CreateGson().toJson(args, app.mapTypeToken);

		try {
			fileCache.save("taskmsg_drafts", this.draftName, val);
			// The screen closes only after the write succeeds; on an IOException the trace is
			// printed and the form stays open.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RenXinSendActivity.this, "保存成功",Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the tag so that nothing is sent under 标签 and the move screen gets no preselected tag.
	 */
	public void onTagDeleteClick(View v){
		tagArrow.setVisibility(View.VISIBLE);
		tagDelete.setVisibility(View.GONE);
		tagMap = null;
		tagColor.setVisibility(View.GONE);
		tagName.setText("标签");
		currentTagId = "";
	}

	/**
	 * Clears both folder lists so that neither sending nor saving includes folders.
	 */
	public void onDirDeleteClick(View v){
		dirArrow.setVisibility(View.VISIBLE);
		dirDelete.setVisibility(View.GONE);
		dirLists.clear();
		dirList.clear();
		dirName.setText("文件夹");
		currentDirsIds = "";
	}

	public void onTagClick(View v){
		onTagOrDir("标签",1005);
	}
	public void onDirClick(View v){
		onTagOrDir("文件夹",1005);
	}

	/**
	 * Tag and folder selection both use request 1005. The type extra says which one is wanted, and
	 * the result carries it back so onActivityResult can tell them apart. The current ids are
	 * passed as value so the move screen can preselect them.
	 */
	private void onTagOrDir(String title,int code) {
		Intent intent = new Intent(this, RenXinMoveActivity.class);
		intent.putExtra("type", title);
		intent.putExtra("msgIds", "");
		intent.putExtra("getInfo", true);
		intent.putExtra("isSend", true);
		if(title.equals("标签") && !TextUtils.isEmpty(currentTagId)){
			intent.putExtra("value", currentTagId);
		}
		if(title.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)){
			intent.putExtra("value", currentDirsIds);
		}
		startActivityForResult(intent, code);
	}

	/**
	 * Reveals both copy rows; nothing in this screen hides them again.
	 */
	public void onCCANDBCClick(View v) {
		this.ll_cc_bcc.setVisibility(View.GONE);
		this.ll_cc.setVisibility(View.VISIBLE);
		this.ll_bcc.setVisibility(View.VISIBLE);
	}

	/**
	 * The current ids are passed so the selector starts from them. The result returns as request
	 * 1000, and the copy and blind-copy selectors below use 1001 and 1002.
	 */
	public void onLineToClick(View v) {
		ApplicationHelper.openUserSelector(this, "选择接收人",
				tv_to.getTag().toString(), null, false, true, true, true, 1000);
	}

	public void onLineCCClick(View v) {
		ApplicationHelper.openUserSelector(this, "选择抄送人",
				tv_cc.getTag().toString(), null, false, true, true, true, 1001);
	}

	public void onLineBCCClick(View v) {
		ApplicationHelper.openUserSelector(this, "选择密送人",
				tv_bcc.getTag().toString(), null, false, true, true, true, 1002);
	}

	/**
	 * The current flags are sent out and come back under the same names with request 1004.
	 */
	public void onMoreClick(View v) {
		Intent intent = new Intent(this, RenXinMoreActivity.class);
		intent.putExtra("allow_reply", this.allow_reply);
		intent.putExtra("allow_forward", this.allow_forward);
		intent.putExtra("allow_confirm", this.allow_confirm);
		intent.putExtra("allow_circulate", this.allow_circulate);
		intent.putExtra("allow_hand", this.allow_hand);
		startActivityForResult(intent, 1004);
	}

	/**
	 * Acts only when a reminder is shown. It restores the arrow icon, clears both labels and
	 * empties remindType, which alone keeps the other reminder fields from being sent or saved.
	 */
	public void onRemindDeleteClick(View v) {
		if(!TextUtils.isEmpty(tv_remind.getText().toString())){
			remind_image.setImageResource(R.drawable.icon_arrow_right);

			tv_remind.setText("");
			tv_remind_users.setText("");
			remindType="";
		}
	}

	/**
	 * Passes the finish time and, under TO_USERS, a list that holds the three recipient lists in
	 * the order to, copy, blind copy; the result returns as request 1003.
	 */
	public void onIcRemindClick(View v) {
		String requireFinishTime = tv_requireFinishTime.getText().toString();
		Intent intent = new Intent(this,RemindConfigActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("FINISH_TIME", requireFinishTime);

		ArrayList receives = new ArrayList();
		receives.add(this.toList);
		receives.add(this.ccList);
		receives.add(this.bccList);
		mBundle.putParcelableArrayList(TO_USERS,receives);
		intent.putExtras(mBundle);
		CommonUtils.launchActivityForResult(this, intent, 1003);
	}

	/**
	 * Toggles the voice: when no voice row is shown it opens the recorder, otherwise it drops the
	 * voice. audioFileCode keeps its value, because sending and uploading test video and
	 * audioFilePath instead.
	 */
	public void onIcMicClick(View v) {
		if (ll_voice.getVisibility() == View.GONE) {
			startVoice();
		} else {
			video = null;
			audioFilePath = null;
			audioSeconds = 0;
			ll_voice.setVisibility(View.GONE);
			((ImageView) v).setImageResource(R.drawable.microphone);
		}
	}

	/**
	 * Same toggle for location: with no location shown it opens the map picker with a radius of
	 * 1000, otherwise it clears the location.
	 */
	public void onIcLocClick(View v) {
		if (ll_location.getVisibility() == View.GONE) {
			Intent locationMap =new Intent(this, PoiLocationMapActivity.class);
			locationMap.putExtra("radius", 1000);
			CommonUtils.launchActivityForResult(this, locationMap, MediaHelper.ActivityRequestCode.LocationMap.value());
		} else {
			location = null;
			tv_location.setText("");
			ll_location.setVisibility(View.GONE);
			((ImageView) v).setImageResource(R.drawable.icon_location);
		}
	}

	/**
	 * The picker is asked only for as many images as still fit under nine. With six listed it
	 * allows three more, and with nine it shows a toast instead.
	 */
	public void onIcPicClick(View v) {
		int maxCount = 9 - imagePaths.size();
		if (maxCount > 0) {
			MediaHelper.SelectorPhoto(this, maxCount, true);
		} else {
			Toast.makeText(this, "最多只能选择9张图片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Attachments share the nine-item limit, counted over filePaths, which includes server and
	 * net-disk items.
	 */
	public void onIcFileClick(View v) {
		int maxCount = 9 - filePaths.size();
		if (maxCount > 0) {
			MediaHelper.SelectorFiles(this, maxCount, true, false, true);
		} else {
			Toast.makeText(this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The picker starts from the current text and writes the chosen time back into
	 * tv_requireFinishTime.
	 */
	public void onLlRequireFinishTimeClick(View v) {
		String finishTime = tv_requireFinishTime.getText().toString();
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, finishTime);
		dateTimePicKDialog.dateTimePicKDialog(tv_requireFinishTime);
	}

	public void onLlLocationClick(View v) {
		Intent locationMap =new Intent(this, PoiLocationMapActivity.class);
		locationMap.putExtra("radius", 1000);
		CommonUtils.launchActivityForResult(this, locationMap, MediaHelper.ActivityRequestCode.LocationMap.value());
	}

	public void onLlVoiceClick(View v) {
		startVoice();
	}

	/**
	 * The taskmsg extra is passed to the recorder, and the recording returns under the
	 * AudioRecorder request code.
	 */
	private void startVoice() {
		Intent in = new Intent(this, AudioRecorderActivity.class);
		in.putExtra("taskmsg", true);
		startActivityForResult(in,MediaHelper.ActivityRequestCode.AudioRecorder.value());
	}

	/**
	 * The hardware back key only finishes, without the reply-tab broadcast that btn_back sends.
	 */
	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * Handles only RESULT_OK results and dispatches on the request code: 1000 to 1002 for
	 * recipient lists, 1003 for the reminder, 1004 for the permission flags, 1005 for a tag or
	 * folders, then the location, voice recording, photo and file pickers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {

				String userIds = "";
				String userNames = "";
				this.toList.clear();

				// The selector returns its choice as JSON in "args", and that list replaces
				// toList. The tag and label are rebuilt by joining ids and names with commas, so
				// users 5 "A" and 9 "B" give "5,9" and "A,B". An empty selection leaves an empty
				// tag, which onSend reports as missing recipients.
				ArrayList<HashMap<String, Object>> userMap = Utility.CreateGson().fromJson(data.getStringExtra("args"),new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
				this.toList = userMap;

				for(HashMap<String,Object> item : userMap){
					if (!userIds.equals("")) {
						userNames = userNames + ",";
						userIds = userIds + ",";
					}
					userIds = userIds + item.get("id");
					userNames = userNames + item.get("name");
				}

				tv_to.setTag(userIds);
				tv_to.setText(userNames);
				tv_to.setError(null);
			} else if (requestCode == 1001) {

				String userIds = "";
				String userNames = "";
				this.ccList.clear();

				// Same rebuild for the copy list and its row.
				ArrayList<HashMap<String, Object>> userMap = Utility.CreateGson().fromJson(data.getStringExtra("args"),new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
				this.ccList = userMap;

				for(HashMap<String,Object> item : userMap){
					if (!userIds.equals("")) {
						userNames = userNames + ",";
						userIds = userIds + ",";
					}
					userIds = userIds + item.get("id");
					userNames = userNames + item.get("name");
				}

				tv_cc.setTag(userIds);
				tv_cc.setText(userNames);
				tv_cc.setError(null);

			} else if (requestCode == 1002) {

				String userIds = "";
				String userNames = "";
				this.bccList.clear();

				// Same rebuild for the blind-copy list and its row.
				ArrayList<HashMap<String, Object>> userMap = Utility.CreateGson().fromJson(data.getStringExtra("args"),new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
				this.bccList = userMap;

				for(HashMap<String,Object> item : userMap){
					if (!userIds.equals("")) {
						userNames = userNames + ",";
						userIds = userIds + ",";
					}
					userIds = userIds + item.get("id");
					userNames = userNames + item.get("name");
				}

				tv_bcc.setTag(userIds);
				tv_bcc.setText(userNames);
				tv_bcc.setError(null);
			} else if (requestCode == 1003) {
				this.remindType = data.getStringExtra("remind_type");
				this.remindRange = data.getStringExtra("remind_range");
				this.remindTime = data.getStringExtra("remind_time");
				this.remind_workdate = data.getBooleanExtra("remind_workdate", true);
				this.remindUser = data.getStringExtra("remind_users");
				// The reminder screen returns the display names under NAMES. remindView must run
				// after remindType is set, since it switches on that type.
				this.remindNames = data.getStringExtra("NAMES");
				remindView();
				tv_remind.setText(this.remindNames);
				remind_image.setImageResource(android.R.drawable.ic_menu_delete);
			} else if (requestCode == 1004) {
				// Each flag defaults to 1 when the result lacks it.
				this.allow = data.getBooleanExtra("allow", false);
				this.allow_reply = data.getIntExtra("allow_reply", 1);
				this.allow_forward = data.getIntExtra("allow_forward", 1);
				this.allow_confirm = data.getIntExtra("allow_confirm", 1);
				this.allow_circulate = data.getIntExtra("allow_circulate", 1);
				this.allow_hand = data.getIntExtra("allow_hand", 1);

				Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
			}
			else if (requestCode == 1005) {
				try {
					String type = data.getStringExtra("type");
					Lists.clear();
					// The returned element list replaces Lists. Any exception while applying it is
					// printed, and whatever was already applied stays.
					Lists = (List<RenXinFolderElement>)data.getSerializableExtra("info");
					// For a tag, every checked element is applied in turn, so the last checked one
					// wins; the arrow is swapped for the delete icon even when no element is
					// checked.
					if (type.equals("标签")) {

						tagArrow.setVisibility(View.GONE);
						tagDelete.setVisibility(View.VISIBLE);
						for (RenXinFolderElement item : Lists) {
							if (item.isChecked()) {
								tagName.setText(item.getName());
								GradientDrawable drawable = (GradientDrawable) tagColor.getBackground();
								// Same three color forms as in onUpdateDraft.
								if(item.getColor().toLowerCase().startsWith("rgb(")){
									String[] colors = item.getColor().toLowerCase().replace("rgb(", "").replace(")","").split(",");
									if (colors.length <3) {
										drawable.setColor(Color.RED); // 设置颜色，会覆盖在xml文件中设置的颜色
									}
									else{
										drawable.setColor(Color.rgb(Integer.parseInt(colors[0].trim()), Integer.parseInt(colors[1].trim()),Integer.parseInt(colors[2].trim())));
									}
								}
								else{
									if (item.getColor().length() == 7) {
										drawable.setColor(Color.parseColor(item.getColor())); // 设置颜色，会覆盖在xml文件中设置的颜色
									} else {
										StringBuffer sb = new StringBuffer();
										sb.append("#");
										for (int i = 1; i < item.getColor().length(); i++) {
											sb.append(String.valueOf(item.getColor().charAt(i)));
											sb.append("0");
										}
										drawable.setColor(Color.parseColor(sb.toString())); // 设置颜色，会覆盖在xml文件中设置的颜色
									}
								}
								tagColor.setVisibility(View.VISIBLE);

								tagMap = new HashMap<String,Object>();
								tagMap.put("id", item.getId());
								tagMap.put("name", item.getName());
								tagMap.put("color", item.getColor());

								currentTagId = item.getId() + "";
							}
						}
					}
					// For folders, all checked elements are joined, names with "、" and ids with
					// ",", and each one is added to both dirLists and dirList.
					if (type.equals("文件夹")) {
						dirArrow.setVisibility(View.GONE);
						dirDelete.setVisibility(View.VISIBLE);
						String dirName = "";
						currentDirsIds = "";
						dirLists.clear();
						dirList.clear();
						for (RenXinFolderElement item : Lists) {
							if (item.isChecked()) {
								if (!dirName.equals("")) {
									dirName = dirName + "、";
									currentDirsIds = currentDirsIds + ",";
								}
								dirName = dirName + item.getName();
								currentDirsIds = currentDirsIds + item.getId();

								HashMap<String,Object> map = new HashMap<String,Object>();
								map.put("id", item.getId());
								map.put("name", item.getName());
								dirLists.add(map);
								dirList.add(item.getId());
							}
						}
						this.dirName.setText(dirName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap.value()) {
				ll_location.setVisibility(View.VISIBLE);

				location = Utility.CreateGson().fromJson(data.getStringExtra("location"),Location.class);
				if (location != null) {

					// A place named "我的位置" keeps its address string; any other pick shows its
					// place name as the address.
					if(!location.getName().equals("我的位置")){
						location.setAddrStr(location.getName());
					}

					tv_location.setText(location.getAddrStr());
					tv_location.setError(null);
					((ImageView) findViewById(R.id.iv_loc)).setImageResource(R.drawable.icon_location_sel);
					scrollToEnd();
				}

			} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
				// A new code identifies this recording in both the send request and its upload; an
				// empty path or zero seconds shows a failure toast instead.
				audioFilePath = data.getExtras().getString("path");
				audioSeconds = data.getIntExtra("second", 0);
				audioFileCode = Utility.GetGUID();
				if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
					video = new HashMap<String, Object>();
					video.put("code", audioFileCode);
					video.put("seconds", audioSeconds);
					showVoice();
					ll_voice.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.iv_mic)).setImageResource(R.drawable.microphone_sel);
					scrollToEnd();
				} else {
					Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
				// Each picked photo becomes a local image row with a new code and its original
				// path. It is not added to photos, and it is uploaded after the send.
				if (data.getExtras() == null) {
					return;
				}
				@SuppressWarnings("unchecked")
				final List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");

				if (photos == null || photos.isEmpty())
					return;

				for (final PhotoModel photo1 : photos) {
					final String imgCode = Utility.GetGUID();

					View child = this.getLayoutInflater().inflate(R.layout.renxin_send_image, null);
					child.setTag(imgCode);
					ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
					TextView tv_path = (TextView) child.findViewById(R.id.tv_path);
					ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);

					tv_path.setText(FileHelper.getFileNameNoEx(FileHelper.getFileName(photo1.getOriginalPath())));
					iv_img.setImageURI(Uri.parse(photo1.getOriginalPath()));

					OnClickListener myClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ApplicationHelper.openImage(RenXinSendActivity.this, photo1.getOriginalPath());
						}
					};
					iv_img.setOnClickListener(myClick);
					tv_path.setOnClickListener(myClick);

					iv_del.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (imagePaths.size() > 0) {
										ll_dynamic.removeView(ll_dynamic.findViewWithTag(imgCode));
										int index = imageCodes.indexOf(imgCode);
										imagePaths.remove(index);
										imageCodes.remove(index);
									}
									if (imagePaths.size() == 0) {
										ll_dynamic.setVisibility(View.GONE);
									}
								}
							});
						}
					});
					ll_dynamic.addView(child);
					this.imagePaths.add(photo1.getOriginalPath());
					this.imageCodes.add(imgCode);

					scrollToEnd();
				}

				if (photos.size() > 0) {
					ll_dynamic.setVisibility(View.VISIBLE);
				} else {
					ll_dynamic.setVisibility(View.GONE);
				}

			} else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
				// The picker returns local paths under "data", each added once with a new code,
				// and optional net-disk files under "netdisk", which onUpdateDiskUi adds as server
				// attachments.
				if (data != null) {
					List<String> attaches = (List<String>)data.getSerializableExtra("data");
					// Shown before the loop, so the container becomes visible even when every
					// returned path was already listed.
					ll_attach.setVisibility(View.VISIBLE);
					for (final String path : attaches) {
						if (filePaths.indexOf(path) == -1) {
							final File file = new File(path);
							final String fileCode = Utility.GetGUID();

							View child = this.getLayoutInflater().inflate(R.layout.renxin_send_attach,null);
							child.setTag(fileCode);
							ImageView iv_img = (ImageView) child.findViewById(R.id.iv_img);
							TextView tv_path = (TextView) child.findViewById(R.id.tv_path);

							OnClickListener myClick =new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							};
							iv_img.setOnClickListener(myClick);
							tv_path.setOnClickListener(myClick);

							ImageView iv_del = (ImageView) child.findViewById(R.id.iv_del);
							tv_path.setText(file.getName());
							iv_img.setImageResource( Utility.showFileIcon(file.getName()));

							iv_del.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											if (filePaths.size() > 0) {
												ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
												int index = fileCodes.indexOf(fileCode);
												fileCodes.remove(index);
												filePaths.remove(index);
											}
											if (filePaths.size() == 0) {
												ll_attach.setVisibility(View.GONE);
											}
										}
									});
								}
							});
							ll_attach.addView(child);

							this.fileCodes.add(fileCode);
							this.filePaths.add(path);

							scrollToEnd();

						}
					}
					if(data.hasExtra("netdisk")){
						@SuppressWarnings("unchecked")
						List<NetDiskInfo> fileInfos  =  (List<NetDiskInfo>)data.getSerializableExtra("netdisk");
						for (final NetDiskInfo fileInfo : fileInfos) {
							this.onUpdateDiskUi(fileInfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Hides the voice icon and removes its click handler when there is no usable recording;
	 * otherwise draws the voice through setVoiceView.
	 */
	private void showVoice() {
		if (TextUtils.isEmpty(audioFilePath) || audioSeconds == 0) {
			iv_voice.setPadding(iv_voice.getPaddingLeft(),iv_voice.getPaddingTop(), 0, iv_voice.getPaddingBottom());
			iv_voice.setVisibility(View.GONE);
			tv_second.setText("");
			iv_voice.setOnClickListener(null);
		} else {
			setVoiceView();
		}
	}

	/**
	 * Sizes the voice bubble by its length. The right padding is dp(seconds × 10) minus dp(5),
	 * capped at dp(150), so 4 seconds gives about 35 dp and 16 seconds or more reach the cap. The
	 * click plays or stops the local file and does nothing when there is no path.
	 */
	public void setVoiceView() {

		int pd = DensityHelper.dip2px(this, audioSeconds * 10)- DensityHelper.dip2px(this, 5);
		if (pd > DensityHelper.dip2px(this, 150)) {
			pd = DensityHelper.dip2px(this, 150);
		}
		iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), pd, iv_voice.getPaddingBottom());
		tv_second.setText(audioSeconds + "″");
		iv_voice.setVisibility(View.VISIBLE);
		iv_voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(audioFilePath)) {
					return;
				}
				try {
					if (playing) {
						MediaHelper.StopVoicePlay(RenXinSendActivity.this);
						iv_voice.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
					} else {
						// The user's chatVoiceCall setting selects mode 1 when true and mode 0
						// otherwise for playback.
						boolean callSpeaker = Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue());
						iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
						// The animation is started in a post so that it runs after the new
						// drawable is attached to the view.
						final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
						iv_voice.post(new Runnable() {
							@Override
							public void run() {
								anim.start();
							}
						});
						int mode = callSpeaker ? 1 : 0;
						MediaHelper.PlayVoiceFile(audioFilePath, mode, RenXinSendActivity.this,voicePlayListener);
						playing = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Used for images already on the server, which have no local path to open; the pager receives
	 * a one-item list with the code, starts at index 0, and gets the flag "web".
	 */
	public void browseNetImage(String code){
		List<String> photos = new ArrayList<String>();
		photos.add(code);
		Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls", (Serializable) photos);
		intent.putExtra("image_index", 0);
		intent.putExtra("image_flag", "web");
		startActivity(intent);
	}

	/**
	 * Builds the schedule label from remindType: 00 is a fixed time; 01 to 04 are lead times of 10
	 * minutes, 30 minutes, 1 hour and 1 day; 10 is daily; 11 is weekly with remindRange; 12 is
	 * monthly with remindRange as the day; 13 is yearly. Any other type leaves the label empty,
	 * and remindType must not be null.
	 */
	public void remindView(){
		String remindString = "";
		if(this.remindType.equals("00")){
			remindString = this.remindTime+"提醒";
		}
		else if (this.remindType.equals("01")) {
			remindString = "提前10分钟提醒";
		}
		else if (this.remindType.equals("02")) {
			remindString = "提前30分钟提醒";
		}
		else if (this.remindType.equals("03")) {
			remindString = "提前1小时提醒";
		}
		else if (this.remindType.equals("04")) {
			remindString = "提前1天提醒";
		}
		else if (this.remindType.equals("10")) {
			remindString = "每天" + this.remindTime+"提醒";
		}
		else if (this.remindType.equals("11")) {
			remindString = "每周" + this.remindRange + this.remindTime+"提醒";
		}
		else if (this.remindType.equals("12")) {
			remindString = "每月" + this.remindRange + "号"+ this.remindTime+"提醒";
		}
		else if (this.remindType.equals("13")) {
			// The yearly range is month and day joined by "-": the first part becomes the month
			// and the second the day, and a range without "-" throws.
			String[] array = this.remindRange.split("-");
			remindString = "每年" + array[0] + "月"+ array[1] + "日"+ this.remindTime+"提醒";
		}
		tv_remind_users.setText(remindString);
	}

	/**
	 * Starts every needed upload: the voice first, then each image and attachment with the code at
	 * the same index of its parallel list. It runs in a handler post on the main thread, and so
	 * does the Receiver, so no finish broadcast is handled before all codes are in uploadings. Its
	 * tests mirror onlyText in onSend, so at least one code is added every time it runs.
	 */
	private void updateFile(int taskmsgId) {

		addVoice(taskmsgId);

		for(int i=0;i<imagePaths.size();i++){
			this.addImage(imagePaths.get(i), imageCodes.get(i),taskmsgId);
		}

		for(int i=0;i<filePaths.size();i++){
			this.addAttach(filePaths.get(i), this.fileCodes.get(i), taskmsgId);
		}
	}

	/**
	 * Images prefixed "photo_" are already on the server and are skipped; the others are uploaded
	 * under the taskmsg.photo type, tracked in uploadings and logged as image records.
	 */
	public void addImage(String path, String code,int mg_id) {
		if (!path.startsWith("photo_")) {
			IMHelper.uploadAttach(app, "taskmsg.photo", path, code, mg_id,false);
			uploadings.put(code, "Y");
			this.setFileRecord("image", path);
		}
	}
	/**
	 * Same handling for attachments, with the "attach_" prefix and the taskmsg.file type.
	 */
	public void addAttach(String path, String code,int mg_id) {
		if(!path.startsWith("attach_")){
			IMHelper.uploadAttach(app, "taskmsg.file", path, code, mg_id,false);
			uploadings.put(code, "Y");
			this.setFileRecord("file", path);
		}
	}


	/**
	 * The voice is uploaded only when a local file with a positive length exists, the same test
	 * onSend uses for onlyText.
	 */
	public void addVoice(int mg_id) {
		if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
			// 异步上传语音
			IMHelper.uploadAttach(app, "taskmsg.voice", audioFilePath, audioFileCode, mg_id,false);
			uploadings.put(audioFileCode, "Y");
			this.setFileRecord("voice", audioFilePath);
		}
	}

	/**
	 * Logs one upload in the file-record table; a missing file gives a size of 0 through
	 * File.length.
	 */
	private void setFileRecord(String type,String path) {
		File file = new File(path);
		final File_record fileRecord = createFileRecordMsg();
		fileRecord.setType(type);
		fileRecord.setFile_path(path);
		fileRecord.setFile_size(file.length());
		fileRecord.setFile_name(file.getName());
		recordDao.insert(fileRecord);
	}


	/**
	 * Set in onCreate to a third of screenHeight.
	 */
	private int keyHeight = 0;// 软件盘弹起后所占高度阀值
	private int screenHeight = 0;// 屏幕高度

	/**
	 * A bottom edge that moves up by more than keyHeight is taken as the keyboard opening and
	 * hides the navigation bar, and the opposite move shows it again. Zero bottoms, as in a first
	 * layout pass, are ignored, and smaller moves change nothing.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right,int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// 现在认为只要控件将Activity向上推的高度超过1/3屏幕高，就认为软键盘弹起
		if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)) {
			ll_navigation.setVisibility(View.GONE);
		} else if (oldBottom != 0 && bottom != 0 &&(bottom - oldBottom > keyHeight)) {
			ll_navigation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posted so that the scroll happens after newly added rows are laid out.
	 */
	private void scrollToEnd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Builds two menu entries, send and save draft, each a map with an icon, a text and a click
	 * listener, and passes them to createMoreMenu. With two entries that creates popMoreMenu,
	 * which onToolButtonClick needs.
	 */
	public void onSelect() {
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("img", R.drawable.icon_add);
		m.put("text", "发        送");
		m.put("onClick", new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSend();
			}
		});
		items.add(m);
		Map<String, Object> m1 = new HashMap<String, Object>();
		m1.put("img", R.drawable.icon_add);
		m1.put("text", "保 存 草 稿");
		m1.put("onClick", new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		items.add(m1);
		createMoreMenu(items);
	}

	/**
	 * Sets up btn_more by item count. No items leave it invisible. One item makes the button run
	 * that item directly, showing its icon or, without one, its text with spaces removed, so "保 存
	 * 草 稿" becomes "保存草稿". Two or more fill a popup list that runs the chosen item's listener and
	 * then dismisses the popup unless the screen is finishing.
	 */
	@Override
	public void createMoreMenu(final List<Map<String, Object>> moreMenuItems) {
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (moreMenuItems.size() == 0) {
			return;
		} else if (moreMenuItems.size() == 1) {
			HashMap<String, Object> m = (HashMap<String, Object>) moreMenuItems.get(0);
			Integer img = (Integer) m.get("img");
			if (img == null) {
				String text = m.get("text").toString();
				text = text.replaceAll(" ", "");
				btnMore.setText(text);
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(img);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}
			btnMore.setOnClickListener((OnClickListener) m.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View moreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView listMoreMenu = (ListView) moreMenu.findViewById(R.id.list_moremenu);
			SimpleAdapter adapter = new SimpleAdapter(this,moreMenuItems,R.layout.listview_moremenu,new String[] {"img", "text" }, new int[] { R.id.img_mormenu,R.id.txt_mormenu });
			listMoreMenu.setAdapter(adapter);
			listMoreMenu.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,	int position, long arg3) {
					Map<String, Object> m = (Map<String, Object>) moreMenuItems.get(position);
					((OnClickListener) m.get("onClick")).onClick(view);
					if (!(RenXinSendActivity.this == null || RenXinSendActivity.this.isFinishing())) {
						popMoreMenu.dismiss();
					}
				}
			});
			popMoreMenu = new PopupWindow(moreMenu, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);// 可以点击
			popMoreMenu.setOutsideTouchable(true);
			// A background drawable is set so that outside touches can close the popup.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unregisters the upload receiver; any failure is only logged.
	 */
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
	 * Each record gets a new GUID id, the current user's org and user ids, msgId as group id and
	 * the subject as group name, under the category 任信.
	 */
	private File_record createFileRecordMsg(){
		final File_record record = new File_record();
		record.setId(Utility.GetGUID());
		record.setOrg_id(app.getCurrentUser(false).getOrg_id());
		record.setUser_id(app.getCurrentUser(false).getUser_id());
		record.setOther_id(0);
		record.setGroup_id(msgId);
		record.setGroup_name(et_subject.getText().toString());
		record.setCreate_time(new Date());
		record.setCategory("任信");
		return record;
	}

	/**
	 * Listens for upload-finish broadcasts. When the last pending code is removed, it closes the
	 * loading dialog and finishes the screen with RESULT_OK after a 500 ms delay.
	 */
	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();

				if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
					String code = intent.getStringExtra("args");
					// Codes not started by this screen are ignored, and the size check below
					// runs only for codes this screen started.
					if(uploadings.containsKey(code)){
						uploadings.remove(code);
					if (uploadings.size() == 0) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,RenXinSendActivity.this);

								RenXinSendActivity.this.setResult(RESULT_OK);
								finish();
							}
						}, 500);
					}
					}
					// Every handled action returns here, and exceptions are only logged.
					return;
				}
			} catch (Exception ex) {
				Utility.DebugError(ex);
			}
		}
	}
}
