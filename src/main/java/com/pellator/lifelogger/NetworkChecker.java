/*
 * Reports whether Wi-Fi or the mobile network is both available and connected, using the same
 * ConnectivityManager query for a different network type in each method.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkChecker {

    public static boolean isWifiAvailable(Context context) {
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            // Any exception, such as one from a null NetworkInfo when the device lacks that
            // network type, is printed and leaves the result false.
            try {
                NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean available = info.isAvailable();
                boolean connected = info.isConnected();
                if (available && connected) {
                    isConnected = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isConnected;
    }

    public static boolean is3GAvailable(Context context) {
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            try {
                // Runs the same test as isWifiAvailable, but for TYPE_MOBILE.
                NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean available = info.isAvailable();
                boolean connected = info.isConnected();
                if (available && connected) {
                    isConnected = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isConnected;
    }
}
