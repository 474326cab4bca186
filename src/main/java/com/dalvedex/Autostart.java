/*
 * On any broadcast it receives, registers a repeating alarm that sends AlarmReceiver a broadcast,
 * which then starts BackgroundService. The FLAG_NO_CREATE lookup matches the same request code 0
 * and intent, so repeated broadcasts don't register a second alarm.
 */
package com.dalvedex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class Autostart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent in = new Intent(context, AlarmReceiver.class);
        // Only schedule the alarm if it is not already registered
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                in,
                PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    in, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The first firing is now, then about every 60 000 ms (1000*60). Because the alarm is
            // inexact, the system may shift firings to batch them, and ELAPSED_REALTIME_WAKEUP
            // wakes the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000*60, pi);
        }
    }
}
