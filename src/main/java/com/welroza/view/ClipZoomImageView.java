/*
 * Lets the user move and pinch a picture under the square crop frame, while keeping the square
 * covered. fit() sets the smallest scale at which the picture covers the square and centres it; it
 * runs again after a new picture or padding. Pinch, double tap and drag change one shared matrix,
 * and checkBoundsAndApply moves the picture back over the square after each change. clip() draws
 * the view into a bitmap and cuts the square out of it.
 */
package com.welroza.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Picture that the user moves and pinches under the ClipImageBorderView square (the view's width
 * less the horizontal padding on each side, centred vertically). The picture always covers the
 * square; clip() returns what lies inside it.
 */
public class ClipZoomImageView extends android.widget.ImageView {

	/**
	 * Zooming stops at four times the fitting scale.
	 */
	private static final float MAX_SCALE_TIMES = 4f;

	private int mHorizontalPadding;
	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	/**
	 * Scale at which the picture just covers the square; set by fit().
	 */
	private float mMinScale = 1f;
	/**
	 * Set when the picture or padding changes, so the next layout refits.
	 */
	private boolean mNeedFit = true;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ClipZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = detector.getScaleFactor();
						// The new scale is clamped, then turned back into a factor. With min 0.5,
						// scale 1.8 and a pinch of 1.5, 2.7 is cut to 2.0, giving a factor of
						// about 1.11.
						float target = Math.max(mMinScale,
								Math.min(mMinScale * MAX_SCALE_TIMES, scale * factor));
						factor = target / scale;
						mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						checkBoundsAndApply();
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The scroll distance is previous minus current position, so it is negated to move
				// the picture with the finger.
				mMatrix.postTranslate(-distanceX, -distanceY);
				checkBoundsAndApply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// A double tap zooms to twice the fitting scale, or back to it if already at or
				// past that.
				float target = scale < mMinScale * 2 ? mMinScale * 2 : mMinScale;
				mMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
				checkBoundsAndApply();
				return true;
			}
		});
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
		mNeedFit = true;
		requestLayout();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mNeedFit = true;
		// Without a width the square is unknown, so fitting waits for onLayout.
		if (getWidth() > 0)
			fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || mNeedFit)
			fit();
	}

	private int clipSize() {
		return getWidth() - 2 * mHorizontalPadding;
	}

	private int verticalPadding() {
		return (getHeight() - clipSize()) / 2;
	}

	/**
	 * Scales the picture so that it just covers the square and centres it in the view.
	 */
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		int size = clipSize();
		// The larger ratio covers the square: 800×600 with a 640 square gives max(0.8, 1.067), so
		// the picture becomes about 853×640.
		mMinScale = Math.max((float) size / dw, (float) size / dh);
		mMatrix.reset();
		mMatrix.postScale(mMinScale, mMinScale);
		mMatrix.postTranslate((getWidth() - dw * mMinScale) / 2, (getHeight() - dh * mMinScale) / 2);
		setImageMatrix(mMatrix);
		mNeedFit = false;
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		// Scaling is always uniform and unrotated, so the x scale is the scale.
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * Moves the picture back so that it covers the square.
	 */
	private void checkBoundsAndApply() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(mRect);
		int left = mHorizontalPadding;
		int right = getWidth() - mHorizontalPadding;
		int top = verticalPadding();
		int bottom = top + clipSize();
		float dx = 0, dy = 0;
		// An edge pulled inside the square is moved back to the square's edge. Because the scale
		// never goes below the fitting scale, both sides cannot be inside at once.
		if (mRect.left > left)
			dx = left - mRect.left;
		else if (mRect.right < right)
			dx = right - mRect.right;
		if (mRect.top > top)
			dy = top - mRect.top;
		else if (mRect.bottom < bottom)
			dy = bottom - mRect.bottom;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return false;
		mScaleDetector.onTouchEvent(event);
		// Panning is skipped during a pinch so the two gestures do not fight over the matrix.
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * The part of the picture inside the square, at the size it has on screen.
	 */
	public Bitmap clip() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The view is drawn as shown, so the crop holds on-screen pixels, not the picture's own
		// resolution.
		draw(canvas);
		Bitmap clipped = Bitmap.createBitmap(bitmap, mHorizontalPadding, verticalPadding(), clipSize(),
				clipSize());
		// createBitmap can return its source, so the full bitmap is only recycled when a new one
		// was made.
		if (clipped != bitmap)
			bitmap.recycle();
		return clipped;
	}
}
