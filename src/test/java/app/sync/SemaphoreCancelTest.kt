/* app.sync - CancelHandler hands a cancelled waiter's permit on (clearing the owner first for a non-zero kind);
 * SegmentFactory/SegmentFactoryAlt build the queue's segments. */
package app.sync

import org.junit.Assert.*
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class SemaphoreCancelTest {
    @Test fun cancelReleasesAndSegments() {
        val order = ArrayList<Int>()
        fun cont(i: Int) = Continuation<Unit>(EmptyCoroutineContext) { order += if (it.isSuccess) i else -i }
        val s = Semaphore(1); s.tryAcquire("A")
        val waiters = (1..20).map { s.acquire("w$it", cont(it))!! }  // crosses into a second segment
        waiters[0].cancel(); waiters[1].cancel()
        s.release()   // w1 and w2 were cancelled: their CancelHandlers pass the permit to w3
        assertEquals(listOf(-1, -2, 3), order); assertEquals("w3", s.currentOwner)
        repeat(18) { s.release() }
        assertEquals((3..20).toList(), order.drop(2)); assertEquals(null, s.currentOwner); assertEquals(1, s.availablePermits)

        for (kind in 0..1) {   // a full pool refuses the release; only kind 1 has cleared the owner by then
            Semaphore.ownerUpdater.set(s, "X")
            assertThrows(IllegalStateException::class.java) { CancelHandler(s, waiters[0], kind)(null) }
            assertEquals(if (kind == 0) "X" else null, s.currentOwner)
        }
        val first = SemaphoreSegment(0, null, 2)
        for (f in listOf(SegmentFactory, SegmentFactoryAlt)) f(4, first).run { assertEquals("4 true 0", "$id ${prev === first} $pointerCount") }
    }
}
