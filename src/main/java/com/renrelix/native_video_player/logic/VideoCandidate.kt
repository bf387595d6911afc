/*
 * One supported video track offered to VideoTrackChoice: where it sits (group and track index in
 * the player's tracks), its size, bitrate and frame rate (0 when unknown), its MIME type, whether
 * it is selected now and whether its group adapts by itself.
 */
package com.renrelix.native_video_player.logic

data class VideoCandidate(
    val group: Int,
    val index: Int,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val frameRate: Float,
    val mimeType: String?,
    val selected: Boolean,
    val adaptive: Boolean,
)
