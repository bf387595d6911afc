/*
 * Does what EmptyContextContinuation does for a completion whose context is anything other than
 * the EmptyCoroutineContext object: the given context is kept, so the continuation can be
 * intercepted, and a resumed value passes through to the completion while a failure is thrown.
 */
package app.coroutine

import continuation.InterceptableContinuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Passes a resumed value through to the completion on the given context.
 */
class ContextContinuation(completion: Continuation<*>?, context: CoroutineContext?) :
    InterceptableContinuation(completion as Continuation<Any?>?, context) {
    override fun invokeSuspend(result: Any?): Any? {
        (result as? Result<*>)?.getOrThrow()
        return result
    }
}
