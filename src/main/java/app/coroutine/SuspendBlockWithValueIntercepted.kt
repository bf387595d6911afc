/*
 * Keeps the given context, unlike SuspendBlockWithValue, and otherwise runs the same body. The
 * first resume calls the block with the stored receiver and this object, and the second hands back
 * the value it was resumed with.
 */
package app.coroutine

import continuation.InterceptableContinuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Runs a suspending block with one argument as a coroutine on a non-empty context.
 */
class SuspendBlockWithValueIntercepted(completion: Continuation<Any?>?, context: CoroutineContext?, val block: (receiver: Any?, continuation: Continuation<Any?>) -> Any?, val receiver: Any?) : InterceptableContinuation(completion, context) {
    /**
     * Advanced before each step runs, so the block is invoked at most once.
     */
    var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        when (label) {
            0 -> {
                label = 1
                (result as? Result<*>)?.getOrThrow()
                return block.invoke(receiver, this)
            }
            1 -> {
                label = 2
                (result as? Result<*>)?.getOrThrow()
                return result
            }
            else -> {
                error("This coroutine had already completed")
                // Not reached: on a third or later resume error throws IllegalStateException.
                return null
            }
        }
    }
}
