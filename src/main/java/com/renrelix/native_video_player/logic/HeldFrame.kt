/*
 * Rules for the still frame held over the video while a source reopens. A copy looks blank when
 * its luma samples are all near black or all but equal (a flat colour), or when there are none to
 * judge. The held frame goes once enough new frames were rendered under it: one in legacy mode,
 * FRAMES_TO_HIDE otherwise, so a single black first frame does not show through.
 */
package com.renrelix.native_video_player.logic

object HeldFrame {
    const val BLACK_LUMA = 24
    const val FLAT_SPREAD = 6
    const val FRAMES_TO_HIDE = 5

    @Volatile
    var legacy = false

    /** BT.601 luma (0 to 255) of an ARGB colour; alpha is ignored. */
    fun luma(argb: Int): Int {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        return (299 * r + 587 * g + 114 * b) / 1000
    }

    fun looksBlank(luma: IntArray): Boolean {
        if (luma.isEmpty()) return true
        val max = luma.max()
        return max <= BLACK_LUMA || max - luma.min() <= FLAT_SPREAD
    }

    fun shouldHide(visible: Boolean, framesSinceShown: Int): Boolean =
        visible && framesSinceShown >= if (legacy) 1 else FRAMES_TO_HIDE
}
