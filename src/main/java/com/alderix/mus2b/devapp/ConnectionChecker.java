/*
 * Reports whether an active network exists and is connected, asking through the application
 * context so callers need no context of their own.
 */
package com.alderix.mus2b.devapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChecker {
    static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)AudioplayerApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all counts as unavailable, the same as one that is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
