package com.quatenix.office.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.quatenix.office.FileManager;
import com.quatenix.office.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds a local file for a uri that a file picker returned.
 */
public class DocumentProviderUtil {

	/**
	 * The path of a file:// uri; the file on storage that a document-provider or media uri names;
	 * otherwise the path of a copy of the content stream kept in Util.getContentCopyDir. null when
	 * nothing can be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		String path = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:Documents/a.docx" names a file on the primary storage.
				String[] split = docId.split(":", 2);
				if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
					path = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				if (docId.startsWith("raw:")) {
					path = docId.substring("raw:".length());
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:12" is row 12 of the image table.
				String[] split = docId.split(":", 2);
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length == 2) {
					path = queryString(context, contentUri, MediaStore.MediaColumns.DATA, "_id = ?", new String[] { split[1] });
				}
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			path = queryString(context, uri, MediaStore.MediaColumns.DATA, null, null);
		}

		if (path != null && new File(path).isFile()) {
			return path;
		}
		return copyContent(context, uri);
	}

	/**
	 * The first row's value of column, or null when the provider has no such row or column.
	 */
	private static String queryString(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			// Providers refuse columns they don't know, some by throwing.
			Logger.d("query %s of %s failed : %s", column, uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Copies the stream into the content copy folder under the document's display name (its last
	 * path segment when the provider gives none) and returns the copy's path; null when the stream
	 * can't be read.
	 */
	private static String copyContent(Context context, Uri uri) {
		String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		if (name == null) {
			return null;
		}
		File dir = Util.getContentCopyDir(context);
		dir.mkdirs();
		File copy = new File(dir, new File(name).getName());

		boolean copied = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in != null) {
				out = new FileOutputStream(copy);
				copied = FileManager.copyStream(in, out);
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeException: a provider may refuse the stream with a SecurityException.
			Logger.d("copy of %s failed : %s", uri, e);
		} finally {
			FileManager.close(in);
			FileManager.close(out);
		}
		if (!copied) {
			copy.delete();
			return null;
		}
		return copy.getAbsolutePath();
	}
}
