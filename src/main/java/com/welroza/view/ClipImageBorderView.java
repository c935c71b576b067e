/*
 * Draws the crop frame: a dark veil over everything outside a square and a one-density-pixel white
 * outline around it. The square spans the width minus the horizontal padding on each side and is
 * centred vertically. The padding is set from outside, and each change redraws the frame.
 */
package com.welroza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Frame over the picture being cut: the square between the horizontal paddings, centred
 * vertically, stays clear with a white border; the rest is dimmed.
 */
public class ClipImageBorderView extends View {

	private int mHorizontalPadding;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * One density-independent pixel in screen pixels.
	 */
	private final float mBorderWidth;

	public ClipImageBorderView(Context context) {
		super(context);
		mBorderWidth = context.getResources().getDisplayMetrics().density;
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Width 720, padding 40 and height 1280 give a 640 square from top 320 to bottom 960.
		int size = width - 2 * mHorizontalPadding;
		int top = (height - size) / 2;
		int bottom = top + size;
		int right = width - mHorizontalPadding;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#aa000000"));
		// Four rectangles (above, below, left and right of the square) dim everything but the
		// square.
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);
		canvas.drawRect(0, top, mHorizontalPadding, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(mBorderWidth);
		canvas.drawRect(mHorizontalPadding, top, right, bottom, mPaint);
	}
}
