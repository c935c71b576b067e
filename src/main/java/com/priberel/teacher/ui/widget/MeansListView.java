package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List that lays out all of its rows at full height, for use inside a ScrollView: the outer
 * view scrolls, this one does not.
 */
public class MeansListView extends ListView {

	public MeansListView(Context context) {
		super(context);
	}

	public MeansListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeansListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, because the top two
		// bits carry the mode. AT_MOST with it lets every row be measured at full height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
