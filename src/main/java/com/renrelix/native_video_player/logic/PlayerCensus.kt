/*
 * Process-wide counts of players, audio tracks and audio decoders, reported by every view as they
 * open and close, and the zap counter (one per setUrl). Watchers hear the live audio track count
 * each time it changes; the audio gate and Dart follow it that way. A snapshot is what the
 * diagnostic shows: the counts, the zap at which a source was last opened, and its AAC failure.
 */
package com.renrelix.native_video_player.logic

object PlayerCensus {
    class Snapshot(
        val players: Int,
        val audioTracks: Int,
        val audioDecoders: Int,
        val zap: Int,
        val failure: AacRoute.Failure?,
    )

    private var players = 0
    private var tracks = 0
    private var decoders = 0
    private var zaps = 0
    private val zapOfKey = HashMap<String, Int>()
    private val watchers = ArrayList<(Int) -> Unit>()

    fun playerCreated() {
        players++
    }

    fun playerReleased() {
        if (players > 0) players--
    }

    fun audioTrackOpened() {
        tracks++
        tell()
    }

    fun audioTrackClosed() {
        if (tracks <= 0) return
        tracks--
        tell()
    }

    fun audioDecoderOpened() {
        decoders++
    }

    fun audioDecoderClosed() {
        if (decoders > 0) decoders--
    }

    fun tracksAlive(): Int = tracks

    fun watchTracks(watcher: (Int) -> Unit) {
        watchers.add(watcher)
    }

    fun unwatchTracks(watcher: (Int) -> Unit) {
        watchers.remove(watcher)
    }

    /** Returns the new zap number, which is also kept as the zap of this source key. */
    fun onZap(key: String): Int {
        zaps++
        zapOfKey[key] = zaps
        return zaps
    }

    /** A key never zapped to takes the current zap number. */
    fun snapshot(key: String, failure: AacRoute.Failure?): Snapshot =
        Snapshot(players, tracks, decoders, zapOfKey[key] ?: zaps, failure)

    /** Works on a copy, so a watcher may unwatch while being told. */
    private fun tell() {
        val alive = tracks
        for (watcher in watchers.toList()) watcher(alive)
    }
}
