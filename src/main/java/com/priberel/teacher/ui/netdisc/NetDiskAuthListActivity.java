/*
 * Shows a paged list of access permissions for one net-disk file or folder, chosen by the "id" and
 * "type" intent extras, and lets the user delete an entry or open the screen that adds one.
 * getListAuth builds the request arguments and passes them to getPublicService. That method posts
 * a loading dialog through the Handler, calls the "netdisk" service on a background thread, and
 * posts the parsed rows back so they replace or extend the elements list behind the adapter. The
 * toPage and pageCount fields are written by that flow and read by the pull listeners to decide
 * whether more pages can be loaded. A delete is confirmed in a dialog and then runs through
 * onMyDiskService; a successful delete, or RESULT_OK from the add screen, reloads the list from
 * the first page.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * <p>Description:访问权限列表<／p>
 */
public class NetDiskAuthListActivity extends BaseActivity {
	
	private TextView titleView; 
	private Button btnOk,bt_text;
	private TextView notice ;
	private ListView listView;
	private ProgressDialog pd;
	/**
	 * The same list instance is handed to the adapter in onCreate and is only cleared or extended
	 * in place, so the adapter keeps seeing the current rows.
	 */
	private List<NetDiskAuthInfo> elements;	
	private Handler handler;
	private NetDiskAuthListAdapter adapter; 
	/**
	 * Id of the file or folder whose permissions are listed; it is 0 when the "id" extra is
	 * absent.
	 */
	private int id;
	/**
	 * Only the values "file" and "folder" make getListAuth and deleteAuth send a request.
	 */
	private String type;

    private int pageSize = 20;
    /**
     * Count of pages loaded so far, counting from zero; requests send toPage + 1, and the worker
     * thread increments it after each successful response.
     */
    private int toPage = 0;		
	/**
	 * Total page count from the last response's dataPage; a load-more only fetches while it is
	 * greater than toPage.
	 */
	private int pageCount = 0;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ImageView headerImageView;
    private TextView headerTextView;
    //顶部刷新
    private ProgressBar headerProgressBar;
    //底部刷新
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_disk_authlist);
		this.listView = (ListView) this.findViewById(R.id.listview);
		this.swipe_refresh = (SuperSwipeRefreshLayout) this.findViewById(R.id.swipe);
		
		((Button)this.findViewById(R.id.btn_back)).setText("返回");
		((TextView)this.findViewById(R.id.txt_title)).setText("权限列表");
		
		btnOk = (Button)this.findViewById(R.id.btn_ok);
		btnOk.setText("");
		btnOk.setVisibility(View.VISIBLE);
		// The OK button has its text removed and shows only an add icon on its right side, so it
		// acts as the "add permission" button.
		btnOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_add, 0);		
		
		elements = new ArrayList<NetDiskAuthInfo>();		
		handler = new Handler();
		
    	//获取传入进来的参数
		Intent intent = getIntent();	
		this.id = intent.getIntExtra("id", 0);
		this.type = intent.getStringExtra("type");
		
		adapter = new NetDiskAuthListAdapter(this, elements);
		listView.setAdapter(adapter);
		
		// This runs before the first load because it inflates the header and footer views that the
		// pull listeners write to.
		onSwipeRefresh();
		
		// The first load shows the progress dialog and clears the list, so it starts from page 1.
		getListAuth(true,true);		
		
	}
	
	public void onToolButtonClick(View view) {
		//这里做标题栏两端按钮处理
		if (view.getId() == R.id.btn_back) {
			goBack();
		} else if (view.getId() == R.id.btn_ok) {
			Intent intent = new Intent(NetDiskAuthListActivity.this,NetDiskAuthActivity.class);
			intent.putExtra("id",this.id);
			intent.putExtra("type",this.type);
			// Request code 1001 is the value onActivityResult checks before reloading.
			this.startActivityForResult(intent,1001);
		}
	}
	
    private void getListAuth(boolean show_progress,boolean need_clear) {
    	
    	// A clearing load restarts paging; for example, toPage 0 sends toPage=1, and after that
    	// succeeds toPage is 1, so the next load-more sends 2.
    	if(need_clear){
    		toPage=0;
    	}
		HashMap<String, Object> dataMap = ServerHelper.createArgsMap(app, true);
		
		if(type.equals("file")){
			dataMap.put("fileId", this.id);
			dataMap.put("pageSize", this.pageSize);
			dataMap.put("toPage", toPage + 1);
			dataMap.put("orderName", "id");
			dataMap.put("orderType", "desc");
			// Both branches send the same paging and ordering arguments, newest id first, and
			// differ only in the id key and the service name.
			getPublicService("listFileAuth",show_progress,need_clear,dataMap);
		}else if(type.equals("folder")){
			dataMap.put("folderId", this.id);
			dataMap.put("pageSize", this.pageSize);
			dataMap.put("toPage", toPage + 1);
			dataMap.put("orderName", "id");
			dataMap.put("orderType", "desc");		
			getPublicService("listFolderAuth",show_progress,need_clear,dataMap);
		}
		
	}
    
    public void deleteAuth(final NetDiskAuthInfo info){
    	AlertDialog.Builder builder =new AlertDialog.Builder(this);
    	builder.setTitle("删除权限").setIcon(android.R.drawable.ic_menu_delete)
              .setMessage("确定要删除"+info.getOwner_name()+"的操作权限吗?").
              setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A non-null folder id marks a folder permission; any other entry is treated
					// as a file permission and uses its file id.
					if(info.getFolder_id()!=null){
						deleteAuth("folder",info.getFolder_id(),info.getId());
					}else{
						deleteAuth("file",info.getFile_id(),info.getId());
					}
				}
		}).setNegativeButton("取消", null).show(); 
    }
    
    private void deleteAuth(String type,int id,int authId){
		// The service name is built from the type, giving "public/deleteFileAuth" or
		// "public/deleteFolderAuth"; onMyDiskService then runs the request.
		HashMap<String, Object> dataMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
		if(type.equals("file")){
			dataMap.put("fileId", id);
			dataMap.put("authId", authId);
			onMyDiskService("netdisk","public/deleteFileAuth", dataMap);
		}else if(type.equals("folder")){
			dataMap.put("folderId", id);
			dataMap.put("authId", authId);
			onMyDiskService("netdisk","public/deleteFolderAuth", dataMap);
		}
    }
    
    private void getPublicService(final String service_url,final boolean show_progress,final boolean need_clear,final HashMap<String, Object> dataMap) {

		// The dialog is posted through the Handler, so the Handler's thread creates it while the
		// request runs on the new thread below.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 显示加载状态
				if(show_progress){
					pd = UIHelper.showLoadingDialog(NetDiskAuthListActivity.this);
				}				
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Utility.DebugMsg("获得访问权限服务列表："+Utility.CreateGson().toJson(dataMap, dataMap.getClass()));
					
					// The "public/" prefix is added here, so callers pass only the last part of
					// the service name.
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "public/"+service_url, dataMap, app);

					// A response code of "0" means success; any other code goes to the message
					// branch.
					if(resMap.get("code").toString().equals("0")){
						
						// toPage is incremented on the worker thread before the rows are posted,
						// so a scroll or load-more check may already count this page as loaded
						// before its rows appear.
						toPage++;
																		
						handler.post(new Runnable() {
							@Override
							public void run() {
								
								if(show_progress){
									UIHelper.dismissLoadingDialog(
										pd, NetDiskAuthListActivity.this);
								}
						        @SuppressWarnings("unchecked")
								HashMap<String, Object> dataPage = (HashMap<String, Object>)resMap.get("dataPage");
								NetDiskAuthListActivity.this.pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
						        Gson gson = Utility.CreateGson();
						        
						        // The rows are serialized back to JSON and parsed again with a
						        // TypeToken, which turns the generic response objects into typed
						        // NetDiskAuthInfo entries.
						        Object[] ss = (Object[])dataPage.get("rows");	
						        String User_str = Utility.CreateGson().toJson(ss);
						        ArrayList<NetDiskAuthInfo> o = gson.fromJson(User_str,new TypeToken<ArrayList<NetDiskAuthInfo>>(){}.getType());						        
						        
							    // The list is cleared inside the posted runnable, so the old rows
							    // stay visible until the replacement page arrives.
							    if(need_clear){
							    	NetDiskAuthListActivity.this.elements.clear();
							    }
							    
						        NetDiskAuthListActivity.this.elements.addAll(o);
						        adapter.notifyDataSetChanged();								
							}

						});						
						
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(show_progress){
								    UIHelper.dismissLoadingDialog(pd,NetDiskAuthListActivity.this);
								}
								// A failure response shows an alert only when it has a non-null
								// message; otherwise only the loading dialog is closed.
								if(resMap.containsKey("message") && resMap.get("message") != null){
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(
										NetDiskAuthListActivity.this,
										resMap.get("message").toString());
								}
							}

						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(show_progress){
								UIHelper.dismissLoadingDialog(pd,NetDiskAuthListActivity.this);
							}
							// Any exception from the request or from parsing ends as a short toast
							// with the exception message, after the dialog is dismissed.
							ApplicationHelper.toastShort(
									NetDiskAuthListActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}  

    /**
	 * 
    * <p>任务描述：执行删除权限服务</p>  
    *
	 * @param appName
	 * @param serviceName
	 * @param dataMap
	 */
	private void onMyDiskService(final String appName,final String serviceName,final HashMap<String, Object> dataMap) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Unlike getPublicService, the saving dialog is always shown for a delete.
				pd = UIHelper.showLoadingDialog(NetDiskAuthListActivity.this,"数据保存中,请稍候......");
			}
		});

		new Thread(new Runnable() {
			// Set on the worker thread and read in the runnable posted from finally; a toast is
			// shown only when it is non-empty.
			String error = null;

			@Override
			public void run() {
				try {
					Utility.DebugMsg("删除权限服务："+Utility.CreateGson().toJson(dataMap, dataMap.getClass()));
					
					HashMap<String, Object> result = ServerHelper.RequestService(appName, serviceName, dataMap, Utility.GetApplication(NetDiskAuthListActivity.this));
					
					if(!result.get("code").toString().equals("0")){
						if(result.containsKey("message") && result.get("message")!=null){
							final String message = result.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd,NetDiskAuthListActivity.this);									
									ApplicationHelper.Alert(NetDiskAuthListActivity.this,message);
								}
							});							
						}else{
							// When the failure response has no message, the generic text set here
							// is shown as a toast by the finally block.
							error = "权限删除失败";
						}			
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,NetDiskAuthListActivity.this);
								Utility.DebugMsg("权限删除成功！！！");
								// After a successful delete the list reloads from page 1 without a
								// progress dialog.
								getListAuth(false,true);
							}
						});						
					}

				} catch (Exception e) {
					Utility.DebugError(e);
					error = "权限删除失败：" +e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,NetDiskAuthListActivity.this);
						}
					});					
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(!TextUtils.isEmpty(error)){
								ApplicationHelper.toastShort(NetDiskAuthListActivity.this, error);
							}							
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 1001 from the add screen triggers a reload.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case 1001:	
				getListAuth(false,true);
				break;
			}
		}
	}

    public void onSwipeRefresh() {
        //这里的监听用来实现下拉刷新。
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {            	
            	// getListAuth returns at once because its work runs on another thread, so the
            	// refresh indicator below is reset right away and the loading dialog covers the
            	// actual fetch.
            	headerTextView.setText("正在刷新");
            	headerProgressBar.setVisibility(View.GONE);
            	headerProgressBar.setVisibility(View.VISIBLE);
            	
            	getListAuth(true, true);
            	
            	swipe_refresh.setRefreshing(false);
            	headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
            	
            }

            @Override
            public void onPullEnable(boolean enable) {
                // The header text and arrow follow whether releasing now would trigger a refresh;
                // the arrow turns 180 degrees when it would.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setHeaderView(createHeaderView());//设置头部布局

        //设置尾部布局
        swipe_refresh.setFooterView(createFooterView());

        //这里的监听用来实现，上拉加载的控制处理的。
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {

            @Override
            public void onLoadMore() {

            	footerTextView.setText("正在加载...");
            	footerImageView.setVisibility(View.GONE);
            	footerProgressBar.setVisibility(View.VISIBLE);
            	footerImageView.setVisibility(View.VISIBLE);
            	footerProgressBar.setVisibility(View.GONE);
            	
            	// A page is fetched only while more remain; for example, pageCount 3 and toPage 3
            	// fetch nothing, but the push state is still ended below.
            	if(pageCount>toPage){
            		getListAuth(true,false);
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
            	// The footer arrow uses the opposite rotation from the header arrow, pointing the
            	// other way at the same stage.
            	footerImageView.setRotation(enable ? 0 : 180);
            }
        });
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				View firstView = view.getChildAt(firstVisibleItem);
				
				// At the top of the list the layout stays enabled for pull-to-refresh; elsewhere
				// it is enabled only while more pages remain, so push-to-load stops after the last
				// page.
				if(firstVisibleItem == 0 && (firstView == null
						|| firstView.getTop()==0)){	
					swipe_refresh.setEnabled(true);
				}else{					
					if(pageCount>toPage){
						swipe_refresh.setEnabled(true);	
					}else{
						swipe_refresh.setEnabled(false);
					}					
				}				
			}
		});
    }

    /**
     * 创建底部布局。
     */
    private View createFooterView() {
        // This fills the footer fields that the load-more listener writes to, so it must run
        // before that listener can fire.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null, false);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * 创建头部布局。
     */
    private View createHeaderView() {
        // This fills the header fields used by the refresh listener; the progress bar starts
        // hidden and the arrow starts unrotated.
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null, false);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }
	
	/**
	 * 点击手机上的返回键，返回上一层
	 */
	@Override
	public void onBackKey() {
		// The hardware back key closes the screen the same way as the title bar's back button.
		goBack();
	}

	/**
	 * <p>
	 * Description:后退方法
	 * </p>
	 */
	private void goBack() {
		// The activity finishes without setting a result.
		this.finish();
	}
}
