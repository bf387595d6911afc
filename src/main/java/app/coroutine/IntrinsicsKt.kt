/*
 * Creates or starts coroutine bodies for plain functions that take their continuation last. An
 * identity check of the completion's context against EmptyCoroutineContext picks the restricted or
 * the intercepted variant of each wrapper. A function that is already a BaseContinuation is asked
 * to create its own fresh instance instead of being wrapped.
 */
package app.coroutine

import continuation.BaseContinuation
import continuation.InterceptableContinuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/** Wraps the completion into a continuation that matches its context. */
fun <T> probeCoroutineCreated(completion: Continuation<T>): BaseContinuation {
    val context = completion.context
    // Only the EmptyCoroutineContext object itself counts as empty; any other context, even one
    // with no elements, takes ContextContinuation.
    return if (context === EmptyCoroutineContext) EmptyContextContinuation(completion as Continuation<Any?>) else ContextContinuation(completion, context)
}
/** Creates a coroutine without starting it immediately. */
fun <T> ((Continuation<T>) -> Any?).createCoroutineUnintercepted(completion: Continuation<T>): Continuation<Unit> {
    // A function object that is itself a BaseContinuation builds a new instance bound to this
    // completion through create.
    if (this is BaseContinuation) return this.create(completion)
    val context = completion.context
    return if (context === EmptyCoroutineContext) SuspendBlock(this as (Continuation<Any?>) -> Any?, completion as Continuation<Any?>) as Continuation<Unit> else SuspendBlockIntercepted(completion as Continuation<Any?>, context, this as (Continuation<Any?>) -> Any?) as Continuation<Unit>
}
/** Returns the intercepted continuation if this one can be intercepted and has one, otherwise this continuation itself. */
fun <T> Continuation<T>.intercepted(): Continuation<T> = ((this as? InterceptableContinuation)?.intercepted() ?: this) as Continuation<T>
/**
 * Calls the function at once with the wrapper from probeCoroutineCreated as its continuation, and
 * returns whatever it returns.
 */
fun <T> ((Continuation<T>) -> Any?).wrapWithContinuationImpl(completion: Continuation<T>): Any? = probeCoroutineCreated(completion).let(this::invoke)
/**
 * The one- and two-argument forms pass their arguments ahead of the wrapped continuation.
 */
fun <R, T> ((R, Continuation<T>) -> Any?).wrapWithContinuationImpl(receiver: R, completion: Continuation<T>): Any? = probeCoroutineCreated(completion).let { this(receiver, it) }
fun <R, P, T> ((R, P, Continuation<T>) -> Any?).wrapWithContinuationImpl(receiver: R, param: P, completion: Continuation<T>): Any? = probeCoroutineCreated(completion).let { this(receiver, param, it) }
/** Creates a coroutine without starting it immediately. */
fun <R, T> ((R, Continuation<T>) -> Any?).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // Here create also takes the receiver, so the new instance starts with that argument bound.
    if (this is BaseContinuation) return this.create(receiver, completion)
    val context = completion.context
    return if (context === EmptyCoroutineContext) SuspendBlockWithValue(this as ((Any?, Continuation<Any?>) -> Any?), receiver, completion as Continuation<Any?>) as Continuation<Unit> else SuspendBlockWithValueIntercepted(completion as Continuation<Any?>, context, this as ((Any?, Continuation<Any?>) -> Any?), receiver) as Continuation<Unit>
}
