/*
 * Talks to the filter backend over one shared OkHttp client, with the work always done off the
 * main thread in an AsyncTask. Every request goes through call, which turns a non-2xx status into
 * an IOException, so callers only need to catch. shinkai uploads a picture, reads the result
 * address from the JSON reply and hands that address to the download queue, whose listener
 * delivers the file. getApplicationSettings swaps the whole settings object held by
 * SettingsManager.
 */
package com.bytedance.android.everfilter.api;

import android.os.AsyncTask;

import com.bytedance.android.everfilter.DownloadManager;
import com.bytedance.android.everfilter.SettingsManager;
import com.bytedance.android.everfilter.utils.download.DownloadInfo;
import com.bytedance.android.everfilter.utils.download.DownloadListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls of the filter backend, whose address is the system property everfilter.api.url.
 */
public final class ApiHelper {
    private static final OkHttpClient client = new OkHttpClient();

    public interface ApiHelperResult {
        void onResult(Object result);
    }

    private static String baseUrl() {
        // The property is read on every request, so a new value takes effect on the next call; the
        // tests point the helper at a local backend this way.
        return System.getProperty("everfilter.api.url", "http://localhost:8080");
    }

    private static String call(Request request) throws IOException {
        // try-with-resources closes the response, and with it the connection, on the error path as
        // well as after the body has been read.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + request.url());
            }
            return response.body().string();
        }
    }

    /**
     * Uploads source to be filtered in the given mode, then fetches the filtered picture into
     * dest. dest, or null on any failure, reaches result on the main thread.
     */
    public static void shinkai(final File source, final File dest, final int mode, final ApiHelperResult result) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    RequestBody body = RequestBody.create(MediaType.parse("image/*"), source);
                    // The reply must be a JSON object with a string url. A missing key, bad JSON,
                    // an unreadable source or an HTTP error all land in the catch and yield null.
                    return new JSONObject(call(new Request.Builder().url(baseUrl() + "/shinkai?mode=" + mode).post(body).build())).getString("url");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                // Runs on the main thread. A null url and a refused enqueue both reach result as
                // null here; once the download is enqueued, the listener below answers instead,
                // with the file or with null.
                if (url == null || !DownloadManager.getInstance(null).enqueue(client, url, dest.getParent(), dest.getName(), new DownloadListener() {
                    @Override
                    public void preDownload() {
                    }

                    @Override
                    public void updateProcess(DownloadInfo downloadInfo) {
                    }

                    @Override
                    public void finishDownload(DownloadInfo downloadInfo, File file) {
                        result.onResult(file);
                    }

                    @Override
                    public void errorDownload(int code) {
                        result.onResult(null);
                    }
                }, true)) {
                    result.onResult(null);
                }
            }
        }.execute();
    }

    /**
     * Fetches the application settings into SettingsManager in the background.
     */
    public static void getApplicationSettings() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // setSettings is reached only after the body has parsed, so a failed fetch
                    // leaves the previous settings in place.
                    SettingsManager.getInstance().setSettings(new JSONObject(call(new Request.Builder().url(baseUrl() + "/settings").build())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
}
