/*
 * One display mode as FrameRateMatch sees it: the mode id, its refresh rate in Hz and its physical
 * size in pixels.
 */
package com.renrelix.native_video_player.logic

data class DisplayModeOption(
    val id: Int,
    val refreshHz: Float,
    val physicalWidth: Int,
    val physicalHeight: Int,
)
