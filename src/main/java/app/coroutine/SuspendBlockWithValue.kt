/*
 * Builds a coroutine body on the empty context for a function of a receiver and a continuation.
 * The first resume passes the stored receiver and this object to the block, and the second returns
 * the resumed value as is.
 */
package app.coroutine

import continuation.RestrictedContinuation

import kotlin.coroutines.Continuation

/**
 * Runs a suspending block with one argument as a coroutine on the empty context.
 */
class SuspendBlockWithValue(val block: (receiver: Any?, continuation: Continuation<Any?>) -> Any?, val receiver: Any?, completion: Continuation<Any?>?) : RestrictedContinuation(completion) {
    /**
     * Only moves forward, from 0 to 1 to 2.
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
                return null
            }
        }
    }
}
