/*
 * Lets one frame copy run at a time and judges, when it completes, what its bitmap is worth. A copy
 * is tied to the session generation and URL it began under: it is kept only when both are still
 * current and the view can still copy. A copy from an earlier session is dropped, and if the view
 * can copy now, a fresh copy for the current session is asked for.
 */
package com.renrelix.native_video_player.logic

class FrameCopyGate {
    enum class Completion { KEEP, DISCARD, REFRESH_CURRENT }

    class Ticket internal constructor(val generation: Int, val url: String)

    private var outstanding: Ticket? = null

    val inFlight: Boolean
        get() = outstanding != null

    /** Null while a copy is running or when there is no source to tie the copy to. */
    fun begin(generation: Int, url: String?): Ticket? {
        if (outstanding != null || url == null) return null
        return Ticket(generation, url).also { outstanding = it }
    }

    /** Only the running copy's ticket frees the gate; an older ticket is always discarded. */
    fun finish(ticket: Ticket, generation: Int, url: String?, canCopy: Boolean): Completion {
        if (ticket !== outstanding) return Completion.DISCARD
        outstanding = null
        val current = ticket.generation == generation && ticket.url == url
        return when {
            current && canCopy -> Completion.KEEP
            !current && canCopy -> Completion.REFRESH_CURRENT
            else -> Completion.DISCARD
        }
    }
}
