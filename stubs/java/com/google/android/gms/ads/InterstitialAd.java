/* Stand-in for AdMob (not served by any registry here): a plain stand-in of an ad service that never loads anything, written from the app's calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad. Nothing is ever loaded: after loadAd the listener gets onAdFailedToLoad(3)
 * (no fill) on the main thread, and show() displays nothing.
 */
public final class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
        // Nothing to prepare: no ad is ever fetched.
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Shows the ad if one is loaded; none ever is, so this does nothing. */
    public void show() {
        // Never loaded, so there is nothing to display.
    }
}
