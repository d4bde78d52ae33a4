/*
 * Receives the sanitized item, or null, and is annotated for worker threads.
 */
package ai.belmetor.apm.sanitization

import androidx.annotation.WorkerThread

fun interface OnCompleteCallback<T> {
    @WorkerThread
    fun onComplete(item: T?)
}
