/*
 * Paces a view's reconnects after player errors. Each failure asks for one retry, delayed 1 s, then
 * 2, 4 and 8 s, and 15 s from the fifth on; after MAX_RETRIES failures without recovery no retry is
 * offered. One retry waits at a time, and a failure during that wait asks for nothing more. The
 * gate also holds the sound muted from each open, or from a failure, until playback recovers.
 */
package com.renrelix.native_video_player.logic

class ReconnectGate {
    /** True while a retry is scheduled and has neither fired nor been cancelled. */
    var retryPending = false
        private set

    /** True from an open or a failure until recovery; a focus resume then keeps the volume at 0. */
    var holdMute = false
        private set

    private var failures = 0

    /** Called before each open, so the new item starts silent. */
    fun armMute() {
        holdMute = true
    }

    fun onNewSoundAllowed(): Boolean = !holdMute

    /**
     * Returns the delay before the next attempt, or null while a retry is already waiting or once
     * the retries are used up. For example, the third failure in a row gives 4000.
     */
    fun onFailure(): Long? {
        holdMute = true
        if (retryPending || failures >= MAX_RETRIES) return null
        failures++
        retryPending = true
        return minOf(FIRST_DELAY_MS shl (failures - 1), MAX_DELAY_MS)
    }

    /** True when the retry that fires is still wanted; it then stops waiting. */
    fun onRetryFired(): Boolean {
        if (!retryPending) return false
        retryPending = false
        return true
    }

    fun cancelWait() {
        retryPending = false
    }

    /** A frame or playback came back: the failure count starts over and sound may return. */
    fun onRecovered() {
        failures = 0
        retryPending = false
        holdMute = false
    }

    /** A different source starts with a clean gate, as after a recovery. */
    fun onDifferentUrl() = onRecovered()

    /**
     * Dart reopening the same source replaces any waiting retry. The failure count is kept, so a
     * flapping source keeps its longer delays, unless the gate had already given up: then the
     * explicit reopen gets a fresh round of retries.
     */
    fun onExternalReopen() {
        retryPending = false
        if (failures >= MAX_RETRIES) failures = 0
    }

    companion object {
        const val MAX_RETRIES = 8
        const val FIRST_DELAY_MS = 1_000L
        const val MAX_DELAY_MS = 15_000L
    }
}
