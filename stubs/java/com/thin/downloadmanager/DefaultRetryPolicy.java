/* Stand-in for ThinDownloadManager (not served by any registry here): a small working replacement, written from the app's calls. */
package com.thin.downloadmanager;

/** Connect/read timeout and number of retries after a failed attempt. */
public class DefaultRetryPolicy {

    final int timeoutMs = 5000;
    final int maxRetries = 1;

    public DefaultRetryPolicy() {
    }
}
