/*
 * Decodes local and resource pictures into bitmaps no larger than asked, writes shrunken JPEG
 * copies into a per-user cache folder, and draws bitmaps with rounded corners. The file and
 * resource decoders first read only the bounds, choose a power-of-two sample size from them,
 * decode at that size and then shrink exactly with fitInside. The shared ImageLoader is configured
 * once, on first request.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片加载、压缩与缩放
 */
public class BitmapHelper {
	/** 用户头像 */
	public static final int ImageLoaderType_userHead = 1;
	/** 用户大头像 */
	public static final int ImageLoaderType_userHead_big = 2;
	/** 相册、图片浏览 */
	public static final int ImageLoaderType_gallery = 3;
	/** 启动画面 */
	public static final int ImageLoaderType_splash = 4;
	/** 机构标志 */
	public static final int ImageLoaderType_logo = 5;
	/** 聊天图片 */
	public static final int ImageLoaderType_chat = 6;

	/**
	 * 图片加载器。所有类型共用一个加载器（首次使用时初始化，磁盘缓存在缓存目录的images/下），
	 * 各类型的显示方式由调用方的DisplayImageOptions决定。
	 */
	public static ImageLoader getImageLoader(Context context, int type) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The check and the init share one lock, so two threads asking at once cannot both
		// configure the loader.
		synchronized (BitmapHelper.class) {
			if (!imageLoader.isInited()) {
				// RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha; these
				// become the defaults for display calls that pass no options.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.RGB_565)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.build();
				// The application context keeps the loader from holding on to the caller's
				// activity; the disk cache has no size limit.
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
						.diskCache(new UnlimitedDiskCache(new File(FileHelper.getCacheDir("images/"))))
						.defaultDisplayImageOptions(options)
						.build();
				imageLoader.init(config);
			}
		}
		return imageLoader;
	}

	/**
	 * 用户的图片缓存目录，以"/"结尾
	 */
	public static String getImageCacheDir(Context context, String userId) {
		return FileHelper.getCacheDir(userId + "/image/");
	}

	/**
	 * 只读取图片的尺寸（outWidth、outHeight）
	 */
	public static BitmapFactory.Options getBitmapOptions(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no bitmap is returned and only the size fields are filled,
		// so this is cheap even for large files.
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	/**
	 * 把图片压缩到不超过maxWidth×maxHeight，以JPEG保存到用户的图片缓存目录
	 * @param userId 用户ID，决定缓存目录
	 * @param path 原图
	 * @param ext 新文件的扩展名
	 * @param deleteSource 是否删除原图
	 * @return 新文件路径，原图无法解码时返回原路径
	 */
	public static String compressBitmap(Context context, String userId, String path, String ext,
			int maxWidth, int maxHeight, boolean deleteSource) {
		// Null means the source could not be decoded, and the caller gets the original path back
		// unchanged.
		Bitmap bitmap = compressBitmap(path, maxWidth, maxHeight);
		if (bitmap == null) {
			return path;
		}
		// Each copy gets a fresh GUID name, so repeated calls on the same source do not overwrite
		// one another.
		String newPath = getImageCacheDir(context, userId) + Utility.GetGUID() + "." + ext;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(newPath);
			// Always JPEG at quality 80; ext only names the file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			Utility.DebugError(e);
			return path;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			// The decoded bitmap is recycled on every path, including a failed write.
			bitmap.recycle();
		}
		// The source is removed only after the copy was written; the early returns keep it.
		if (deleteSource) {
			new File(path).delete();
		}
		return newPath;
	}

	/**
	 * 按比例解码图片，结果不超过width×height，无法解码时为null
	 */
	public static Bitmap compressBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = getBitmapOptions(path);
		// A non-positive size from the bounds pass marks the file as undecodable.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, width, height);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		// The power-of-two sample only gets near the limit; fitInside does the final proportional
		// shrink.
		return fitInside(bitmap, width, height);
	}

	/**
	 * 按比例解码资源图片，结果不超过width×height
	 */
	public static Bitmap compressBitmap(Resources res, int resId, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opts);
		opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, width, height);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
		return fitInside(bitmap, width, height);
	}

	/**
	 * 把图片文件缩放为width×height
	 * @param filter 缩放时是否过滤
	 */
	public static Bitmap zoomBitmap(String path, int width, int height, boolean filter) {
		// Decoding at up to twice the target keeps detail for the final scale while bounding
		// memory.
		Bitmap bitmap = compressBitmap(path, width * 2, height * 2);
		if (bitmap == null) {
			return null;
		}
		// Scales to exactly width by height, so the proportions change when they differ from the
		// picture's.
		return Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}

	/**
	 * 把资源图片缩放为width×height
	 * @param filter 缩放时是否过滤
	 */
	public static Bitmap zoomBitmap(Resources res, int resId, int width, int height, boolean filter) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}

	/**
	 * 圆角图片
	 * @param roundPx 圆角半径（像素）
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 lets the cut-off corners be transparent; the input bitmap is left unchanged.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the picture's pixels only where the rounded rectangle was painted, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	private static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative requested size means no limit, so the picture decodes at full size.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Doubles only while both halved sides still reach the request, so the result never drops
		// below it: 4000x3000 asked for 1000x1000 stops at 2, giving 2000x1500, since 4 would
		// leave 750 in height.
		while (outWidth / (inSampleSize * 2) >= reqWidth && outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 按比例缩小到不超过width×height，本来就小的不放大
	 */
	private static Bitmap fitInside(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// The smaller ratio makes both sides fit: 2000x1500 into 1000x1000 gives 0.5 and so
		// 1000x750.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		// Each side is rounded and kept at least one pixel, so a very thin picture never scales to
		// zero.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// createScaledBitmap can return the same object; recycling only a different one avoids
		// freeing the result.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
