/*
 * Base for the duplicate scan and delete tasks. It keeps the application context from onCreate.
 * doInBackground then checks hasWork and calls the subclass's run with a new
 * DuplicateMessageFinder, a throttled progress reporter and a cancel check. If onCreate has not
 * run, no context exists and the background step returns null.
 */
package com.mirazo.SMSBackupRestore.tasks

import android.content.Context
import android.os.Bundle
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater
import com.mirazo.SMSBackupRestore.utilities.duplicates.DuplicateMessageFinder

abstract class DuplicateTaskFragment : AsyncTaskFragment<Any?, Any?, Any?>() {
    private var mAppContext: Context? = null
    /**
     * Set by requestCancel on one thread and read through keepRunning on the background thread.
     */
    @Volatile
    private var mCancelRequested = false

    fun requestCancel() {
        mCancelRequested = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only the application context is kept for the background work
        mAppContext = requireContext().applicationContext
        super.onCreate(savedInstanceState)
    }

    abstract fun hasWork(): Boolean

    final override fun doInBackground(vararg params: Any?): Any? {
        val context = this.mAppContext ?: return null

        if (!hasWork()) {
            return null
        }

        val keepRunning: () -> Boolean = { !mCancelRequested }
        return run(DuplicateMessageFinder(context), context, ThrottledProgress(), keepRunning)
    }

    protected abstract fun run(
        finder: DuplicateMessageFinder, context: Context,
        progress: IProgressUpdater, isActive: () -> Boolean
    ): Any?

    private fun publish(value: Int, max: Int) {
        reportProgress(value, max)
    }

    // Reports progress at most once per percent of the maximum, and always at the end
    private inner class ThrottledProgress : IProgressUpdater {
        private var mMax = 1
        private var mLastReported = -1
        private var mCurrent = 0

        override fun setMaxProgressValue(max: Int) {
            mMax = max.coerceAtLeast(1)
            mLastReported = -1
            mCurrent = 0
            publish(0, mMax)
        }

        override fun setProgressValue(value: Int) {
            mCurrent = value
            // With mMax 1000 the step is 10. After a reset mLastReported is -1, so 9 is the first
            // value reported, then 19, and 1000 always reports.
            val step = (mMax / 100).coerceAtLeast(1)
            if (value >= mMax || value - mLastReported >= step) {
                mLastReported = value
                publish(value, mMax)
            }
        }

        override fun incrementProgress() {
            setProgressValue(mCurrent + 1)
        }

        override fun resetProgress(message: CharSequence?, maxProgressValue: Int, unit: String?) {
            setMaxProgressValue(maxProgressValue)
        }

        override fun setIndeterminateProgress(message: CharSequence?) {
        }
    }
}
