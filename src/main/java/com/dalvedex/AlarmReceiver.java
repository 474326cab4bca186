/*
 * Each alarm broadcast starts BackgroundService; an IllegalStateException from startService, which
 * newer Android versions throw for starts from the background, is only printed.
 */
package com.dalvedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, BackgroundService.class));
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
