/*
 * Maps a document URI to a filesystem path by provider authority. External storage ids are split
 * into volume and relative path, and the path is joined to the primary storage directory.
 * Downloads and media ids become content URIs that queryData looks up, reading the DATA column of
 * the first row.
 */
package com.dranolio.focuser;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a document URI (API 19+), for the storage, downloads and media
 * providers. Any other URI, or a document with no path, gives null.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DocumentUriUtils {

	public static String getPath(Context context, Uri uri) {
		if (!DocumentsContract.isDocumentUri(context, uri))
			return null;

		String docId = DocumentsContract.getDocumentId(uri);
		// Ids have the form type:rest, so split[0] is the volume or media type and split[1] what
		// follows. An id with no colon gives a one-element array, which the length checks turn
		// into null.
		String[] split = docId.split(":");
		String authority = uri.getAuthority();

		if ("com.android.externalstorage.documents".equals(authority)) {
			// "primary:Pictures/a.jpg" lies on the primary storage; other volumes have no known path.
			if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
				return Environment.getExternalStorageDirectory() + "/" + split[1];
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			// Only all-digit ids are taken as row numbers; any other id returns null instead of
			// reaching parseLong, which would throw.
			if (docId.matches("\\d+"))
				return queryData(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// "image:42" is row 42 of the images table.
			if ("image".equals(split[0]) && split.length > 1)
				return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] {split[1]});
		}
		return null;
	}

	private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
		String path = null;
		// The projection asks for the DATA column alone, and the selection, when given, picks the
		// row by id.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
		if (cursor != null) {
			// A null cursor or an empty result leaves path null.
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}
}
