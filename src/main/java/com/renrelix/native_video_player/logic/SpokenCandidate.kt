/*
 * One supported audio track as the view lists it from Media3's tracks: its group index among all
 * groups, its index in that group, language, label, channel count, whether it is selected now and
 * its role flags. SpokenTrackChoice picks among them.
 */
package com.renrelix.native_video_player.logic

data class SpokenCandidate(
    val group: Int,
    val index: Int,
    val language: String?,
    val label: String?,
    val channels: Int,
    val selected: Boolean,
    val roleFlags: Int,
)
