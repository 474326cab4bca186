/*
 * Shows a splash screen that animates the logo, its caption and a progress bar, and schedules a
 * repeating broadcast to AlarmReceiver. After SPLASH_TIME_OUT it opens InitActivity on the first
 * launch ever, or TestActivity on later launches, and closes itself.
 */
package com.dalvedex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvedex.activites.InitActivity;
import com.dalvedex.activites.TestActivity;

public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private static int SPLASH_TIME_OUT = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        final ImageView img = (ImageView)findViewById(R.id.imgLogo);
        final TextView text = (TextView) findViewById(R.id.imgLogoText);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar1);
        // The animation is loaded again for each view, so each one gets its own instance; setting
        // the duration on a shared instance would give all three views the same timing instead of
        // 400 and 600 ms.
        Animation anim = AnimationUtils.loadAnimation(img.getContext(),
                R.anim.wave1 );
        anim.setDuration(400);
        img.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(text.getContext(),
                R.anim.wave1 );
        anim.setDuration(600);
        text.startAnimation(anim);
        anim = AnimationUtils.loadAnimation(progress.getContext(),
                R.anim.wave1 );
        anim.setDuration(600);
        progress.startAnimation(anim);

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);

        // Flags 0 return any existing pending intent matching this receiver and request code 0, so
        // every launch reuses the same one.
        PendingIntent alarmIntentBoot = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, and the first trigger is
        // immediate. setRepeating with the same pending intent replaces the earlier alarm, so
        // reopening the app does not stack alarms.
        AlarmManager amBoot = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Fire the receiver every minute
        amBoot.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000*60, alarmIntentBoot);

        // The Handler is created on the main thread, so the runnable runs there after the delay
        // and can start activities.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                finish();
                // isFirstTime also flips the stored flag, so this call decides the route once per
                // launch and every later launch goes to TestActivity.
                if(isFirstTime()) {
                    Intent i = new Intent(SplashScreenActivity.this, InitActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(SplashScreenActivity.this, TestActivity.class);
                    startActivity(i);
                }
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads DALVEDEX_INIT with a default of false, and writes true when it is unset. On a fresh
     * install it reads false, stores true and returns true; on the next call it reads true and
     * returns false. commit writes synchronously, so the flag is saved before the next screen
     * opens.
     */
    private boolean isFirstTime()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirst = prefs.getBoolean("DALVEDEX_INIT", false);
        if (!isFirst){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("DALVEDEX_INIT", true);
            editor.commit();
        }
        return !isFirst;
    }
}
