/* Stand-in for AdMob (not served by any registry here): a plain stand-in of an ad service that never loads anything, written from the app's calls. */
package com.google.android.gms.ads;

/** Ad event callbacks; override the ones needed. Called on the main thread. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** errorCode 3 means no fill: there was no ad to show. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
