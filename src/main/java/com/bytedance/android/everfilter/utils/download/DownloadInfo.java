/*
 * Each instance is a single-use AsyncTask. onPreExecute tells the listener that the download
 * starts, and doInBackground streams the body to disk while counting bytes. Each counted write
 * posts progress to the main thread, and onPostExecute then reports either the file or the stored
 * error code. The byte counters are volatile because the worker writes them while the listener
 * reads them on the main thread.
 */
package com.bytedance.android.everfilter.utils.download;

import android.content.Context;
import android.os.AsyncTask;

import com.bytedance.android.everfilter.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One download of the queue: fetches url into parentFolder/fileName, reporting to the listener on
 * the main thread. A failed connection or write is reported as a negative code, an HTTP error by
 * its status.
 */
public class DownloadInfo extends AsyncTask<Void, Void, File> {
    private final URL url;
    private final File file;
    private final DownloadListener listener;
    private final OkHttpClient client;
    private volatile long downloadedSize;
    private volatile long totalSize = -1;
    private int errorCode;

    /**
     * The context may be null.
     */
    public DownloadInfo(Context context, String url, String parentFolder, String fileName, DownloadListener listener, OkHttpClient client)
            throws MalformedURLException, FileNotFoundException {
        // The URL is parsed before any folder is touched, so a bad url throws
        // MalformedURLException without creating a directory.
        this.url = new URL(url);
        if (!FileUtils.mkdirsIfAbsent(parentFolder)) {
            throw new FileNotFoundException(parentFolder);
        }
        // The file on disk carries the name that FileUtils.safeFileName returns for fileName.
        this.file = new File(parentFolder, FileUtils.safeFileName(fileName));
        this.listener = listener;
        this.client = client;
    }

    /** Bytes written to the file so far. */
    public long getDownloadedSize() {
        return downloadedSize;
    }

    /** The length the server gave, or -1 when it gave none. */
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    protected void onPreExecute() {
        listener.preDownload();
    }

    @Override
    protected File doInBackground(Void... params) {
        // Set to -1 up front, so a connection failure, a write failure or a false result from
        // copyStream all report -1. Only a non-2xx reply overwrites it, with its status, for
        // example 404.
        errorCode = -1;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                errorCode = response.code();
                return null;
            }
            // OkHttp gives -1 here when the reply states no length, and getTotalSize passes that
            // on.
            totalSize = response.body().contentLength();
            FileOutputStream output = new FileOutputStream(file) {
                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    super.write(buffer, offset, count);
                    // Counted only after the write succeeds, so downloadedSize never runs ahead of
                    // what is on disk; each write posts one progress update.
                    downloadedSize += count;
                    publishProgress();
                }
            };
            return FileUtils.copyStream(response.body().byteStream(), output) ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        listener.updateProcess(this);
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            listener.finishDownload(this, result);
        } else {
            listener.errorDownload(errorCode);
        }
    }
}
