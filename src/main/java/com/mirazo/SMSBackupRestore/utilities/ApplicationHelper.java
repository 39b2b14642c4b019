/*
 * Reads the installed package's version name, falling back to the version name built into the app.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mirazo.SMSBackupRestore.BuildConfig;

/**
 * Facts about the installed app itself.
 */
public class ApplicationHelper {
    /**
     * The version name of the installed package, as the version checks and the logs show it. The
     * build's own version name stands in when the package manager cannot tell.
     */
    public static String getVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // The package info can carry a null versionName, which also falls through to the build
            // value.
            if (versionName != null) {
                return versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged at debug level before falling back.
            LogHelper.logDebug("Could not read the package version", e);
        }
        return BuildConfig.VERSION_NAME;
    }
}
