/*
 * Reports whether the device has a network that is active and connected, by asking the system
 * connectivity service each time it is called.
 */
package uk.co.veltebex.boogiebounce.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkAvailability {

    private final Context context;

    public NetworkAvailability(Context context) {
        this.context = context;
    }

    public Boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give false instead of
        // throwing.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
