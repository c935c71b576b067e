/*
 * Each setter stores its value and calls invalidate, so the next onDraw repaints from the fields.
 * onDraw fits a square ring into the padded content area, inset by one stroke width. It draws the
 * full background circle, then the progress arc clockwise from the top, and centres the text
 * vertically using font metrics.
 */
package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that shows progress / maxProgress as a coloured arc over a grey ring, with a text in the
 * middle. A maximum of 0 draws the empty ring only.
 */
public class CircleProgressBar extends View {

	private int maxProgress = 100;
	private int progress = 0;
	private String text = "";
	private int frontLineColor = Color.parseColor("#6391E7");
	private int backLineColor = Color.parseColor("#E5E5E5");

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stroke is 4dp and text 16sp, converted to pixels with density and scaledDensity, so the
		// text follows the user's font size setting.
		float density = getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4 * density);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	public void setFrontLineColor(int color) {
		this.frontLineColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = linePaint.getStrokeWidth();
		// Subtracting the stroke keeps the half of the line that lies outside the oval inside the
		// view. A 100x80 px content area with an 8 px stroke gives a 72 px circle. A result of
		// zero or less draws nothing, not even the text.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
		if (size <= 0)
			return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);

		linePaint.setColor(backLineColor);
		canvas.drawArc(oval, 0, 360, false, linePaint);
		if (maxProgress > 0 && progress > 0) {
			// Progress above the maximum is capped at a full circle; 25 of 100 sweeps 90 degrees
			// from -90, that is from the top round to the right-hand side.
			float sweep = 360f * Math.min(progress, maxProgress) / maxProgress;
			linePaint.setColor(frontLineColor);
			canvas.drawArc(oval, -90, sweep, false, linePaint);
		}

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Ascent is negative and descent positive, so subtracting their half-sum moves the
		// baseline to put the glyphs' middle on cy.
		canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
	}
}
