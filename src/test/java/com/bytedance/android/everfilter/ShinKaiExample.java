/*
 * Drives the screen under Robolectric for the picture named by the picture property, which
 * defaults to empty. It builds the activity from the intent that the start helper sends, then
 * waits for a toast or a changed title and prints both. On the completion toast it copies the
 * result into target.
 */
package com.bytedance.android.everfilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The README's start, outside the default test run: opens the picture named by -Dpicture on the
 * screen, against the running backend (-Deverfilter.api.url), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShinKaiExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShinKaiActivity.start(app, System.getProperty("picture", ""));
        // The shadow application records the intent that start sends, so the activity below is
        // built from that same intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ShinKaiActivity activity = Robolectric.buildActivity(ShinKaiActivity.class, intent).setup().get();
        if (activity.isFinishing()) {
            System.out.println("The screen closed: no picture was named.");
            return;
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Stops at the first toast, or once the title is no longer the app name, and both values
        // are printed whichever came first.
        ShinKaiActivityTest.await(() -> ShadowToast.shownToastCount() > 0 || !app.getString(R.string.app_name).contentEquals(toolbar.getTitle()));
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (app.getString(R.string.process_complete).equals(ShadowToast.getTextOfLatestToast())) {
            File result = new File(activity.getCurrentPath());
            // Files.copy fails unless the target directory already exists, and REPLACE_EXISTING
            // lets a rerun on the same picture overwrite the earlier copy.
            File copy = new File("target", "result-" + result.getName());
            Files.copy(result.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Result: " + copy.getAbsolutePath());
        }
    }
}
