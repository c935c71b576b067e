package com.priberel.teacher.ui.workcircleImage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Pinch zoom, drag and double-tap zoom for a plain ImageView. Until the user zooms, the view
 * shows its drawable with its own scale type; zooming switches it to a matrix built on that
 * picture, and zooming back out to the start (or update()) returns it to the scale type. A tap
 * on the picture is reported to the OnPhotoTapListener with the tap's position as a fraction
 * (0..1) of the picture's width and height. Call update() after changing the drawable or the
 * scale type.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	public interface OnPhotoTapListener {
		public void onPhotoTap(View view, float x, float y);
	}

	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final ImageView mImageView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	private ImageView.ScaleType mScaleType;
	private boolean mZoomed = false;
	private OnPhotoTapListener mPhotoTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		ImageView.ScaleType type = imageView.getScaleType();
		// MATRIX is never kept as the unzoomed type, since reset() would then leave the last zoom
		// matrix on screen; FIT_CENTER stands in for it.
		mScaleType = type == ImageView.ScaleType.MATRIX ? ImageView.ScaleType.FIT_CENTER : type;
		Context context = imageView.getContext();
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// No drawable means no zoom; the pinch is ignored.
						if (!startZoom())
							return false;
						float scale = getScale();
						float factor = detector.getScaleFactor();
						// The result is clamped to 1..MAX_SCALE of the start picture. At scale
						// 2.5, a factor of 1.5 would reach 3.75, so it is cut to 1.2 and lands on
						// 3. Pinching in never shrinks the picture below where it started.
						if (scale * factor > MAX_SCALE)
							factor = MAX_SCALE / scale;
						if (scale * factor < 1f)
							factor = 1f / scale;
						// The focus is moved into content coordinates, because the image matrix
						// maps into the area inside the padding.
						mSuppMatrix.postScale(factor, factor,
								detector.getFocusX() - mImageView.getPaddingLeft(),
								detector.getFocusY() - mImageView.getPaddingTop());
						checkBoundsAndApply();
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down is what lets the detector report the scrolls, taps and double
				// taps that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Unzoomed drags and drags during a pinch are left alone, so the pager can swipe.
				if (!mZoomed || mScaleDetector.isInProgress())
					return false;
				// distanceX and distanceY are the previous position minus the current one, hence
				// the negation.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				boolean atEdge = checkBoundsAndApply();
				// At the picture's side edge the pager may take the swipe to the next page.
				ViewParent parent = mImageView.getParent();
				if (atEdge && parent != null)
					parent.requestDisallowInterceptTouchEvent(false);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles: from a zoom above 1 it goes back to the start, otherwise
				// it doubles around the tap point.
				if (mZoomed && getScale() > 1f) {
					reset();
				} else if (startZoom()) {
					mSuppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE,
							e.getX() - mImageView.getPaddingLeft(), e.getY() - mImageView.getPaddingTop());
					checkBoundsAndApply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mPhotoTapListener != null && getDisplayRect()) {
					float x = e.getX() - mImageView.getPaddingLeft();
					float y = e.getY() - mImageView.getPaddingTop();
					// Taps on empty space around the picture are not reported.
					if (mRect.contains(x, y)) {
						// The picture's left edge maps to 0 and its right edge to 1. With the
						// picture at left 100 and 400 wide, a tap at x 300 gives 0.5.
						mPhotoTapListener.onPhotoTap(mImageView, (x - mRect.left) / mRect.width(),
								(y - mRect.top) / mRect.height());
					}
				}
				return true;
			}
		});
		// Replaces any touch listener already set on the view.
		imageView.setOnTouchListener(this);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/**
	 * Drops any zoom and takes the view's current scale type as the one to show unzoomed.
	 */
	public void update() {
		ImageView.ScaleType type = mImageView.getScaleType();
		if (type != ImageView.ScaleType.MATRIX)
			mScaleType = type;
		reset();
	}

	private void reset() {
		mSuppMatrix.reset();
		mZoomed = false;
		// Only the scale type is restored; mBaseMatrix is rebuilt on the next zoom.
		mImageView.setScaleType(mScaleType);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// The pager is told once per gesture, at the down; onScroll may release it later at an
		// edge.
		if (action == MotionEvent.ACTION_DOWN) {
			// While zoomed the picture keeps the drag; otherwise the pager may swipe.
			ViewParent parent = v.getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(mZoomed);
		}
		// The scale detector goes first, so isInProgress() in onScroll reflects this event.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// 1.01 allows for float rounding after clamping to 1. Lifting near the start scale leaves
		// matrix mode.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mZoomed
				&& getScale() <= 1.01f) {
			reset();
		}
		// Always consumed, so the view never runs its own click handling.
		return true;
	}

	/**
	 * Switches the view to matrix drawing, starting from what its scale type shows. False when
	 * there is no picture to zoom.
	 */
	private boolean startZoom() {
		if (mZoomed)
			return true;
		Drawable d = mImageView.getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return false;
		// With FIT_XY the view stretches the drawable's bounds instead of using its image matrix,
		// so the same stretch is built here as a matrix.
		if (mScaleType == ImageView.ScaleType.FIT_XY) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, contentWidth(), contentHeight()), Matrix.ScaleToFit.FILL);
		} else {
			// Starting from the view's own matrix makes the switch to MATRIX show exactly what was
			// on screen.
			mBaseMatrix.set(mImageView.getImageMatrix());
		}
		mSuppMatrix.reset();
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mZoomed = true;
		// mSuppMatrix is still identity here, so the picture does not jump.
		apply();
		return true;
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// mSuppMatrix only ever gets uniform scales and translations, so the X scale is the zoom
		// relative to the start picture, and 1 means unzoomed.
		return mValues[Matrix.MSCALE_X];
	}

	private int contentWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int contentHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	private void apply() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	/**
	 * Sets mRect to where the picture is drawn, in content coordinates. False without a picture.
	 */
	private boolean getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null)
			return false;
		// Unzoomed FIT_XY fills the whole content area.
		if (!mZoomed && mScaleType == ImageView.ScaleType.FIT_XY) {
			mRect.set(0, 0, contentWidth(), contentHeight());
			return true;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		if (mZoomed)
			mDrawMatrix.mapRect(mRect);
		else
			mImageView.getImageMatrix().mapRect(mRect);
		// A zero-sized rect counts as no picture; this also keeps the tap fractions from dividing
		// by zero.
		return mRect.width() > 0 && mRect.height() > 0;
	}

	/**
	 * Keeps the zoomed picture over the view (centred where it is smaller) and applies the
	 * matrix. Returns true when the picture touches a side edge, so a sideways drag cannot move it
	 * further.
	 */
	private boolean checkBoundsAndApply() {
		apply();
		// With nothing to measure, report an edge so the pager can take the swipe.
		if (!getDisplayRect())
			return true;
		int width = contentWidth();
		int height = contentHeight();
		float dx = 0, dy = 0;
		// Vertically: a picture shorter than the view is centred; a taller one has any gap at the
		// top or bottom closed. In a view 1000 high, a 600-high picture at top 100 gets dy 100 and
		// ends at top 200.
		if (mRect.height() <= height)
			dy = (height - mRect.height()) / 2 - mRect.top;
		else if (mRect.top > 0)
			dy = -mRect.top;
		else if (mRect.bottom < height)
			dy = height - mRect.bottom;
		boolean atEdge;
		// Horizontally the same. atEdge is false only when the picture overhangs both sides.
		if (mRect.width() <= width) {
			dx = (width - mRect.width()) / 2 - mRect.left;
			atEdge = true;
		} else if (mRect.left >= 0) {
			dx = -mRect.left;
			atEdge = true;
		} else if (mRect.right <= width) {
			dx = width - mRect.right;
			atEdge = true;
		} else {
			atEdge = false;
		}
		// One correction for both axes, then the matrix is applied again.
		mSuppMatrix.postTranslate(dx, dy);
		apply();
		return atEdge;
	}
}
