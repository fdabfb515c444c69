package com.lanrilia.library.facemaker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picture Uri into a name that FaceMakeActivity.decodeFile(String, int) can open.
 */
public class PathUtils {

    /**
     * A file Uri gives its path, a content Uri the file path its provider reports (null when it
     * reports none), and an http or https Uri its address, which decodeFile then fetches.
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Try-with-resources closes the cursor on the early return too, and it skips a null
            // cursor.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // A provider without the DATA column gives null rather than failing in
                    // getString.
                    return column < 0 ? null : cursor.getString(column);
                }
            } catch (Exception e) {
                // Any exception from the provider also ends in null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
