/*
 * Read-only content provider for the "teacher" authority that serves files by their filesystem
 * path. constructUri turns a plain path into a content URI under that authority, and openFile
 * opens the URI's path for reading. Every query or write method throws
 * UnsupportedOperationException.
 */
package com.priberel.teacher.plugin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalFileContentProvider extends ContentProvider {

	/**
	 * {@link ContentProvider} authority
	 */
	public static final String AUTHORITY = "teacher";

	private static final String URI_PREFIX = ContentResolver.SCHEME_CONTENT
			+ "://" + AUTHORITY;

	@Override
	public boolean onCreate() {
		// Needs no setup, so it reports success straight away.
		return true;
	}

	public static String constructUri(String path) {
		if (Uri.parse(path).isAbsolute())
			return path;
		return URI_PREFIX + path;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// The requested mode is ignored and the file is always opened read-only; a missing file
		// throws FileNotFoundException.
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
				new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		return pfd;
	}

	@Override
	public int delete(Uri url, String where, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri url) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues initialValues, String where,
			String[] whereArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
