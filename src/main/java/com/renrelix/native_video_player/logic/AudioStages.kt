/*
 * The measuring points of the view's audio chain, in the order the PCM passes them: after the
 * decoder, after Voix claire, after the silence skipper, and at the entry of the AudioTrack. A
 * Reading is the last judgement one point reported; the view keeps one per point, in ORDER.
 */
package com.renrelix.native_video_player.logic

object AudioStages {
    data class Reading(val id: String, val judgement: AudioSpectrum.Judgement)

    val ORDER: List<String> = listOf("decodeur", "voix_claire", "silence", "audiotrack")

    /** The French wording of a point for the diagnostic; an unknown id is shown as it is. */
    fun label(id: String): String = when (id) {
        "decodeur" -> "sortie du décodeur"
        "voix_claire" -> "après Voix claire"
        "silence" -> "après le saut des silences"
        "audiotrack" -> "entrée de l'AudioTrack"
        else -> id
    }
}
