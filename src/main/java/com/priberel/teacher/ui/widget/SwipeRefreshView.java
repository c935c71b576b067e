/*
 * Adds load-more to a SwipeRefreshLayout by watching raw touch movement in dispatchTouchEvent
 * before the normal handling. The first ListView found depth-first among the descendants is
 * cached. A move can start a load when the finger is at least one slop above the down point, the
 * list's last item is visible, and nothing is loading or refreshing. The view then adds a footer
 * and calls onLoadMore; setLoading(false) removes the footer and clears the recorded gesture.
 */
package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * SwipeRefreshLayout whose list also loads more: when the list shows its last row, the finger
 * moves up, and the list holds at least one full page (setItemCount), onLoadMore is called and a
 * loading footer is shown until setLoading(false).
 */
public class SwipeRefreshView extends SwipeRefreshLayout {

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private final int mTouchSlop;
	private ListView mListView;
	private View mFooterView;
	private boolean footerAdded = false;
	private OnLoadMoreListener mListener;
	private boolean isLoading = false;
	/**
	 * 0 puts no minimum on the row count.
	 */
	private int mItemCount = 0;
	private float mDownY;
	private float mLastY;

	public SwipeRefreshView(Context context) {
		this(context, null);
	}

	public SwipeRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.mListener = listener;
	}

	/**
	 * Page size: more is loaded only while the list holds at least this many rows.
	 */
	public void setItemCount(int itemCount) {
		this.mItemCount = itemCount;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
		// Before the first layout the list may not be found; then only the flag changes.
		findListView();
		if (mListView == null)
			return;
		if (loading) {
			if (mFooterView == null)
				mFooterView = createFooterView();
			if (!footerAdded) {
				// The footer is not selectable, and footerAdded keeps it from being added twice.
				mListView.addFooterView(mFooterView, null, false);
				footerAdded = true;
			}
		} else {
			if (footerAdded) {
				mListView.removeFooterView(mFooterView);
				footerAdded = false;
			}
			// the gesture that started this load must not start another one
			mDownY = 0;
			// With mDownY at 0, later moves in the same gesture give a negative difference, below
			// the slop, until the next ACTION_DOWN records a new start.
			mLastY = 0;
		}
	}

	private View createFooterView() {
		Context context = getContext();
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(pad, pad, pad, pad);
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footer.addView(progressBar);
		TextView text = new TextView(context);
		text.setText("正在加载...");
		text.setPadding(pad, 0, 0, 0);
		footer.addView(text);
		return footer;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		findListView();
	}

	private void findListView() {
		if (mListView == null)
			mListView = findList(this);
	}

	/**
	 * Searches depth-first in child order, so a ListView nested in an earlier child wins over a
	 * later direct child.
	 */
	private static ListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView)
				return (ListView) child;
			if (child instanceof ViewGroup) {
				ListView found = findList((ViewGroup) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before the superclass, so load-more is checked on every move even when a child or
		// the refresh gesture takes it.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = mDownY;
			break;
		case MotionEvent.ACTION_MOVE:
			mLastY = ev.getY();
			if (canLoadMore())
				loadData();
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean canLoadMore() {
		if (mListener == null || isLoading || isRefreshing() || mListView == null
				|| mListView.getAdapter() == null)
			return false;
		int count = mListView.getAdapter().getCount();
		boolean atBottom = count > 0 && mListView.getLastVisiblePosition() == count - 1;
		// The finger moved up by at least the slop: a down at 500 and a move at 480 with slop 16
		// qualifies.
		boolean pullUp = mDownY - mLastY >= mTouchSlop;
		// With a page size of 20, a list of 12 rows never loads more.
		return atBottom && pullUp && count >= mItemCount;
	}

	private void loadData() {
		// Loading is set before the listener runs, so further moves cannot start a second load.
		setLoading(true);
		mListener.onLoadMore();
	}
}
