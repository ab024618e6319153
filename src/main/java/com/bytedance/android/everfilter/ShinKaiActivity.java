/*
 * Shows an image whose path comes from the "path" extra, copies it into the cache folder, and
 * sends the copy to ApiHelper.shinkai using the mode of the selected FilterState. FilterImageView
 * gets the cached copy as its current bitmap and the filter output as its next bitmap. Two
 * FilterState objects keep each mode's output and save status, so switching back to a mode that
 * already has output does not call the API again. Saving copies the shown result into the storage
 * save folder. Sharing hands it to Facebook, Twitter or a chooser. A picker result with request
 * code 1 swaps in a new source image and clears both states.
 */
package com.bytedance.android.everfilter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bytedance.android.everfilter.api.ApiHelper;
import com.bytedance.android.everfilter.ui.share.ActivityResultHelper;
import com.bytedance.android.everfilter.ui.share.ShareHelper;
import com.bytedance.android.everfilter.ui.widget.ExToolbar;
import com.bytedance.android.everfilter.ui.widget.FilterImageView;
import com.bytedance.android.everfilter.utils.CommonUtils;
import com.bytedance.android.everfilter.utils.FileUtils;
import com.bytedance.android.everfilter.utils.StorageUtils;
import com.bytedance.android.everfilter.utils.analytics.tracking.EventTracker;

import java.io.File;
import java.util.Locale;

public class ShinKaiActivity extends AppCompatActivity {
    /**
     * sourcePath is the image given to the activity. resultPath is its copy in the cache folder;
     * it stays null or empty until processImage finishes that copy, and it is the input to every
     * applyFilter call.
     */
    private String sourcePath;
    private String resultPath;

    private ExToolbar toolbar;
    private FilterImageView filterView;
    private ImageView nightscapeButton;
    private ImageView downloadButton;

    /**
     * Both states start unprocessed. currentState always points at one of the two objects, and the
     * toggle tests which one by identity, not by content.
     */
    private FilterState originalState = new FilterState(0);
    private FilterState processedState = new FilterState(1);
    private FilterState currentState = originalState;
    /**
     * processImage makes a new dialog only when none is showing, so a call made while one is open
     * reuses that dialog.
     */
    private ProgressDialog progressDialog;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, ShinKaiActivity.class);
        intent.putExtra("path", path);
        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK in that case.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shinkai);
        sourcePath = getIntent().getStringExtra("path");
        // Without a path there is nothing to process, and the return skips all view setup and the
        // first processImage call.
        if (TextUtils.isEmpty(sourcePath)) {
            finish();
            return;
        }


        final ShinKaiActivity activity = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | attrs.flags;
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.back_titlebar);
            toolbar.setTitle(R.string.app_name);
            toolbar.setTitleTextAppearance(this, R.style.ToolBar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    EventTracker.trackFilteredView("clickBack");
                }
            });
        }

        filterView = findViewById(R.id.image_view);
        // Switching mode resets the current bitmap to the unfiltered cached copy. The next bitmap
        // gets the stored output if the new state already has one; otherwise it is cleared while
        // processImage runs for that state.
        findViewById(R.id.nightscape_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == originalState) {
                    currentState = processedState;
                    nightscapeButton.setSelected(true);
                } else {
                    currentState = originalState;
                    nightscapeButton.setSelected(false);
                }

                filterView.setCurrentBitmap(BitmapFactory.decodeFile(resultPath));
                updateDownloadButton();

                if (!currentState.processed) {
                    filterView.setNextBitmap(null);
                    processImage();
                } else {
                    filterView.setNextBitmap(BitmapFactory.decodeFile(currentState.path));
                }
            }
        });
        // This view is looked up after the listener above is set; the listener only reads it when
        // the area is clicked.
        nightscapeButton = findViewById(R.id.nightscape);

        findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Facebook share runs only if the Facebook app's package is installed;
                // otherwise a toast explains why nothing happens.
                if (!isAppInstalled("com.facebook.katana")){
                    Toast.makeText(activity,R.string.fb_notinstalled,Toast.LENGTH_SHORT).show();
                }else{
                ShareHelper.shareImage(activity, getCurrentPath());
                EventTracker.trackFilteredView("shareViaFacebook");}
            }
        });

        findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAppInstalled("com.twitter.android")){
                    Toast.makeText(activity,R.string.tt_notinstalled,Toast.LENGTH_SHORT).show();
                }else{
                CommonUtils.shareToTwitter(activity, Uri.fromFile(new File(getCurrentPath())));
                EventTracker.trackFilteredView("shareViaTwitter");}
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackFilteredView("clickShare");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getCurrentPath())));
                ActivityResultHelper.startChooser(activity, intent, new ActivityResultHelper.ActivityResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        EventTracker.trackFilteredView("shared");
                    }
                });
            }
        });

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackFilteredView("clickSave");
                // Saving needs output for the current mode and skips it if that output was already
                // saved, so a repeat tap does not copy the file again.
                boolean isValid = currentState.processed && !currentState.saved;
                if (isValid) {
                    // The saved file takes the last path segment of the shown file, and that name
                    // already holds the timestamp added by generateFileName.
                    final String downloadPath = StorageUtils.getSaveDir(activity) + "/" + Uri.parse(getCurrentPath()).getLastPathSegment();
                    File savePath = new File(downloadPath);
                    File source = new File(getCurrentPath());
                    if (FileUtils.copyFile(source, savePath)) {
                        // Asking the media scanner to scan the new file lets galleries list it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savePath)));
                        currentState.saved = true;
                        Toast.makeText(activity, getResources().getString(R.string.saved, savePath.getPath()), Toast.LENGTH_SHORT).show();
                        EventTracker.trackFilteredView("saveSucess");
                    } else {
                        // A failed copy leaves saved false, so the button stays active for another
                        // try.
                        currentState.saved = false;
                        Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show();
                    }
                    updateDownloadButton();
                }
            }
        });

        downloadButton = findViewById(R.id.download_btn);

        processImage();

        updateDownloadButton();

        ShareHelper.init();

        EventTracker.trackFilteredView("enter");
    }

    /**
     * Returns true when the package manager has info for the package; NameNotFoundException leaves
     * packageInfo null and gives false.
     */
    private boolean isAppInstalled(String appPackageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(appPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be showing when the activity is destroyed, so it is closed here.
        CommonUtils.dismissDialog(progressDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request code 1 carries a newly picked image. Setting resultPath to "" makes
            // processImage copy the new source again. Resetting both states drops the outputs of
            // the old image. currentState is not changed, so the selected mode is processed first.
            // Other request codes go to ShareHelper, and any exception is only printed.
            if (requestCode == 1 &&
                    resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                String path = CommonUtils.getPathFromUri(this,uri);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    sourcePath = path;
                    resultPath = "";
                    originalState.reset();
                    processedState.reset();
                    processImage();
                    updateDownloadButton();
                }
            } else {
                ShareHelper.handleResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If a cached copy already exists, it goes straight to applyFilter; otherwise the source is
     * copied off the main thread and applyFilter runs on the copy.
     */
    private void processImage() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.processing));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if (!TextUtils.isEmpty(resultPath)) {
            applyFilter(new File(resultPath));
        } else {
            final ShinKaiActivity activity = this;
            new AsyncTask<String, Void, File>() {
                @Override
                protected File doInBackground(String... data) {
                    // The one argument passed to execute only controls this branch; the path to
                    // copy is read from activity.sourcePath.
                    if (data.length == 1) {
                        String cachePath = StorageUtils.getCacheDir(activity) + "/" + generateFileName(activity.sourcePath);
                        return CommonUtils.copyFile(activity.sourcePath, cachePath) ? new File(cachePath) : null;
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(File file) {
                    // Activity.isDestroyed exists only from API 17, so older devices check only
                    // isFinishing before touching views.
                    if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                        // If the copy fails, resultPath stays empty, so the next processImage call
                        // tries the copy again.
                        if (file == null) {
                            toolbar.setTitle(R.string.process_failed);
                            CommonUtils.dismissDialog(progressDialog);
                        } else {
                            filterView.setCurrentBitmap(BitmapFactory.decodeFile(file.getPath()));
                            resultPath = file.getPath();
                            applyFilter(file);
                        }
                    }
                }
            }.execute(sourcePath);
        }
    }

    /**
     * Keeps the extension and puts a millisecond timestamp before it, so each copy or output gets
     * a new name. For example, "/x/IMG_1.png" at time 1500000000000 gives
     * "IMG_1_1500000000000.png", and "/x/photo", which has no dot, gives
     * "photo_1500000000000.jpg". Only the last dot counts, so "a.b.jpg" keeps ".jpg".
     */
    private static String generateFileName(String path) {
        String fileName = Uri.parse(path).getLastPathSegment();
        String suffix = ".jpg";
        int index = fileName.lastIndexOf('.');
        if (index >= 0) {
            suffix = fileName.substring(index);
            fileName = fileName.substring(0, index);
        }

        return fileName + "_" + System.currentTimeMillis() + suffix;
    }

    private void applyFilter(File source) {
        final ShinKaiActivity activity = this;
        // The output goes to a new cache file named after the input, so it never overwrites the
        // cached copy.
        String destPath = StorageUtils.getCacheDir(activity) + "/" + generateFileName(source.getPath());
        ApiHelper.shinkai(source, new File(destPath), currentState.mode, new ApiHelper.ApiHelperResult() {
            @Override
            public void onResult(final Object result) {
                // The same lifecycle check as the copy step, because this callback may arrive
                // after the user has left.
                if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                    File file = (File) result;
                    CommonUtils.dismissDialog(progressDialog);
                    if (file == null) {
                        Toast.makeText(activity, R.string.process_failed, Toast.LENGTH_SHORT).show();
                        EventTracker.trackFilteredView("processFail");
                        // On failure, reset clears processed and path, so selecting this mode
                        // again calls processImage once more.
                        currentState.reset();
                    } else {
                        Toast.makeText(activity, R.string.process_complete, Toast.LENGTH_SHORT).show();
                        String path = file.getPath();
                        // Storing the output path in the state lets the toggle and getCurrentPath
                        // reuse it without another API call.
                        currentState.path = path;
                        currentState.processed = true;
                        filterView.setNextBitmap(BitmapFactory.decodeFile(path));
                        EventTracker.trackFilteredView("processDone");
                    }
                    updateDownloadButton();

                    // load the application settings when the localized twitter entry is missing
                    String key = Locale.getDefault().getLanguage() + "twitter";
                    // The key joins the language code with "twitter", for example "en" gives
                    // "entwitter".
                    String twitter = SettingsManager.getInstance().getString(key);
                    if (TextUtils.isEmpty(twitter)) {
                        ApiHelper.getApplicationSettings();
                    }
                }
            }
        });
    }


    /**
     * The button is disabled until the current mode has output. After that, its icon shows whether
     * that output has been saved.
     */
    private void updateDownloadButton() {
        downloadButton.setEnabled(currentState.processed);
        if (!currentState.processed) {
            downloadButton.setImageResource(R.drawable.download_disable);
        } else {
            int id = currentState.saved ? R.drawable.download_done : R.drawable.download;
            downloadButton.setImageDrawable(getResources().getDrawable(id));
        }
    }

    /**
     * Returns the current mode's output when it exists and otherwise the cached unfiltered copy,
     * which may still be null or empty before the first copy finishes.
     */
    final String getCurrentPath() {
        String path = resultPath;

        if (currentState.processed) path = currentState.path;

        return path;
    }

    /**
     * Holds one mode's processing result. mode is set once in the constructor, and reset clears
     * everything except mode.
     */
    static final class FilterState {
        public boolean processed;
        public boolean saved;
        public String path;
        public int mode;

        public FilterState(int mode) {
            this.mode = mode;
        }

        public final void reset() {
            processed = false;
            saved = false;
            // After reset, path is "" rather than the null it starts as; both mean there is no
            // output.
            path = "";
        }
    }
}
