/*
 * Creates a SemaphoreSegment from an id and previous segment, with 0 as third argument.
 */
package app.sync

val SegmentFactory = { id: Long, prev: SemaphoreSegment? -> SemaphoreSegment(id, prev, 0) }
