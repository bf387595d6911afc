/*
 * Picks one fixed video track per session among tracks of groups that do not adapt by themselves.
 * Tracks taller than the screen are left out when any track fits. Among the rest it takes the
 * best one (height, then frame rate, then bitrate) whose bitrate stays within 75 % of the measured
 * bandwidth, or the lightest when none does. There is nothing to choose with fewer than two fixed
 * tracks or before a bandwidth is known, and then the result is null.
 */
package com.renrelix.native_video_player.logic

object VideoTrackChoice {
    /** A bandwidth estimate is trusted once this many bytes were loaded. */
    const val MIN_BYTES_FOR_ESTIMATE = 256L * 1024

    fun bandwidthForChoice(bitrateEstimate: Long, bytesLoaded: Long): Long =
        if (bytesLoaded >= MIN_BYTES_FOR_ESTIMATE && bitrateEstimate > 0L) bitrateEstimate else 0L

    /**
     * A track of unknown height (0) counts as fitting the screen, and one of unknown bitrate (0) as
     * affordable.
     */
    fun pick(candidates: List<VideoCandidate>, bandwidth: Long, screenHeight: Int): VideoCandidate? {
        val fixed = candidates.filter { !it.adaptive }
        if (fixed.size < 2 || bandwidth <= 0L) return null
        val fitting = fixed.filter { screenHeight <= 0 || it.height <= screenHeight }.ifEmpty { fixed }
        val affordable = fitting.filter { it.bitrate <= 0 || it.bitrate <= bandwidth * 3 / 4 }
        if (affordable.isEmpty()) return fitting.minByOrNull { it.bitrate }
        return affordable.maxWith(
            compareBy<VideoCandidate> { it.height }.thenBy { it.frameRate }.thenBy { it.bitrate },
        )
    }

    /**
     * The display mode may be reported either way round; in landscape the height is the shorter
     * side. An unreadable mode (a side of 0 or less) gives the fallback.
     */
    fun landscapeDisplayHeight(modeWidth: Int, modeHeight: Int, fallback: Int): Int =
        if (modeWidth > 0 && modeHeight > 0) minOf(modeWidth, modeHeight) else fallback
}
