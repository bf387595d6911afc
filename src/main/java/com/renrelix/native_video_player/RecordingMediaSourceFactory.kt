/*
 * Turns each media item into a source that reports to the PlaybackRecordingTap. Every other
 * factory setting, such as DRM or load-error policy, goes straight to the wrapped
 * DefaultMediaSourceFactory through interface delegation.
 */
package com.renrelix.native_video_player

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Wraps the real [DefaultMediaSourceFactory] so each [MediaSource] it creates is
 * wrapped in a [RecordingMediaSource]. Everything else is delegated to the
 * production factory.
 */
@androidx.annotation.OptIn(UnstableApi::class)
internal class RecordingMediaSourceFactory(
    private val delegate: DefaultMediaSourceFactory,
    private val tap: PlaybackRecordingTap,
) : MediaSource.Factory by delegate {

    /**
     * The inner source is built first and then wrapped. newSource() is called once per created
     * source, and its result goes to that wrapper.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        RecordingMediaSource(delegate.createMediaSource(mediaItem), tap, tap.newSource())
}
