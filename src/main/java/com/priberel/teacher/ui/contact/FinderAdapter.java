/*
 * A list adapter for user search results. It shows each FriendElement as a row with its name and a
 * round avatar. When the element has a head code, the avatar is loaded from the server. Otherwise
 * a bundled default image is chosen by the element's sex. The backing list is held by reference,
 * so the caller changes it directly and then calls notifyDataSetChanged.
 */
package com.priberel.teacher.ui.contact;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class FinderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<FriendElement> elements;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader = null;
	private MeansApplication app;

	public FinderAdapter(ArrayList<FriendElement> elements,
			LayoutInflater inflater, MeansApplication app) {
		this.elements = elements;
		this.inflater = inflater;
		this.app = app;
		// Avatars are decoded as RGB_565 and cached only in memory, never on disk.
		// resetViewBeforeLoading clears a recycled row's old image before the new one arrives.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// The loader is obtained from BitmapHelper with the user-head type, so it is shared with
		// other avatar lists rather than built here.
		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(),
				BitmapHelper.ImageLoaderType_userHead);
	}

	public ArrayList<FriendElement> getElements() {
		return elements;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	/**
	 * The row position doubles as the id, so ids are only stable while the list is not reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated only when the ListView has no row to recycle; the holder is stored as
		// the tag, so later binds skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_finduser, null);
			holder.disclosureImg = (ImageView) convertView
					.findViewById(R.id.nodeImage);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.nodeText);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		FriendElement element = elements.get(position);
		holder.contentText.setText(element.getName());
		// Opacity is forced back to 1 on every bind, so the row is fully opaque whatever the
		// recycled view held before.
		holder.disclosureImg.setAlpha((float) 1.0);
		boolean needDefault = true;
		String head_code = element.getHead_code();
		// A non-empty head code builds a download URL from the server URL, the file code and the
		// current session id.
		if (!TextUtils.isEmpty(head_code)) {
			needDefault = false;
			String url = app.getServerUrl()
					+ "TaskMsgDownload?fileCode=" + element.getHead_code()
					+ "&sessionId=" + app.getSessionId();
			imageLoader.displayImage(url, holder.disclosureImg,
					defaultDisplayImageOptions);
		}
		// Sex 0 selects one bundled drawable URI and any other value selects the other, both shown
		// through the same loader and options.
		if (needDefault) {
			// 加载默认头像
			String drawable100 = "drawable://2131165729";
			if (element.getSex() == 0)
				drawable100 = "drawable://2131165728";
			imageLoader.displayImage(drawable100, holder.disclosureImg,
					defaultDisplayImageOptions);
		}

		// Text size and colour are reapplied on every bind rather than only at inflate time.
		holder.contentText.setTextSize(16);
		holder.contentText.setTextColor(Color.parseColor("#555555"));
		return convertView;
	}

	static class ViewHolder {
		ImageView disclosureImg;
		TextView contentText;
	}
}
