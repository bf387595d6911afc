/*
 * Process-wide settings and device rules for hybrid HDR streams (Dolby Vision and HDR10+ in the
 * same HEVC stream). scope sorts the device: FIX where the decoder is known to lose the picture on
 * such streams (Amlogic platforms, the Chromecast with Google TV among them), NONE on emulators,
 * which decode no HDR at all, and WATCH everywhere else. manual (the "HDR compatibility" setting)
 * and autoOff (turning the automatic fix off) are written by the view's setters and read by mode
 * each time a renderer opens a stream.
 */
package com.renrelix.native_video_player.logic

import java.util.Locale

object HybridHdr {
    @Volatile
    var manual = false

    @Volatile
    var autoOff = false

    private val EMULATOR_HARDWARE = setOf("goldfish", "ranchu")

    /** Boards of the Amlogic-based Chromecast with Google TV, whose HARDWARE does not say amlogic. */
    private val AMLOGIC_BOARDS = setOf("sabrina", "boreal")

    /** Amlogic SoC model names: S905, S908, S922, S928 and the like. */
    private val AMLOGIC_SOC = Regex("s9\\d\\d.*")

    /**
     * socModel is null below API 31, where the SoC is judged from the other names alone. Matching
     * ignores case.
     */
    fun scope(
        manufacturer: String,
        model: String,
        hardware: String,
        board: String,
        socModel: String?,
    ): HybridHdrScope {
        val names = listOf(manufacturer, model, hardware, board, socModel.orEmpty())
            .map { it.lowercase(Locale.ROOT) }
        val hw = names[2]
        val boardName = names[3]
        if (hw in EMULATOR_HARDWARE) return HybridHdrScope.NONE
        if (names.any { "amlogic" in it } || boardName in AMLOGIC_BOARDS || hw in AMLOGIC_BOARDS ||
            AMLOGIC_SOC.matches(names[4])
        ) {
            return HybridHdrScope.FIX
        }
        return HybridHdrScope.WATCH
    }

    /**
     * The setting wins everywhere: manual gives STRICT. Otherwise FIX gives AUTO unless the
     * automatic fix is turned off, NONE gives null (nothing to watch), and the rest WATCH.
     */
    fun mode(scope: HybridHdrScope): HybridHdrMode? = when {
        manual -> HybridHdrMode.STRICT
        scope == HybridHdrScope.FIX && !autoOff -> HybridHdrMode.AUTO
        scope == HybridHdrScope.NONE -> null
        else -> HybridHdrMode.WATCH
    }
}
