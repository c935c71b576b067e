/*
 * Binds a list of NetDiskAuthInfo entries to rows of the disk_log_item layout, one row per entry
 * in list order. For each row, getView loads the owner's avatar, shows the owner's name, and
 * offers a delete link only on entries owned by someone other than the current user. It also
 * builds a summary of allowed and banned permissions from the entry's flags. Rows are recycled
 * through a ViewHolder kept in each view's tag, so every shown field is set again on each bind.
 * The list is kept by reference, not copied.
 */
package com.priberel.teacher.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

public class NetDiskAuthListAdapter extends BaseAdapter {

	private Context context;
	private SimpleDateFormat sdf;
	private List<NetDiskAuthInfo> elements;

	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	private boolean isFull;

	public NetDiskAuthListAdapter(Context ctx, List<NetDiskAuthInfo> elements) {
		this.context = ctx;
		this.elements = elements;

		// Avatars are decoded as RGB_565, cached in memory only, stretched to the view's exact
		// size and drawn as circles.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		this.imageLoader = BitmapHelper.getImageLoader(ctx,
				BitmapHelper.ImageLoaderType_userHead);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public NetDiskAuthInfo getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids do not stay with an entry when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; its child views are found once
		// and stored in a holder set as the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.disk_log_item, parent, false);
			holder.text_name = (TextView) view.findViewById(R.id.name);
			holder.text_type = (TextView) view.findViewById(R.id.type);
			holder.text_time = (TextView) view.findViewById(R.id.time);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.text_content = (TextView) view.findViewById(R.id.content);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		MeansApplication app = Utility.GetApplication(context);
		final NetDiskAuthInfo element = elements.get(position);
		try {
			// Owners of type "user" get that user's head image, and any other owner type gets one
			// fixed drawable. A null owner type throws here, and the catch below leaves the rest
			// of the row unbound.
			if (element.getOwner_type().equals("user")) {
				imageLoader.displayImage(
						UserHelper.getUserHeadPath(element.getOwner_id(), app),
						holder.icon, defaultDisplayImageOptions);
			} else {
				imageLoader.displayImage("drawable://2131165730",
						holder.icon, defaultDisplayImageOptions);
			}
			holder.text_name.setText(element.getOwner_name());

			// Entries owned by someone other than the current user show a blue "删除" link, while
			// entries the current user owns show an empty label.
			if (element.getOwner_id().intValue() != app.getCurrentUser(false)
					.getUser_id().intValue()) {
				holder.text_time.setText("删除");
				holder.text_time.setTextColor(Color.parseColor("#6495ED"));
				// The click casts the adapter's context to NetDiskAuthListActivity, so the adapter
				// must be built with that activity or the click throws ClassCastException. Because
				// element is final, each listener deletes its own row's entry.
				holder.text_time.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((NetDiskAuthListActivity) context)
								.deleteAuth(element);
					}
				});
			} else {
				holder.text_time.setText("");
				// Clearing the listener matters because a recycled row may still carry the
				// previous entry's delete handler.
				holder.text_time.setOnClickListener(null);
			}

			// Entries with a folder id are described by five flags (write, modify, download, read,
			// list); entries without one use only modify, download and read.
			if (element.getFolder_id() != null) {
				// Full control replaces the per-flag summary entirely.
				if (element.getFull() == 1) {
					holder.text_content.setText("允许权限: 完全控制");
				} else {
					String allowString = "允许权限: ";
					String banString = "禁止权限: ";
					if (element.getWrite() == 1) {
						allowString += "写入、";
					} else {
						banString += "写入、";
					}
					if (element.getModify() == 1) {
						allowString += "修改、";
					} else {
						banString += "修改、";
					}
					if (element.getDown() == 1) {
						allowString += "下载、";
					} else {
						banString += "下载、";
					}
					if (element.getRead() == 1) {
						allowString += "阅读、";
					} else {
						banString += "阅读、";
					}
					if (element.getList() == 1) {
						allowString += "列表";
					} else {
						banString += "列表";
					}
					// Example: write=1, modify=0, down=1, read=1, list=0 gives "允许权限: 写入、下载、阅读、"
					// over "禁止权限: 修改、列表". A side that gained nothing still equals its bare prefix
					// and is dropped. So all flags set shows only the allow line, and none set
					// shows only the ban line.
					String contString = allowString+"\n"+banString;
					if(allowString.equals("允许权限: ")){
						contString = banString;
					}else if(banString.equals("禁止权限: ")){
						contString = allowString;
					}
					holder.text_content.setText(contString);
				}
			} else {
				if (element.getFull() == 1) {
					holder.text_content.setText("允许权限: 完全控制");
				} else {
					String allowString = "允许权限: ";
					String banString = "禁止权限: ";

					if (element.getModify() == 1) {
						allowString += "修改、";
					} else {
						banString += "修改、";
					}

					if (element.getDown() == 1) {
						allowString += "下载、";
					} else {
						banString += "下载、";
					}

					if (element.getRead() == 1) {
						allowString += "阅读";
					} else {
						banString += "阅读";
					}
					// Same merge as the folder case: read=1 with modify and down at 0 gives "允许权限:
					// 阅读" over "禁止权限: 修改、下载、".
					String contString = allowString+"\n"+banString;
					if(allowString.equals("允许权限: ")){
						contString = banString;
					}else if(banString.equals("禁止权限: ")){
						contString = allowString;
					}
					holder.text_content.setText(contString);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null owner id being unboxed, is printed, and the row is
			// returned with only what was set before the failure.
			e.printStackTrace();
		}

		return view;
	}

	public void setFull(boolean isFull) {
		this.isFull = isFull;
	}

	/**
	 * Holds one row's child views so they are looked up once per inflated view.
	 */
	public class ViewHolder {
		private ImageView icon;
		private TextView text_name;
		private TextView text_type;
		private TextView text_time;
		private TextView text_content;
	}
}
