package com.sydario.qoriinter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the network state from the platform's connectivity service.
 */
public final class ConnectionChecker {

    // The application context, set by AudioCacheService.onCreate. Without it both checks say no.
    static Context context;

    private ConnectionChecker() {
    }

    private static ConnectivityManager getManager() {
        return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    // The device has a connected network.
    static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    // Connected, and the network is not metered.
    static boolean canAutoDownload() {
        ConnectivityManager manager = getManager();
        return isConnected() && (manager != null) && !manager.isActiveNetworkMetered();
    }
}
