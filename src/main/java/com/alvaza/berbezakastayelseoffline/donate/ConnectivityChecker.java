/*
 * Keeps one process-wide flag up to date from connectivity broadcasts. isAvailable can be read
 * from any thread without waiting.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE and records whether the active network is
 * connected. isAvailable() returns the last recorded state, true until one is recorded.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile because onReceive writes it on the main thread while other threads read it. It
     * starts true, so the network is assumed present before any broadcast arrives.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // unavailable.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        available = network != null && network.isConnected();
    }
}
