/*
 * Both checks share getActiveNetworkInfo, which returns null when there is no application context,
 * no connectivity service or no active network, and in each of those cases both checks return
 * false.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the application context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = AndromoApplication.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return whether a network is connected or connecting.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        // This is true while a connection is still being set up, so it can be true before data can
        // flow; isConnected below is the stricter check.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * @return whether a network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
