/*
 * Keeps the shared lock in a static field. The field is created on the first acquisition and kept
 * for the life of the process.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * One process-wide partial wake lock that keeps the CPU running through long backups, restores
 * and exports. It is not reference counted: any number of acquisitions end with one release, so
 * the scheduled-backup alarm can take it and the backup it starts can let it go.
 */
public class WakeLocker {
    private static final String WAKE_LOCK_TAG = "SMSBackupRestore:WakeLocker";

    private static PowerManager.WakeLock sWakeLock;

    public static synchronized void acquireLock(Context context) {
        if (sWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            // Without a power manager the field stays null, so the next call tries again and
            // releaseLock does nothing.
            if (powerManager == null) {
                LogHelper.logWarn("No power manager, the wake lock is not taken");
                return;
            }
            sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            sWakeLock.setReferenceCounted(false);
        }

        // Skips a second acquire. No timeout is given, so the lock stays held until releaseLock.
        if (!sWakeLock.isHeld()) {
            sWakeLock.acquire();
        }
    }

    public static synchronized void releaseLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }
}
