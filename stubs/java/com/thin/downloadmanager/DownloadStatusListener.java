/* Stand-in for ThinDownloadManager (not served by any registry here): a small working replacement, written from the app's calls. */
package com.thin.downloadmanager;

/** Download callbacks, all delivered on the main thread. progress is a percentage (0-100). */
public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
