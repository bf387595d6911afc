package app.media.stream

import android.media.MediaFormat

/**
 * ソースコンテナのトラック情報。
 */
data class SourceTracks(
    val videoTrack: Int,
    val videoFormat: MediaFormat,
    val audioTrack: Int,
    val audioFormat: MediaFormat?
)
