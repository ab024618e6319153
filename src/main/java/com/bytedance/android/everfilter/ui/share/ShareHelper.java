/*
 * Sends pictures to other apps with ACTION_SEND intents, and routes chooser results back to the
 * callback stored in ActivityResultHelper, clearing the callback once it is used.
 */
package com.bytedance.android.everfilter.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class ShareHelper {

    /**
     * Drops a callback left waiting by an earlier screen.
     */
    public static void init() {
        ActivityResultHelper.waiting = null;
    }

    /**
     * Sends the picture at path to the Facebook app.
     */
    public static void shareImage(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setPackage("com.facebook.katana");
        activity.startActivity(intent);
    }

    /**
     * Passes the chooser's result on to the callback that waits for it.
     */
    public static void handleResult(int requestCode, int resultCode, Intent data) {
        ActivityResultHelper.ActivityResultCallback callback = ActivityResultHelper.waiting;
        // Other request codes, such as the one for a picked picture, pass through untouched so the
        // screen can handle them itself.
        if (requestCode == ActivityResultHelper.REQUEST_CHOOSER && callback != null) {
            // Cleared before the call, so a callback that starts another chooser keeps its new
            // callback waiting.
            ActivityResultHelper.waiting = null;
            callback.onResult(requestCode, resultCode, data);
        }
    }
}
