/*
 * Composes an email and either sends it or saves it as a draft, using one of two paths. In the
 * normal path, onSend builds a MIME message with JavaMail on a worker thread, then sends it over
 * SMTP or appends it to the drafts folder over IMAP. In the service path, onServiceSend uploads
 * each local attachment, Receiver counts the upload broadcasts, and toSend posts a
 * MailServiceElement to the server's mail/send service. onCreate reads the launch intent (reply,
 * reply-all, forward, edit, a prefilled address, or net-disk and task items) and loads the sender
 * account. Attachments live in parallel lists: filePaths and pics hold paths, netdiskLists holds
 * server items, and mailFiles pairs each local path with a generated code that also tags its row
 * view. Any add or remove must keep these lists in step.
 */
package com.priberel.teacher.ui.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.plugin.MeansWebview;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.netdisc.NetDiskInfo;
import com.priberel.teacher.ui.renxin.Info;
import com.priberel.teacher.ui.renxin.RenXinPicAdapter;
import com.priberel.teacher.ui.renxin.SendInfo;
import com.priberel.teacher.ui.workcircle.WorkcirclePhotoActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper2;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.priberel.teacher.video.VideoActivity;
import com.priberel.teacher.video.VideoPlayActivity;
import com.photoselector.model.PhotoModel;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailSendActivity extends BaseActivity{
	private EditText et_subject,et_content;
	private MailEditText et_receiver,et_cc,et_bcc;
	private LinearLayout ll_pic,ll_voice,ll_attach,ll_cc_bcc,ll_exist,
	ll_original,ll_bcc,ll_cc,ll_video;
	private TextView tv_alter,tv_sender,tv_second,voice_delete,video_second;
	private Handler handler;
	/**
	 * filePaths holds general file attachments and pics holds picture paths shown in the grid;
	 * onSend attaches both as MIME parts. forwardFiles holds the paths passed in the "attach"
	 * extra for forward or edit.
	 */
	private List<String> filePaths,pics,forwardFiles;
	private List<MailAccount> accountList;
	private MeansWebview webView;
	String[] sortTypes;
	/**
	 * USERNAME and PASSWORD are the credentials for both the SMTP and the IMAP sessions in onSend;
	 * onSenderClick replaces them. videoCode and audioFileCode are the codes of the matching
	 * mailFiles entries, so that a delete can find and remove them.
	 */
	private String sortType,USERNAME,PASSWORD,audioFilePath,videoCode,audioFileCode;
	private MeansGridView gv_img;
	private Button btn_more;	 
	/**
	 * Index into sortTypes and accountList of the selected sender. It starts at the account whose
	 * is_default is 1; if several are marked, the last one wins.
	 */
	private int sort_checkedItem=0;
	private ImageView iv_voice,iv_play,iv_add;
	private RenXinPicAdapter adapter;
	private ProgressDialog pd;
	private PopupWindow popAttch,popMoreMenu;
	private View attchView;
	/**
	 * isMulti only drives the icon of the add button; playing records whether the voice clip is
	 * being played, so the next tap stops it instead.
	 */
	private boolean isMulti =false,playing;
	
	private MailElement element;
	/**
	 * netdiskLists holds Info records for net-disk and task attachments, which have no local file.
	 * nativeLists is rebuilt on every service send from mailFiles followed by netdiskLists.
	 */
	private List<Info> netdiskLists,nativeLists;
	/**
	 * Every local attachment (file, picture, audio, video) with its code and an upload flag. A
	 * service send waits until uploadCount equals the size of this list.
	 */
	private List<MailFileElement> mailFiles;
	private String curType,videoPath,errAddr;
	/**
	 * HTML of the quoted original mail. While it is non-empty, both send paths append quoteHeader
	 * plus the quote after the typed body; clearing it drops the quote.
	 */
	String original="";
	/**
	 * True when the source element had both a url and a charset. onSend then quotes
	 * element.getCharset() instead of original, and copies the original's inline images over IMAP.
	 */
	boolean isTextImg=false; 
    private int audioSeconds;
    private Receiver receiver=null;
    /**
     * Stays null until a sender is picked in onSenderClick; toSend adds it to the request only
     * when it is set.
     */
    private Integer accountId;
	MailServiceElement serviceElement;
	/**
	 * Chooses onServiceSend over onSend for the send menu item, and hides the save-draft item. It
	 * is set by net-disk or task extras, or by net-disk items returned from the file picker.
	 */
	private boolean isServiceSend = false;
	/**
	 * From/To/subject block built by getQuoteHeader; it is placed directly before original in the
	 * preview and in the sent body.
	 */
	String quoteHeader="";
	private VoicePlayListener voicePlayListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The setup order matters. The lists are created before the intent is read because
		// onUpdateDiskUi fills them, and isServiceSend is set before onSelect builds the menu from
		// it. The credentials are loaded before onUpdateUi, which compares addresses against
		// USERNAME for reply-all.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_send_activity);
		ll_cc_bcc=(LinearLayout)findViewById(R.id.ll_cc_bcc);
		ll_cc=(LinearLayout)findViewById(R.id.ll_cc);
		ll_bcc=(LinearLayout)findViewById(R.id.ll_bcc);
		ll_voice=(LinearLayout)findViewById(R.id.ll_voice);
		ll_pic=(LinearLayout)findViewById(R.id.ll_pic);
		ll_attach=(LinearLayout)findViewById(R.id.ll_attach);
		ll_exist=(LinearLayout)findViewById(R.id.ll_exist);
		ll_original=(LinearLayout)findViewById(R.id.ll_original);
		ll_video=(LinearLayout)findViewById(R.id.ll_video);
		et_subject = (EditText)findViewById(R.id.et_subject);
		et_receiver = (MailEditText)findViewById(R.id.et_receiver);
		et_cc = (MailEditText)findViewById(R.id.et_cc);
		et_bcc = (MailEditText)findViewById(R.id.et_bcc);
		et_content = (EditText)findViewById(R.id.et_content);
		tv_alter = (TextView)findViewById(R.id.tv_alter);
		tv_sender= (TextView)findViewById(R.id.tv_sender);
		tv_second= (TextView)findViewById(R.id.tv_second);
		video_second= (TextView)findViewById(R.id.video_second);
		iv_voice = (ImageView)findViewById(R.id.iv_voice);
		iv_play = (ImageView)findViewById(R.id.iv_play);
		iv_add = (ImageView)findViewById(R.id.iv_add);
		voice_delete = (TextView)findViewById(R.id.voice_delete);
		gv_img = (MeansGridView)findViewById(R.id.gv_pic);
		webView = (MeansWebview)findViewById(R.id.webView);
		WebHelper.InitWebView(webView, this);
		// Returning true consumes every touch, so the quoted-mail preview only displays content
		// and does not scroll or follow links.
		webView.setOnTouchListener(new View.OnTouchListener() {   
            @Override  
            public boolean onTouch(View v, MotionEvent event) {
                return true;   
            }   
        });
		Button button_back = (Button)findViewById(R.id.btn_back);
		button_back.setText("返回");
		btn_more=(Button)findViewById(R.id.btn_more);
		TextView txt_title = (TextView)findViewById(R.id.txt_title);
		
		// When playback ends, restores the static voice icon and clears playing, so the next tap
		// starts playback again.
		voicePlayListener =new VoicePlayListener() {
			@Override
			public void onFinish(String filePath) {
				iv_voice.setImageResource(
						R.drawable.voice_play_left_3);
				playing = false;
			}
		};
		filePaths=new ArrayList<String>();
		forwardFiles=new ArrayList<String>();
		pics=new ArrayList<String>();
		accountList=new ArrayList<MailAccount>();
		netdiskLists=new ArrayList<Info>();
		nativeLists=new ArrayList<Info>();
		mailFiles=new ArrayList<MailFileElement>();
		handler = new Handler();
		Intent intent=getIntent();
		// A "type" extra means reply, reply-all, forward or edit of the MailElement in "data". An
		// "attach" extra replaces the empty forwardFiles list.
		if(intent.hasExtra("type")){
			curType=intent.getStringExtra("type");
			element=(MailElement)intent.getSerializableExtra("data");			
			if(intent.hasExtra("attach"))
				forwardFiles=(List<String>)intent.getSerializableExtra("attach");
		}
		if(intent.hasExtra("email")){
			String email=intent.getStringExtra("email");
	    	intent.getStringExtra("name");
	    	et_receiver.setText(email);
		}
		// Either extra switches the screen to the server-side send path, which can carry net-disk
		// items that have no local file.
		if(intent.hasExtra("netdisk") || intent.hasExtra("taskmsg")){
			isServiceSend = true;
			if(intent.hasExtra("netdisk")){
				NetDiskInfo diskInfo= (NetDiskInfo) intent.getSerializableExtra("netdisk");
				onUpdateDiskUi(null, diskInfo);
			}else if(intent.hasExtra("taskmsg")){

				List<Info> list = (List<Info>) intent.getSerializableExtra("taskmsg");
				for(final Info info : list){
					onUpdateDiskUi(info, null);
				}
				
				// Task messages also carry a SendInfo under "data". When is_html is "Y", its
				// content goes into the read-only preview and into original, so it is sent as a
				// quote. Otherwise it becomes plain editable body text.
				SendInfo sendInfo=(SendInfo)intent.getSerializableExtra("data");
				et_subject.setText(sendInfo.getTitle());
				
				if(!TextUtils.isEmpty(sendInfo.getContent())){
					if(sendInfo.getIs_html()!=null && sendInfo.getIs_html().equals("Y")){
						ll_original.setVisibility(View.VISIBLE);
						tv_alter.setVisibility(View.GONE);
						original=sendInfo.getContent();
						webView.loadData(sendInfo.getContent(),"text/html; charset=utf-8", "utf-8");
					}else{
						et_content.setText(sendInfo.getContent());
					}
				}
				
			}
		} 
		
		// A forward ("转发") or any type containing "回复" (reply) uses the type as the title. Edit,
		// and the case with no type, use the new-mail title.
		if(!TextUtils.isEmpty(curType)){
			if(curType.equals("转发") || curType.contains("回复"))
				txt_title.setText(curType);
			else
				txt_title.setText("写邮件");
		}else{
			txt_title.setText("写邮件");
		}
		
		
		adapter=new RenXinPicAdapter(this, pics);
		gv_img.setAdapter(adapter);
		// A position equal to pics.size() is the cell after the last picture, and opens the photo
		// selector for the remaining slots out of 9. For example, with 4 pictures, 5 more may be
		// chosen. Any other position opens the viewer with request 1001, whose result prunes pics.
		gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == pics.size())
					MediaHelper.SelectorPhoto(MailSendActivity.this, 9-pics.size(), true);
				else
				{
					
					Intent intent = new Intent(MailSendActivity.this, WorkcirclePhotoActivity.class);
					intent.putExtra("ID",position);
					intent.putExtra("image",(Serializable)pics);
					startActivityForResult(intent, 1001);
				}
			}
		});
		
		// Stored mail settings are keyed by the user id plus "_mail". The current account and its
		// password become the default sender.
		MailBean mailBean = MailUtil.getData(MailSendActivity.this, 
				(app.getCurrentUser(false).getUser_id())+"_mail");
		USERNAME = mailBean.getCurrent_account();
		PASSWORD = mailBean.getCurrent_password();
		tv_sender.setText(USERNAME);
		onAttachPopwindow();
		initReceiver();
    	onSelect();
		// If prefilling fails, for example on an address without "<", the error is printed and the
		// form keeps whatever was already filled.
		if(element!=null){
			try {
				onUpdateUi();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Uses the account list cached on the application when it has entries, and otherwise
		// fetches it in the background. sortTypes is kept index-aligned with accountList for the
		// sender dialog.
		if(app.mailAccounts.size()>0){
			accountList.clear();
			accountList.addAll(app.mailAccounts);
			sortTypes=new String[accountList.size()];
    		for (int i=0;i<accountList.size();i++) {
    			if(accountList.get(i).getIs_default()==1){
    				sort_checkedItem = i;
    			}
        		sortTypes[i]=accountList.get(i).getAccount();        		
    		}
		}else{		
			getAccountDatas();
		}
	}
	
	/**
	 * Runs mail/getList on a worker thread and rebuilds accountList, sortTypes and
	 * sort_checkedItem from the rows. A non-zero code only logs the server message. Until this
	 * finishes, onSenderClick sees fewer than two accounts and does nothing.
	 */
	private void getAccountDatas(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String,Object> args=
						ServerHelper.createArgsMap(app, true);
				try {
					HashMap resMap=ServerHelper.RequestService("mail", "getList", args, app);
					if(resMap.get("code").toString().equals("0")){

    					// The rows arrive as an Object array, so they are serialized back to JSON
    					// and parsed with a TypeToken to get typed MailAccount objects.
    					Object[] data=(Object[])resMap.get("rows");
    					Gson gson=Utility.CreateGson();
    					ArrayList<MailAccount> lists=gson.fromJson(gson.toJson(data), 
    							new TypeToken<ArrayList<MailAccount>>(){}.getType());
    					accountList.clear();
    					accountList.addAll(lists);
    					sortTypes=new String[accountList.size()];
                		for (int i=0;i<accountList.size();i++) {
                			if(accountList.get(i).getIs_default()==1){
                				sort_checkedItem = i;
                			}
                    		sortTypes[i]=accountList.get(i).getAccount();                		
                		}
					}else{
    					String message="保存失败";
    					if(resMap.containsKey("message") && !resMap.get("message").toString().equals("")){
    						message=resMap.get("message").toString();
    					}
    					Utility.DebugMsg(message);
    				}				
				} catch (Exception e) {
					Utility.DebugError(e);
				}	
			}
		}).start();
	}
	
	/**
	 * Adds one attachment row for either a task Info or a NetDiskInfo, and records the item in
	 * netdiskLists. The row's tag is the item's code, which the delete handler uses to find both
	 * the view and the list entry.
	 */
	private void onUpdateDiskUi(final Info info, NetDiskInfo netDiskInfo) {
		ll_attach.setVisibility(View.VISIBLE);
		String code = "";
		String name = "";
		if(info!=null){
			code = info.getCode();
			name = info.getName();
			netdiskLists.add(info);
		}else if(netDiskInfo!=null){
			code = netDiskInfo.getLast_code();
			name = netDiskInfo.getName();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Converts the net-disk record into an Info using its last code, size, the origin
			// "netdisk", and a scope where look 0 means "personal" and any other value means
			// "public". It also stores the creator id and the last update time formatted as
			// yyyy-MM-dd HH:mm:ss.
			Info diskInfo =new Info(netDiskInfo.getName(), netDiskInfo.getLast_code(),
					netDiskInfo.getLast_size().longValue(),"netdisk",
					netDiskInfo.getLook().intValue() == 0 ? "personal" : "public",
							netDiskInfo.getCreate_uid(),format.format(netDiskInfo.getLast_update_time()));
			netdiskLists.add(diskInfo);
		}
		final String finalCode = code;
		
		View view = this.getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
		view.setTag(code);
		TextView tv_path=(TextView)view.findViewById(R.id.tv_path);
		ImageView iv_del=(ImageView)view.findViewById(R.id.iv_del);
		ImageView iv_img=(ImageView)view.findViewById(R.id.iv_img);
		iv_img.setImageResource(Utility.showFileIcon(name));
		tv_path.setText(name);
		iv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Removes the tagged row and the first Info with the same code; the break
						// ends the loop right after the removal, so the iterator is not advanced
						// over a changed list.
						if(netdiskLists.size()>0){
							ll_attach.removeView(ll_attach.findViewWithTag(finalCode));
							for(Info _info:netdiskLists){
								if(_info.getCode().equals(finalCode)){
									netdiskLists.remove(_info);
									break;
								}
							}
						}
						// The attachment area is hidden only when neither local files nor net-disk
						// items remain.
						if(filePaths.size()==0 && netdiskLists.size()==0){
							ll_attach.setVisibility(View.GONE);
						}
					}
				});
			}
		});
		ll_attach.addView(view);
	}

	private void onUpdateUi() throws Exception{
		if(curType.equals("转发")){
			et_subject.setText("转发："+element.getSubject());
		}else if(curType.contains("回复")){
			if (element.getSubject().contains("回复")==true) {
				et_subject.setText(element.getSubject());
			}else{
				et_subject.setText("回复："+element.getSubject());
			}
			String from_address=element.getFrom().split("<")[1].replace(">", "");
			et_receiver.appendContent(from_address);	
			// Reply-all also adds every To and Cc address that does not contain the current
			// account name. An address is skipped when its text already occurs in the field,
			// because the check is a substring test on the whole field.
			if(curType.equals("回复全部")){
				if(!TextUtils.isEmpty(element.getTo())){
					for(String each:element.getTo().split(",")){
						if(!each.contains(USERNAME)){
							if(!et_receiver.getText().toString().contains(
									each.split("<")[1].replace(">", "")))
								et_receiver.appendContent(each.split("<")[1].replace(">", ""));
						}
					}
				}
				if(!TextUtils.isEmpty(element.getCc())){
					for(String each:element.getCc().split(",")){
						if(!each.contains(USERNAME)){
							if(!et_cc.getText().toString().contains(
									each.split("<")[1].replace(">", "")))
								et_cc.appendContent(each.split("<")[1].replace(">", ""));
						}
					}
				}
				// Called with a null view only to reveal the Cc and Bcc rows that now hold
				// addresses.
				onCCANDBCClick(null);
			}
		}else{
			et_subject.setText(element.getSubject());
			if(!TextUtils.isEmpty(element.getTo())){
				for(String each : element.getTo().split(",")){
					if(!et_receiver.getText().toString().contains(each.split("<")[1].replace(">", "")))
						et_receiver.appendContent(each.split("<")[1].replace(">", ""));					
				}
			}
			if(!TextUtils.isEmpty(element.getCc())){
				for(String each : element.getCc().split(",")){
					if(!et_cc.getText().toString().contains(each.split("<")[1].replace(">", "")))
						et_cc.appendContent(each.split("<")[1].replace(">", ""));					
				}
			}
			onCCANDBCClick(null);
		}
		// The url is preferred over content as the quoted source. When a charset value is also
		// present, isTextImg marks that the quote should be taken from the charset field and its
		// inline images copied later.
		if(!TextUtils.isEmpty(element.getUrl())){
			original=element.getUrl();
			if(!TextUtils.isEmpty(element.getCharset()))
				isTextImg=true;	
		}else if(!TextUtils.isEmpty(element.getContent())){
			original=element.getContent();		
		}
		
		quoteHeader=getQuoteHeader();
		// An edit turns the stored HTML (charset if present, else original) into editable text and
		// clears original, so nothing is quoted again. Other types show quoteHeader plus original
		// in the preview; the charset variant is wrapped by getHtmlData so images fit the screen.
		if(curType.equals("编辑")){
			if(TextUtils.isEmpty(element.getCharset())){
				et_content.setText(Html.fromHtml(original));
			}else{
				et_content.setText(Html.fromHtml(element.getCharset()));
			}
			original="";
			
		}else{
			ll_original.setVisibility(View.VISIBLE);
			if(TextUtils.isEmpty(element.getCharset())){
				webView.loadData(quoteHeader+original,"text/html; charset=utf-8", "utf-8"); 
			}else{
				webView.loadDataWithBaseURL(null, getHtmlData(quoteHeader+original),"text/html; charset=utf-8", "utf-8", null);
			}
		}
		
		// Forward and edit re-attach the passed files that still exist on disk, skipping paths
		// already attached. Each file gets a new code and a mailFiles entry marked as not
		// uploaded, so a service send uploads it.
		if(curType.equals("转发") || curType.equals("编辑")){
			if(forwardFiles.size()>0){
			for(final String path:forwardFiles){
				final File file=new File(path);
				if(!file.exists())continue;
				ll_attach.setVisibility(View.VISIBLE);
				final String fileCode;
				if(filePaths.indexOf(path)==-1){
					fileCode =Utility.GetGUID();
					View view = this.getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
					view.setTag(fileCode);
					TextView tv_path=(TextView)view.findViewById(R.id.tv_path);
					ImageView iv_del=(ImageView)view.findViewById(R.id.iv_del);
					ImageView iv_img=(ImageView)view.findViewById(R.id.iv_img);
					iv_img.setImageResource(Utility.showFileIcon(file.getName()));
					tv_path.setText(file.getName());
					iv_del.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The filePaths size check keeps a second tap on an already
									// removed row from doing anything. onDelFile also drops the
									// file's upload entry, so the service send no longer waits for
									// it.
									if(filePaths.size()>0){
										ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
										filePaths.remove(path);
										onDelFile(fileCode);
									}
									if(filePaths.size()==0){
										ll_attach.setVisibility(View.GONE);
									}
								}
							});
						}
					});
					ll_attach.addView(view);
					filePaths.add(path);
					mailFiles.add(new MailFileElement(path, fileCode,false));
				}
			}
			}
		}
	}
	
	/**
	 * Removes the first mailFiles entry with the given code. The break stops the for-each right
	 * after the removal, before the iterator could detect the change. A null code matches nothing,
	 * so nothing is removed.
	 */
	private void onDelFile(String code){
		for(MailFileElement elemtnt:mailFiles){
			if(elemtnt.getCode().equals(code)){
				mailFiles.remove(elemtnt);
				break;
			}
		}
	}
	
	/**
	 * Adds rows for a comma-separated list of paths, skipping any already in filePaths. These rows
	 * are recorded only in filePaths and not in mailFiles, so onSend attaches them but a service
	 * send does not upload them.
	 */
	private void updateShareUi(String paths) throws Exception {
		ll_attach.setVisibility(View.VISIBLE);
		String[] pathArray=paths.split(",");
		for (final String path : pathArray) {
			if(filePaths.indexOf(path)==-1){
				final File file=new File(path);
				final String fileCode = Utility.GetGUID();
				
				View view = this.getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
				view.setTag(fileCode);
				TextView tv_path=(TextView)view.findViewById(R.id.tv_path);
				ImageView iv_del=(ImageView)view.findViewById(R.id.iv_del);
				ImageView iv_img=(ImageView)view.findViewById(R.id.iv_img);
				iv_img.setImageResource(Utility.showFileIcon(file.getName()));
				tv_path.setText(file.getName());
				iv_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(filePaths.size()>0){
									ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
									filePaths.remove(path);
								}
								if(filePaths.size()==0){
									ll_attach.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				ll_attach.addView(view);
				filePaths.add(path);
			}
		}
	}
    
    /**
     * Wraps a body fragment in a full HTML page with a device-width viewport and images limited to
     * 100% width, so quoted images scale to the WebView.
     */
    private String getHtmlData(String bodyHTML) { 
    	String head = "<html><head>" +  
    			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +  
    			"<style>img{max-width: 100%; width:auto; height:auto;}</style>" +  
    			"</head><body>";  
    	String foot = "</body></html>";  
    	return head + bodyHTML + foot;  
    } 
    
    private String getQuoteHeader(){
    	try {			
			String from_personal=element.getFrom().split("<")[0];
			if(from_personal.contains("@")){
				from_personal=from_personal.substring(0,from_personal.indexOf("@"));
			}
			String from_address = "&quot;" + from_personal
					+ "&quot;&lt;"
					+ element.getFrom().split("<")[1].replace(">", "")
					+ "&gt;";

			String tos_address="";
			if(!TextUtils.isEmpty(element.getTo())){
				String[] tos = element.getTo().split(",");
				for (String each : tos) {
					String personal=each.split("<")[0];   
					if(personal.contains("@")){
						personal=personal.substring(0,personal.indexOf("@"));
					}
					tos_address += "&quot;"
							+ personal + "&quot;" + "&lt;"
							+ each.split("<")[1].replace(">", "") + "&gt;";
					tos_address+=";";
				}
			}
			String bodyText = MailUtil.getNotice(from_address,
					MailUtil.getSentData(element.getSentdata()), tos_address,
					element.getSubject());
			
			return bodyText;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return "";
    }
	
	/**
	 * After confirmation, moves the quote into the editable body: the current text, two breaks,
	 * the header and the quote are parsed as HTML. Clearing original afterwards keeps the send
	 * paths from quoting it a second time.
	 */
	public void onAlterClick(View view){
		DialogHelper dialogHelper = new DialogHelper(MailSendActivity.this, "编辑后，所有图片、表格和样式都不会显示!");
		dialogHelper.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				ll_original.setVisibility(View.GONE);
				if(isTextImg){
					et_content.setText(Html.fromHtml(et_content.getText().toString()+"<br><br>"+quoteHeader+element.getCharset()));
				}else{
					et_content.setText(Html.fromHtml(et_content.getText().toString()+"<br><br>"+quoteHeader+original));
				}
				original="";
			}
		});
	}
	
	/**
	 * Also resets isTextImg, so onSend neither opens IMAP to fetch the original nor quotes its
	 * charset body.
	 */
	public void onDelClick(View view){
		DialogHelper dialogHelper = new DialogHelper(MailSendActivity.this, "原始邮件的文本将会删除");
		dialogHelper.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				ll_original.setVisibility(View.GONE);
				original="";
				isTextImg=false;
			}
		});
	}
	
	/**
	 * The view may be null when called from code; it only swaps the collapsed Cc/Bcc toggle for
	 * the two full rows.
	 */
	public void onCCANDBCClick(View view){
		ll_cc_bcc.setVisibility(View.GONE);
		ll_cc.setVisibility(View.VISIBLE);
		ll_bcc.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does nothing with fewer than two accounts. The chosen index sets the sender shown, the
	 * SMTP/IMAP credentials and accountId; accountId is used only by the service send.
	 */
	public void onSenderClick(View view){
		if(accountList.size()<2) return;
		View layout = LayoutInflater.from(MailSendActivity.this).inflate(R.layout.dialog_custom_title, null);
		TextView textView = (TextView)layout.findViewById(R.id.title);
		textView.setText("选择发件人");
		new AlertDialog.Builder(MailSendActivity.this)
		.setCustomTitle(layout)
		.setSingleChoiceItems(sortTypes, sort_checkedItem, 
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sortType=sortTypes[which];
                        sort_checkedItem=which;
                        tv_sender.setText(sortType);
                        USERNAME = sortType; 
                        PASSWORD=accountList.get(which).getPassword();
                        accountId = accountList.get(which).getId();
                    }
                }).show();
	}
	
	public void onAddToClick(View view){
		onAddUsers("TO");
	}
	
	public void onAddCcClick(View view){
		onAddUsers("CC");
	}
	
	public void onAddBccClick(View view){
		onAddUsers("BCC");
	}
		
	/**
	 * Opens the contact picker with request 1002. The picker's result carries the same type back,
	 * and onActivityResult uses it to fill To, Cc or Bcc.
	 */
	private void onAddUsers(String type){
		Intent intent = new Intent();
		intent.setClass(this, SelectMailContactsActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("ids", "");
		intent.putExtra("showSelf", true);
		intent.putExtra("isMutiSelect", true);
		intent.putExtra("forWeb", false);
		startActivityForResult(intent,1002);
	}
	
	public void onPlayClick(View view){
		playVideo(videoPath);
	} 
	
	public void onMicClick(View view){
		MediaHelper.OpenAudioRecorder(MailSendActivity.this);
    	popDissmiss();
	}
	
	public void onVideoClick(View view){
		Intent intent = new Intent(this, VideoActivity.class);
        startActivityForResult(intent, MediaHelper.ActivityRequestCode.VideoRecord.value());
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        popDissmiss();
	}
	
	/**
	 * The mailFiles entry is removed by videoCode before the code is cleared, since afterwards it
	 * could no longer be found.
	 */
	public void onVideoDeleteClick(View view){
		onDelFile(videoCode);
		videoCode=null;
		videoPath=null;
		ll_video.setVisibility(View.GONE);
		video_second.setText("");
	} 
	
	/**
	 * Allows at most 9 pictures in total; the selector is asked only for the free slots, for
	 * example 2 when 7 are already attached.
	 */
	public void onPicClick(View view){
		popDissmiss();
		int picSize=9-pics.size();
		if(picSize>0)
			MediaHelper.SelectorPhoto(MailSendActivity.this, picSize, true);
		else
			Toast.makeText(MailSendActivity.this, "最多只能选择9张图片", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The limit of 9 counts only filePaths, not pictures, net-disk items or recordings.
	 */
	public void onFileClick(View view){
		popDissmiss();
		int fileSize=9-filePaths.size();
		if(fileSize>0)
			MediaHelper.SelectorFiles(MailSendActivity.this,fileSize, true, false, true);
		else
			Toast.makeText(MailSendActivity.this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Skipped while the activity is finishing, when the popup's window may already be gone.
	 */
	private void popDissmiss(){
		if(!isFinishing())
			popAttch.dismiss();
	}
	
	/**
	 * Flips the icon and shows the attachment popup 20 dp from the right edge and 80 dp from the
	 * bottom. Dismissing the popup resets the flag and icon through the listener set in
	 * onAttachPopwindow.
	 */
	public void onAddClick(View view){
		if(isMulti){
			isMulti=false;
			iv_add.setImageResource(R.drawable.img_mail_add);
		}else{
			isMulti=true;
			iv_add.setImageResource(R.drawable.img_mail_close);
		}
		popAttch.showAtLocation(attchView, Gravity.RIGHT | Gravity.BOTTOM, DensityHelper.dip2px(this, 20), DensityHelper.dip2px(this, 80));
	}
	
	/**
	 * popMoreMenu exists only when createMoreMenu built a list of more than one item; with a
	 * single item, the button's click goes straight to that item instead of here.
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {			
			goBack();
		} else if (view.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(view, 0, 0);		
		} 
	}
	
	private void goBack() {
		finish();
	}
	
	/**
	 * The send item is always present and chooses the path from isServiceSend; the save-draft item
	 * exists only for the normal path. This is called again when net-disk items arrive, so the
	 * menu drops to a single send item.
	 */
	public void onSelect(){
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> menuItem1 = new HashMap<String, Object>();
		menuItem1.put("text", "发        送");
		menuItem1.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isServiceSend){
					onServiceSend();
				}else{
					onSend(false);
				}	
			}
		});
		data.add(menuItem1);
		
		if(!isServiceSend){
	    	Map<String, Object> menuItem2 = new HashMap<String, Object>();
			menuItem2.put("img", R.drawable.icon_add);
			menuItem2.put("text", "保 存 草 稿");
			menuItem2.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onSend(true);
				}
			});
			data.add(menuItem2);
		}

		createMoreMenu(data);
	}
	
	/**
	 * Sends through the server. It validates the address fields, converts them to the server
	 * format, builds a MailServiceElement with all attachments, then uploads the local files that
	 * are not yet uploaded. toSend runs once uploadCount reaches mailFiles.size, either here or in
	 * Receiver.
	 */
	private void onServiceSend(){
		final String subject = et_subject.getText().toString();
		final String receiver = et_receiver.getText().toString();		
		final String cc = et_cc.getText().toString();
		final String bcc = et_bcc.getText().toString();
		final String content = et_content.getText().toString();
		tv_sender.getText().toString();
		// Each recipient field is treated as a space-separated list of addresses; at least one of
		// the three fields must be non-empty.
		if(TextUtils.isEmpty(receiver) && TextUtils.isEmpty(cc) && TextUtils.isEmpty(bcc)){
			handler.post(new Runnable() {
				public void run() {
					ApplicationHelper.Alert(MailSendActivity.this, "请添加接收人员的地址!");
				}
			});
			return;
		}
		
		if(!onVertify("TO",receiver))return;
		if(!onVertify("CC",cc))return;
		if(!onVertify("BCC",bcc))return;
		
		handler.post(new Runnable() {
			public void run() {				
				pd=UIHelper.showLoadingDialog(MailSendActivity.this, "数据保存中,请稍候......");
			}
		});

		String tos="";
		if(!TextUtils.isEmpty(receiver)){
			String[] to = receiver.split(" ");
			for (int i = 0; i < to.length; i++) {
				if(!tos.equals("")){
					tos+=";";
				}
				int end=to[i].indexOf("@");
				String each=to[i].substring(0,end)+"<"+to[i]+">";
				tos+=each;
			}
		}
		
		String ccs="";
		if(!TextUtils.isEmpty(cc)){
			String[] ccs_address=cc.split(" ");
			for (int i = 0; i < ccs_address.length; i++) {
				if(!ccs.equals("")){
					ccs+=";";
				}
				int end=ccs_address[i].indexOf("@");
				String each=ccs_address[i].substring(0,end)+"<"+ccs_address[i]+">";
				ccs+=each;
			}
		}
		
		String bccs="";
		if(!TextUtils.isEmpty(bcc)){
			String[] bccs_address=bcc.split(" ");
			for (int i = 0; i < bccs_address.length; i++) {
				if(!bccs.equals("")){
					bccs+=";";
				}
				int end=bccs_address[i].indexOf("@");
				String each=bccs_address[i].substring(0,end)+"<"+bccs_address[i]+">";
				bccs+=each;
			}
		}
		// Local files are described by name, upload code and size, then the net-disk items are
		// appended. The server receives codes instead of file contents.
		nativeLists.clear();
		for(MailFileElement fileElement : mailFiles){
			File file = new File(fileElement.getPath());	
			nativeLists.add(new Info(file.getName(),fileElement.getCode(), file.length()));
		}
		nativeLists.addAll(netdiskLists);
		
		serviceElement = new MailServiceElement();
		serviceElement.setSubject(subject);
		serviceElement.setTo(tos);
		serviceElement.setCc(ccs);
		serviceElement.setBcc(bccs);
		String body = content;
		// With a quote, the body is an HTML meta tag, the typed text, a break, the header and the
		// quote. Without one, the typed text is sent alone. The same string goes into both the
		// text and the html fields.
		if (!TextUtils.isEmpty(original)) {
			String bodyText = "<meta http-equiv=Content-Type content=text/html; charset=utf-8>";
			bodyText += content+"<br>";
			bodyText += quoteHeader + original;
			body = bodyText;
		} 
		serviceElement.setText(body);
		serviceElement.setHtml(body);
		serviceElement.setAttachments(nativeLists);
		
		// The counter restarts for each send. Files already uploaded by an earlier attempt count
		// immediately, and the last of them triggers the send when every file is done.
		uploadCount=0;
	    if(mailFiles.size()>0){	    	
	    	for(MailFileElement element : mailFiles){
	    		if(!element.isHaveUpload()){	    			
		    		// Each upload is keyed by the file's code, which Receiver later matches; the
		    		// uploads are started 100 ms apart.
		    		IMHelper.uploadAttach(app, "mail.file", element.getPath(), element.getCode(),0,false);
		    		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}else{
	    			uploadCount++;
	    			if(uploadCount==mailFiles.size())toSend();
	    		}
	    	}
	    }else{
	    	toSend();
	    }
	}
	  
	/**
	 * Counts uploads that finished, failed or were already done during the current service send;
	 * it is compared with mailFiles.size to decide when to call toSend.
	 */
	private int uploadCount=0;
	
	/**
	 * Posts serviceElement, plus accountId when a sender was picked, to mail/send on a worker
	 * thread. On code "0" it shows a toast and closes the screen. Otherwise it shows the server's
	 * message, or a generic failure toast when there is none. An exception shows its message. The
	 * loading dialog is dismissed on every path.
	 */
	private void toSend(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String,Object> args = ServerHelper.createArgsMap(app, true);	
					if(accountId!=null)args.put("accountId", accountId);
					args.put("mail", serviceElement);
					Utility.DebugMsg("服务："+Utility.CreateGson().toJson(args,args.getClass()));
					HashMap<String,Object> resMap=ServerHelper.RequestService("mail", "send", args,app);
					if(resMap.get("code").toString().equals("0")){
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
								Toast.makeText(MailSendActivity.this, "邮件发送成功", Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					} else{
						if(resMap.containsKey("message") && resMap.get("message")!=null){
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
									Utility.DebugMsg(message);
									ApplicationHelper.Alert(MailSendActivity.this,message);
								}
							});
						}else{
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
									Toast.makeText(MailSendActivity.this, "邮件发送失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
							Toast.makeText(MailSendActivity.this, "数据发送失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}	
			}
		}).start();
	}
	
	/**
	 * Sends over SMTP, or with isSave appends to the IMAP drafts folder. A draft may have no
	 * recipients, but any address that is given must pass onVertify. The message is built and
	 * delivered on a worker thread, and the result is reported on the main thread through handler.
	 */
	private void onSend(final boolean isSave){		
		final String subject = et_subject.getText().toString();
		final String receiver = et_receiver.getText().toString();		
		final String cc = et_cc.getText().toString();
		final String bcc = et_bcc.getText().toString();
		final String content = et_content.getText().toString();
		final String from = tv_sender.getText().toString();
		Utility.DebugMsg(Html.toHtml(et_content.getText()));
		if(!isSave && TextUtils.isEmpty(receiver) && TextUtils.isEmpty(cc) && TextUtils.isEmpty(bcc)){
			handler.post(new Runnable() {
				public void run() {
					ApplicationHelper.Alert(MailSendActivity.this, "请添加接收人员的地址!");
				}
			});
			return;
		}
		
		if(!onVertify("TO",receiver))return;
		if(!onVertify("CC",cc))return;
		if(!onVertify("BCC",bcc))return;
				
		handler.post(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				pd=UIHelper.showLoadingDialog(MailSendActivity.this, "数据保存中,请稍候......");
			}
		});
		
		// The SMTP session builds and sends the message; the IMAP session reads the original for
		// inline images and stores drafts, both with the same credentials.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				EmailServiceEnity emailServiceEnity = new EmailServiceEnity(USERNAME, 
						PASSWORD, "smtp");
				
				Session camelSession = emailServiceEnity.getSession();
				MimeMessage msgs = new MimeMessage(camelSession);
				
				EmailServiceEnity mailRecive = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
		        Session mailSession = mailRecive.getSession();
		        Message message =null;
		        IMAPStore imapStore=null;
				IMAPFolder oFolder = null;
		        // The original message is needed to copy its inline images
		        if(isTextImg){
		        	try {
						imapStore = (IMAPStore) mailSession.getStore("imap");
						imapStore.connect(mailRecive.getHOST(), USERNAME, PASSWORD);
						String folderPath=mailRecive.getMailFolderName(element.getType());
						oFolder = (IMAPFolder) imapStore.getFolder(
								TextUtils.isEmpty(folderPath) ? element.getType() : folderPath);
						oFolder.open(IMAPFolder.READ_WRITE);
						message = oFolder.getMessageByUID(element.getUid());
					} catch (MessagingException e) {
						e.printStackTrace();
					}      	    				        
		        }

				try {
					msgs.setFrom(new InternetAddress(from)); 
					
					// Each space-separated token becomes an InternetAddress. A malformed one
					// throws AddressException, a MessagingException, which ends the attempt in the
					// catch below.
					if(!TextUtils.isEmpty(receiver)){
						String[] tos=receiver.split(" ");
						Address[] address=new Address[tos.length];
						for (int i = 0; i < tos.length; i++) {
							address[i]=(Address) new InternetAddress(tos[i]);
						}
						msgs.addRecipients(Message.RecipientType.TO,address); 
					}
					
					if(!TextUtils.isEmpty(cc)){
						String[] ccs=cc.split(" ");
						Address[] _address=new Address[ccs.length];
						for (int i = 0; i < ccs.length; i++) {
							_address[i]=(Address) new InternetAddress(ccs[i]);
						}
						msgs.addRecipients(Message.RecipientType.CC,_address); 
					}	
					
					if(!TextUtils.isEmpty(bcc)){
						String[] bccs=bcc.split(" ");
						Address[] a_address=new Address[bccs.length];
						for (int i = 0; i < bccs.length; i++) {
							a_address[i]=(Address) new InternetAddress(bccs[i]);
						}
						msgs.addRecipients(Message.RecipientType.BCC,a_address); 
					}

				    msgs.setSubject(subject);
				    msgs.setSentDate(new Date());
				    Multipart multipart = new MimeMultipart();
				    BodyPart contentPart = new MimeBodyPart();
				    // With a quote, the body is a meta tag, the typed text, a break, the header,
				    // and either the charset HTML (for isTextImg) or original. Without a quote,
				    // the typed text is used alone. In both cases the part is labelled as UTF-8
				    // HTML.
				    String body="";
					String bodyText = "<meta http-equiv=Content-Type content=text/html; charset=utf-8>";
					bodyText += content+"<br>";
					if (!TextUtils.isEmpty(original)) {
						if (isTextImg) {
							bodyText += quoteHeader + element.getCharset();
						} else {
							bodyText += quoteHeader+original;
						}
						body = bodyText;
					} else {
						body = content;
					}	
				    contentPart.setContent(body, "text/html;charset=utf-8");
				    multipart.addBodyPart(contentPart);				    
				    // When the new body references cid: images, copies each image or application
				    // part of the original whose Content-ID, minus angle brackets, occurs in the
				    // body. For example, Content-ID <img1> matches cid:img1. The copy keeps that
				    // Content-ID and clears its disposition, so the quoted HTML still resolves the
				    // image.
				    if(isTextImg){
				    	if(body.contains("cid:")){
				    		if (message.isMimeType("multipart/*")) {
				    		    Multipart mp = (Multipart) message.getContent();
				    		    for (int m = 0; m< mp.getCount(); m++) {
				    		    	BodyPart part = mp.getBodyPart(m);
				    		        String disPosition = part.getContentType();
				    		        if ((disPosition.contains("image/") || disPosition.toLowerCase().indexOf("application") != -1)
				    		        		&& part.getHeader("Content-ID")!=null && body.contains(part.getHeader("Content-ID")[0].replace("<","").replace(">",""))) {
				    		        	BodyPart fileBodyPart = new MimeBodyPart();
						    	        DataHandler dh = part.getDataHandler();
						    	        fileBodyPart.setDataHandler(dh);
						    	        if (part.getFileName() != null)
						    	            fileBodyPart.setFileName(MimeUtility.encodeText(part.getFileName()));
						    	        fileBodyPart.setHeader("Content-ID",part.getHeader("Content-ID")[0]);
						    	        fileBodyPart.setDisposition(null);
						    	        multipart.addBodyPart(fileBodyPart);
				    		        }				    		        
				    		    }
				    		}			    		
				    	}	
				    }
				    
				    // The recording is attached only while it has a path and a positive length;
				    // the video, pictures and files follow as separate parts. Net-disk items have
				    // no local file and are not attached on this path.
				    if(!TextUtils.isEmpty(audioFilePath) && audioSeconds>0){
				    	multipart.addBodyPart(emailServiceEnity.createBp(audioFilePath));				    	
				    }
				    
				    if(!TextUtils.isEmpty(videoPath)){
				    	multipart.addBodyPart(emailServiceEnity.createBp(videoPath));
				    }
				    
				    if(pics.size()>0){
				    	for(String imagePath : pics){
				    		multipart.addBodyPart(emailServiceEnity.createBp(imagePath));
				    	}
				    }
				    
				    if(filePaths.size()>0){
				    	for(String filePath : filePaths){
				    		multipart.addBodyPart(emailServiceEnity.createBp(filePath));
				    	}
				    }
				    
				    msgs.setContent(multipart);
				    
				    // Drafts are flagged DRAFT. saveChanges updates the headers from the content
				    // before the message is either sent or appended.
				    if(isSave)msgs.setFlag(Flags.Flag.DRAFT, true);
				    msgs.saveChanges();
		            
		            if(!isSave){ 
		            	Transport tran = camelSession.getTransport("smtp");
		            	tran.connect(emailServiceEnity.getHOST(), USERNAME, PASSWORD);
		                tran.sendMessage(msgs, msgs.getAllRecipients());
		                tran.close(); 
		            }else{
	    	            // The store connected to fetch the original is reused; otherwise a new
	    	            // IMAP connection is opened before appending to the folder mapped from
	    	            // "草稿箱" (drafts).
	    	            if(oFolder==null && imapStore==null){
	    					imapStore = (IMAPStore) mailSession.getStore("imap");
		    				imapStore.connect(mailRecive.getHOST(), USERNAME, PASSWORD);
	    	            }
	    	            oFolder = (IMAPFolder) imapStore.getFolder(
		       				 mailRecive.getMailFolderName("草稿箱"));
		       			 oFolder.open(IMAPFolder.READ_WRITE);
		                oFolder.appendMessages(new MimeMessage[]{ msgs });
		                // close(true) expunges on close. The finally block below checks isOpen and
		                // isConnected, so it does not close these again.
		                if(oFolder!=null && oFolder.isOpen())oFolder.close(true);
		                if(imapStore!=null && imapStore.isConnected()) imapStore.close(); 
		            } 
		   			// setResult(-1) is RESULT_OK, which tells the caller that a mail was sent or
		   			// saved.
		   			handler.post(new Runnable() {
		   				@Override
		   				public void run() {
		   					UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
		   					String message=isSave ? "邮件保存成功" : "邮件发送成功";
		   					Toast.makeText(MailSendActivity.this, message, Toast.LENGTH_SHORT).show();
		   					setResult(-1);
		   					goBack();
		   				}
		   			});
				} catch (MessagingException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    					UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
	    				}
	    			});
				} catch (Exception e) {
					e.getMessage();
					handler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    					UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
	    				}
	    			});
				} finally{
					try{
						if(oFolder!=null && oFolder.isOpen())oFolder.close(false);
					}catch(MessagingException mex){
						mex.printStackTrace();
					}
					
					try{
						if(imapStore!=null && imapStore.isConnected()) imapStore.close(); 
					}catch(MessagingException mex){
						mex.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Returns true for an empty field. Otherwise each space-separated token is checked with
	 * Utility.isCheck, and the failures are collected as "address, " in errAddr. If any fail, an
	 * alert with a field-specific prefix is posted and false is returned, which stops the send.
	 * errAddr is read by the posted runnable, after this method returns.
	 */
	private boolean onVertify(final String type,String emails){
		if(TextUtils.isEmpty(emails))return true;
		errAddr="";
		for(String to:emails.split(" ")){
			if(!Utility.isCheck("email", to))errAddr+=to+", ";
		}
		if(!TextUtils.isEmpty(errAddr)){
			handler.post(new Runnable() {
				public void run() {
					String tips="以下收件人地址中存在格式错误：\n";
					if(type.equals("CC")){
						tips="以下抄送地址中存在格式错误：\n";
					}else if(type.equals("BCC")){
						tips="以下密送地址中存在格式错误：\n";
					}
					ApplicationHelper.Alert(MailSendActivity.this,tips+errAddr);
				}
			});
			return false;
		}else{
			return true;
		}
	}
	
	/**
	   * 创建更多弹出菜单
	*/	
	@Override
	public void createMoreMenu(final List<Map<String, Object>> data) {
		// Overrides the base menu builder. The button is hidden unless there are items. A single
		// item turns the button into that action, showing its text with spaces removed (for
		// example "发        送" becomes "发送") or its icon. Two or more items become a list in
		// popMoreMenu, which onToolButtonClick opens.
		final Button btn_more=(Button)findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btn_more);
			}
		});
		btn_more.setText("");
		btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);	
		btn_more.setVisibility(View.INVISIBLE);
		if (data.size() == 0) // 没有菜单
			return;
		if (data.size() == 1) {
			HashMap<String, Object> map = (HashMap<String, Object>) data.get(0);
			Integer image = (Integer) map.get("img");
			if (image == null) {
				String menuText = map.get("text").toString();
				menuText = menuText.replaceAll(" ", "");
				btn_more.setText(menuText);
				btn_more.setCompoundDrawables(null, null, null, null);
			} else {
				btn_more.setText("");
				Drawable drawable=getResources().getDrawable(image);
				// 需要设置的图片一定要调用这个方法，否则不显示
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				btn_more.setCompoundDrawables(null,null, drawable, null);
			}
			// Replaces the listener set above, so with one item a tap runs the item directly and
			// never reaches onToolButtonClick.
			btn_more.setOnClickListener((View.OnClickListener) map.get("onClick"));
			btn_more.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) contentView
					.findViewById(R.id.list_moremenu);
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
					R.layout.listview_moremenu, new String[] { "img", "text" }, new int[] {
							R.id.img_mormenu, R.id.txt_mormenu });
			listView.setAdapter(simpleAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item's own listener runs first; the popup is dismissed only if that
					// action has not started finishing the activity.
					Map<String, Object> thisMap = (Map<String, Object>) data.get(position);
					View.OnClickListener onClickListener = (View.OnClickListener) thisMap.get("onClick");
					onClickListener.onClick(view);
					if(MailSendActivity.this==null || MailSendActivity.this.isFinishing())
					    return;
					popMoreMenu.dismiss();
				}
			});
			popMoreMenu = new PopupWindow(contentView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// A background drawable together with setOutsideTouchable lets a touch outside the
			// popup dismiss it.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btn_more.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the attachment popup once, in onCreate. Its dismiss listener resets isMulti and the
	 * add icon whether the popup closes by a tap outside or by popDissmiss.
	 */
	private void onAttachPopwindow(){
		attchView = LayoutInflater.from(this).inflate(R.layout.popwindow_attachmenu, null);
		popAttch = new PopupWindow(attchView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popAttch.setOutsideTouchable(true);
		popAttch.setFocusable(true);
		ColorDrawable draw=new ColorDrawable();
		popAttch.setBackgroundDrawable(draw);
		popAttch.setAnimationStyle(R.style.mystyle);
		popAttch.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isMulti=false;
				iv_add.setImageResource(R.drawable.img_mail_add);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Recorders and pickers add to the attachment lists
        // and mailFiles, request 1001 prunes pics after the picture viewer, and request 1002 fills
        // an address field from the contact picker.
        if (resultCode == RESULT_OK) {
        	// Every recording gets a new code. It is attached only with a path and a positive
        	// length; otherwise a toast asks for a new recording.
        	if(requestCode==MediaHelper.ActivityRequestCode.AudioRecorder.value()){
        		audioFilePath = data.getExtras().getString("path");
        		audioSeconds = data.getIntExtra("second", 0);
        		audioFileCode=Utility.GetGUID();
        		if(!TextUtils.isEmpty(audioFilePath) && audioSeconds>0){
        			setVoiceView();
                	ll_voice.setVisibility(View.VISIBLE);
                	mailFiles.add(new MailFileElement(audioFilePath, audioFileCode,false));
        		}else{
        			Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
        		}
        	}else if(requestCode==MediaHelper.ActivityRequestCode.VideoRecord.value()){
        		String filePath = data.getExtras().getString("path");
        		int second = data.getExtras().getInt("second",0);
        		if(!TextUtils.isEmpty(filePath) && second>0){
	        		if (new File(filePath).exists()) {
	        			videoCode = Utility.GetGUID();
	        			videoPath = filePath;
	        			mailFiles.add(new MailFileElement(videoPath,videoCode,false));
	        			ll_video.setVisibility(View.VISIBLE);
	        			video_second.setText(second+"″");
        				Bitmap bitmap=BitmapHelper2.getInstance().createVideoThumbnail(videoPath);
        				iv_play.setImageBitmap(bitmap);
	        		} else {
	        			Toast.makeText(this, "视频录制失败,请重新录制!", Toast.LENGTH_SHORT).show();	        			
	        		}
        		}else{
        			Toast.makeText(this, "视频录制失败,请重新录制!", Toast.LENGTH_SHORT).show();
        		}
			}else if(requestCode==MediaHelper.ActivityRequestCode.FilesSelector.value()){			
				if(data!=null){
					List<String> lists=(List<String>)data.getSerializableExtra("data");
					ll_attach.setVisibility(View.VISIBLE);
					for (final String path : lists) {
						if(filePaths.indexOf(path)==-1){
							final File file=new File(path);
							final String fileCode;
							fileCode =Utility.GetGUID();
							
							View view = this.getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
							view.setTag(fileCode);
							TextView tv_path=(TextView)view.findViewById(R.id.tv_path);
							ImageView iv_del=(ImageView)view.findViewById(R.id.iv_del);
							ImageView iv_img=(ImageView)view.findViewById(R.id.iv_img);
							iv_img.setImageResource(Utility.showFileIcon(file.getName()));
							tv_path.setText(file.getName());
							iv_del.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if(filePaths.size()>0){
												ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
												filePaths.remove(path);
												onDelFile(fileCode);
											}
											if(filePaths.size()==0){
												ll_attach.setVisibility(View.GONE);
											}
										}
									});
								}
							});
							ll_attach.addView(view);
							filePaths.add(path);
							mailFiles.add(new MailFileElement(path, fileCode,false));
						}
					}
					if(data.hasExtra("netdisk")){
						isServiceSend = true;
						onSelect();
						List<NetDiskInfo> list = (List<NetDiskInfo>) data.getSerializableExtra("netdisk");		
						for(NetDiskInfo info :list){
							boolean isHave=false;		
							for(Info _info : netdiskLists){
								if(_info.getCode().equals(info.getLast_code()))
								{
									isHave=true;
									break;
								}
							}
							if(!isHave){
								onUpdateDiskUi(null, info);
							}
						}
					}
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
				if (data.getExtras() == null) {
					return;
				}
				@SuppressWarnings({ "unchecked", "static-access" })
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
				if (photos == null || photos.isEmpty()) {
					return;
				}
				// Every returned photo is appended to pics with a new mailFiles entry; duplicates
				// are not checked here.
				for(PhotoModel model:photos){
					pics.add(model.getOriginalPath());
					mailFiles.add(new MailFileElement(model.getOriginalPath(),Utility.GetGUID(),false));
				}
				if(pics.size()>0){
					ll_pic.setVisibility(View.VISIBLE);	
					adapter.notifyDataSetChanged();
            	}
			} else if (requestCode == 1001) {

				if (data == null || data.getExtras() == null) {
					return;
				}
				@SuppressWarnings("unchecked")
				ArrayList<String> morePath = (ArrayList<String>) data.getExtras().getSerializable("pics");

				if (morePath == null || morePath.isEmpty()) {
					for(String path:pics){
						for(MailFileElement element:mailFiles){
							if(path.equals(element.getPath())){
								mailFiles.remove(element);
								break;
							}
						}
					}
					pics.clear();
					setPicVisible();
					return;
				}
				pics.removeAll(morePath);
				for(String path:pics){
					for(MailFileElement element:mailFiles){
						if(path.equals(element.getPath())){
							mailFiles.remove(element);
							break;
						}
					}
				}
				pics.clear();
				pics.addAll(morePath);
				setPicVisible();
				
			} else if(requestCode==1002){
				if(data!=null && data.getExtras()!=null){
					String type = data.getStringExtra("type");
					String inIds = data.getStringExtra("in");
					String outAddress = data.getStringExtra("out");
					try {
						if(!TextUtils.isEmpty(inIds)){
							getUserEmail(type, inIds);
						}
						if(!TextUtils.isEmpty(outAddress)){
							onResult(type, outAddress);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
			} 
		}
	}
	
	/**
	 * Listens for upload finish and failure broadcasts, which Receiver uses to drive the service
	 * send; onDestroy unregisters it.
	 */
	private void initReceiver(){
		receiver = new Receiver();
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("com.priberel.teacher.attachmentUploadFinish");
		 filter.addAction("com.priberel.teacher.attachmentUploadFail");
		 registerReceiver(receiver, filter);
	}
	
	/**
	 * Parses a JSON list of maps and appends each non-null "email" to the field named by type (TO,
	 * CC or BCC). An address is skipped when it already occurs as text in the field. The buffer
	 * starts from the field's trimmed text and grows with each appended address, so duplicates
	 * within the same list are skipped too. Clearing the error removes a previous validation mark.
	 */
	@SuppressWarnings("unchecked")
	private void onResult(String type,String outAddress)throws Exception{
		StringBuffer buffer=new StringBuffer();
        ArrayList<HashMap<String, Object>> lists= 
        		Utility.CreateGson().fromJson(outAddress, 
        				new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());		        
		if(type.equals("TO")){
			buffer.append(et_receiver.getText().toString().trim());
			for(HashMap<String, Object> map: lists){
				if(map.get("email")!=null){
					String address= map.get("email").toString();
					if(!buffer.toString().contains(address)){
						if(!buffer.toString().equals("")){
							buffer.append(" ");
							buffer.append(address);
							et_receiver.appendContent(address);
						}else{
							buffer.append(address);
							et_receiver.appendContent(address);
						}
					}
				}
			}
			et_receiver.setError(null);
		}else if(type.equals("CC")){
			buffer.append(et_cc.getText().toString().trim());
			for(HashMap<String, Object> map : lists){
				if(map.get("email")!=null){
					String address = map.get("email").toString();
					if(!buffer.toString().contains(address)){
						if(!buffer.toString().equals("")){
							buffer.append(" ");
							buffer.append(address);
							et_cc.appendContent(address);
						}else{
							buffer.append(address);
							et_cc.appendContent(address);

						}
					}
				}
			}
			et_cc.setError(null);
		}else if(type.equals("BCC")){
			buffer.append(et_bcc.getText().toString().trim());
			for(HashMap<String, Object> map : lists){
				if(map.get("email")!=null){
					String address = map.get("email").toString();
					if(!buffer.toString().contains(address)){
						if(!buffer.toString().equals("")){
							buffer.append(" ");
							buffer.append(address);
							et_bcc.appendContent(address);
						}else{
							buffer.append(address);
							et_bcc.appendContent(address);
						}
					}
				}
			}
			et_bcc.setError(null);	
		}
	}
	
	/**
	 * Shows the picture grid only while pictures remain, and refreshes the adapter in both cases.
	 */
	private void setPicVisible(){
		if(pics.size()>0){
			ll_pic.setVisibility(View.VISIBLE);	
			adapter.notifyDataSetChanged();
    	}else{
    		ll_pic.setVisibility(View.GONE);	
    		adapter.notifyDataSetChanged();
    	}
	}
	
	/**
	 * Sizes the voice bubble at 10 dp per second minus 5 dp, capped at 150 dp, as right padding.
	 * For example, 8 s gives 75 dp, while 20 s would give 195 dp and is capped at 150 dp. The
	 * length label is set, and the delete and play handlers are attached.
	 */
	@SuppressWarnings("deprecation")
	public void setVoiceView(){
		int width=10*audioSeconds;
		width=DensityHelper.dip2px(this, width)-DensityHelper.dip2px(this, 5);
		width=width>DensityHelper.dip2px(this, 150) ? DensityHelper.dip2px(this, 150) : width;
		iv_voice.setPadding(iv_voice.getPaddingLeft(),
				iv_voice.getPaddingTop(), width, iv_voice.getPaddingBottom());
		tv_second.setText(audioSeconds+"″");
		iv_voice.setVisibility(View.VISIBLE);
		// Deleting drops the mailFiles entry before clearing the code; with a zero length, onSend
		// also skips the audio part.
		voice_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelFile(audioFileCode);
				audioFilePath=null;
				audioFileCode=null;
				audioSeconds=0;
				ll_voice.setVisibility(View.GONE);
			}
		});
		
		// Taps toggle playback. Starting reads the user's chatVoiceCall setting as a boolean to
		// choose mode 1 or 0, and runs the animation through post so it starts after the drawable
		// is set. If reading the setting fails, the error is printed and playback does not start.
		iv_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(audioFilePath)) return;
				if(playing){
					MediaHelper.StopVoicePlay(MailSendActivity.this);
					iv_voice.setImageResource(R.drawable.voice_play_left_3);
					playing=false;
				}else{
					boolean isSpeak=false;
					try {
						String value = app.getCurrentUser(false).settings.get("chatVoiceCall").getValue();
						isSpeak = Boolean.parseBoolean(value);
						iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
				    	final AnimationDrawable anim=(AnimationDrawable)iv_voice.getDrawable();
				    	iv_voice.post(new Runnable() {
							@Override
							public void run() {
								anim.start();
							}
						});
						MediaHelper.PlayVoiceFile(audioFilePath, isSpeak?1:0,MailSendActivity.this,voicePlayListener);
						playing=true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
	/**
	 * Shows an alert instead of opening the player when there is no path or the file is gone.
	 */
	private void playVideo(String filePath) {
		File file = null;
		if(!TextUtils.isEmpty(filePath)){
			file = new File(filePath);
		}
		if (file == null || !file.exists()) {
			 ApplicationHelper.Alert(MailSendActivity.this, "播放失败,视频文件不存在");
			return;
		}
		Intent intent = new Intent(MailSendActivity.this, VideoPlayActivity.class);
		intent.putExtra("video_path", filePath);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Drives the service send. Each broadcast carries a file code in "args". A finish increments
	 * uploadCount and marks the matching entry as uploaded; a failure only increments the count.
	 * toSend is called once the count equals mailFiles.size, so a failed file does not block the
	 * send. A finish whose code matches no entry is counted but does not check the total.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				String fileCode=intent.getStringExtra("args");
				if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
					uploadCount++;
					for(MailFileElement element : mailFiles){
						if(element.getCode().equals(fileCode)){
							element.setHaveUpload(true);
							if(uploadCount==mailFiles.size())toSend();
							return;
						}
					}
				}else if(action.equals("com.priberel.teacher.attachmentUploadFail")){
					uploadCount++;
					if(uploadCount==mailFiles.size())toSend();
				}				
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}
	
	/**
	 * Resolves the selected user ids through sys/user/getEmail on a worker thread. The returned
	 * data is re-serialized to JSON and passed to onResult on the main thread, but only when the
	 * list is non-empty; other codes and errors are ignored.
	 */
	private void getUserEmail(final String type,final String ids){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					HashMap<String,Object> args=
							ServerHelper.createArgsMap(app, true);
					args.put("ids", ids);
					final HashMap<String,Object> resMap=
							ServerHelper.RequestService("sys", "user/getEmail", args, app);
					if(resMap.get("code").toString().equals("0")){
						handler.post(new Runnable() {
							@Override
							public void run() {
								Object[] data=(Object[])resMap.get("data");
								Gson gson=Utility.CreateGson();
								String json=gson.toJson(data);
								ArrayList<HashMap<String,Object>> lists=gson.fromJson(json,
										new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());
								if(lists!=null && lists.size()>0){
									try {
										onResult(type,json);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		et_bcc.onDestroy();
		// unregisterReceiver throws when the receiver is not registered, so the call is guarded
		// and any error is only logged.
		try {
			if(receiver!=null)unregisterReceiver(receiver);
		} catch (Exception e) {
			Utility.DebugError(e);
		}		
	}
}
