/*
 * Shows a server-side file store as a list of folders and files, filtered by a private/public
 * toggle and a folder path, and lets the user browse, search, sort, create folders, rename,
 * delete, move, upload, open and send files to a chat. The current folder is the last id in
 * folderHis, and an empty stack means the root, id 0. loadData fetches that folder's listing on a
 * worker thread and swaps it into elements on the main thread. Transfers start through IMHelper
 * and are tracked in three maps keyed by file code. A broadcast receiver updates their progress
 * and, on finish, registers the upload, opens the file or passes it to the send flow.
 */
package com.priberel.teacher.ui.netdisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.SelectChatActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetdiscActivity extends BaseActivity {

	private SuperSwipeRefreshLayout swipe_refresh;
	private ListView lv_fileList;
	private EditText et_serach;
	private Button btn_find;
	private ImageView headerImageView;
	private ProgressBar headerProgressBar;
	private TextView headerTextView;
	/**
	 * Built only when createMoreMenu gets more than one entry; onToolButtonClick shows it under
	 * the more button.
	 */
	PopupWindow popMoreMenu;
	List<Map<String,Object>> moreMenuList;
	private ToggleButton tb_private;
	private ToggleButton tb_public;
	
	/**
	 * Visibility scope of the listing: 0 for private, 1 for public. It starts at 0 and is set by
	 * the two toggle handlers. It is sent as lookAuth by the list, addFolder and add requests.
	 */
	private int look;
	/**
	 * Sort key sent with every list request. It stays null until the sort menu entry is first
	 * clicked.
	 */
	private String order;
	/**
	 * Stack of folder ids the user has entered. The last entry is the current folder, and goBack
	 * pops it.
	 */
	private ArrayList<Integer> folderHis;
	
	private NetdiscAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so it is edited in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<NetdiscElement> elements;
	
	/**
	 * Created in onCreate on the main thread, so runnables posted from worker threads run on the
	 * UI thread.
	 */
	private Handler handler;
	/**
	 * Footer bar that is visible while a move is pending in moveElement.
	 */
	private LinearLayout ll_footer;
	/**
	 * Element picked with the long-press move entry. It waits until the user opens the target
	 * folder and confirms.
	 */
	private NetdiscElement moveElement;
	/**
	 * Uploads in progress, keyed by the generated file code. Entries are removed when the receiver
	 * sees the finish broadcast.
	 */
	private HashMap<String,NetdiscElement> uploadings;
	/**
	 * Downloads that should open the file when done, keyed by file code.
	 */
	private HashMap<String,NetdiscElement> openDownloadings;
	/**
	 * Downloads that should continue into the send-to-chat flow when done, keyed by file code.
	 */
	private HashMap<String,NetdiscElement> sendDownloadings;
	/**
	 * Local path of the file chosen for sending. It is held from launching the chat picker until
	 * onActivityResult handles request 1000.
	 */
	private String sendFilePath;
	
	/**
	 * Sort menu entry whose "text" label flips on each click to show the sort the next click will
	 * apply.
	 */
	Map<String,Object> sortMenu;
	
	private Receiver receiver = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_netdisc);

		Button btn_back = ((Button) findViewById(R.id.btn_back));
		btn_back.setText("返回");
		TextView textTitle = (TextView)findViewById(R.id.txt_title);
		textTitle.setText("网盘");
        
		handler=new Handler();
		folderHis=new ArrayList<>();
		elements=new ArrayList<>();
		swipe_refresh=(SuperSwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		tb_private=(ToggleButton)findViewById(R.id.tb_private);
		et_serach=(EditText)findViewById(R.id.et_search);
		btn_find=(Button)findViewById(R.id.btn_find);
		tb_public=(ToggleButton)findViewById(R.id.tb_public);
		lv_fileList=(ListView)findViewById(R.id.lv_netdisc);
		ll_footer=(LinearLayout)findViewById(R.id.ll_footer);
		
		// The adapter wraps elements itself, so the loaders only need to mutate that list and
		// notify.
		adapter=new NetdiscAdapter(this, elements);
		lv_fileList.setAdapter(adapter);

		btn_find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(et_serach.getText().toString());
			}
		});
		
		lv_fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NetdiscElement ne=elements.get(position);
				// A folder click pushes its id, making it the current folder, and reloads. A file
				// click opens it or downloads it first.
				if(ne.getType()=="folder"){
					folderHis.add(ne.getId());
					loadData(null);
				}else if(ne.getType()=="file"){
					openOrDownloadFile(ne);
				}
			}
			
		});
		
		lv_fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final NetdiscElement ne=elements.get(position);
				String[] menuItems=null;
				// Only the element's creator gets rename, delete and move. Others see a single
				// item, so which can only be 0, the send case.
				if(ne.getCreator_id().intValue()!=app.getCurrentUser(false).getUser_id().intValue()){
					menuItems=new String[]{"发送给联系人"};
				}else{
					menuItems=new String[]{"发送给联系人","重命名","删除","移动"};
				}
				new AlertDialog.Builder(NetdiscActivity.this).setTitle("列表框")
				.setItems(menuItems, new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0://发送
							sendOrDownloadFile(ne);
							break;
						case 1://重命名
							// Rename dialog pre-filled with the current name. The change is sent
							// only when the positive button is pressed.
							final EditText et = new EditText(NetdiscActivity.this);
					        et.setBackgroundResource(R.drawable.edit_white_border);
					        et.setText(ne.getFile_name());
					        
					        LinearLayout linearLayout = new LinearLayout(NetdiscActivity.this);
					        linearLayout.setPadding(20, 30, 20, 30);
					        linearLayout.addView(et,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
					        
							new AlertDialog.Builder(NetdiscActivity.this)
					         .setTitle("重命名")
					         .setIcon(android.R.drawable.ic_dialog_info)
					         .setView(linearLayout)
					         .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					             public void onClick(DialogInterface dialog, int which) {
					            	 rename(ne.getType(), ne.getId(), et.getText().toString());
					             }
					         })
					         .setNegativeButton("取消", null)
					         .show();
					        break;
						case 2://删除
							 new AlertDialog.Builder(NetdiscActivity.this).setMessage("确定要删除《"+ne.getFile_name()+"》吗？").setTitle("删除").setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									delete(ne.getType(),ne.getId());
								}
							}).setNegativeButton("取消", null)
							.show();
							 break;
						case 3://移动
							// Moving is two-step: this remembers the element and shows the footer.
							// onMoveClick later moves it into whatever folder is current at that
							// moment.
							moveElement=ne;
							ll_footer.setVisibility(View.VISIBLE);
							break;
						}
						
					}
				}).show();
				return true;
			}
			
		});

		swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				headerTextView.setText("正在刷新");
				headerProgressBar.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);
				loadData(null);
				swipe_refresh.setRefreshing(false);
				headerProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPullDistance(int distance) {

			}

			@Override
			public void onPullEnable(boolean enable) {
				headerTextView.setText(enable ? "松开刷新":"下拉刷新");
				headerImageView.setVisibility(View.VISIBLE);
				headerImageView.setRotation(enable ? 180 : 0);
			}
		});
		
		// createHeaderView fills headerTextView, headerProgressBar and headerImageView. The pull
		// callbacks above depend on them.
		swipe_refresh.setHeaderView(createHeaderView());
		// Matches the initial look value of 0, which means private.
		tb_private.setChecked(true);
		
		initMoreMenu();
		initReceiver();
		// Receiver callbacks run on the main thread after onCreate returns, so the three maps
		// created below exist before onReceive can read them.
		loadData(null);
		
		uploadings=new HashMap<>();
		openDownloadings=new HashMap<>();
		sendDownloadings=new HashMap<>();
	}
	
	/**
	 * Resolves both paths canonically, so a file name containing ".." or a symlink that leads
	 * outside the user's attach directory is rejected. The trailing separator on base stops a
	 * sibling such as "attachX" from matching the prefix. For example, a name of "../../x"
	 * resolves above base and returns false. An IOException also returns false.
	 */
	private boolean isInAttachDir(String path){
		try{
			String base=new File(app.getCurrentUser(false).getCacheDir()+"attach/").getCanonicalPath()+File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		}catch(IOException e){
			Utility.DebugError(e);
			return false;
		}
	}
	
	private void sendOrDownloadFile(NetdiscElement ne){
		String dir=app.getCurrentUser(false).getCacheDir()+"attach/"+ne.getFile_code()+"/";
		if(!isInAttachDir(dir+ne.getFile_name())){
			ApplicationHelper.toastShort(this, "文件名无效");
			return;
		}
		File sendFile=new File(dir+ne.getFile_name());
		if(sendFile.exists()){
			sendFilePath=dir+ne.getFile_name();
			//上一级活动返回时回调发送
			CommonUtils.launchActivityForResult(
					NetdiscActivity.this, SelectChatActivity.class,
					1000);
		}else{
			ne.setTransferring(1);
			sendDownloadings.put(ne.getFile_code(), ne);
			adapter.notifyDataSetChanged();
			IMHelper.downloadAttach(app, 0, ne.getFile_code(), 
					dir+ne.getFile_name(), "netdisc.file",ne.getId());
		}
	}
	
	/**
	 * Builds an outgoing file message for the chosen chat. Only one of groupId and otherId may be
	 * set, as both come from optional extras. An empty path or type makes this do nothing.
	 */
	public void sendFileMsg(String fullFileName, String msgType, Integer groupId,
			String groupType, Integer otherId, String groupName) {
	
		if (!TextUtils.isEmpty(fullFileName)
				&& !TextUtils.isEmpty(msgType)) {
	
			final Msg msg = new Msg();
			msg.setGroup_id( groupId);
			msg.setGroup_type(groupType);
			msg.setGroup_name(groupName);
			msg.setCreate_time(new Date());
			msg.setDirectiond("out");
			msg.setId(Utility.GetGUID());
			msg.setMsg_time(ServerHelper.GetServerTime(app));
			msg.setOrg_id(app.getCurrentUser(false).getOrg_id());
			msg.setReceiver_id(otherId);
			msg.setSender_id(app.getCurrentUser(false).getUser_id());
			msg.setSender_name(app.getCurrentUser(false).getName());
			msg.setSender_sex(app.getCurrentUser(false).getSex());
			msg.setSender_head_id(app.getCurrentUser(false).getHead_id());
			msg.setTransfer_status(MessageHelper.Transfer_status_working);
			msg.setUser_id(app.getCurrentUser(false).getUser_id());
			msg.setView_status(1);
			msg.setPlay_status(2);
			// The message content is just the file name. The full path travels in file_path, and
			// the size is read from disk here.
			msg.setContent(FileHelper.getFileName(fullFileName));
			msg.setType("im_file");
			msg.setContent_type(msgType);
			msg.setFile_path(fullFileName);
			msg.setFile_size(FileHelper.getFileSize(fullFileName));
			msg.setFile_transferred_size(0L);
			msg.setThumbnail(0);
			
			// The row is inserted on the calling thread before the send thread starts. The network
			// send then runs off the UI thread.
			DBHelper.getSession(this,true).getMsgDao()
					.insert(msg);
			
			// 发送消息
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					MessageHelper.sendFile(app, msg);
				}
			}).start();
		}
	}
	
	/**
	 * Same cache lookup as sendOrDownloadFile. The download is tracked in openDownloadings
	 * instead, so the receiver opens the file when it finishes.
	 */
	private void openOrDownloadFile(NetdiscElement ne){
		String dir=app.getCurrentUser(false).getCacheDir()+"attach/"+ne.getFile_code()+"/";
		if(!isInAttachDir(dir+ne.getFile_name())){
			ApplicationHelper.toastShort(this, "文件名无效");
			return;
		}
		File file=new File(dir+ne.getFile_name());
		if(file.exists()){
			openFile(dir+ne.getFile_name());
		}else{
			ne.setTransferring(1);
			openDownloadings.put(ne.getFile_code(), ne);
			adapter.notifyDataSetChanged();
			IMHelper.downloadAttach(app, 0, ne.getFile_code(), 
					dir+ne.getFile_name(), "netdisc.file",ne.getId());
		}
	}
	
	/**
	 * A null intent from MediaHelper does nothing. If startActivity throws, for example because no
	 * app handles the type, the user gets a toast.
	 */
	private void openFile(String fileName){
		Intent fileIntent=MediaHelper.openFile(fileName);
		if(fileIntent!=null){
			try
			{
				startActivity(fileIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
			}
		}
	}
	
	/**
	 * A folder cannot move into itself or any folder below it. If its id is anywhere in folderHis,
	 * the current folder is inside it. Example: with folderHis [3, 7], moving folder 3 or folder 7
	 * is rejected, while moving folder 9 is sent. Files skip this check.
	 */
	public void onMoveClick(View view){
		if(moveElement.getType().equals("folder")){
			for(Integer itemId:folderHis){
				if(itemId.intValue()==moveElement.getId().intValue()){
					ApplicationHelper.toastShort(this, "不能移动到子目录中");
					return;
				}
			}
		}
		
		// Folders use the moveFolder service with parentId, and files use moveFile with folderId.
		final String service=moveElement.getType().equals("folder")?"moveFolder":"moveFile";
		final String folderKey=moveElement.getType().equals("folder")?"parentId":"folderId";
		new Thread(new Runnable() {
	
			String error=null;
			
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
				args.put("id", moveElement.getId());
				// The target is read on the worker thread when it runs, so it is the folder that
				// is current when the footer was pressed.
				args.put(folderKey, getFolderId());
				try
				{
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "netdisc/"+service,
							args, Utility.GetApplication(NetdiscActivity.this));
					if(result.containsKey("code") && result.get("code").toString().equals("0"))
					{
						// loadData called here, off the main thread, reposts itself to the
						// handler.
						loadData(null);
					}
					else 
					{
						if(result.containsKey("message")){
							error=result.get("message").toString();
						}else{
							error = "移动失败";
						}
					}
					
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
					error = "移动失败："+e.getMessage();
				}
				finally {
					// The footer is hidden on success and failure alike. An error message, if any,
					// is toasted.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							ll_footer.setVisibility(View.GONE);
							if(error!=null){
								ApplicationHelper.toastShort(NetdiscActivity.this, error);
							}
						}
					});
				}
			}
		}).start();
	}
	
	public void onMoveCancelClick(View view){
		ll_footer.setVisibility(View.GONE);
		moveElement=null;
	}
	
	/**
	 * Folder renames send "name" to renameFolder, and file renames send "fileName" to renameFile.
	 * Success reloads the listing, and only failures are toasted.
	 */
	private void rename(String type,final int id, final String newName){
		final String service=type.equals("folder")?"renameFolder":"renameFile";
		final String nameKey=type.equals("folder")?"name":"fileName";
		new Thread(new Runnable() {
	
			String error=null;
			
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
				args.put("id", id);
				args.put(nameKey, newName);
				try
				{
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "netdisc/"+service,
							args, Utility.GetApplication(NetdiscActivity.this));
					if(result.containsKey("code") && result.get("code").toString().equals("0"))
					{
						loadData(null);
					}
					else 
					{
						if(result.containsKey("message")){
							error=result.get("message").toString();
						}else{
							error = "重命名失败";
						}
					}
					
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
					error = "重命名失败："+e.getMessage();
				}
				finally {
					if(error!=null){
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								ApplicationHelper.toastShort(NetdiscActivity.this, error);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Deletes by id with the type-specific service. It reloads on success and toasts the server
	 * message or a default on failure.
	 */
	private void delete(String type,final int id){
		final String service=type.equals("folder")?"deleteFolder":"deleteFile";
		new Thread(new Runnable() {
	
			String error=null;
			
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
				args.put("id", id);
				try
				{
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "netdisc/"+service,
							args, Utility.GetApplication(NetdiscActivity.this));
					if(result.containsKey("code") && result.get("code").toString().equals("0"))
					{
						loadData(null);
					}
					else 
					{
						if(result.containsKey("message")){
							error=result.get("message").toString();
						}else{
							error = "删除失败";
						}
					}
					
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
					error = "删除失败："+e.getMessage();
				}
				finally {
					if(error!=null){
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								ApplicationHelper.toastShort(NetdiscActivity.this, error);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * An empty name is rejected before any request. Otherwise the folder is created under the
	 * current folder with the current look scope.
	 */
	private void newFolder(final String folderName){
		if(TextUtils.isEmpty(folderName)){
			Toast.makeText(this, "文件夹名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
		
			String error=null;
						
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
				args.put("name", folderName);
				args.put("parentId", getFolderId());
				args.put("lookAuth", look);
				try
				{
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "netdisc/addFolder",
							args, Utility.GetApplication(NetdiscActivity.this));
					// A response with no code makes get return null, so toString throws. The catch
					// below turns that into the failure toast.
					if(!result.get("code").toString().equals("0"))
					{
						if(result.containsKey("message") && result.get("message")!=null){
							error = result.get("message").toString();
						}else{
							error = "保存失败";
						}
					}
					else 
					{
						loadData(null);
					}
					
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
					error = "保存失败："+e.getMessage();
				}
				finally
				{
					// Checked with isEmpty, not just for null, so an empty message string does not
					// produce a toast.
					if(!TextUtils.isEmpty(error))
					{
						handler.post(new Runnable() {
						
							public void run() {
								ApplicationHelper.toastShort(NetdiscActivity.this, error);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Returns the top of the folder stack, or 0 at the root. Example: [] gives 0, and [4, 12]
	 * gives 12.
	 */
	private Integer getFolderId(){//当前目录id
		return folderHis.size()>0?folderHis.get(folderHis.size()-1):0;
	}
	
	/**
	 * Gives the upload a new GUID as file code and copies the file into attach/<code>/. It adds a
	 * placeholder row at the top of the list and starts the upload. The placeholder has no server
	 * id; the real row only appears after addFile reloads. If the copy fails, only a toast is
	 * shown.
	 */
	public void uploadFile(String path){
		String file_code=Utility.GetGUID();
		String dir=app.getCurrentUser(false).getCacheDir()+"attach/"+file_code+"/";
		String fileName=FileHelper.getFileName(path);
		boolean copyRes=FileHelper.copyGeneralFile(path, dir, null);
		if(copyRes){
			File file=new File(dir+fileName);
			NetdiscElement ne=new NetdiscElement();
			ne.setCreatetime(new Date());
			ne.setCreator_name(Utility.GetApplication(this).getCurrentUser(false).getName());
			ne.setFile_code(file_code);
			ne.setFile_name(file.getName());
			ne.setFile_size(file.length());
			ne.setLook_auth(look);
			ne.setProgress(0.00f);
			ne.setTransferring(1);
			ne.setCreator_id(app.getCurrentUser(false).getUser_id());
			ne.setType("file");
			elements.add(0, ne);
			uploadings.put(file_code, ne);
			adapter.notifyDataSetChanged();
			IMHelper.uploadAttach(Utility.GetApplication(NetdiscActivity.this), "netdisc.file", 
					dir+fileName, file_code, 0,true);
		}else{
			ApplicationHelper.toastShort(this, "复制文件出错");
		}
	}
	
	/**
	 * Called when an upload finishes. It records the file on the server under the folder and scope
	 * current at that moment, which may differ from when the upload started.
	 */
	public void addFile(final String fileName,final String fileCode){
		new Thread(new Runnable() {
			
			String error=null;
			
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
				args.put("fileName", fileName);
				args.put("fileCode", fileCode);
				args.put("folderId", getFolderId());
				args.put("lookAuth", look);
				try
				{
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "netdisc/add",
							args, Utility.GetApplication(NetdiscActivity.this));
					if(!result.containsKey("code") || !result.get("code").toString().equals("0"))
					{
						if(result.containsKey("message")){
							error=result.get("message").toString();
						}else{
							error = "保存失败";
						}
					}
					
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
					error = "保存失败："+e.getMessage();
				}
				finally {
					// The reload waits until no uploads are tracked. A reload clears elements, and
					// that would drop the placeholders of uploads still running.
					if(uploadings.size()==0){
						loadData(null);
					}
					if(error!=null){
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								ApplicationHelper.toastShort(NetdiscActivity.this, error);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Lets other code ask whether a file code still has an upload in flight.
	 */
	public boolean isUploading(String fileCode){
		return uploadings.containsKey(fileCode);
	}
	
	/**
	 * Can be called from any thread: off the main thread it reposts itself and returns. An empty
	 * keyword means a plain folder listing and clears the search box. A non-empty keyword is sent
	 * as a search filter.
	 */
	public void loadData(final String keyword){
		if(handler==null){
			handler=new Handler();
		}
		if(Looper.myLooper()!=Looper.getMainLooper()){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					loadData(keyword);
				}
			});
			return;
		}
		if(TextUtils.isEmpty(keyword)){
			if(!et_serach.getText().toString().equals("")){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						et_serach.setText("");
					}
				});
			}
		}
		// The loading dialog is shown on the main thread. It is dismissed in the finally post
		// below, whatever the outcome.
		final ProgressDialog pd =UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			
			String error=null;
			
			@Override
			public void run() {
				try
				{
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("lookAuth", look);
					args.put("folderId", getFolderId());
					if (!TextUtils.isEmpty(keyword)) {
						args.put("keyword", keyword);
					}
					// Sent even while order is still null.
					args.put("order", order);
					
					HashMap<String, Object> result = ServerHelper.RequestService(
							"minva", "netdisc/getList", args, app);
					// A response without a code throws here, and the catch reports a load failure.
					if (result.get("code").toString().equals("0"))
					{
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						final List<NetdiscElement> newElements=new ArrayList<>();
						
						// Folders are added before files, so folders always list first, whatever
						// the server's order within each array.
						for(Object item:(Object[]) result.get("folders")){
							HashMap<String,Object> r=(HashMap<String,Object>) item;
							NetdiscElement ne=new NetdiscElement();
							ne.setType("folder");
							ne.setLook_auth(Integer.valueOf(r.get("look_auth").toString()));
							// Timestamps must match yyyy-MM-dd HH:mm:ss. One unparsable row aborts
							// the whole load, and the old list stays on screen.
							ne.setCreatetime(format.parse(r.get("createtime").toString()));
							ne.setCreator_name(r.get("creator_name").toString());
							ne.setCreator_id(Integer.valueOf(r.get("creator_id").toString()));
							ne.setName(r.get("name").toString());
							ne.setId(Integer.parseInt(r.get("id").toString()));
							newElements.add(ne);
						}
						
						for(Object item:(Object[]) result.get("files")){
							HashMap<String,Object> r=(HashMap<String,Object>) item;
							NetdiscElement ne=new NetdiscElement();
							ne.setType("file");
							ne.setLook_auth(Integer.valueOf(r.get("look_auth").toString()));
							ne.setCreatetime(format.parse(r.get("createtime").toString()));
							ne.setCreator_name(r.get("creator_name").toString());
							ne.setCreator_id(Integer.valueOf(r.get("creator_id").toString()));
							ne.setFile_code(r.get("file_code").toString());
							ne.setFile_name(r.get("file_name").toString());
							// The file size is optional, and rows without it keep the element's
							// default size.
							if(r.get("file_size")!=null){
								ne.setFile_size(Long.parseLong(r.get("file_size").toString()));
							}
							ne.setId(Integer.parseInt(r.get("id").toString()));
							newElements.add(ne);
						}
						
						// The shared list is replaced only inside this main-thread post, because
						// the adapter reads it on that thread.
						handler.post(new Runnable() {
							
							public void run() {
								elements.clear();
								elements.addAll(newElements);
								adapter.notifyDataSetChanged();
							}
						});
					}
					else 
					{
						if(result.containsKey("message")){
							error=result.get("message").toString();
						}else{
							error = "加载数据失败";
						}
					}
					
				}
				catch (Exception e)
				{
					Utility.DebugError(e);
					error = "加载数据失败："+e.getMessage();
				}
				finally{
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NetdiscActivity.this);

							if (error!= null)
							{
								ApplicationHelper.toastShort(NetdiscActivity.this, error);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Handles three request codes: picked files and picked photos are each uploaded, and request
	 * 1000 sends the stored file to the chosen chat. Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==MediaHelper.ActivityRequestCode.FilesSelector.value()){
				if(data!=null)
				{
					// Each selected path is uploaded on its own, each with its own file code and
					// placeholder row.
					List<String> list = (List<String>) data.getSerializableExtra("data");
					for(String path:list){
						uploadFile(path);
					}
				}
			}else if(requestCode==MediaHelper.ActivityRequestCode.PhotoSelector.value()){
				if (data == null || data.getExtras() == null){
					return;
				}
				// Photos are uploaded from their original path. A missing or empty list returns
				// early.
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
		        
		        if (null == photos || photos.isEmpty()) {
		            return;
		        }
		        for(PhotoModel path:photos){
		        	uploadFile(path.getOriginalPath());
		        }
		        
			}else if(requestCode==1000){//选择发送的对象
				// The chat picker returns ids as strings. A missing or empty id stays null, and a
				// non-numeric one makes Integer.valueOf throw.
				String groupType = data.getStringExtra("groupType");
				String idStr = data.getStringExtra("groupId");
				String groupName = data.getStringExtra("groupName");
				String otherIdStr = data.getStringExtra("otherId");
				
				
				// 发送消息
				Integer groupId = null;
				if (!TextUtils.isEmpty(idStr)) {
					groupId = Integer.valueOf(idStr);
				}
				Integer otherId = null;
				if (!TextUtils.isEmpty(otherIdStr)) {
					otherId = Integer.valueOf(otherIdStr);
				}
				
				sendFileMsg(sendFilePath, "file", groupId, groupType,
						otherId, groupName);
				
				// Cleared after the send so a later result cannot resend the same file.
				sendFilePath=null;
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ApplicationHelper.toastShort(NetdiscActivity.this, "已发送");
					}
				});
						
			}
		}
	}
	
	/**
	 * isNotOtherChecked is true only when switching from public. In that case a pending move is
	 * cancelled, the listing returns to the root and reloads. Tapping the already-selected toggle
	 * re-checks it and loads nothing.
	 */
	public void onPrivateButtonClick(View view){
		boolean isNotOtherChecked=tb_public.isChecked();
		tb_private.setChecked(true);
		tb_public.setChecked(false);
		look=0;
		if(isNotOtherChecked){	
			ll_footer.setVisibility(View.GONE);
			moveElement=null;
			folderHis.clear();
			loadData(null);
		}
	}
	
	/**
	 * Mirror of onPrivateButtonClick: it sets look to 1 and resets to the root only when switching
	 * from private.
	 */
	public void onPublicButtonClick(View view){
		boolean isNotOtherChecked=tb_private.isChecked();
		tb_private.setChecked(false);
		tb_public.setChecked(true);
		look=1;
		if(isNotOtherChecked){	
			ll_footer.setVisibility(View.GONE);
			moveElement=null;
			folderHis.clear();
			loadData(null);
		}
	}
	
	/**
	 * Each entry is a map holding a "text" label and an "onClick" listener. createMoreMenu reads
	 * those keys. With four entries here, the popup list is used.
	 */
	private void initMoreMenu(){
		List<Map<String,Object>> menuList=new ArrayList<>();
		sortMenu = new HashMap<String,Object>();
	 	 sortMenu.put("text", "时间排序");
	 	 sortMenu.put("onClick", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starting from the initial label, a click takes the else branch: it sets order to
				// "createtime desc" and switches the label. The next click sets "name" and
				// switches it back.
				if(sortMenu.get("text").equals("名称排序")){
					order="name";
					sortMenu.put("text", "时间排序");
					loadData(null);
				}else{
					order="createtime desc";
					sortMenu.put("text", "名称排序");
					loadData(null);
				}
			}
		});
		 menuList.add(sortMenu);
	 	 
	 	 Map<String,Object> itemMenu = new HashMap<String,Object>();
	 	 itemMenu.put("text", "上传文件");
	 	 itemMenu.put("onClick", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaHelper.SelectorAttachs(NetdiscActivity.this,false,false);
			}
		});
		 menuList.add(itemMenu);
		 
		 Map<String,Object> itemMenu1 = new HashMap<String,Object>();
	 	 itemMenu1.put("text", "上传图片");
	 	 itemMenu1.put("onClick", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaHelper.SelectorPhoto(NetdiscActivity.this, 1, false);
			}
		});
		 menuList.add(itemMenu1);
		 
		 Map<String,Object> createFolderMenu = new HashMap<String,Object>();
		 createFolderMenu.put("text", "新建文件夹");
		 createFolderMenu.put("onClick", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new-folder dialog passes the typed name to newFolder, which rejects empty
				// names.
				final EditText et = new EditText(NetdiscActivity.this);
		        et.setBackgroundResource(R.drawable.edit_white_border);
		        
		        LinearLayout linearLayout = new LinearLayout(NetdiscActivity.this);
		        linearLayout.setPadding(20, 30, 20, 30);
		        linearLayout.addView(et,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		        
				new AlertDialog.Builder(NetdiscActivity.this)
		         .setTitle("新建文件夹")
		         .setIcon(android.R.drawable.ic_input_add)
		         .setView(linearLayout)
		         .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int which) {
		            	 newFolder(et.getText().toString());
		             }
		         })
		         .setNegativeButton("取消", null)
		         .show();
			}
		});
		 menuList.add(createFolderMenu);
		 
	 	 createMoreMenu(menuList);
	 	 
	}
	
	/**
	 * Inflated from the SuperSwipeRefreshLayout's context. It stores the three header views in
	 * fields for the pull callbacks and starts with the progress bar hidden.
	 */
	private View createHeaderView()
	{
		View view=LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
		headerTextView = (TextView) view.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) view.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return view ;
	}
	
	/**
	 * With no entries the button stays invisible. With one entry the button itself shows that
	 * entry's text or "img" drawable and runs its listener. With more entries it opens a popup
	 * list of them.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> menu) {
	
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
	
		if (menu.size() == 0) {
			return;
		}
	
		if (menu.size() == 1) {
			HashMap<String, Object> item = (HashMap<String, Object>) menu.get(0);
			Integer resource = (Integer) item.get("img");
			if (resource == null) {
				btnMore.setText(item.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable db = this.getResources().getDrawable(resource);
				db.setBounds(0, 0, db.getMinimumWidth(), db.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, db, null);
			}
			// This replaces the listener set above, so a single-entry menu never reaches
			// onToolButtonClick or the popup.
			btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
			btnMore.setVisibility(View.VISIBLE);
			return;
		}
	
		// 加载更多菜单
		View moreViewGroup = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
		ListView moreListView = (ListView) moreViewGroup.findViewById(R.id.list_moremenu);
		moreMenuList = menu;
		// SimpleAdapter binds the "img" and "text" keys to the row views. Entries without "img"
		// simply leave the image unset.
		SimpleAdapter adapter = new SimpleAdapter(this, moreMenuList,
				R.layout.listview_moremenu, new String[] { "img", "text" }, new int[] {
				R.id.img_mormenu, R.id.txt_mormenu });
		moreListView.setAdapter(adapter);
		moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int menuItemPosition, long id) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> item = (HashMap<String, Object>) moreMenuList.get(menuItemPosition);
						((View.OnClickListener) item.get("onClick")).onClick(view);
						// The popup is dismissed only while the activity is not finishing, so an
						// entry that ends the activity does not dismiss the popup afterwards.
						if (NetdiscActivity.this != null
								&& !NetdiscActivity.this.isFinishing() ) {
							popMoreMenu.dismiss();
						}
					}
				});
	
		popMoreMenu = new PopupWindow(moreViewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popMoreMenu.setFocusable(true);
		popMoreMenu.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
		btnMore.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Back goes up one folder or finishes the activity. More opens the popup, which exists only
	 * for menus of two or more entries.
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if(view.getId() == R.id.btn_more){
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so it climbs the folder stack before leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * At the root the activity finishes. Otherwise it pops the current folder and reloads its
	 * parent.
	 */
	private void goBack(){
		if(folderHis.size()==0){
			finish();
		}else{
			folderHis.remove(folderHis.size()-1);
			loadData(null);
		}
	}
	
	/**
	 * Progress broadcasts carry "fileCode,progress" in args, while finish broadcasts carry only
	 * the file code. Example: "ab12,0.45" sets progress 0.45 on the entry keyed ab12. Codes not in
	 * this screen's maps are ignored. Any parse error is logged and dropped.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				String args = intent.getStringExtra("args");
				
				String fileCode;
				
				if (action.equals("com.priberel.teacher.attachmentUploadProgress")) {
					String[] params = args.split(",");
					fileCode = params[0];
					String progressVal = params[1];
					if (uploadings.containsKey(fileCode)) {
						NetdiscElement ne=uploadings.get(fileCode);
						ne.setProgress(Double.parseDouble(progressVal));
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.priberel.teacher.attachmentUploadFinish")) {
					if (uploadings.containsKey(args)) {
						NetdiscElement ne=uploadings.get(args);
						ne.setTransferring(0);
						// The finished upload is registered with the server before it leaves
						// uploadings.
						addFile(ne.getFile_name(),args);
						uploadings.remove(args);
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.priberel.teacher.attachmentDownloadProgress")) {
					String[] params = args.split(",");
					fileCode = params[0];
					String progressVal = params[1];
					// openDownloadings is checked first, so a code present in both maps only
					// updates the open entry.
					if (openDownloadings.containsKey(fileCode)) {
						NetdiscElement ne=openDownloadings.get(fileCode);
						ne.setProgress(Double.parseDouble(progressVal));
						adapter.notifyDataSetChanged();
					}else if(sendDownloadings.containsKey(fileCode)){
						NetdiscElement ne=sendDownloadings.get(fileCode);
						ne.setProgress(Double.parseDouble(progressVal));
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.priberel.teacher.attachmentDownloadFinish")) {
					if (openDownloadings.containsKey(args)) {
						NetdiscElement ne=openDownloadings.get(args);
						ne.setTransferring(0);
						String dir=app.getCurrentUser(false).getCacheDir()+"attach/"+ne.getFile_code()+"/";
						openDownloadings.remove(args);
						adapter.notifyDataSetChanged();
						
						//显示下载成功的文件内容
						openFile(dir+ne.getFile_name());
						
					}else if(sendDownloadings.containsKey(args)){
						NetdiscElement ne=sendDownloadings.get(args);
						ne.setTransferring(0);
						String dir=app.getCurrentUser(false).getCacheDir()+"attach/"+ne.getFile_code()+"/";
						sendFilePath=dir+ne.getFile_name();
						sendDownloadings.remove(args);
						adapter.notifyDataSetChanged();
						
						// Calling this again now finds the cached file and launches the chat
						// picker.
						sendOrDownloadFile(ne);
					}
				}
		
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}
	
	/**
	 * Listens for the four transfer broadcasts. The registration is undone in onDestroy.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.attachmentUploadProgress");
		filter.addAction("com.priberel.teacher.attachmentUploadFinish");
		filter.addAction("com.priberel.teacher.attachmentDownloadProgress");
		filter.addAction("com.priberel.teacher.attachmentDownloadFinish");
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// An unregister failure is only logged, so teardown still completes.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
}
