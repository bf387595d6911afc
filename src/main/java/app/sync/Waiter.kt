/*
 * A coroutine waiting in the semaphore's queue for a permit, with the owner it acquires for.
 * Exactly one of resume and cancel wins. resume gives the permit to the coroutine; if the waiter
 * was cancelled first, the permit is handed to onCancellation instead (a CancelHandler, which
 * releases it again), so no permit is lost.
 */
package app.sync

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class Waiter(val continuation: Continuation<Unit>, val owner: Any?) {
    private val state = AtomicInteger(WAITING)

    @Volatile
    private var cancelCause: Throwable? = null

    /**
     * Returns true when the coroutine got the permit and was resumed, false when the waiter had
     * already been cancelled and onCancellation took the permit back.
     */
    fun resume(onCancellation: (Throwable?) -> Unit): Boolean {
        if (state.compareAndSet(WAITING, RESUMED)) {
            continuation.resume(Unit)
            return true
        }
        onCancellation(cancelCause)
        return false
    }

    /**
     * Stops waiting: the coroutine resumes with a CancellationException, and the waiter stays in
     * its slot until release reaches it. Returns false if the waiter was already resumed or
     * cancelled.
     */
    fun cancel(cause: Throwable? = null): Boolean {
        if (!state.compareAndSet(WAITING, CANCELLED)) return false
        cancelCause = cause
        continuation.resumeWithException(CancellationException("Waiting for a permit was cancelled").apply {
            if (cause != null) initCause(cause)
        })
        return true
    }

    private companion object {
        const val WAITING = 0
        const val RESUMED = 1
        const val CANCELLED = 2
    }
}
