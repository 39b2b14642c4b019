/*
 * Answers, at the moment of each call, whether the conditions for uploads hold: a connected
 * network, a Wi-Fi network, and the charger. Network answers come from the deprecated NetworkInfo
 * API through ConnectivityManager, and battery answers come from the sticky battery broadcast.
 * Nothing is cached between calls, so every method queries the system again.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;

/**
 * The device conditions that the upload settings depend on: network, Wi-Fi and charging.
 */
@SuppressWarnings("deprecation")
public class UploadConditionHelper {
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWiFiConnected(Context context) {
        // activeOnly is false, so a connected Wi-Fi network counts even while another network,
        // such as mobile data, is the active one.
        NetworkInfo info = getWifiNetworkInfo(context, false);
        return info != null && info.isConnected();
    }

    /**
     * Charging or full while plugged in.
     */
    public static boolean isCharging(Context context) {
        // A null receiver registers nothing; the call only returns the last sticky battery intent,
        // or null.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Any plug type gives a nonzero value, so a plugged-in phone counts even when its status
        // is not charging. A charging or full status also counts on its own.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || plugged != 0;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        // The result is null when no network is active.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * With activeOnly, the active network when it is Wi-Fi, else null. Otherwise any Wi-Fi
     * network, preferring a connected one, even if another network is the active one.
     */
    public static NetworkInfo getWifiNetworkInfo(Context context, boolean activeOnly) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager == null) {
            return null;
        }

        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // The active network wins first, so both modes return it when it is Wi-Fi.
        if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return activeInfo;
        }
        if (activeOnly) {
            return null;
        }

        // Keeps the last Wi-Fi network that is not connected. It is returned only when no
        // connected one is found.
        NetworkInfo wifiInfo = null;
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (info.isConnected()) {
                    return info;
                }
                wifiInfo = info;
            }
        }
        return wifiInfo;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        // The application context avoids tying the system service to an activity.
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
