package com.priberel.teacher.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid that lays out all of its rows at full height, so it can sit inside a ScrollView or a
 * page that scrolls as a whole.
 */
public class MeansGridView extends GridView {

	public MeansGridView(Context context) {
		super(context);
	}

	public MeansGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeansGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size makes the grid measure every row, so its height covers all
		// items. The value is shifted right by two because the top two bits of a measure spec hold
		// the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
