package com.priberel.teacher.ui.workcircleImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding of local pictures for full-screen viewing.
 */
public class Bimp {

	/** Longest side, in pixels, that a decoded picture keeps. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Decodes the picture at path, halving its size until neither side exceeds MAX_SIDE (a
	 * 4000x3000 photo comes out as 1000x750). Throws when the file cannot be read or decoded.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels. It consumes
		// the stream, so the file is opened again for the real decode.
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sampleSize = 1;
		// Integer division, halving while either side is too long: a 2600-wide picture gives 1300
		// (still over 1280) at 2, so sampleSize ends at 4 and the width at 650. An unreadable file
		// leaves outWidth at -1, so the loop never runs.
		while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		// Fresh options, so inJustDecodeBounds is false for the second pass.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = new BufferedInputStream(new FileInputStream(path));
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null)
			throw new IOException("cannot decode image: " + path);
		return bitmap;
	}
}
