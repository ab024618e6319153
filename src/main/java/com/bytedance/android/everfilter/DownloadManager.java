package com.bytedance.android.everfilter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;

import com.bytedance.android.everfilter.utils.download.DownloadInfo;
import com.bytedance.android.everfilter.utils.download.DownloadListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Process-wide download queue. Tasks are keyed by URL, and at most five are started by the queue
 * itself.
 */
public final class DownloadManager {
    private static DownloadManager instance = new DownloadManager();
    private Map<String, DownloadInfo> tasks = new ArrayMap<>();
    private LinkedList<String> pendingUrls = new LinkedList<>();
    private int activeCount = 0;
    private static Context appContext = null;

    private DownloadManager() {
    }

    public static DownloadManager getInstance(Context context) {
        if (null != context) {
            // Keeps the application context rather than the caller, so no activity is held by the
            // static field. A null context leaves the earlier value in place.
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    public boolean enqueue(OkHttpClient client, final String url, String parentFolder, String fileName, final DownloadListener listener, boolean start) {
        try {
            // Wraps the caller's listener so that the queue slot is released on both success and
            // error.
            final DownloadInfo task = new DownloadInfo(appContext, url, parentFolder, fileName, new DownloadListener() {
                @Override
                public void updateProcess(DownloadInfo downloadInfo) {
                    listener.updateProcess(downloadInfo);
                }

                @Override
                public void finishDownload(DownloadInfo downloadInfo, File file) {
                    try {
                        listener.finishDownload(downloadInfo, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the caller's finish handler even if that handler throws, because
                    // the exception is caught above.
                    finishTask(url);
                }

                @Override
                public void preDownload() {
                    listener.preDownload();
                }

                @Override
                public void errorDownload(int code) {
                    // The slot is released before the caller's error handler runs.
                    finishTask(url);
                    listener.errorDownload(code);
                }
            }, client);

            // Enqueuing the same URL again replaces the map entry but adds a second entry to
            // pendingUrls.
            tasks.put(url, task);
            pendingUrls.add(url);
            // With start true, a newly enqueued task starts at once and activeCount can go above
            // five; with start false it waits for a free slot. False is returned only if the
            // DownloadInfo constructor throws one of the two caught exceptions.
            startTask(task, start);
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private synchronized void startTask(DownloadInfo task, boolean force) {
        // With force false, a task starts only while fewer than five are running.
        if (activeCount < 5 || force) {
            activeCount++;
            task.execute();
        }
    }

    private synchronized void finishTask(String url) {
        // remove drops only the first matching URL, so a duplicate entry stays queued, and so
        // does the map entry of the task that replaced this one under the same URL.
        pendingUrls.remove(url);
        if (!pendingUrls.contains(url)) tasks.remove(url);
        activeCount--;
        // Starts queued tasks that have not run yet (status PENDING), as long as the limit allows.
        Iterator<String> iterator = pendingUrls.iterator();
        while (iterator.hasNext()) {
            String taskId = iterator.next();
            DownloadInfo task = tasks.get(taskId);
            if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
                startTask(task, false);
            }
        }
    }
}
