package com.priberel.teacher.keyboard.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * Emoticon image addresses: "assets://phiz_0.png" names a file in the app's assets,
 * "drawable://phiz_0" a drawable resource by name.
 */
public class ImageBase {

	public enum Scheme {
		ASSETS("assets"), DRAWABLE("drawable");

		private final String uriPrefix;

		Scheme(String scheme) {
			// The prefix ends in "://", so a bare path such as "assets/x.png" matches no scheme.
			uriPrefix = scheme + "://";
		}

		public String toUri(String path) {
			return uriPrefix + path;
		}

		String crop(String uri) {
			return uri.substring(uriPrefix.length());
		}

		static Scheme ofUri(String uri) {
			if (uri != null) {
				for (Scheme s : values()) {
					if (uri.startsWith(s.uriPrefix))
						return s;
				}
			}
			return null;
		}
	}

	/**
	 * The image at uri, or null when the uri has no known scheme or the image cannot be read.
	 */
	public static Drawable getDrawable(Context context, String uri) {
		Scheme scheme = Scheme.ofUri(uri);
		if (scheme == null)
			return null;
		String path = scheme.crop(uri);
		try {
			if (scheme == Scheme.ASSETS) {
				InputStream in = context.getAssets().open(path);
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
				} finally {
					// The stream is closed even when decoding throws.
					in.close();
				}
			} else {
				// The drawable is looked up by name in this app's package. 0 means there is none.
				int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
				return id == 0 ? null : context.getResources().getDrawable(id);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
