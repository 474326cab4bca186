/* Stand-in for AdMob (not served by any registry here): a plain stand-in of an ad service that never loads anything, written from the app's calls. */
package com.google.android.gms.ads;

/** An ad request; it carries no options. Built with new AdRequest.Builder().build(). */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
