/*
 * A counting semaphore for coroutines. A permit is taken at once while one is free; otherwise the
 * caller becomes a Waiter in a queue of SemaphoreSegment blocks and resumes, in arrival order,
 * when release hands it a permit. ownerUpdater reads and writes the owner of the last permit
 * handed out, cleared when a permit goes back to the pool. onCancellationRelease is what a
 * CancelHandler calls when a permit reaches a waiter that was cancelled: the permit is released
 * again, to the next waiter or to the pool.
 */
package app.sync

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class Semaphore(val permits: Int) {
    init {
        require(permits > 0) { "Semaphore should have at least 1 permit, but had $permits" }
    }

    @Volatile
    private var owner: Any? = null

    private val lock = Any()
    private var available = permits

    // Both queue ends start on segment 0, so it begins with two pointers.
    private var head = SemaphoreSegment(0, null, 2)
    private var tail = head
    private var enqueueIndex = 0L
    private var dequeueIndex = 0L

    val availablePermits: Int
        get() = synchronized(lock) { available }

    val currentOwner: Any?
        get() = ownerUpdater.get(this)

    /** Takes a free permit for owner without waiting; false when none is free. */
    fun tryAcquire(owner: Any? = null): Boolean = synchronized(lock) { takeFreePermit(owner) }

    /**
     * Takes a permit for owner and resumes continuation with it, at once when one is free (and
     * returns null), or later from release (and returns the queued Waiter, which can be
     * cancelled).
     */
    fun acquire(owner: Any?, continuation: Continuation<Unit>): Waiter? {
        val waiter = Waiter(continuation, owner)
        val granted = synchronized(lock) {
            val free = takeFreePermit(owner)
            if (!free) enqueue(waiter)
            free
        }
        if (granted) {
            continuation.resume(Unit)
            return null
        }
        return waiter
    }

    /**
     * Gives a permit to the longest waiting coroutine, or back to the pool when none waits. A
     * waiter that was cancelled passes the permit on through its CancelHandler.
     */
    fun release() {
        val waiter = synchronized(lock) {
            val next = dequeue()
            if (next == null) {
                check(available < permits) { "The number of released permits cannot be greater than $permits" }
                available++
                ownerUpdater.set(this, null)
            } else {
                ownerUpdater.set(this, next.owner)
            }
            next
        } ?: return
        waiter.resume(CancelHandler(this, waiter, if (waiter.owner != null) 1 else 0))
    }

    /** Releases the permit that a cancelled waiter could not take; the cause is not needed. */
    fun onCancellationRelease(cause: Throwable?) {
        release()
    }

    /** Called under lock: takes a permit for owner when one is free. */
    private fun takeFreePermit(owner: Any?): Boolean {
        if (available <= 0) return false
        available--
        ownerUpdater.set(this, owner)
        return true
    }

    private fun enqueue(waiter: Waiter) {
        val index = enqueueIndex++
        tail = moveEnd(tail, index, SegmentFactory)
        tail.put((index % SemaphoreSegment.SEGMENT_SIZE).toInt(), waiter)
    }

    private fun dequeue(): Waiter? {
        while (dequeueIndex < enqueueIndex) {
            val index = dequeueIndex++
            head = moveEnd(head, index, SegmentFactoryAlt)
            val waiter = head.take((index % SemaphoreSegment.SEGMENT_SIZE).toInt())
            if (waiter != null) return waiter
        }
        return null
    }

    /**
     * Finds the segment that holds index, walking on from a queue end at start, and moves that
     * end's pointer to it; the caller stores the result as the new end.
     */
    private fun moveEnd(
        start: SemaphoreSegment,
        index: Long,
        createSegment: (Long, SemaphoreSegment?) -> SemaphoreSegment
    ): SemaphoreSegment {
        var segment = start
        while (segment.id < index / SemaphoreSegment.SEGMENT_SIZE) {
            segment = segment.nextOrCreate(createSegment)
        }
        if (segment !== start) {
            segment.addPointer()
            start.removePointer()
        }
        return segment
    }

    companion object {
        @JvmField
        val ownerUpdater: AtomicReferenceFieldUpdater<Semaphore, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(Semaphore::class.java, Any::class.java, "owner")
    }
}
