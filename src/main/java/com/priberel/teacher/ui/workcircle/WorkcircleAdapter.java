/*
 * Binds a list of WorkcircleElement posts to list rows. Each row shows the author, text, an image
 * grid, an optional article link, a praise line and a list of discussion lines. Taps open other
 * activities with the post as an extra. Favorite, forward, delete and praise send server requests
 * on background threads and post results back through the shared handler to the thread that built
 * the adapter. Rows are recycled, so getView resets every visible state it touches. The context is
 * cast to Activity in several listeners, so it must be an Activity.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WorkcircleAdapter extends BaseAdapter {
	/**
	 * Cast to Activity for startActivityForResult and overridePendingTransition, so passing any
	 * non-Activity context fails at the first such tap.
	 */
	private Context context;
	/**
	 * Fragment that is told which post is being commented on, reloaded after a successful forward,
	 * and whose activity runs the image browser's transition.
	 */
	private WorkcircleTabFragment wtf;
	/**
	 * Starts empty so getCount returns 0 before setData. delete removes entries from this same
	 * list object, so the list handed to setData is changed in place.
	 */
	private List<WorkcircleElement> mList;
	/**
	 * Round, memory-only cached avatars in RGB_565; resetViewBeforeLoading clears a recycled
	 * ImageView before the new avatar arrives.
	 */
	private DisplayImageOptions userHeadImageOptions;
	private ImageLoader imageLoader;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so the adapter must be
	 * built on the main thread for posted Toasts and list changes to run there.
	 */
	private Handler handler = null;
	/**
	 * Floating "+1" animation shown over the heart when the user praises a post.
	 */
	GoodView mGoodView;

	public WorkcircleAdapter(Context context, WorkcircleTabFragment wtf) {
		this.context = context;
		this.wtf = wtf;
		mList = new ArrayList<WorkcircleElement>();
		handler = new Handler();
		mGoodView = new GoodView(context);
		userHeadImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		
		// Shared loader used for both avatars and article thumbnails; thumbnails are loaded
		// without userHeadImageOptions.
		imageLoader = BitmapHelper.getImageLoader(this.context,
				BitmapHelper.ImageLoaderType_userHead);
	}
	/**
	 * Only swaps the reference; the caller must still call reflesh or notifyDataSetChanged for the
	 * list to redraw.
	 */
	public void setData(List<WorkcircleElement> mList) {
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public WorkcircleElement getItem(int i) {
		return mList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids shift when delete removes a row.
		return i;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.workcircle_item, viewGroup, false);
			viewHolder.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			viewHolder.attachment = (ImageView) convertView
					.findViewById(R.id.iv_attachment);
			viewHolder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
			viewHolder.good = (ImageView) convertView.findViewById(R.id.good);
			viewHolder.comments = (ImageView) convertView.findViewById(R.id.comments);
			viewHolder.iv_userHead = (ImageView) convertView
					.findViewById(R.id.iv_userHead);
			viewHolder.collect = (ImageView) convertView.findViewById(R.id.collect);
			viewHolder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.iv_article = (ImageView) convertView
					.findViewById(R.id.iv_article);
			viewHolder.tv_article = (TextView) convertView
					.findViewById(R.id.tv_article);
			viewHolder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			viewHolder.tv_location = (TextView) convertView
					.findViewById(R.id.tv_location);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.iv_line = (ImageView) convertView
					.findViewById(R.id.iv_line);
			viewHolder.delete = (TextView) convertView
					.findViewById(R.id.delete);
			viewHolder.tv_praises = (TextView) convertView
					.findViewById(R.id.tv_praises);
			viewHolder.ll_discusses = (LinearLayout) convertView
					.findViewById(R.id.ll_discusses);
			viewHolder.ll_article = (LinearLayout) convertView
					.findViewById(R.id.ll_article);
			viewHolder.rl_praises = (RelativeLayout) convertView
					.findViewById(R.id.rl_praises);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// userid is the post's author and user_id is the signed-in user; only the author sees the
		// delete button, and INVISIBLE keeps its space so the row layout does not shift.
		final int userid = mList.get(i).getUser_id();
		final int user_id = Utility.GetApplication(context).getCurrentUser(false)
				.getUser_id();
		if (userid == user_id) {
			viewHolder.delete.setVisibility(View.VISIBLE);
		} else {
			viewHolder.delete.setVisibility(View.INVISIBLE);
		}
		final WorkcircleElement element = getItem(i);
		// Reset to the empty heart first, because a recycled row may still show the filled heart
		// of an earlier post; it switches to the filled heart at the first praise whose praiser id
		// equals the current user.
		viewHolder.good.setImageResource(R.drawable.workcircle_unpraise);
		for(WorkcirclePraises praises : element.getPraises()){
			if(praises.getPraiser_id() == user_id){
				viewHolder.good.setImageResource(R.drawable.heart);
				break;
			}
		}
		// A null or empty attachment list hides the attachment icon.
		if (element.getAttachs() != null && element.getAttachs().size() > 0) {
			viewHolder.attachment.setVisibility(View.VISIBLE);
		}else{
			viewHolder.attachment.setVisibility(View.GONE);
		}
		//附件查看监听
		viewHolder.attachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,
						WorkcircleAttachment.class);
				// Passing the whole element as an extra means WorkcircleElement must be
				// Serializable or Parcelable, and a later change to the row's post is not seen by
				// the opened screen.
				intent.putExtra("attachemnt", element);
				context.startActivity(intent);
			}
		});
		//删除监听
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Shows a confirmation dialog first; the server call starts only on confirm.
				delete(element);
			}
		});
		//点赞监听
		final ViewHolder holder = viewHolder;
		// The holder is captured so the click passes this row's heart view, which anchors the "+1"
		// animation.
		viewHolder.good.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				praises(element,holder.good);
			}
		});
		//评论监听
		viewHolder.comments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Records the post and its row position on the fragment before opening the comment
				// screen; toUserId is 0 here, whereas tapping a discussion line passes that
				// commenter's id.
				wtf.setCommentWorkcircle(element,i);
				Intent intent = new Intent();
				intent.setClass(context, WorkcircleCommentActivity.class);
				intent.putExtra("data", element);
				intent.putExtra("toUserId", 0);
				((Activity) context).startActivityForResult(intent,
						1006);
				((Activity) context).overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
			}
		});
		//收藏监听
		viewHolder.collect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Without an article URL only favorite is offered; with one, a two-choice dialog
				// maps index 0 to the favorite endpoint and index 1 to the forward endpoint, and
				// any other index does nothing.
				if (TextUtils.isEmpty(element.getArticle_url())) {
					DialogHelper dialogHelper = new DialogHelper(context,"收藏");
					dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
						@Override
						public void onClick() {
							onSellect(element.getId(),"workcircle/favorite","收藏");
						}
					});

				}else{
					DialogHelper dialogHelper = new DialogHelper(context,"收藏","转发");
					dialogHelper.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
						@Override
						public void onClick(int i) {
							switch (i) {
								case 0:
									onSellect(element.getId(),"workcircle/favorite","收藏");
									break;
								case 1:
									onSellect(element.getId(),"workcircle/forward","转发");
									break;
							}
						}
					});
				}
			}
		});
		//控制gradeview显示
		if (mList != null && mList.size() > 0) {
			// The grid is made visible first and hidden again only in the zero-image branch, so a
			// recycled row that had hidden it shows it again.
			viewHolder.gv_img.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = viewHolder.gv_img
					.getLayoutParams();
			// The grid size depends on the image count. 1 image uses 1 column at 120dp, 2 or 4
			// images use 2 columns at 181dp, and any other count uses 3 columns at 242dp, with 0
			// images hiding the grid. For example, 4 images give a 2×2 grid in a 181dp square.
			if (element.getImages().size() == 1) {
				viewHolder.gv_img.setNumColumns(1);
				layoutParams.width = DensityHelper.dip2px(
						convertView.getContext(), 120);
				layoutParams.height = DensityHelper.dip2px(
						convertView.getContext(), 120);
				viewHolder.gv_img.setLayoutParams(layoutParams);
			} else if (element.getImages().size() == 2 || element.getImages().size() == 4) {
				viewHolder.gv_img.setNumColumns(2);
				layoutParams.width = DensityHelper.dip2px(
						convertView.getContext(), 181);
				layoutParams.height = DensityHelper.dip2px(
						convertView.getContext(), 181);
				viewHolder.gv_img.setLayoutParams(layoutParams);
			} else {
				// With zero images the grid is hidden but still gets the 3-column, 242dp settings,
				// which matter only if it is shown later.
				if (element.getImages().size() == 0) {
					viewHolder.gv_img.setVisibility(View.GONE);
				}
				viewHolder.gv_img.setNumColumns(3);
				layoutParams.width = DensityHelper.dip2px(
						convertView.getContext(), 242);
				layoutParams.height = DensityHelper.dip2px(
						convertView.getContext(), 242);
				viewHolder.gv_img.setLayoutParams(layoutParams);

			}
			// Empty text hides the content view; the copy long-press is attached only when there
			// is text.
			if (TextUtils.isEmpty(element.getContent())) {
				viewHolder.tv_content.setVisibility(View.GONE);
			} else {
				viewHolder.tv_content.setText(element.getContent());
				viewHolder.tv_content.setVisibility(View.VISIBLE);
				//内容监听
				setTextMsgLongClick(viewHolder.tv_content,element.getContent());
			}
			// A new grid adapter is made on each bind so the grid always reflects this post's
			// image list.
			viewHolder.gv_img
					.setAdapter(new WorkcircleImageGridAdapter(element.getImages(),
							context));
			viewHolder.gv_img
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int num, long l) {
							// The tapped grid position is the index into the same image list,
							// which the pager opens at.
							imageBrower(num, element.getImages());
						}
					});
			String uri = UserHelper.getUserHeadPath(element.getUser_id(),
					Utility.GetApplication(context), null,null);
			// With no avatar path, any pending load for this recycled ImageView is cancelled so an
			// earlier post's avatar cannot land on it, and the image is cleared.
			if (uri != null) {
				imageLoader.displayImage(uri, viewHolder.iv_userHead,
						userHeadImageOptions);
			} else {
				imageLoader.cancelDisplayTask(viewHolder.iv_userHead);
				viewHolder.iv_userHead.setImageDrawable(null);
			}
			// The article box shows only when an article URL exists; its thumbnail appears only
			// when an article image URL is also set.
			if (TextUtils.isEmpty(element.getArticle_url())) {
				viewHolder.ll_article.setVisibility(View.GONE);
			} else {
				viewHolder.ll_article.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(element.getArticle_image())) {
					viewHolder.iv_article.setVisibility(View.VISIBLE);
					imageLoader.displayImage(element.getArticle_image(),
							viewHolder.iv_article);
				}else{
					viewHolder.iv_article.setVisibility(View.GONE);
				}
				// Falls back to the raw URL as the link text when the article has no title.
				String articleName = element.getArticle_title();
				if(TextUtils.isEmpty(articleName)){
					articleName = element.getArticle_url();
				}

				viewHolder.tv_article.setText(articleName);
				viewHolder.tv_article.getPaint().setFakeBoldText(true);
				// Opens the article page with the post id and URL, as a result request under code
				// 1001.
				viewHolder.ll_article.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, WorkcircleWeb.class);
						intent.putExtra("msgId", element.getId());
						intent.putExtra("url", element.getArticle_url());
						((Activity) context).startActivityForResult(intent,
								1001);
					}
				});
			}
			// Both the name and the avatar open the author's detail screen with the author id and
			// name.
			viewHolder.tv_userName.setText(element.getUser_name());
			viewHolder.tv_userName.getPaint().setFakeBoldText(true);
			viewHolder.tv_userName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context,
							WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity) context).startActivityForResult(intent,
							1001);
				}
			});
			viewHolder.iv_userHead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context,
							WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity) context).startActivityForResult(intent,
							1001);
				}
			});
			// Creation time goes through DateHelper.HumanDate, with both flags false, before
			// display.
			viewHolder.tv_time.setText(DateHelper.HumanDate(
					element.getCreatetime(), false, false));
			if(!TextUtils.isEmpty(element.getLocation())){
				viewHolder.tv_location.setVisibility(View.VISIBLE);
				viewHolder.tv_location.setText(element.getLocation());
			}else{
				viewHolder.tv_location.setVisibility(View.GONE);
			}

			if(!TextUtils.isEmpty(element.gettag())){
				viewHolder.tv_tag.setVisibility(View.VISIBLE);
				viewHolder.tv_tag.setText(element.gettag());
			}else{
				viewHolder.tv_tag.setVisibility(View.GONE);
			}

			// Cleared first because the praise line is built with append, and a recycled row would
			// otherwise keep the previous post's names.
			viewHolder.tv_praises.setText("");
			if(element.getPraises().size() > 0){
				viewHolder.rl_praises.setVisibility(View.VISIBLE);
				// A single space carries an image span over its one character, so the praise icon
				// renders inline ahead of the names.
				SpannableString praiseSpan = new SpannableString(" ");
				Drawable sourceDrawable = context.getResources().getDrawable(R.drawable.workcircle_praise);
				// Bounds must be set before the drawable goes into a span, or it is measured and
				// drawn at zero size.
				sourceDrawable.setBounds(0, 0, sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight());
				VerticalImageSpan imageSpan = new VerticalImageSpan(sourceDrawable);
				praiseSpan.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tv_praises.append(praiseSpan);
				viewHolder.tv_praises.append(" ");
				// Praisers with an empty name are skipped, and a separator follows each name
				// except the last index; for praisers A, B and C the line reads icon, space, then
				// A、B、C, each name a link to that user's detail screen.
				for (int num = 0; num < element.getPraises().size(); num++) {
					final WorkcirclePraises wp = element.getPraises().get(num);
					if (!TextUtils.isEmpty(wp.getPraiser_name())) {
						SpannableString msp = new SpannableString(wp.getPraiser_name());
						msp.setSpan(new ClickableSpan() {

							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(Color.parseColor("#7888a9"));// 设置文字颜色
								ds.setUnderlineText(false);
							}

							@Override
							public void onClick(View view) {
								Intent intent = new Intent(context,
										WorkcircleDetailed.class);
								intent.putExtra("userid", wp.getPraiser_id());
								intent.putExtra("name", wp.getPraiser_name());
								((Activity) context)
										.startActivityForResult(intent, 1001);
							}

						}, 0, wp.getPraiser_name().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						viewHolder.tv_praises.append(msp);
						if(num < element.getPraises().size()-1){
							viewHolder.tv_praises.append("、");
						}
					}
				}
				// LinkMovementMethod is what routes taps on the text to the ClickableSpans;
				// without it the names are not clickable.
				viewHolder.tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
				viewHolder.tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
				// Returning true consumes long presses on the praise line, so it takes no further
				// long-press handling.
				viewHolder.tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return true;
					}
				});
			}else{
				viewHolder.rl_praises.setVisibility(View.GONE);
			}
			// Discussion views are rebuilt from scratch on each bind, so the old ones must be
			// removed or they would pile up in recycled rows.
			viewHolder.ll_discusses.removeAllViews();
			for (final WorkcircleDiscuss wd : element.getDiscusses()) {
				TextView tv_discuss = new TextView(context);
				// Discussions with an empty creator name are skipped entirely and add no view.
				if (!TextUtils.isEmpty(wd.getCreater_name())) {
					SpannableString ssp;
					// A null target or a target equal to the creator gives "creator：content"; any
					// other target gives "creator回复target：content", where the target's name is
					// looked up through UserHelper and both names are links.
					if (wd.getTo_user_id() == null) {
						ssp = setSpannable(wd.getCreater_id(),wd.getCreater_name());
					} else if (wd.getTo_user_id().equals(wd.getCreater_id())) {
						ssp = setSpannable(wd.getCreater_id(),wd.getCreater_name());
					} else{
						tv_discuss.append(setSpannable(wd.getCreater_id(),wd.getCreater_name()));
						tv_discuss.append("回复");
						String userName = UserHelper.getUserNameById(
								wd.getTo_user_id(), context,null);
						ssp = setSpannable(wd.getTo_user_id(),userName);
					}
					tv_discuss.append(ssp);
					tv_discuss.append("：");
					// Appends the message text after the colon, turning bracketed emoticon codes
					// into images.
					setContent(tv_discuss, wd.getContent());
					tv_discuss.setPadding(DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2), DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2));
					tv_discuss.setMovementMethod(LinkMovementMethod
							.getInstance());
					tv_discuss
							.setBackgroundResource(R.drawable.tapable_dark_selector);
					setTextMsgLongClick(tv_discuss,wd.getContent());
					// Every tap records the post on the fragment, but the comment screen opens
					// only when the discussion's creator is known and is not the current user,
					// with that creator as the reply target.
					tv_discuss.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							wtf.setCommentWorkcircle(element,i);
							if (wd.getCreater_id() != null && wd.getCreater_id() != user_id) {
								Intent intent = new Intent();
								intent.setClass(context, WorkcircleCommentActivity.class);
								intent.putExtra("data", element);
								intent.putExtra("toUserId", wd.getCreater_id());
								((Activity) context)
										.startActivityForResult(intent, 1006);
								((Activity) context)
										.overridePendingTransition(
												R.anim.fade_in, R.anim.fade_out);
							}
						}
					});
					viewHolder.ll_discusses.addView(tv_discuss);
				}
			}
			// The divider above the praise and discussion area shows only when at least one of
			// them is present.
			if(element.getDiscusses().size() > 0 || element.getPraises().size() > 0)
			{
				viewHolder.iv_line.setVisibility(View.VISIBLE);
			}else{
				viewHolder.iv_line.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/*
	设置子span
	 */
	private SpannableString setSpannable(final Integer id, final String name){
		// name must be non-null since its length sets the span range; the span colors the text,
		// drops the underline, and opens the detail screen for the given id and name under request
		// code 1001.
		SpannableString ssp = new SpannableString(name);
		ssp.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#7888a9"));// 设置文字颜色
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,
						WorkcircleDetailed.class);
				intent.putExtra("userid", id);
				intent.putExtra("name", name);
				((Activity) context)
						.startActivityForResult(intent, 1001);
			}

		}, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssp;
	}

	/**
	 * 设置内容，包括表情
	 * @param textView
	 * @param content
	 */
	private void setContent(TextView textView, String content) {
		// Only text containing both "[" and "]" goes through the emoticon helper, which fills the
		// span-cleared builder before it is appended; other text is appended as is, and content
		// must be non-null.
		if(content.contains("[") && content.contains("]")){
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
					content);
			spannableStringBuilder.clearSpans();
			EmoticonsRexgexUtils.setTextFace(context, textView, content,
					spannableStringBuilder, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.append(spannableStringBuilder);
		}else{
			textView.append(content);
		}
	}

	protected void imageBrower(int position, List<String> urls) {
		Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
		// The list is cast to Serializable for the intent, so it must be a Serializable list type
		// at runtime, such as ArrayList; the "web" flag goes along with the URLs and start index.
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
		wtf.getActivity().overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}

	/**
	 * A long press shows a one-option dialog that copies the given text; returning true consumes
	 * the press so it does not also trigger the view's click.
	 */
	private void setTextMsgLongClick(final TextView tv, final String content){
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				DialogHelper dialogHelper = new DialogHelper(tv.getContext(),
						"复制");
				dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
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
	 * The row is removed from mList and the list is redrawn on the UI thread once the server
	 * confirms the delete; a failed delete is logged and shown in a Toast, and the row stays.
	 */
	public void delete(final WorkcircleElement element){
		// The dialog has a null title; the request runs only after the user confirms.
		DialogHelper dialog = new DialogHelper(context, null);
		dialog.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable() {
					public void run() {
						HashMap<String, Object> args = ServerHelper.createArgsMap(
								Utility.GetApplication(context), true);
						args.put("msgId", element.getId());
						try {
							HashMap<String, Object> result = ServerHelper.RequestService("sys",
									"workcircle/delete", args,
									Utility.GetApplication(context));
							// Success requires a "code" key whose string form is "0"; the early
							// return skips the failure Toast, while a missing code, another value
							// or an exception falls through to it.
							if (result.containsKey("code") && result.get("code").toString().equals("0")) {
								handler.post(new Runnable() {
									public void run() {
										// Removal and redraw run on the handler's thread, where
										// the adapter's list is read, so the list never changes
										// under getView; remove drops the first entry equal to
										// element.
										mList.remove(element);
										reflesh();
									}
								});
								return;
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
						handler.post(new Runnable() {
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
	 * Redraws all rows from the current list; setData callers use this after swapping data.
	 */
	public void reflesh(){
		this.notifyDataSetChanged();
	}

	/**
	 * Sends msgId to the given endpoint on a background thread. The finally block posts a Toast in
	 * every case: flag plus "成功" on code "0", otherwise the server's message if present, else flag
	 * plus "失败". A successful or failed forward also makes the fragment reload its data.
	 */
	private void onSellect(final int msgId,final String questParam, final String flag) {
		new Thread(new Runnable() {
			// Written on the worker thread and read later in the posted runnable; handler.post
			// orders the write before the read.
			String message = null;
			@Override
			public void run() {
				HashMap<String, Object> params = ServerHelper
						.createArgsMap(
								Utility.GetApplication(context),
								true);
				params.put("msgId", msgId);
				try {
					HashMap<String, Object> resopnce = ServerHelper
							.RequestService("sys",
									questParam, params, Utility
											.GetApplication(context));
					if (resopnce.containsKey("code")
							&& resopnce.get("code").toString()
							.equals("0")) {
						message = flag+"成功";
					} else {
						if (resopnce.containsKey("message"))
							message = resopnce.get("message")
									.toString();
						else
							message = flag+"失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = flag+"失败";
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (flag.equals("转发")) {
								wtf.reloadData();
							}
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void praises(final WorkcircleElement element, ImageView view){
		for (WorkcirclePraises praises : element.getPraises()) {
			if (praises.getPraiser_id().intValue() == Utility.GetApplication(context)
					.getCurrentUser(false).getUser_id().intValue()) {
				Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		final WorkcirclePraises praises = new WorkcirclePraises();
		praises.setCreatetime(new Date());
		praises.setPraiser_id(Utility.GetApplication(context)
				.getCurrentUser(false).getUser_id());
		praises.setPraiser_name(Utility.GetApplication(context)
				.getCurrentUser(false).getName());
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> params = ServerHelper
						.createArgsMap(
								Utility.GetApplication(context),
								true);
				params.put("msgId", element.getId());
				try {
					ServerHelper
							.RequestService("sys",
									"workcircle/praise", params, Utility
											.GetApplication(context))
							.get("code").toString().equals("0");
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
		// Red "+1" text at size 18, floated above the tapped heart.
		mGoodView.setTextInfo("+1",Color.parseColor("#ffcc0000"),18);
		mGoodView.show(view);
		// Adding to the element's own praise list makes the next getView draw the filled heart and
		// the user's name, and makes a second tap hit the duplicate check.
		element.getPraises().add(praises);
		notifyDataSetChanged();
	}


	/**
	 * One holder is created per inflated row and stored as its tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	public class ViewHolder {
		NoScrollGridView gv_img;
		ImageView attachment;
		ImageView iv_userHead;
		ImageView collect;
		TextView tv_content;
		ImageView iv_article;
		TextView tv_article;
		ImageView iv_line, good, comments;
		TextView tv_userName, tv_location, tv_time ,tv_tag;
		TextView delete, tv_praises;
		LinearLayout ll_discusses;
		LinearLayout  ll_article;
		RelativeLayout rl_praises;
	}
}
