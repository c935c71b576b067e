package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Sliding pane that leaves sideways swipes to scrollable children (a ViewPager in the content)
 * unless the swipe starts at the left edge or the pane is already open. setProhibitSideslip(true)
 * turns off sliding by touch; openPane and closePane still work.
 */
public class PagerEnabledSlidingPaneLayout extends SlidingPaneLayout {

	private boolean prohibitSideslip = false;
	private float mInitialMotionX;
	private final float mEdgeSlop;

	public PagerEnabledSlidingPaneLayout(Context context) {
		this(context, null);
	}

	public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This is the edge zone width in pixels, scaled for the screen. A swipe that starts inside
		// it from the left edge may always open the pane.
		mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
	}

	public void setProhibitSideslip(boolean prohibit) {
		this.prohibitSideslip = prohibit;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Refusing to intercept here, and refusing touches in onTouchEvent, leaves every touch to
		// the children. The pane then moves only through openPane and closePane.
		if (prohibitSideslip)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down X is kept so that later moves can tell an edge swipe from one that starts
			// over the content.
			mInitialMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			float y = ev.getY();
			// Away from the edge, a child that can scroll in the swipe's direction keeps the swipe.
			if (mInitialMotionX > mEdgeSlop && !isOpen()
					&& canScroll(this, false, Math.round(x - mInitialMotionX), Math.round(x), Math.round(y))) {
				// The base class is handed a copy marked ACTION_CANCEL so that it drops any drag
				// it was tracking. The child keeps the swipe, and the real event is left
				// untouched.
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				boolean result = super.onInterceptTouchEvent(cancelEvent);
				// The copy comes from obtain, so it must be recycled once the base class is done
				// with it.
				cancelEvent.recycle();
				return result;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (prohibitSideslip)
			return false;
		return super.onTouchEvent(ev);
	}
}
