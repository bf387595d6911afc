/*
 * Stand-in for kotlin.coroutines.jvm.internal.RestrictedContinuationImpl: a BaseContinuation that
 * only runs on EmptyCoroutineContext, so it has nothing to intercept. A completion with any other
 * context is refused at construction.
 */
package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class RestrictedContinuation(completion: Continuation<Any?>?) : BaseContinuation(completion) {
    init {
        completion?.let {
            require(it.context === EmptyCoroutineContext) {
                "Coroutines with restricted suspension must have EmptyCoroutineContext"
            }
        }
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}
