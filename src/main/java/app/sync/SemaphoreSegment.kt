/*
 * One block of the semaphore's waiting queue: SEGMENT_SIZE slots for waiters, numbered from
 * id * SEGMENT_SIZE on, linked to the segments before and after it. pointers counts the queue
 * ends (head and tail) that currently stand on this segment; a segment that no end points to and
 * whose slots have all been taken is unlinked from its neighbours.
 */
package app.sync

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray

class SemaphoreSegment(val id: Long, prev: SemaphoreSegment?, pointers: Int) {
    @Volatile
    var prev: SemaphoreSegment? = prev
        private set

    @Volatile
    var next: SemaphoreSegment? = null
        private set

    private val pointers = AtomicInteger(pointers)

    /** Slots hold a Waiter until it is taken, then TAKEN. */
    private val slots = AtomicReferenceArray<Any?>(SEGMENT_SIZE)

    val pointerCount: Int
        get() = pointers.get()

    fun put(index: Int, waiter: Waiter) {
        slots.set(index, waiter)
    }

    /** Empties the slot and returns the waiter that was in it, or null if it was empty. */
    fun take(index: Int): Waiter? = slots.getAndSet(index, TAKEN) as? Waiter

    /** Returns the next segment, creating it with createSegment when there is none yet. */
    fun nextOrCreate(createSegment: (Long, SemaphoreSegment?) -> SemaphoreSegment): SemaphoreSegment =
        next ?: createSegment(id + 1, this).also { next = it }

    fun addPointer() {
        pointers.incrementAndGet()
    }

    /**
     * Drops one queue end from this segment. When none is left and every slot was taken, the
     * segment is cut out of the list so it can be collected.
     */
    fun removePointer() {
        if (pointers.decrementAndGet() == 0 && allTaken()) {
            next?.prev = prev
            prev?.next = next
            prev = null
        }
    }

    private fun allTaken(): Boolean {
        for (i in 0 until SEGMENT_SIZE) {
            if (slots.get(i) !== TAKEN) return false
        }
        return true
    }

    companion object {
        const val SEGMENT_SIZE = 16

        private val TAKEN = Any()
    }
}
