/*
 * Records the connectivity state each time the system's broadcast reaches this receiver, so
 * isConnected can be asked from anywhere without a Context.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the connectivity state that the system broadcasts, so it can be asked without a Context.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    // connected until a broadcast says otherwise
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = null != connectivityManager ? connectivityManager.getActiveNetworkInfo() : null;
        // Having no connectivity service, or no active network, counts as disconnected.
        connected = null != networkInfo && networkInfo.isConnected();
    }
}
