/*
 * Turns the decoder's running totals of rendered and dropped frames into counts over a sliding
 * window of about WINDOW_MS. A sample is given once the window spans MIN_WINDOW_MS. The window
 * starts over when the counters object changes (a new decoder), when a total goes backwards or the
 * clock does, and on reset.
 */
package com.renrelix.native_video_player.logic

class VideoCadenceWindow {
    data class Sample(val renderedFrames: Int, val droppedFrames: Int, val windowMs: Long)

    private class Point(val atMs: Long, val rendered: Int, val dropped: Int)

    private val points = ArrayDeque<Point>()
    private var counters: Any? = null

    fun reset() {
        points.clear()
        counters = null
    }

    /**
     * counters identifies the decoder the totals come from. Totals read without syncing the
     * counters first (synced false) may lag and are not recorded. For example, totals 100 and 400
     * rendered at 0 ms and 6 000 ms give 300 frames over 6 000 ms.
     */
    fun sample(counters: Any, nowMs: Long, rendered: Int, dropped: Int, synced: Boolean): Sample? {
        if (!synced) return null
        val last = points.lastOrNull()
        if (counters !== this.counters ||
            (last != null && (rendered < last.rendered || dropped < last.dropped || nowMs < last.atMs))
        ) {
            reset()
            this.counters = counters
        }
        points.addLast(Point(nowMs, rendered, dropped))
        // The oldest point goes once the next one alone still spans the window.
        while (points.size > 2 && nowMs - points[1].atMs >= WINDOW_MS) points.removeFirst()
        val first = points.first()
        val span = nowMs - first.atMs
        if (span < MIN_WINDOW_MS) return null
        return Sample(rendered - first.rendered, dropped - first.dropped, span)
    }

    companion object {
        const val WINDOW_MS = 10_000L
        const val MIN_WINDOW_MS = 4_000L
    }
}
