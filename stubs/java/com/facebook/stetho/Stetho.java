/* Stand-in for Stetho (not served by any registry here): a plain stand-in that does nothing, written from the app's calls. */
package com.facebook.stetho;

import android.content.Context;

/** Debug bridge entry point; this stand-in installs nothing. */
public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
        // Nothing to set up.
    }
}
