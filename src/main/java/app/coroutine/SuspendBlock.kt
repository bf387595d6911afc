/*
 * Turns a plain function that takes a continuation into a coroutine body on the empty context. The
 * first resume runs the block with this object as its continuation, and the second returns the
 * value it was resumed with.
 */
package app.coroutine

import continuation.RestrictedContinuation

import kotlin.coroutines.Continuation

/**
 * Runs a suspending block without arguments as a coroutine on the empty context.
 */
class SuspendBlock(val block: (Continuation<Any?>) -> Any?, completion: Continuation<Any?>?) : RestrictedContinuation(completion) {
    /**
     * Moves 0, then 1, then 2; any resume after the second reaches the completed-message branch,
     * where error throws IllegalStateException.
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
