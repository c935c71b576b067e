/*
 * Binds each work-circle post in a list to a reused row view. Each row gets the avatar, name,
 * time, location, tag, text, image grid, article link, praise names and comment lines, plus click
 * handlers that open the detail, comment, web, attachment and image-viewer screens. Server actions
 * (delete, favorite, forward, praise) run on new background threads. Their outcome is posted back
 * through the Handler made in the constructor, which edits mList and calls reflesh. The adapter
 * keeps the caller's own list object, so removals and added praises show up there too. Several
 * handlers cast the Context to WorkCircleActivity or Activity, so the adapter has to be built with
 * such an activity.
 */
package com.priberel.teacher.ui.workcircle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.ui.widget.VerticalImageSpan;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppWorkCircleAdapter extends BaseAdapter {


	/**
	 * Created without arguments, so it binds to the Looper of the thread that builds the adapter;
	 * worker threads post every UI change and Toast through it.
	 */
	private Handler handler = null;
	private DisplayImageOptions userHeadImageOptions;    //头像加载选项
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * The same list object passed in by the caller, not a copy; getCount and getItem read it
	 * directly, and delete and praises change it in place.
	 */
	private List<WorkcircleElement> mList;
	/**
	 * One floating-text view reused for every praise animation in the list.
	 */
	private GoodView mGoodView;
	public AppWorkCircleAdapter(Context context, List<WorkcircleElement> mList) {
		this.context = context;
		this.mList = mList;
		handler=new Handler();
		mGoodView = new GoodView(context);
		// Avatar options: RGB_565 uses two bytes per pixel, resetViewBeforeLoading clears a
		// recycled row's old avatar while the new one loads, images are cached in memory only, and
		// CircleBitmapDisplayer draws them round.
		userHeadImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// This loader serves both the avatars and the article thumbnails.
		imageLoader=BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);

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
		// The position doubles as the id, so ids shift when an item before it is removed.
		return position;
	}

	/**
	 * Holds the row's views, found once when the row is inflated, so later binds of a recycled row
	 * skip findViewById.
	 */
	public class ViewHolder {
		NoScrollGridView gv_img; //图片
		TextView tv_content;	//内容
		TextView tv_article;
		ImageView attachment;	//带附件的时候显示
		ImageView iv_article;
		LinearLayout ll_article;
		ImageView iv_userHead; 	//用户头像
		TextView tv_userName; 	//用户姓名
		TextView tv_location; 	//用户地址
		TextView tv_tag; 		//用户标签
		TextView tv_time;	//时间
		ImageView iv_line;
		TextView delete;
		ImageView good;
		ImageView comments;
		ImageView collect;		//收藏
		TextView tv_praises;
		RelativeLayout rl_praises;
		LinearLayout ll_discusses;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflate only when the ListView offers no recycled row; attachToRoot is false because the
		// ListView adds the row itself.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.workcircle_item, parent, false);
			//网格和按钮
			holder.gv_img = (NoScrollGridView) convertView.findViewById(R.id.gv_img);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.comments = (ImageView) convertView.findViewById(R.id.comments);
			holder.attachment=(ImageView)convertView.findViewById(R.id.iv_attachment);
			holder.tv_tag=(TextView)convertView.findViewById(R.id.tv_tag);
			holder.collect = (ImageView)convertView.findViewById(R.id.collect);
			//用户头像
			holder.iv_userHead = (ImageView) convertView.findViewById(R.id.iv_userHead);
			//文本
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.iv_article = (ImageView) convertView.findViewById(R.id.iv_article);
			holder.tv_article = (TextView)convertView.findViewById(R.id.tv_article);
			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			//删除
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			//显示赞
			holder.tv_praises = (TextView) convertView.findViewById(R.id.tv_praises);
			holder.ll_discusses = (LinearLayout) convertView.findViewById(R.id.ll_discusses);
			holder.ll_article=(LinearLayout)convertView.findViewById(R.id.ll_article);
			holder.rl_praises=(RelativeLayout)convertView.findViewById(R.id.rl_praises);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//删除按钮
		int userid =mList.get(position).getUser_id();//发布者id
		int user_id=Utility.GetApplication(context).getCurrentUser(false).getUser_id();//用户id
		//删除按钮，判断当前用户是否为自己
		if(userid==user_id){
			holder.delete.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
			// shift between own and others' posts.
			holder.delete.setVisibility(View.INVISIBLE);
		}
		final WorkcircleElement element = getItem(position);
		//点赞按钮
		holder.good.setImageResource(R.drawable.workcircle_unpraise);

		for (WorkcirclePraises wp : element.getPraises()) {
			if (wp.getPraiser_id().intValue()==user_id) {
				holder.good.setImageResource(R.drawable.heart);
				break;
			}
		}


		if ((element.getAttachs()!=null)&&element.getAttachs().size()>0){   //附件按钮存在与隐藏
			holder.attachment.setVisibility(View.VISIBLE);
		}
		else {
			holder.attachment.setVisibility(View.GONE);
		}


		// Listeners are set again on every bind so they capture this row's element, replacing the
		// ones left from the row's previous post.
		holder.attachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent =new Intent(context,WorkcircleAttachment.class);
				// The whole element goes in the extra under the key "attachemnt", so the
				// attachment screen must read that same key.
				intent.putExtra("attachemnt",element);
				context.startActivity(intent);
			}
		});
		//删除的点击事件
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(element);
			}
		});
		holder.good.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				praises(element, holder.good);
			}
		});
		//评论
		holder.comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((WorkCircleActivity) context).setCommentWorkcircle(position);
				Intent intent = new Intent();
				intent.setClass(context, WorkcircleCommentActivity.class);
				intent.putExtra("data", element);
				intent.putExtra("toUserId", 0);
				((WorkCircleActivity) context).startActivityForResult(intent, 1006);
				((WorkCircleActivity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		//收藏
		holder.collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an article URL only a favorite confirm is offered; with one, a choice
				// dialog maps index 0 to favorite and 1 to forward, and any other index does
				// nothing.
				if (TextUtils.isEmpty(element.getArticle_url())){
					new DialogHelper(context, "收藏").showDialog(new DialogHelper.OnDialogListener() {
						@Override
						public void onClick() {
							onSellect(element.getId(), "workcircle/favorite", "收藏");
						}
					});
				}else {
					new DialogHelper(context, "收藏","转发").showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
						@Override
						public void onClick(int which) {
							switch (which) {
								case 0:
									onSellect(element.getId(), "workcircle/favorite", "收藏");
									break;
								case 1:
									onSellect(element.getId(), "workcircle/forward", "转发");
									break;
								default:
									break;
							}
						}
					});
				}
			}
		});
		//布局
		if (mList != null && mList.size() > 0) {
			//显示网格布局
			holder.gv_img.setVisibility(element.getImages().size() > 0 ? View.VISIBLE : View.GONE);
			//根据图片数量修改图片的大小
			ViewGroup.LayoutParams layoutParams = holder.gv_img.getLayoutParams();
			// Grid size follows the image count. 1 image gives 1 column in 120dp, 2 or 4 give 2
			// columns in 181dp (so 4 forms a 2x2 block), and every other count gives 3 columns in
			// 242dp. For example, 5 images fill 3 columns over two rows. With 0 images the else
			// branch also runs, but the grid is already GONE.
			if (element.getImages().size() == 1) {
				holder.gv_img.setNumColumns(1);
				layoutParams.width = DensityHelper.dip2px(convertView.getContext(), 120);
				layoutParams.height = DensityHelper.dip2px(convertView.getContext(), 120);
				holder.gv_img.setLayoutParams(layoutParams);
			} else if (element.getImages().size() == 2 || element.getImages().size() == 4) {
				holder.gv_img.setNumColumns(2);
				layoutParams.width = DensityHelper.dip2px(convertView.getContext(), 181);
				layoutParams.height = DensityHelper.dip2px(convertView.getContext(), 181);
				holder.gv_img.setLayoutParams(layoutParams);
			} else {
				holder.gv_img.setNumColumns(3);
				layoutParams.width = DensityHelper.dip2px(convertView.getContext(), 242);
				layoutParams.height = DensityHelper.dip2px(convertView.getContext(), 242);
				holder.gv_img.setLayoutParams(layoutParams);
			}
			//设置内容
			if (TextUtils.isEmpty(element.getContent())) {
				holder.tv_content.setVisibility(View.GONE);
			} else {
				holder.tv_content.setText(element.getContent());
				holder.tv_content.setVisibility(View.VISIBLE);
				setTextMsgLongClick(holder.tv_content,element.getContent());
			}
			//设置网格,显示图片
			holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
			holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//跳转浏览大图
					imageBrower(position, element.getImages());
				}
			});
			//用户头像
			String userHeadPath = UserHelper.getUserHeadPath(element.getUser_id(), Utility.GetApplication(context),null,null);
			// If the head path is null, no load happens, and the recycled row's avatar is cleared.
			if(userHeadPath != null){
				imageLoader.displayImage(userHeadPath, holder.iv_userHead, userHeadImageOptions);
			} else {
				imageLoader.cancelDisplayTask(holder.iv_userHead);
				holder.iv_userHead.setImageDrawable(null);
			}
			//文章链接
			//如果没有url地址叧隐藏，如果有，判断图片是否存在，然后判断title是否存在，如果title不存在则提示url地址
			if(TextUtils.isEmpty(element.getArticle_url())){
				holder.ll_article.setVisibility(View.GONE);
			}
			else
			{
				holder.ll_article.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(element.getArticle_image())){
					holder.iv_article.setVisibility(View.VISIBLE);
					imageLoader.displayImage(element.getArticle_image(), holder.iv_article);
				}else{
					holder.iv_article.setVisibility(View.GONE);
				}
				String title=element.getArticle_title();
				if(TextUtils.isEmpty(title))
					title=element.getArticle_url();
				//标签设置
				holder.tv_article.setText(title);
				holder.tv_article.getPaint().setFakeBoldText(true);
				holder.ll_article.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, WorkcircleWeb.class);
						// Opens the web screen with the post id and URL, using request code 1001,
						// the same code as the profile screens.
						intent.putExtra("msgId", element.getId());
						intent.putExtra("url", element.getArticle_url());
						((Activity)context).startActivityForResult(intent, 1001);
					}
				});
			}

			//用户名字获取
			holder.tv_userName.setText(element.getUser_name());
			holder.tv_userName.getPaint().setFakeBoldText(true);
			//用户姓名点击事件
			holder.tv_userName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, WorkcircleDetailed.class);
					// userid is the publisher id read at the top of getView, captured here as an
					// effectively final local.
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity)context).startActivityForResult(intent, 1001);
				}
			});
			//头像点击事件
			holder.iv_userHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity)context).startActivityForResult(intent, 1001);
				}
			});
			//时间显示，人性化
			holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
			//地点有的则显示，没有不显示
			if(!TextUtils.isEmpty(element.getLocation())){
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(element.getLocation());
			}else{
				holder.tv_location.setVisibility(View.GONE);
			}
			//设置标签
			if(!TextUtils.isEmpty(element.gettag())){
				holder.tv_tag.setVisibility(View.VISIBLE);
				holder.tv_tag.setText(element.gettag());
			}else{
				holder.tv_tag.setVisibility(View.GONE);
			}

			//点赞列表
			holder.tv_praises.setText("");
			if (element.getPraises().size() > 0) {
				holder.rl_praises.setVisibility(View.VISIBLE);
				// A single space carries the praise icon as an image span, then a plain space
				// separates it from the names.
				SpannableString spannableString = new SpannableString(" ");
				//点赞图标
				Drawable drawable = context.getResources().getDrawable(R.drawable.workcircle_praise);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				spannableString.setSpan(new VerticalImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_praises.append(spannableString);
				holder.tv_praises.append(" ");
				//遍历赞，设置点击事件等内容
				for (int i = 0; i < element.getPraises().size(); i++) {
					final WorkcirclePraises wp = element.getPraises().get(i);
					// Praisers with empty names are skipped. A separator "、" follows each entry
					// except the one at the last index, so praisers A, B, C render as icon A、B、C,
					// each name tapping through to its profile.
					if (!TextUtils.isEmpty(wp.getPraiser_name())) {
						SpannableString spannable_praiser = new SpannableString(wp.getPraiser_name());
						//设置点击事件|去除下划线
						spannable_praiser.setSpan(
							new ClickableSpan(){
								@Override
								public void updateDrawState(TextPaint ds) {
									ds.setColor(Color.parseColor("#7888a9"));
									ds.setUnderlineText(false);
								}
								@Override
								public void onClick(View widget) {
									Intent intent = new Intent(context, WorkcircleDetailed.class);
									intent.putExtra("userid", wp.getPraiser_id());
									intent.putExtra("name", wp.getPraiser_name());
									((Activity)context).startActivityForResult(intent, 1001);
								}
							}, 0, wp.getPraiser_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						holder.tv_praises.append(spannable_praiser);
						if (i < element.getPraises().size() - 1) {
							holder.tv_praises.append("、");
						}
					}
				}
				//点击高亮色变动
				holder.tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
				holder.tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
				// Returning true consumes the long press, so no further long-click handling
				// happens on the praise line.
				holder.tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
			}else{
				//没有点赞
				holder.rl_praises.setVisibility(View.GONE);
			}
			//添加评论布局
			holder.ll_discusses.removeAllViews();
			for (final WorkcircleDiscuss wd : element.getDiscusses()) {
				SpannableString spannableString;
				TextView t= new TextView(context);
				// Comments whose creator name is empty produce no line.
				if(TextUtils.isEmpty(wd.getCreater_name())){
					continue;
				}
				// Label rules: with no target, or a target equal to the creator, the line reads
				// Creator：content; otherwise it reads Creator回复Target：content, with the target's
				// name looked up by id. Both names are tappable.
				if (wd.getTo_user_id() == null) {
					spannableString = setSpannable(wd.getCreater_id(), wd.getCreater_name());
				} else {
					if (!wd.getTo_user_id().equals(wd.getCreater_id())) {
						t.append(setSpannable(wd.getCreater_id(), wd.getCreater_name()));
						t.append("回复");
						String userName = UserHelper.getUserNameById(wd.getTo_user_id(), context, null);
						spannableString = setSpannable(wd.getTo_user_id(), userName);
					} else {
						spannableString = setSpannable(wd.getCreater_id(), wd.getCreater_name());
					}
				}
				t.append(spannableString);
				t.append("：");
				//设置内容
				setContent(t, wd.getContent());
				t.setPadding(DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2), DensityHelper.dip2px(context, 5),
					DensityHelper.dip2px(context, 2));
				t.setMovementMethod(LinkMovementMethod.getInstance());
				t.setBackgroundResource(R.drawable.tapable_dark_selector);
				//长按复制
				setTextMsgLongClick(t, wd.getContent());
				t.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WorkCircleActivity) context).setCommentWorkcircle(position);
						// The position is always recorded, but the reply screen opens only when
						// the commenter is known and is not the current user, with toUserId set to
						// that commenter.
						if (wd.getCreater_id() != null && wd.getCreater_id().intValue() != user_id) {
							Intent intent = new Intent();
							intent.setClass(context, WorkcircleCommentActivity.class);
							intent.putExtra("data", element);
							intent.putExtra("toUserId", wd.getCreater_id());
							((WorkCircleActivity) context).startActivityForResult(intent, 1006);
							((WorkCircleActivity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					}
				});
				//添加到线性布局
				holder.ll_discusses.addView(t);
			}
			//是否显示分割线
			if (element.getDiscusses().size() > 0 || element.getPraises().size() > 0) {
				holder.iv_line.setVisibility(View.VISIBLE);
			}
			else {
				holder.iv_line.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Makes the whole name one uncoloured-underline link in #7888a9 that opens that user's profile
	 * with request code 1001; name.length() is read, so name must not be null.
	 */
	private SpannableString setSpannable(final Integer id, final String name) {
		SpannableString spannableString = new SpannableString(name);
				spannableString.setSpan(
					new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(Color.parseColor("#7888a9"));
							ds.setUnderlineText(false);
						}
						@Override
						public void onClick(View widget) {
							Intent intent = new Intent(context,WorkcircleDetailed.class);
							intent.putExtra("userid", id);
							intent.putExtra("name", name);
							((Activity) context).startActivityForResult(intent, 1001);
					}
				}, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}


	/**
	 * Emoticon parsing runs only when the text holds both '[' and ']', e.g. "[smile]hi"; "hello"
	 * is appended as is. contains is called on content, so it must not be null.
	 */
	private void setContent(TextView t, String content) {
		SpannableStringBuilder stringBuilder;
		if (content.contains("[") && content.contains("]")) {
			stringBuilder = new SpannableStringBuilder(content);
			// The builder is built from a plain String, and its spans are cleared before
			// setTextFace adds the emoticon spans.
			stringBuilder.clearSpans();
			EmoticonsRexgexUtils.setTextFace(context, t, content, stringBuilder, -2, -2);
			t.append(stringBuilder);
		} else {
			t.append(content);
		}
	}



	/**
	 * The URL list is cast to Serializable for the extra, so the List instance must be
	 * serializable or the cast throws; "web" marks the images as remote URLs and image_index picks
	 * the first page.
	 */
	protected void imageBrower(int position, List<String> urls2) {
		Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls", (Serializable) urls2);
		intent.putExtra("image_flag", "web");
		intent.putExtra("image_index", position);
		context.startActivity(intent);
		((WorkCircleActivity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}


	//长按复制
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new DialogHelper(tv.getContext(), "复制").showDialog(new DialogHelper.OnDialogListener() {

					@Override
					public void onClick() {
						// 复制文本
						Utility.CopyText(content, tv.getContext());
					}
				});
				return true;
			}
		});
	}

	//删除工作圈的方法
	public void delete(final WorkcircleElement element) {
		// The item is removed locally only after the server confirms the delete. A failed delete
		// is logged, shown in a Toast, and the item stays in the list.
		new DialogHelper(context, null).showDelDialog(new DialogHelper.OnDialogListener() {

			@Override
			public void onClick() {
				// 删除
				new Thread(new Runnable() {

					public void run() {
						// Only the message id is added to the default argument map for the
						// "workcircle/delete" call.
						HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
						args.put("msgId", element.getId());
						try {
							HashMap<String, Object> result = ServerHelper.RequestService("sys", "workcircle/delete", args, Utility.GetApplication(context));
							// Only a "code" of "0" counts as success; a missing code, any other
							// code, or an exception falls through to the failure Toast.
							if (result.containsKey("code") && result.get("code").toString().equals("0")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										//更新工作圈的UI
										mList.remove(element);
										// Removal and refresh run on the Handler's thread because
										// adapter data and notifyDataSetChanged must change on the
										// UI thread.
										reflesh();
									}
								});
								// Returning here skips the failure Toast below.
								return;
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		});
	}
	/**
	 * Rebinds every visible row; call it on the Handler's thread, as delete and praises do.
	 */
	public  void reflesh() {
		this.notifyDataSetChanged();
	}
	/**
	 * Sends one favorite or forward request for a post and reports the outcome. The shown message
	 * is flag plus 成功 when "code" is "0", the server's "message" when present, and otherwise, or
	 * on an exception, flag plus 失败. For example, flag 收藏 with code 0 shows 收藏成功.
	 */
	private void onSellect(final int msgId, final String questParam, final String flag) {
		Thread thread = new Thread(new Runnable() {
			// Written on the worker thread, then read by the posted Runnable on the Handler's
			// thread.
			String message;

			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
				args.put("msgId", msgId);
				try {
					HashMap<String, Object> result = ServerHelper.RequestService("sys", questParam, args, Utility.GetApplication(context));
					if (result.containsKey("code") && result.get("code").toString().equals("0")) {
						message = flag + "成功";
					} else if (result.containsKey("message")) {
						message = result.get("message").toString();
					} else {
						message = flag + "失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					message = flag + "失败";
				} finally {
					// Posted from finally so a Toast shows on every path, including an exception.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// After a forward, the activity reloads its data before the Toast,
							// presumably so the forwarded post can appear.
							if (flag.equals("转发")) {
								((WorkCircleActivity)context).reloadData();
								}
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					});

				}
			}
		});
		thread.start();
	}

	//点赞
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void praises(final WorkcircleElement element, final ImageView v) {
		//判断是否已赞过
		for (WorkcirclePraises wp : element.getPraises()
				) {

			// Each existing praise is checked against the current user; a match shows a notice and
			// returns, with no request and no list change.
			if (wp.getPraiser_id().intValue() == Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()) {
				Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		//新的赞
		WorkcirclePraises wp = new WorkcirclePraises();
		wp.setCreatetime(new Date());
		wp.setPraiser_id(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
		wp.setPraiser_name(Utility.GetApplication(context).getCurrentUser(false).getName());
		//赞工作圈接口
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
				args.put("msgId", element.getId());
				try {
					// The praise request runs on its own thread; the local list is not changed by
					// its outcome.
					HashMap<String, Object> result = ServerHelper.RequestService("sys", "workcircle/praise", args, Utility.GetApplication(context));
					result.get("code").toString().equals("0");
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}
		}).start();
		//动画显示
		mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
		mGoodView.show(v);
		// The praise is added right away, without waiting for the server, and reflesh rebinds the
		// row, so the heart icon and the name in the praise line appear at once.
		element.getPraises().add(wp);
		reflesh();
	}



}
