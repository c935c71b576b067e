/*
 * Binds a list of RenXinElement messages into rows of the listview_renxin layout, reusing inflated
 * rows through a ViewHolder cached in each view's tag. For each row, getView reads the current
 * user from the application and loads a round avatar through the image loader. It also colours a
 * status dot from the send and receive states, shows tag colour, attachment, discussion and
 * summary details, and picks which timestamp to show from the sort type set by changeSortType.
 * setShow switches the rows into a selection mode where each row shows a checkbox frame;
 * RenXinSearchItemClickListener reads that mode through getShow and toggles item check flags.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenXinSearchAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Backing list shared with the caller; getItem, remove and getView index straight into it, so
	 * positions must stay within its current size.
	 */
	private List<RenXinElement> msgList;

	private LayoutInflater inflater;

	/**
	 * Selection mode flag; when true every row shows its checkbox frame and the check mark follows
	 * each element's isCheck.
	 */
	private boolean isShow = false;

	/**
	 * Label of the active sort order; null or empty falls back to showing the last update time.
	 */
	private String sortType;

	private ImageLoader imageLoader;
	private List<Msg_group> unReadLists;
	private DisplayImageOptions defaultDisplayImageOptions;

	public RenXinSearchAdapter(Context context, List<RenXinElement> msgList,
			List<Msg_group> unReadLists) {
		this.context = context;
		this.msgList = msgList;
		this.unReadLists = unReadLists;
		this.inflater = LayoutInflater.from(context);
		// Avatars are decoded as RGB_565, cached only in memory, stretched to the view's exact
		// size and drawn as circles by CircleBitmapDisplayer.
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	public int getCount() {
		return msgList.size();
	}

	public Object getItem(int position) {
		return msgList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes from the shared list and refreshes at once, so the list view does not ask for a
	 * position that no longer exists.
	 */
	public void remove(int position) {
		msgList.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView sender_name;
		View status;
		View tag_color;
		ImageView iv_attch;
		RelativeLayout discuss;
		TextView discuss_count;
		TextView sender_time;
		TextView txtTitle;
		LinearLayout ll_last;
		TextView last_content;
		TextView last_time;
		ImageView checkbox;
		FrameLayout fl_checkbox;
	}

	/**
	 * Builds or recycles a row and fills every child from the element at position; each branch
	 * sets visibility both ways because a recycled row still carries the previous element's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RenXinElement item = msgList.get(position);
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			// Inflated without a parent, so the root's layout params from the XML are not applied.
			convertView = inflater.inflate(R.layout.listview_renxin, null);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.sender_name = (TextView) convertView
					.findViewById(R.id.sender_name);

			holder.status = convertView.findViewById(R.id.status);
			holder.tag_color = (View) convertView
					.findViewById(R.id.tag_color);
			holder.iv_attch = (ImageView) convertView.findViewById(R.id.iv_attch);

			holder.discuss = (RelativeLayout) convertView
					.findViewById(R.id.discuss);
			holder.discuss_count = (TextView) convertView
					.findViewById(R.id.discuss_count);
			holder.sender_time = (TextView) convertView
					.findViewById(R.id.sender_time);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.text_title);

			holder.ll_last = (LinearLayout) convertView
					.findViewById(R.id.ll_last);
			holder.last_content = (TextView) convertView
					.findViewById(R.id.last_content);
			holder.last_time = (TextView) convertView
					.findViewById(R.id.last_time);
			holder.checkbox = (ImageView) convertView
					.findViewById(R.id.checkbox);
			holder.fl_checkbox = (FrameLayout) convertView
					.findViewById(R.id.fl_checkbox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		// Any exception in this block is printed and the row is returned as far as it had been
		// filled, so the remaining children keep their values from a recycled view.
		try {
			MeansApplication app = Utility.GetApplication(context);
			// Type 0 rows show the current user's own name and avatar; other rows show the other
			// party, whose id is a string parsed to int, so a non-numeric id throws and ends
			// binding here.
			int userId = app.getCurrentUser(false).getUser_id();
			if (item.getType() == 0) {
				String name = Utility.GetApplication(context)
						.getCurrentUser(false).getName();
				holder.sender_name.setText(name);
			} else {
				holder.sender_name.setText(item.getOther_name());
				userId = Integer.parseInt(item.getOther_id());
			}
			//设置图标
			imageLoader
			.displayImage(UserHelper.getUserHeadPath(userId, Utility
					.GetApplication(context)), holder.imgIcon,
					defaultDisplayImageOptions);

			// status
			boolean isVisible = false;
			// Send status 0 shows a dot in #0099ff, turned #f00000 while receive status is below
			// 2; 2 and 3 show #9999ff and #999999; 1 and any other value leave the dot hidden. For
			// example send 0 with receive 1 is the red shade, and after the click listener moves
			// receive to 2 it becomes the blue one.
			int send_status = item.getSend_status();
			GradientDrawable myGrad = (GradientDrawable) (holder.status
					.getBackground());
			holder.status.setVisibility(View.GONE);
			switch (send_status) {
			case 0:
				myGrad.setColor(Color.parseColor("#0099ff"));
				isVisible = true;
				if (item.getReceive_status() < 2) {
					myGrad.setColor(Color.parseColor("#f00000"));
				}
				break;
			case 1:
				break;
			case 2:
				myGrad.setColor(Color.parseColor("#9999ff"));
				isVisible = true;
				break;
			case 3:
				myGrad.setColor(Color.parseColor("#999999"));
				isVisible = true;
				break;
			}

			if (isVisible) {
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}

			// tag
			holder.tag_color.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(item.getTag_color())) {
				GradientDrawable myGrad2 = (GradientDrawable) (holder.tag_color
						.getBackground());
				holder.tag_color.setVisibility(View.VISIBLE);
				// A seven-character value such as "#a1b2c3" is parsed as is; any other length has
				// each character after the first followed by a zero, so "#abc" becomes "#a0b0c0".
				if (item.getTag_color().length() == 7) {
					myGrad2.setColor(Color.parseColor(item.getTag_color()));
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("#");
					for (int i = 1; i < item.getTag_color().length(); i++) {
						sb.append("" + item.getTag_color().charAt(i));
						sb.append("0");
					}
					myGrad2.setColor(Color.parseColor(sb.toString()));
				}
			}

			// The attachment icon shows when any of the attachment, photo or voice counts is
			// present and positive; null counts count as absent.
			if ((item.getAttch_count() != null && item.getAttch_count() > 0)
					|| (item.getPhoto_count() != null && item.getPhoto_count() > 0)
					|| (item.getVoice_seconds() != null && item.getVoice_seconds() > 0)) {
				holder.iv_attch.setVisibility(View.VISIBLE);
			} else {
				holder.iv_attch.setVisibility(View.GONE);
			}

			// The discussion badge shows the count only when it is above zero; its background is
			// recoloured grey on every bind.
			if (item.getDiscuss_count() != null
					&& item.getDiscuss_count() > 0) {
				GradientDrawable myGrad3 = (GradientDrawable) (holder.discuss
						.getBackground());
				myGrad3.setColor(Color.parseColor("#949494"));
				holder.discuss.setVisibility(View.VISIBLE);
				holder.discuss_count.setText("" + item.getDiscuss_count());
			} else {
				holder.discuss.setVisibility(View.GONE);
			}

			// When the sort label starts with the shown prefix the row shows send time; otherwise,
			// and when no sort type is set, it shows last update time, falling back to send time
			// when that is null.
			if (!TextUtils.isEmpty(sortType)) {
				if (sortType.startsWith("发送时间")) {

					holder.sender_time.setText(DateHelper.HumanDate(
							item.getSendtime(), true));
				} else {
					if (item.getLast_update() != null) {
						holder.sender_time.setText(DateHelper.HumanDate(
								item.getLast_update(), true));
					} else {
						holder.sender_time.setText(DateHelper.HumanDate(
								item.getSendtime(), true));
					}
				}
			} else {
				if (item.getLast_update() != null) {
					holder.sender_time.setText(DateHelper.HumanDate(
							item.getLast_update(), true));
				} else {
					holder.sender_time.setText(DateHelper.HumanDate(
							item.getSendtime(), true));
				}
			}

			holder.txtTitle.setText(item.getTitle());

			// The last-summary line is hidden for null or empty summaries and otherwise rendered
			// with emoticons by setContent.
			if (!TextUtils.isEmpty(item.getLast_summary())) {
				holder.ll_last.setVisibility(View.VISIBLE);
				setContent(holder.last_content, item.getLast_summary());
			} else {
				holder.ll_last.setVisibility(View.GONE);
			}

			// Outside selection mode the whole checkbox frame is gone; inside it the frame is
			// always shown and only the check mark depends on isCheck.
			if (isShow) {
				holder.fl_checkbox.setVisibility(View.VISIBLE);

				int show = item.isCheck() ? View.VISIBLE : View.GONE;
				holder.checkbox.setVisibility(show);
			} else {
				holder.fl_checkbox.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return convertView;
	}

	/**
	 * Puts content into the TextView, copies it into a span builder with spans cleared, lets
	 * EmoticonsRexgexUtils.setTextFace add face spans to that builder, then sets the styled text
	 * back.
	 */
	private void setContent(TextView edit, String content) {
		edit.setText(content);
		CharSequence cs = edit.getText();
		SpannableStringBuilder style = new SpannableStringBuilder(cs);
		style.clearSpans();
		EmoticonsRexgexUtils.setTextFace(context, edit, content, style, -2,
				-2);
		edit.setText(style);
	}
	
	public void setShow(boolean show) {
		isShow = show;
	}

	/**
	 * Only stores the label; rows pick it up on their next getView, so callers must refresh the
	 * list themselves, for example with notifyDataSetChanged.
	 */
	public void changeSortType(String sortType) {
		this.sortType = sortType;
	}

	public boolean getShow() {
		return isShow;
	}

	/**
	 * Formats a date against now: the same year, month and day gives only hours and minutes, such
	 * as "09:05" for 9:05 in the morning; any other day gives the year, zero-padded month and day,
	 * a space, then the time.
	 */
	public String HumanDate(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar nowdate = Calendar.getInstance();
		nowdate.setTime(date);

		// Month is stored one-based because Calendar.MONTH counts from zero; hours use the 24-hour
		// field; seconds are stored but not used in the result.
		Map<String, Integer> mapDate = new HashMap<String, Integer>();
		mapDate.put("M", nowdate.get(Calendar.MONTH) + 1);
		mapDate.put("d", nowdate.get(Calendar.DATE));

		mapDate.put("h", nowdate.get(Calendar.HOUR_OF_DAY));
		mapDate.put("m", nowdate.get(Calendar.MINUTE));
		mapDate.put("s", nowdate.get(Calendar.SECOND));

		// The nested conditions test year, then month, then day; every non-matching branch builds
		// the same full date string, and each field under 10 gets a leading zero.
		return (nowdate.get(Calendar.YEAR) == now.get(Calendar.YEAR)) ? (mapDate
				.get("M") == (now.get(Calendar.MONTH) + 1)) ? (mapDate.get("d") == now
				.get(Calendar.DATE)) ? ""
				+ ""
				+ ((mapDate.get("h") < 10) ? "0" + mapDate.get("h") : mapDate
						.get("h"))
				+ ":"
				+ ((mapDate.get("m") < 10) ? "0" + mapDate.get("m") : mapDate
						.get("m"))
		: nowdate.get(Calendar.YEAR)
				+ "-"
				+ ((mapDate.get("M") < 10) ? "0" + mapDate.get("M") : mapDate
						.get("M"))
				+ "-"
				+ ((mapDate.get("d") < 10) ? "0" + mapDate.get("d") : mapDate
						.get("d")) + " " + ""
				+ ((mapDate.get("h") < 10) ? "0" + mapDate.get("h") : mapDate
						.get("h"))
				+ ":"
				+ ((mapDate.get("m") < 10) ? "0" + mapDate.get("m") : mapDate
						.get("m")) : nowdate.get(Calendar.YEAR)
				+ "-"
				+ ((mapDate.get("M") < 10) ? "0" + mapDate.get("M") : mapDate
						.get("M"))
				+ "-"
				+ ((mapDate.get("d") < 10) ? "0" + mapDate.get("d") : mapDate
						.get("d")) + " " + ""
				+ ((mapDate.get("h") < 10) ? "0" + mapDate.get("h") : mapDate
						.get("h"))
				+ ":"
				+ ((mapDate.get("m") < 10) ? "0" + mapDate.get("m") : mapDate
						.get("m")) : nowdate.get(Calendar.YEAR)
				+ "-"
				+ ((mapDate.get("M") < 10) ? "0" + mapDate.get("M") : mapDate
						.get("M"))
				+ "-"
				+ ((mapDate.get("d") < 10) ? "0" + mapDate.get("d") : mapDate
						.get("d")) + " " + ""
				+ ((mapDate.get("h") < 10) ? "0" + mapDate.get("h") : mapDate
						.get("h"))
				+ ":"
				+ ((mapDate.get("m") < 10) ? "0" + mapDate.get("m") : mapDate
						.get("m"))
	;

	}

}
