/*
 * Binds MailElement rows into a mail list and reuses rows through a ViewHolder kept in each view's
 * tag. For each row, getView builds a display name. For the sent (已发送) and draft (草稿箱) folders it
 * lists the to and cc recipients; for other mail it uses the sender. The name then picks the
 * avatar: a fixed image for no recipient or several, or else a coloured circle with one letter.
 * Read state sets bold text and an unread dot, and the flag from setShow shows or hides a checkbox
 * column.
 */
package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MailListAdapter extends BaseAdapter {
	private Context context;
	private List<MailElement> elements;

	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	private MeansApplication app;
	private boolean isShow = false;
	/**
	 * Avatar circle colours are picked by row position modulo six, so position 7 picks index 1,
	 * "#f000f0".
	 */
	private String[] headColors = { "#cc0000", "#f000f0", "#ff9900", "#00ddff", "#669900", "#0000ff" };

	public MailListAdapter(Context context, List<MailElement> elements) {
		this.context = context;
		this.elements = elements;
		inflater = LayoutInflater.from(context);
		app = Utility.GetApplication(context);
		// Images load as RGB_565 bitmaps, cached in memory only, stretched to the view and drawn
		// round by CircleBitmapDisplayer.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(false).//
				displayer(new CircleBitmapDisplayer(true)).//
				imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		// The list given to the constructor is kept by reference, not copied.
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and its child views are looked up once. The holder is then stored
		// in the view tag, so reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mail_list_item, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.img_head = convertView.findViewById(R.id.img_head);
			holder.sender_name = (TextView) convertView.findViewById(R.id.sender_name);
			holder.status = convertView.findViewById(R.id.status);
			holder.iv_attch = (ImageView) convertView.findViewById(R.id.iv_attch);
			holder.sender_time = (TextView) convertView.findViewById(R.id.sender_time);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.tv_head = (TextView) convertView.findViewById(R.id.tv_head);
			holder.ll_last = (LinearLayout) convertView.findViewById(R.id.ll_last);
			holder.last_content = (TextView) convertView.findViewById(R.id.last_content);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			holder.fl_checkbox = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setBackgroundResource(R.drawable.list_message_bg);
		final MailElement element = elements.get(position);
		try {
			String displayName = "";
			// For sent and draft mail, the name lists the recipients, to first and then cc, joined
			// by commas.
			if (element.getType().equals("已发送") || element.getType().equals("草稿箱")) {
				if (!TextUtils.isEmpty(element.getTo())) {
					String[] tos = element.getTo().split(",");
					for (String e : tos) {
						if (!displayName.equals("")) {
							displayName += ",";
						}
						String tomail = e.indexOf("<") >= 0 ? e.substring(0, e.indexOf("<")) : e;
						if (tomail.contains("@")) {
							displayName += tomail.substring(0, tomail.indexOf("@"));
						} else {
							displayName += tomail;
						}
					}
				}
				if (!TextUtils.isEmpty(element.getCc())) {
					String[] ccs = element.getCc().split(",");
					for (String e : ccs) {
						if (!displayName.equals("")) {
							displayName += ",";
						}
						String ccmail = e.indexOf("<") >= 0 ? e.substring(0, e.indexOf("<")) : e;
						if (ccmail.contains("@")) {
							displayName += ccmail.substring(0, ccmail.indexOf("@"));
						} else {
							displayName += ccmail;
						}
					}
				}
				if (TextUtils.isEmpty(displayName)) {
					displayName = "无收件人";
				}
			} else {
				// For received mail, the name is the sender cut at the first "@".
				displayName = element.getFrom();
				if (displayName.contains("@")) {
					displayName = displayName.substring(0, displayName.indexOf("@"));
				}
			}
			holder.sender_name.setText(displayName);
			if (TextUtils.isEmpty(element.getSubject())) {
				holder.txtTitle.setText("(无主题)");
			} else {
				holder.txtTitle.setText(element.getSubject());
			}
			holder.sender_time.setText(DateHelper.HumanDate(element.getSentdata(), true));
			// This cast needs the status view's background to be a GradientDrawable; its colour is
			// set only for unread mail.
			GradientDrawable drawable_status = (GradientDrawable) holder.status.getBackground();
			if (element.isRead()) {
				holder.status.setVisibility(View.GONE);
				holder.sender_name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				holder.txtTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			} else {
				drawable_status.setColor(Color.parseColor("#0099ff"));
				holder.status.setVisibility(View.VISIBLE);
				holder.sender_name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				holder.txtTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}
			if (element.isHaveAttach()) {
				holder.iv_attch.setVisibility(View.VISIBLE);
			} else {
				holder.iv_attch.setVisibility(View.GONE);
			}

			holder.imgIcon.setVisibility(View.VISIBLE);
			holder.img_head.setVisibility(View.GONE);
			holder.tv_head.setVisibility(View.GONE);
			// An empty name or the no-recipient text loads one fixed image. A comma, meaning
			// several recipients, loads another. A single name gets a letter circle.
			if (!TextUtils.isEmpty(displayName)) {
				if (displayName.equals("无收件人")) {
					imageLoader.displayImage("drawable://2131165574", holder.imgIcon, defaultDisplayImageOptions);
				} else if (displayName.contains(",")) {
					imageLoader.displayImage("drawable://2131165688", holder.imgIcon, defaultDisplayImageOptions);
				} else {
					holder.imgIcon.setVisibility(View.GONE);
					holder.img_head.setVisibility(View.VISIBLE);
					holder.tv_head.setVisibility(View.VISIBLE);
					try {
						// A name with a double quote loses its last two characters. A quoted Li
						// followed by a space loses its closing quote and the space; the letter is
						// then the last character in upper case, here I, and for alice it is E.
						if (displayName.contains("\"")) {
							displayName = displayName.substring(0, displayName.length() - 2);
						}
						char name = displayName.toUpperCase().charAt(displayName.length() - 1);
						String nameAbbr = name + "";
						holder.tv_head.setText(nameAbbr);
						GradientDrawable drawable = (GradientDrawable) holder.img_head.getBackground();
						drawable.setColor(Color.parseColor(headColors[position % headColors.length]));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				imageLoader.displayImage("drawable://2131165574", holder.imgIcon, defaultDisplayImageOptions);
			}

			// In selection mode the checkbox column is shown, and its tick is visible only for
			// checked elements; otherwise the whole column is hidden.
			if (isShow) {
				holder.fl_checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);
			} else {
				holder.fl_checkbox.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		View img_head;
		ImageView checkbox;
		TextView sender_name;
		View status;
		ImageView iv_attch;
		TextView sender_time;
		TextView txtTitle;
		LinearLayout ll_last;
		TextView tv_head;
		TextView last_content;
		FrameLayout fl_checkbox;
	}

	/**
	 * Removes anything shaped like a tag and then all whitespace, so "<p>Hi there</p>" becomes
	 * "Hithere".
	 */
	public String StripHT(String strHtml) {
		String txtcontent = strHtml.replaceAll("</?[^>]+>", "");
		txtcontent = txtcontent.replaceAll("\\s*|\t|\r|\n", "");
		return txtcontent;
	}

	/**
	 * Casts the "users" entry of the application's org map to a map of user maps and walks each
	 * entry.
	 */
	@SuppressWarnings("unchecked")
	private void showRxImag(String rxid) {
		HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
		Iterator<String> iterator = users.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			HashMap<String, Object> user = (HashMap<String, Object>) users.get(key);
		}
	}

	/**
	 * getView reads this flag every time it binds a row, so a change shows only on rows bound
	 * after it.
	 */
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean getShow() {
		return isShow;
	}
}
