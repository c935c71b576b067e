package com.priberel.teacher.ui.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welroza.clippic.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.db.MsgDao;
import com.priberel.teacher.im.model.Banner;
import com.priberel.teacher.plugin.MeansGridView;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.album.AlbumActivity;
import com.priberel.teacher.ui.mail.MailActivity;
import com.priberel.teacher.ui.mail.MailHomeActivity;
import com.priberel.teacher.ui.mail.MailUtil;
import com.priberel.teacher.ui.netdisc.NetDiskHomeActivity;
import com.priberel.teacher.ui.netdisc.NetdiscActivity;
import com.priberel.teacher.ui.notice.NoticeListActivity;
import com.priberel.teacher.ui.schedule.ScheduleActivity;
import com.priberel.teacher.ui.task.TaskHomeActivity;
import com.priberel.teacher.ui.widget.ViewPagerScroller;
import com.priberel.teacher.ui.workReport.MyReport;
import com.priberel.teacher.ui.workcircle.WorkCircleActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.DBHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileHelper;
import com.priberel.teacher.util.IMHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class MoreTabFragment extends BaseTabFragment {
	public WebView wv_more;
	private boolean isBannerLoad = true;
	private FrameLayout banner;
	/**
	 * 应用列表滚动布局
	 */
	private ScrollView scrollview;
	/**
	 * 应用中心网格布局
	 */
	MeansGridView gridview;

	MoreAppAdapter appAdapter;

	Handler handler;
	private int newAppMsgCount = 0;
	private int mailCount = 0;
	private ProgressDialog pd;
	// 轮播组件
	private ViewPager viewPager;
	// 指示器布局
	private LinearLayout indicator;
	// 轮播图片布局列表
	private View item;
	List<View> list = new ArrayList<View>();

	private MyAdapter adapter;
	private Banner[] banners;
	private Local_user currentUser;
	private Thread timer;
	private int index;

	ArrayList<App> appList;
	ArrayList<App> categoryList;

	public MoreTabFragment() {
		title = "应用中心";
	}

	public static MoreTabFragment newInstance(Context context) {
		MoreTabFragment fragment = new MoreTabFragment();
		fragment.context = context;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, null);
		context = view.getContext();
		handler = new Handler();
		scrollview=(ScrollView) view.findViewById(R.id.scrollview);
		gridview = (MeansGridView) view.findViewById(R.id.grid_more);
		wv_more = (WebView) view.findViewById(R.id.wv_more);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		indicator = (LinearLayout) view.findViewById(R.id.indicator);
		banner = (FrameLayout) view.findViewById(R.id.banner);
		appList = new ArrayList<App>();
		categoryList = new ArrayList<App>();
		currentUser = getApp(context).getCurrentUser(false);
		String bannerStr = currentUser.getBanners();
		banners = Utility.CreateGson(true).fromJson(bannerStr, new TypeToken<Banner[]>() {
		}.getType());
		if (banners == null) {
			banners = new Banner[0];
		}
		LayoutInflater mInflater = LayoutInflater.from(context);
		// 如果应用中心，检查是否有添加应用中心地址
		if (TextUtils.isEmpty(Utility.GetApplication(context).getCurrentUser(false).getApp_center_url())) {
			// 如果有配置是否显示轮询
			if (this.currentUser.getShow_app_center_banner() != null && currentUser.getShow_app_center_banner().intValue() == 1) {
				banner.setVisibility(View.VISIBLE);
				for (int i = 0; i < banners.length; i++) {
					item = mInflater.inflate(R.layout.activity_banner, null);
					list.add(item);
				}
			}else {
				banner.setVisibility(View.GONE);
			}
			appAdapter = new MoreAppAdapter(context);
			appAdapter.setData(categoryList);
			gridview.setAdapter(appAdapter);
			gridview.setFocusable(false);
			// 设置选中GridView每个项目事件
			onItemClick();
			adapter = new MyAdapter(list);
			viewPager.setAdapter(adapter);
			ViewPagerScroller scroller = new ViewPagerScroller(getActivity());
			scroller.setScrollDuration(1000); // 减慢viewpager滑动速度
			scroller.initViewPagerScroll(viewPager);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					index = arg0;
					updatePageIndicator(arg0 % banners.length, banners.length);
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			showLoadingDialog();
			if (list.size() > 0) {
				handler.postDelayed(new Runnable() {
					public void run() {
						initData();
					}
				}, 1000);
			} else {
				initData();
			}
		} else {
			// 显示应用中心同第三方地址
			scrollview.setVisibility(View.GONE);
			wv_more.setVisibility(View.VISIBLE);
			WebHelper.InitWebView(wv_more, context);
			wv_more.setLongClickable(true);
			String url = currentUser.getApp_center_url();
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = getApp(context).getServerUrl() + currentUser.getApp_center_url();
			}

			if (url.contains("{") && url.contains("}")) {// 判断是否包含参数
				if (!url.contains("?sessionId=") && !url.contains("&sessionId=")) {
					// 没有参数，添加sessionId参数
					if (!TextUtils.isEmpty(getApp(context).getSessionId())) {
						if (url.contains("?")) {
							url += "&sessionId=" + getApp(context).getSessionId();
						} else {
							url += "?sessionId=" + getApp(context).getSessionId();
						}

					}
				}
				// 动态把第三方应用中心需要的通过URL链接传递的参数替换为真实值
				try {

					url = url.replaceAll("\\{userId\\}", currentUser.getUser_id().toString())
							.replaceAll("\\{userName\\}", Matcher.quoteReplacement(currentUser.getName()))
							.replaceAll("\\{userCode\\}", Matcher.quoteReplacement(currentUser.getUser_code()))
							.replaceAll("\\{loginName\\}", Matcher.quoteReplacement(currentUser.getLoginname()))
							.replaceAll("\\{password\\}", Matcher.quoteReplacement(currentUser.getPassword()))
							.replaceAll("\\{encryptPwd\\}", Matcher.quoteReplacement(currentUser.getEncryptPassword()))
							.replaceAll("\\{orgId\\}", currentUser.getOrg_id().toString())
							.replaceAll("\\{orgCode\\}", Matcher.quoteReplacement(currentUser.getOrg_code()))
							.replaceAll("\\{encryptUserInfo\\}",
									SecurityHelper.EncryptDES((currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser
											.getPassword() + "," + System.currentTimeMillis()), "<des-key>"));
					// 加密参数 orgCode,userCode,password,当前时间

				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}

			wv_more.loadUrl(url);

		}
		return view;
	}

	private void onItemClick() {
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final App app = categoryList.get(position);
				if (!TextUtils.isEmpty(app.getGroup_apps()) && app.getGroup_apps().equals("1")) {
					Intent intent = new Intent(context, CategoryAppActivity.class);
					intent.putExtra("title", app.getApp_name());
					intent.putExtra("categoryId", app.getId());
					startActivity(intent);
				} else {
					if (app.getOnClickListener() != null) {
						app.getOnClickListener().onClick(v);
					} else {
						boolean isCache = !app.getDeploy().equals("客户端");
						if (!TextUtils.isEmpty(app.getUrl())) {
							if (app.getUrl().startsWith("tel:")) {
								Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(app.getUrl()));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								context.startActivity(intent);
							} else {
								ApplicationHelper.openBlankWindow(context, app.getUrl().replace("{appDataId}", "").replace("{appDataType}", ""), "", app.getApp_name(),
										isCache);
							}
						}
					}
				}
			}
		});
	}

	private void initData() {
		if (getApp(context).appDatas.size() > 0)
			updateData();
		else
			loadData();
	}

	private void loadData() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<App> temp = new ArrayList<App>();
				ArrayList<App> tempCategory = new ArrayList<App>();
				try {
					Utility.DebugMsg("加载应用中心数据");
					// 获取服务端应用中心数据
					HashMap<String, Object> action = new HashMap<String, Object>();
					Map<String, Object> resultMsg = ServerHelper.RequestService("sys", "app/getMyAppList", action, getApp(context));
					if (resultMsg.get("code").toString().equals("0")) {

						Object _rows = resultMsg.get("categorys");
						for (Object objMsg : (Object[]) _rows) {
							HashMap<String, Object> keys = (HashMap<String, Object>) objMsg;
							App category = new App();
							if (keys.get("group_apps") == null)
								continue;
							String isGroup = keys.get("group_apps").toString();
							if (TextUtils.isEmpty(isGroup) || !isGroup.equals("1"))
								continue;
							category.setGroup_apps(isGroup);
							category.setId(Integer.parseInt(keys.get("id").toString()));
							category.setParent_id(Integer.parseInt(keys.get("parent_id").toString()));
							category.setApp_name(keys.get("name").toString());
							category.setIcon_path(getApp(context).getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode="
									+ keys.get("icon_code").toString() + "&sessionId=" + getApp(context).getSessionId());
							category.setApp_code("category");
							tempCategory.add(category);
						}
						_rows = resultMsg.get("apps");
						for (Object objMsg : (Object[]) _rows) {
							HashMap<String, Object> keys = (HashMap<String, Object>) objMsg;
							App app = new App();
							app.setApp_id(Integer.parseInt(keys.get("app_id").toString()));
							app.setApp_code(keys.get("app_code").toString());
							app.setApp_name(keys.get("app_name").toString());
							app.setDeploy(keys.get("deploy").toString());
							if (keys.containsKey("category_id") && keys.get("category_id") != null) {
								app.setCategory_id(Integer.parseInt(keys.get("category_id").toString()));
							}
							String iconPath = "drawable://2131165282";
							if (keys.containsKey("icon_code") && keys.get("icon_code") != null) {
								if (!TextUtils.isEmpty(keys.get("icon_code").toString()))
									iconPath = getApp(context).getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + keys.get("icon_code").toString()
											+ "&sessionId=" + Utility.GetApplication(context).getSessionId();
							} else if (keys.containsKey("icon_path") && keys.get("icon_path") != null) {
								String tempUrl = keys.get("icon_path").toString();
								if (tempUrl.startsWith("/"))
									tempUrl = tempUrl.substring(1);
								iconPath = getApp(context).getServerUrl() + tempUrl;
							}

							String url = null;
							if (keys.containsKey("url") && keys.get("url") != null) {
								url = keys.get("url").toString();
								if (url.startsWith("/"))
									url = url.substring(1);
							} else if (keys.containsKey("url_phone") && keys.get("url_phone") != null) {
								url = keys.get("url_phone").toString();
								if (url.startsWith("/"))
									url = url.substring(1);
							}
							app.setIcon_path(iconPath);
							app.setUrl(url);
							if (keys.get("get_badge_service") != null) {
								app.setGet_badge_service(keys.get("get_badge_service").toString());
							}
							temp.add(app);
						}

						getApp(context).appDatas.clear();
						getApp(context).appDatas.addAll(temp);

						getApp(context).appCategoryDatas.clear();
						getApp(context).appCategoryDatas.addAll(tempCategory);

						new FileCacheHelper(context).save("app_categoty_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(tempCategory));

						updateData();

					}

				} catch (Exception ex) {
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}

			}
		});
		thread.start();
	}

	private void updateData() {
		appList.clear();
		for (App temp : getApp(context).appDatas) {
			String appCode = temp.getApp_code();
			if (appCode.equals("task")) {
				App taskApp = new App();
				taskApp.setApp_code("task");
				taskApp.setApp_id(temp.getApp_id());
				taskApp.setId(1);
				taskApp.setCategory_id(temp.getCategory_id());
				taskApp.setApp_name("任务安排");
				taskApp.setUnreadCount(temp.getUnreadCount());
				taskApp.setIcon_id(R.drawable.app_task);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					taskApp.setGet_badge_service(temp.getGet_badge_service());
				}
				taskApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, TaskHomeActivity.class);
					}
				});
				appList.add(taskApp);
			} else if (appCode.equals("notice")) {
				App noticeApp = new App();
				noticeApp.setApp_code("notice");
				noticeApp.setApp_id(temp.getApp_id());
				noticeApp.setId(2);
				noticeApp.setCategory_id(temp.getCategory_id());
				noticeApp.setApp_name("公告通知");
				noticeApp.setUnreadCount(temp.getUnreadCount());
				noticeApp.setIcon_id(R.drawable.app_notice);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					noticeApp.setGet_badge_service(temp.getGet_badge_service());
				}
				noticeApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, NoticeListActivity.class);
					}
				});
				appList.add(noticeApp);
			} else if (appCode.equals("report")) {
				App reportApp = new App();
				reportApp.setApp_code("report");
				reportApp.setApp_id(temp.getApp_id());
				reportApp.setId(3);
				reportApp.setCategory_id(temp.getCategory_id());
				reportApp.setApp_name("工作汇报");
				reportApp.setUnreadCount(temp.getUnreadCount());
				reportApp.setIcon_id(R.drawable.app_report);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					reportApp.setGet_badge_service(temp.getGet_badge_service());
				}
				reportApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, MyReport.class);
					}
				});
				appList.add(reportApp);
			} else if (appCode.equals("netdisc")) {
				App netdiscApp = new App();
				netdiscApp.setApp_code("netdisc");
				netdiscApp.setApp_id(temp.getApp_id());
				netdiscApp.setId(4);
				netdiscApp.setCategory_id(temp.getCategory_id());
				netdiscApp.setApp_name("网盘");
				netdiscApp.setUnreadCount(temp.getUnreadCount());
				netdiscApp.setIcon_id(R.drawable.app_netdisc);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					netdiscApp.setGet_badge_service(temp.getGet_badge_service());
				}
				netdiscApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, NetdiscActivity.class);
					}
				});
				appList.add(netdiscApp);
			} else if (appCode.equals("album")) {
				App albumApp = new App();
				albumApp.setApp_code("album");
				albumApp.setApp_id(temp.getApp_id());
				albumApp.setId(5);
				albumApp.setCategory_id(temp.getCategory_id());
				albumApp.setApp_name("相册");
				albumApp.setUnreadCount(temp.getUnreadCount());
				albumApp.setIcon_id(R.drawable.app_album);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					albumApp.setGet_badge_service(temp.getGet_badge_service());
				}
				albumApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, AlbumActivity.class);
					}
				});
				appList.add(albumApp);
			} else if (appCode.equals("schedule")) {
				App albumApp = new App();
				albumApp.setApp_code("schedule");
				albumApp.setApp_id(temp.getApp_id());
				albumApp.setId(6);
				albumApp.setCategory_id(temp.getCategory_id());
				albumApp.setApp_name("日程安排");
				albumApp.setUnreadCount(temp.getUnreadCount());
				albumApp.setIcon_id(R.drawable.app_schedule);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					albumApp.setGet_badge_service(temp.getGet_badge_service());
				}
				albumApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, ScheduleActivity.class);
					}
				});
				appList.add(albumApp);
			} else if (appCode.equals("massSMS")) {
				App albumApp = new App();
				albumApp.setApp_code("massSMS");
				albumApp.setApp_id(temp.getApp_id());
				albumApp.setId(7);
				albumApp.setCategory_id(temp.getCategory_id());
				albumApp.setApp_name("群发短信");
				albumApp.setUnreadCount(temp.getUnreadCount());
				albumApp.setIcon_id(R.drawable.app_sms);
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					albumApp.setGet_badge_service(temp.getGet_badge_service());
				}
				albumApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivity(MoreTabFragment.this, MassSmsActivity.class);
					}
				});
				appList.add(albumApp);
			} else if (appCode.equals("netdisk")) {
				if (currentUser.getAppcenter_netdisk() != null && currentUser.getAppcenter_netdisk().intValue() == 1) {
					App netdisk = new App();
					netdisk.setApp_code("netdisk");
					netdisk.setApp_id(temp.getApp_id());
					netdisk.setId(8);
					netdisk.setCategory_id(temp.getCategory_id());
					netdisk.setApp_name("云盘");
					netdisk.setUnreadCount(temp.getUnreadCount());
					netdisk.setIcon_id(R.drawable.app_netdisc);
					if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
						netdisk.setGet_badge_service(temp.getGet_badge_service());
					}
					netdisk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							CommonUtils.launchActivity(MoreTabFragment.this, NetDiskHomeActivity.class);
						}
					});
					appList.add(netdisk);
				}
			} else if (appCode.equals("mail")) {
				if (currentUser.getBottom_mail() != null && currentUser.getBottom_mail().intValue() == 1) {
					// 如果底部一级启用邮件，则应用中心的邮件应用不需要
				} else {
					App mail = new App();
					mail.setApp_code("mail");
					mail.setApp_id(temp.getApp_id());
					mail.setId(9);
					mail.setCategory_id(temp.getCategory_id());
					mail.setApp_name("邮件");
					if (temp.getUnreadCount() > 0) {
						mailCount = temp.getUnreadCount();
					}
					mail.setUnreadCount(mailCount);
					mail.setIcon_id(R.drawable.icon_mail);
					mail.setIcon_path(temp.getIcon_path());
					if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
						mail.setGet_badge_service(temp.getGet_badge_service());
					}
					mail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, MailHomeActivity.class);
							if (MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail") != null) {
								intent = new Intent(context, MailActivity.class);
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							context.startActivity(intent);
						}
					});
					appList.add(mail);
				}
			} else if (appCode.equals("workcircle")) {
				App albumApp = new App();
				albumApp.setApp_code("workcircle");
				albumApp.setApp_id(temp.getApp_id());
				albumApp.setId(10);
				albumApp.setCategory_id(temp.getCategory_id());
				albumApp.setApp_name("工作圈");
				albumApp.setUnreadCount(temp.getUnreadCount());
				albumApp.setIcon_id(R.drawable.tab_workcircle_sel);
				albumApp.setIcon_path(temp.getIcon_path());
				if (!TextUtils.isEmpty(temp.getGet_badge_service())) {
					albumApp.setGet_badge_service(temp.getGet_badge_service());
				}
				albumApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(context, WorkCircleActivity.class));
					}
				});
				appList.add(albumApp);
			} else {
				appList.add(temp);
			}

		}
		setCategoryApp();
	}

	private void setCategoryApp() {
		categoryList.clear();
		List<App> temp = new ArrayList<App>();
		temp.addAll(appList);
		if (getApp(context).appCategoryDatas.size() > 0) {
			for (App c : getApp(context).appCategoryDatas) {
				categoryList.add(c);
				List<App> categoryChilds = new ArrayList<App>();
				for (App app : temp) {
					if (app.getCategory_id() == c.getId()) {
						categoryChilds.add(app);
					}
				}
				temp.removeAll(categoryChilds);
			}

			categoryList.addAll(temp);
		} else {
			categoryList.addAll(appList);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				appAdapter.notifyDataSetChanged();
				checkTask();
			}
		});
	}

	/**
	 * 检查各应用的未读数量
	 */
	public void checkTask() {
		newAppMsgCount = 0;
		if (this.appList.size() == 0)
			return;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					for (int index = 0; index < appList.size(); index++) {
						App app = appList.get(index);
						String getBadgeService = app.getGet_badge_service();
						if (!TextUtils.isEmpty(getBadgeService)) {
							Map<String, Object> resultMsg = null;
							if (getBadgeService.startsWith("http")) {
								// url有参数需要处理一下
								String newUrl = getBadgeService.replaceAll("\\{encryptUserInfo\\}",
										SecurityHelper.EncryptDES((currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser
												.getPassword() + "," + System.currentTimeMillis()), "<des-key>"));
								try {
									String result = ServerHelper.RequestService(newUrl, getApp(context));
									Utility.DebugMsg(result);
									Gson gson = Utility.CreateGson();
									if (result != null) {
										resultMsg = gson.fromJson(result, getApp(context).mapTypeToken);
										if (resultMsg.get("code").toString().equals("0")) {
											int count = Integer.parseInt(resultMsg.get("badge").toString());
											if (count > 0)
												newAppMsgCount += count;
											appList.get(index).setUnreadCount(count);
										} else {
											// 编号不为0的视为服务器发来的错误信息，输出该信息
											Utility.DebugMsg(resultMsg.get("message").toString());
										}
									}
								} catch (Exception ex) {
									Utility.DebugError(ex);
								}

							} else {
								HashMap<String, Object> action = new HashMap<String, Object>();
								resultMsg = ServerHelper.RequestService("task", "getBadge", action, getApp(context));
								if (resultMsg.get("code").toString().equals("0")) {
									int count = Integer.parseInt(resultMsg.get("badge").toString());
									if (count > 0)
										newAppMsgCount += count;
									appList.get(index).setUnreadCount(count);
								} else {
									// 编号不为0的视为服务器发来的错误信息，输出该信息
									Utility.DebugMsg(resultMsg.get("message").toString());
								}
							}

						}

					}
					getApp(context).appDatas.clear();
					getApp(context).appDatas.addAll(appList);

					new FileCacheHelper(context).save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));
				} catch (Exception ex) {
					Utility.DebugError(ex);
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
							appAdapter = new MoreAppAdapter(context);
							appAdapter.setData(categoryList);
							gridview.setAdapter(appAdapter);
							appAdapter.notifyDataSetChanged();
							adapter.notifyDataSetChanged();
							MessageHelper.badgeMore(getApp(context), newAppMsgCount);
						}
					});
				}
			}
		});
		thread.start();

	}

	/***
	 * 更新模块未读数量
	 * 
	 * @param appCode
	 *            模块应用码
	 * @param unreadCount
	 *            未读
	 */
	public void setBadge(String appCode, int unreadCount) {
		if (handler == null)
			return;// 初始化数据前调用
		if (appList == null) {
			appList = new ArrayList<App>();
			initData();
		}
		for (App app : appList) {
			if (app.getApp_code().equals(appCode)) {
				// 设置邮件和工作圈未读数用来处理消息记录（每次最新的覆盖老的）
				if (appCode.equals("mail")) {
					mailCount = unreadCount;
					app.setUnreadCount(unreadCount);
				} else if (appCode.equals("workcircle")) {
					app.setUnreadCount(unreadCount);
				} else {
					newAppMsgCount += unreadCount;
					app.setUnreadCount(app.getUnreadCount() + unreadCount);
				}
				break;
			}
		}
		FileCacheHelper fileCache = new FileCacheHelper(context);
		try {
			fileCache.save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));
		} catch (IOException ex) {
			Utility.DebugError(ex);
		}
		gridview.setAdapter(appAdapter);
		appAdapter.notifyDataSetChanged();
		MessageHelper.badgeMore(getApp(context), newAppMsgCount);

	}

	/**
	 * 更新模块信息
	 * 
	 * @param action
	 *            操作类别 addApp：添加到快速应用 deleteApp：删除快速应用 updateApp：修改快速应用名称，链接等其他信息
	 */
	public void updateApp(String action, String param) {
		if (handler == null)
			return;// 初始化数据前调用
		if (action.equals("addApp")) {
			// 添加到快速应用中
			App addItem = Utility.CreateGson().fromJson(param, App.class);
			appList.add(addItem);
		} else if (action.equals("deleteApp")) {
			// 从快速应用中删除
			for (App app : appList) {
				if (app.getApp_id() == Integer.parseInt(param)) {
				} else
					continue;
				appList.remove(app);
				break;
			}
		} else if (action.equals("updateApp")) {
			// 修改快速应用名称，链接等其他信息。
			App temp = Utility.CreateGson().fromJson(param, App.class);
			for (int index = 0; index < appList.size(); index++) {
				if (temp.getApp_id() == appList.get(index).getApp_id()) {
					appList.set(index, temp);
					break;
				}
			}

		}
		appAdapter.notifyDataSetChanged();

	}

	/***
	 * 点击角标刷新更新模块未读数量
	 */
	public void refreshBadge() {
		if (handler == null)
			return;// 初始化数据前调用
		if (appList == null) {
			appList = new ArrayList<App>();
			initData();
		} else {
			checkTask();
		}
	}

	private void showLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = DialogHelper.showDialog(context, "刷新中...", true);
			}
		});
	}

	private void hideLoadingDialog() {
		try {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			pd = null;
		}

	}

	@Override
	public void onSelect() {

		if (handler == null)
			handler = new Handler();
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> itemFun = new HashMap<String, Object>();
		itemFun.put("text", "刷新");
		itemFun.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(getApp(context).getCurrentUser(false).getApp_center_url())) {
					showLoadingDialog();
					loadData();
				} else {
					wv_more.reload();
				}
			}

		});
		items.add(itemFun);
		((TaskmsgActivity) context).createMoreMenu(items);
		((TaskmsgActivity) context).changeLeftIcon(false);
		// 根据开关判断是否修改标题
		if (getApp(context).getCurrentUser(false).getOnly_app_center().intValue() == 1) {
			// 单应用中心直接获取项目名称
			title = context.getResources().getString(R.string.app_name);
		}
		if (!TextUtils.isEmpty(getApp(context).getCurrentUser(false).getApp_center_title())) {
			title = getApp(context).getCurrentUser(false).getApp_center_title();
		}
		((TaskmsgActivity) context).changeTitle(title);
		try {
			MeansGridView grid = gridview;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void showUnreadMsg(MeansApplication app) throws Exception {
		try {

			if (app.getCurrentUser(false).getDisable_work_circle() != null && app.getCurrentUser(false).getDisable_work_circle().intValue() == 1) {
				return;
			}
			WhereCondition where_app = MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());

			QueryBuilder<Msg> qMsg = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao().queryBuilder();
			WhereCondition where_and = qMsg.and(where_app, MsgDao.Properties.App_code.in("sys_workcircle_praise", "sys_workcircle_discuss"));
			WhereCondition where_statuses = qMsg.and(where_and, MsgDao.Properties.View_status.eq(0));
			List<Msg> msgList = new ArrayList<Msg>();
			int offset = 0;
			int pageSize = 20;
			msgList = qMsg.where(where_statuses).orderDesc(MsgDao.Properties.Msg_time,MsgDao.Properties.Create_time).limit(pageSize).offset(offset * pageSize).list();
			if (msgList != null){
				for (int i = 0; i < appList.size(); i++) {
					if (appList.get(i).getApp_code().equals("workcircle")){
						appList.get(i).setUnreadCount(msgList.size());
						gridview.setAdapter(appAdapter);
						appAdapter.notifyDataSetChanged();
						break;
					}
				}

			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		int resultKey = requestCode;
		if (resultCode == Activity.RESULT_OK) {
			if (data == null)
				return;
			if (resultKey == MediaHelper.ActivityRequestCode.BarScanner.value()) {
				// 扫码
				if (wv_more != null) {
					String scanResult = data.getExtras().getString("value");
					if (!TextUtils.isEmpty(scanResult)) {
						if (scanResult.contains("&")) {
							MeansApplication app = getApp(context);
							ShareUtil.putString(context, "QIAOMA_KEY", scanResult);
							String[] results = scanResult.split("&");
							app.QIAOMA_TOKEN = results[0];
							if (results.length > 1) {
								app.SSID = results[1];
							}
							scanResult = app.QIAOMA_TOKEN;
						}
					}
					// 转义扫码内容，避免其作为脚本执行
					String jsArg = scanResult == null ? null : scanResult.replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
					WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(requestCode) + "('" + jsArg + "');");
				}
			} else if (resultKey == MediaHelper.ActivityRequestCode.QiaoMaSelector.value()) {
				// 巧马登陆

			} else if (resultKey == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
				// 相册选择
				if (data == null || data.getExtras() == null)
					return;
				// 获取选择类型，只处理裁剪
				String type = data.getExtras().getString("type");
				if (type != null && type.equals("clip")) {
					// 裁剪图片
					List<PhotoModel> ablums = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					if (ablums == null || ablums.isEmpty())
					return;
					StringBuffer pathStr = new StringBuffer();
					for (PhotoModel album : ablums) {
						pathStr.append("|" + album.getOriginalPath());
					}
					String paths = pathStr.toString();
					if(!TextUtils.isEmpty(paths)){
						paths = paths.substring(1);
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("path", paths);
						CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.ClipPhoto.value());
					
					}
				
				}
			} else if (resultKey == MediaHelper.ActivityRequestCode.ClipPhoto.value()) {
				new Thread(new Runnable() {
					public void run() {
						if (data != null && data.hasExtra("path")) {
							MeansApplication app = Utility.GetApplication(context);
							String clip_path = data.getExtras().getString("path");
							String fileName = app.getCurrentUser(false).getUser_id() + ".timg";
							String filePath = FileHelper.getCacheDir("users/selfHead/");
	
							FileHelper.cutGeneralFile(clip_path, filePath, fileName);
							
	
							// clip_path为裁剪后的图片路径
							// 上传到服务端
							IMHelper.uploadAttach(app, "sys.userHead", filePath + fileName, Utility.GetGUID(),
									app.getCurrentUser(false).getUser_id(), true);
							handler.postDelayed(new Runnable() {
								public void run() {
									WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(MediaHelper.ActivityRequestCode.PhotoSelector.value())
											+ "();");
								}
							}, 1000);
	
						}
					}
				}).start();
	
			} else if (resultKey == MediaHelper.ActivityRequestCode.ChangePwSelector.value()) {
				WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(resultKey) + "();");
			} else {
				if (data.hasExtra("args") && wv_more != null) {
					String value = data.getStringExtra("args");
					if ((value.startsWith("[") && value.endsWith("]")) || (value.startsWith("{") && value.endsWith("}"))) {
						// 如果是数组或对象形态
						WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(resultKey) + "(" + value + ")");
					} else {
						WebHelper.CallJs(wv_more, ((TaskmsgActivity) context).resultProcessor.get(resultKey) + "('" + value + "')");
					}
				}
			}
		}
	}

	@Override
	public void onBackKey(int level) {
		((TaskmsgActivity) context).onBackKey();
	}

	protected final void updatePageIndicator(int count, int totalCount) {
		indicator.removeAllViews();
		for (int i = 0; i < totalCount; i++) {
			ImageView imageView = new ImageView(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(13, 13);
			layoutParams.setMargins(5, 8, 5, 8);
			imageView.setLayoutParams(layoutParams);
			if (count == i) {
				imageView.setImageResource(R.drawable.page_boot_img_icon1);
			} else {
				imageView.setImageResource(R.drawable.page_boot_img_icon);
			}
			indicator.addView(imageView);
		}
		if (totalCount <= 1) {
			indicator.setVisibility(View.GONE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
	}

	public final void stop() {
		if (timer != null) {
			timer.interrupt();
			timer = null;
		}
	}

	public final void play(final long duration) {
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				index++;
				if (index >= adapter.getCount()) {
					index = 0;
				}
				viewPager.setCurrentItem(index);
			}
		};
		if (timer == null || !timer.isAlive()) {
			timer = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							sleep(duration);
							handler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
					}
				}
			};
			timer.start();
		}
	}

	private class MyAdapter extends PagerAdapter {
		private List<View> mList;
		private DisplayImageOptions displayImageOptions;
		public MyAdapter(List<View> list) {
			mList = list;
			displayImageOptions = new DisplayImageOptions.Builder() //
					.bitmapConfig(Bitmap.Config.RGB_565)//
					.resetViewBeforeLoading(true) // 加载前重置View
					.cacheInMemory(true)//
					.cacheOnDisk(true)//
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//
					.build();

		}

		@Override
		public int getCount() {
			if (mList.size() > 1)
				return Integer.MAX_VALUE;// 如果只有一页就不轮播
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int pos) {

			final int position = pos % mList.size();
			final ImageView imageView = (ImageView) mList.get(position).findViewById(R.id.image);
			String url = Utility.GetApplication(context).getServerUrl() + "TaskMsgDownload?fileCode=" + banners[position].getCode();
			BitmapHelper.getImageLoader(MoreTabFragment.this.getActivity(), BitmapHelper.ImageLoaderType_splash).displayImage(url, imageView, displayImageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					float scale = (context.getResources().getDisplayMetrics().widthPixels + 0f) / loadedImage.getWidth();
					Bitmap newOne = Bitmap.createScaledBitmap(loadedImage, (int) (loadedImage.getWidth() * scale), (int) (loadedImage.getHeight() * scale), true);
					if (isBannerLoad) {
						isBannerLoad = false;
						if (mList.size() > 1) {
							updatePageIndicator(0, mList.size());
							play(3000);
						}
						FrameLayout.LayoutParams flps = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
						flps.width = FrameLayout.LayoutParams.MATCH_PARENT;
						flps.height = newOne.getHeight();
						viewPager.setLayoutParams(flps);
						adapter.notifyDataSetChanged();
					}

					LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					lps.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lps.height = newOne.getHeight();
					imageView.setLayoutParams(lps);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);// 设置填充方式
					imageView.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View view) {

							String _url = banners[position].getUrl();
							if (_url != null) {
								ApplicationHelper.openBlankWindow(context, _url, "返回", "", true);
							}
						}
					});
				}
			});

			container.removeView(mList.get(position));
			container.addView(mList.get(position));
			return mList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}
}
