/*
 * A Flutter platform view that plays video with a Media3 ExoPlayer drawing into a SurfaceView,
 * with an ImageView able to show a copied frame on top. buildConfiguredPlayer assembles the
 * player: buffering, renderers, decoder order, HTTP sources and track selection. Rendered-frame
 * counts and timestamps feed considerPictureFallback. It offers the contrast pipeline a direct
 * fallback first, then the video fallback. Engine, contrast, size, AI status and audio route facts
 * go to Dart through emit. The released, disposeStarted, suspended and castSuspended flags gate
 * that work, and emit stays silent once released is set.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.CodecOrder
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.NamedCodec
import com.renrelix.native_video_player.logic.PictureHealth
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PictureTune
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger

@UnstableApi
class NativeVideoView : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * Receives renderer diagnostics posted from the renderers factory and runs scheduled retries;
     * cancelRetry removes the pending one from it.
     */
    private val handler: Handler
    /**
     * Once true, emit sends nothing, considerPictureFallback returns early and canCopyCurrentFrame
     * is false.
     */
    internal var released = false
        private set


    private val appContext: Context

    private val surfaceView: SurfaceView

    /**
     * While this is visible, canCopyCurrentFrame returns false, so no new frame is copied while
     * one is already held.
     */
    private val holdView: ImageView

    private val channel: MethodChannel
    /**
     * When non-null, buildConfiguredPlayer wraps the media source factory in a
     * PlayerMediaSourceFactory with it.
     */
    private val recordingTap: PlaybackRecordingTap?
    private var decoderReadyAtMs = 0L
    /**
     * Frame copying and the native AI status report both wait until this is true.
     */
    private var sawFrame = false
    private val reconnect = ReconnectGate()
    /**
     * Kept so cancelRetry can remove the runnable from handler before it runs.
     */
    private var pendingRetry: Runnable? = null
    /**
     * Either this or videoGaveUp makes considerPictureFallback return without checking the
     * picture.
     */
    private var videoFallbackPosted = false
    private var videoGaveUp = false
    private var videoDecoderReady = false
    private var suspended = false
    private var castSuspended = false
    /**
     * considerPictureFallback checks ::player.isInitialized before reading it.
     */
    private lateinit var player: ExoPlayer
    /** Frames rendered so far. */
    private val renderedFrames = AtomicInteger()
    /** Elapsed realtime (ms) of the most recently rendered frame, or 0 before the first. */
    @Volatile private var lastFrameAtMs = 0L
    private var heldBitmap: Bitmap? = null
    private var disposeStarted = false
    /**
     * Sent as sessionId in aiPicture events.
     */
    @Volatile private var aiSessionId = 0
    private var contrastRequested = false
    /**
     * Non-null makes contrastAvailable false and takes precedence in contrastReason;
     * emitNativeAiStatus maps its values to reason codes.
     */
    private var contrastBypassReason: String? = null
    @Volatile private var contrastPipelineInstalled = false
    private val audioManager: AudioManager?
    internal var heard: List<Heard> = emptyList()
    private var videoEngine: VideoEngine
    /**
     * Together with the origin below, lets emitMeasuredOutputSize skip repeat reports.
     */
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    private var lastReportedOutputOrigin: String? = null
    private val novaTubeAutoQuality: Boolean
    private var installFfmpegVideo = false
    /**
     * Read inside the codec selector on every decoder query, so a change affects later decoder
     * lookups.
     */
    @Volatile private var preferSoftwareVideo = false
    private var ffmpegRendererInstalled = false
    private var contrastFallbackPosted = false
    /**
     * When true, clearFrameRateMode writes previousPreferredDisplayModeId back to the window.
     */
    private var frameRateModeApplied = false
    private var previousPreferredDisplayModeId = 0

    /** Whether the FFmpeg extension can decode AAC. */
    private val ffmpegAac by lazy { ffmpegReady && FfmpegLibrary.supportsFormat("audio/mp4a-latm") }

    /** Builds the player with this view's load control, renderers, codec order, sources and track selection. */
    private fun buildConfiguredPlayer(): ExoPlayer {
        // 5 s minimum and 45 s maximum buffer, 1 s needed to start and 2 s after a rebuffer. Time
        // limits win over size limits. With no back buffer, seeking backward reloads.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 45_000, 1_000, 2_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(0, false)
            .apply {
                // The target byte size is set only when lowRamTargetBufferBytes returns a value;
                // otherwise the builder's default stays.
                lowRamTargetBufferBytes()?.let { setTargetBufferBytes(it) }
            }
            .build()
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // SOC_MODEL exists only from API 31, so older devices pass null for it.
        val deviceScope = HybridHdr.scope(
            manufacturer,
            model,
            Build.HARDWARE,
            Build.BOARD,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null,
        )
        // Diagnostics are posted to handler so emit runs there. The setters enable decoder
        // fallback, drop the video joining time, and turn off float audio output and AudioTrack
        // playback params.
        val renderersFactory = PlayerRenderersFactory(
            deviceScope,
            { message -> handler.post { emit("videoDiag", message) } },
            this,
            appContext,
            installFfmpegVideo,
            "$manufacturer $model",
        )
            .setEnableDecoderFallback(true)
            .setAllowedVideoJoiningTimeMs(0L)
            .setEnableAudioFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(false)
            .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                val decoders = MediaCodecSelector.DEFAULT
                    .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                // For audio, returning an empty list means no MediaCodec decoder is offered when
                // preferFfmpegFor says so.
                if (!mimeType.startsWith("video/")) {
                    // Audio meant for the ffmpeg renderer gets no MediaCodec decoder.
                    return@setMediaCodecSelector if (preferFfmpegFor(mimeType)) {
                        emptyList()
                    } else decoders
                }
                // Video decoders follow CodecOrder, which may put software first.
                val ordered = CodecOrder.order(
                    decoders.map { NamedCodec(it.name) },
                    preferSoftwareVideo,
                )
                // Maps the ordered names back to decoder infos. For example, infos [hw, sw] with
                // the order [sw, hw] yield sw first. A name with no matching info is dropped.
                ordered.mapNotNull { target -> decoders.firstOrNull { it.name == target.name } }
            }
        // Minimum and maximum fallback speeds are both 1, so live playback is not sped up or
        // slowed when the stream gives no speed range.
        val liveSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(1f)
            .setFallbackMaxPlaybackSpeed(1f)
            .build()
        val audioAttributes = movieAudioAttributes()
        // Allows HTTP to HTTPS redirects and keeps POST across 302s, with 15 s connect and read
        // timeouts and a fixed user agent.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
            .setAllowCrossProtocolRedirects(true)
            .setKeepPostFor302Redirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
        // DefaultDataSource handles local file, asset and content URIs itself and uses the HTTP
        // factory for network ones.
        val defaultDataSourceFactory = DefaultDataSource.Factory(appContext, dataSourceFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(defaultDataSourceFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
        val trackSelection = AdaptiveVideoPolicy.factory(novaTubeAutoQuality)
        val trackSelector = DefaultTrackSelector(appContext, trackSelection)
        val selectorBuilder = trackSelector.buildUponParameters()
        // Allows exceeding constraints and renderer capabilities so some track still plays.
        // Permits non-seamless and mixed-MIME adaptation, prefers the main audio role and keeps
        // tunneling off.
        trackSelector.setParameters(
            AdaptiveVideoPolicy.viewport(selectorBuilder, novaTubeAutoQuality)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN)
                .setTunnelingEnabled(false)
                .build(),
        )
        // The frame rate strategy is off, so the player never changes the display rate itself;
        // audio-becoming-noisy handling pauses when output turns noisy, such as unplugged
        // headphones.
        return ExoPlayer.Builder(appContext, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                recordingTap?.let { PlayerMediaSourceFactory(mediaSourceFactory, it) }
                    ?: mediaSourceFactory,
            )
            .setLivePlaybackSpeedControl(liveSpeedControl)
            .setAudioAttributes(
                audioAttributes,
                AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus),
            )
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            .setHandleAudioBecomingNoisy(true)
            .build()
    }

    /** A frame can be copied only while the player is ready, visible and in the foreground. */
    private fun canCopyCurrentFrame(): Boolean = !released &&
        !disposeStarted &&
        !suspended &&
        !castSuspended &&
        AppForeground.allowsReopen() &&
        sawFrame &&
        holdView.visibility != View.VISIBLE &&
        player.playbackState == Player.STATE_READY

    /**
     * Drops any scheduled retry and, unless told otherwise, ends the reconnect wait too.
     */
    private fun cancelRetry(abandonAttempt: Boolean = true) {
        // Removing the callback before clearing the field keeps a posted retry from firing later;
        // passing false keeps the reconnect wait open.
        pendingRetry?.let(handler::removeCallbacks)
        pendingRetry = null
        if (abandonAttempt) reconnect.cancelWait()
    }

    /**
     * Restores the display mode the window had before a frame rate was applied.
     */
    private fun clearFrameRateMode() {
        // Without an applied mode there is nothing to restore, so the saved id is never written
        // blindly.
        if (!frameRateModeApplied) return
        // With no activity, the flag stays true so a later call can still restore the mode.
        val activity = findActivity(appContext) ?: return
        try {
            val attributes = activity.window.attributes
            attributes.preferredDisplayModeId = previousPreferredDisplayModeId
            activity.window.attributes = attributes
        } catch (_: RuntimeException) {
        }
        // Cleared even if writing the attributes threw, so restoration is attempted once per
        // application.
        frameRateModeApplied = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // A rate of 0 removes this surface's frame rate preference.
                surfaceView.holder.surface.setFrameRate(
                    0f,
                    Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                    Surface.CHANGE_FRAME_RATE_ALWAYS,
                )
            } catch (_: RuntimeException) {}
        }
    }

    /** Falls back when the picture stays black or freezes during playback. */
    private fun considerPictureFallback() {
        // One fallback at a time: any earlier fallback or giving up ends the check.
        if (released || videoGaveUp || videoFallbackPosted || contrastFallbackPosted || !::player.isInitialized) return
        if (!AppForeground.allowsReopen()) return
        // A zero timestamp passes 0 elapsed. For example, decoder ready at 10 000 ms and now 13
        // 500 ms passes 3 500 to PictureHealth.black.
        val now = SystemClock.elapsedRealtime()
        val ready = player.playbackState == Player.STATE_READY
        val buffering = player.playbackState == Player.STATE_BUFFERING
        val visibleFrames = renderedFrames.get()
        val blackOrFrozen = PictureHealth.black(
            videoDecoderReady,
            visibleFrames,
            ready,
            buffering,
            if (decoderReadyAtMs == 0L) 0L else now - decoderReadyAtMs,
        ) || PictureHealth.frozen(
            visibleFrames,
            player.isPlaying,
            buffering,
            if (lastFrameAtMs == 0L) 0L else now - lastFrameAtMs,
        )
        if (!blackOrFrozen) return
        // The contrast pipeline gets the first chance to recover by going direct.
        if (!requestContrastDirectFallback("no_frames")) {
            // Reached only when the contrast pipeline did not take the direct fallback.
            takeVideoFallback(PictureSignal.BLACK_OR_FROZEN)
        }
    }


    /**
     * PictureTune.resolve decides from whether contrast was requested and whether the pipeline can
     * currently provide it.
     */
    private fun contrastApplied(): Boolean = PictureTune.resolve(
        contrastRequested,
        contrastAvailable(),
    )

    private fun contrastAvailable(): Boolean =
        contrastPipelineInstalled && contrastBypassReason == null

    /**
     * HDR transfer and DRM data are the two format facts PictureTune uses to pick a
     * direct-rendering reason.
     */
    private fun contrastDirectReason(format: Format): String =
        PictureTune.directReason(
            ColorInfo.isTransferHdr(format.colorInfo),
            format.drmInitData != null,
        )

    /** Why contrast is not in use, or null when nothing keeps it off. */
    private fun contrastReason(): String? = contrastBypassReason
        ?: if (ffmpegRendererInstalled) "ffmpeg" else if (contrastRequested) null else "disabled"

    /** Samples an 8x8 grid of luma values to tell whether a copied frame is blank. */
    private fun copyLooksBlank(bitmap: Bitmap): Boolean {
        // A bitmap under 8 pixels on either side gets an empty sample for looksBlank to judge.
        if (bitmap.width < 8 || bitmap.height < 8) return HeldFrame.looksBlank(IntArray(0))
        val luminance = IntArray(64)
        var index = 0
        for (row in 0 until 8) for (column in 0 until 8) {
            // Samples the centre of each of the 64 cells. At width 1920, column 0 gives x = 120
            // and column 7 gives x = 1800, always inside the bitmap.
            val x = column * bitmap.width / 8 + bitmap.width / 16
            val y = row * bitmap.height / 8 + bitmap.height / 16
            luminance[index++] = HeldFrame.luma(bitmap.getPixel(x, y))
        }
        return HeldFrame.looksBlank(luminance)
    }

    /**
     * Gathers the audio route facts: audio mode, speaker and SCO state, and the
     * stream that is being heard.
     */
    private fun currentFacts(): AudioRouteState.Facts {
        // Copied to a local so the null check smart-casts it.
        val audioManager = audioManager
        // Mode is -1 when there is no AudioManager or the read throws; each getter below is
        // guarded on its own so one failure keeps the other value.
        val mode = try { audioManager?.mode ?: -1 }
            catch (_: RuntimeException) { -1 }
        var spk = false
        var sco = false
        if (audioManager != null) {
            try {
                spk = audioManager.isSpeakerphoneOn
            } catch (_: RuntimeException) {
            }
            try {
                sco = audioManager.isBluetoothScoOn
            } catch (_: RuntimeException) {
            }
        }
        // With heard [usage 2, usage 1], the second stream is chosen; an empty list gives null, so
        // the route type is -1 and the name empty.
        val chosen = when {
            // A single heard stream decides on its own.
            heard.size == 1 -> heard.first()
            // Otherwise the first media-usage stream, else the first one.
            else -> heard.firstOrNull { it.usage == 1 } ?: heard.firstOrNull()
        }
        val routedType = chosen?.deviceType ?: -1
        val routedName = chosen?.deviceName.orEmpty()
        val planned = plannedTypes()
        return AudioRouteState.Facts(
            mode,
            spk,
            sco,
            routedType,
            routedName,
            planned,
            chosen?.usage ?: -1,
            chosen?.contentType ?: -1,
        )
    }

    /** Hides the held frame and recycles its bitmap. */
    private fun discardHeldFrame() {
        // Hidden first so the view does not draw the bitmap once it is recycled; the field is
        // cleared before recycling.
        hideHeldFrame()
        val held = heldBitmap
        heldBitmap = null
        // The isRecycled == false test also skips a null bitmap.
        if (held?.isRecycled == false) held.recycle()
    }

    internal fun emit(method: String, value: Any?) {
        // After release no event reaches Dart.
        if (released) return
        channel.invokeMethod(method, value)
    }

    /**
     * The "rejected" key is present only when a value is given.
     */
    private fun emitEngine(rejected: String? = null) =
        emit("engine", HashMap<String, Any?>().apply {
            put("name", videoEngine.wire)
            put("ffmpegVideo", ffmpegVideoReady)
            if (rejected != null) put("rejected", rejected)
        })

    /** Reports the video engine and contrast capabilities to Dart. */
    private fun emitImageCaps() {
        emit("imageCaps", mapOf(
            "ffmpegVideo" to ffmpegVideoReady,
            "engine" to videoEngine.wire,
            "contrastHardware" to contrastAvailable(),
            "contrastRequested" to contrastRequested,
            "contrastApplied" to contrastApplied(),
            "contrastReason" to contrastReason(),
        ))
        // The same contrast state as separate events.
        emit("contrast", contrastApplied())
        emit("contrastReason", contrastReason())
    }

    /** Reports the measured output size only when it or its origin changes. */
    private fun emitMeasuredOutputSize(size: MeasuredVideoSize, origin: String?) {
        // A same size with a new origin still emits; only an exact repeat of both is skipped.
        if (size == lastReportedOutputSize && origin == lastReportedOutputOrigin) return
        lastReportedOutputSize = size
        lastReportedOutputOrigin = origin
        emit("videoSize", mapOf("width" to size.width, "height" to size.height, "origin" to origin))
    }

    /**
     * Tells Dart why native AI picture processing is inactive once frames are showing.
     */
    private fun emitNativeAiStatus() {
        // Reports only once frames are showing and no contrast pipeline is installed.
        if (contrastPipelineInstalled || released || disposeStarted || !sawFrame) return
        // A null or unlisted bypass reason maps to NATIVE_RENDERER.
        val reason = when (contrastBypassReason) {
            "hdr", "drm" -> "HDR_OR_DRM"
            "processing_error", "no_frames" -> "GL_FAILURE"
            else -> "NATIVE_RENDERER"
        }
        emit("aiPicture", mapOf(
            "sessionId" to aiSessionId,
            "active" to false,
            "reason" to reason,
            "scale" to 1,
        ))
    }

    /**
     * Labels are in French; E-AC-3 JOC shares the plain E-AC-3 label, and unknown encodings become
     * "codage" followed by the number.
     */
    private fun encodingName(encoding: Int): String = when (encoding) {
        C.ENCODING_PCM_16BIT -> "PCM 16 bits"
        C.ENCODING_PCM_24BIT -> "PCM 24 bits"
        C.ENCODING_PCM_32BIT -> "PCM 32 bits"
        C.ENCODING_PCM_FLOAT -> "PCM flottant"
        C.ENCODING_AC3 -> "AC-3"
        C.ENCODING_E_AC3 -> "E-AC-3"
        C.ENCODING_DTS -> "DTS"
        C.ENCODING_DTS_HD -> "DTS-HD"
        C.ENCODING_DOLBY_TRUEHD -> "TrueHD"
        C.ENCODING_E_AC3_JOC -> "E-AC-3"
        else -> "codage $encoding"
    }

}
