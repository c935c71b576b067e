/*
 * Wraps one scrolling target with a header container above and a footer container below, and
 * tracks two separate non-negative offsets: mPullOffset moves the target and header down, and
 * mPushOffset moves the target and footer up. A drag starts only when nothing is refreshing or
 * loading and both offsets are zero. It also needs the active pointer to pass the touch slop in a
 * direction the target cannot scroll, with the matching listener set. While dragging, the offset
 * follows half the finger distance. Release past the trigger parks the container and calls the
 * listener; otherwise it animates back to zero.
 */
package com.priberel.teacher.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Layout around one scrolling child (a list) that adds pull-down-to-refresh with a header view
 * and push-up-to-load-more with a footer view. Pulling past the header's height and letting go
 * calls onRefresh and keeps the header shown until setRefreshing(false); pushing past the
 * footer's height calls onLoadMore and keeps the footer until setLoadMore(false). Each direction
 * works only once its listener is set; setEnabled(false) turns both off.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

	/**
	 * onPullDistance gets every new offset during a drag. onPullEnable fires only when the offset
	 * crosses the header height in either direction; setRefreshing(false) clears that flag without
	 * a call.
	 */
	public interface OnPullRefreshListener {
		public void onRefresh();

		public void onPullDistance(int distance);

		public void onPullEnable(boolean enable);
	}

	public interface OnPushLoadMoreListener {
		public void onLoadMore();

		public void onPushDistance(int distance);

		public void onPushEnable(boolean enable);
	}

	private static final float DRAG_RATE = 0.5f;
	private static final int ANIMATE_DURATION = 300;
	/**
	 * Marks that no finger is followed.
	 */
	private static final int INVALID_POINTER = -1;
	private static final int DRAG_NONE = 0;
	private static final int DRAG_PULL = 1;
	private static final int DRAG_PUSH = 2;

	private View mTarget;
	private final FrameLayout mHeadContainer;
	private final FrameLayout mFootContainer;
	private final int mTouchSlop;
	/**
	 * Trigger distance used when a container measures zero height, for instance with no header or
	 * footer set: 50 dp in pixels.
	 */
	private final int mDefaultTriggerHeight;

	private OnPullRefreshListener mPullListener;
	private OnPushLoadMoreListener mPushListener;

	private int mPullOffset = 0;
	private int mPushOffset = 0;
	private boolean mRefreshing = false;
	private boolean mLoadMore = false;
	/**
	 * Last enable value sent to the listener, so a notice goes out only on a change.
	 */
	private boolean mPullEnable = false;
	private boolean mPushEnable = false;

	/**
	 * Which drag, if any, the current gesture is driving; events keep flowing to an active drag
	 * even when canStart is false.
	 */
	private int mDragMode = DRAG_NONE;
	private float mInitialY;
	private float mLastY;
	private int mActivePointerId = INVALID_POINTER;

	private ValueAnimator mPullAnimator;
	private ValueAnimator mPushAnimator;

	public SuperSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDefaultTriggerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		mHeadContainer = new FrameLayout(context);
		mFootContainer = new FrameLayout(context);
		addView(mHeadContainer);
		addView(mFootContainer);
	}

	public void setOnPullRefreshListener(OnPullRefreshListener listener) {
		mPullListener = listener;
	}

	public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
		mPushListener = listener;
	}

	/**
	 * Replaces the header content. The view is pinned to the container's bottom so it hugs the
	 * target's top edge, and its height becomes the trigger distance.
	 */
	public void setHeaderView(View child) {
		mHeadContainer.removeAllViews();
		if (child != null)
			mHeadContainer.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setFooterView(View child) {
		mFootContainer.removeAllViews();
		if (child != null)
			mFootContainer.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	/**
	 * true shows the header as refreshing (without calling onRefresh); false hides it.
	 */
	public void setRefreshing(boolean refreshing) {
		// Uses the header's last measured height as the parked position; onRefresh is not called.
		if (refreshing) {
			mRefreshing = true;
			animatePull(getHeadTrigger());
		} else {
			mRefreshing = false;
			// Clearing mPullEnable lets the next drag report its crossing again, and ending
			// DRAG_PULL stops further moves in this gesture from changing the offset.
			mPullEnable = false;
			if (mDragMode == DRAG_PULL)
				mDragMode = DRAG_NONE;
			animatePull(0);
		}
	}

	/**
	 * true shows the footer as loading (without calling onLoadMore); false hides it.
	 */
	public void setLoadMore(boolean loadMore) {
		if (loadMore) {
			mLoadMore = true;
			animatePush(getFootTrigger());
		} else {
			// Mirrors setRefreshing(false) for the footer.
			mLoadMore = false;
			mPushEnable = false;
			if (mDragMode == DRAG_PUSH)
				mDragMode = DRAG_NONE;
			animatePush(0);
		}
	}

	/**
	 * The first child that is neither container becomes the target and stays cached.
	 */
	private void ensureTarget() {
		if (mTarget != null)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeadContainer && child != mFootContainer) {
				mTarget = child;
				break;
			}
		}
	}

	/**
	 * The header's measured height is the trigger, falling back to the default when it is zero.
	 */
	private int getHeadTrigger() {
		int h = mHeadContainer.getMeasuredHeight();
		return h > 0 ? h : mDefaultTriggerHeight;
	}

	private int getFootTrigger() {
		int h = mFootContainer.getMeasuredHeight();
		return h > 0 ? h : mDefaultTriggerHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		ensureTarget();
		int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		if (mTarget != null) {
			mTarget.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		}
		// Containers get the full width and unbounded height, so each takes its child's natural
		// height.
		int wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeadContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), wrap);
		mFootContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), wrap);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ensureTarget();
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mTarget != null) {
			// The target is pulled down by mPullOffset and lifted by mPushOffset.
			int top = getPaddingTop() + mPullOffset - mPushOffset;
			mTarget.layout(getPaddingLeft(), top, getPaddingLeft() + mTarget.getMeasuredWidth(),
					top + mTarget.getMeasuredHeight());
		}
		int headHeight = mHeadContainer.getMeasuredHeight();
		// The header's bottom edge sits at mPullOffset, so at 0 it lies fully above the view.
		mHeadContainer.layout(0, mPullOffset - headHeight, width, mPullOffset);
		int footHeight = mFootContainer.getMeasuredHeight();
		// The footer's top edge sits mPushOffset above the bottom, so at 0 it lies fully below.
		mFootContainer.layout(0, height - mPushOffset, width, height - mPushOffset + footHeight);
	}

	/**
	 * Moves the children to the current offsets without a new layout pass.
	 */
	private void updatePositions() {
		if (mTarget != null) {
			int top = getPaddingTop() + mPullOffset - mPushOffset;
			mTarget.offsetTopAndBottom(top - mTarget.getTop());
		}
		mHeadContainer.offsetTopAndBottom(mPullOffset - mHeadContainer.getBottom());
		mFootContainer.offsetTopAndBottom(getHeight() - mPushOffset - mFootContainer.getTop());
		invalidate();
	}

	private boolean canChildScrollUp() {
		return mTarget != null && mTarget.canScrollVertically(-1);
	}

	private boolean canChildScrollDown() {
		return mTarget != null && mTarget.canScrollVertically(1);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		// A list asks for this as soon as it scrolls; ignoring it lets a pull start once the list
		// reaches its end during the same gesture.
		if (mTarget instanceof AbsListView)
			return;
		super.requestDisallowInterceptTouchEvent(disallow);
	}

	/**
	 * A new drag needs an enabled view, no refresh or load in progress, and both offsets back at
	 * zero; this also waits out any animation home.
	 */
	private boolean canStart() {
		return isEnabled() && !mRefreshing && !mLoadMore && mPullOffset == 0 && mPushOffset == 0;
	}

	/**
	 * Starts a drag when the finger has moved past the touch slop in a direction the list cannot
	 * scroll any further.
	 */
	private void checkStartDrag(float y) {
		float dy = y - mInitialY;
		// A pull needs its listener and a target already at its top; a push needs its listener and
		// a target already at its bottom.
		if (dy > mTouchSlop && mPullListener != null && !canChildScrollUp()) {
			mDragMode = DRAG_PULL;
			mLastY = mInitialY + mTouchSlop;
		} else if (dy < -mTouchSlop && mPushListener != null && !canChildScrollDown()) {
			mDragMode = DRAG_PUSH;
			mLastY = mInitialY - mTouchSlop;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ensureTarget();
		// While busy or displaced, new gestures go to the target, but a drag already running keeps
		// its events.
		if (!canStart() && mDragMode == DRAG_NONE)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mInitialY = ev.getY();
			mDragMode = DRAG_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragMode == DRAG_NONE) {
				// The followed pointer may be missing from this event; then nothing is
				// intercepted.
				int index = ev.findPointerIndex(mActivePointerId);
				if (index < 0)
					return false;
				checkStartDrag(ev.getY(index));
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragMode = DRAG_NONE;
			mActivePointerId = INVALID_POINTER;
			break;
		default:
			break;
		}
		return mDragMode != DRAG_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canStart() && mDragMode == DRAG_NONE)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mInitialY = ev.getY();
			mDragMode = DRAG_NONE;
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(mActivePointerId);
			if (index < 0)
				return false;
			float y = ev.getY(index);
			if (mDragMode == DRAG_NONE)
				checkStartDrag(y);
			if (mDragMode == DRAG_PULL) {
				// Half the distance below mLastY, never negative.
				setPullOffset(Math.max(0, (int) ((y - mLastY) * DRAG_RATE)));
			} else if (mDragMode == DRAG_PUSH) {
				// Half the distance above mLastY, never negative.
				setPushOffset(Math.max(0, (int) ((mLastY - y) * DRAG_RATE)));
			}
			break;
		}
		// The newest finger becomes the active pointer, and mLastY is rebased so the offset does
		// not jump to that finger's position.
		case MotionEvent.ACTION_POINTER_DOWN: {
			int index = ev.getActionIndex();
			mActivePointerId = ev.getPointerId(index);
			rebaseLastY(ev.getY(index));
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (mDragMode == DRAG_PULL) {
				// Only an up at or past the trigger parks the header and calls onRefresh;
				// mPullListener is set whenever a pull drag exists.
				if (release && mPullOffset >= getHeadTrigger()) {
					mRefreshing = true;
					animatePull(getHeadTrigger());
					mPullListener.onRefresh();
				} else {
					// A short pull or a cancel goes through setRefreshing(false), which also
					// resets the enable flag and animates home.
					setRefreshing(false);
				}
			} else if (mDragMode == DRAG_PUSH) {
				if (release && mPushOffset >= getFootTrigger()) {
					mLoadMore = true;
					animatePush(getFootTrigger());
					mPushListener.onLoadMore();
				} else {
					setLoadMore(false);
				}
			}
			mDragMode = DRAG_NONE;
			mActivePointerId = INVALID_POINTER;
			// Returning false ends this layout's handling of the gesture.
			return false;
		default:
			break;
		}
		return true;
	}

	/**
	 * When the active finger lifts, whichever of the first two pointers did not lift takes over,
	 * with mLastY rebased.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		int pointerIndex = ev.getActionIndex();
		if (ev.getPointerId(pointerIndex) == mActivePointerId) {
			int newIndex = pointerIndex == 0 ? 1 : 0;
			mActivePointerId = ev.getPointerId(newIndex);
			rebaseLastY(ev.getY(newIndex));
		}
	}

	/**
	 * Keeps the current offset when another finger takes over the drag.
	 */
	private void rebaseLastY(float y) {
		// Solves offset = (y - mLastY) * DRAG_RATE for mLastY. With offset 40 and the new finger
		// at 300, mLastY becomes 220, so a move staying at 300 keeps 40. With no drag running,
		// only the start point moves.
		if (mDragMode == DRAG_PULL)
			mLastY = y - mPullOffset / DRAG_RATE;
		else if (mDragMode == DRAG_PUSH)
			mLastY = y + mPushOffset / DRAG_RATE;
		else
			mInitialY = y;
	}

	private void setPullOffset(int offset) {
		mPullOffset = offset;
		updatePositions();
		// Callbacks fire only during a drag; the animators write mPullOffset directly, so
		// animations report nothing.
		if (mDragMode == DRAG_PULL && mPullListener != null) {
			mPullListener.onPullDistance(offset);
			boolean enable = offset >= getHeadTrigger();
			if (enable != mPullEnable) {
				mPullEnable = enable;
				mPullListener.onPullEnable(enable);
			}
		}
	}

	private void setPushOffset(int offset) {
		mPushOffset = offset;
		updatePositions();
		if (mDragMode == DRAG_PUSH && mPushListener != null) {
			mPushListener.onPushDistance(offset);
			boolean enable = offset >= getFootTrigger();
			if (enable != mPushEnable) {
				mPushEnable = enable;
				mPushListener.onPushEnable(enable);
			}
		}
	}

	/**
	 * Cancelling first keeps a single animator in control of the pull offset.
	 */
	private void animatePull(int to) {
		if (mPullAnimator != null)
			mPullAnimator.cancel();
		mPullAnimator = ValueAnimator.ofInt(mPullOffset, to);
		mPullAnimator.setDuration(ANIMATE_DURATION);
		mPullAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPullOffset = (Integer) animation.getAnimatedValue();
				updatePositions();
			}
		});
		mPullAnimator.start();
	}

	/**
	 * Same as animatePull, for the push offset.
	 */
	private void animatePush(int to) {
		if (mPushAnimator != null)
			mPushAnimator.cancel();
		mPushAnimator = ValueAnimator.ofInt(mPushOffset, to);
		mPushAnimator.setDuration(ANIMATE_DURATION);
		mPushAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPushOffset = (Integer) animation.getAnimatedValue();
				updatePositions();
			}
		});
		mPushAnimator.start();
	}
}
