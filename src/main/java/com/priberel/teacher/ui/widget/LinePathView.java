/*
 * Touch events grow one Path, and every event calls invalidate so onDraw repaints it. The touched
 * flag records whether a stroke has been made since clear. save renders the same path with the
 * same paint onto a white bitmap the size of the view, so the file matches the screen.
 */
package com.priberel.teacher.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hand-written signature pad: the finger draws black lines on a white sheet. save writes the
 * sheet as a PNG file, clear starts over.
 */
public class LinePathView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	/**
	 * Last touch point, used as the control point of the next curve segment.
	 */
	private float lastX, lastY;
	private boolean touched = false;

	public LinePathView(Context context) {
		this(context, null);
	}

	public LinePathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a scrolling parent from taking over the gesture, so strokes are not turned
			// into scrolling.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Curves through the previous point to the midpoint of the old and new points,
			// rounding corners. After a down at (0,0) and a move to (10,20), the segment ends at
			// (5,10) with (0,0) as control point.
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
			touched = true;
			break;
		case MotionEvent.ACTION_UP:
			// Finishes the stroke at the lift point, since the last quadTo stopped halfway. A tap
			// with no move still sets touched and adds a zero-length line.
			path.lineTo(x, y);
			touched = true;
			break;
		default:
			break;
		}
		invalidate();
		// Returning true claims the gesture, so the MOVE and UP events keep arriving here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	/**
	 * True once something has been drawn since the last clear.
	 */
	public boolean getTouched() {
		return touched;
	}

	public void clear() {
		path.reset();
		touched = false;
		invalidate();
	}

	/**
	 * Writes the signature (white background) as PNG to the given path, creating its folder.
	 */
	public void save(String filePath) throws IOException {
		// At least 1x1 px, because createBitmap throws for a zero size, as before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		File file = new File(filePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			// The stream is closed and the bitmap recycled even if compress or flush throws.
			out.close();
			bitmap.recycle();
		}
	}
}
