/*
 * Turns a worker's stop reason into log text. Below Android 12, of() returns the NOT_REPORTED text
 * without reading stopReason; otherwise it passes the code to describe, which pairs a readable
 * name with the raw number.
 */
package com.mirazo.SMSBackupRestore.workers

import androidx.work.ListenableWorker
import com.mirazo.SMSBackupRestore.utilities.SdkHelper
import kotlin.jvm.JvmStatic

// Describes why a worker was stopped; the reason is only reported from Android 12.
object WorkerStopReason {
    const val NOT_REPORTED = "reason not reported before Android 12"

    @JvmStatic
    fun of(worker: ListenableWorker): String {
        if (!SdkHelper.hasAndroid12()) {
            return NOT_REPORTED
        }

        return describe(worker.stopReason)
    }

    // Maps WorkInfo stop reason codes to readable text.
    @JvmStatic
    fun describe(stopReason: Int): String {
        // Codes that are not listed fall to the else branch, so an unknown code still shows its
        // number.
        val name: String = when (stopReason) {
            -512 -> "unknown"
            -256 -> "not stopped"
            1 -> "cancelled by the app"
            2 -> "pre-empted"
            3 -> "ran out of execution time"
            4 -> "device state"
            5 -> "battery too low"
            6 -> "no longer charging"
            7 -> "lost the required network"
            8 -> "device no longer idle"
            9 -> "storage too low"
            10 -> "out of quota for the app's standby bucket"
            11 -> "background restricted"
            12 -> "app standby"
            13 -> "stopped by the user"
            14 -> "system processing"
            15 -> "estimated app launch time changed"
            -128 -> "foreground service timeout (the dataSync 6h/24h limit)"
            else -> "unrecognised reason"
        }
        // Example: describe(7) gives "lost the required network (7)", and describe(99) gives
        // "unrecognised reason (99)".
        return "$name ($stopReason)"
    }
}
