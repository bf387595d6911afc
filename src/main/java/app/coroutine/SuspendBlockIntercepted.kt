/*
 * Runs the same two-step body as SuspendBlock, but on InterceptableContinuation so the given
 * context is kept. Resume 0 calls the block with this object, and resume 1 returns its result
 * unchanged.
 */
package app.coroutine

import continuation.InterceptableContinuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Runs a suspending block without arguments as a coroutine on a non-empty context.
 */
class SuspendBlockIntercepted(completion: Continuation<Any?>?, context: CoroutineContext?, val block: (Continuation<Any?>) -> Any?) : InterceptableContinuation(completion, context) {
    /**
     * Set to 1 before the block is called, so a later resume takes the label 1 branch instead of
     * running the block again.
     */
    var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        when (label) {
            0 -> {
                label = 1
                (result as? Result<*>)?.getOrThrow()
                return block.invoke(this)
            }
            1 -> {
                label = 2
                (result as? Result<*>)?.getOrThrow()
                return result
            }
            else -> {
                error("This coroutine had already completed")
                return null
            }
        }
    }
}
