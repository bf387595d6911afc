/*
 * Stand-in for kotlin.coroutines.jvm.internal.BaseContinuationImpl: the base of a coroutine body
 * that runs as a state machine in invokeSuspend. resumeWith hands the result to invokeSuspend and
 * passes each finished body's outcome to its completion, walking up a chain of BaseContinuation
 * completions in a loop rather than by recursion. invokeSuspend receives the resumed value itself,
 * or the failed Result when the resume was a failure (the form the JVM gives it for an erased
 * Result), so a body throws that failure with (result as? Result<*>)?.getOrThrow().
 */
package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?> {

    /** Runs the body up to its next suspension, returning COROUTINE_SUSPENDED there, or its value. */
    abstract fun invokeSuspend(result: Any?): Any?

    final override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = handOver(result)
        while (true) {
            val completion = current.completion ?: error("Trying to resume continuation without completion")
            val outcome: Result<Any?> = try {
                val value = current.invokeSuspend(param)
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (exception: Throwable) {
                Result.failure(exception)
            }
            current.releaseIntercepted()
            if (completion is BaseContinuation) {
                current = completion
                param = handOver(outcome)
            } else {
                completion.resumeWith(outcome)
                return
            }
        }
    }

    /** Called when this body is finished, so an intercepted wrapper can be given back. */
    protected open fun releaseIntercepted() {
    }

    /** Builds a fresh instance of this body bound to completion; bodies that can be restarted override it. */
    open fun create(completion: Continuation<*>): Continuation<Unit> {
        throw UnsupportedOperationException("create(Continuation) has not been overridden")
    }

    /** The same with one argument bound ahead of the completion. */
    open fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")
    }

    private fun handOver(result: Result<Any?>): Any? = if (result.isFailure) result else result.getOrNull()
}
