/*
 * One line per second during the first ten seconds of an open, telling every volume between the
 * player and the ear (player, AudioTrack when known, music stream), who holds audio focus, whose
 * playback Android hears and the route taken, so a silent open shows where the sound stops.
 */
package com.renrelix.native_video_player.logic

import kotlin.math.roundToInt

object VolumeTrace {
    /**
     * Volumes read as -1 could not be read; trackVolume is null when the AudioTrack's own volume
     * is not exposed.
     */
    data class Sample(
        val second: Int,
        val playerVolume: Float,
        val trackVolume: Float?,
        val streamVolume: Int,
        val streamMax: Int,
        val focusHeld: Boolean,
        val media3Focus: Boolean,
        val pausedByFocus: Boolean,
        val owner: AudioRouteState.Owner,
        val facts: AudioRouteState.Facts,
    )

    fun line(s: Sample): String = buildString {
        append("Volume à ").append(s.second).append(" s : lecteur ").append(percent(s.playerVolume))
        s.trackVolume?.let { append(", AudioTrack ").append(percent(it)) }
        append(", système ")
        if (s.streamVolume < 0) append("illisible") else append(s.streamVolume).append('/').append(s.streamMax)
        append(". Focus ")
        append(
            when {
                s.media3Focus -> "géré par Media3"
                s.focusHeld -> "tenu par la vue"
                else -> "non tenu"
            }
        )
        if (s.pausedByFocus) append(", pause due au focus")
        append('.')
        if (s.playerVolume == 0f) append(" Lecteur muet.")
        if (s.streamVolume == 0) append(" Volume système à zéro.")
        append(' ').append(AudioRouteState.playbackPhrase(s.owner))
        append(' ').append(AudioRouteState.pathLine(s.facts))
    }

    private fun percent(volume: Float): String =
        if (volume < 0f) "illisible" else "${(volume * 100).roundToInt()} %"
}
