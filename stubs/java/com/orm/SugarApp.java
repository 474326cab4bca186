/* Stand-in for Sugar ORM (not served by any registry here): a small working replacement on Android's SQLite, written from the app's calls. */
package com.orm;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Application base class that opens (and creates if needed) the single database file
 * "sugar.db". Tables are created by SugarRecord on first use of each entity class.
 */
public class SugarApp extends Application {

    private static final String DATABASE_NAME = "sugar.db";

    private static SugarApp instance;
    private static Context helperOwner;
    private static Helper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SugarApp.class) {
            instance = this;
        }
        database();
    }

    /**
     * The writable database of the running application. The helper is tied to the Application
     * instance it was opened for; a new instance (e.g. a fresh Robolectric test) reopens it.
     */
    static synchronized SQLiteDatabase database() {
        Context app = instance;
        if (helper == null || helperOwner != app) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(app);
            helperOwner = app;
        }
        return helper.getWritableDatabase();
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created lazily, one per entity class, by SugarRecord.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
