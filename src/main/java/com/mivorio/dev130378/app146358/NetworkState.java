/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, reached
 * through MivorioApplication's context so no screen is needed.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read through the application context.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, as in flight mode, which counts as not available.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True when the connected network is Wi-Fi, where downloads are allowed. */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only Wi-Fi counts; a connected mobile or Ethernet network gives false.
        return (info != null) && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
