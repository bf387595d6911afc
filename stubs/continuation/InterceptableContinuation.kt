/*
 * Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl: a BaseContinuation that keeps the
 * context it is given and can be wrapped by that context's
 * ContinuationInterceptor. intercepted asks the interceptor once and keeps the wrapper; when the
 * body finishes the wrapper is handed back through releaseInterceptedContinuation.
 */
package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class InterceptableContinuation(
    completion: Continuation<Any?>?,
    private val ownContext: CoroutineContext?
) : BaseContinuation(completion) {

    override val context: CoroutineContext
        get() = ownContext!!

    private var intercepted: Continuation<Any?>? = null

    /** The interceptor's wrapper of this continuation, or this continuation when the context has no interceptor. */
    fun intercepted(): Continuation<Any?> =
        intercepted
            ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
                .also { intercepted = it }

    override fun releaseIntercepted() {
        val wrapper = intercepted
        if (wrapper != null && wrapper !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(wrapper)
        }
        intercepted = Released
    }

    /** Marks a body whose wrapper was given back, so a late intercepted call does not wrap it again. */
    private object Released : Continuation<Any?> {
        override val context: CoroutineContext
            get() = error("This continuation is already complete")

        override fun resumeWith(result: Result<Any?>) {
            error("This continuation is already complete")
        }
    }
}
