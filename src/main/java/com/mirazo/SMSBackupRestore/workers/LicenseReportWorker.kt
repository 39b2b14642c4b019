package com.mirazo.SMSBackupRestore.workers

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.mirazo.SMSBackupRestore.utilities.LicenseUsageReporter
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

// Sends the license usage report once a network connection is available, retrying with backoff.
class LicenseReportWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * runAttemptCount counts from 0, so the first run passes 0.
     */
    override fun doWork(): Result = toWorkResult(
        LicenseUsageReporter.report(applicationContext, "", ""),
        runAttemptCount
    )

    companion object {
        private const val WORKER_NAME = "LicenseReportWorker"

        // Number of attempts before giving up on the report.
        @VisibleForTesting
        const val MAX_ATTEMPTS = 10

        // The name is what ExistingWorkPolicy keeps unique, so two reports are never in flight at once.
        @JvmStatic
        fun enqueue(context: Context, replace: Boolean) {
            val request = OneTimeWorkRequest.Builder(LicenseReportWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // REPLACE cancels any pending report and queues this one. KEEP leaves a pending report
            // untouched and drops this request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORKER_NAME,
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }

        // Only RETRY is retried, and only until MAX_ATTEMPTS attempts have been made.
        @VisibleForTesting
        fun toWorkResult(
            sendResult: LicenseUsageReporter.SendResult,
            runAttemptCount: Int
        ): ListenableWorker.Result = when {
            // Every result other than RETRY ends the work.
            sendResult != LicenseUsageReporter.SendResult.RETRY -> ListenableWorker.Result.success()
            // With MAX_ATTEMPTS 10, the tenth run has runAttemptCount 9, and 9 + 1 >= 10 gives up.
            // Giving up reports success, so the work never ends as failed.
            runAttemptCount + 1 >= MAX_ATTEMPTS -> {
                LogHelper.logWarn("Giving up on the license usage report after $MAX_ATTEMPTS attempts")
                ListenableWorker.Result.success()
            }
            else -> ListenableWorker.Result.retry()
        }
    }
}
