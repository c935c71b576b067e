/*
 * Plugs into Universal Image Loader as the display step: each loaded bitmap is redrawn as a circle
 * cut from its centred square, optionally ringed in white, and that new bitmap is what the view
 * shows.
 */
package com.priberel.teacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * 把图片裁成圆形显示（取中间的正方形部分）
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {
	private final boolean withBorder;

	/**
	 * @param withBorder 是否在圆形外沿画一圈白边
	 */
	public CircleBitmapDisplayer(boolean withBorder) {
		this.withBorder = withBorder;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(toCircle(bitmap));
	}

	private Bitmap toCircle(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// ARGB_8888 keeps the area outside the circle transparent.
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifting the shader by half the excess centres the square: a 400x300 source gives size
		// 300 and a shift of 50 to the left.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);
		if (withBorder) {
			// The ring is a fortieth of the side, at least one pixel, and its circle sits half a
			// stroke inside, so the whole ring stays on the bitmap.
			float strokeWidth = Math.max(1f, size / 40f);
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(Color.WHITE);
			border.setStrokeWidth(strokeWidth);
			canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, border);
		}
		return output;
	}
}
