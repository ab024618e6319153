/*
 * Callbacks for one download: a call before it starts, progress with its DownloadInfo, completion
 * with the saved file, and failure with an int code.
 */
package com.bytedance.android.everfilter.utils.download;

import java.io.File;

public interface DownloadListener {

    void preDownload();

    void updateProcess(DownloadInfo downloadInfo);

    void finishDownload(DownloadInfo downloadInfo, File file);

    void errorDownload(int code);
}
