/*
 * Draws one address as a pill-shaped chip for an ImageSpan. The constructor measures the text and
 * fixes the bounds once, and draw paints the rounded background first and then the text inside
 * those bounds. Alpha and colour filter are applied to both paints, so the chip fades or tints as
 * a whole.
 */
package com.priberel.teacher.ui.mail;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * How MailEditText shows one address: the text on a rounded, tinted background, sized to the
 * text at the editor's text size.
 */
public class MailEditTextDrawable extends Drawable {

	/**
	 * Colours of the chip background and of its text.
	 */
	private static final int BACKGROUND = 0xffe3f0ff;
	private static final int TEXT = 0xff0081ff;

	private final String text;
	private final Paint textPaint;
	private final Paint bgPaint;
	private final int padding;

	public MailEditTextDrawable(String text, float textSize) {
		this.text = text;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(TEXT);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(BACKGROUND);
		// Padding is a third of the text size, cut to an int, so size 30 gives 10. It is added on
		// both sides of the width but only once to the height.
		padding = (int) (textSize / 3);

		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		int width = (int) Math.ceil(textPaint.measureText(text)) + padding * 2;
		int height = fm.descent - fm.ascent + padding;
		// ImageSpan takes its size from these bounds, so they are set here, before the span is
		// laid out. For example, text measuring 95.2 px with padding 10 gives a width of 96 + 20 =
		// 116.
		setBounds(0, 0, width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float radius = bounds.height() / 2f;
		canvas.drawRoundRect(new RectF(bounds), radius, radius, bgPaint);
		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		// Ascent is negative, so subtracting it moves from the top of the centred text box down to
		// the baseline. With height 45 and a text box of 35, the box starts 5 px down and the
		// baseline sits at 5 + |ascent|.
		float baseline = bounds.top + (bounds.height() - (fm.descent - fm.ascent)) / 2f - fm.ascent;
		canvas.drawText(text, bounds.left + padding, baseline, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		textPaint.setAlpha(alpha);
		bgPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		textPaint.setColorFilter(colorFilter);
		bgPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// The rounded corners leave pixels unpainted, so the chip is never reported as opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
