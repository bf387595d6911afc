/*
 * Hosts an ExoPlayer inside a Flutter platform view, drawing into a SurfaceView and reporting
 * state back through emit calls. applyEngine chooses the video engine, rebuilding the player only
 * when the FFmpeg renderer must be added or removed, and reopens the current URL when the engine
 * changed. attachToSurface wires a player to the view and clears the GL binding flags, so that
 * bindGlIfNeeded can later install the AI picture and contrast effects once an output surface is
 * ready. Delayed work (surface timeout, FFmpeg audio watchdog, volume trace) captures a
 * per-purpose token and the session generation, so re-arming, a new session or disposal turns
 * pending runnables into no-ops. beginDispose moves itself onto the player's application looper,
 * cancels that delayed work and mutes the player before handing off to finishDispose.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.ai.AiPictureStatus
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.DisplayModeOption
import com.renrelix.native_video_player.logic.FrameRateMatch
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import com.renrelix.native_video_player.logic.VolumeTrace
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

@UnstableApi
class NativeVideoView(
    internal val appContext: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<String, Any?>?
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * The ai* fields and contentFps are read through the lambdas given to aiPicture.newEffect in
     * bindGlIfNeeded, so the effect sees the current value at every read rather than a copy taken
     * at bind time.
     */
    @Volatile
    private var aiSessionId = 0
    @Volatile
    private var aiSourceKnown = false
    @Volatile
    private var aiTargetHeight = 0
    @Volatile
    private var aiTargetWidth = 0
    private var bindingGl = false
    private var boundHeight = 0
    private var boundWidth = 0
    @Volatile
    private var contentFps = 0f
    private var contrastBypassReason: String? = null
    @Volatile
    private var contrastPipelineInstalled = false
    private var contrastRequested = false
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null
    private var currentUrl: String? = null
    private var disposeResult: MethodChannel.Result? = null
    private var disposeStarted = false
    @Volatile
    private var ffmpegAudioActive = false
    private var ffmpegRendererInstalled = false
    /**
     * Bumped on every arm and in beginDispose; a pending FFmpeg watchdog acts only if this still
     * equals the value it captured when it was armed.
     */
    private var ffmpegWatchToken = 0
    private var focusHeld = false
    @Volatile
    private var forceBoxAacDecoder = false
    private var frameRateMatchEnabled = false
    private var frameRateModeApplied = false
    private var glBindBroken = false
    private var glBound = false
    private var installFfmpegVideo = false
    private var lastKnownPos = 0L
    private var openDeferred = false
    private var pausedByFocus = false
    @Volatile
    private var platformAacGaveUp = false
    @Volatile
    private var preferSoftwareVideo = false
    private var prepareQueued = false
    /**
     * Holds the window's preferred display mode from before the first switch, captured only while
     * frameRateModeApplied is false so that later switches never overwrite it.
     */
    private var previousPreferredDisplayModeId = 0
    private var readyThisSession = false
    internal var released = false
    /**
     * Same token scheme as ffmpegWatchToken, but for the 800 ms surface timeout.
     */
    private var surfaceWaitToken = 0
    private var vodMode = false
    /**
     * Re-arming the volume trace bumps this, which silences all ten samples still pending from the
     * earlier round.
     */
    private var volumeTraceToken = 0
    private var waitToken = 0

    private val surfaceView = SurfaceView(appContext)
    internal val handler = Handler(Looper.getMainLooper())
    private val recordingTap: PlaybackRecordingTap?
    private val aiPicture: AiPictureEngine
    @Volatile
    private var aiHdrOrDrm = false
    private val audioManager: AudioManager?
    private val audioGate = AudioGate(handler) { AudioFixes.immediateHandoff }
    private val sessions = PlaybackSession()
    private var videoEngine: VideoEngine? = null
    private val contrastEffect = VideoContrastEffects()
    private val frameClock: VideoFrameMetadataListener
    private lateinit var player: ExoPlayer

    /**
     * FFMPEG is refused while ffmpegVideoReady is false: only emitEngine("ffmpeg") runs, and the
     * engine and player stay unchanged.
     */
    private fun applyEngine(videoEngine: VideoEngine, reopen: Boolean) {
        // The FFmpeg engine cannot be selected until its video renderer is available.
        if (videoEngine == VideoEngine.FFMPEG && !ffmpegVideoReady) {
            emitEngine("ffmpeg")
            return
        }
        val changed = videoEngine != this.videoEngine
        this.videoEngine = videoEngine
        preferSoftwareVideo = videoEngine == VideoEngine.SOFTWARE
        val wantFfmpeg = videoEngine == VideoEngine.FFMPEG && ffmpegVideoReady
        // The player is rebuilt only when FFmpeg renderer presence has to change; HARDWARE to
        // SOFTWARE, for example, only flips preferSoftwareVideo.
        if (wantFfmpeg != ffmpegRendererInstalled) {
            installFfmpegVideo = wantFfmpeg
            rebuildPlayer()
        }
        emitEngine()
        emitImageCaps()
        if (reopen && changed && currentUrl != null && !released) {
            emit("reopen", null)
            // In VOD mode a positive position is saved so the reopen resumes there; a position of
            // 0 keeps the older lastKnownPos, and live streams reopen with null.
            if (vodMode && player.currentPosition > 0L) {
                lastKnownPos = player.currentPosition
            }
            openCurrent(if (vodMode) lastKnownPos else null)
        }
    }

    private fun applyFrameRate(fps: Float) {
        // Does nothing unless matching is enabled and an Activity can be found from appContext.
        if (!frameRateMatchEnabled) return
        val activity = findActivity(appContext) ?: return

        @Suppress("DEPRECATION")
        val display = surfaceView.display
            ?: activity.windowManager.defaultDisplay

        val modes = display.supportedModes.map { mode ->
            DisplayModeOption(
                mode.modeId,
                mode.refreshRate,
                mode.physicalWidth,
                mode.physicalHeight
            )
        }
        val current = display.mode.modeId

        // A null pick means no mode suits this fps, so the window is left as it is.
        val target = FrameRateMatch.pick(true, fps, modes, current) ?: return

        try {
            val params = activity.window.attributes
            val previous = params.preferredDisplayModeId
            params.preferredDisplayModeId = target.id
            activity.window.attributes = params
            if (!frameRateModeApplied) previousPreferredDisplayModeId = previous
            frameRateModeApplied = true
        } catch (_: RuntimeException) {
            return
        }

        // API 31+ also tells the surface the content rate, allowing a switch only when it is
        // seamless; a failure here is ignored because the display mode is already requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                surfaceView.holder.surface.setFrameRate(
                    fps,
                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                    Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS
                )
            } catch (_: RuntimeException) {
            }
        }
    }

    /**
     * Returns true only when resizing produced a new, non-null buffer object, judged by reference
     * against the snapshot. Returns false without touching anything when GlSurfaceGate reports
     * that resizing would blank a bound GL output.
     */
    private fun applyPendingBufferSize(): Boolean {
        if (GlSurfaceGate.resizeWouldBlank(glBound)) return false
        val snapshot = contrastSurfaceBuffer
        updateContrastSurfaceSize()
        return contrastSurfaceBuffer != snapshot && contrastSurfaceBuffer != null
    }

    private fun armFfmpegReadyWatchdog() {
        val round = ++ffmpegWatchToken
        val generationAtArm = sessions.generation
        // Fires after 8 s and gives up if it was re-armed, the view was released or a new session
        // started in the meantime.
        handler.postDelayed(Runnable {
            if (round != ffmpegWatchToken ||
                released ||
                generationAtArm != sessions.generation
            ) {
                return@Runnable
            }
            // Flags are read once so the whole decision rests on one consistent set of values.
            val audioActive = ffmpegAudioActive
            val playbackReady = readyThisSession
            val fallbackAlreadyForced = forceBoxAacDecoder
            val codecFailed = platformAacGaveUp

            if (AudioHandoff.watchdogShouldFallback(
                    audioActive,
                    playbackReady,
                    fallbackAlreadyForced,
                    codecFailed,
                    player.playbackState == Player.STATE_READY
                )
            ) {
                requestBoxAudioFallback(AacRoute.Reason.TIMEOUT)
            }
        }, 8000L)
    }

    private fun armSurfaceTimeout() {
        val round = ++surfaceWaitToken
        val generationAtArm = sessions.generation
        // Fires after 800 ms, and only while a prepare is still queued for the same session.
        handler.postDelayed(Runnable {
            if (round != surfaceWaitToken ||
                !prepareQueued ||
                released ||
                disposeStarted ||
                generationAtArm != sessions.generation
            ) {
                return@Runnable
            }
            // A surface that turned up late still gets the normal queued prepare.
            if (refreshOutputReady()) {
                flushQueuedPrepare()
                return@Runnable
            }
            // No output surface arrived in time: prepare without the contrast pipeline.
            prepareQueued = false
            if (contrastPipelineInstalled) {
                // ?: keeps any earlier bypass reason and sets "surface" only when none is
                // recorded.
                contrastBypassReason = contrastBypassReason ?: "surface"
                contrastPipelineInstalled = false
                emitImageCaps()
            }
            finishPrepare()
        }, 800L)
    }

    private fun armVolumeTrace() {
        val round = ++volumeTraceToken
        val generationAtArm = sessions.generation

        // One diagnostic sample per second for the first ten seconds.
        val times = 1..10
        // Step n is posted at n × 1000 ms, so samples fall at 1 s through 10 s.
        times.forEach { step ->
            handler.postDelayed(Runnable {
                if (released || round != volumeTraceToken || generationAtArm != sessions.generation) return@Runnable
                // -1 marks a volume that could not be read.
                val playerVolume = try {
                    player.volume
                } catch (_: RuntimeException) {
                    -1f
                }
                // Pair of current and maximum music stream volume, -1 each when there is no
                // AudioManager or the call fails.
                val streamVolume = try {
                    val audioManager = audioManager
                    (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                        ?: -1) to (audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: -1)
                } catch (_: RuntimeException) {
                    -1 to -1
                }

                val line = VolumeTrace.line(
                    VolumeTrace.Sample(
                        step,
                        playerVolume,
                        null,
                        streamVolume.first,
                        streamVolume.second,
                        focusHeld,
                        AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus),
                        pausedByFocus,
                        ownerNow(),
                        currentFacts()
                    )
                )
                emit("audioDiag", line)
            }, (step * 1000).toLong())
        }
    }

    private fun attachToSurface(player: ExoPlayer) {
        // Whether the contrast pipeline is used depends on whether the FFmpeg video renderer is
        // being installed. The GL flags and bound size reset so the next bindGlIfNeeded binds
        // effects to this player from scratch.
        contrastPipelineInstalled = useContrastPipeline(installFfmpegVideo)
        glBound = false
        glBindBroken = false
        bindingGl = false
        prepareQueued = false
        boundWidth = 0
        boundHeight = 0
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        player.setVideoSurfaceView(surfaceView)
        player.addAnalyticsListener(this)
        player.setVideoFrameMetadataListener(frameClock)
        player.skipSilenceEnabled = false
        player.playWhenReady = true
        // applyEngine compares against this to decide whether a rebuild is needed.
        ffmpegRendererInstalled = installFfmpegVideo
        refreshOutputReady()
    }

    private fun beginDispose(result: MethodChannel.Result?) {
        val looper = player.applicationLooper
        // Disposal must run on the player's application thread.
        if (Looper.myLooper() != looper) {
            val stoppedLooperError = "dispose_looper_stopped"
            // postAtFrontOfQueue runs disposal ahead of other queued work; a false return means
            // the looper is stopped, and the caller gets an error.
            val sent = Handler(looper).postAtFrontOfQueue {
                beginDispose(result)
            }
            if (!sent) {
                result?.error(stoppedLooperError, "Player application looper is stopped", null)
            }
            return
        }

        // The recording tap is ended on every call, repeats included, before the
        // released/in-progress checks.
        val activeTap = recordingTap
        if (activeTap != null) {
            activeTap.end("disposed")
        }

        when {
            // Already released: answer at once. A call during disposal stores its non-null result
            // in disposeResult and returns.
            released -> {
                result?.success(null)
                return
            }
            disposeStarted -> {
                result?.let { disposeResult = it }
                return
            }
        }

        disposeStarted = true
        disposeResult = result

        // Each teardown step is guarded so one failing call can't stop the rest.
        try { player.removeAnalyticsListener(this) } catch (_: RuntimeException) {}
        try { player.clearVideoFrameMetadataListener(frameClock) } catch (_: RuntimeException) {}
        cancelRetry()
        audioGate.cancel()
        openDeferred = false
        // Bumping the tokens makes every pending watchdog and surface timeout return early.
        waitToken++
        surfaceWaitToken++
        ffmpegWatchToken++
        abandonOwnFocus()
        unwatchOtherPlaybacks()
        clearFrameRateMode()
        discardHeldFrame()
        // Muted and paused first, so finishDispose starts from a silent, stopped player.
        try {
            player.volume = 0f
            player.playWhenReady = false
        } catch (_: RuntimeException) {}

        finishDispose()
    }

    private fun bindGlIfNeeded(): Boolean {
        // Returns true when bound, or when there is nothing to bind (no pipeline, not broken);
        // returns false once binding has failed, or while no output surface is ready.
        if (glBound || !contrastPipelineInstalled || glBindBroken) return !glBindBroken
        if (!refreshOutputReady()) return false

        contrastEffect.setEnabled(contrastRequested, true)
        val effect = aiPicture.newEffect(
            { aiHdrOrDrm },
            { contentFps.toDouble() },
            { width: Int, height: Int -> aiTargetWidth > width && aiTargetHeight > height },
            { aiSessionId },
            { aiSourceKnown },
            { status: AiPictureStatus ->
                handler.post {
                    // Drop status updates from a stale session or a torn-down pipeline.
                    if (!released && !disposeStarted && contrastPipelineInstalled &&
                        status.sessionId == aiSessionId
                    ) {
                        emit("aiPicture", status.toMap())
                    }
                }
                Unit
            }
        )

        bindingGl = true
        try {
            player.setVideoEffects(listOf<GlEffect>(effect, contrastEffect))
        } catch (_: RuntimeException) {
            bindingGl = false
            glBindBroken = true
            handler.post(Runnable {
                if (released || disposeStarted) return@Runnable
                requestContrastDirectFallback("processing_error")
            })
            return false
        }
        bindingGl = false
        glBound = true

        // Records the surface frame size the effects were bound at.
        val frame = surfaceView.holder.surfaceFrame
        boundWidth = frame.width()
        boundHeight = frame.height()
        return true
    }
}
