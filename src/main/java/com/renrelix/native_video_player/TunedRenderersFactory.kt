/*
 * Builds the player's renderers on top of TvVideoRenderersFactory, which receives the FFmpeg
 * video flag, HybridHdrScope, device and report callback unchanged. The audio renderers are the
 * parent's list, plus an FfmpegAudioRenderer when NativeVideoView.ffmpegReady is true. All of them
 * share one sink. That sink is a DefaultAudioSink built from the view's appContext and audioChain.
 * Its AudioTrack buffer size is first computed by the stock provider and then passed through
 * AudioTrackBuffer.sized. The view must already expose audioChain and appContext when the sink is
 * requested.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.os.Handler
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.renrelix.native_video_player.logic.AudioTrackBuffer
import com.renrelix.native_video_player.logic.HybridHdrScope
import java.util.ArrayList

/**
 * Fabrique de renderers de la vue :
 *
 *  1. [buildAudioRenderers] : ajoute le FfmpegAudioRenderer après les
 *     renderers par défaut quand FFmpeg est prêt.
 *  2. [buildAudioSink] : [DefaultAudioSink] avec la chaîne audio de la vue,
 *     dont la taille de buffer AudioTrack passe par [AudioTrackBuffer.sized].
 */
internal class TunedRenderersFactory(
    context: Context,
    ffmpegVideo: Boolean,
    private val view: NativeVideoView,
    scope: HybridHdrScope,
    device: String,
    report: (String) -> Unit,
) : TvVideoRenderersFactory(
    context, ffmpegVideo, scope, device, report
) {

    /**
     * The parent fills out first, so the default renderers stay ahead of FFmpeg in the list.
     */
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // Renderers par défaut d'abord
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out
        )
        // Renderer audio FFmpeg en plus, seulement si FFmpeg est prêt.
        if (NativeVideoView.ffmpegReady) {
            // The flag is read each time renderers are built, not when the factory is created.
            // This renderer gets the same audioSink as the default renderers, so the view's chain
            // applies whichever renderer decodes.
            out.add(
                FfmpegAudioRenderer(
                    eventHandler,
                    eventListener,
                    audioSink
                )
            )
        }
    }

    /**
     * Both enableFloatOutput and enableAudioTrackPlayback are ignored. Float output and playback
     * params are always turned off, so the processor chain receives integer PCM.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlayback: Boolean,
    ): AudioSink {
        // Sortie entière, sans paramètres de lecture AudioTrack ; la chaîne
        // audio de la vue est passée au sink, et la taille du buffer
        // AudioTrack est ajustée par AudioTrackBuffer.
        val audioChain = view.audioChain
        // The library's default provider gives the base size that the wrapper then adjusts.
        val defaultProvider = DefaultAudioSink.AudioTrackBufferSizeProvider.DEFAULT
        return DefaultAudioSink.Builder(view.appContext)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(false)
            .setAudioProcessorChain(audioChain)
            .setAudioTrackBufferSizeProvider(ToneMapCodecFactory(defaultProvider))
            .build()
    }

    // Taille calculée par le fournisseur donné, puis ajustée selon la taille de trame PCM.
    // ToneMapCodecFactory wraps the provider and calls this for every AudioTrack size.
    companion object {
        /**
         * All seven arguments are forwarded unchanged, and only the result is changed. Non-PCM
         * output modes also go through AudioTrackBuffer.sized, and for them the sink passes an
         * unset pcmFrameSize.
         */
        @JvmStatic
        fun computeBufferSize(
            provider: DefaultAudioSink.AudioTrackBufferSizeProvider,
            minBufferSize: Int,
            encoding: Int,
            outputMode: Int,
            pcmFrameSize: Int,
            sampleRate: Int,
            bitrate: Int,
            maxAudioTrackPlaybackSpeed: Double,
        ): Int {
            // This starting size already accounts for encoding, output mode, bitrate and playback
            // speed.
            val baseSize = provider.getBufferSizeInBytes(
                minBufferSize, encoding, outputMode,
                pcmFrameSize, sampleRate, bitrate, maxAudioTrackPlaybackSpeed
            )
            // Whatever AudioTrackBuffer.sized returns becomes the AudioTrack buffer size in bytes.
            return AudioTrackBuffer.sized(baseSize, pcmFrameSize)
        }
    }
}
