/*
 * Runs as a started Android service that, on each start, rereads its settings and re-arms an alarm
 * that starts it again roughly every minute. When notifications are enabled and a network
 * connection is present, it does one of two things. A "DAY" start posts a fixed reminder
 * notification. Any other start fetches a JSON array of news through Volley, downloads the first
 * item's image with BitmapURL, and then posts that item as a picture notification. Both
 * notifications use ID_NOTIFICATION, so whichever is posted last replaces the other.
 */
package com.dalvedex;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.models.News;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifService extends Service {
    static final String SERVICE_NAME = "Dalvedex Service";

    /**
     * Both alert and showNotification post under this id, so at most one of this service's
     * notifications is visible, and a new one overwrites the previous one.
     */
    public int ID_NOTIFICATION = 0;

    private String mPreferedPays;
    private boolean mNotificationEnabled;

    private RequestQueue mRequestQueue;

    private News old_news;
    private String url = "";
    private long oldLastModified;

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings must load first because the enable check below and update() read
        // mNotificationEnabled and url, which loadPreferences fills.
        loadPreferences();
        // The alarm is re-armed before the early return, so the minute cycle keeps running even
        // while notifications are off or the device is offline; each run simply rechecks and
        // exits.
        repeatMinuteService();
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // the process is killed, so the MODE extra survives a restart.
        if (!mNotificationEnabled || NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) return START_REDELIVER_INTENT;
        String MODE = "MINUTE";
        // A start with no MODE extra counts as "MINUTE", and any value other than exactly "DAY"
        // takes the update() path.
        if (intent.hasExtra("MODE")) MODE = intent.getStringExtra("MODE");
        Log.e("Mode", MODE);
        if("DAY".equals(MODE)) {
            alert();
        } else {
            update();
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Posts a fixed red-tinted text reminder whose tap opens MainActivity; it needs no network
     * data, unlike showNotification.
     */
    private void alert() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentTitle("DALVEDEX INFO")
            .setContentText("VEUILLEZ CHECKER")
            .setColor(Color.RED);
       Intent resultIntent = new Intent(this, MainActivity.class);
       notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
       NotificationManager notificationManager =
       (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       notificationManager.notify(ID_NOTIFICATION, notificationBuilder.build());
    }

    /**
     * Builds an expanded picture notification from one parsed news item and its downloaded bitmap,
     * with the HTML stripped from the description for the body text. The vibration pattern waits 1
     * s, vibrates 1 s, then pauses 1 s, and the light blinks 3 s on and 3 s off.
     */
    private void showNotification(News news, Bitmap remote_picture) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remote_picture))
        .setAutoCancel(true)
        .setContentTitle(news.getTitle())
        .setContentText(MainActivity.stripHtml(news.getDescription()))
        .setColor(0xffe63971)
        .setVibrate(new long[]{1000, 1000, 1000})
        .setLights(0xffe63971, 3000, 3000);
        Intent resultIntent = new Intent(this, NewsContentActivity_new.class);
        ArrayList<News> mArrNews = new ArrayList<>();
        mArrNews.add(news);
        // The activity gets a one-item list, so POSITION 0 always points at this news item.
        resultIntent.putExtra("POSITION", 0);
        resultIntent.putParcelableArrayListExtra("NEWS", mArrNews);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new news notification rewrites the
        // extras of the same pending intent, so an older notification left on screen would open
        // the latest item.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ID_NOTIFICATION, notificationBuilder.build());
    }

    private void loadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The defaults apply until the user saves settings: country "0", and notifications off, so
        // a fresh install posts nothing.
        mPreferedPays = sharedPrefs.getString("setting_pays", "0");
        mNotificationEnabled = sharedPrefs.getBoolean("setting_notification", false);
        // The feed URL is rebuilt on every start from DalvedexApplication.BASE_ASSETS_URL.
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/notifications/articles-notification-1.json";
    }

    private boolean checkLastModified() {
        boolean same = false;
        try {
            URL connectionUrl = new URL(url);
            URLConnection uc = connectionUrl.openConnection();
            long lastModified = uc.getLastModified();
            if (lastModified == oldLastModified) same = true;
            if(same) oldLastModified = lastModified;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return same;
    }

    /**
     * Only element 0 of the returned array is shown, once its image is fetched, and an empty array
     * shows nothing. Parse failures are logged and dropped. The request goes through the app's one
     * queue.
     */
    private void update() {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if(response.length() > 0) {
                    try {
                        JSONObject object = response.getJSONObject(0);
                        final News news = new News(object);
                        old_news = news;
                        // Volley answers on the main thread, which the image download must not
                        // block: BitmapURL fetches it in the background.
                        new BitmapURL() {
                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                showNotification(news, bitmap);
                            }
                        }.execute(news.getImage());

                    } catch (Exception e) {
                        Log.e("Error", e.toString());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(SERVICE_NAME, "Error: " + error.getMessage());
            }
        });
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Uses the same component, the same request code 0 and FLAG_UPDATE_CURRENT on every call, so
     * AlarmManager replaces the existing alarm instead of adding a second one. The first trigger
     * is set to now, and the interval is 60,000 ms. RTC does not wake a sleeping device, and the
     * inexact mode lets the system batch triggers.
     */
    private void repeatMinuteService() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, NotifService.class);
        i.putExtra("MODE", "MINUTE");
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000*60, pi);
    }

    private void repeatDaylyService() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 11);
        calendar.set(Calendar.MINUTE, 43);
        Intent i = new Intent(this, NotifService.class);
        i.putExtra("MODE", "DAY");
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.logo_app : R.drawable.ic_launcher;
    }

    /**
     * Returning null means clients cannot bind, so the service only runs through start intents
     * such as the alarm above.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public void onDestroy()
    {
    }
}
