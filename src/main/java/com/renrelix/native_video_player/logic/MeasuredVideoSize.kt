/*
 * A video output size as measured, in pixels. Two sizes are equal when both sides are, which lets
 * the view skip repeat reports.
 */
package com.renrelix.native_video_player.logic

data class MeasuredVideoSize(val width: Int, val height: Int)
