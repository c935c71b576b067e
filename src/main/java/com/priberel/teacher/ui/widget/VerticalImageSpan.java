package com.priberel.teacher.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span drawn centred on the text line instead of sitting on the baseline. The drawable must
 * have its bounds set.
 */
public class VerticalImageSpan extends ImageSpan {

	public VerticalImageSpan(Drawable drawable) {
		super(drawable);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// The width is taken as bounds.right, so a left offset in the bounds adds space before the
		// picture.
		Rect rect = getDrawable().getBounds();
		if (fm != null) {
			Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
			int fontHeight = fmPaint.descent - fmPaint.ascent;
			int drawableHeight = rect.height();
			// This is the font centre relative to the baseline. For example, ascent -20 and
			// descent 5 give a height of 25 and a centre of -8, so a 40px picture makes ascent -28
			// and descent 12.
			int centerY = fmPaint.ascent + fontHeight / 2;
			// the line grows only when the picture is taller than the font
			fm.ascent = Math.min(fmPaint.ascent, centerY - drawableHeight / 2);
			fm.top = Math.min(fmPaint.top, fm.ascent);
			fm.descent = Math.max(fmPaint.descent, centerY + drawableHeight / 2);
			fm.bottom = Math.max(fmPaint.bottom, fm.descent);
		}
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// The ascent is negative, so this is the text centre in canvas coordinates. For example,
		// baseline 100, ascent -20 and descent 5 give 93.
		int centerY = y + (fm.descent + fm.ascent) / 2;
		int transY = centerY - drawable.getBounds().height() / 2;
		canvas.save();
		canvas.translate(x, transY);
		drawable.draw(canvas);
		canvas.restore();
	}
}
