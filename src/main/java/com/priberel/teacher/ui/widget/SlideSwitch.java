/*
 * Draws an on/off switch as a rounded track with a white round thumb, and turns touches into a new
 * state. isOpen is the settled state. dragFraction, set only while a finger moves, overrides it in
 * onDraw so the thumb follows the finger. On release the switch either flips (a tap or short move)
 * or settles on the side the thumb is nearer. The listener hears only about real changes.
 */
package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch. A tap or a sideways drag flips it and tells the listener (open or close);
 * setState only changes what is shown and does not call the listener.
 */
public class SlideSwitch extends View {

	public interface SlideListener {
		public void open();

		public void close();
	}

	private static final int COLOR_ON = Color.parseColor("#4CD864");
	private static final int COLOR_OFF = Color.parseColor("#E5E5E5");

	private boolean isOpen = false;
	private SlideListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private float downX;
	/** Thumb position from 0 (off) to 1 (on) while dragging; -1 when not dragging. */
	private float dragFraction = -1;

	public SlideSwitch(Context context) {
		super(context);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	public void setState(boolean isOpen) {
		this.isOpen = isOpen;
		dragFraction = -1;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Prefers 52 by 32 dp; resolveSize lets an exact or smaller size from the parent win.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (32 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0)
			return;
		// While dragging, the live fraction is drawn; otherwise 1 for on and 0 for off.
		float fraction = dragFraction >= 0 ? dragFraction : (isOpen ? 1 : 0);
		float radius = h / 2;
		rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
		paint.setStyle(Paint.Style.FILL);
		// The track turns to the on color once the thumb passes halfway.
		paint.setColor(fraction >= 0.5f ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(rect, radius, radius, paint);
		float inset = h / 16;
		// The thumb center runs from radius to radius plus w minus h. With w 156 and h 96 it
		// travels 60 px.
		float cx = getPaddingLeft() + radius + (w - h) * fraction;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, getPaddingTop() + radius, radius - inset, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// Thumb travel in pixels, kept at least 1 so the division below never divides by zero when
		// the view is square or taller than wide.
		float range = Math.max(getWidth() - getHeight(), 1);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			// Keeps a scrolling parent from taking over a sideways drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts from the settled side. Dragging 30 px right from off, with a range of 60,
			// gives 0.5.
			float f = (isOpen ? 1 : 0) + (event.getX() - downX) / range;
			dragFraction = Math.max(0, Math.min(1, f));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			boolean newState;
			// A release with no move, or a move under a quarter of the range, counts as a tap.
			if (dragFraction < 0 || Math.abs(event.getX() - downX) < range / 4) {
				newState = !isOpen; // a tap flips the switch
			} else {
				newState = dragFraction >= 0.5f;
			}
			dragFraction = -1;
			if (newState != isOpen) {
				isOpen = newState;
				if (listener != null) {
					if (isOpen)
						listener.open();
					else
						listener.close();
				}
			}
			invalidate();
			break;
		// A cancel keeps the settled state and only drops the drag position.
		case MotionEvent.ACTION_CANCEL:
			dragFraction = -1;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}
}
