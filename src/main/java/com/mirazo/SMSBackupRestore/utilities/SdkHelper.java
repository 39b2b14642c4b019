/*
 * Answers whether the running device's Android API level meets fixed thresholds, each method
 * comparing Build.VERSION.SDK_INT with a single constant.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.os.Build;

public final class SdkHelper {
    /**
     * Unlike the has... checks, this tests equality, so it returns false on later versions as well
     * as earlier ones.
     */
    public static boolean isMarshmallow() {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.M);
    }
    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    public static boolean hasAndroid11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
    public static boolean hasAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
    public static boolean hasAndroid13() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
    public static boolean hasAndroid14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
    public static boolean hasAndroid16() {
        // Compares against raw level numbers rather than named codes; a device at level 36 passes
        // this check but fails hasAndroid17.
        return Build.VERSION.SDK_INT >= 36;
    }

    public static boolean hasAndroid17() {
        return Build.VERSION.SDK_INT >= 37;
    }
}
