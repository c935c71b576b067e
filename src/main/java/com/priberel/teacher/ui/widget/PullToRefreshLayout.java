/*
 * Wraps one content view with a header bar above and a footer bar below, both built in the
 * constructor, and moves all three together by one vertical offset. A drag starts only from the
 * idle state at offset zero, once the finger passes the touch slop in a direction the content
 * allows. While dragging, the offset follows half the finger distance. Release past mTriggerHeight
 * parks the bar at that height, enters the refreshing or loading state and calls the listener. The
 * caller's refreshFinish or loadmoreFinish shows a result, waits RESULT_SHOW_TIME, then animates
 * the offset back to zero, which restores the idle state and texts.
 */
package com.priberel.teacher.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Layout around one content view (a PullableListView) with a refresh header above it and a
 * load-more footer below it, both built here. Pulling the content down past the header and
 * letting go calls onRefresh; pushing it up past the footer calls onLoadMore. The caller ends
 * either with refreshFinish / loadmoreFinish (SUCCEED or FAIL): the result is shown for a moment
 * and the header or footer then slides away.
 */
public class PullToRefreshLayout extends ViewGroup {

	/**
	 * Both callbacks run at release. Each must be answered later by refreshFinish or
	 * loadmoreFinish; until then the state stays refreshing or loading and no new drag can start.
	 */
	public interface OnRefreshListener {
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * Result codes for refreshFinish and loadmoreFinish. Any value other than SUCCEED shows the
	 * failure text.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	/**
	 * The offset moves half as far as the finger: a 200 px drag past the slop gives a 100 px
	 * offset.
	 */
	private static final float DRAG_RATE = 0.5f;
	private static final int ANIMATE_DURATION = 300;
	/**
	 * Milliseconds.
	 */
	private static final int RESULT_SHOW_TIME = 1000;

	/**
	 * IDLE goes to PULL or PUSH during a drag. On release it goes either to REFRESHING or LOADING,
	 * or back to IDLE through the animation. finish sets DONE, and the animation reaching offset 0
	 * returns it to IDLE.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_PUSH = 3;
	private static final int STATE_LOADING = 4;
	private static final int STATE_DONE = 5;

	private OnRefreshListener mListener;
	private View mContent;
	private final LinearLayout mHeader;
	private final LinearLayout mFooter;
	private final TextView mHeaderText;
	private final TextView mFooterText;
	private final ProgressBar mHeaderProgress;
	private final ProgressBar mFooterProgress;
	/**
	 * Height of each bar, and the distance the content must move to trigger: 60 dp in pixels, so
	 * 180 px at density 3.
	 */
	private final int mTriggerHeight;
	private final int mTouchSlop;

	private int mState = STATE_IDLE;
	/**
	 * True only between the start of a drag and its release or cancel; returning it from
	 * onInterceptTouchEvent steals the gesture from the content.
	 */
	private boolean mDragging = false;
	/** Content offset: positive when pulled down, negative when pushed up. */
	private int mOffset = 0;
	private float mInitialY;
	private float mLastY;
	private ValueAnimator mAnimator;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTriggerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderText = new TextView(context);
		mHeader = createBar(context, mHeaderProgress, mHeaderText);
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterText = new TextView(context);
		mFooter = createBar(context, mFooterProgress, mFooterText);
		// The header and footer are always the first two children, so ensureContent skips them and
		// takes the first other child added later.
		addView(mHeader);
		addView(mFooter);
		showIdleTexts();
	}

	/**
	 * Builds a centered horizontal row with a hidden progress spinner followed by gray text,
	 * padded 8 dp from the spinner.
	 */
	private LinearLayout createBar(Context context, ProgressBar progress, TextView text) {
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		progress.setVisibility(View.GONE);
		bar.addView(progress);
		text.setTextColor(Color.GRAY);
		text.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
		bar.addView(text);
		return bar;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * Ends a refresh started by the pull; result is SUCCEED or FAIL.
	 */
	public void refreshFinish(int refreshResult) {
		// Does nothing unless a refresh is running, so a late or repeated call changes nothing.
		if (mState != STATE_REFRESHING)
			return;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
		finish();
	}

	/**
	 * Ends a load started by the push; result is SUCCEED or FAIL.
	 */
	public void loadmoreFinish(int loadResult) {
		// Does nothing unless a load is running.
		if (mState != STATE_LOADING)
			return;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(loadResult == SUCCEED ? "加载成功" : "加载失败");
		finish();
	}

	/**
	 * DONE blocks new drags while the result text shows. After RESULT_SHOW_TIME the offset
	 * animates to zero with backToIdle set, which restores STATE_IDLE and the idle texts.
	 */
	private void finish() {
		mState = STATE_DONE;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animateOffset(0, true);
			}
		}, RESULT_SHOW_TIME);
	}

	private void showIdleTexts() {
		mHeaderProgress.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.GONE);
		mHeaderText.setText("下拉刷新");
		mFooterText.setText("上拉加载更多");
	}

	/**
	 * The content is looked up lazily, because children added after construction are absent in the
	 * constructor. The first child that is neither bar wins and stays cached.
	 */
	private void ensureContent() {
		if (mContent != null)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeader && child != mFooter) {
				mContent = child;
				break;
			}
		}
	}

	/**
	 * A PullableListView decides for itself, which also takes its paging into account. Any other
	 * view can be pulled only when it cannot scroll further up; with no content, this returns
	 * false.
	 */
	private boolean canPullDown() {
		if (mContent instanceof PullableListView)
			return ((PullableListView) mContent).canPullDown();
		return mContent != null && !mContent.canScrollVertically(-1);
	}

	private boolean canPullUp() {
		if (mContent instanceof PullableListView)
			return ((PullableListView) mContent).canPullUp();
		return mContent != null && !mContent.canScrollVertically(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the parent's sizes as they are, whatever the mode. The content fills that size
		// minus padding, and each bar gets the full width and mTriggerHeight.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		ensureContent();
		if (mContent != null) {
			mContent.measure(
					MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()),
							MeasureSpec.EXACTLY));
		}
		int barWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int barHeight = MeasureSpec.makeMeasureSpec(mTriggerHeight, MeasureSpec.EXACTLY);
		mHeader.measure(barWidth, barHeight);
		mFooter.measure(barWidth, barHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ensureContent();
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mContent != null) {
			int top = getPaddingTop() + mOffset;
			mContent.layout(getPaddingLeft(), top, getPaddingLeft() + mContent.getMeasuredWidth(),
					top + mContent.getMeasuredHeight());
		}
		// The header sits just above the offset line and the footer just below the bottom edge
		// plus the offset. At offset 0 both lie outside the view; an offset of mTriggerHeight
		// reveals exactly one bar.
		mHeader.layout(0, mOffset - mTriggerHeight, width, mOffset);
		mFooter.layout(0, height + mOffset, width, height + mOffset + mTriggerHeight);
	}

	/**
	 * Shifts each child by the difference from where it is now instead of requesting a layout.
	 * onLayout computes the same positions, so a later layout pass agrees.
	 */
	private void setOffset(int offset) {
		mOffset = offset;
		if (mContent != null)
			mContent.offsetTopAndBottom(getPaddingTop() + mOffset - mContent.getTop());
		mHeader.offsetTopAndBottom(mOffset - mHeader.getBottom());
		mFooter.offsetTopAndBottom(getHeight() + mOffset - mFooter.getTop());
		invalidate();
	}

	/**
	 * Cancels any running animation so only one drives the offset. With backToIdle, the frame that
	 * reaches 0 resets the state and texts; without it, the state set by the caller is kept.
	 */
	private void animateOffset(int to, final boolean backToIdle) {
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = ValueAnimator.ofInt(mOffset, to);
		mAnimator.setDuration(ANIMATE_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
				if (backToIdle && mOffset == 0) {
					mState = STATE_IDLE;
					showIdleTexts();
				}
			}
		});
		mAnimator.start();
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		// A list asks for this as soon as it scrolls; ignoring it lets a pull start once the list
		// reaches its end during the same gesture.
		if (mContent instanceof AbsListView)
			return;
		super.requestDisallowInterceptTouchEvent(disallow);
	}

	/**
	 * Starts only from rest. mLastY is placed one slop past the down point so the offset starts
	 * near zero instead of jumping. With slop 16 and a down at 100, a move to 140 sets mLastY to
	 * 116, and the next frame gives an offset of 12.
	 */
	private void checkStartDrag(float y) {
		if (mState != STATE_IDLE || mOffset != 0)
			return;
		float dy = y - mInitialY;
		if (dy > mTouchSlop && canPullDown()) {
			mDragging = true;
			mState = STATE_PULL;
			mLastY = mInitialY + mTouchSlop;
		} else if (dy < -mTouchSlop && canPullUp()) {
			mDragging = true;
			mState = STATE_PUSH;
			mLastY = mInitialY - mTouchSlop;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Watches moves without taking them until checkStartDrag begins a drag. Returning true
		// then sends the rest of the gesture to onTouchEvent.
		ensureContent();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging)
				checkStartDrag(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mDragging = false;
			// Claims the gesture only when idle, so touches that reach the layout itself can still
			// start a drag.
			return mState == STATE_IDLE;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging)
				checkStartDrag(ev.getY());
			if (!mDragging)
				return mState == STATE_IDLE;
			if (mState == STATE_PULL) {
				// Clamped at 0, so moving back above the start leaves the content in place instead
				// of pushing it up. The text changes once the offset reaches the trigger height.
				setOffset(Math.max(0, (int) ((ev.getY() - mLastY) * DRAG_RATE)));
				mHeaderText.setText(mOffset >= mTriggerHeight ? "释放立即刷新" : "下拉刷新");
			} else if (mState == STATE_PUSH) {
				// Clamped at 0 from above, so a push never turns into a pull.
				setOffset(Math.min(0, (int) ((ev.getY() - mLastY) * DRAG_RATE)));
				mFooterText.setText(-mOffset >= mTriggerHeight ? "释放立即加载" : "上拉加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// A cancel never triggers; it slides back like a short drag.
				boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
				if (mState == STATE_PULL && release && mOffset >= mTriggerHeight) {
					mState = STATE_REFRESHING;
					mHeaderProgress.setVisibility(View.VISIBLE);
					mHeaderText.setText("正在刷新...");
					animateOffset(mTriggerHeight, false);
					if (mListener != null)
						mListener.onRefresh(this);
				} else if (mState == STATE_PUSH && release && -mOffset >= mTriggerHeight) {
					mState = STATE_LOADING;
					mFooterProgress.setVisibility(View.VISIBLE);
					mFooterText.setText("正在加载...");
					animateOffset(-mTriggerHeight, false);
					if (mListener != null)
						mListener.onLoadMore(this);
				} else {
					// A short drag or a cancel slides back and returns to idle.
					animateOffset(0, true);
				}
			}
			return false;
		default:
			return true;
		}
	}
}
