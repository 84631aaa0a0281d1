/*
 * Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, AnkoAsyncContext, uiThread),
 * written for this app: the task runs on a background executor and uiThread posts back to the
 * main looper while the receiver is still alive.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService by lazy {
    Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs task off the main thread; a failure is logged and also kept in the returned Future. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "Background task failed", e)
            throw e
        }
    }
}

/** Posts f to the main thread; returns false, posting nothing, once the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    mainHandler.post { f(receiver) }
    return true
}
