/*
 * Shows one work report fetched from the server by id, with its author, type and date range,
 * images, praise list and comments. The user can praise it, comment or reply, delete it, or step
 * to the previous or next report. onCreate binds the views and listeners, then calls loadData.
 * loadData fetches the report on a background thread, parses each part with Gson into the shared
 * fields element, praises, discusses and images, and posts the onUpdate methods to the main thread
 * through handler. Praises and comments are added to the local lists and redrawn at once, while
 * the server request runs on its own thread.
 */
package com.priberel.teacher.ui.workReport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.ui.widget.VerticalImageSpan;
import com.priberel.teacher.ui.workcircle.GoodView;
import com.priberel.teacher.ui.workcircle.WorkcircleDiscuss;
import com.priberel.teacher.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.ui.workcircle.WorkcirclePraises;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.DialogHelper.OnDialogListener;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the report id from the "msgId" int extra; after a delete it finishes with RESULT_OK so the
 * caller can refresh.
 */
public class ReportIteam extends BaseActivity {

	private static final String TAG = "MainActivity";

	private LinearLayout container;// 底部布局
	private ImageView good;// 赞按钮
	private ImageView comments;// 留言（评论）
	private RelativeLayout rl_praises;
	private TextView tv_praises;
	private LinearLayout ll_discusses;
	private XhsEmoticonsKeyBoardBar kv_bar;// 表情版主布局
	private ImageView iv_line;// 分割线
	private NoScrollGridView gv_img;// 显示图片的GV
	private ImageView iv_userHead;// 头像
	private TextView tv_content;// 内容
	private TextView tv_userName;// 用户名
	private TextView tv_location;
	private TextView tv_time;// 时间
	private ImageView iv_article;
	private TextView tv_article;
	private LinearLayout ll_article;

	/**
	 * Id of the report currently shown, sent as "msgId" in every request; starts from the intent
	 * extra and is replaced by the report's pid or nid when navigating.
	 */
	private int data;
	/**
	 * Created in onCreate on the main thread, so every runnable posted from a worker thread
	 * touches the views on the UI thread.
	 */
	private Handler handler;
	private GoodView mGoodView;// 累加数字特效
	private TextView delete;
	private DisplayImageOptions userHeadImageOptions;
	private ImageLoader imageLoader;

	private Button before;
	private Button next;
	private TextView tv_start_data;
	private TextView tv_end_data;
	private TextView tv_type;

	/**
	 * Stays null until the first successful load; the delete, before and next handlers return
	 * early while it is null.
	 */
	private ReportElement element;
	private List<WorkcirclePraises> praises;
	private List<WorkcircleDiscuss> discusses;
	private List<String> images;
	/**
	 * Target user of a reply, set by showKeyBoard and read when a comment is sent; null means a
	 * plain comment on the report.
	 */
	private Integer toUserId=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIHelper.showStatusBar(this);

		setContentView(R.layout.report_detail_iteam);
		// Falls back to 0 when the extra is missing, and that id is then requested from the
		// server.
		data = this.getIntent().getIntExtra("msgId", 0);

		delete = (TextView) findViewById(R.id.delete);
		tv_end_data = (TextView) findViewById(R.id.tv_end_data);
		tv_start_data = (TextView) findViewById(R.id.tv_start_data);
		tv_type = (TextView) findViewById(R.id.tv_type);
		before = (Button) findViewById(R.id.before);
		next = (Button) findViewById(R.id.next);
		tv_praises = (TextView) findViewById(R.id.tv_praises);
		rl_praises = (RelativeLayout) findViewById(R.id.rl_praises);
		ll_discusses = (LinearLayout) findViewById(R.id.ll_discusses);
		good = (ImageView) findViewById(R.id.good);
		comments = (ImageView) findViewById(R.id.comments);
		iv_line = (ImageView) findViewById(R.id.iv_line);
		gv_img = (NoScrollGridView) findViewById(R.id.gv_img);
		iv_userHead = (ImageView) findViewById(R.id.iv_userHead);
		tv_content = (TextView) findViewById(R.id.tv_content);
		iv_article = (ImageView) findViewById(R.id.iv_article);
		tv_article = (TextView) findViewById(R.id.tv_article);
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_time = (TextView) findViewById(R.id.tv_time);
		ll_article = (LinearLayout) findViewById(R.id.ll_article);
		kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		container = (LinearLayout) findViewById(R.id.container);
		// Kept invisible until loadData's final posted runnable shows it, whether the load
		// succeeded or failed.
		container.setVisibility(LinearLayout.INVISIBLE);

		((TextView) findViewById(R.id.txt_title)).setText("详情");
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSetdateNext();
			}
		});
		before.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSetdateBefore();
			}
		});

		good.setOnClickListener(new OnClickListener() {// 赞
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				onSetPraises();
			}
		});

		comments.setOnClickListener(new OnClickListener() {// 留言（评论）
			@Override
			public void onClick(View v) {
				showKeyBoard(null);
			}
		});

		// These lists must exist before loadData finishes, because onSetPraises iterates praises
		// and onUpdateDiscuss reads both lists sizes.
		praises = new ArrayList<WorkcirclePraises>();
		discusses = new ArrayList<WorkcircleDiscuss>();
		images = new ArrayList<String>();
		handler = new Handler();
		mGoodView = new GoodView(this);

		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyBoard();
				// element is null before the first load completes, so there is nothing to delete
				// yet.
				if (element == null)
					return;
				delete(element);
			}
		});
		// Head images are drawn as circles, stretched to the view, and cached in memory only.
		userHeadImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
		initKeyboard();
		loadData();
	}

	/**
	 * Asks for confirmation first; on confirm it starts the report/delete request on a background
	 * thread and immediately finishes through onDeal without waiting for the response, so a failed
	 * request is only logged.
	 */
	public void delete(ReportElement element) {
		DialogHelper dialog = new DialogHelper(this, null);
		dialog.showDelDialog(new OnDialogListener() {

			@Override
			public void onClick() {
				new Thread(new Runnable() {

					@Override
					public void run() {
						HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
						args.put("msgId", element.getId());
						try {
							ServerHelper.RequestService("minva", "report/delete", args, Utility.GetApplication(ReportIteam.this));
						} catch (Exception e) {
							Utility.DebugError(e);
						}
					}
				}).start();
				onDeal();
			}
		});
	}
	/**
	 * Returns RESULT_OK with an empty intent and closes the screen.
	 */
	private void onDeal() {
		Intent data=new Intent();
		this.setResult(Activity.RESULT_OK, data);
		this.finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	/**
	 * 加载数据
	 */
	public void loadData() {
		// The loading dialog is shown on the calling thread and dismissed by the runnable posted
		// in the finally block, on both success and failure.
		final ProgressDialog pd = UIHelper.showLoadingDialog(ReportIteam.this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				String error = null;

				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
					args.put("msgId", data);
					HashMap<String, Object> result = ServerHelper.RequestService("minva", "report/get", args, Utility.GetApplication(ReportIteam.this));
					// A code of "0" means success; any other code sets the error and leaves the
					// fields unchanged.
					if (result.get("code").toString().equals("0")) {// 返回成功
						// 消息内容
						HashMap<String, Object> map = (HashMap<String, Object>) result.get("msg");
						Gson g = Utility.CreateGson();
						String js = Utility.CreateGson().toJson(map);
						Utility.DebugMsg(js);
						element = g.fromJson(js, ReportElement.class);

						// 赞
						Object[] ary = (Object[]) result.get("praiseList");
						g = Utility.CreateGson();
						js = Utility.CreateGson().toJson(ary);
						Utility.DebugMsg(js);
						praises = g.fromJson(js, new TypeToken<ArrayList<WorkcirclePraises>>() {
						}.getType());
						// 留言（评论）
						ary = (Object[]) result.get("discussList");
						g = Utility.CreateGson();
						js = Utility.CreateGson().toJson(ary);
						Utility.DebugMsg(js);
						discusses = g.fromJson(js, new TypeToken<ArrayList<WorkcircleDiscuss>>() {
						}.getType());

						ary = (Object[]) result.get("images");
						g = Utility.CreateGson();
						js = Utility.CreateGson().toJson(ary);
						Utility.DebugMsg(js);
						images = g.fromJson(js, new TypeToken<ArrayList<String>>() {
						}.getType());

						// Both runnables go to the same handler, and this one is posted first, so
						// the views are filled before the container is shown and the dialog is
						// dismissed.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 更新图片
								onUpdateImage();
								// 更新消息内容
								onUpdateMsg();
								// 更新时间
								onUpdateTime();
								// 更新赞
								onUpdatePraise();
								// 更新留言（评论）
								onUpdateDiscuss();
							}
						});
					} else {// 返回失败
						error = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "加载数据失败";
				} finally {
					// Copied to a final local so the anonymous runnable can read it.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							container.setVisibility(LinearLayout.VISIBLE);
							UIHelper.dismissLoadingDialog(pd, ReportIteam.this);
							if (finalError != null) {
								// The same message is shown for a failure code and for an
								// exception.
								ApplicationHelper.toastShort(ReportIteam.this, "加载数据失败");
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 表情和键盘工具栏
	 */
	public void initKeyboard() {
		// 初始化表情布局
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

		// 添加右侧固定按钮，点击时删除
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fixed button on the right of the bar calls kv_bar.del each time it is tapped.
		View moreFuncView = layoutInflater.inflate(R.layout.view_toolbtn_right_simple, null);
		moreFuncView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kv_bar.del();
			}
		});
		kv_bar.addFixedView(moreFuncView, true);
		
		// Multimedia and video buttons are hidden, which is why their callbacks below are empty.
		kv_bar.setMultimediaVisibility(false);
		kv_bar.setVideoVisibility(false);
		
		
		// 表情盒子
		kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(
				new EmoticonsToolBarView.OnToolBarItemClickListener() {

					@Override
					public void onToolBarItemClick(int index) {
						// Only toolbar indexes 3, 4 and 5 switch the bar to the matching page; any
						// other index is ignored.
						if (index == 3) {
							kv_bar.show(3);
						} else if (index == 4) {
							kv_bar.show(4);
						} else if (index == 5) {
							kv_bar.show(5);
						}
					}
				});

		// 表情翻页显示
		kv_bar.getEmoticonsPageView().addIViewListener(new IView() {

			@Override
			public void onItemDisplay(EmoticonBean ebBean) {
			}

			@Override
			public void onItemClick(EmoticonBean ebBean) {
				ebBean.getEventType();
			}

			@Override
			public void onPageChangeTo(int position) {
			}
		});
		kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

			@Override
			public void OnSendBtnClick(String msg) {
				// The text is read from the edit field rather than from msg; empty text returns
				// without sending anything.
				final String content = kv_bar.getEt_chat().getText().toString();
				if (content.isEmpty()) {
					return;
				}
				// The local comment carries the current user as creator and the current toUserId,
				// so it draws like a server comment until the next reload.
				final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
				discuss.setContent(content);
				discuss.setCreater_id(Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id());
				discuss.setCreater_name(Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getName());
				discuss.setCreatetime(new Date());
				discuss.setTo_user_id(toUserId);

				// The field is cleared and the keyboard hidden before the request starts, so the
				// text is gone even if sending fails.
				kv_bar.getEt_chat().getText().clear();
				hideKeyBoard();
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
						args.put("msgId", data);
						args.put("content", content);
						// toUser is null for a plain comment and the creator's id when replying.
						args.put("toUser", toUserId);
						boolean posted = false;
						try {
							HashMap<String, Object> map = ServerHelper.RequestService("minva", "report/discuss", args, Utility.GetApplication(ReportIteam.this));
							// String.valueOf turns a missing code into "null", which does not
							// equal "0", so a missing code counts as a failure.
							posted = "0".equals(String.valueOf(map.get("code")));
							hideKeyBoard();
						} catch (Exception e) {
							Utility.DebugError(e);
						}
						// On failure the comment added below is taken out of the list and the
						// comments are redrawn, followed by a toast.
						if (!posted) {
							handler.post(new Runnable() {
								public void run() {
									discusses.remove(discuss);
									onUpdateDiscuss();
									ApplicationHelper.toastShort(ReportIteam.this, "评论发送失败");
								}
							});
						}
					}
				}).start();

				// The comment is added to the local list and drawn at once, before the server
				// request finishes; a failed request removes it again and shows a toast.
				discusses.add(discuss);
				onUpdateDiscuss();
			}

			@Override
			public void OnVideoBtnClick() {

			}

			@Override
			public void OnMultimediaBtnClick() {

			}

			@Override
			public void OnKeyBoardStateChange(int state, int height) {

			}
		});

		// Any touch on the bottom container hides the keyboard and is consumed by returning true.
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyBoard();
				return true;
			}
		});

	}

	/**
	 * Stores the reply target for OnSendBtnClick, shows the input layout, focuses the edit field
	 * and toggles the soft keyboard open.
	 */
	public void showKeyBoard(Integer toUserId) {
		this.toUserId=toUserId;
		kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
		kv_bar.getEt_chat().setFocusable(true);
		kv_bar.getEt_chat().setFocusableInTouchMode(true);
		kv_bar.getEt_chat().requestFocus();
		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideKeyBoard() {
		kv_bar.hideAutoView();
	}

	/**
	 * 更新消息内容
	 */
	private void onUpdateMsg() {
		
		// The head image is requested only when a path is found for the author.
		String userHeadPath = UserHelper.getUserHeadPath(element.getUser_id(), Utility.GetApplication(this), null, null);
		if (userHeadPath != null) {
			imageLoader.displayImage(userHeadPath, iv_userHead, userHeadImageOptions);// 如果imageLoader为null时，调用该方法抛空指针异常
		}
		int user_id = Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id();
		// Only the report's author sees the delete button; for everyone else it stays invisible
		// but keeps its space.
		if (element.getUser_id().intValue() == user_id) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.INVISIBLE);
		}
		// 判断用户是否点赞
		for (WorkcirclePraises praises : this.praises) {
			if (praises.getPraiser_id() == user_id) {
				good.setImageResource(R.drawable.heart);
				break;
			}
		}

		// 如果消息内容为空隐藏内容
		if (TextUtils.isEmpty(element.getContent())) {
			tv_content.setVisibility(View.GONE);
		} else {
			tv_content.setText(element.getContent());
			tv_content.setVisibility(View.VISIBLE);
			setTextMsgLongClick(tv_content, element.getContent());
		}
		tv_userName.setText(element.getUser_name());
		// Tapping the author's name or head closes this screen.
		tv_userName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReportIteam.this.finish();
			}
		});
		iv_userHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportIteam.this.finish();

			}
		});
		tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
		if (!TextUtils.isEmpty(element.getLocation())) {
			tv_location.setVisibility(View.VISIBLE);
			tv_location.setText(element.getLocation());
		} else {
			tv_location.setVisibility(View.GONE);
		}

	}

	/**
	 * With no next id a toast reports the end; otherwise data moves to nid and loadData replaces
	 * element and all lists.
	 */
	private void onSetdateNext() {
		hideKeyBoard();

		if (element == null) {
			return;
		}
		if (element.getNid() == null) {
			Toast.makeText(this, "已经是最后一条", Toast.LENGTH_SHORT).show();
		} else {
			data = element.getNid();
			loadData();
		}
	}

	/**
	 * Mirror of onSetdateNext using pid, with a toast when there is no earlier report.
	 */
	private void onSetdateBefore() {
		hideKeyBoard();
		if (element == null) {
			return;
		}
		if (element.getPid() == null) {
			Toast.makeText(this, "已经是第一条", Toast.LENGTH_SHORT).show();
		} else {
			data = element.getPid();
			loadData();
		}
	}

	/**
	 * 发布时间
	 */
	private void onUpdateTime() {
		// Type 1 shows only the begin date, type 2 shows a begin-to-end range, and any other value
		// is treated as monthly with a range; each date string is cut to its first ten characters.
		if (element.getType() == 1) {
			tv_type.setText("日报");
			final String start_data = element.getBegin_date().substring(0, 10);
			tv_start_data.setText("(" + start_data + ")");
			tv_end_data.setText("");
		} else if (element.getType() == 2) {
			tv_type.setText("周报");
			final String start_data = element.getBegin_date().substring(0, 10);
			final String end_data = element.getEnd_date().substring(0, 10);
			tv_start_data.setText("(" + start_data + "~");
			tv_end_data.setText(end_data + ")");
		} else {
			final String start_data = element.getBegin_date().substring(0, 10);
			final String end_data = element.getEnd_date().substring(0, 10);
			tv_type.setText("月报");
			tv_start_data.setText("(" + start_data + "~");
			tv_end_data.setText(end_data + ")");
		}
	}

	/**
	 * 更新赞
	 */
	private void onUpdatePraise() {
		// The text is cleared first, so repeated calls rebuild the praise line instead of
		// appending to it.
		tv_praises.setText("");
		if (praises != null && praises.size() > 0) {
			rl_praises.setVisibility(View.VISIBLE);
			// A one-character string carries the praise icon as a vertically centered image span
			// over index 0 to 1.
			SpannableString Span = new SpannableString(" ");
			Drawable dra = getResources().getDrawable(R.drawable.workcircle_praise);
			dra.setBounds(0, 0, dra.getIntrinsicWidth(), dra.getIntrinsicHeight());
			Span.setSpan(new VerticalImageSpan(dra), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_praises.append(Span);
			tv_praises.append(" ");

			for (int i = 0; i < praises.size(); i++) {
				final WorkcirclePraises wp = praises.get(i);
				// Entries without a name are skipped, but the separator test uses the list index:
				// with three named praises, indexes 0 and 1 get a separator and index 2 does not.
				if (TextUtils.isEmpty(wp.getPraiser_name())) {
					continue;
				}
				SpannableString spanP = new SpannableString(wp.getPraiser_name());
				spanP.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(Color.parseColor("#7888a9"));
						ds.setUnderlineText(false);// 去除下划线
					}

					@Override
					public void onClick(View widget) {
						hideKeyBoard();
						Intent intent = new Intent(ReportIteam.this, ReportDetail.class);
						intent.putExtra("userid", wp.getPraiser_id());
						intent.putExtra("name", wp.getPraiser_name());
						// Request code 1001 makes onActivityResult reload this report when the
						// opened screen returns RESULT_OK.
						ReportIteam.this.startActivityForResult(intent, 1001);
					}
				}, 0, wp.getPraiser_name().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_praises.append(spanP);
				if (i < praises.size() - 1) {
					tv_praises.append("、");
				}
			}
			// LinkMovementMethod is needed for the clickable name spans to receive taps.
			tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
			tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
			// Long presses on the praise line are consumed with no action.
			tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		} else {
			rl_praises.setVisibility(View.GONE);
		}
	}

	/**
	 * Refuses a second praise from the same user with a toast. Otherwise it sends report/praise on
	 * a background thread and plays the +1 animation. It then sets the heart icon, adds a local
	 * praise entry and redraws the line. A failed request is only logged and the local entry
	 * stays.
	 */
	public void onSetPraises() {
		for (WorkcirclePraises praises : this.praises) {
			if (praises.getPraiser_id() == Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id().intValue()) {
				Toast.makeText(ReportIteam.this, "您已经赞过了", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		WorkcirclePraises praises = new WorkcirclePraises();
		praises.setCreatetime(new Date());
		praises.setPraiser_id(Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id());
		praises.setPraiser_name(Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getName());

		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
				args.put("msgId", data);
				try {
					ServerHelper.RequestService("minva", "report/praise", args, Utility.GetApplication(ReportIteam.this));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();

		mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
		mGoodView.show(good);
		good.setImageResource(R.drawable.heart);

		this.praises.add(praises);
		onUpdatePraise();
	}

	/**
	 * 更新留言（评论）
	 */
	private void onUpdateDiscuss() {
		// All rows are removed first, so each call rebuilds the whole comment list from discusses.
		ll_discusses.removeAllViews();

		for (final WorkcircleDiscuss wd : discusses) {
			TextView discuss = new TextView(ReportIteam.this);
			// Comments without a creator name are skipped; the TextView created for them is
			// discarded.
			if (TextUtils.isEmpty(wd.getCreater_name())) {
				continue;
			}
			SpannableString spanS;
			// Three cases: no target shows only the creator's name. A target different from the
			// creator shows the creator, the reply word and the target's name, which is looked up
			// by id. A target equal to the creator shows only the creator.
			if (wd.getTo_user_id() == null) {
				spanS = setSpannable(wd.getCreater_id(), wd.getCreater_name());
			} else {
				if(!wd.getTo_user_id().equals(wd.getCreater_id())){
					discuss.append(setSpannable(wd.getCreater_id(), wd.getCreater_name()));
					discuss.append("回复");
					String user_name = UserHelper.getUserNameById(wd.getTo_user_id(), ReportIteam.this,null);
					spanS = setSpannable(wd.getTo_user_id(), user_name);
				}else{
					spanS = setSpannable(wd.getCreater_id(), wd.getCreater_name());
				}
			}
			discuss.append(spanS);
			discuss.append("：");
			// Appends the comment text, turning bracketed emoticon codes into images.
			setContent(discuss, wd.getContent());
			discuss.setPadding(DensityHelper.dip2px(this, 5), DensityHelper.dip2px(this, 2),
					DensityHelper.dip2px(this, 5), DensityHelper.dip2px(this, 2));
			discuss.setMovementMethod(LinkMovementMethod.getInstance());
			discuss.setBackgroundResource(R.drawable.tapable_dark_selector);
			setTextMsgLongClick(discuss, wd.getContent());
			// Tapping another user's comment opens the keyboard in reply mode with that creator as
			// target; tapping one's own comment does nothing.
			discuss.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int user_id = Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id();
					if (wd.getCreater_id() != null && wd.getCreater_id().intValue() != user_id) {
						showKeyBoard(wd.getCreater_id());
					}
				}
			});
			ll_discusses.addView(discuss);
		}
		// The divider is hidden only when there are neither comments nor praises.
		if (discusses.size() <= 0 && praises.size() <= 0) {
			iv_line.setVisibility(View.GONE);
		} else {
			iv_line.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 更新图片
	 */
	private void onUpdateImage() {
		// Column count depends on image count: 1 image gives 1 column, 2 or 4 give 2, and any
		// other count gives 3. For example, 4 images form a 2 by 2 grid and 5 images use 3
		// columns. With no images the grid's visibility is left as it is.
		if (images != null && images.size() > 0) {
			gv_img.setVisibility(View.VISIBLE);
			if (images.size() == 1) {
				gv_img.setNumColumns(1);
			} else if (images.size() == 2 || images.size() == 4) {
				gv_img.setNumColumns(2);
			} else {
				gv_img.setNumColumns(3);
			}
			gv_img.setAdapter(new WorkcircleImageGridAdapter(images, ReportIteam.this));
			gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					hideKeyBoard();
					imageBrower(position, images);
				}
			});

		}
	}

	/**
	 * Builds a name colored like a link without underline; tapping it hides the keyboard and opens
	 * ReportDetail for that user with request code 1001.
	 */
	private SpannableString setSpannable(final Integer id, final String name) {
		SpannableString spanS = new SpannableString(name);
		spanS.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#7888a9"));
				ds.setUnderlineText(false);// 去除下划线
			}

			@Override
			public void onClick(View widget) {
				hideKeyBoard();
				Intent intent = new Intent(ReportIteam.this, ReportDetail.class);
				intent.putExtra("userid", id);
				intent.putExtra("name", name);
				ReportIteam.this.startActivityForResult(intent, 1001);
			}
		}, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanS;
	}

	/**
	 * Emoticon parsing runs only when the text contains both "[" and "]"; other text is appended
	 * as plain text.
	 */
	private void setContent(TextView tv, String content) {
		if (content.contains("[") && content.contains("]")) {
			SpannableStringBuilder span = new SpannableStringBuilder(content);
			span.clearSpans();
			EmoticonsRexgexUtils.setTextFace(ReportIteam.this, tv, content, span, -2, -2);
			tv.append(span);
		} else {
			tv.append(content);
		}
	}

	/**
	 * Opens the image pager at the tapped position, passing the whole URL list and the "web" flag.
	 */
	protected void imageBrower(int position, List<String> urls) {
		Intent intent = new Intent(ReportIteam.this, WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		startActivity(intent);
	}

	// 文本消息复制
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				hideKeyBoard();
				DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
				dialog.showDialog(new OnDialogListener() {
					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());
					}
				});
				return true;
			}
		});
	}
	
	/**
	 * Only request 1001 with RESULT_OK reloads the current report; every other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode ==Activity.RESULT_OK) {
			switch (requestCode) {
			case 1001:
				loadData();
				break;
			default:
				break;
			}
		}
	}
}
