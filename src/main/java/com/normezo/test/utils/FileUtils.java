/*
 * Resolves a picker's Uri to a local file path. A file Uri gives its path directly. A content Uri
 * is first looked up in the media _data column, and when that yields nothing the content is copied
 * into the app's cache directory and the copy's path is returned. Null comes back for a null Uri
 * or a failed copy.
 */
package com.normezo.test.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * 把文件选择器返回的 Uri 转成文件路径. file:// 直接取路径; content:// 先查 _data 列,
     * 查不到时把内容复制到应用缓存目录
     */
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null) {
                    return path;
                }
            }
        } catch (Exception e) {
            Debug.i(TAG, "query " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when the query threw, returned no row, or held a null path.
        return copyToCache(ctx, uri);
    }

    private static String copyToCache(Context ctx, Uri uri) {
        // The cache file is named after the last segment of the Uri's path; an existing file of
        // that name is overwritten.
        File file = new File(ctx.getCacheDir(), new File(uri.getPath()).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read reports end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Debug.i(TAG, "copy " + uri + ": " + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
