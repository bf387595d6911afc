/*
 * Picks the audio track a viewer should hear. Tracks that describe the picture or carry a
 * commentary (by role flag or by label) are set aside unless nothing else is left. Among the rest,
 * those in the preferred language win, comparing ISO codes so that "fr", "fra", "fre" and "fr-FR"
 * are the same language; then the main role, the track already playing, and more channels. pick
 * returns null when there is nothing to choose or the best track is already the selected one.
 */
package com.renrelix.native_video_player.logic

import java.util.Locale
import java.util.MissingResourceException

object SpokenTrackChoice {
    // Media3 C.ROLE_FLAG_* values.
    private const val ROLE_MAIN = 1
    private const val ROLE_COMMENTARY = 1 shl 3
    private const val ROLE_DESCRIBES_VIDEO = 1 shl 9
    private const val ROLE_DESCRIBES_MUSIC_AND_SOUND = 1 shl 10
    private const val SIDE_ROLES = ROLE_COMMENTARY or ROLE_DESCRIBES_VIDEO or ROLE_DESCRIBES_MUSIC_AND_SOUND

    private val sideLabel = Regex(
        "audio[ -]?description|audiodescription|\\bAD\\b|malvoyant|commentaire|commentary",
        RegexOption.IGNORE_CASE,
    )

    /** ISO 639-2 bibliographic codes that Locale does not map to the terminology ones. */
    private val bibliographic = mapOf(
        "fre" to "fra", "ger" to "deu", "dut" to "nld", "chi" to "zho", "cze" to "ces",
        "gre" to "ell", "per" to "fas", "rum" to "ron", "slo" to "slk", "arm" to "hye",
        "alb" to "sqi", "baq" to "eus", "geo" to "kat", "ice" to "isl", "mac" to "mkd",
        "may" to "msa", "wel" to "cym", "bur" to "mya", "tib" to "bod", "mao" to "mri",
    )

    fun pick(candidates: List<SpokenCandidate>, preferredLanguage: String?): SpokenCandidate? {
        if (candidates.isEmpty()) return null
        val main = candidates.filter { !isSide(it) }.ifEmpty { candidates }
        val wanted = preferredLanguage?.takeIf { it.isNotBlank() }?.let(::iso3)
        val pool = if (wanted == null) main else main.filter { iso3(it.language) == wanted }.ifEmpty { main }
        val best = pool.sortedWith(
            compareByDescending<SpokenCandidate> { it.roleFlags and ROLE_MAIN != 0 }
                .thenByDescending { it.selected }
                .thenByDescending { it.channels },
        ).first()
        return if (best.selected) null else best
    }

    private fun isSide(c: SpokenCandidate): Boolean =
        c.roleFlags and SIDE_ROLES != 0 || (c.label != null && sideLabel.containsMatchIn(c.label))

    private fun iso3(language: String?): String? {
        if (language.isNullOrBlank()) return null
        val code = Locale.forLanguageTag(language.replace('_', '-')).language.lowercase(Locale.ROOT)
        if (code.isEmpty()) return null
        bibliographic[code]?.let { return it }
        return try {
            Locale(code).isO3Language.ifEmpty { code }
        } catch (e: MissingResourceException) {
            code
        }
    }
}
