/*
 * A fixed buffer size for the video surface, chosen by VideoSurfaceSize. Equal sizes compare
 * equal, so the view reconfigures the surface holder only when the size really changes.
 */
package com.renrelix.native_video_player.logic

data class VideoSurfaceBuffer(val width: Int, val height: Int)
