/*
 * Stand-in for kotlinx.coroutines' CancellableContinuation as a task awaits it: it passes the first
 * result on to the waiting continuation and ignores any later one. cancel ends it instead with a
 * CancellationException (carrying the cause, if any); after a result it does nothing.
 */
package tasks

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class TaskContinuation(private val delegate: Continuation<Any?>) : Continuation<Any?> {
    private val state = AtomicInteger(ACTIVE)

    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: Result<Any?>) {
        if (state.compareAndSet(ACTIVE, RESUMED)) {
            delegate.resumeWith(result)
        }
    }

    /** Returns false when the continuation had already been resumed or cancelled. */
    fun cancel(cause: Throwable?): Boolean {
        if (!state.compareAndSet(ACTIVE, CANCELLED)) return false
        val exception = CancellationException("Continuation was cancelled")
        if (cause != null) exception.initCause(cause)
        delegate.resumeWith(Result.failure(exception))
        return true
    }

    private companion object {
        const val ACTIVE = 0
        const val RESUMED = 1
        const val CANCELLED = 2
    }
}
