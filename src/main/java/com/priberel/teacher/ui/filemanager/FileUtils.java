/*
 * Queries the MediaStore files table on external storage for paths that end in any of the given
 * extensions. The rows come sorted by DATE_MODIFIED ascending and are read from the last one back,
 * so the result runs newest first. Paths under Android/data/ are dropped. No match returns null,
 * not an empty list, while a null cursor returns an empty list.
 */
package com.priberel.teacher.ui.filemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static List<String> getSpecificTypeOfFile(final Context context,
			final String[] extension) {
		final List<String> result = new ArrayList<String>();
		final Uri allFile = MediaStore.Files.getContentUri("external");
		final String[] proj = { MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.TITLE };
		String selection = "";

		// The clauses are joined with OR: {".mp3", ".wav"} gives "_data LIKE '%.mp3' OR _data LIKE
		// '%.wav'", which matches only at the end of the path.
		for (int i = 0; i < extension.length; i++) {
			if (i != 0) {
				selection = selection + " OR ";
			}
			selection = selection + MediaStore.Files.FileColumns.DATA
					+ " LIKE '%" + extension[i] + "'";
		}

		final Cursor cursor = context.getContentResolver().query(allFile, proj,
				selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED);

		if (cursor == null)
			return result;

		// walk from the most recently modified file backwards
		if (cursor.moveToLast()) {
			do {
				final String data = cursor.getString(cursor
						.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				if (!data.contains("Android/data/"))
					result.add(data);
			} while (cursor.moveToPrevious());
		}

		cursor.close();

		// Callers must check for null, since an empty result is reported as null.
		if (result.size() > 0)
			return result;

		return null;
	}

}
