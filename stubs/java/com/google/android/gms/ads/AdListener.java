/* Stand-in for AdMob (not served by any registry here): a plain stand-in of an ad service that never loads anything, written from the app's calls. */
package com.google.android.gms.ads;

/** Ad event callbacks that the app overrides; no ad ever loads, so none is called. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
