/*
 * Holds one pending callback for a chooser started for result. ShareHelper.handleResult later
 * matches the request code and hands the result to that callback.
 */
package com.bytedance.android.everfilter.ui.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a chooser for result and keeps its callback until that result comes back through
 * {@link ShareHelper#handleResult}.
 */
public final class ActivityResultHelper {
    /** Request code 1 is the screen's own, for a picked picture. */
    static final int REQUEST_CHOOSER = 2;
    /**
     * A single slot: starting a second chooser before the first returns replaces the earlier
     * callback.
     */
    static ActivityResultCallback waiting;

    public interface ActivityResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public static void startChooser(Activity activity, Intent intent, ActivityResultCallback callback) {
        waiting = callback;
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CHOOSER);
    }
}
