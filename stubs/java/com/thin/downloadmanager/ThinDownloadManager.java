/* Stand-in for ThinDownloadManager (not served by any registry here): a small working replacement, written from the app's calls. */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each added request on a background thread with HttpURLConnection and reports
 * progress, completion or failure to the request's listener on the main thread.
 */
public class ThinDownloadManager {

    private static final int ERROR_HTTP = 1001;  // the server answered with a non-2xx status
    private static final int ERROR_IO = 1002;    // network or file error

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextId = 1;

    /**
     * Unlike the library's constructor, which starts a request queue served by a pool of
     * dispatcher threads, this one prepares nothing; the stub also offers only add, not the
     * library's cancel, cancelAll, query or release.
     */
    public ThinDownloadManager() {
    }

    /** Starts the download and returns its id (passed back to every listener call). */
    public int add(final DownloadRequest request) {
        final int id;
        synchronized (this) {
            id = nextId++;
        }
        // Each request starts on its own new thread at once, whereas the library puts requests in
        // a queue ordered by priority; any priority that was set has no effect here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        }, "ThinDownloadManager-" + id).start();
        return id;
    }

    private void download(int id, DownloadRequest request) {
        int attempts = 1 + request.retryPolicy.maxRetries;
        int timeout = request.retryPolicy.timeoutMs;
        int errorCode = ERROR_IO;
        String message = "no destination";
        if (request.destinationUri == null) {
            failed(request, id, errorCode, message);
            return;
        }
        File target = new File(request.destinationUri.getPath());
        for (int attempt = 0; attempt < attempts; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    errorCode = ERROR_HTTP;
                    message = "HTTP " + status;
                    if (status < 500) {
                        break; // a client error will not change on retry
                    }
                    continue;
                }
                copy(id, request, connection, target);
                completed(request, id);
                return;
            } catch (IOException e) {
                errorCode = ERROR_IO;
                message = String.valueOf(e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        failed(request, id, errorCode, message);
    }

    private void copy(int id, DownloadRequest request, HttpURLConnection connection, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // Written to a ".part" file first, so a failed attempt never clobbers an existing file.
        File part = new File(target.getPath() + ".part");
        long total = connection.getContentLength();
        long done = 0;
        int lastPercent = -1;
        boolean finished = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(request, id, total, done, percent);
                    }
                }
            } finally {
                out.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            finished = true;
        } finally {
            in.close();
            if (!finished) {
                part.delete();
            }
        }
    }

    private void progress(final DownloadRequest request, final int id, final long total, final long done, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.listener != null) {
                    request.listener.onProgress(id, total, done, percent);
                }
            }
        });
    }

    private void completed(final DownloadRequest request, final int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.listener != null) {
                    request.listener.onDownloadComplete(id);
                }
            }
        });
    }

    private void failed(final DownloadRequest request, final int id, final int errorCode, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.listener != null) {
                    request.listener.onDownloadFailed(id, errorCode, message);
                }
            }
        });
    }
}
