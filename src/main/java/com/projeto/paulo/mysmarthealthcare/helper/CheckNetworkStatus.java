/*
 * Reports whether the device has a connected network; callers skip their server requests when it
 * does not.
 */
package com.projeto.paulo.mysmarthealthcare.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetworkStatus {

    /**
     * True when the ConnectivityManager has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // There is no active network info when no default network exists, so that case returns
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
