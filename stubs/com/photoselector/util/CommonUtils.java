// Stand-in for the photoselector library's com.photoselector.util.CommonUtils (no registry serves that library):
// the helpers the app calls for starting screens, finding a picture's file and loading a picture to fit.
package com.photoselector.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class CommonUtils {

	public static void launchActivity(Context context, Class<?> activity) {
		Intent intent = new Intent(context, activity);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Starts the screen with one text extra.
	 */
	public static void launchActivity(Context context, Class<?> activity, String key, String value) {
		Intent intent = new Intent(context, activity);
		intent.putExtra(key, value);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void launchActivity(Fragment fragment, Class<?> activity) {
		fragment.startActivity(new Intent(fragment.getActivity(), activity));
	}

	public static void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public static void launchActivityForResult(Activity activity, Class<?> target, int requestCode) {
		activity.startActivityForResult(new Intent(activity, target), requestCode);
	}

	public static void launchActivityForResult(Fragment fragment, Intent intent, int requestCode) {
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * The file path of a picture's uri: the path itself for a file uri, else the media store's data
	 * column; null when it can't be found.
	 */
	public static String query(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			return cursor.getString(0);
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Decodes the picture at path, halving its size until it fits in width by height.
	 */
	public static Bitmap OptimizeBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (width > 0 && height > 0
				&& (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height))
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
