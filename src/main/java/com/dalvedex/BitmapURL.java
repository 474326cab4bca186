package com.dalvedex;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Télécharge une image en arrière-plan (null si elle ne peut pas être lue).
 */
public class BitmapURL extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... urls) {
        return MainActivity.getBitmapFromURL(urls[0]);
    }
}
