/*
 * Hosts one web page in a WebView and acts as the native side of its script bridge. Public methods
 * take JSON or plain arguments, do native work such as file transfer, media pickers, location,
 * Wi-Fi lists, WeChat payment and box updates, and answer by building a JavaScript call string for
 * WebHelper.CallJs. Callback names are kept in two places: resultProcessor, which is not declared
 * here and is keyed by request code, serves activity results, and the callbacks list, filled by
 * showMultiFuncsInputBar, serves the input-bar panel. Transfer progress comes back as broadcasts,
 * which the inner Receiver applies to the shared dialogs, matching them by fileCode or element
 * code. Background threads return to the UI through handler.
 */
package com.priberel.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.welroza.clippic.MainActivity;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.audio.AudioRecorder;
import com.priberel.teacher.audio.RecordButton;
import com.priberel.teacher.bean.Location;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.plugin.UploadAdapter;
import com.priberel.teacher.plugin.UploadElement;
import com.priberel.teacher.ui.chat.AppBean;
import com.priberel.teacher.ui.chat.AppsAdapter;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.ui.more.App;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.server.BoxConnectMethod;
import com.priberel.teacher.ui.qiaoma.server.QmUploader;
import com.priberel.teacher.ui.qiaoma.ui.QmConnetActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.HttpUtil;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MediaHelper.ActivityRequestCode;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.OrientoinHelper;
import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ShakeHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.priberel.teacher.util.WifiHelper;
import com.priberel.teacher.util.listener.HttpUploadAttachListener;
import com.priberel.teacher.wxapi.WxUtil;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the touch and gesture listeners so that every touch on the WebView first passes
 * through detector, which drives swipe-back and hides the emoticon panel on taps and scrolls.
 */
public class BlankActivity extends WebViewActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * Request code for the box connection screen started by connect; onActivityResult matches it
	 * to continue the box update with checkVersion.
	 */
	private static final int QMCODE = 8888;

	/**
	 * Static handle to the most recently created instance, assigned near the end of onCreate;
	 * nothing in this class clears it.
	 */
	public static BlankActivity bt;

	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;
	/**
	 * url starts as the intent extra and is rewritten in onCreate, with a base prefix, sessionId
	 * and user placeholders, before it is loaded.
	 */
	String url, defaultBackText, defaultTitle;
	LayoutInflater inflater;
	private ProgressDialog downloadDialog, uploadDialog = null;
	private LinearLayout ll_error;
	private ProgressBar pb_loading;
	private RelativeLayout rl_web, rl_titlebar;
	private WebChromeClient.CustomViewCallback customCallBack;
	private View customView;
	private Button btnMore, btnBack;

	private ShakeHelper shakeHelper;
	private OrientoinHelper orientoinHelper;

	private XhsEmoticonsKeyBoardBar kv_bar;

	public boolean enableFling = false;
	
	GestureDetector detector;
	/**
	 * The true initializer applies only to enableBack; isRemote stays null until onCreate reads
	 * the intent. enableBack is unboxed in goBack, so it must never be set to null.
	 */
	public Boolean isRemote, enableBack = true;

	Handler handler = null;

	/**
	 * Layout of callbacks: index 0 is the send-text function or the sentinel "text", index 1 is
	 * the audio-record function or the sentinel "audio", and each enabled panel choice follows in
	 * the same order as choices. A grid position p therefore maps to callbacks index p + 2.
	 */
	private List<String> callbacks = new ArrayList<String>();
	private List<String> choices = new ArrayList<String>();

	/**
	 * Beans shown in the multimedia grid; the AppsAdapter built in showMultimedia holds this same
	 * list, so showMultiFuncsInputBar refills it in place and only notifies the adapter.
	 */
	private ArrayList<AppBean> mAppBeanList = new ArrayList<AppBean>();
	private AppsAdapter adapter;
	/**
	 * Grid position last tapped in the multimedia panel; results of that action are sent to
	 * callbacks.get(currentId + 2).
	 */
	private int currentId;
	/**
	 * imageCode, audioCode and pdfCode mark which pending download the attachmentDownloadFinish
	 * broadcast should open; fileCode identifies the single transfer that progress, finish and
	 * fail broadcasts must match.
	 */
	private String imageCode, audioCode, pdfCode, fileCode;

	/**
	 * When non-empty, back navigation calls this page function instead of webView.goBack.
	 */
	public String backKeyJsListener;
	
    /**
     * Maps a WeChat prepay id to the page callback that the wxresult broadcast calls on success.
     */
    private HashMap<String, String> wxProcessor = new HashMap<String, String>();
    private ProgressDialog pd;
    /**
     * Parsed unified-order response. It is written on the worker thread in getWXHttp and read on
     * the main thread by getPayReq.
     */
    private Map<String, String> resultMap;
    private IWXAPI wxapi;
    
    /**
     * boxVersion and boxFilePath are set by checkVersion and read later, after the box connects,
     * by uploadFile and by the fileUploadFinish handler.
     */
    private String boxVersion;
	private String boxFilePath;
	private LoginReceiver loginReceiver = null;
	/**
	 * Counts failed box connections so that a concectFail reply is retried once before the user is
	 * told.
	 */
	private int connectCount = 0;
    
	MeansApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hardware acceleration is requested for the window, which the WebView uses for video and
		// animated content.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// The keyboard starts hidden, and the window resizes when it opens so the keyboard bar
		// stays above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		super.setContentView(R.layout.activity_blank);
		handler = new Handler();
		wxapi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, null);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = this.getIntent();
		isRemote = intent.getBooleanExtra("isRemote", false);
		url = intent.getStringExtra("url");
		defaultBackText = intent.getStringExtra("defaultBackText");
		defaultTitle = intent.getStringExtra("defaultTitle");
		app = Utility.GetApplication(this);

		rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
		rl_web = (RelativeLayout) findViewById(R.id.rl_web);
		ll_error = (LinearLayout) findViewById(R.id.error);

		btnMore = (Button) findViewById(R.id.btn_more);
		btnBack = (Button) findViewById(R.id.btn_back);
		// A defaultBackText of "NOTITLE" hides the whole title bar. Any other non-empty text
		// except the default label replaces the back button text, shortened by Utility.ToLength to
		// 8, and removes its icon.
		if (!TextUtils.isEmpty(defaultBackText)) {
			if(defaultBackText.equals("NOTITLE")) {
				rl_titlebar.setVisibility(View.GONE);
			} else if (!defaultBackText.equals("返回")) {
				btnBack.setText(Utility.ToLength(defaultBackText, 8));
				btnBack.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}

		TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
		pageTitle = Utility.ToLength(defaultTitle, 16);
		txtTitle.setText(pageTitle);
		pb_loading = (ProgressBar) this.findViewById(R.id.pb_loading);
		webView = (WebView) this.findViewById(R.id.webViewBlank);
		WebHelper.InitWebView(this.webView, BlankActivity.this);
		// Uses the deprecated listener-only constructor, so this activity receives every gesture
		// callback.
		detector = new GestureDetector(this);
		detector.setIsLongpressEnabled(true);
		webView.setOnTouchListener(this);
		webView.setLongClickable(true);  
		// On a long press over an image, the hit-test extra holds the image source, which
		// QiaomaHelper saves. True is returned for every non-null hit result, so the WebView's own
		// long-press handling never runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
	        public boolean onLongClick(View v) {
	        	WebView.HitTestResult result = ((WebView)v).getHitTestResult(); 
	        	if (null == result)  
	        		return false;  
	        	int type = result.getType();
	        	if (type == WebView.HitTestResult.IMAGE_TYPE){
	        		String extra = result.getExtra();  
	        		if(!TextUtils.isEmpty(extra)){
	        			//下载图片到自己的app中目录中
	        			QiaomaHelper helper = new QiaomaHelper(BlankActivity.this);
	        			helper.onSaveImage(extra);
	        		}
	        	}
	        	return true;  
	        }  
	    }); 
		if(!url.startsWith("http://") && !url.startsWith("https://")){
			if(isRemote) {
				url = app.getServerUrl() + url;
			} else {
				url = "file:///android_asset/www/" +  url;
			}
		}
		if (isRemote) {
			//如果是远程的页面，就强制在Url上面增加一个SessionId进Url，用于登录判断
			Utility.URLRequest(url);
			// sessionId is appended only if absent and known: "x.html?id=3" becomes
			// "x.html?id=3&sessionId=S", while "x.html" becomes "x.html?sessionId=S".
			if (!url.contains("?sessionId=") && !url.contains("&sessionId=")) {
				if(!TextUtils.isEmpty(app.getSessionId())) {
					if(url.contains("?")) {
						url += "&sessionId=" + app.getSessionId();
					} else {
						url += "?sessionId=" + app.getSessionId();
					}
				}
			}
			// Replaces {userId}-style placeholders with current user fields. replaceAll reads $
			// and backslash in the values as group syntax, and a null field throws, which skips
			// the remaining substitutions but keeps those already made.
			Local_user user = app.getCurrentUser(false);
			if(user!=null){
				try{
					url = url.replaceAll("\\{userId\\}", user.getUser_id().toString());
					url = url.replaceAll("\\{userName\\}", user.getName()); 
					url = url.replaceAll("\\{userCode\\}", user.getUser_code()); 
					url = url.replaceAll("\\{loginName\\}", user.getLoginname()); 
					url = url.replaceAll("\\{password\\}", user.getPassword()); 
					url = url.replaceAll("\\{encryptPwd\\}", user.getEncryptPassword()); 
					url = url.replaceAll("\\{orgId\\}", user.getOrg_id().toString()); 
					url = url.replaceAll("\\{orgCode\\}", user.getOrg_code());
					// {encryptUserInfo} becomes the DES encryption of
					// "orgCode,userCode,password,currentMillis", so each load carries a fresh
					// timestamp.
					url = url.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(user.getOrg_code() + "," + user.getUser_code() + "," +
							user.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY"));
				}catch(Exception e){
					Utility.DebugError(e);
				}
			}
		}
		webView.loadUrl(url);
		
		// initKeyboard must run before hideKeyBoard and before any bridge call that touches kv_bar
		// or adapter, since both are created there.
		bt = this;
		initReceiver();
		initKeyboard();
		hideKeyBoard();
		
		// When opened from a notification, the app's messages are marked viewed. For example, user
		// 5, app "x" and record 9 give "user_id=5 and app_code='x' and record_id=9"; group apps,
		// or an id of 0, mark every message of that app.
		if(intent.getBooleanExtra("fromNotify", false)) {
			try {
				String appCode = intent.getStringExtra("appCode");
				int appDataId = intent.getIntExtra("appDataId", 0);
				String appDataType = intent.getStringExtra("appDataType");
				if(app.appMap.containsKey(appCode)) {
					App notifyApp = app.appMap.get(appCode);
					MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + notifyApp.getApp_code(), notifyApp.getId());
					
					//模拟插入消息到消息历史
					//记录本地
					String qry = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + notifyApp.getApp_code() + "'";
					if(!notifyApp.isMsgGroup() && appDataId!=0) {
						qry += " and record_id=" + appDataId;
					}
					
					String sql = "update msg set view_status = 1 where " +  qry;
					DBHelper.executeSql(app.getApplicationContext(), sql, null);
					
					//保存消息对象MsgGroup
					MessageHelper.saveMsgGroup("app_msg", notifyApp.getApp_code(), notifyApp.isMsgGroup(), appDataId, appDataType, null, null, null, null, app);
					
					// 更新UI
					BroadcastHelper.getInstance();
					// Tells the chat message view to refresh after the viewed flags change.
					BroadcastHelper.sendNativeBroadcast(app.getApplicationContext(), "com.priberel.teacher.chatMsgView", "");
				}
			} catch (Exception e) {
				// Any failure in the notification bookkeeping is only printed, so the page still
				// opens.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape uses full screen and portrait forces it off, matching the orientations
		// requested by onCustomView for full-screen video.
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {   
		case Configuration.ORIENTATION_PORTRAIT:   
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			break;   
		case Configuration.ORIENTATION_LANDSCAPE:   
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;   
		}   
	}

	//转义JS字符串中的特殊字符
	public static String escapeJs(String text) {
		// Prepares text for a single-quoted JavaScript literal. Backslashes are doubled first so
		// the escapes added afterwards are not doubled again: it's becomes it\'s. Double quotes
		// and other characters pass through unchanged.
		if (text == null)
			return null;
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void initKeyboard() {
		// Builds the input bar in a fixed order: builder, delete button, multimedia grid, then
		// audio recorder. showMultimedia creates adapter, which showMultiFuncsInputBar later
		// relies on.
		kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(BlankActivity.this));
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rightView = mInflater.inflate(R.layout.view_toolbtn_right_simple, null);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // The right-hand tool button deletes from the chat text.
               kv_bar.del();
            }
        });

        //添加自定义按钮
        kv_bar.addFixedView(rightView, true);
        kv_bar.setFaceVisibility(false);
        
		showMultimedia();
		showAudioRecorder();

        //底部栏表情监听
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
            	// Only toolbar positions 3, 4 and 5 switch the panel; other positions are ignored.
            	if (position == 3) {
        			kv_bar.show(3);
        		}
        		else if (position == 4) {
        			kv_bar.show(4);
        		}
        		else if (position == 5) {
        			kv_bar.show(5);
        		}
            }
        });
        
      //表情布局的监听
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {

            @Override
            public void onItemClick(EmoticonBean bean) {
                bean.getEventType();
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {

            }
        });

        
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
        	@Override
            public void OnVideoBtnClick() {            
            }

            @Override
            public void OnMultimediaBtnClick() {

            }

            @Override
            public void OnKeyBoardStateChange(int state, int height) {

            }

			@Override
			public void OnSendBtnClick(String msg) {
				// The msg argument is ignored and the text is read from the edit field. Empty text
				// sends nothing, and the sentinel "text" in callbacks index 0 means no page
				// handler was set, so callbacks must already have been filled by
				// showMultiFuncsInputBar.
				String text = kv_bar.getEt_chat().getText().toString();
				if (!text.isEmpty()) {
            		kv_bar.hideAutoView();
            		kv_bar.clearEditText();
            		if (!callbacks.get(0).equals("text"))
            			WebHelper.CallJs(webView, callbacks.get(0) + "('"+escapeJs(text)+"')");
            	}
			}
        });
	}
	
	public void setTitleButtonEnable(final boolean enable) {
		// Posted to the main thread because bridge calls can arrive on another thread. Only the
		// back button changes visibility; the more button only changes its enabled state.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(enable) {
					btnBack.setVisibility(View.VISIBLE);
				} else {
					btnBack.setVisibility(View.GONE);
				}
				btnBack.setEnabled(enable);
				btnMore.setEnabled(enable);
			}
		});
	}
	
	public void errPage() {
		// Swaps the page for the error layout and makes the more button a single 刷新 item, which
		// reloads and shows the WebView again.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ll_error.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);

				ArrayList<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
				Map<String, Object> item = new HashMap<String, Object>();

				item.put("text", "刷新");
				item.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						webView.reload();
						webView.setVisibility(View.VISIBLE);
						ll_error.setVisibility(View.GONE);
					}
				});
				menuList.add(item);
				createMoreMenu(menuList);
			}
		});
	}
	
	public void showLoading() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pb_loading.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hideLoading() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pb_loading.setVisibility(View.GONE);
			}
		});
	}
	
	public void progress(final int val) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pb_loading.setProgress(val);
			}
		});
	}

	/**
	 * With isLandem true, the WebView is replaced by the full-screen video view and landscape is
	 * requested. With false, everything is restored only if a custom view exists, and the stored
	 * callback is told the view was hidden; onKeyDown passes nulls here.
	 */
	public void onCustomView(View view, WebChromeClient.CustomViewCallback callback, boolean isLandem) {
		if (isLandem) {
			customView = view;
			customCallBack = callback;
			rl_web.addView(view);
			rl_titlebar.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (customView != null) {
				customView.setVisibility(View.GONE);
				rl_web.removeView(customView);
				customView = null;
				customCallBack.onCustomViewHidden();
				rl_titlebar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	
	//上传附件
	public void uploadAttach(String callback, String args, String appCode,
			int appDataId, boolean isExpire, String callbackScript) {
		//此方式无任何进度条显示
		fileCode = callback;
		// Uploads synchronously on the calling thread, while dialog work goes through handler.
		// Because the handler runs posts in order, the dismiss queued in finally always runs after
		// the show, even if the upload returns first. Code "0" calls
		// callbackScript(fileId,'fileCode'); any other code is thrown and turned into an alert.
		final String fileName = FileHelper.getFileName(args);
		handler.post(new Runnable() {
			@Override
			public void run() {
				 uploadDialog = new ProgressDialog(BlankActivity.this);  
				 uploadDialog.setTitle("正在上传附件");
				 uploadDialog.setMessage(fileName);
				 uploadDialog.setIcon(R.drawable.icon_attach);
				 uploadDialog.setIndeterminate(false);  
				 uploadDialog.setCancelable(false);
				 uploadDialog.show();  
			}
		}); 
		try {
			HashMap map = ServerHelper.uploadAttach(args, appCode, appDataId, isExpire, app, null);
			if (map.get("code").toString().equals("0")) {
				WebHelper.CallJs(webView, callbackScript + "(" + map.get("fileId").toString() + ",'" + map.get("fileCode").toString() + "')");
			} else {
				throw new Exception(map.get("code").toString());
			}
		} catch (Exception e) {
			Utility.DebugError(e);
			WebHelper.CallJs(webView, "alert('上传失败，请重试')");
		} finally {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(uploadDialog != null && (uploadDialog.isShowing()) && BlankActivity.this != null && !BlankActivity.this.isFinishing()){
						uploadDialog.dismiss();
					}
				}
			});
		}
	}
	
	//上传文件到指定url
	public void uploadToUrl(String callback, String fileCode, String args,
			boolean isExpire, String callbackScript) {
		// Same contract as uploadAttach, but posts to a page-supplied URL. A {encryptUserInfo}
		// placeholder is filled if the URL mentions encryptUserInfo; otherwise the value is
		// appended with "&", which assumes the URL already has a query, e.g. "u?a=1" becomes
		// "u?a=1&encryptUserInfo=…".
		this.fileCode = fileCode;
		Local_user user = app.getCurrentUser(false);
		String finalCallback;
		if(callback.contains("encryptUserInfo")) {
			finalCallback = callback.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(user.getOrg_code() + "," +
					user.getUser_code() + "," +	user.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY"));
		} else {
			finalCallback = callback + "&encryptUserInfo=" + SecurityHelper.EncryptDES(user.getOrg_code() + "," +
					user.getUser_code() + "," +	user.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
		}
		final String fileName = FileHelper.getFileName(args);
		// The horizontal dialog appears only when isExpire is true. It is updated by
		// attachHttpUploadProgress broadcasts whose first field equals the fileCode stored above.
		if(isExpire) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					 uploadDialog = new ProgressDialog(BlankActivity.this);
					 uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					 uploadDialog.setTitle("正在上传附件");
					 uploadDialog.setMessage(fileName);
					 uploadDialog.setIcon(R.drawable.icon_attach);
					 uploadDialog.setIndeterminate(false);
					 uploadDialog.setCancelable(false);
					 uploadDialog.show();
				}
			});
		}
		try { 
			File file = new File(args);
			long length = file.length();
			HttpUploadAttachListener uploadListener = new HttpUploadAttachListener("upload", fileCode, length, BlankActivity.this);
			HashMap map = ServerHelper.uploadToUrl(finalCallback, args, app, uploadListener);
			if (map.get("code").toString().equals("0")) {
				WebHelper.CallJs(webView, callbackScript + "(" + map.get("fileId").toString() + ",'" + map.get("fileCode").toString() + "')");
			} else {
				throw new Exception(map.get("code").toString());
			}
		} catch (Exception e) {
			Utility.DebugError(e);
			WebHelper.CallJs(webView, "alert('上传失败，请重试')");
		} finally {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(uploadDialog != null && (uploadDialog.isShowing()) && BlankActivity.this != null && !BlankActivity.this.isFinishing()){
						uploadDialog.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * State of one batch upload: the dialog, its list and adapter, one element per file, and
	 * uploadCount, the number of elements finished so far.
	 */
	private AlertDialog uploadsDialog;
	private ListView uploadsList;
	private UploadAdapter uploadAdapter;
	private ArrayList<UploadElement> uploadElements;
	private int uploadCount=0;
	//批量上传
	@SuppressWarnings("deprecation")
	public void uploadAttachs(String callbackScript, final Object[] args,
			boolean isExpire) {
		// Stores the page callback under the UploadAttachs code for the receiver and resets the
		// finished count. Each args entry is a map with "path" and "appCode", plus optional
		// "appDataId" and "retainExt"; each file gets a GUID code that later broadcasts use to
		// find its row.
		resultProcessor.put(ActivityRequestCode.UploadAttachs.value(), callbackScript);
		uploadCount=0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(BlankActivity.this);
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(lp);

				uploadElements = new ArrayList<UploadElement>();
				for( Object o : args) {
					final HashMap map = (HashMap)o;
					final UploadElement uploadElement = new UploadElement();
					uploadElement.setCode(Utility.GetGUID());
					uploadElement.setProgress(0);
					uploadElement.setFinish(false);
					uploadElement.setPath(map.get("path").toString());
					uploadElement.setName(FileHelper.getFileName(uploadElement.getPath()));
					uploadElement.setRetainExt(map.containsKey("retainExt") ? Boolean.parseBoolean(map.get("retainExt").toString()) : false);
					uploadElements.add(uploadElement);
					// One thread per file. The runnable that starts them and Receiver.onReceive
					// both run on the main thread, so no progress broadcast is handled before the
					// dialog and adapter below exist.
					new Thread(new Runnable() {
						@Override
						public void run() {
							File file = new File(uploadElement.getPath());
							HttpUploadAttachListener uploadListener = new HttpUploadAttachListener(map.get("appCode").toString(), uploadElement.getCode(), file.length(), BlankActivity.this);
							try {
								// retainExt is passed in the isExpire position of
								// ServerHelper.uploadAttach, the same slot uploadAttach uses for
								// its isExpire flag.
								ServerHelper.uploadAttach(uploadElement.getPath(), map.get("appCode").toString(), map.containsKey("appDataId") ? Integer.parseInt(map.get("appDataId").toString()) : 0,
										uploadElement.isRetainExt(), app, uploadListener);
								Thread.sleep(100);
							} catch (Exception e) {
								Utility.DebugError(e);
								// A thrown upload is reported through the listener so the batch
								// can react to the failure.
								uploadListener.onError(e.getMessage());
							}
						}
					}).start();
				}
				uploadsDialog = new AlertDialog.Builder(BlankActivity.this).setView(layout).setTitle("文件上传").setCancelable(false).show();
				uploadsList = new ListView(BlankActivity.this);
				uploadsList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				uploadAdapter = new UploadAdapter(BlankActivity.this);
				uploadAdapter.setData(uploadElements);
				uploadsList.setAdapter(uploadAdapter);
				layout.addView(uploadsList);
			}
		});
	}
	
	
	
	//下载文件
	public void downloadAttach(String callback, final String fileName,
			String filePath, int id) {
		// The callback doubles as the attachment code and cache folder: the file lands in
		// cacheDir/attach/<callback>/<fileName>. Completion is matched in attachmentDownloadFinish
		// only when no image, audio or pdf download is pending.
		fileCode = callback;
		handler.post(new Runnable() {
			@Override
			public void run() {
				downloadDialog = new ProgressDialog(BlankActivity.this);  
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    
				downloadDialog.setTitle("正在下载");
				downloadDialog.setMessage(fileName);
				downloadDialog.setIcon(R.drawable.icon_attach);
				downloadDialog.setIndeterminate(false); 
				downloadDialog.setCancelable(false);
				downloadDialog.show();
			}
		});
		
		String path = app.getCurrentUser(false).getCacheDir() + "attach/" + callback +"/" + fileName;   
        IMHelper.downloadAttach(app, 0, callback, path, filePath, id);
	}
	
	/**
	 * Opens a cached copy if it exists; otherwise it downloads synchronously, then opens. If the
	 * file is already cached, callbackScript is never run.
	 */
	public void downloadFromUrl(String callback, String fileCode, final String fileName,
			String param, int dirId, boolean isExpire, String callbackScript) {
		
		//如果已下载，则不需要下载
		this.fileCode = fileCode;
		// Folder layout: the cache dir for param, then dirId when non-zero, then fileCode when
		// non-empty. For example, param "docs", dirId 7, fileCode "ab" and name "r.pdf" give <docs
		// cache>/7/ab/r.pdf.
		String path = FileHelper.getCacheDir(param + "/");
		if(dirId!=0) {
			path += dirId + "/";
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdirs();
			}
		}
		if(!TextUtils.isEmpty(fileCode)) {
			path += fileCode + "/";
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdirs();
			}
		}
		File file = new File(path + fileName);
		// jpg, gif, png, jpeg, bmp and timg go to the in-app image viewer; any other type goes to
		// an external app, with a toast when none can handle it.
		if(file.exists()) {
			//打开图片文件：*.jpg *.gif *.png *.jpeg *.bmp *.timg
        	String ext = FileHelper.getExtensionName(file.getPath());
			if(ext.equals("jpg") || ext.equals("gif") || ext.equals("png") || 
					ext.equals("jpeg") || ext.equals("bmp") || ext.equals("timg")){
 				ApplicationHelper.openImage(this, file.getPath());
 			} else {
 				Intent intent = MediaHelper.openFile(file.getPath());  
				if(intent != null) {  
					try {
						startActivity(intent);  
					} catch(Exception ex) {
						ex.printStackTrace();

						Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
					}
				}
 			}
		} else {
			// Downloads to a ".tmp" sibling and renames only on success, so a partial file is
			// never mistaken for a cached one.
			final String path1 = file.getPath() + ".tmp"; 
			
			Local_user user = app.getCurrentUser(false);
			// Unlike onCreate, sessionId is appended here even when it is empty.
			if (!callback.contains("?sessionId=") && !callback.contains("&sessionId=")) {
				if(callback.contains("?")) {
					callback += "&sessionId=" + app.getSessionId();
				} else {
					callback += "?sessionId=" + app.getSessionId();
				}
			}
			String finalCallback;
			if(callback.contains("encryptUserInfo")) {
				finalCallback = callback.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(user.getOrg_code() + "," +
						user.getUser_code() + "," +	user.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY"));
			} else {
				finalCallback = callback + "&encryptUserInfo=" + SecurityHelper.EncryptDES(user.getOrg_code() + "," +
						user.getUser_code() + "," +	user.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
			}
			// Reuses the uploadDialog field with a download title; the finally block dismisses it
			// through the same field.
			if(isExpire) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						 uploadDialog = new ProgressDialog(BlankActivity.this);
						 uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						 uploadDialog.setTitle("正在下载附件");
						 uploadDialog.setMessage(fileName);
						 uploadDialog.setIcon(R.drawable.icon_attach);
						 uploadDialog.setIndeterminate(false);
						 uploadDialog.setCancelable(false);
						 uploadDialog.show();
					}
				});
			}
			try { 
				// The target file does not exist on this path, so File.length() gives 0 as the
				// expected size.
				HttpUploadAttachListener uploadListener = new HttpUploadAttachListener("download", fileCode, file.length(), BlankActivity.this);
				HashMap map = ServerHelper.downloadFromUrl(finalCallback, path1, app, uploadListener);
				if (map.get("code").toString().equals("0")) {
					// callbackScript is run as given, with no arguments appended, and before the
					// rename.
					WebHelper.CallJs(webView, callbackScript);
					new File(path1).renameTo(file);
					// The result of renameTo is not checked; this exists() test decides whether
					// anything is opened.
					if(file.exists()) {
						//打开图片文件：*.jpg *.gif *.png *.jpeg *.bmp *.timg
			        	String ext = FileHelper.getExtensionName(file.getPath());
						if(ext.equals("jpg") || ext.equals("gif") || ext.equals("png") || 
								ext.equals("jpeg") || ext.equals("bmp") || ext.equals("timg")){
		 				ApplicationHelper.openImage(this, file.getPath());
			 			} else {
			 				Intent intent = MediaHelper.openFile(file.getPath());  
							if(intent != null) {  
								try {
									startActivity(intent);
								} catch(Exception ex) {
									ex.printStackTrace();
	
									Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
								}
							}
			 			}
					}
				} else {
					throw new Exception(map.get("code").toString());
				}
			} catch (Exception e) {
				Utility.DebugError(e);
				WebHelper.CallJs(webView, "alert('下载失败，请重试')");
			} finally {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(uploadDialog != null && (uploadDialog.isShowing()) && BlankActivity.this != null && !BlankActivity.this.isFinishing()){
							uploadDialog.dismiss();
						}
					}
				});
			}
		}
	}
	
	//展示PDF
	public void showPdf(String args) {
		// A non-empty pdfPath opens directly. Otherwise pdfCode selects
		// cacheDir/attach/<code>/<code>.pdf, which is downloaded if missing, and pdfCode is kept
		// so the finish broadcast opens it. The dialog is built on the calling thread, not posted.
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		if (map.containsKey("pdfPath") && map.get("pdfPath") != null && !TextUtils.isEmpty(map.get("pdfPath").toString())) {
			openPdf(map.get("pdfPath").toString());
		} else if (map.containsKey("pdfCode")) {
			pdfCode = map.get("pdfCode").toString();
			String path = app.getCurrentUser(false).getCacheDir() + "attach/"
					+ pdfCode + "/" + pdfCode + ".pdf";
			File file = new File(path);
			if (file.exists()) {
				openPdf(path);
			} else {
				downloadDialog = new ProgressDialog(this);
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setTitle("正在下载附件");
				downloadDialog.setMessage(pdfCode);
				downloadDialog.setIcon(R.drawable.icon_attach);
				downloadDialog.setIndeterminate(false);
				downloadDialog.setCancelable(false);
				downloadDialog.show();

				IMHelper.downloadAttach(app, 0, pdfCode, file.getPath(),
						null, 0);
			}
		}
	}
	
	//展示图片
	public void showImage(String args) {
		// Mirrors showPdf with imagePath and imageCode and the ".timg" extension; the finish
		// broadcast checks imageCode before audioCode and pdfCode.
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		if (map.containsKey("imagePath") && map.get("imagePath") != null && !TextUtils.isEmpty(map.get("imagePath").toString())) {
			openImageFile(map.get("imagePath").toString());
		} else if (map.containsKey("imageCode")) {
			imageCode = map.get("imageCode").toString();
			String path = app.getCurrentUser(false).getCacheDir() + "attach/"
					+ imageCode + "/" + imageCode + ".timg";
			File file = new File(path);
			if (file.exists()) {
				openImageFile(path);
			} else {
				downloadDialog = new ProgressDialog(this);
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setTitle("正在下载");
				downloadDialog.setMessage(imageCode);
				downloadDialog.setIcon(R.drawable.icon_attach);
				downloadDialog.setIndeterminate(false);
				downloadDialog.setCancelable(false);
				downloadDialog.show();

				IMHelper.downloadAttach(app, 0, imageCode,
						file.getPath(), null, 0);
			}
		}
	}
	
	//播放录音
	public void playAudio(String args) {
		// A filePath key is played as given, even if empty. A fileCode maps to
		// cacheDir/attach/<code>/<code>.amr, downloaded first when missing.
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		if(map.containsKey("filePath")) {
			String path = map.get("filePath").toString();
			playAudioFile(path);
		} else if(map.containsKey("fileCode")) {
			audioCode = map.get("fileCode").toString();
			String path = app.getCurrentUser(false).getCacheDir() + "attach/"
					+ audioCode + "/" + audioCode + ".amr";
			File file = new File(path);
			if (file.exists()) {
				playAudioFile(path);
			} else {
				downloadDialog = new ProgressDialog(this);
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setTitle("正在下载");
				downloadDialog.setMessage(audioCode);
				downloadDialog.setIcon(R.drawable.icon_attach);
				downloadDialog.setIndeterminate(false);
				downloadDialog.setCancelable(false);
				downloadDialog.show();

				IMHelper.downloadAttach(app, 0, audioCode,
						file.getPath(), null, 0);
			}
		}
	}
	
	//注册摇一摇事件
	public void registerShakeCallback(String args) {
		// Each call replaces shakeHelper. After a shake, the page callback runs with no arguments
		// if one was given, and setShake(true) is called 2500 ms later. goBack stops the helper.
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		String callback = map.containsKey("callback") ? map.get("callback").toString() : null;
		shakeHelper = new ShakeHelper(this);
		final String finalCallback = callback;
		shakeHelper.setOnShakeListener(new ShakeHelper.OnShakeListener() {
			@Override
			public void onShake() {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						shakeHelper.setShake(true);
					}
				}, 2500);
				if(!TextUtils.isEmpty(finalCallback))
					WebHelper.CallJs(webView, finalCallback +"();");
				Toast.makeText(BlankActivity.this, "你在摇哦！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	//显示带发送框
	public void showMultiFuncsInputBar(String args) {
		// Rebuilds callbacks and choices from flags. Each enabled can* flag needs its on* key, or
		// toString throws. For example, onSendText "send", images "pick" and location "loc" give
		// callbacks [send, audio, pick, loc] and choices [onSelectImages, onGetLocation], so grid
		// position 1 calls loc.
		callbacks.clear();
		choices.clear();
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		//设置
		String onSendText = map.containsKey("onSendText") ? map.get("onSendText").toString() : "text";
		callbacks.add(onSendText);
		
		boolean canAudioRecord = false;
		if (map.containsKey("canAudioRecord")) {
			canAudioRecord = Boolean.parseBoolean(map.get("canAudioRecord").toString());
		}
		
		// Audio recording keeps index 1 even when disabled, using the "audio" sentinel, so the
		// indices of later choices never shift.
		if (canAudioRecord) {
			String onAudioRecordText = map.get("onAudioRecord").toString();
			callbacks.add(onAudioRecordText);
			kv_bar.setVideoVisibility(true);
		} else {
			callbacks.add("audio");
			kv_bar.setVideoVisibility(false);
		}
		
		boolean canSelectImages = false;
		if (map.containsKey("canSelectImages")) {
			canSelectImages = Boolean.parseBoolean(map.get("canSelectImages").toString());
		}
		
        if (canSelectImages) {
        	String canSelectImagesCallBack = map.get("onSelectImages").toString();
        	callbacks.add(canSelectImagesCallBack);
        	choices.add("onSelectImages");
        }
        
        boolean canTakePhoto = false;
		if (map.containsKey("canTakePhoto")) {
			canTakePhoto = Boolean.parseBoolean(map.get("canTakePhoto").toString());
		}
		
        if (canTakePhoto) {
        	String canTakePhotoText = map.get("onTakePhoto").toString();
        	callbacks.add(canTakePhotoText);
        	choices.add("onTakePhoto");
        }
        
        boolean canSelectFiles = false;
		if (map.containsKey("canSelectFiles")) {
			canSelectFiles = Boolean.parseBoolean(map.get("canSelectFiles").toString());
		}
		
        if (canSelectFiles) {
        	String onSelectFilesText = map.get("onSelectFiles").toString();
        	callbacks.add(onSelectFilesText);
        	choices.add("onSelectFiles");
        }
        
        boolean  canGetLocation = false;
		if (map.containsKey("canGetLocation")) {
			canGetLocation = Boolean.parseBoolean(map.get("canGetLocation").toString());
		}
		
        if (canGetLocation) {
        	String onGetLocationText = map.get("onGetLocation").toString();
        	callbacks.add(onGetLocationText);
        	choices.add("onGetLocation");
        }
        
        boolean canScanBarCode = false;
		if (map.containsKey("canScanBarCode")) {
			canScanBarCode = Boolean.parseBoolean(map.get("canScanBarCode").toString());
		}
		
        if (canScanBarCode) {
        	String onScanBarCodeText = map.get("onScanBarCode").toString();
        	callbacks.add(onScanBarCodeText);
        	choices.add("onScanBarCode");
        }
        
        boolean canVideoRecord = false;
		if (map.containsKey("canVideoRecord")) {
			canVideoRecord = Boolean.parseBoolean(map.get("canVideoRecord").toString());
		}
		
        if (canVideoRecord) {
        	String onVideoRecordText = map.get("onVideoRecord").toString();
        	callbacks.add(onVideoRecordText);
        	choices.add("onVideoRecord");
        }
		
        // Maps each choice onto the parallel resource arrays of titles, icons and callback names,
        // keeping choices order. The local array named callbacks shadows the field inside this
        // block. showMultimedia dispatches on the title text, so apps_func entries must use the
        // labels it compares.
        if (choices.size() > 0) {
        	kv_bar.setMultimediaVisibility(true);
			String[] titles = getResources().getStringArray(R.array.apps_func);
			String[] icons = getResources().getStringArray(R.array.apps_func_icon);
			String[] callbacks = getResources().getStringArray(R.array.apps_func_callback);
			mAppBeanList.clear();
			for (String item : choices){
	        	for (int i = 0; i < callbacks.length; i++) {
	        		if (item.equals(callbacks[i])) {
	        			AppBean bean = new AppBean();
	        			bean.setId(i);
	        			bean.setIcon(icons[i]);
	        			bean.setFuncName(titles[i]);
	        			mAppBeanList.add(bean);
	        			break;
	        		}
				}
	        }
			adapter.notifyDataSetChanged();
        } else {
        	kv_bar.setMultimediaVisibility(false);
        }
        
        // showKeyBoard toggles the soft input, so this opens the bar together with the keyboard.
        showKeyBoard();
	}
	
	//获取WiFi列表
	public void getWifiInfo(boolean isConnected, final String callback) {
		// With isConnected true, the page receives the current SSID, with the quotes Android adds
		// removed, and the BSSID, or empty strings when Wi-Fi is off. Otherwise the last scan
		// results, with no new scan started, are listed and the chosen row is reported. An empty
		// list shows nothing and calls nothing.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(isConnected) {
			//获取Wifi连接信息
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
				//使用此方式ssid自带引号
				String ssid = wifiInfo.getSSID().replace("\"", "");
				String bssid = wifiInfo.getBSSID();
				WebHelper.CallJs(webView, callback +"({ssid:'" + escapeJs(ssid) + "',bssid:'" + bssid + "'});");
			} else {
				WebHelper.CallJs(webView, callback +"({ssid:'',bssid:''});");
			}
		} else {
			if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
				List<ScanResult> results = wifiManager.getScanResults();
				//Wifi列表
				final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for(ScanResult scanResult : results) {
					HashMap map = new HashMap<String, Object>();
					map.put("ssid", scanResult.SSID);
					map.put("bssid", scanResult.BSSID);
					items.add(map);
				}
				if(items.size() > 0) {
					View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_listview, null);
					ListView listView = (ListView) view.findViewById(R.id.listview);
					listView.setAdapter(new SimpleAdapter(BlankActivity.this,items,R.layout.dialog_listview_item, new String[] { "ssid", "bssid"}, new int[] {R.id.text_ssid,R.id.text_bssid }));
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Wifi列表").setView(view);
					final AlertDialog dialog = builder.create();
					dialog.show();
					
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							String ssid = items.get(position).get("ssid").toString();
							String bssid = items.get(position).get("bssid").toString();
							WebHelper.CallJs(webView, callback +"({ssid:'" + escapeJs(ssid) + "',bssid:'" + bssid + "'});");
							dialog.cancel();
						}
					});
				}
			} else {
				Toast.makeText(this, "请检查Wifi是否连接", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void playAudioFile(final String audioPath) {
		// The thread only posts back to handler, so the audio dialog is still created on the main
		// thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						DialogHelper.DialogAudio(BlankActivity.this, audioPath, 0);
					}
				});
			}
		}).start();
	}
	
	private void openImageFile(String path) {
    	ApplicationHelper.openImage(this, path);
    }
	
	private void openPdf(String path) {
		// Shared opener for non-image files; MediaHelper.openFile may return null, in which case
		// nothing happens.
		Intent intent = MediaHelper.openFile(path);
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();

				Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. The first branch applies when the request code has no
		// registered page callback and the input bar has no panel choices; otherwise the chain
		// below routes grid actions to callbacks.get(currentId + 2) and page requests to
		// resultProcessor.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			if (!resultProcessor.containsKey(requestCode) && callbacks.size() <= 2) {
				if (requestCode == QMCODE) {
					// A scanned box code accepted by QiaomaHelper continues the box update with
					// checkVersion.
					String value = data.getExtras().getString("value");
					if (!TextUtils.isEmpty(value) && new QiaomaHelper(this).onSweepCodeResult(value)) {
						checkVersion();
					}
				} else if (requestCode == ActivityRequestCode.ClipPhoto.value()) {
					// The clipped avatar is moved to users/selfHead/<userId>.timg and uploaded as
					// sys.userHead. This branch is reached only when ClipPhoto has no page
					// callback registered.
					if (data != null && data.hasExtra("path")) {
						String path = data.getExtras().getString("path");
						String realPath = FileHelper.getCacheDir("users/selfHead/");
						String fileName = app.getCurrentUser(false).getUser_id() + ".timg";
						FileHelper.cutGeneralFile(path, realPath, fileName);
						IMHelper.uploadAttach(app, "sys.userHead", realPath+fileName,
								Utility.GetGUID(), app.getCurrentUser(false).getUser_id(), true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 1000);
					}
				} else {
					MediaHelper.OnActivityResult(requestCode, resultCode, data, this, webView);
				}
			} else if (requestCode == ActivityRequestCode.BarScanner.value()) {
				// A value containing "&" is saved under QIAOMA_KEY and split: "T1&Box" sets
				// QIAOMA_TOKEN to "T1" and SSID to "Box", and the page receives only 'T1'.
				String value = data.getExtras().getString("value");
				if (callbacks.size() > 2) {
					kv_bar.hideAutoView();
					WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "('" + escapeJs(value) +"');");
				} else {
					//保存扫码结果
					if(!TextUtils.isEmpty(value) && value.contains("&")) {
						ShareUtil.putString(this, "QIAOMA_KEY", value);
						String[] codes = value.split("&");
						app.QIAOMA_TOKEN = codes[0];
						if(codes.length>1) {
							app.SSID = codes[1];
						}
						value = app.QIAOMA_TOKEN;
					}
					WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + escapeJs(value) +"');");
				}
			} else if(requestCode == ActivityRequestCode.QiaoMaSelector.value()) {
				//不做处理
			} else if (requestCode == ActivityRequestCode.FilesSelector.value() && data != null) {
				// Builds a JavaScript array literal of {name,path,size} objects, separated by
				// commas except after the last; size is 0 for a missing file.
				List<String> files = (List<String>) data.getSerializableExtra("data");
				if (files != null && files.size() > 0) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < files.size(); i++){
						String path = files.get(i);
						File file = new File(path);
						long size = 0;
						if(file.exists()) {
							size = file.length();
						}
						sb.append("{name:'" + file.getName() + "',path:'" + path + "',size:" + size + "}");
						if(i < files.size() -1)
							sb.append(",");
					}
					if (callbacks.size() > 2) {
						kv_bar.hideAutoView();
						WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "([" + sb.toString() +"]);");
					} else {
						WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + sb.toString() +"]);");
					}
				}
			} else if (requestCode == ActivityRequestCode.PhotoSelector.value()){
				// Every entry is prefixed with a comma and the first character is then dropped,
				// giving "[{…},{…}]" with base64:true on each photo.
				if(data.getExtras() == null) return;
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
				if (photos == null || photos.isEmpty())
					return;
				StringBuffer sb = new StringBuffer();
				for (PhotoModel photo : photos) {
					File file = new File(photo.getOriginalPath());
					long size = 0;
					if(file.exists()) {
						size = file.length();
					}
					sb.append(",{name:'" + file.getName() + "',path:'" + photo.getOriginalPath() + "',size:" + size + ",base64:true}");
				}
				String arrArgs = sb.toString();
				if(TextUtils.isEmpty(arrArgs))
					return;
				arrArgs = arrArgs.substring(1);
				if (callbacks.size() > 2) {
					kv_bar.hideAutoView();
					WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "([" + arrArgs +"]);");
				} else {
					WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + arrArgs +"]);");
				}
			} else if (requestCode == ActivityRequestCode.ImageCapture.value()){
				// Watermark text is read from resultProcessor under key 1001. When it is present,
				// the captured photo is redrawn with the text and saved as a new JPEG, and that
				// path is reported instead of the original.
				String realPath = CommonUtils.query(getApplicationContext(),
						MediaHelper.PicturePath);
				Bitmap bitmap = BitmapFactory.decodeFile(realPath);
				
				String text = resultProcessor.get(1001);
				if (!TextUtils.isEmpty(text)) {
					Bitmap waterBmp = drawTextToBitmap(bitmap, text);
					realPath = saveWatermarkPic(waterBmp);
				}
				
				File file = new File(realPath);
				long size = 0;
				if(file.exists()) {
					size = file.length();
				}
				
				WebHelper.CallJs(
						webView,
						resultProcessor.get(requestCode)
								+ "({path:'"
								+ realPath + "',size:"+ size +"});");
			} else if (requestCode == ActivityRequestCode.ImageCaptureCompress.value()){
				// The photo is compressed by BitmapHelper with 1024 by 1024 arguments. The grid
				// path skips the watermark; the page path applies it as in ImageCapture.
				String result=BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(), CommonUtils.query(getApplicationContext(),
						MediaHelper.PicturePath), "timg", 1024,1024,false);
				if (callbacks.size()>2) {
					kv_bar.hideAutoView();
					File file = new File(result);
					long size = 0;
					if(file.exists()) {
						size = file.length();
					}
					WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "({path:'" + result + "',size:"+ size +"});");
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(result);
					String text = resultProcessor.get(1001);
					if (!TextUtils.isEmpty(text)) {
						Bitmap waterBmp = drawTextToBitmap(bitmap, text);
						result = saveWatermarkPic(waterBmp);
					}
					File file = new File(result);
					long size = 0;
					if(file.exists()) {
						size = file.length();
					}
					
					WebHelper.CallJs(webView, resultProcessor.get(requestCode)+ "({path:'" + result + "',size:"+ size +"});");
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
				String path = data.getExtras().getString("path");
				int second = data.getIntExtra("second", 0);
				File file = new File(path);
				long size = 0;
				if(file.exists()) {
					size = file.length();
				}
				WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + path + "',seconds:"+ second +",size:"+ size +"});");
			} else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value()) {
				if(data.getExtras() == null) return;
				String path = data.getExtras().getString("path");
				// type "video" means a pick from the gallery: the first PhotoModel supplies the
				// path and a thumbnail stored on app.videoImgBase64. That field is not cleared
				// here, so a thumbnail left by an earlier call also switches the reply to the
				// object form.
				if (data.hasExtra("type") && data.getStringExtra("type").equals("video")) {
					List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					PhotoModel photo = photos.get(0);
					path = photo.getOriginalPath();
					app.videoImgBase64 = photo.getThumbnail();
				}
				String script = resultProcessor.get(requestCode) + "('" + path +"');";
				if (!TextUtils.isEmpty(app.videoImgBase64)) {
					script = resultProcessor.get(requestCode) + "({path:'" + path + "',imgBase64:'" + app.videoImgBase64 +"'});";
				} 
				WebHelper.CallJs(webView, script);
			}  else if (requestCode == ActivityRequestCode.LocationMap.value()) {
				// The location and tree results are already JavaScript expressions and are passed
				// as arguments unquoted.
				String args = data.getExtras().getString("location");
				WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + args +");");
			} else if (requestCode == ActivityRequestCode.TreeData.value()) {
				String args = data.getExtras().getString("args");
				WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + args +");");
			} else if (requestCode == ActivityRequestCode.UpdateHeadSelector.value()) {
				// A "clip" result joins the picked paths with "|" and opens the clipping screen,
				// whose result comes back as ClipPhoto above.
				if(null == data || data.getExtras() == null) return;
				String action = data.getExtras().getString("type");
				if (action != null && action.equals("clip")) {
					List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					if (photos == null || photos.isEmpty())
						return;
					StringBuffer sb = new StringBuffer();
					for (PhotoModel photo : photos) 
						sb.append("|" + photo.getOriginalPath());
					String arrArgs = sb.toString();
					if(TextUtils.isEmpty(arrArgs))
						return;
					arrArgs = arrArgs.substring(1);
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("path", arrArgs);
					startActivityForResult(intent, ActivityRequestCode.ClipPhoto.value());
				}
			} else if (data.hasExtra("args")){
				// Fallback for pages opened with result(): "[1,2]" or "{a:1}" become cb([1,2]) or
				// cb({a:1}), while "ok" becomes cb('ok').
				String args = data.getStringExtra("args");
				//数组或对象直接传入，其余按字符串传入
				boolean single = (args.startsWith("[") && args.endsWith("]")) || (args.startsWith("{") && args.endsWith("}"));
				if(single)
					WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + args + ")");
				else
					WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + args + "')");
			}
		}
	}
	
	/**
     * 向图片中添加文字
     * @param bitmap
     * @param gText
     * @return
     */
    public Bitmap drawTextToBitmap(Bitmap bitmap, String gText) {       
        // Works on a mutable copy, because decoded bitmaps may be immutable; a null config falls
        // back to ARGB_8888.
        Bitmap.Config bitmapConfig = bitmap.getConfig();   
        if(bitmapConfig == null) {   
            bitmapConfig = Bitmap.Config.ARGB_8888;   
        }   
          
        // resource bitmaps are imutable,   
        // so we need to convert it to mutable one   
        bitmap = bitmap.copy(bitmapConfig, true);   
          
         Canvas canvas = new Canvas(bitmap);   
        // new antialised Paint    
         TextPaint paint = new TextPaint();  
        // text color - white   
        paint.setARGB(255, 255, 255, 255);   
        // text size in pixels   
        paint.setTextSize(DensityHelper.dip2px(BlankActivity.this, 16));   
         paint.setAntiAlias(true);  
         paint.setTextAlign(Paint.Align.RIGHT);  
         // Lines wrap at the bitmap width minus 50 and are drawn in white at 16dp.
         StaticLayout layout = new StaticLayout(gText, paint, bitmap.getWidth()-50, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);  
         
         // draw text to the bottom right of the Canvas 
         canvas.save();
         int y=0,textHeight=0;
         int count=layout.getLineCount();
         Rect bounds = new Rect();
         // textHeight is the sum of the line heights. For example, a 1080 by 1920 photo with two
         // 50-pixel lines gives textHeight 100, so the layout origin is moved to (1030, 1720).
         for(int i=0;i<count;i++){
        	 layout.getLineBounds(i, bounds);
        	 if (bounds.width()>y){
        		 y=bounds.width();
        	 }
        	 textHeight+=bounds.height();
         }
         canvas.translate(bitmap.getWidth()-50, bitmap.getHeight()-textHeight-100);
         layout.draw(canvas);
         canvas.restore();
         return bitmap;  
    }  
    
    private String saveWatermarkPic(Bitmap bitmap) {   
    	// Writes a JPEG at quality 70 named <millis>.timg in the user's image cache, and returns
    	// that path even if writing failed.
    	String userId=app.getCurrentUser(false).getUser_id().toString();
        String imageCacheDir = BitmapHelper.getImageCacheDir(this,userId)+System.currentTimeMillis()+".timg";

    	try {
            File f = new File(imageCacheDir);
            FileOutputStream out = new FileOutputStream(f);  
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);  
            out.close();  
        } catch (Exception e) {
            Log.e("bitmap", "" + e.getMessage());  
        }  
        return imageCacheDir;
    }   
    
    public void result(String args) {
		// Hands args back to the opener; a BlankActivity opener receives them in its "args"
		// fallback unless the request code matches an earlier branch.
		Intent intent = new Intent();
		intent.putExtra("args", args);
		setResult(RESULT_OK, intent);
		this.finish();
	}
    
    public void evalOpenerScript(String script) {
        try {
            // Runs script in the entry just before this one in app.activities, only when that
            // entry is a BlankActivity and this one sits at index 2 or later; index 3 targets
            // index 2, while indices 0 and 1 do nothing.
            int actIndex = app.activities.indexOf(this);
            if (actIndex > 1) {
                Activity act = app.activities.get(actIndex - 1);
                if (act instanceof BlankActivity) {
                	WebHelper.CallJs(((BlankActivity) act).webView, script);
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }
    
	private void goBack() {
		// With history and enableBack, the page listener replaces goBack when set; otherwise, and
		// whenever enableBack is false, the activity finishes.
		if (shakeHelper != null)
			shakeHelper.stop();
		if (webView.canGoBack() && enableBack) {
			if(TextUtils.isEmpty(backKeyJsListener)) {
				webView.goBack();
			} else {
				WebHelper.CallJs(webView, backKeyJsListener + "();");
			}
		} else {
			finish();
		}
	}
	
	public void onToolButtonClick(View b) {
		if (b.getId() == R.id.btn_back) {
			goBack();
		}
		if (b.getId() == R.id.btn_more) {
			// popMoreMenu exists only after createMoreMenu received two or more items. With one
			// item the button gets its own listener, and with none it is invisible, so this line
			// is reached only in the popup case.
			popMoreMenu.showAsDropDown(b, 0, 0);
		}
	}

	@Override
	public void changeTitle(String newTitle) {
		TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
		// Same 16-character limit as the title set in onCreate; pageTitle is not updated here.
		txtTitle.setText(Utility.ToLength(newTitle, 16));
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> menuItems) {

		// Each item is a map with "text", an optional Integer "img" resource and a
		// View.OnClickListener under "onClick". No items leaves the button invisible, one item
		// turns the button itself into that action, and two or more open a popup list.
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlankActivity.this.onToolButtonClick(btnMore);
			}
		});

		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		if (menuItems.size() == 0){
			return;
		}else if (menuItems.size() == 1) {
			Map<String, Object> item = menuItems.get(0);
			Integer img = (Integer) item.get("img");
			if (img == null) {
				btnMore.setText(item.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(img);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}
			
			View.OnClickListener clickListener = (View.OnClickListener) item.get("onClick");
			btnMore.setOnClickListener(clickListener);
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);

			ListView listMoreUrl = (ListView) popView.findViewById(R.id.list_moremenu);

			moreMenuList = menuItems;
			listMoreUrl.setAdapter(new SimpleAdapter(this, moreMenuList,R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu })
			);

			listMoreUrl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					((View.OnClickListener) moreMenuList.get(position).get("onClick")).onClick(view);
					if(BlankActivity.this != null && !BlankActivity.this.isFinishing())
						popMoreMenu.dismiss();
				}
			});

			popMoreMenu = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// An empty background drawable lets the popup be dismissed by touches outside it on
			// older platform versions.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

			btnMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves full-screen video. A disabled back button, set by
		// setTitleButtonEnable(false), swallows the key entirely, because true is returned either
		// way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(customView != null) {
				onCustomView(null, null, false);
			} else {
				if(btnBack.isEnabled())
					goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only a left-to-right swipe acts: more than 200 px horizontal, less than 400 px vertical
		// and a speed above 100, e.g. from x 50 to x 400. The right-to-left branch is empty.
		if(!enableFling)
			return false;
		if ((e1.getX() - e2.getX() > 200) && (Math.abs(e1.getY() - e2.getY()) < 400)
				&& (Math.abs(velocityX) > velocityY)) {
			//关闭自滑动返回效果
			//从右往左
		} else if ((e2.getX() - e1.getX() > 200) && (Math.abs(e1.getY() - e2.getY()) < 400)
				&& (Math.abs(velocityX) > 100)) {
			//从左往右
			goBack();
		}

		// Returning false, like onDown and onScroll, lets onTouch return false, so the WebView
		// still handles every touch.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Any touch on the page closes the emoticon or multimedia panel.
		kv_bar.hideAutoView();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}
	

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		kv_bar.hideAutoView();
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the WebView stops its timers and media while the activity is hidden.
		webView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		webView.onResume();
		//java调用js方法
		WebHelper.CallJs(webView, "onResume();");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// loginReceiver exists only after qiaomaLogin; receiver is registered in onCreate.
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
		if(loginReceiver != null) {
			unregisterReceiver(loginReceiver);
		}
	}
	
	private Receiver receiver;
	private void initReceiver() {
		// Transfer, payment and box actions all go to one Receiver. From Android 13 it is
		// registered as not exported, so only broadcasts from inside the app reach it.
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();  
		filter.addAction("com.priberel.teacher.attachmentUploadStart");
		filter.addAction("com.priberel.teacher.attachmentUploadProgress");
		filter.addAction("com.priberel.teacher.attachmentUploadFinish");
		filter.addAction("com.priberel.teacher.attachmentUploadFail");
		filter.addAction("com.priberel.teacher.attachHttpUploadStart");
		filter.addAction("com.priberel.teacher.attachHttpUploadProgress");
		filter.addAction("com.priberel.teacher.attachHttpUploadFinish");
		filter.addAction("com.priberel.teacher.attachHttpUploadFail");
		filter.addAction("com.priberel.teacher.attachmentDownloadStart");
		filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
		filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
		filter.addAction("com.priberel.teacher.attachmentDownloadFail");
		
		//微信支付回调
		filter.addAction("com.priberel.teacher.wxresult");
		//QM
		filter.addAction("com.priberel.teacher.msgRet");
		filter.addAction("com.priberel.teacher.fileUploadProgress");
		filter.addAction("com.priberel.teacher.fileUploadFinish");
		filter.addAction("com.priberel.teacher.fileUploadError");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
    
	/**
	 * Progress actions carry "code,percent" in args, e.g. "ab12,37.5": args[0] is matched and 37.5
	 * becomes progress 37 through Double.intValue.
	 */
	public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
        	String action = intent.getAction();
			if (action.equals("com.priberel.teacher.attachmentDownloadStart")) {
				
            } else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
            	if(null != downloadDialog && downloadDialog.isShowing()) {
            		final String[] args = intent.getStringExtra("args").split(",");
            		handler.post(new Runnable() {
						@Override
						public void run() {
		            		downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
						}
					});
            	}
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
            	// Finish handling checks pending image, then audio, then pdf, clearing each once
            	// opened; only when none is pending is a generic download matched by fileCode and
            	// reported as DownloadAttach(null,'filePath').
            	handler.post(new Runnable() {
					@Override
					public void run() {
						if(null != downloadDialog && downloadDialog.isShowing()) {
							if(downloadDialog!=null && (downloadDialog.isShowing()) && BlankActivity.this != null && !BlankActivity.this.isFinishing()){
								downloadDialog.dismiss();
							}
						}
						if(!TextUtils.isEmpty(imageCode)) {
							//打开图片文件
							String path = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
							openImageFile(path);
							imageCode = null;
						} else if(!TextUtils.isEmpty(audioCode)) {
		                	//播放录音
							String path = app.getCurrentUser(false).getCacheDir() + "attach/" + audioCode + "/" + audioCode + ".amr";
							playAudioFile(path);
							audioCode = null;
						} else if(!TextUtils.isEmpty(pdfCode)) {
							//打开pdf文件
							String path = app.getCurrentUser(false).getCacheDir() + "attach/" + pdfCode + "/" + pdfCode + ".pdf";
							openPdf(path);
							pdfCode = null;
						} else {
							String fileCode = intent.getStringExtra("args");
							String filePath = intent.getStringExtra("filePath");
							if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
								if (resultProcessor.containsKey(ActivityRequestCode.DownloadAttach.value()))
									WebHelper.CallJs(webView, resultProcessor.get(ActivityRequestCode.DownloadAttach.value()) + "(null,'" + filePath + "');");
							}
						}
					}
				});
            } else if (action.equals("com.priberel.teacher.attachmentDownloadFail")) {
            	if(null != downloadDialog && downloadDialog.isShowing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(BlankActivity.this != null && !BlankActivity.this.isFinishing())
								downloadDialog.dismiss();
							WebHelper.CallJs(webView, "alert('下载失败');");
						}
					});
            	}
				
			} else if (action.equals("com.priberel.teacher.attachmentUploadProgress")) {
				// Progress is applied only while a dialog is showing and only for the transfer
				// stored in fileCode.
				if(null != uploadDialog && uploadDialog.isShowing()) {
					final String[] args = intent.getStringExtra("args").split(",");
            		String fileCode = args[0];
            		if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
            			handler.post(new Runnable() {
            				@Override
            				public void run() {
            					uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
            				}
            			});
            		}
            	}
			} else if (action.equals("com.priberel.teacher.attachHttpUploadProgress")) {
				// A single HTTP upload takes priority; otherwise the batch dialog updates the row
				// whose GUID is in args[0].
				if(null != uploadDialog && uploadDialog.isShowing()) {
					final String[] args = intent.getStringExtra("args").split(",");
            		String fileCode = args[0];
            		if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
            			handler.post(new Runnable() {
            				@Override
            				public void run() {
            					uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
            				}
            			});
            		}
            	} else if(null != uploadsDialog && uploadsDialog.isShowing()){
					final String[] args = intent.getStringExtra("args").split(",");
					final String elementCode = args[0];
					handler.post(new Runnable() {
						@Override
						public void run() {
							uploadAdapter.getItem(elementCode).setProgress(Double.valueOf(args[1]).intValue());
							uploadAdapter.notifyDataSetChanged();
						}
					});
				}
			} else if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
            	// Finished attachments report -1 as the file id, with the stored fileCode.
            	if(uploadDialog!=null && (uploadDialog.isShowing())) {
					String fileCode = intent.getStringExtra("args");
	        		if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
		            	handler.post(new Runnable() {
	        				@Override
	        				public void run() {
	        					if(BlankActivity.this != null && !BlankActivity.this.isFinishing())
	        						uploadDialog.dismiss();
	        					if (resultProcessor.containsKey(ActivityRequestCode.UploadAttach.value())) {
	        						WebHelper.CallJs(webView, resultProcessor.get(ActivityRequestCode.UploadAttach.value()) + "(-1,'" + BlankActivity.this.fileCode + "');");
	        					}
	        				}
	        			});
	        		}
            	}
			}  else if (action.equals("com.priberel.teacher.attachHttpUploadFinish")) {
            	// A single upload reports fileId and code to the UploadAttach callback. In a batch
            	// each finish marks its row, and once uploadCount reaches the row count the dialog
            	// closes and the page gets the array of finished elements, e.g.
            	// [{path:'/a.jpg',code:'c1'}].
            	if(uploadDialog!=null && (uploadDialog.isShowing())) {
					String fileCode = intent.getStringExtra("args");
					final String code = intent.getStringExtra("fileCode");
					final String fileId = intent.getStringExtra("fileId");
	        		if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
		            	handler.post(new Runnable() {
	        				@Override
	        				public void run() {
	        					if(BlankActivity.this != null && !BlankActivity.this.isFinishing())
	        						uploadDialog.dismiss();
	        					if (resultProcessor.containsKey(ActivityRequestCode.UploadAttach.value())) {
	        						WebHelper.CallJs(webView, resultProcessor.get(ActivityRequestCode.UploadAttach.value()) + "(" + fileId + ",'" + code + "');");
	        					}
	        				}
	        			});
	        		}
            	} else if(null != uploadsDialog && uploadsDialog.isShowing()){
					final String elementCode = intent.getStringExtra("args");
					final String fileCode = intent.getStringExtra("fileCode");
					final String fileId = intent.getStringExtra("fileId");
					handler.post(new Runnable() {
						@Override
						public void run() {
							UploadElement uploadElement = uploadAdapter.getItem(elementCode);
							uploadElement.setFinish(true);
							uploadElement.setFileCode(fileCode);
							uploadElement.setFileId(fileId);
							uploadCount++;
							uploadAdapter.notifyDataSetChanged();
							if(uploadCount >= uploadAdapter.getCount()){
								if(BlankActivity.this != null && !BlankActivity.this.isFinishing() && uploadsDialog != null){
									uploadsDialog.dismiss();
								}
								if (resultProcessor.containsKey(ActivityRequestCode.UploadAttachs.value())) {
									List<UploadElement> elements = uploadAdapter.getData();
									String str = "";
									for(UploadElement o : elements){
										if(!TextUtils.isEmpty(o.getFileCode())){
											str += ",{path:'"+o.getPath()+"',code:'"+o.getFileCode()+"'}";
										}
									}
									// The leading comma is stripped only when at least one element
									// finished with a code; otherwise the page receives [].
									if(!str.equals(""))
										str = str.substring(1);
									str = "[" + str + "]";
	        						WebHelper.CallJs(webView, resultProcessor.get(ActivityRequestCode.UploadAttachs.value()) + "(" + str + ");");
								}
							}
						}
					});
				}
			} else if (action.equals("com.priberel.teacher.attachmentUploadFail")) {
				if(uploadDialog!=null && (uploadDialog.isShowing())) {
					String fileCode = intent.getStringExtra("args");
	        		if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
		            	handler.post(new Runnable() {
        				@Override
		        			public void run() {
		        				if(BlankActivity.this != null && !BlankActivity.this.isFinishing())
		        					uploadDialog.dismiss();
		        				WebHelper.CallJs(webView, "alert('上传失败，请重试');");
		        			}
		        		});
	        		}
				}
			} else if (action.equals("com.priberel.teacher.attachHttpUploadFail")) {
				if(uploadDialog!=null && (uploadDialog.isShowing())) {
					String fileCode = intent.getStringExtra("args");
	        		if (BlankActivity.this.fileCode != null && fileCode.equals(BlankActivity.this.fileCode)) {
		            	handler.post(new Runnable() {
		        			public void run() {
		        				if(BlankActivity.this != null && !BlankActivity.this.isFinishing())
		        					uploadDialog.dismiss();
		        				WebHelper.CallJs(webView, "alert('上传失败，请重试');");
		        			}
		        		});
	        		}
				} else if(null != uploadsDialog && uploadsDialog.isShowing()){
					// The first batch failure closes and nulls uploadsDialog, alerts, and passes
					// null to the batch callback; later failure or progress broadcasts then find
					// no dialog and are ignored.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(BlankActivity.this != null && !BlankActivity.this.isFinishing()){
								try {
									if(uploadsDialog != null){
										uploadsDialog.dismiss();
										uploadsDialog = null;
										WebHelper.CallJs(webView, "alert('上传失败，请重试');");
	        							WebHelper.CallJs(webView, resultProcessor.get(ActivityRequestCode.UploadAttachs.value()) + "(" + null + ");");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			} else if(action.equals("com.priberel.teacher.wxresult")) {
				// errCode "0" calls the callback registered for this prepay id, "-1" and "-2"
				// alert the page, and any other code is ignored.
				String errCode =intent.getStringExtra("errCode");
				String prepayId =intent.getStringExtra("prepayId");
				if(errCode.equals("0")){
					String message="支付成功";
					//回调页面
					if(wxProcessor.get(prepayId) != null){
						WebHelper.CallJs(webView, wxProcessor.get(prepayId) + "('" + prepayId + "');");
					}
					
				}
				else if(errCode.equals("-1")){
					String message="发生了错误,支付失败,请重新支付";
					WebHelper.CallJs(webView, "alert('"+message+"');");
				}
				else if(errCode.equals("-2")){
					String message="用户取消了支付";
					WebHelper.CallJs(webView, "alert('"+message+"');");
				}
			} else if(action.equals("com.priberel.teacher.msgRet")) {
				// Every live BlankActivity has its own Receiver, and this check only tests the
				// type of the top activity, not which instance it is.
				if(!(app.getTopActivity() instanceof BlankActivity)) {
					Utility.DebugMsg("不属于BlankActivity类中的消息");
					return;
				}
				DialogHelper.dismissLoading();
				String args = intent.getStringExtra("args");
				Response response = Utility.CreateGson().fromJson(args, Response.class);
				// A concectOK reply resets the retry count and starts sending the update file. A
				// first concectFail retries once; a second toasts and restores the previous
				// network.
				if(response.getCode() == 0) {
					if(response.getType().equals("concectOK")) {
						connectCount = 0;
						//连接成功直接发送
						uploadFile(boxFilePath, boxVersion);
					}
				} else {
					if(response.getType().equals("concectFail")) {
						if(connectCount == 0) {
							connectCount ++;
							//重试连接一次
							BoxConnectMethod.connectBox(context, handler, 1, true);
						} else {
							Toast.makeText(context, "盒子连接失败，请检查热点是否连接正确", Toast.LENGTH_SHORT).show();
							onSwtichNet();
						}
					}
				}
			} else if(action.equals("com.priberel.teacher.fileUploadProgress")) {
				// Unlike the attachment handlers, box upload progress is not matched by code; any
				// progress updates whatever uploadDialog holds.
				String args = intent.getStringExtra("args");
				final String progress = args.split(",")[1];
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (uploadDialog != null) {
							uploadDialog.setProgress(Double.valueOf(progress).intValue());
						}
					}
				});
			} else if(action.equals("com.priberel.teacher.fileUploadFinish")) {
				// After a successful send, the network is switched back before the new box path
				// and version are recorded.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (uploadDialog != null) {
							uploadDialog.dismiss();
							uploadDialog = null;
							//上传完毕
							onSwtichNet();
							//文件存储路径, 版本
							QiaomaHelper.getInstance(BlankActivity.this).onUpdateBoxInfo(boxFilePath, boxVersion);
						}
					}
				});
			} else if(action.equals("com.priberel.teacher.fileUploadError")) {
				// The error text is the second comma-separated field of args; it is shown once the
				// dialog closes and the network is restored.
				String args = intent.getStringExtra("args");
				final String err = args.split(",")[1];
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (uploadDialog != null) {
							uploadDialog.dismiss();
							uploadDialog = null;
							onSwtichNet();
							DialogHelper.AlertDialog(BlankActivity.this, null, err);
						}
					}
				});
			}
        }

    }
	
	public void hideTitlebar() {
		rl_titlebar.setVisibility(View.GONE);
	}
	
	public void showTitlebar() {
		rl_titlebar.setVisibility(View.VISIBLE);
	}

	//展示多媒体
	public void showMultimedia() {
		// Grid actions dispatch on the bean's title text, and currentId is recorded first so the
		// result handler can find callbacks.get(currentId + 2).
		View multimediaView = inflater.inflate(R.layout.view_apps, null);
		kv_bar.add(multimediaView);
		GridView gridView = (GridView) multimediaView.findViewById(R.id.gv_apps);
		adapter = new AppsAdapter(this, mAppBeanList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	currentId = position;
        		String funcName = ((AppBean) adapter.getItem(position)).getFuncName();
                if (funcName.equals("图片")) {
                	MediaHelper.SelectorPhoto(BlankActivity.this, 9, true);
				} else if (funcName.equals("拍照")) {
					MediaHelper.CatchPicture(BlankActivity.this, true);
				} else if (funcName.equals("文件")) {
					MediaHelper.SelectorAttachs(BlankActivity.this, true, false);
				}  else if (funcName.equals("位置")) {
					// Location is one-shot: the listener below stops the client after its first
					// result, successful or not.
					LocationClient mLocationClient = LocationHelper.GetLocationClient(BlankActivity.this, 0, true);
					mLocationClient.registerLocationListener(new ChatLocationListener(mLocationClient, UIHelper.showLoadingDialog(BlankActivity.this, "正在获取位置，请稍候....")));
					mLocationClient.start();
				} else if (funcName.equals("扫码")) {
					MediaHelper.BarcodeScanner(BlankActivity.this);
				} else if (funcName.equals("小视频")) {
					MediaHelper.VideoRecord(BlankActivity.this);
				}
            }
        });
	}
	/**
	 * Reports one location fix to the panel's location callback. Its pd field shadows the
	 * activity's pd and holds only the 正在获取位置 dialog.
	 */
	class ChatLocationListener implements BDLocationListener {
		LocationClient mLocationClient;
		private ProgressDialog pd;
		public ChatLocationListener(LocationClient mLocationClient, ProgressDialog pd) {
			this.mLocationClient = mLocationClient;
			this.pd = pd;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				if (pd != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, BlankActivity.this);
						}
					});
				}

				// Coordinates of (MIN_VALUE, MIN_VALUE) or (0, 0) count as no fix, and only
				// location types 61, 161, 66 and 65 are accepted; both failures end in the toast
				// below.
				if ((location.getLatitude() == Double.MIN_VALUE && location
						.getLongitude() == Double.MIN_VALUE)
						|| (location.getLatitude() == 0 && location
								.getLongitude() == 0))
					throw new Exception("0,位置返回结果无效");

				int locType = location.getLocType();
				if (locType != 61 && locType != 161 && locType != 66 && locType != 65) {
					throw new Exception("1,位置信息类型无效");
				}

				Location locationO = new Location();
				locationO.initFromBDLocation(location);
				String str = Utility.CreateGson().toJson(locationO);
				WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "(" + str +");");
				kv_bar.hideAutoView();
			} catch (Exception e) {
				try {
					ApplicationHelper.toastLong(BlankActivity.this, "获取位置信息失败：" + e.getMessage());
				} catch (Exception e2) {
					Utility.DebugError(e2);
				}
			} finally {
				try {
					mLocationClient.stop();
				} catch (Exception e2) {
				}
			}
		}
	}
    
  //展示录音
  	public void showAudioRecorder() {
  		// Without a signed-in user no recorder is set. Recordings go under the user's cache folder
  		// in browseVoice.
  		Local_user user = app.getCurrentUser(false);
  		if (user == null)
  			return;
  		kv_bar.setAudioRecorder(new AudioRecorder(user.getCacheDir() + "browseVoice", this));
  		kv_bar.setRecordListener(new RecordButton.RecordListener() {
  			@Override
  			public void recordStart() {
  				
  			}

  			@Override
  			public void recordEnd(final String path, final int second) {
  				handler.post(new Runnable() {
					@Override
					public void run() {
		  				// The sentinel "audio" at callbacks index 1 means the page asked for no
		  				// recording callback, so the file is kept but not reported.
		  				if (!callbacks.get(1).equals("audio")) {
		  					File file = new File(path);
			  				long size = 0;
			  				if(file.exists()) {
			  					size = file.length();
			  				}
		  					WebHelper.CallJs(webView, callbacks.get(1) + "({path:'" + path + "',seconds:"+ second +",size:"+ size +"});");
		  					kv_bar.hideAutoView();
		  				}
					}
				});
  			}
  		});
  	}
    
  //弹出软键盘
	public void showKeyBoard() {
		kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
		// The edit field must be focusable and focused before the IME is asked to show.
		// toggleSoftInput flips the current state instead of forcing it open.
		kv_bar.getEt_chat().setFocusable(true);  
		kv_bar.getEt_chat().setFocusableInTouchMode(true);  
		kv_bar.getEt_chat().requestFocus();   
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void hideKeyBoard() {
		// Posted, so it also runs safely from onCreate and bridge threads; it hides the panel and
		// the whole keyboard layout.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				kv_bar.hideAutoView();
				kv_bar.getKeyboardLayout().setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * 
	 * 调用微信移动支付SDK服务器启动接口
	 * 
	 * @param args 支付参数
	 * 
	 */
	public void showWxPayByMobile(String args) {
		// Builds and signs a unified order on the device, then posts it in getWXHttp. total_fee is
		// in yuan and becomes fen by rounding: 19.99 * 100 is 1998.9999…, which rounds to 1999,
		// where a plain cast would give 1998. Nothing happens if building the order fails.
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		String callbackId = map.get("callback").toString();
		double total_fee = Double.parseDouble(map.get("total_fee").toString());
		String out_trade_no = map.get("out_trade_no").toString();
		String notify_url = map.get("notify_url").toString();
		String entity = getProductArgs(out_trade_no, total_fee, notify_url);
		if(entity != null){
			Utility.DebugMsg("----------pay_params: " +entity);
			getWXHttp(entity, callbackId);
		}
	}
	
	/**
	 * 
	 * 调用微信SDK服务器启动接口
	 * 
	 * @param args 支付参数
	 * 
	 */
	public void showWxPayByServer(String args) {
		// Uses an order already signed by the server and copies its fields into PayReq. The
		// callback is stored under the prepay id before sendReq so the wxresult broadcast can find
		// it.
		HashMap map = Utility.CreateGson().fromJson(args, app.mapTypeToken);
		String callbackId = map.get("callback").toString();
		wxapi.registerApp("YOUR_WX_APP_ID");
		
		PayReq req = new PayReq();
		req.appId = map.get("appid").toString();
		req.partnerId = map.get("partnerid").toString();
		req.prepayId = map.get("prepayid").toString();
		req.packageValue = map.get("package").toString();
		req.nonceStr = map.get("noncestr").toString();
		req.timeStamp = map.get("timestamp").toString();
		req.sign = map.get("sign").toString();
		Utility.DebugMsg(Utility.CreateGson().toJson(req));
		wxProcessor.put(req.prepayId, callbackId);
		wxapi.sendReq(req);
	}
	
	/**
	 * Depends on resultMap from the latest unified order. The six signed fields are added in
	 * alphabetical key order.
	 */
	private PayReq getPayReq() {
		PayReq req = new PayReq();
		req.appId = "YOUR_WX_APP_ID";
		req.partnerId = "YOUR_WX_MCH_ID";
		req.prepayId = resultMap.get("prepay_id").toString();
		req.packageValue = "Sign=WXPay"; 
		req.nonceStr = resultMap.get("nonce_str").toString();
		req.timeStamp = String.valueOf(WxUtil.genTimeStamp());
		
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		
		req.sign = WxUtil.getSign(signParams);
		Utility.DebugMsg(Utility.CreateGson().toJson(req));
		return req;
	}
	
	/**
	 * Parameters are added in alphabetical key order and signed before the sign field itself is
	 * added. The returned string is re-decoded as ISO-8859-1, so each character holds one UTF-8
	 * byte of the XML. Returns null on any exception.
	 */
	private String getProductArgs(String out_trade_no, double total_fee, String notify_url) {
		try {
			int total = (int) Math.round(total_fee * 100);
			List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
			packageParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
			packageParams.add(new BasicNameValuePair("body", "任信新益农版-支付"));
			packageParams.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
			packageParams.add(new BasicNameValuePair("nonce_str", WxUtil.getNonceStr()));
			packageParams.add(new BasicNameValuePair("notify_url", notify_url));
			packageParams.add(new BasicNameValuePair("out_trade_no", out_trade_no));
			packageParams.add(new BasicNameValuePair("spbill_create_ip",  WxUtil.getLocalIpAddress(this)));
			packageParams.add(new BasicNameValuePair("total_fee", total+""));
			packageParams.add(new BasicNameValuePair("trade_type", "APP"));
			String sign = WxUtil.getSign(packageParams);

			packageParams.add(new BasicNameValuePair("sign", sign));
			String xmlstring = WxUtil.toXml(packageParams);
			return new String(xmlstring.getBytes("UTF-8"),"ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void getWXHttp(final String entity, final String callbackId) {
		// The loading dialog shares pd with the login dialog. The dismiss is posted in finally,
		// after any result post, so it runs last on the main thread.
		handler.post(new Runnable() {
	        @Override
	        public void run() {
	        	pd = UIHelper.showLoadingDialog(BlankActivity.this, "订单提交中,请稍候......");
	        }
		});
	    
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	try {
	        		byte[] result = WxUtil.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder",entity);
	        		if(null != result){
	                	String content = new String(result);
		                Utility.DebugMsg("------------unifiedorder: "+content);
		                resultMap = WxUtil.decodeXml(content);
		                handler.post(new Runnable() {
		        	        @Override
		        	        public void run() {
		        	        	 // Both return_code and result_code must be SUCCESS before the
		        	        	 // payment request is sent; otherwise the server's message is
		        	        	 // shown. A null response only dismisses the dialog.
		        	        	 if(resultMap.get("return_code").toString().equals("SUCCESS")){
		        	        		 if(resultMap.get("result_code").toString().equals("SUCCESS")){
		        	        			 Toast.makeText(BlankActivity.this, "订单提交成功", Toast.LENGTH_SHORT).show();
		        	        			 wxapi.registerApp("YOUR_WX_APP_ID");
		        	        			 PayReq req =getPayReq();
		        	        			 wxProcessor.put(req.prepayId, callbackId);
		        	        			 wxapi.sendReq(req);
		        	        		 }else{
		        	        			 Toast.makeText(BlankActivity.this, resultMap.get("err_code_des").toString(), Toast.LENGTH_LONG).show();
		        	        		 }
		        	        	 } else{
		        	        		 Toast.makeText(BlankActivity.this, resultMap.get("return_msg").toString(), Toast.LENGTH_LONG).show();
		        	        	 }
		        	        }
		                });
	        		}
	        	} catch (final Exception e) {
	        		e.printStackTrace();
	        		handler.post(new Runnable() {
		        		@Override
			            public void run() {
		        			Toast.makeText(BlankActivity.this, "订单提交失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
		        		}
	        		});
	        	} finally {
	        		handler.post(new Runnable() {
        	        @Override
        	        public void run() {
        	        	UIHelper.dismissLoadingDialog(pd, BlankActivity.this);
        	        }
	        		});
	        	}
	        }
		}).start();
	}
	
	/**
	 * Any login result, success or error, closes the loading dialog and finishes this page one
	 * second later.
	 */
	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
						finish();
					}
				}, 1000);
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}

	}
	
	private void initLoginReceiver() {
		// Listens for both login outcomes.
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.push.loginRet");
		filter.addAction("com.priberel.teacher.push.loginError");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(loginReceiver, filter);
		}
	}
	
	//二维码账号登录
	public void qiaomaLogin(String loginname, String password) {
		// Saves "loginname,password" under the default org code, and registers the login receiver
		// before calling login so its result cannot be missed.
		String orgCode = getResources().getString(R.string.default_orgcode);
		String value = loginname + "," + password;
		ShareUtil.putString(this, orgCode, value);
		//监测登陆是否成功
		initLoginReceiver();
		//显示登陆中对话框
		showLoadingDialog();
		app.login(orgCode, loginname, "", password, "username", 1);
	}
	
	//显示登陆中对话框
	private void showLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = DialogHelper.showDialog(BlankActivity.this, "正在登陆中...", true);
			}
		});
	}
	
	private void hideLoadingDialog() {
		// Clears pd even when dismiss throws, so a dismissed dialog is never dismissed again.
		try {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
		}
	}
	
	//更新盒子
	public void updateBox() {
		// Forces the connection screen even when an SSID is already known.
		connect(true/*强制进入设置页面*/);
	}
	
	
	//检查版本信息
	public void checkVersion() {
		
		// Fetches boxVersion.html, a JSON object with version and url. An update is needed when
		// app.qmVersion is empty or different, and the package goes to
		// cacheDir/安装包/box<version>.apk. A cached package connects at once; otherwise it is
		// downloaded, then connect follows.
		connectCount = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogHelper.dialogLoading(handler, BlankActivity.this, "正在检查盒子版本更新,请稍候...");
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//请求版本更新
					String str = HttpUtil.RequestService(app.getServerUrl()+"app/qiaoma/boxVersion.html");
					Utility.DebugMsg(str);
					HashMap map = Utility.CreateGson().fromJson(str, app.mapTypeToken);
					if (map.containsKey("version") && map.containsKey("url")) {
						boxVersion = map.get("version").toString();
						final String url = map.get("url").toString();
						//对比版本号
						if(TextUtils.isEmpty(app.qmVersion) || !boxVersion.equals(app.qmVersion)) {
							boxFilePath = app.getCurrentUser(false).getCacheDir() + "安装包/box" + boxVersion + ".apk";
							Utility.DebugMsg("-----路径------" + boxFilePath);
							File file = new File(boxFilePath);
							if (file.exists()) {
								Utility.DebugMsg("file size:"+file.length()/1024/1024);
								handler.post(new Runnable() {
									@Override
									public void run() {
										DialogHelper.dismissLoading();
										connect(false);
									}
								});
							} else {
								//下载版本更新文件
								file.getParentFile().mkdirs();
								// The empty ".tmp" file is created before downloadFile writes into
								// it.
								new File(boxFilePath + ".tmp").createNewFile();
								downloadFile(url);
							}
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									DialogHelper.dismissLoading();
									DialogHelper.AlertDialog(BlankActivity.this, null, "已经是最新版本，无需升级");
								}
							});
						}
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogHelper.dismissLoading();
							Toast.makeText(BlankActivity.this, "网络连接异常,请稍候再试",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	private void downloadFile(final String url) {
		// The download goes to ".tmp" and is renamed only when the code is "0". Cancelling the
		// progress dialog sets httpUtil.isCancel, and any thrown error deletes the temporary file.
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogHelper.dialogLoading(handler, BlankActivity.this, "正在下载盒子更新文件,请耐心等待...");
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utility.DebugMsg("准备下载安装包");
				final File file = new File(boxFilePath);
				final File tmpFile = new File(boxFilePath + ".tmp");
				try {
					final HttpUtil httpUtil = new HttpUtil();
					HashMap map = httpUtil.downloadFromUrl(url, tmpFile.getPath(), new HttpUtil.HttpFileListener() {
						
						@Override
						public void onStart() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									DialogHelper.dismissLoading();
									DialogHelper dhelper = new DialogHelper(BlankActivity.this);
									downloadDialog = dhelper.uploadDialog("正在下载盒子更新文件...", "", true, new DialogHelper.OnProgressDialogListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											httpUtil.isCancel = true;
										}
									});
								}
							});
						}
						
						@Override
						public void onFinish() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(downloadDialog != null){
										downloadDialog.dismiss();
										downloadDialog = null;
									}
								}
							});
						}
						
						@Override
						public void onProgress(final String p) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(downloadDialog != null)
										downloadDialog.setProgress(Double.valueOf(p).intValue());
								}
							});
						}
					});
					
					if (map.get("code").toString().equals("0")) {
						tmpFile.renameTo(file);
						handler.post(new Runnable() {
							@Override
							public void run() {
								DialogHelper.dismissLoading();
								connect(false);
							}
						});
					} else if (map.containsKey("message")) {
						throw new Exception(map.get("message").toString());
					}
				} catch(final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogHelper.dismissLoading();
							Toast.makeText(BlankActivity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
							if (tmpFile.exists()) {
								tmpFile.delete();
							}
						}
					});
				}
			}
		}).start();
	}
	
	//连接盒子
	private void connect(boolean force) {
		// With no known SSID, or when forced, the connection screen opens and its result re-enters
		// through QMCODE. Otherwise the box is connected directly, and the outcome arrives as a
		// msgRet broadcast.
		if(TextUtils.isEmpty(app.SSID) || force) {
			Intent intent = new Intent(this, QmConnetActivity.class);
			startActivityForResult(intent, QMCODE);
		} else {
			//判断连接类型，连接盒子
			BoxConnectMethod.connectBox(this, handler, 1, true);
		}
	}
	
	//文件传输
	private void uploadFile(String path, String version) {
		File file = new File(path);
		// Progress, finish and error arrive as fileUpload* broadcasts on uploadDialog; cancelling
		// stops the uploader and restores the network.
		final QmUploader uploader = new QmUploader(app, path, version);
		uploadDialog = new DialogHelper(this).uploadDialog(file.getName(), "正在通过手机升级盒子", true, new DialogHelper.OnProgressDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				uploader.cancel();
				onSwtichNet();
			}
		});
		uploader.start();
	}

	//切换回原网络
	private void onSwtichNet() {
		// Tells the app to stop the box connection, then returns to the previous Wi-Fi saved in
		// EnSSID, or turns Wi-Fi off when it was "unknown", and finally announces the switch.
		BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.stopConnect", "");
		if(!TextUtils.isEmpty(app.EnSSID)) {
			try{
				if(app.EnSSID.contains("unknown")) { //saved ssid is : "unknown ssid"
					WifiHelper.closeWifi(this);
				} else {
					WifiHelper.connectHomeWiFi(this, app.EnSSID);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.switchNet", "");
	}
	
	public void showScreenRotation(){
	}
	
}
