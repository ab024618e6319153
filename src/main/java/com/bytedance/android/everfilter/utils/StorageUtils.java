/*
 * Resolves the folder where the app keeps its working pictures and the folder where saved pictures
 * go.
 */
package com.bytedance.android.everfilter.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StorageUtils {

    /**
     * The app's external cache, so that other apps can read the files that are shared from it.
     */
    public static String getCacheDir(Context context) {
        return context.getExternalCacheDir().getPath();
    }

    /**
     * A folder of the app's own under the public Pictures folder, made when absent.
     */
    public static String getSaveDir(Context context) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String path = new File(pictures, "EverFilter").getPath();
        // The result of mkdirsIfAbsent is ignored, so the path is returned even when the folder
        // could not be made; a save into it then fails later.
        FileUtils.mkdirsIfAbsent(path);
        return path;
    }
}
