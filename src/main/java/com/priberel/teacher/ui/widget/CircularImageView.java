/*
 * Rebuilds the stored list on each setImageBitmaps call from the non-null entries, then calls
 * invalidate so onDraw repaints. onDraw uses the largest centred square and gives each bitmap a
 * shader scaled and moved into its strip. It then fills the circle path while clipped to that
 * strip, so the strips together make one round picture.
 */
package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Round head picture. One bitmap fills the circle; several share it in equal vertical strips,
 * each centre-cropped. Null entries are skipped.
 */
public class CircularImageView extends View {

	/**
	 * Holds references to the caller's bitmaps, not copies.
	 */
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();
	private final Matrix matrix = new Matrix();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageBitmaps(ArrayList<Bitmap> bmps) {
		bitmaps.clear();
		if (bmps != null) {
			for (Bitmap b : bmps) {
				if (b != null)
					bitmaps.add(b);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = bitmaps.size();
		float size = Math.min(getWidth(), getHeight());
		if (n == 0 || size <= 0)
			return;
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		float stripWidth = size / n;
		for (int i = 0; i < n; i++) {
			Bitmap b = bitmaps.get(i);
			float stripLeft = left + i * stripWidth;
			// centre crop the bitmap into the strip
			float scale = Math.max(stripWidth / b.getWidth(), size / b.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate(stripLeft + (stripWidth - b.getWidth() * scale) / 2f,
					top + (size - b.getHeight() * scale) / 2f);
			BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			clip.reset();
			clip.addCircle(left + size / 2f, top + size / 2f, size / 2f, Path.Direction.CW);
			canvas.save();
			// Clipping to the strip first means drawing the whole circle paints only this strip's
			// slice of it.
			canvas.clipRect(stripLeft, top, stripLeft + stripWidth, top + size);
			canvas.drawPath(clip, paint);
			canvas.restore();
		}
		// Drops the last shader so the paint keeps no reference to a bitmap between draws.
		paint.setShader(null);
	}
}
