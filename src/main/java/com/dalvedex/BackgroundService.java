/*
 * Runs one check for the newest news item and posts a notification for it. Each service instance
 * starts its worker thread at most once. The thread reads preferences, queues a Volley request on
 * the app-wide queue when notifications are on and a connection exists, then stops the service.
 * Because the request is only queued, its listener may run after stopSelf: it compares the first
 * item's id with the one stored under "old_news" in the default SharedPreferences, stores the new
 * id, loads the image through BitmapURL and posts the notification.
 */
package com.dalvedex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundService extends Service {
    /**
     * Channel id used on Android 8.0 and later; the channel is created with it just before every
     * notify on that path.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Notification id used before Android 8.0; the other path also uses 0, so each new
     * notification replaces the one already shown.
     */
    public int ID_NOTIFICATION = 0;
    static final String SERVICE_NAME = "News Service";
    private Thread backgroundThread;
    private Context context;
    private boolean isRunning;
    private boolean mNotificationEnabled;
    private String mPreferedPays;
    private String url = "";
    private RequestQueue mRequestQueue;


    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        context = this;
        isRunning = false;
        // A Thread can be started only once, so each service instance builds one here and
        // onStartCommand starts it under the isRunning guard.
        backgroundThread = new Thread(myTask);
    }

    @Override
    public void onDestroy()
    {
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Later start commands to this instance skip the start. Only onDestroy clears the flag,
        // and a start after that gets a new instance from onCreate.
        if(!isRunning)
        {
            isRunning = true;
            backgroundThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent, which this method does not read.
        return START_STICKY;
    }

    private Runnable myTask = new Runnable()
    {
        public void run()
        {
            loadPreferences();

            // Nothing is fetched when notifications are off or there is no connection.
            if (mNotificationEnabled && (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED)) {
                update();
            }

            //Stop service once it finishes its task
            stopSelf();
        }
    };

    private void loadPreferences() {
        final SharedPreferences mRestoredSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        mPreferedPays = mRestoredSharedPreferences.getString("setting_pays", "1");
        // Notifications default to on when the user never set the preference.
        mNotificationEnabled = mRestoredSharedPreferences.getBoolean("setting_notification", true);

        // update requests this url, so loadPreferences has to run before it.
        url = DalvedexApplication.BASE_ASSETS_URL + "/mobile_app_v4/_json/notifications/articles-notification-1.json";
    }


    private void update()
    {

        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("ALARM", response.toString());
                        // An empty array posts nothing; only element 0 is read, as the newest
                        // item.
                        if(response.length() > 0)
                            try {
                                JSONObject obj = response.getJSONObject(0); // get single last news
                                final News news = new News(obj);
                                int oldId = getOldNewsId();
                                // Both branches reduce to the fetched id differing from the stored
                                // one. Stored -1 (nothing yet) notifies; stored 42 and fetched 42
                                // skips; stored 42 and fetched 43 notifies.
                                if(
                                        (oldId != -1 && news.getId() != oldId )
                                        || oldId == -1

                                        )
                                {
                                    // Storing first means an alarm that fires while the image is
                                    // still downloading finds this id and does not notify twice;
                                    // commit writes synchronously.
                                    saveOldNewsId(news); // we saved before broadcast or notification request
                                    // Volley answers on the main thread, which the image download
                                    // must not block: BitmapURL fetches it in the background.
                                    new BitmapURL() {
                                        @Override
                                        protected void onPostExecute(Bitmap bitmap) {
                                            showNotification(news, bitmap);
                                        }
                                    }.execute(news.getImage());
                                }



                            } catch (Exception e) {
                                // Any JSON or News parsing error ends here. If it happens before
                                // saveOldNewsId, the stored id is unchanged, so the next alarm
                                // tries the same item again.
                                Log.e("ALARM", e.toString());
                            }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next alarm run is the retry.
                Log.e(SERVICE_NAME, "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // The queue comes from DalvedexApplication, which creates it in its onCreate, so it
        // outlives this service and still delivers the response after stopSelf.
        mRequestQueue.add(req);


    }



    /**
     * Builds a big-picture notification whose tap opens NewsContentActivity_new on this single
     * news item; HTML is stripped from the description for the text line.
     */
    private void showNotification(News n, Bitmap bitmap) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                        .setAutoCancel(true)
                        .setContentTitle(n.getTitle())
                        .setContentText(MainActivity.stripHtml(n.getDescription()))
                        .setColor(0xFFE63971)
                        .setVibrate(new long[]{1000, 1000, 1000})
                        .setLights(0xFFE63971, 3000, 3000);
        Intent resultIntent = new Intent(this, NewsContentActivity_new.class);
        ArrayList<News> l = new ArrayList<News>();
        l.add(n);
        resultIntent.putExtra("POSITION", 0);
        resultIntent.putParcelableArrayListExtra("NEWS", l);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so it always carries the latest news.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // oreo specific code

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel that already exists does not change its lights or vibration, so
            // those settings here apply only the first time.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // On Android 8.0 and later, a notification without a channel id is not shown.
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mNotificationManager.notify(0, mBuilder.build());
        } else

        {
            // Gets an instance of the NotificationManager service//
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(ID_NOTIFICATION, mBuilder.build());
        }

    }

    private boolean saveOldNewsId(News n) {
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("old_news", n.getId());
        // commit blocks until the write is done; the caller ignores the returned true.
        editor.commit();
        return true;
    }

    private int getOldNewsId() {
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // -1 means no news id has been stored yet.
        return  mSharedPreferences.getInt("old_news", -1);
    }






}
