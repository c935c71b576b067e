/*
 * Binds a list of report entries to list rows that show the author, avatar, report type and date
 * range, text, image grid, the names of people who praised it, and its comment thread. getView
 * reuses rows through a ViewHolder tag and attaches handlers that open ReportDetail, ReportIteam
 * or the image pager with startActivityForResult, so the Context must be an Activity. Praise and
 * delete send requests to the server on background threads. Delete changes mList on the UI thread
 * through MyReport's runOnUiThread, while praise changes the local list at once. The MyReport
 * reference is shared so that comment taps can set the target entry and open its keyboard.
 */
package com.priberel.teacher.ui.workReport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.priberel.teacher.ui.workcircle.GoodView;
import com.priberel.teacher.ui.workcircle.WorkcircleDiscuss;
import com.priberel.teacher.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.ui.workcircle.WorkcirclePraises;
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

public class MyReportDetailedAdapter extends BaseAdapter {
	/**
	 * Starts empty and is then replaced by setData. The field holds the caller's own list, so a
	 * delete removes the entry from that list too.
	 */
	private List<ReportElement> mList;
	private Context context;
	/**
	 * Draws the floating "+1" over the praise icon after a successful local praise.
	 */
	private GoodView mGoodView;
	private ImageLoader imageLoader;
	private DisplayImageOptions userHeadImageOptions;
	private MyReport report;
	private int msgId = 0;
	private String hodler;

	public MyReportDetailedAdapter(Context context, MyReport myReport) {

		this.context = context;
		this.report = myReport;
		this.mList = new ArrayList<ReportElement>();
		mGoodView = new GoodView(this.context);

		// RGB_565 uses half the memory of ARGB_8888. resetViewBeforeLoading stops a recycled row
		// from briefly showing the previous avatar. Avatars are cached in memory only, stretched
		// to the view and drawn as circles.
		userHeadImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(this.context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must call reflesh or notifyDataSetChanged
	 * after replacing the data.
	 */
	public void setData(List<ReportElement> reportElement) {
		this.mList = reportElement;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ReportElement getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so the ids of later rows shift after a delete.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflation and view lookups run only for a new row. A recycled row reuses its holder and
		// keeps its old state, so every property below must be set again on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.report_adapter, parent, false);
			
			holder.gv_img = (NoScrollGridView)convertView.findViewById(R.id.gv_img);
			holder.good=(ImageView)convertView.findViewById(R.id.good);
			holder.comments=(ImageView)convertView.findViewById(R.id.comments);
			holder.iv_userHead = (ImageView) convertView
					.findViewById(R.id.iv_userHead);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.tv_location = (TextView) convertView
					.findViewById(R.id.tv_location);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.tv_praises = (TextView) convertView.findViewById(R.id.tv_praises);
			holder.ll_discusses = (LinearLayout) convertView.findViewById(R.id.ll_discusses);
			holder.tv_type=(TextView)convertView.findViewById(R.id.tv_type);
			holder.tv_end_data=(TextView)convertView.findViewById(R.id.tv_end_data);
			holder.tv_start_data=(TextView)convertView.findViewById(R.id.tv_start_data);
			
			holder.rl_praises=(RelativeLayout)convertView.findViewById(R.id.rl_praises);
			
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The delete button appears only on the current user's own entries. INVISIBLE keeps its
		// space in the layout, so the rows stay aligned.
		final int userid = mList.get(position).getUser_id();
		final int user_id = Utility.GetApplication(context)
				.getCurrentUser(false).getUser_id();
		if(userid==user_id){
			holder.delete.setVisibility(View.VISIBLE);
		}else{
			holder.delete.setVisibility(View.INVISIBLE);
		}
		final ReportElement element = getItem(position);
		

		// If an exception is thrown midway, for example by substring on a date shorter than ten
		// characters, the rest of this row is not bound. The trace is printed and the row is still
		// returned.
		try {
			// 初始化点赞状态
			holder.good.setImageResource(R.drawable.workcircle_unpraise);
			// The icon was reset just before this loop because the row may be recycled. It becomes
			// the heart if any praise comes from the current user.
			for (WorkcirclePraises praise : element.getPraises()) {
				if (praise.getPraiser_id() == user_id) {
					holder.good.setImageResource(R.drawable.heart);
					break;
				}
			}
			
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					delete(element);
				}
			});
			// A final copy of the holder lets the anonymous listener capture it.
			final ViewHolder holderCopy=holder;
			holder.good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						praises(element,holderCopy.good);
				}
			});
			
			holder.comments.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes null instead of a user id, so the comment targets the entry itself.
					// Discussion rows below pass the commenter's id when replying.
					report.setCommentWorkcircle(element);
					report.showKeyBoard(null);
				}
			});
			
			

			// 图片
			if (mList != null && mList.size() > 0) {
				// Sets the grid columns from the image count: 1 image gives 1 column, 2 or 4 give
				// 2 columns (4 becomes a 2×2 block), and any other count, including 0, gives 3.
				// For example, 5 images fill 3 columns over two rows.
				holder.gv_img.setVisibility(View.VISIBLE);
				
				if (element.getImages().size() == 1) {
					holder.gv_img.setNumColumns(1);
				} else if (element.getImages().size() == 2
						|| element.getImages().size() == 4)

					holder.gv_img.setNumColumns(2);
				else {
					holder.gv_img.setNumColumns(3);
				}
				// Type 1 is shown as a daily report with only its begin date. Type 2 is a weekly
				// report shown as "(begin~end)". Any other type is labelled monthly. Each date
				// keeps only the first ten characters of the stored string.
				if(element.getType()==1){
					holder.tv_type.setText("日报");
					String begin_data = element.getBegin_date().substring(0, 10);
					holder.tv_start_data.setText("("+begin_data+")");
					holder.tv_end_data.setText("");
				}
				else{
				if(element.getType()==2){
					holder.tv_type.setText("周报");
					String begin_data = element.getBegin_date().substring(0, 10);
					String end_data = element.getEnd_date().substring(0, 10);
					holder.tv_start_data.setText("("+begin_data+"~");
					holder.tv_end_data.setText(end_data+")");
				}
				else{
					String begin_data = element.getBegin_date().substring(0, 10);
					String end_data = element.getEnd_date().substring(0, 10);
					holder.tv_type.setText("月报");
					holder.tv_start_data.setText("("+begin_data+"~");
					holder.tv_end_data.setText(end_data+")");
				}
				}
				// 内容
				if (TextUtils.isEmpty(element.getContent())){
					holder.tv_content.setVisibility(View.GONE);
				}else{
					// Long-pressing the text offers to copy the raw content.
					holder.tv_content.setText(element.getContent());
					holder.tv_content.setVisibility(View.VISIBLE);
					setTextMsgLongClick(holder.tv_content, element.getContent());
				}
					

				// A new grid adapter is created on each bind, so a recycled row never shows the
				// images of the previous entry.
				holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element
						.getImages(), context));

				holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					// This position is the index of the tapped image, not the row position, which
					// it shadows here.
					imageBrower(position, element.getImages());
					}
				});
				
				// Looks up the head path by user id. A null result is handled just below.
				String headUrl = UserHelper.getUserHeadPath(
						element.getUser_id(), (Utility
								.GetApplication(this.context)), null, null);
				// A null head URL starts no load, so the recycled row's avatar is cleared.
				if (headUrl != null)
					imageLoader.displayImage(headUrl, holder.iv_userHead,
							userHeadImageOptions);
				else {
					imageLoader.cancelDisplayTask(holder.iv_userHead);
					holder.iv_userHead.setImageDrawable(null);
				}
				
				holder.tv_userName.setText(element.getUser_name());
				
				holder.tv_userName.setOnClickListener(new  View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the name or the avatar opens ReportDetail for this author with
						// request code 1001, so the hosting Activity receives the result.
						Intent intent = new Intent(context , ReportDetail.class);
						intent.putExtra("userid", userid);
						intent.putExtra("name", element.getUser_name());
						 ((Activity) context).startActivityForResult(intent, 1001);
						
					}
				});
				
				holder.iv_userHead.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
						Intent intent = new Intent(context , ReportDetail.class);
						intent.putExtra("userid", userid);
						intent.putExtra("name", element.getUser_name());
						 ((Activity) context).startActivityForResult(intent, 1001);
							
						}
					});
				holder.iv_userHead
						.setOnLongClickListener(new  View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// Opens ReportIteam for this entry's id. Returning true consumes
								// the long press, so the click listener above does not also fire.
								Intent intent = new Intent(context,ReportIteam.class);
								intent.putExtra("msgId", element.getId());
								 ((Activity) context).startActivityForResult(intent, 1001);
								return true;
							}
						});
				

				// Uses HumanDate to format the entry's creation time for display.
				holder.tv_time.setText(DateHelper.HumanDate(
						element.getCreatetime(), false,
						false));

				if (!TextUtils.isEmpty(element.getLocation())) {
					holder.tv_location.setVisibility(View.VISIBLE);
					holder.tv_location.setText(element.getLocation());
				} else {
					holder.tv_location.setVisibility(View.GONE);

				}
				// 点赞
				holder.tv_praises.setText("");
				// The text was cleared just above because append adds to whatever a recycled row
				// held. The praise line is built as an icon span over a single space, then a
				// space, then each non-empty name as a clickable span, separated by "、". For
				// example, praisers A, B and C give "[icon] A、B、C".
				if (element.getPraises() != null
						&& element.getPraises().size() > 0) {
					holder.rl_praises.setVisibility(View.VISIBLE);
				// 添加点赞Icon
				final SpannableString spannableString = new SpannableString(" ");
				Drawable d = context.getResources().getDrawable(
						R.drawable.workcircle_praise);

				// An ImageSpan's drawable has no size until its bounds are set, and the icon would
				// not be drawn without them.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				VerticalImageSpan span = new VerticalImageSpan(d);
				spannableString.setSpan(span, 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_praises.append(spannableString);
				holder.tv_praises.append(" ");
				for (int i = 0; i < element.getPraises().size(); i++) {
					final WorkcirclePraises praise = element.getPraises().get(i);
					if (!TextUtils.isEmpty(praise.getPraiser_name())) {
						SpannableString mSpannableString = new SpannableString(
								praise.getPraiser_name());
						mSpannableString.setSpan(new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(Color.parseColor("#7888a9"));
								ds.setUnderlineText(false);
							}

							@Override
							public void onClick(View widget) {
								Intent intent = new Intent(context , ReportDetail.class);
								intent.putExtra("userid", praise.getPraiser_id());
								intent.putExtra("name", praise.getPraiser_name());
								 ((Activity) context).startActivityForResult(intent, 1001);

							}
						}, 0,
								praise.getPraiser_name().length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.tv_praises.append(mSpannableString);
						if (i < element.getPraises().size() - 1) {
							holder.tv_praises.append("、");
						}
					}
				}
				// Without LinkMovementMethod the ClickableSpans on the names would not receive
				// taps.
				holder.tv_praises.setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.tv_praises
						.setBackgroundResource(R.drawable.tapable_dark_selector);

				// Consumes the long press without doing anything, so holding a praise name
				// triggers no other long-press behaviour.
				holder.tv_praises
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {

								return true;
							}
						});
				}else{
					holder.rl_praises.setVisibility(View.GONE);
				}
				// Removes the comment views from the previous bind, so a recycled row does not
				// pile up comments.
				holder.ll_discusses.removeAllViews();
				for (WorkcircleDiscuss discuss : element.getDiscusses()) {

					final TextView tv = new TextView(context);

					// A discussion with no creator name is skipped entirely. When to_user_id is
					// set and differs from the creator, the line reads "creator回复target：content",
					// and the target's name is looked up by id. Otherwise it reads
					// "creator：content".
					if (!TextUtils.isEmpty(discuss.getCreater_name())) {
						if (discuss.getTo_user_id() == null) {
							tv.append(setSpannable(discuss.getCreater_id(),
									discuss.getCreater_name()));
						} else {
							// equals compares the two Integer values, not their identities.
							if (!discuss.getTo_user_id().equals(discuss
									.getCreater_id())) {
								tv.append(setSpannable(
										discuss.getCreater_id(),
										discuss.getCreater_name()));
								tv.append("回复");
								String username = UserHelper
										.getUserNameById(
												discuss.getTo_user_id(), context,
												null);
								tv.append(setSpannable(
										discuss.getTo_user_id(), username));
							} else {
								tv.append(setSpannable(
										discuss.getCreater_id(),
										discuss.getCreater_name()));
							}
						}
						tv.append("：");

						setContent(tv, discuss.getContent());

						tv.setPadding(DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2), DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2));
						tv.setMovementMethod(LinkMovementMethod.getInstance());
						tv.setBackgroundResource(R.drawable.tapable_dark_selector);
						setTextMsgLongClick(tv, discuss.getContent());
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								report.setCommentWorkcircle(element);
								// Every tap sets this entry as the comment target. The keyboard
								// opens as a reply to the commenter only when the comment belongs
								// to someone else, so tapping your own comment opens nothing. The
								// Integer is unboxed here for a numeric comparison.
								if (discuss.getCreater_id() != null && discuss.getCreater_id() != user_id)
									report.showKeyBoard(discuss.getCreater_id());
							}
						});

						holder.ll_discusses.addView(tv);
					}
				}
				// The divider above the praise and comment area is shown only when at least one of
				// them has items.
				if(element.getDiscusses().size() > 0 ||  element.getPraises().size() > 0){
					
					holder.iv_line.setVisibility(View.VISIBLE);
				}else{
				holder.iv_line.setVisibility(View.GONE);}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	private void setContent(TextView tv, String content) {
		// The text goes through emoticon parsing only when it contains both "[" and "]". The
		// builder is handed to EmoticonsRexgexUtils.setTextFace before it is appended. Plain text
		// is appended as it is.
		if(content.contains("[") && content.contains("]")){
			SpannableStringBuilder spannability = new SpannableStringBuilder(content);
			spannability.clearSpans();
			EmoticonsRexgexUtils.setTextFace(context, tv, content, spannability, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tv.append(spannability);
		}else{
			tv.append(content);
		}
	}

	
	
	// 设置部分文字点击事件
	private SpannableString setSpannable(final Integer id, final String name) {
	// The clickable span covers the whole name and is drawn in #7888a9 without an underline. A tap
	// opens ReportDetail for that user id with request code 1001.
	final	SpannableString spanStr = new SpannableString(name);
		spanStr.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#7888a9"));
				ds.setUnderlineText(false);
			}
			@Override
			public void onClick(View widget) {
					Intent intent = new Intent(context , ReportDetail.class);
					intent.putExtra("userid", id);
					intent.putExtra("name", name);
					 ((Activity) context).startActivityForResult(intent, 1001);
			}
		}, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spanStr;
	}

	/**
	 * A long press shows a "复制" (copy) dialog. Confirming it copies the raw content string, not
	 * the styled spans. Returning true consumes the long press.
	 */
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				DialogHelper helper = new DialogHelper(tv.getContext(), "复制");
				helper.showDialog(new DialogHelper.OnDialogListener() {

					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());
					}
				});
				return true;
			
			}
		});

	}
	// 浏览图片
	protected void imageBrower(int position, List<String> urls) {
		// The cast to Serializable requires the runtime list to be serializable. The pager
		// receives the URLs, the index of the tapped image and the flag "web".
		Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls",
				(Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
	}

	/**
	 * After confirmation, the server request runs on a background thread, and the row is removed
	 * once the server confirms; a failed request is logged and shown in a Toast.
	 */
	public void delete(final ReportElement element) {
		DialogHelper helper = new DialogHelper(context, null);
		helper.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						HashMap<String, Object> paramsMap = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
						paramsMap.put("msgId", element.getId());
						try {
							HashMap<String, Object> result = ServerHelper.RequestService("minva", "report/delete",
									paramsMap, Utility.GetApplication(context));
							// Success means only a result that has the key "code" with the value
							// "0". Any other reply, or an exception, falls through to the "删除失败"
							// (delete failed) Toast.
							if (result.containsKey("code") && result.get("code").toString().equals("0")) {
								report.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The list is changed on the UI thread, just before the
										// notify, so the ListView never sees the data change
										// between layout passes.
										mList.remove(element);
										reflesh();
									}
								});
								// Returning here skips the failure Toast below.
								return;
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
						report.runOnUiThread(new Runnable() {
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
	public void reflesh() {
		// Redraws every visible row from mList.
		notifyDataSetChanged();
	}

	public void praises(final ReportElement element, ImageView good) {
		// Compares the ids with intValue rather than as Integer objects. A praise already recorded
		// for the current user shows "您已经赞过了" (already praised) and sends nothing.
		for(WorkcirclePraises praise :element.getPraises()){
			if(praise.getPraiser_id().intValue()==Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()){
				Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		WorkcirclePraises praise=new WorkcirclePraises();
		praise.setCreatetime(new Date());
		praise.setPraiser_id(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
		praise.setPraiser_name(Utility.GetApplication(context).getCurrentUser(false).getName());
		// The server call runs off the main thread, and its result is not checked. Any exception
		// is only passed to DebugError.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> paramsMap = ServerHelper.createArgsMap(
						Utility.GetApplication(context), true);
				paramsMap.put("msgId", element.getId());
				try {

					ServerHelper.RequestService("minva", "report/praise",
							paramsMap, Utility.GetApplication(context));
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}
		}).start();

		// The "+1" animation and the local praise are applied right away without waiting for the
		// server, so the heart and the user's name appear as soon as the list is redrawn.
		mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
		mGoodView.show(good);
		element.getPraises().add(praise);
		notifyDataSetChanged();
	}
	
	/**
	 * Holds the views looked up once for each inflated row. It is stored as the row's tag and
	 * reused on every later bind.
	 */
	public class ViewHolder {
		ImageView iv_userHead;
		ImageView iv_line;
		ImageView good,comments;
		TextView delete,tv_type,tv_start_data,tv_end_data;
		NoScrollGridView gv_img;
		TextView tv_content;
		TextView tv_userName;
		TextView tv_location;
		TextView tv_time,tv_praises;
		LinearLayout ll_discusses;
		RelativeLayout rl_praises;
	}
}
