/*
 * Small static helpers for the filter screen: copying and naming files, cleaning up dialogs and
 * streams, resolving a picked picture's Uri to a file path, and building a share intent whose text
 * comes from the settings held by SettingsManager.
 */
package com.bytedance.android.everfilter.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bytedance.android.everfilter.SettingsManager;

import java.io.Closeable;
import java.io.File;
import java.util.Locale;

/**
 * Static helpers of the filter screen and the file utilities.
 */
public final class CommonUtils {

    /**
     * Prepares the copy of the source picture that is processed, at dst.
     */
    public static boolean copyFile(String src, String dst) {
        return FileUtils.copyFile(new File(src), new File(dst));
    }

    /**
     * Dismisses a showing dialog; null is taken.
     */
    public static void dismissDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Closes quietly; null is taken.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Close failures are only printed, never thrown, so cleanup in a finally block
                // cannot replace the method's own result with an exception.
                e.printStackTrace();
            }
        }
    }

    /**
     * A file name for an empty or over-long one: a hash of it.
     */
    public static String hashFileName(String fileName) {
        // String.valueOf turns null into the text null, so a null name is hashed like that string
        // instead of throwing. The hex form of an int is at most eight characters long.
        return Integer.toHexString(String.valueOf(fileName).hashCode());
    }

    /**
     * The file path of a picked picture: the path of a file: Uri, or the data column of a
     * content: Uri's row. Null when there is none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any Uri that is not a file: Uri, content: ones included, is queried for the single DATA
        // column, and only the first row counts.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Runs even when query returned null, because closeQuietly accepts null.
            closeQuietly(cursor);
        }
    }

    /**
     * Sends the picture to the Twitter app, with the localized twitter text of the settings when
     * there is one.
     */
    public static void shareToTwitter(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.twitter.android");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The key is the language code with twitter appended, so en gives entwitter. When the key
        // is missing, getString returns null and the text extra is left out.
        String text = SettingsManager.getInstance().getString(Locale.getDefault().getLanguage() + "twitter");
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        activity.startActivity(intent);
    }
}
