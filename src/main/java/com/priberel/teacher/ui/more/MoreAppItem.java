/*
 * A self-inflating grid cell that shows one App's icon, name and unread badge. setApp stores the
 * App and posts the view updates to a Handler. The icon loads from icon_path, or from the drawable
 * resource id when that path is empty.
 */
package com.priberel.teacher.ui.more;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

public class MoreAppItem extends RelativeLayout{
	private App app;
	private ImageView imageView;
	private TextView textView;
	private View button;
	private BadgeView badge;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	private Context context;
	public MoreAppItem(Context context, ImageLoader imageLoader,DisplayImageOptions defaultDisplayImageOptions) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.gridview_app, this, true);
		imageView = (ImageView) findViewById(R.id.app_image);
		textView = (TextView) findViewById(R.id.app_text);
		button = findViewById(R.id.app_button);
		this.imageLoader = imageLoader;
		this.defaultDisplayImageOptions = defaultDisplayImageOptions;
	}

	public App getApp() {
		return app;
	}

	public void setApp(final App _app) {
		// Rebinding is skipped only when the old and new App are both non-null and equal, so
		// repeat binds of one entry don't reload the icon.
		if (app==null||_app==null||!app.equals(_app)){
			app = _app;
			// The Handler uses the calling thread's looper, so this runs after the current
			// message; the runnable reads _app, not the field.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(_app.getIcon_path())) {
						// 应用显示图标
						imageLoader.displayImage(
								"drawable://" + _app.getIcon_id(), imageView,
								defaultDisplayImageOptions);
					} else {
						imageLoader.displayImage(_app.getIcon_path(), imageView,
								defaultDisplayImageOptions);
					}
					textView.setText(_app.getApp_name());
					if (badge == null) {
						badge = new BadgeView(context, button);
						badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
						// A quarter of the spare width beside the icon, e.g. a 200px cell and a
						// 120px icon give 20px.
						badge.setBadgeMargin((getWidth()-imageView.getWidth())/4, 0);
						badge.setTextSize(11.0f);;
						badge.setGravity(Gravity.CENTER);
						// The background is set only when the badge is created: above 9 uses
						// badge_round, 1 to 9 bg_round_red, 0 keeps the default.
						if (_app.getUnreadCount() > 0) {
							if (_app.getUnreadCount() > 9) {
								badge.setBackgroundResource(R.drawable.badge_round);
							} else {
								badge.setBackgroundResource(R.drawable.bg_round_red);
							}
						}
					}					
					
					badge.setText(_app.getUnreadCount() + "");
					if (_app.getUnreadCount() > 0)
						badge.show();
					else
						badge.hide();
				}
			});
		}
	}
}
