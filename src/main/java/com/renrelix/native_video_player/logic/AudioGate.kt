/*
 * Holds an open back while audio tracks of earlier sources are still alive, since a TV box often
 * gives no sound to a new AudioTrack opened beside an old one. onStopped is asked when an open is
 * ready to prepare, with the live track count from PlayerCensus; while it says wait, each new count
 * goes to onTracksAlive until none is left (the view's own timeout ends a wait that lasts). The
 * lambda is read at every open: when it answers true the gate stands open and the open goes ahead
 * at once.
 */
package com.renrelix.native_video_player.logic

import android.os.SystemClock

class AudioGate(private val open: () -> Boolean) {
    /** Whether to prepare now, and an audioDiag line when there is something to say. */
    class Tick(val prepare: Boolean, val line: String?)

    private var waiting = false
    private var waitStartedMs = 0L

    fun onStopped(tracksAlive: Int): Tick {
        waiting = false
        if (tracksAlive <= 0) return Tick(true, null)
        if (open()) {
            return Tick(true, "Passage immédiat : $tracksAlive piste(s) audio encore vivante(s), on n'attend pas.")
        }
        waiting = true
        waitStartedMs = SystemClock.elapsedRealtime()
        return Tick(false, "Passage : on attend la fin de $tracksAlive piste(s) audio avant d'ouvrir.")
    }

    /** Only a waiting gate answers; it opens when no track is left. */
    fun onTracksAlive(tracksAlive: Int): Tick {
        if (!waiting || tracksAlive > 0) return Tick(false, null)
        waiting = false
        val waitedMs = SystemClock.elapsedRealtime() - waitStartedMs
        return Tick(true, "Passage : anciennes pistes rendues en $waitedMs ms, on ouvre.")
    }

    fun cancel() {
        waiting = false
    }
}
