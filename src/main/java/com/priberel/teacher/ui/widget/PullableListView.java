package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * List for PullToRefreshLayout. It can be pulled down when it shows its first row at the top,
 * and pushed up for more when it shows its last row and pages remain (toPage below pageCount).
 */
public class PullableListView extends ListView {

	private int pageCount = 0;
	private int toPage = 0;

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void settoPage(int toPage) {
		this.toPage = toPage;
	}

	public boolean canPullDown() {
		if (getCount() == 0)
			return true;
		View first = getChildAt(0);
		// A null first child means no row is laid out yet, and that counts as being at the top.
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
	}

	public boolean canPullUp() {
		// Both page fields start at 0, so pushing stays off until setPageCount raises pageCount
		// above toPage.
		if (toPage >= pageCount || getCount() == 0)
			return false;
		View last = getChildAt(getChildCount() - 1);
		return getLastVisiblePosition() == getCount() - 1
				&& (last == null || last.getBottom() <= getHeight() - getPaddingBottom());
	}
}
