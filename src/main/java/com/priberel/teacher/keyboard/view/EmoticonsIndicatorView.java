/*
 * Draws count evenly spaced circles centred in the view, and repaints whenever init,
 * setIndicatorCount, playTo or playBy changes the count or the selected index; its height is one
 * dot with a gap above and below.
 */
package com.priberel.teacher.keyboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.priberel.teacher.keyboard.utils.Utils;

/**
 * Row of dots under the emoticon pages: one per page of the current set, the current page's dot
 * darker.
 */
public class EmoticonsIndicatorView extends View {

	private int count = 0;
	private int current = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int dotSize;
	private final int dotGap;

	public EmoticonsIndicatorView(Context context) {
		this(context, null);
	}

	public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotSize = Utils.dip2px(context, 6);
		dotGap = Utils.dip2px(context, 8);
	}

	/** Shows count dots with the first one selected. */
	public void init(int count) {
		this.count = count;
		this.current = 0;
		invalidate();
	}

	public void setIndicatorCount(int count) {
		this.count = count;
		// Keeps the selection inside the new range: with current 4, shrinking to 3 dots moves it
		// back to the first dot.
		if (current >= count)
			current = 0;
		invalidate();
	}

	public void playTo(int position) {
		current = position;
		invalidate();
	}

	/** Moves the selection from startPosition to nextPosition. */
	public void playBy(int startPosition, int nextPosition) {
		// The selection simply becomes nextPosition, giving the same drawing as
		// playTo(nextPosition).
		current = nextPosition;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(dotSize + 2 * dotGap, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With one page or none there is nothing to choose between, so no dots are drawn.
		if (count <= 1)
			return;
		float total = count * dotSize + (count - 1) * dotGap;
		// The row width is the dots plus the gaps between them, and x starts at the first dot's
		// centre: with count 3, dotSize 12, dotGap 16 and width 200, total is 68, so the centres
		// are 72, 100 and 128.
		float x = (getWidth() - total) / 2 + dotSize / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? Color.parseColor("#8B8B8B") : Color.parseColor("#D8D8D8"));
			canvas.drawCircle(x, y, dotSize / 2f, paint);
			x += dotSize + dotGap;
		}
	}
}
