// Stand-in for the android-viewbadger library's com.readystatesoftware.viewbadger.BadgeView (no registry serves it):
// a small TextView badge laid over the corner of a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The target is moved into a FrameLayout that takes its place (same index and layout params) in its
 * parent, and the badge sits in that frame above it. A target without a parent gets no badge on
 * screen. The badge starts hidden: white text on a red rounded background until the caller sets its
 * own.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int horizontalMargin;
	private int verticalMargin;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		int padding = dip(5);
		setPadding(padding, 0, padding, 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(dip(8));
		setBackgroundDrawable(background);
		setVisibility(View.GONE);
		if (target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(context);
			parent.addView(frame, index, params);
			frame.addView(target);
			frame.addView(this);
		}
		applyLayout();
	}

	public void setBadgePosition(int position) {
		this.badgePosition = position;
		applyLayout();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		this.horizontalMargin = horizontal;
		this.verticalMargin = vertical;
		applyLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Top right is the only position the app asks for.
	 */
	private void applyLayout() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any other position leaves the badge at the frame's top start without margins, unlike the
		// library, which puts it in the corner or centre asked for.
		if (badgePosition == POSITION_TOP_RIGHT) {
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.setMargins(0, verticalMargin, horizontalMargin, 0);
		}
		setLayoutParams(params);
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
