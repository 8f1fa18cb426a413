/*
 * Resolves a Uri to a filesystem path. A file Uri gives its path directly. Any other Uri is
 * queried through the ContentResolver for the MediaStore DATA column, and null is returned when
 * the query yields no cursor or no rows.
 */
package com.privono.eep;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * 由Uri取得文件路径：文件Uri、本应用FileProvider的Uri、相册(MediaStore)的Uri
 */
public class RealPathFromUriUtils {
    private static String LogTag = "FS=====RealPathFromUriUtils=====";

    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // 相册和本应用FileProvider的Uri都在_data列给出文件路径
        String path = null;
        // Only the first row of the result is read.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        Log.d(LogTag, uri + " -> " + path);
        return path;
    }
}
