/*
 * Hosts an ExoPlayer inside a Flutter platform view: a FrameLayout stacks a SurfaceView for video
 * output under an ImageView that can show a held still frame over the picture. Dart talks to each
 * view over its own MethodChannel, and the view reports back through emit on that channel. The
 * constructor builds the player, attaches it to the surface, registers with the shared audio-owner
 * registry and the foreground watcher, then starts two main-thread loops: a 500 ms tick and a 2 s
 * picture check. Both loops and the focus listener rely on the player existing before they first
 * run.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.AudioPlaybackCallback
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.FrameCopyGate
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoCadenceWindow
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Acts as the platform view, the handler for calls from Dart and an ExoPlayer analytics listener
 * at once; qaViewId also names the channel, so each view has its own.
 */
@UnstableApi
class NativeVideoView(
    internal val appContext: Context,
    messenger: BinaryMessenger,
    private val qaViewId: Int,
    recording: Boolean,
    private val novaTubeAutoQuality: Boolean,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * One immutable snapshot of what an output-size report belongs to, kept in outputSizeSession
     * so it can be read and replaced as a whole from any thread.
     */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

    private var aiPlaybackLease: AutoCloseable? = null
    /**
     * Volatile, like the other marked fields, so a thread other than the main one always reads the
     * latest write.
     */
    @Volatile private var aiSessionId = 0
    @Volatile private var aiSourceKnown = false
    @Volatile private var aiTargetHeight = 0
    @Volatile private var aiTargetWidth = 0
    private var audioChosenForSession = false
    private var audioDecodersHere = 0
    private var audioTracksHere = 0
    private var bandwidthAt = 0L
    private var behindLiveCount = 0
    private var bindingGl = false
    private var bitrateEstimate = 0L
    private var boundHeight = 0
    private var boundWidth = 0
    private var boxFailure: AacRoute.Failure? = null
    private var bufferingSamples = 0
    private var bytesLoaded = 0L
    private var castSuspended = false
    private var clearVoiceEnabled = false
    @Volatile private var contentFps = 0f
    private var contrastBypassReason: String? = null
    private var contrastFallbackPosted = false
    @Volatile private var contrastPipelineInstalled = false
    private var contrastRequested = false
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null
    private var currentUrl: String? = null
    private var dartEpoch: Int? = null
    private var decoderReadyAtMs = 0L
    private var deferredStartMs: Long? = null
    private var deferredToken = 0
    private var diagCapsSent = false
    private var diagLastUnderrunSentMs = 0L
    private var disposeResult: MethodChannel.Result? = null
    private var disposeStarted = false
    private var disposeWaitToken = 0
    @Volatile private var ffmpegAudioActive = false
    private var ffmpegRendererInstalled = false
    private var ffmpegWatchToken = 0
    private var focusHeld = false
    private var focusRequest: AudioFocusRequest? = null
    @Volatile private var forceBoxAacDecoder = false
    private var frameRateMatchEnabled = false
    private var frameRateModeApplied = false
    private var framesWhenHeldShown = 0
    private var glBindBroken = false
    private var glBound = false
    private var glZeroSinceMs = 0L
    internal var heardReady = false
    private var heldBitmap: Bitmap? = null
    private var installFfmpegVideo = false
    private var lastCopyAt = 0L
    private var lastDiagText: String? = null
    @Volatile private var lastFrameAtMs = 0L
    private var lastKnownPos = 0L
    internal var lastPlaybackLine: String? = null
    private var lastReportedOutputOrigin: String? = null
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    private var lastVideoCadencePollMs = 0L
    private var openDeferred = false
    private var outputReady = false
    private var owedDecoderReleases = 0
    private var owedTrackReleases = 0
    private var pausedByFocus = false
    private var pendingRetry: Runnable? = null
    @Volatile private var platformAacGaveUp = false
    private var playbackCallback: AudioPlaybackCallback? = null
    private var prefAudio: String? = null
    @Volatile private var preferSoftwareVideo = false
    private var prepareQueued = false
    private var previousPreferredDisplayModeId = 0
    private var qaDecoderReadyAt = 0L
    private var qaFirstFrameSeen = false
    private var qaPhases = false
    private var queuedStartMs: Long? = null
    private var readyThisSession = false
    internal var released = false
    private var sawFrame = false
    private var sessionOpenedAt = 0L
    private var surfaceWaitToken = 0
    private var suspended = false
    private var tagRenderedFrame = false
    private var videoCadencePublished = false
    private var videoChosenForSession = false
    private var videoDecoderReady = false
    private var videoDiagDecoder: String? = null
    private var videoDiagLast: String? = null
    private var videoDiagSource: String? = null
    private var videoFallbackPosted = false
    private var videoGaveUp = false
    private var vodMode = false
    private var volumeTraceToken = 0
    private var waitToken = 0

    private val surfaceView = SurfaceView(appContext)
    /**
     * Hidden until a held frame is shown; it cannot take focus, so remote-key focus never lands on
     * it.
     */
    private val holdView = ImageView(appContext).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.CENTER_CROP
        isFocusable = false
        isFocusableInTouchMode = false
    }
    /**
     * holdView is added after surfaceView, so when visible it is drawn on top and covers the
     * video.
     */
    private val root = FrameLayout(appContext).apply {
        addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(holdView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    private val channel =
        MethodChannel(messenger, "native_video_player/$qaViewId")
    /**
     * Every posted loop and callback here runs on the main thread through this handler.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Built only when recording is requested; each line it produces is forwarded to Dart as a
     * "recording" event.
     */
    private val recordingTap: PlaybackRecordingTap? =
        if (recording) PlaybackRecordingTap(appContext, handler) { line -> emit("recording", line) } else null
    private val aiPicture = AiPictureEngine.get(appContext.applicationContext)
    private val aiLeaseOwner = Any()
    /**
     * Starts true, so the AI picture path treats a source as HDR or DRM until told otherwise.
     */
    @Volatile private var aiHdrOrDrm = true
    private var lastSentDuration = -1L
    private val reconnect = ReconnectGate()
    private val frameCopies = FrameCopyGate()
    /**
     * A second Handler on the same main looper as handler.
     */
    private val frameCopyHandler = Handler(Looper.getMainLooper())
    private val maxBehindLive = 4
    /**
     * Null when the service is missing; abandonOwnFocus then stops before calling it.
     */
    private val audioManager: AudioManager? = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var preparePlayRequested = true

    // Perte du focus : pause ; retour du focus : reprise si c'est nous qui avions mis en pause.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // A player that was already paused is not marked, so a later gain never starts
                // playback the user had stopped.
                if (player.isPlaying) {
                    pausedByFocus = true
                    player.pause()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only a pause this listener made, and clears the mark so a second gain
                // does nothing.
                if (pausedByFocus) {
                    pausedByFocus = false
                    player.play()
                }
            }
        }
    }
    /**
     * The lambda reads ffmpegReady at each call instead of capturing its value now.
     */
    private val audioGate = AudioGate { ffmpegReady }
    /**
     * Forwards the live audio track count to Dart; hooked up in init through
     * PlayerCensus.watchTracks.
     */
    private val trackWatcher: (Int) -> Unit = { liveTracks -> emit("audioTracks", liveTracks) }
    private val sessions = PlaybackSession()
    private val rendererWindow = Timeline.Window()
    private val clearVoiceProcessor = ClearVoiceProcessor()
    private val probeDecoder = AudioProbeProcessor("decodeur", ::emit)
    private val probeVoice = AudioProbeProcessor("voix_claire", ::emit)
    private val probeSilence = AudioProbeProcessor("silence", ::emit)
    private val probeSink = AudioProbeProcessor("audiotrack", ::emit)
    /**
     * The four probes are interleaved with clearVoiceProcessor, each tagged with its own label for
     * its emit reports.
     */
    internal val audioChain = ZunoAudioChain(probeDecoder, clearVoiceProcessor, probeVoice, probeSilence, probeSink)
    internal var diag = AudioSnapshot()
    internal var heard: List<Heard> = emptyList()

    // Formats que la sortie de la box accepte en passthrough (AC-3, E-AC-3, DTS).
    private val outputCaps: String = run {
        var caps = "Sortie de la box : inconnue"
        try {
            val capabilities = AudioCapabilities.getCapabilities(appContext)
            caps = "Sortie de la box : AC-3 " + outputCapsYn(capabilities, 5) + ", E-AC-3 " +
                outputCapsYn(capabilities, 6) + ", DTS " + outputCapsYn(capabilities, 7) + ", " +
                capabilities.maxChannelCount + " voies max"
        } catch (e: Throwable) {
        }
        caps
    }
    /**
     * Stays -1 until owners.register returns a key in init; foregroundId works the same way with
     * AppForeground.watch.
     */
    private var playerKey = -1
    private var foregroundId = -1
    private var preferredEngine = VideoEngine.HARDWARE
    private var videoEngine = VideoEngine.HARDWARE
    private val contrastEffect = VideoContrastEffects()
    /**
     * Creation and resizing both go through onOutputSurfaceChanged; destruction only clears
     * outputReady.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            onOutputSurfaceChanged()
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            onOutputSurfaceChanged()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            outputReady = false
        }
    }
    private val triedEngines = HashSet<VideoEngine>()
    /**
     * Atomic because frameClock runs on the playback thread while positionPump reads the count on
     * the main thread.
     */
    private val renderedFrames = AtomicInteger(0)
    /**
     * Counts every frame about to be rendered; the timing and format arguments are ignored.
     */
    private val frameClock = VideoFrameMetadataListener { _, _, _, _ ->
        renderedFrames.incrementAndGet()
    }
    private val videoCadenceWindow = VideoCadenceWindow()
    private val outputSizeSession = AtomicReference<OutputSizeSession?>(null)
    private val postedOutputSize = AtomicReference<ObservedOutputSize?>(null)
    private var reserve = NovaLiveReserve()
    /**
     * Int.MAX_VALUE means no cap on the reserve.
     */
    private var reserveCap = Int.MAX_VALUE

    // Tic de 500 ms : position, réserve, cadence vidéo et image figée.
    private val positionPump = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop for good once the view is released.
            if (released) return
            if (player.isPlaying) {
                val pos = player.currentPosition
                if (vodMode) lastKnownPos = pos
                emit("position", pos)
                maybeCopyFrame()
            }
            sampleReserve()
            sampleVideoCadence()
            // Fed the frames rendered since the held frame appeared, e.g. framesWhenHeldShown 120
            // and renderedFrames 125 give 5.
            if (HeldFrame.shouldHide(
                    holdView.visibility == View.VISIBLE,
                    renderedFrames.get() - framesWhenHeldShown,
                )) {
                hideHeldFrame(); emit("holdFrame", false)
            }
            sendDurationIfChanged()
            // released is checked again because the steps above may have released the view during
            // this tick.
            if (!released) handler.postDelayed(this, 500)
        }
    }
    /**
     * Runs considerPictureFallback every two seconds until release; unlike positionPump it checks
     * released before doing any work.
     */
    private val pictureWatch = object : Runnable {
        override fun run() {
            if (!released) {
                considerPictureFallback()
                handler.postDelayed(this, 2000)
            }
        }
    }
    /**
     * Assigned in init before any loop or listener is started, since all of them read player.
     */
    private lateinit var player: ExoPlayer

    init {
        channel.setMethodCallHandler(this)
        surfaceView.isFocusable = false
        surfaceView.isFocusableInTouchMode = false
        surfaceView.keepScreenOn = true
        // The surface callback is registered before the player is built and attached, so no
        // surface event is missed.
        surfaceView.holder.addCallback(surfaceCallback)
        surfaceView.holder.setFormat(PixelFormat.OPAQUE)
        surfaceView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateContrastSurfaceSize() }
        player = buildConfiguredPlayer()
        PlayerCensus.playerCreated()
        PlayerCensus.watchTracks(trackWatcher)
        attachToSurface(player)
        // The registry receives silenceForHandoff as this view's hook for giving up sound, since
        // only one player keeps sound at a time.
        playerKey = owners.register { silenceForHandoff() }
        // Both loops first run after their delay, so the constructor has finished and the player
        // exists.
        handler.postDelayed(positionPump, 500)
        handler.postDelayed(pictureWatch, 2000)
        // Posted so the caps are emitted on a later main-loop turn, after construction.
        handler.post { emitImageCaps() }
        watchOtherPlaybacks()
        // The three callbacks report the background state to Dart, suspend on going to background
        // and resume on return.
        foregroundId = AppForeground.watch(
            { background -> emit("appBackground", background) },
            { suspendForBackground() },
            { resumeAfterForeground() },
        )
    }

    /**
     * Does nothing unless focus is held. The flags are cleared first, so the view counts focus as
     * released even if the manager is missing or the call throws.
     */
    private fun abandonOwnFocus() {
        if (!focusHeld) return
        focusHeld = false
        pausedByFocus = false
        val manager = audioManager ?: return
        try {
            // AudioFocusRequest exists only from API 26; older systems abandon by listener. A
            // RuntimeException from either call is swallowed.
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest?.let { manager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                manager.abandonAudioFocus(focusListener)
            }
        } catch (e: RuntimeException) {
        }
        // Reached only when an AudioManager exists; with no manager the method returns before this
        // report.
        emit("audioDiag", "Focus audio : abandonn\u00e9.")
    }

    /**
     * Shared by every view in the process.
     */
    companion object {
        private const val FFMPEG_READY_TIMEOUT_MS = 8_000L

        /**
         * Each lazy value is read once, on first access, then reused by all views; ffmpegAac and
         * ffmpegMp2 need both readiness and the codec flag.
         */
        internal val ffmpegReady by lazy { FfmpegAudio.IS_READY }
        private val ffmpegAac by lazy { FfmpegAudio.IS_READY && FfmpegAudio.HAS_AAC }
        private val ffmpegMp2 by lazy { FfmpegAudio.IS_READY && FfmpegAudio.HAS_MP2 }
        val ffmpegVideoReady by lazy { FfmpegVideo.IS_READY }

        // Un seul lecteur garde le son à la fois.
        val owners = ExclusiveAudio()
    }
}
