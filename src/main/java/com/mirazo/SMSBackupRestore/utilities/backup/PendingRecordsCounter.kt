/*
 * Caches pending call and message counts for one last-backup date, computing them on the IO
 * dispatcher and sharing a single in-flight query among callers asking for the same date. A
 * generation counter, bumped by invalidate, makes results from queries started before an
 * invalidation skip both the cache and the callbacks. getCached reads the volatile cache without
 * taking the lock.
 */
package com.mirazo.SMSBackupRestore.utilities.backup

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Async cache for pending calls/messages counts.
 */
object PendingRecordsCounter {
    class Counts(
        @JvmField val calls: Int,
        @JvmField val messages: Int
    )

    fun interface Callback {
        fun onCountsReady(counts: Counts)
    }

    private val sLock = Any()

    @Volatile
    private var sCache: Pair<Long, Counts>? = null

    private var sGeneration = 0
    private var sInFlight: Deferred<Counts>? = null
    private var sInFlightKey: Long? = null

    @JvmStatic
    fun getCached(lastBackupDate: Long): Counts? {
        // Returns null when nothing is cached or the cached counts belong to a different date.
        val cached = sCache?.takeIf { it.first == lastBackupDate }
        return cached?.second
    }

    @JvmStatic
    fun invalidate() {
        synchronized(sLock) {
            sCache = null
            // Bumping the generation makes a query still running drop its result after await, and
            // clearing the in-flight task makes the next load start a fresh query.
            sGeneration++
            sInFlightKey = null
            sInFlight = null
        }
    }

    @JvmStatic
    fun loadAsync(
        owner: LifecycleOwner,
        context: Context,
        lastBackupDate: Long,
        callback: Callback
    ) {
        val appContext = context.applicationContext
        owner.lifecycleScope.launch {
            val (deferred, generation) = synchronized(sLock) {
                // Include a generation so that only calls for which the cache has NOT been invalidated will receive the result.
                val existing = sInFlight?.takeIf {
                    // Only an active task for the same date is shared; otherwise a new query is
                    // started and becomes the tracked one.
                    sInFlightKey == lastBackupDate && it.isActive
                }
                if (existing != null) {
                    existing to sGeneration
                } else {
                    val gen = sGeneration
                    // Runs in its own scope rather than the owner's lifecycle scope, so a shared
                    // query keeps going when one owner is destroyed.
                    val task = CoroutineScope(Dispatchers.IO).async {
                        queryCounts(appContext, lastBackupDate)
                    }
                    sInFlightKey = lastBackupDate
                    sInFlight = task
                    task to gen
                }
            }

            val counts = deferred.await()
            val deliverable = synchronized(sLock) {
                // Example: a load started at generation 3, followed by invalidate raising it to 4,
                // finishes with ok false, so its counts are neither cached nor delivered.
                val ok = generation == sGeneration
                if (ok) {
                    sCache = lastBackupDate to counts
                }
                ok
            }

            if (deliverable) {
                callback.onCountsReady(counts)
            }
        }
    }

    @JvmStatic
    fun loadAsyncIfCurrent(
        owner: LifecycleOwner,
        context: Context,
        lastBackupDate: Long,
        callback: Callback
    ) {
        loadAsync(owner, context, lastBackupDate) { counts ->
            // Only deliver when the stored last backup date still matches this call's date
            if (PreferenceHelper.getLongPreference(context, "last_backup_date") == lastBackupDate) {
                callback.onCountsReady(counts)
            }
        }
    }

    private fun queryCounts(context: Context, lastBackupDate: Long): Counts {
        return try {
            Counts(
                BackupProcessor.getRecordsPendingBackup(context, "calls", lastBackupDate),
                BackupProcessor.getRecordsPendingBackup(context, "sms", lastBackupDate)
            )
        } catch (e: Exception) {
            LogHelper.logError(context, "Could not load pending records counts", e)
            // The zero counts are cached for that date like a real result.
            Counts(0, 0)
        }
    }
}
