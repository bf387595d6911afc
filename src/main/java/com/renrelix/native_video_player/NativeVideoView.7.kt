/*
 * Hosts a Media3 ExoPlayer as a Flutter platform view: the player draws into a SurfaceView inside
 * a FrameLayout, and an ImageView beside it can show a held still frame. The view is also the
 * player's AnalyticsListener. Each callback drops events that fail fresh(eventTime), updates the
 * AudioSnapshot in diag or the decoder and track counts, and reports to Flutter through emit. A
 * new session begins in silenceForHandoff, which resets the per-session fields, opens a new
 * PlaybackSession generation and bumps the wait tokens, so work posted to the main-looper handler
 * can tell it is stale. A few fields are @Volatile so that writes to them are visible across
 * threads, and exclusive audio is tracked across all instances through the companion's
 * ExclusiveAudio.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.Format
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.DecoderFallback
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import com.renrelix.native_video_player.logic.VideoSurfaceSize
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Native media player hosted as a Flutter platform view.
 *
 * Playback is delegated to the Media3 ExoPlayer engine.
 */
@UnstableApi
class NativeVideoView(
    internal val appContext: Context,
    private val novaTubeAutoQuality: Boolean,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, in the order
     * it was posted.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val reconnect = ReconnectGate()
    private val sessions = PlaybackSession()

    private val root = FrameLayout(appContext)
    private val surfaceView = SurfaceView(appContext)
    private val holdView = ImageView(appContext)
    /**
     * A value of -1 means the view has no key, and then unmuteIfThisSession skips the
     * exclusive-audio owner check.
     */
    private var playerKey = -1

    private lateinit var videoEngine: VideoEngine

    /**
     * Engines already tried in this view; each is added before a fallback reopen and passed to
     * DecoderFallback.next with every later picture signal.
     */
    private val triedEngines = HashSet<VideoEngine>()

    /**
     * Set while a fallback reopen is posted, so repeated signals before it runs post nothing more.
     */
    private var videoFallbackPosted = false

    /**
     * Once set, takeVideoFallback answers true at once and asks DecoderFallback for nothing more.
     */
    private var videoGaveUp = false

    private var suspended = false

    internal var released = false

    private var disposeStarted = false

    private var videoChosenForSession = false

    private var vodMode = false

    private var reserve: NovaLiveReserve? = null

    /**
     * Int.MAX_VALUE means no reserve cap. silenceForHandoff lifts the player's bitrate limit only
     * while that limit still equals this value.
     */
    private var reserveCap = Int.MAX_VALUE

    private var bytesLoaded = 0L

    private var bandwidthAt = 0L

    /**
     * Time of the last underrun report, used to space reports at least 30 s apart.
     */
    private var diagLastUnderrunSentMs = 0L

    internal var diag = AudioSnapshot()

    private val audioManager: AudioManager? =
        appContext.getSystemService(
            Context.AUDIO_SERVICE
        ) as? AudioManager

    /**
     * Bumped by silenceForHandoff on every new session, like waitToken, surfaceWaitToken and
     * ffmpegWatchToken, so work tied to an older value can see it is out of date.
     */
    private var volumeTraceToken = 0

    private var playbackCallback: AudioManager.AudioPlaybackCallback? =
        null

    private var pausedByFocus = false

    private var openDeferred = false

    private var waitToken = 0

    private var prepareQueued = false

    private val audioGate = AudioGate(handler)

    private var qaFirstFrameSeen = false

    private var readyThisSession = false

    private var clearVoiceEnabled = false

    private var audioChosenForSession = false

    private var bitrateEstimate = 0L

    private var bufferingSamples = 0

    private var lastKnownPos = 0L

    private var heldBitmap: Bitmap? = null

    private var glBound = false

    private var surfaceWaitToken = 0

    private var qaDecoderReadyAt = 0L

    private var sessionOpenedAt = 0L

    private var contrastRequested = false

    private var contrastBypassReason: String? = null

    @Volatile
    private var contrastPipelineInstalled = false

    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null

    /**
     * Copies sessions.generation each time a session opens.
     */
    @Volatile
    private var aiSessionId = 0

    /**
     * Set by updateContrastSurfaceSize to the contrast buffer size, or to the view size when there
     * is no buffer.
     */
    @Volatile
    private var aiTargetWidth = 0

    @Volatile
    private var aiTargetHeight = 0

    private var contrastFallbackPosted = false

    private var ffmpegWatchToken = 0

    @Volatile
    private var ffmpegAudioActive = false

    private lateinit var player: ExoPlayer

    /**
     * Order matters here: the session and adaptive-quality state are reset and every token is
     * bumped before the player is touched, so late callbacks from the old media already see a new
     * generation. The player is then muted before it is stopped and cleared. A RuntimeException
     * from the player is swallowed, so the reset still counts as done.
     */
    private fun silenceForHandoff() {
        if (released) return
        pausedByFocus = false
        // Only auto-quality views keep a NovaLiveReserve, and a fresh one is made per session.
        if (novaTubeAutoQuality) {
            reserve = NovaLiveReserve()
            bandwidthAt = 0L
            bufferingSamples = 0
            if (reserveCap != Int.MAX_VALUE) {
                // A limit that no longer equals the reserve cap was set some other way, so it is
                // kept.
                if (player.trackSelectionParameters.maxVideoBitrate == reserveCap) {
                    player.trackSelectionParameters =
                        player.trackSelectionParameters
                            .buildUpon()
                            .setMaxVideoBitrate(
                                Int.MAX_VALUE
                            )
                            .build()
                }
            }
            reserveCap = Int.MAX_VALUE
        }
        sessions.open()
        aiSessionId = sessions.generation
        contrastFallbackPosted = false
        sessionOpenedAt =
            SystemClock.elapsedRealtime()
        qaDecoderReadyAt = 0L
        qaFirstFrameSeen = false
        audioChosenForSession = false
        videoChosenForSession = false
        readyThisSession = false
        ffmpegAudioActive = false
        audioGate.cancel()
        openDeferred = false
        waitToken++
        prepareQueued = false
        surfaceWaitToken++
        volumeTraceToken++
        resetPictureClock()
        ffmpegWatchToken++
        cancelRetry()
        try {
            player.volume = 0f
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Takes ownership of bm and recycles the previous bitmap. It does not recycle when the old
     * bitmap is the same instance, which is still in use, or when it is already recycled.
     */
    private fun stashFrame(bm: Bitmap?) {
        val old = heldBitmap
        heldBitmap = bm
        if (holdView.visibility == View.VISIBLE) {
            holdView.setImageBitmap(bm)
        } else {
            // While hidden, the drawable is cleared so the ImageView never keeps a bitmap that may
            // be recycled below.
            holdView.setImageDrawable(null)
        }
        if (
            old != null &&
            old !== bm &&
            !old.isRecycled
        ) {
            old.recycle()
        }
    }

    /**
     * Runs at most once until suspended is reset, and does nothing after release.
     */
    private fun suspendForBackground() {
        if (released || suspended) return
        suspended = true
        if (vodMode) {
            // The position is read before silenceForHandoff stops and clears the player. A
            // position of 0 is not stored, so an earlier saved position survives.
            if (player.currentPosition > 0L) {
                lastKnownPos = player.currentPosition
            }
        }
        silenceForHandoff()
        abandonOwnFocus()
        emit(
            "audioDiag",
            if (AppForeground.flutterOnly) {
                "Arri\u00e8re-plan : lecture arr\u00eat\u00e9e, d\u00e9codeur et sortie son rendus, focus rendu."
            } else {
                "Arr\u00eat hors app : lecture coup\u00e9e, d\u00e9codeur et AudioTrack rendus."
            }
        )
    }

    /**
     * Returns true when the picture signal has been dealt with: the reopen was refused in the
     * background, the engines are exhausted, or a reopen is posted or already pending. It returns
     * false after release when the engines were never exhausted, or when DecoderFallback chooses
     * neither to reopen nor to give up. For example, if engine A fails and the decision names
     * engine B, A joins triedEngines and B is applied on the next handler turn only if no newer
     * session opened.
     */
    private fun takeVideoFallback(signal: PictureSignal): Boolean {
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return true
        }
        if (released || videoGaveUp) {
            return videoGaveUp
        }
        val decision = DecoderFallback.next(
            videoEngine,
            signal,
            ffmpegVideoReady,
            triedEngines
        )
        // When giving up, engineExhausted is sent once with the engine's wire name, because
        // videoGaveUp then stops this method early.
        if (!decision.reopen) {
            if (decision.giveUp) {
                videoGaveUp = true
                emit("engineExhausted", videoEngine.wire)
            }
            return decision.giveUp
        }
        if (videoFallbackPosted) {
            return true
        }
        videoFallbackPosted = true
        triedEngines.add(videoEngine)
        val generation = sessions.generation
        val engine = decision.engine
        handler.post {
            videoFallbackPosted = false
            // A newer session opened meanwhile: its own engine choice wins.
            if (!released && generation == sessions.generation) {
                cancelRetry()
                applyEngine(engine, true)
            }
        }
        return true
    }

    /**
     * Restores full volume only if every check passes: the reconnect gate allows new sound, the
     * view is not released, no other player key owns the exclusive audio, and playback was not
     * paused for focus.
     */
    private fun unmuteIfThisSession() {
        if (!reconnect.onNewSoundAllowed() || released) return
        if (playerKey >= 0) {
            // Another player owns the exclusive audio: stay muted.
            if (owners.owner != null && owners.owner != playerKey) {
                return
            }
        }
        if (pausedByFocus) return
        try {
            player.volume = 1f
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Callbacks exist only from API 26. The field is cleared before the unregister call, so a
     * throwing call leaves it empty all the same.
     */
    private fun unwatchOtherPlaybacks() {
        if (Build.VERSION.SDK_INT >= 26) {
            val callback = playbackCallback ?: return
            playbackCallback = null
            try {
                audioManager?.unregisterAudioPlaybackCallback(callback)
            } catch (_: RuntimeException) {
            }
        }
    }

    /**
     * Works out the surface buffer size for the contrast pipeline. The size comes from the view
     * size, the display's real size and the current display mode size, taken from the view's
     * display, then the activity's default display, then the resource display metrics.
     */
    private fun updateContrastSurfaceSize() {
        // Leaves everything as it is while resizing would blank a bound GL surface, or during or
        // after teardown.
        if (released || disposeStarted || GlSurfaceGate.resizeWouldBlank(glBound)) return
        var buffer: VideoSurfaceBuffer? = null
        if (contrastPipelineInstalled) {
            try {
                val display: Display? = surfaceView.display
                    ?: findActivity(appContext)?.windowManager?.defaultDisplay
                val point = Point()
                if (display != null) {
                    display.getRealSize(point)
                } else {
                    point.x = appContext.resources.displayMetrics.widthPixels
                    point.y = appContext.resources.displayMetrics.heightPixels
                }
                val modeSize = if (display != null) {
                    Util.getCurrentDisplayModeSize(appContext, display)
                } else {
                    Util.getCurrentDisplayModeSize(appContext)
                }
                buffer = VideoSurfaceSize.forContrast(
                    true,
                    surfaceView.width,
                    surfaceView.height,
                    point.x,
                    point.y,
                    modeSize.x,
                    modeSize.y
                )
            } catch (_: RuntimeException) {
                // Falls back to the layout size below.
            }
        }
        aiTargetWidth = buffer?.width ?: surfaceView.width
        aiTargetHeight = buffer?.height ?: surfaceView.height
        // The holder is reconfigured only when the buffer changes. A null buffer, from no
        // pipeline, a null forContrast result or an exception, returns the holder to layout sizing
        // once.
        if (buffer != contrastSurfaceBuffer) {
            contrastSurfaceBuffer = buffer
            if (buffer == null) {
                surfaceView.holder.setSizeFromLayout()
            } else {
                surfaceView.holder.setFixedSize(buffer.width, buffer.height)
            }
        }
    }

    /**
     * True only when contrast is requested, no bypass reason is recorded and the caller is not
     * forcing a bypass.
     */
    private fun useContrastPipeline(forceBypass: Boolean): Boolean =
        !forceBypass && contrastRequested && contrastBypassReason == null

    /**
     * The callback is stored only after registration succeeds, so unwatchOtherPlaybacks
     * unregisters only what was really registered.
     */
    private fun watchOtherPlaybacks() {
        if (Build.VERSION.SDK_INT >= 26) {
            val audioManager = audioManager ?: return
            val cb = object : AudioManager.AudioPlaybackCallback() {}
            try {
                audioManager.registerAudioPlaybackCallback(cb, handler)
                playbackCallback = cb
            } catch (_: RuntimeException) {
                playbackCallback = null
            }
        }
    }

    override fun dispose() {
        beginDispose(null)
    }

    override fun getView(): View = root

    /**
     * A codec error while the FFmpeg decoder is active goes to the box audio fallback. A codec
     * error on the platform decoder asks for FFmpeg instead.
     */
    override fun onAudioCodecError(
        eventTime: AnalyticsListener.EventTime,
        audioCodecError: Exception
    ) {
        if (fresh(eventTime)) {
            emit("audioDiag", "Erreur du d\u00e9codeur son : " + audioCodecError.javaClass.simpleName)
        }
        if (!fresh(eventTime)) return
        if (ffmpegAudioActive) {
            requestBoxAudioFallback(AacRoute.Reason.CODEC_ERROR)
            return
        }
        requestFfmpegAfterPlatformFailure()
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Counted before the freshness check, so the open count also includes decoders from stale
        // sessions.
        noteDecoderOpened()
        if (!fresh(eventTime)) return
        // FFmpeg is recognised only by a case-insensitive substring of the decoder name.
        ffmpegAudioActive = decoderName.contains("ffmpeg", ignoreCase = true)
        diag = diag.copy(decoderName = decoderName)
    }

    override fun onAudioDecoderReleased(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String
    ) {
        // The close is always counted, but the FFmpeg flag is cleared only for a fresh release of
        // an FFmpeg decoder.
        noteDecoderClosed()
        if (fresh(eventTime) && decoderName.contains("ffmpeg", ignoreCase = true)) {
            ffmpegAudioActive = false
        }
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Unset format fields are reported as 0.
        fun known(value: Int): Int = if (value == Format.NO_VALUE) 0 else value

        if (!fresh(eventTime)) return
        diag = diag.copy(
            mimeType = format.sampleMimeType,
            codecs = format.codecs,
            sampleRate = known(format.sampleRate),
            channelCount = known(format.channelCount),
            bitrate = known(format.bitrate),
        )
    }

    override fun onAudioSessionIdChanged(
        eventTime: AnalyticsListener.EventTime,
        audioSessionId: Int
    ) {
        if (!fresh(eventTime)) return
        emit("audioDiag", "Session audio Android n\u00b0$audioSessionId")
    }

    /**
     * Uses the same routing as onAudioCodecError, with SINK_ERROR as the reason.
     */
    override fun onAudioSinkError(
        eventTime: AnalyticsListener.EventTime,
        audioSinkError: Exception
    ) {
        if (fresh(eventTime)) {
            emit("audioDiag", "Erreur de la sortie son : " + audioSinkError.javaClass.simpleName)
        }
        if (!fresh(eventTime)) return
        if (ffmpegAudioActive) {
            requestBoxAudioFallback(AacRoute.Reason.SINK_ERROR)
            return
        }
        requestFfmpegAfterPlatformFailure()
    }

    override fun onAudioTrackInitialized(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        // Counted before the freshness check, as in onAudioDecoderInitialized.
        noteTrackOpened()
        if (!fresh(eventTime)) return
        // The channel count is the number of bits set in the channel mask, so a stereo mask gives
        // 2. Passthrough means the output encoding is not linear PCM.
        diag = diag.copy(
            outputSampleRate = audioTrackConfig.sampleRate,
            outputChannels = Integer.bitCount(audioTrackConfig.channelConfig),
            outputEncoding = encodingName(audioTrackConfig.encoding),
            passthrough = !Util.isEncodingLinearPcm(audioTrackConfig.encoding),
            clearVoice = clearVoiceEnabled,
        )
        sendAudioDiag()
    }

    override fun onAudioTrackReleased(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        // The track is counted as closed even for stale events, and no message is sent once the
        // view is released.
        noteTrackClosed()
        if (!released) {
            emit(
                "audioDiag",
                "AudioTrack rendu. Pistes encore vivantes : ${PlayerCensus.tracksAlive()}."
            )
        }
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        // Every fresh underrun is counted, but reports are throttled. With underruns at 100 s, 110
        // s and 131 s, reports go out at 100 s and 131 s, and the one at 110 s only raises the
        // count.
        if (!fresh(eventTime)) return
        diag = diag.copy(underruns = diag.underruns + 1)
        val now = SystemClock.elapsedRealtime()
        // Report underruns at most every 30 s.
        if (now - diagLastUnderrunSentMs >= 30000L) {
            diagLastUnderrunSentMs = now
            sendAudioDiag()
        }
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // Keeps the latest totals and when they arrived, so later code can tell how old the
        // estimate is.
        if (!fresh(eventTime)) return
        bytesLoaded = totalBytesLoaded
        bandwidthAt = SystemClock.elapsedRealtime()
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onCues(
        eventTime: AnalyticsListener.EventTime,
        cueGroup: CueGroup
    ) {
        // Cue texts are joined one per line and null texts are skipped. An empty group sends an
        // empty string.
        if (!fresh(eventTime)) return
        emit(
            "cues",
            cueGroup.cues
                .mapNotNull { it.text?.toString() }
                .joinToString("\n")
        )
    }

    override fun onIsPlayingChanged(
        eventTime: AnalyticsListener.EventTime,
        isPlaying: Boolean
    ) {
        if (!fresh(eventTime)) return
        if (!isPlaying) {
            resetVideoCadence()
        }
        emit("playing", isPlaying)
        // The reconnect gate is told of recovery before unmuteIfThisSession, whose first check
        // asks that gate.
        if (isPlaying) {
            reconnect.onRecovered()
            unmuteIfThisSession()
        }
    }

    companion object {

        /**
         * Shared by every instance in the process, so at most one player key is seen as the owner
         * of exclusive audio.
         */
        private val owners = ExclusiveAudio()
    }
}
