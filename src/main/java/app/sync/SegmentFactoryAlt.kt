/*
 * Same construction as SegmentFactory: id, previous segment, and 0 as third argument.
 */
package app.sync

val SegmentFactoryAlt = { id: Long, prev: SemaphoreSegment? ->
    SemaphoreSegment(id, prev, 0)
}
