/*
 * Reads the active network from ConnectivityManager and reduces it to one of the three int codes
 * below.
 */
package com.dalvedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Etat de la connexion : 0 = pas de connexion, 1 = wifi, 2 = données mobiles.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A missing active network and one that exists but is not connected both give
        // TYPE_NOT_CONNECTED.
        if (activeNetwork == null || !activeNetwork.isConnected()) return TYPE_NOT_CONNECTED;
        // Every connected type other than Wi-Fi counts as TYPE_MOBILE.
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
