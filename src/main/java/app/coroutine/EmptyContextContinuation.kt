/*
 * The continuation that probeCoroutineCreated hands to a function on the empty context. The
 * function runs with it as its continuation; when the function later resumes it, the value goes on
 * to the completion unchanged and a failure is thrown so the completion gets that failure.
 */
package app.coroutine

import continuation.RestrictedContinuation

import kotlin.coroutines.Continuation

/**
 * Passes a resumed value through to the completion on EmptyCoroutineContext.
 */
class EmptyContextContinuation(completion: Continuation<Any?>?) : RestrictedContinuation(completion) {
    override fun invokeSuspend(result: Any?): Any? {
        (result as? Result<*>)?.getOrThrow()
        return result
    }
}
