/*
 * Hosts native video playback as a Flutter platform view, receives channel method calls, and
 * listens to ExoPlayer analytics events. The companion probes FFmpeg decoder support lazily and
 * keeps one ExclusiveAudio instance that every view shares. Renderer video-size callbacks are
 * filtered by fresh, their width and height are passed through positive, and the result is handed
 * to emitMeasuredOutputSize.
 */
package com.renrelix.native_video_player

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

@UnstableApi
class NativeVideoView(
    context: Context,
    private val messenger: BinaryMessenger,
    viewId: Int,
    initialMuted: Boolean = false,
    initialLooping: Boolean = false
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {
    companion object {
        // FFmpeg decoder support, probed once on first use
        private val ffmpegAac: Boolean by lazy {
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)
        }
        private val ffmpegMp2: Boolean by lazy {
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)
        }
        /**
         * Short-circuits, so the MP2 probe runs only when AAC is unsupported.
         */
        internal val ffmpegReady: Boolean by lazy { ffmpegAac || ffmpegMp2 }
        /**
         * Probed apart from the audio flags, so ffmpegReady can be true while this is false.
         */
        val ffmpegVideoReady: Boolean by lazy {
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264)
        }
        /**
         * Lives in the companion, so every view in the process uses the same instance.
         */
        val owners = ExclusiveAudio()
    }

    internal var heard: List<Heard> = emptyList()

    data class Heard(
        val usage: Int,
        val contentType: Int,
        val deviceType: Int,
        val deviceName: String,
        val uid: Int
    )

    data class ObservedOutputSize(
        val session: OutputSizeSession,
        val size: MeasuredVideoSize
    )
    /**
     * A plain class, so two sessions are equal only when they are the same object, unlike the data
     * classes here.
     */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean
    )

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        // Events rejected by fresh are dropped before any size is measured or emitted.
        if (!fresh(eventTime)) return
        emitMeasuredOutputSize(
            MeasuredVideoSize(
                positive(videoSize.width),
                positive(videoSize.height)
            ),
            "renderer_callback"
        )
    }

}
