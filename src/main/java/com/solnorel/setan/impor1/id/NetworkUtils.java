/*
 * Checks connectivity through the context MainApplication stores in onCreate, so callers need not
 * pass a Context.
 */
package com.solnorel.setan.impor1.id;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when a connected network exists.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as unavailable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }

}
