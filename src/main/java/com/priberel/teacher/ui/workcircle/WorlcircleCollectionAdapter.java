/*
 * Lists the user's favorited workcircle posts. getView reuses a ViewHolder per row, hides the
 * praise, comment and collect controls, and repurposes the delete view as a "取消收藏" button. It then
 * fills the image grid, avatar, text, article link, name, time, location and tag. Cancelling asks
 * for confirmation, calls the cancelFavorite endpoint on a worker thread, and on success removes
 * the element and refreshes on the main thread; failures are toasted. Taps open WorkcircleWeb,
 * WorkcircleDetailed (request code 1001) or the image pager, and setData must be called before the
 * list is shown, because getCount reads mList.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class WorlcircleCollectionAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds the caller's list reference as given; cancelCollection removes elements from this same
	 * list.
	 */
	private List<WorkcircleElement> mList;
	private int msgId = 0;
	private ImageLoader imageLoader;
	private DisplayImageOptions userHeadImageOptions;
	/**
	 * Created in the constructor, so posted runnables run on the thread that built the adapter,
	 * which is expected to be the main thread.
	 */
	private Handler handler;

	/**
	 * The constructor takes a WorkcircleCollection, which is later cast to Activity for
	 * startActivityForResult and overridePendingTransition.
	 */
	public WorlcircleCollectionAdapter(WorkcircleCollection context1) {
		context = context1;
		handler = new Handler();

		// Avatar options: RGB_565 bitmaps, memory cache only, drawn as circles, and reset before
		// loading so a recycled row does not keep showing the previous avatar.
		userHeadImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);

	}

	/*
	 * 数据适配
	 */
	public void setData(List<WorkcircleElement> mList1) {
		mList = mList1;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public WorkcircleElement getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift when an element is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A fresh row is inflated only when there is no view to recycle; its child lookups are
		// cached in a ViewHolder stored as the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.workcircle_item, parent, false);
			// Some holder fields share an id: xian and iv_line are both R.id.iv_line, lan and
			// rl_praises are both R.id.rl_praises, and lan1 and ll_discusses are both
			// R.id.ll_discusses.
			holder.gv_img = (NoScrollGridView) convertView.findViewById(R.id.gv_img);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.lan = (RelativeLayout) convertView.findViewById(R.id.rl_praises);
			holder.lan1 = (LinearLayout) convertView.findViewById(R.id.ll_discusses);
			holder.xian = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.comments = (ImageView) convertView.findViewById(R.id.comments);
			holder.collect = (ImageView) convertView.findViewById(R.id.collect);
			holder.iv_userHead = (ImageView) convertView.findViewById(R.id.iv_userHead);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.iv_article = (ImageView) convertView.findViewById(R.id.iv_article);
			holder.tv_article = (TextView) convertView.findViewById(R.id.tv_article);
			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.tv_praises = (TextView) convertView.findViewById(R.id.tv_praises);
			holder.ll_discusses = (LinearLayout) convertView.findViewById(R.id.ll_discusses);
			holder.ll_article = (LinearLayout) convertView.findViewById(R.id.ll_article);
			holder.rl_praises = (RelativeLayout) convertView.findViewById(R.id.rl_praises);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final WorkcircleElement element = getItem(position);
		// These controls are reset on every bind because recycled rows keep the visibility set for
		// an earlier element.
		holder.collect.setVisibility(View.INVISIBLE);
		holder.good.setVisibility(View.INVISIBLE);
		holder.comments.setVisibility(View.INVISIBLE);
		holder.xian.setVisibility(View.GONE);
		holder.lan.setVisibility(View.GONE);
		holder.lan1.setVisibility(View.GONE);

		holder.delete.setText("取消收藏");
		holder.delete.setVisibility(View.VISIBLE);
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelCollection(element);
			}
		});

		// Captured once so both name and avatar click handlers open the same user's page.
		final int userid = mList.get(position).getUser_id();
		if (mList != null && mList.size() > 0) {
			holder.gv_img.setVisibility(View.VISIBLE);
			// Columns follow the image count: 1 image gives one column, 2 or 4 give two (four
			// forms a 2×2 grid), and any other count gives three, e.g. 5 images lay out as 3 + 2.
			if (element.getImages().size() == 1) {
				holder.gv_img.setNumColumns(1);
			} else if (element.getImages().size() == 2 || element.getImages().size() == 4) {
				holder.gv_img.setNumColumns(2);

			} else {
				holder.gv_img.setNumColumns(3);
			}

			holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
			holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// This position is the tapped image's index within the element, not the row
					// position it shadows.
					imageBrower(position, element.getImages());
				}
			});

			String userHeadFile = UserHelper.getUserHeadPath(element.getUser_id(), Utility.GetApplication(context), null, null);
			if (userHeadFile != null) {
				imageLoader.displayImage(userHeadFile, holder.iv_userHead, userHeadImageOptions);
			}

			// Empty or null content hides the text view; otherwise long-pressing the text offers
			// to copy it.
			if (TextUtils.isEmpty(element.getContent())) {
				holder.tv_content.setVisibility(View.GONE);
			} else {
				holder.tv_content.setText(element.getContent());
				holder.tv_content.setVisibility(View.VISIBLE);
				setTextMsgLongClick(holder.tv_content, element.getContent());
			}
			// The article block appears only when there is an article url; its image is optional
			// and its title falls back to the url itself.
			if (TextUtils.isEmpty(element.getArticle_url())) {
				holder.ll_article.setVisibility(View.GONE);
			} else {
				holder.ll_article.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(element.getArticle_image())) {
					holder.iv_article.setVisibility(View.VISIBLE);
					imageLoader.displayImage(element.getArticle_image(), holder.iv_article);
				} else {
					holder.iv_article.setVisibility(View.GONE);
				}
				String title = element.getArticle_title();
				if (TextUtils.isEmpty(title)) {
					title = element.getArticle_url();
				}
				holder.tv_article.setText(title);
				holder.tv_article.getPaint().setFakeBoldText(true);

				// Opens WorkcircleWeb with the element's id as "msgId", so that page builds its
				// forward, favorite and copy menu whenever the id is nonzero.
				holder.ll_article.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, WorkcircleWeb.class);
						intent.putExtra("msgId", element.getId());
						intent.putExtra("url", element.getArticle_url());
						context.startActivity(intent);
					}
				});

			}

			holder.tv_userName.setText(element.getUser_name());
			holder.tv_userName.getPaint().setFakeBoldText(true);
			// Name and avatar taps both open WorkcircleDetailed for this user with request code
			// 1001, so the hosting activity's onActivityResult sees the return.
			holder.tv_userName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity) context).startActivityForResult(intent, 1001);

				}
			});
			holder.iv_userHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity) context).startActivityForResult(intent, 1001);
				}
			});
			// The raw create time is turned into display text by DateHelper.HumanDate with both
			// flags false.
			holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
			if (!TextUtils.isEmpty(element.getLocation())) {
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(element.getLocation());
			} else {
				holder.tv_location.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(element.gettag())) {
				holder.tv_tag.setVisibility(View.VISIBLE);
				holder.tv_tag.setText(element.gettag());
			} else {
				holder.tv_tag.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	public class ViewHolder {
		ImageView iv_userHead;// 头像
		TextView tv_userName;// 名字
		TextView tv_content;// 内容
		ImageView iv_article;// 文章图片
		TextView tv_article;// 【标题】文章内容
		LinearLayout ll_article;// 【标题】文章内容
		TextView tv_tag;// 标签
		TextView tv_location;// 地址
		TextView tv_time;// 创建时间
		TextView tv_praises;// 点赞
		ImageView good, comments, collect;// 点赞，评论，收藏
		TextView delete;// 删除按钮
		LinearLayout lan1; // 评论、赞view
		NoScrollGridView gv_img; // 图片
		LinearLayout ll_discusses; // 评论
		RelativeLayout lan;// 赞容器
		ImageView iv_line;// 分隔线
		ImageView xian;// 分隔线
		RelativeLayout rl_praises; // 赞

	}

	/**
	 * Asks for confirmation first; only the dialog's confirm callback starts the network request.
	 */
	public void cancelCollection(final WorkcircleElement element) {
		final String message = "确定要取消收藏吗?";
		DialogHelper dh = new DialogHelper(context, message);
		dh.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {

				new Thread(new Runnable() {
					// Stays null on success, which is how the final posted runnable knows to show
					// no toast.
					String error = null;

					@Override
					public void run() {
						HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
						args.put("msgId", element.getId());

						try {
							HashMap<String, Object> result = ServerHelper.RequestService("sys", "workcircle/cancelFavorite", args,
									Utility.GetApplication(context));

							// On code "0" the removal and refresh are posted to the main thread,
							// so the list is changed on the same thread that redraws it.
							if (result.containsKey("code") && result.get("code").toString().equals("0")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										mList.remove(element);
										reflesh();
									}
								});
							} else if (result.containsKey("message")) {
								error = "取消收藏失败: " + result.get("message").toString();
							} else {
								error = "取消收藏失败";
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
							error = "取消收藏失败: " + ex.getMessage();
						} finally {
							// Always posted last, after any success runnable, and shows a toast
							// only when an error message was set.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!TextUtils.isEmpty(error)) {
										Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}).start();
			}
		});
	}

	/*
	 * 刷新列表
	 */
	public void reflesh() {
		// notifyDataSetChanged makes the list call getCount and getView again against the current
		// mList.
		notifyDataSetChanged();
	}

	/*
	 * 长按响应
	 */
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Each long press builds a new confirmation dialog; confirming copies the given
				// text to the clipboard.
				DialogHelper dh = new DialogHelper(tv.getContext(), "复制");
				dh.showDialog(new DialogHelper.OnDialogListener() {
					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());
					}
				});
				// Returning true consumes the long press so no ordinary click follows it.
				return true;
			}
		});
	}

	/**
	 * 
	 * @param position
	 * @param urls
	 */
	protected void imageBrower(int position, List<String> urls) {
		// Opens the image pager at the tapped index with the flag "web"; the url list is sent as
		// Serializable, so it must be a serializable list type at runtime, such as ArrayList.
		Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);// 第一个界面淡出
																						// ，第二个界面淡入
	}
}
