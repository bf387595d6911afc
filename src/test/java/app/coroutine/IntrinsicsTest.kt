/* app.coroutine - createCoroutineUnintercepted (both forms), intercepted, wrapWithContinuationImpl, SuspendBlocks. */
package app.coroutine

import org.junit.Assert.*
import org.junit.Test
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED as SUSPENDED

class IntrinsicsTest {
    /**
     * Keeps every Result it is resumed with, in order, so a test can check both how many results
     * arrived and what each was.
     */
    private class Done(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        val got = ArrayList<Result<Any?>>(); override fun resumeWith(result: Result<Any?>) { got += result } }
    /**
     * Wraps each continuation in a delegating object, so intercepted() returns a different
     * instance whenever this is in the context.
     */
    private object Wrap : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <T> interceptContinuation(continuation: Continuation<T>) = object : Continuation<T> by continuation {} }

    @Test fun coroutineBodies() {
        var runs = 0; val done = Done()
        val c = { _: Continuation<Any?> -> runs++; "v" }.createCoroutineUnintercepted(done)
        // An empty context has no interceptor, so intercepted() returns the same continuation.
        assertSame(c, c.intercepted())
        c.resume(Unit); c.resume(Unit); c.resume(Unit)      // the block runs once; a third resume is refused
        // The first resume delivers the block's "v" and the second passes its Unit straight
        // through. The third arrives as an IllegalStateException.
        assertEquals(1, runs); assertEquals(listOf<Any?>("v", Unit), done.got.take(2).map { it.getOrThrow() })
        assertTrue(done.got[2].exceptionOrNull() is IllegalStateException)

        val later = Done(Wrap); var k: Continuation<Any?>? = null
        val ci = { r: Int, x: Continuation<Any?> -> k = x; runs += r; SUSPENDED }.createCoroutineUnintercepted(3, later)
        val w = ci.intercepted(); assertNotSame(ci, w)   // the context and its interceptor are kept
        // Resuming runs the block with r = 3, so runs goes from 1 to 4. It returned SUSPENDED, so
        // nothing reaches later yet.
        w.resume(Unit); assertEquals(4, runs); assertTrue(later.got.isEmpty())
        k!!.resume(7); assertEquals(listOf(Result.success<Any?>(7)), later.got)

        // A block that does not suspend has its value returned directly.
        assertEquals(9, { _: Continuation<Any?> -> 9 }.wrapWithContinuationImpl(Done()))
        val d3 = Done(Wrap); assertSame(SUSPENDED, { a: Int, b: Int, x: Continuation<Any?> -> k = x; runs += a * b; SUSPENDED }.wrapWithContinuationImpl(1, 1, d3))
        k!!.resumeWithException(IllegalStateException("x"))
        // runs = 4 + 1 × 1 = 5, and the exception from k reaches d3 as its only result.
        assertEquals(5, runs); assertEquals("x", d3.got.single().exceptionOrNull()!!.message)
    }
}
