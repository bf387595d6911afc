/*
 * Remembers, per source, that its AAC audio failed under FFmpeg, so the next open of that source
 * goes to the box's decoder instead. Sources are told apart by key: host and path, without scheme,
 * credentials, query or fragment, so a new token in the URL is still the same channel. With
 * sessionWide, one failure moves every source to the box decoder for the rest of the process;
 * keepFfmpeg (AudioFixes) ignores the records without forgetting them.
 */
package com.renrelix.native_video_player.logic

import java.util.Locale

object AacRoute {
    enum class Reason(val label: String) {
        TIMEOUT("FFmpeg sans son après 8 s"),
        CODEC_ERROR("erreur du décodeur FFmpeg"),
        SINK_ERROR("erreur de la sortie son sous FFmpeg"),
        RENDERER_ERROR("panne du renderer FFmpeg"),
    }

    /** Why the source left FFmpeg, and at which zap (PlayerCensus.onZap) it happened. */
    data class Failure(val reason: Reason, val zap: Int)

    @Volatile var sessionWide = false

    private val failures = HashMap<String, Failure>()
    private var lastFailure: Failure? = null

    fun key(url: String): String {
        val bare = url.substringBefore('#').substringBefore('?')
        if (!bare.contains("://")) return bare
        val rest = bare.substringAfter("://")
        val authority = rest.substringBefore('/')
        val host = authority.substringAfterLast('@').lowercase(Locale.ROOT)
        return host + rest.substring(authority.length)
    }

    fun markFailed(url: String, reason: Reason, zap: Int): Failure {
        val failure = Failure(reason, zap)
        failures[key(url)] = failure
        lastFailure = failure
        return failure
    }

    /** The failure that sends this open to the box decoder, or null to keep the default route. */
    fun decideForOpen(url: String, keepFfmpeg: Boolean): Failure? {
        if (keepFfmpeg) return null
        return failures[key(url)] ?: if (sessionWide) lastFailure else null
    }
}
