/*
 * A transparent popup that ignores touches holds one TextView pinned to its bottom. show measures
 * the text and makes the window as tall as the text plus a rise distance. The window's bottom edge
 * sits at the anchor's vertical centre. An animator set then moves the text up by that distance
 * while fading it out, and its end listener dismisses the window. Calling show again cancels the
 * running effect first, so one instance can be reused for repeated taps.
 */
package com.priberel.teacher.ui.workcircle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small "+1" effect for a like: show(anchor) pops the text over the anchor, lets it rise and
 * fade out, and closes itself.
 */
public class GoodView extends PopupWindow {

	private static final int DURATION = 800;

	private final TextView mText;
	private final FrameLayout mContent;
	private final int mDistance;
	private AnimatorSet mAnimator;

	public GoodView(Context context) {
		super(context);
		// Rise distance is 60 dp in pixels, for example 180 px at density 3.0.
		mDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		mContent = new FrameLayout(context);
		mText = new TextView(context);
		mText.setIncludeFontPadding(false);
		mContent.addView(mText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(mContent);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(false);
		// With touch turned off, taps pass through to the views beneath the effect.
		setTouchable(false);
		setOutsideTouchable(false);
		setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
	}

	/**
	 * @param textSize text size in sp
	 */
	public void setTextInfo(String text, int textColor, int textSize) {
		mText.setText(text);
		mText.setTextColor(textColor);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	/**
	 * Shows the effect centred over the anchor view.
	 */
	public void show(View anchor) {
		// Cancelling also fires the old listener's end callback, so that callback checks isShowing
		// before dismissing.
		if (mAnimator != null)
			mAnimator.cancel();
		if (isShowing())
			dismiss();
		// UNSPECIFIED lets the text take its natural size for the current string and text size.
		mText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = mText.getMeasuredWidth();
		int height = mText.getMeasuredHeight() + mDistance;
		setWidth(width);
		setHeight(height);
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// Example: an anchor at (100, 500) sized 40x40 and text 30x24 with a 180 px distance give
		// a 30x204 window. Then x = 100 + (40 - 30) / 2 = 105 and y = 500 + 20 - 204 = 316, so the
		// window's bottom lands at 520, the anchor's centre.
		int x = location[0] + (anchor.getWidth() - width) / 2;
		int y = location[1] + anchor.getHeight() / 2 - height;
		// Resets the text left faded and raised by an earlier run, so each show starts at the
		// bottom and fully opaque.
		mText.setTranslationY(0);
		mText.setAlpha(1f);
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

		mAnimator = new AnimatorSet();
		// Moving by -mDistance carries the text from the window's bottom to its top over the
		// window's full height.
		mAnimator.playTogether(ObjectAnimator.ofFloat(mText, "translationY", 0, -mDistance),
				ObjectAnimator.ofFloat(mText, "alpha", 1f, 0f));
		mAnimator.setDuration(DURATION);
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (isShowing())
					dismiss();
			}
		});
		mAnimator.start();
	}
}
