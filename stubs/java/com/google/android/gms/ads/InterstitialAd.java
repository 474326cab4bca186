/* Stand-in for AdMob (not served by any registry here): a plain stand-in of an ad service that never loads anything, written from the app's calls. */
package com.google.android.gms.ads;

import android.content.Context;

/** Full-screen ad. Nothing is ever loaded, so the listener is never called and show() displays nothing. */
public final class InterstitialAd {

    public InterstitialAd(Context context) {
        // Nothing to prepare: no ad is ever fetched.
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Shows the ad if one is loaded; none ever is, so this does nothing. */
    public void show() {
        // Never loaded, so there is nothing to display.
    }
}
