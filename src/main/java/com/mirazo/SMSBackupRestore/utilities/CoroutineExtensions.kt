/*
 * Gives any coroutine scope an AsyncTask-style helper that chains three callbacks in one coroutine
 * and moves only the background step to another thread.
 */
package com.mirazo.SMSBackupRestore.utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The AsyncTask pattern on a coroutine scope: onPreExecute and onPostExecute run in the scope's
 * own context (the main thread for the screens), doInBackground on the IO dispatcher. Cancelling
 * the returned job skips onPostExecute.
 */
fun <R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
): Job = launch {
    onPreExecute()
    // An exception thrown here leaves withContext and ends the coroutine, so onPostExecute is not
    // called.
    val result = withContext(Dispatchers.IO) { doInBackground() }
    onPostExecute(result)
}
