/*
 * Resolves a picker URI to a filesystem path. A file URI is returned as it is. A document URI is
 * either mapped straight to a path or rewritten into a content query with an _id selection. Any
 * content URI is then queried for its _data column.
 */
package com.tellezo.djname.mixer.audiomerger;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns what the system picker returns into a file path.
 */
public class PathUtil {

    /**
     * Handles file: URIs, document URIs of external storage, downloads (raw:PATH, msf:ID or a
     * numeric id) and media (audio:ID), and content URIs whose provider has a _data column. Returns
     * null when no path is found.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // For an id such as "primary:Music/a.mp3", split[1] is the path under external
                // storage, which gives <storage>/Music/a.mp3; the volume part in split[0] is
                // ignored.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if ("raw".equals(split[0])) {
                    // substring(4) drops the "raw:" prefix and keeps any colons inside the path,
                    // which split[1] would cut off.
                    return docId.substring(4);
                } else if ("msf".equals(split[0])) {
                    // An id such as msf:42 becomes a query on the external Files table with _id =
                    // 42.
                    uri = MediaStore.Files.getContentUri("external");
                    selection = MediaStore.Files.FileColumns._ID + "=?";
                    selectionArgs = new String[]{split[1]};
                } else {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media documents are looked up in the external audio table whatever the type
                // prefix in split[0] is.
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Audio.Media._ID + "=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // Both plain content URIs and the URIs rewritten above reach this query; the finally block
        // closes the cursor even when the column lookup throws.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // null also covers a null or empty cursor and any scheme other than file or content.
        return null;
    }
}
