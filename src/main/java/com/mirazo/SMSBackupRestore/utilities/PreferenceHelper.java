/*
 * Static wrapper around two SharedPreferences stores: a plain one whose file name is the package
 * name plus "_preferences", and an encrypted one with the suffix "_secure_preferences". Each write
 * to the plain store uses commit(), so it lands on disk before the method returns, and then calls
 * notifyBackupManagerPreferenceChanged so Android's backup service learns the data changed. Writes
 * to the encrypted store skip that notification. The only shared state is a BackupManager built on
 * first use and a flag that can switch notifications off. Getters fall back to fixed defaults when
 * a key is absent: false, 0, an empty string, or null for string sets and secure strings.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

public class PreferenceHelper {
    /**
     * Built on the first notification from the application context, then reused by every later
     * call.
     */
    private static BackupManager sBackupManager;
    /**
     * When true, notifyBackupManagerPreferenceChanged returns before creating or calling the
     * BackupManager; changed only through setDisableNotifyBackupManager.
     */
    private static boolean sDisableNotifyBackupManager;
    
    public static Boolean getBooleanPreference(Context context, String name) {
        return getSharedPreferences(context).getBoolean(name, false);
    }
    
    public static Boolean getBooleanPreference(Context context, String name, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(name, defaultValue);
    }
    
    public static int getIntPreference(Context context, String name) {
        return getSharedPreferences(context).getInt(name, 0);
    }

    public static int getIntPreference(Context context, String name, int defaultValue) {
        return getSharedPreferences(context).getInt(name, defaultValue);
    }

    public static long getLongPreference(Context context, String name) {
        return getSharedPreferences(context).getLong(name, 0);
    }

    public static long getLongPreference(Context context, String name, long defaultValue) {
        return getSharedPreferences(context).getLong(name, defaultValue);
    }
    
    /**
     * Delegates with an empty default, so a missing key yields "" rather than null.
     */
    public static String getStringPreference(Context context, String name) {
        return getStringPreference(context, name, "");
    }
    
    /**
     * A null context is handled before getSharedPreferences, which would otherwise call methods on
     * it.
     */
    public static String getStringPreference(Context context, String name, String defaultValue) {
        if (context == null) {
            return "Context is null";
        }
        return getSharedPreferences(context).getString(name, defaultValue);
    }

    /**
     * The default is resolved from a string resource before the lookup, so the resource must exist
     * even when the key is present.
     */
    public static String getStringPreference(Context context, String name, int defaultValuesId) {
        if (context == null) {
            return "Context is null";
        }
        return getSharedPreferences(context).getString(name, context.getString(defaultValuesId));
    }
    
    /**
     * Returns null, not an empty set, when the key is absent, so callers must check before
     * iterating.
     */
    public static Set<String> getStringSet(Context context, String name) {
        return getSharedPreferences(context).getStringSet(name, null);
    }
    
    /**
     * Each call rebuilds the master key and the encrypted store, so it can throw the security or
     * IO exceptions from that setup; a missing key yields null.
     */
    public static String getSecureStringPreference(Context context, String name) throws GeneralSecurityException, IOException {
        return getSecureSharedPreferences(context).getString(name, null);
    }

    /**
     * The BackupManager is built from the application context, so the static field does not hold
     * on to the caller's Context.
     */
    public static void notifyBackupManagerPreferenceChanged(Context context) {
        if (sDisableNotifyBackupManager) {
            LogHelper.logDebug("Notifying backupManager of pref changes is disabled, " +
                    "set sDisableNotifyBackupManager to true to enable");
            return;
        }

        if (sBackupManager == null) {
            sBackupManager = new BackupManager(context.getApplicationContext());
        }

        sBackupManager.dataChanged();
    }
    
    public static boolean preferenceExists(Context context, String name) {
        return getSharedPreferences(context).contains(name);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void removePreference(Context context, String name) {
        // commit() writes synchronously, so the key is gone from storage before the backup service
        // is told.
        getSharedPreferences(context).edit().remove(name).commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    /**
     * Moves a value to a new key. If oldName is absent nothing is written and no notification is
     * sent; if newName already exists its value is kept and the old key is simply dropped.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void renamePreference(Context context, String oldName, String newName) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (!preferences.contains(oldName)) {
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();

        if (!preferences.contains(newName)) {
            // Get the raw value, determine its type
            Object value = preferences.getAll().get(oldName);

            // getAll() returns boxed values, so this instanceof chain picks the matching putter; a
            // value of any other type is not copied but is still removed below.
            if (value instanceof Boolean) {
                edit.putBoolean(newName, (Boolean) value);
            } else if (value instanceof Integer) {
                edit.putInt(newName, (Integer) value);
            } else if (value instanceof Long) {
                edit.putLong(newName, (Long) value);
            } else if (value instanceof String) {
                edit.putString(newName, (String) value);
            } else if (value instanceof Set) {
                //noinspection unchecked
                edit.putStringSet(newName, (Set<String>) value);
            } else if (value instanceof Float) {
                edit.putFloat(newName, (Float) value);
            }
        }
        // The copy and the removal share one editor, so a single commit applies both.
        edit.remove(oldName).commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setBooleanPreference(Context context, String name, Boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putBoolean(name, value);
        edit.commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    /**
     * Process-wide switch that stays in effect for every later write until it is set again.
     */
    public static void setDisableNotifyBackupManager(boolean disableNotifyBackupManager) {
        PreferenceHelper.sDisableNotifyBackupManager = disableNotifyBackupManager;
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setIntPreference(Context context, String name, int value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putInt(name, value);
        edit.commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    /**
     * Serializes value with a new Gson and stores the JSON text as an ordinary string, so it is
     * read back with getStringPreference and parsed by the caller.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setJsonPreference(Context context, String name, Object value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        edit.putString(name, gson.toJson(value));
        edit.commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setLongPreference(Context context, String name, long value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putLong(name, value);
        edit.commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setStringPreference(Context context, String name, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(name, value);
        edit.commit();
        notifyBackupManagerPreferenceChanged(context);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setStringSet(Context context, String name, Set<String> value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putStringSet(name, value);
        edit.commit();
        notifyBackupManagerPreferenceChanged(context);
    }
    
    /**
     * Writes to the encrypted store; unlike the other setters it does not notify the backup
     * service.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setSecureStringPreference(Context context, String name, String value) throws GeneralSecurityException, IOException {
        SharedPreferences.Editor edit = getSecureSharedPreferences(context).edit();
        edit.putString(name, value);
        edit.commit();
    }

    /**
     * Same file name Android uses for a package's default preferences, so these values match what
     * PreferenceManager's default preferences would show.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
    
    private static SharedPreferences getSecureSharedPreferences(Context context) throws GeneralSecurityException, IOException {
        // A MasterKey using AES-256-GCM is built on every call; key names are encrypted with
        // AES-256-SIV, which is deterministic so a name always maps to the same stored entry, and
        // values with AES-256-GCM.
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        return EncryptedSharedPreferences.create(
                context,
                context.getPackageName() + "_secure_preferences",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
    }
}
