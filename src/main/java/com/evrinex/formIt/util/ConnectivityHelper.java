/*
 * Answers whether the device has a usable network by asking the platform ConnectivityManager
 * through the application context. It reports false when there is no service or no active network.
 */
package com.evrinex.formIt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrinex.FormitApp;

/**
 * Network state of the device. Safe to call from any thread.
 */
public class ConnectivityHelper {

    /**
     * Return true if the active network is connected or connecting.
     */
    public static boolean isConnectedOrConnecting() {
        ConnectivityManager connectivity = (ConnectivityManager) FormitApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network that is still connecting already counts as true.
        return info != null && info.isConnectedOrConnecting();
    }
}
