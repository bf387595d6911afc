/*
 * Hosts an ExoPlayer inside a Flutter platform view and drives it from method-channel calls, which
 * onMethodCall dispatches by name. setUrl resets per-source state, picks the AAC decoding route
 * and opens the source. Later calls such as play, seek and track choice act on that open player.
 * Many setters write process-wide flags in AudioFixes, HybridHdr, AacRoute, HeldFrame and
 * AppForeground, so they affect every view. Some of them also reopen the active source at the
 * saved VOD position. The companion holds lazily probed FFmpeg capabilities and the ExclusiveAudio
 * owner that every instance consults before playing.
 */
package com.renrelix.native_video_player

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ProbeAttach
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Media3 marks FfmpegLibrary and other APIs used here as unstable, so the class must opt in with
 * this annotation.
 */
@UnstableApi
class NativeVideoView : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * When null, startRecording answers "failed" and stopRecording answers 0.
     */
    private val recordingTap: PlaybackRecordingTap?
    internal val audioChain: ZunoAudioChain
    /**
     * setClearVoice toggles it, and an active source is reopened so that the change takes effect.
     */
    private val clearVoiceProcessor: ClearVoiceProcessor = ClearVoiceProcessor()
    private val reconnect: ReconnectGate
    /**
     * setUrl and most branches dereference it with no check, so it must be assigned before the
     * first channel call arrives.
     */
    private lateinit var player: ExoPlayer
    /**
     * A negative key skips the exclusive-audio ownership check in play.
     */
    private var playerKey: Int

    /**
     * setUrl compares the incoming URL with this one to decide whether per-source state is wiped
     * or the call counts as a reopen of the same source.
     */
    private var currentUrl: String? = null
    private var vodMode = false
    /**
     * Position in milliseconds used as the start point when a VOD source is reopened.
     */
    private var lastKnownPos = 0L
    @Volatile private var platformAacGaveUp = false
    // Dernier rejet du décodeur AAC de la box pour la source ouverte.
    private var boxFailure: AacRoute.Failure? = null
    /**
     * Mirrors boxFailure != null and is set before openCurrent, so the open sees the chosen route.
     */
    @Volatile private var forceBoxAacDecoder = false
    /**
     * Rebuilt on every setUrl open, keeping only the clear-voice flag from the previous snapshot.
     */
    internal var diag = AudioSnapshot()
    private var diagLastUnderrunSentMs = 0L
    private var lastDiagText: String? = null

    /**
     * -1 means no duration has been reported yet for the current open.
     */
    private var lastSentDuration = -1L
    @Volatile private var ffmpegAudioActive = false

    private var sawFrame = false
    private var suspended = false
    private var qaPhases = false
    private var tagRenderedFrame = false
    /**
     * Null when Dart sends no epoch. The value goes through Number so that both Int and Long
     * arguments convert.
     */
    private var dartEpoch: Int? = null
    private var audioChosenForSession = false
    private var videoChosenForSession = false
    private var videoGaveUp = false
    /**
     * Cleared, together with videoGaveUp, on every new open and on every setEngine call.
     */
    private val triedEngines = HashSet<VideoEngine>()
    private var videoDiagSource: String? = null
    private var videoDiagDecoder: String? = null
    private var videoDiagLast: String? = null
    @Volatile private var aiSourceKnown = false
    /**
     * Set to true on each URL change and paired with aiSourceKnown = false, so a new source counts
     * as HDR or DRM until it is analysed.
     */
    @Volatile private var aiHdrOrDrm = false
    /**
     * 0 means the frame rate is unknown, and setFrameRateMatch applies a rate only when this value
     * is positive.
     */
    @Volatile private var contentFps = 0f
    private var frameRateMatchEnabled = false

    private var behindLiveCount = 0

    private lateinit var preferredEngine: VideoEngine

    private val contrastEffect: VideoContrastEffects
    private var contrastRequested = false
    private var contrastBypassReason: String? = null
    /**
     * Compared with useContrastPipeline(installFfmpegVideo) in setContrast. A mismatch forces a
     * reopen.
     */
    @Volatile private var contrastPipelineInstalled = false
    private var contrastFallbackPosted = false
    private var installFfmpegVideo = false
    private var pausedByFocus = false
    private var disposeStarted = false
    internal var released = false
    private var castSuspended = false
    private var clearVoiceEnabled = false

    /**
     * Set to true by play and to false by pause.
     */
    private var preparePlayRequested = false

    /**
     * Every branch answers result. The recording branches answer later, from the tap's callback.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setUrl" -> {
                dartEpoch = call.argument<Number>("epoch")?.toInt()
                // Only a Boolean true counts. A missing argument or any other type reads as false.
                qaPhases = call.argument<Any>("qaPhases") == true
                tagRenderedFrame = qaPhases || call.argument<Any>("tagRenderedFrame") == true
                // A missing or empty URL is rejected before currentUrl or the player changes.
                val url = call.argument<String>("url")?.takeIf { it.isNotEmpty() } ?: run {
                    result.error("no_url", "setUrl appelé sans url", null)
                    return
                }
                // Runs before the background check, so a source stored for later still starts
                // without the previous recording, AI state or track overrides.
                if (url != currentUrl) {
                    recordingTap?.end("source-changed")
                    aiSourceKnown = false
                    aiHdrOrDrm = true
                    contentFps = 0f
                    val player = player
                    player.trackSelectionParameters =
                        player.trackSelectionParameters.buildUpon().clearOverrides().build()
                    contrastBypassReason = null
                    contrastFallbackPosted = false
                }
                // In the background or during a cast, the source and start position are only
                // stored and suspended is set, and resumeFromBackground opens them later.
                if (castSuspended || !AppForeground.allowsReopen()) {
                    // Hors premier plan ou pendant un cast : on retient la source, ouverte au retour.
                    cancelRetry()
                    applyPreferredTracks(call)
                    currentUrl = url
                    vodMode = call.argument<Boolean>("vod") ?: false
                    lastKnownPos = call.argument<Number>("startMs")?.toLong() ?: 0L
                    suspended = true
                    refuseReopen()
                    result.success(null)
                    return
                }
                cancelRetry()
                // A new URL resets the reconnect gate and the held frame. The same URL counts as
                // an external reopen of the current source.
                if (url != currentUrl) {
                    reconnect.onDifferentUrl()
                    discardHeldFrame()
                    sawFrame = false
                    videoDiagSource = null
                    videoDiagDecoder = null
                    videoDiagLast = null
                } else {
                    reconnect.onExternalReopen()
                }
                behindLiveCount = 0
                currentUrl = url
                vodMode = call.argument<Boolean>("vod") ?: false
                val startMs = call.argument<Number>("startMs")?.toLong() ?: 0L
                lastKnownPos = startMs
                lastSentDuration = -1L
                ffmpegAudioActive = false
                audioChosenForSession = false
                videoChosenForSession = false
                triedEngines.clear()
                videoGaveUp = false
                restorePreferredEngine()
                // The zap counter is keyed by AacRoute.key(url), and the number appears in the
                // fallback message below.
                val zap = PlayerCensus.onZap(AacRoute.key(url))
                emit("audioDiag", "Zap : n°$zap.")
                // Returns the recorded failure when this source must use the box AAC decoder. With
                // no failure, the default route is kept.
                boxFailure = AacRoute.decideForOpen(url, AudioFixes.keepFfmpeg)
                forceBoxAacDecoder = boxFailure != null
                val failure = boxFailure
                if (failure != null) {
                    emit(
                        "audioDiag",
                        "Repli : cette chaîne est jouée par le décodeur AAC de la box (" +
                            "${failure.reason.label} au zap n°${failure.zap} ; zap en cours n°$zap)."
                    )
                }
                platformAacGaveUp = false
                diag = AudioSnapshot(clearVoice = clearVoiceEnabled)
                diagLastUnderrunSentMs = 0L
                lastDiagText = null
                applyPreferredTracks(call)
                // Only VOD with a positive start seeks. For example, vod=true and startMs=90000
                // give openCurrent(90000), while live or startMs=0 gives null.
                openCurrent(if (vodMode && startMs > 0) startMs else null)
                // Armed only after openCurrent, so the watchdog covers the open that has just
                // started.
                armFfmpegReadyWatchdog()
                result.success(null)
            }

            "play" -> {
                // A refused reopen still reports success, so Dart sees no error.
                if (refuseReopen()) {
                    result.success(null)
                    return
                }
                // For example, playerKey 2 while owner is 5 is a silent no-op. An owner of null or
                // 2 lets playback continue.
                if (this.playerKey >= 0 && owners.owner != null &&
                    owners.owner != this.playerKey
                ) {
                    // Une autre instance détient la sortie audio.
                    result.success(null)
                    return
                }
                // A suspended view has no open source, so play goes through the resume path
                // instead of player.play().
                if (suspended) {
                    resumeFromBackground()
                    result.success(null)
                    return
                }
                // Cleared before requestOwnFocus, so the check below sees only a pause set by this
                // focus request.
                pausedByFocus = false
                preparePlayRequested = true
                requestOwnFocus()
                // The volume is left as it is while the reconnect gate holds the player muted.
                if (!reconnect.holdMute && !pausedByFocus) {
                    player.volume = 1f
                }
                player.play()
                result.success(null)
            }

            "pause" -> {
                // Both flags are cleared so that a later focus gain or prepare does not restart
                // playback.
                pausedByFocus = false
                preparePlayRequested = false
                player.pause()
                result.success(null)
            }

            "seekTo" -> {
                val ms = call.argument<Number>("ms")?.toLong() ?: 0L
                val duration = player.duration
                // With duration 60000, ms=75000 gives 60000. With the duration unset
                // (C.TIME_UNSET), ms=1200 stays 1200 and any negative value becomes 0.
                val target = if (duration != C.TIME_UNSET && duration > 0) {
                    ms.coerceIn(0, duration)
                } else if (ms >= 0) {
                    ms
                } else {
                    0L
                }
                player.seekTo(target)
                // The position is stored and emitted right away from the target, without waiting
                // for the player to report it.
                lastKnownPos = target
                emit("position", target)
                result.success(null)
            }

            "selectTrack" -> {
                // The flag is set even when the indexes turn out to be invalid or the group is not
                // audio.
                audioChosenForSession = true
                val group = call.argument<Int>("group") ?: -1
                val index = call.argument<Int>("index") ?: -1
                val ref = player.currentTracks.groups
                // The defaults of -1 fall outside both ranges, so missing arguments end in a
                // bad_track error.
                if (group in 0..<ref.size) {
                    val trackGroup = ref[group]
                    if (index in 0..<trackGroup.length) {
                        val p = player
                        // setOverrideForType replaces any existing override of the same track
                        // type, and the type is re-enabled in case disableText turned it off.
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(trackGroup.type, false)
                            .setOverrideForType(TrackSelectionOverride(trackGroup.mediaTrackGroup, index))
                            .build()
                        result.success(null)
                        return
                    }
                    result.error("bad_track", "piste inconnue", null)
                    return
                }
                result.error("bad_track", "groupe inconnu", null)
            }

            "setOutput48k" -> {
                // A non-Boolean argument counts as false.
                val on = call.arguments as? Boolean ?: false
                val changed = on != AudioFixes.output48k
                AudioFixes.output48k = on
                audioChain.outputSampleRateHz = AudioFixes.outputSampleRate(on)
                // Reopens only when the value actually changed and a source is playing. For VOD
                // the position is captured first so that playback resumes there.
                if (changed && !released) {
                    emit("audioDiag", if (on) "Sortie : essai 48 kHz allumé (rééchantillonnage dans l'app avant l'AudioTrack)." else "Sortie : fréquence du flux (défaut).")
                    if (probeIsPlaying()) {
                        if (vodMode && player.currentPosition > 0) lastKnownPos = player.currentPosition
                        openCurrent(if (vodMode) lastKnownPos else null)
                    }
                }
                result.success(null)
            }

            "setKeepFfmpeg" -> {
                AudioFixes.keepFfmpeg = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setEngine" -> {
                val engine = VideoEngine.fromWire(call.arguments as? String)
                // When H.264 FFmpeg decoding is missing, the engine is reported and
                // preferredEngine stays as it was.
                if (engine == VideoEngine.FFMPEG && !ffmpegVideoReady) {
                    // Le décodeur vidéo FFmpeg n'est pas disponible : on le signale sans changer de moteur.
                    emitEngine("ffmpeg")
                    result.success(null)
                    return
                }
                preferredEngine = engine
                triedEngines.clear()
                videoGaveUp = false
                val ref = currentUrl
                // The second argument tells applyEngine whether a source is loaded.
                applyEngine(engine, ref != null)
                result.success(null)
            }

            "setPreferPlatformAac" -> {
                AudioFixes.preferPlatformAac = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setImmediateHandoff" -> {
                AudioFixes.immediateHandoff = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "disableText" -> {
                val player = player
                // Text overrides are cleared before the type is disabled, and empty cues are then
                // emitted so that any visible subtitle disappears.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()

                emit("cues", "")
                result.success(null)
            }

            "startRecording" -> {
                val path = call.arguments as? String
                val tap = recordingTap
                // Answers "failed" with no tap, no path, or while the view is being released.
                if (tap == null || path == null || released || disposeStarted) {
                    result.success("failed")
                } else {
                    // The reply is deferred to the tap's callback, where "ok" becomes the duration
                    // in milliseconds and any other status is passed through as a string.
                    tap.start(player, path) { res, millis ->
                        result.success(if (res == "ok") millis else res)
                    }
                }
            }

            "stopRecording" -> {
                val tap = recordingTap
                if (tap != null) tap.stop { res, millis ->
                    result.success(if (res == "ok") millis else res)
                } else {
                    // Without a tap there is nothing to stop, so a zero duration is reported.
                    result.success(0L)
                }
            }

            "setLegacyHoldFrame" -> {
                // This and the setters below write shared objects, so they affect every view and
                // take effect on the next use, without a reopen.
                HeldFrame.legacy = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setHdrCompat" -> {
                HybridHdr.manual = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setHybridHdrOff" -> {
                HybridHdr.autoOff = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setSessionWideFallback" -> {
                AacRoute.sessionWide = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setClearVoice" -> {
                val on = call.arguments as? Boolean ?: false
                // An unchanged value returns early, which avoids a needless reopen.
                if (on == clearVoiceEnabled) { result.success(null); return }
                clearVoiceEnabled = on
                clearVoiceProcessor.setEnabled(on)
                // A live player is reopened so that the processor is attached. Otherwise only the
                // audio attributes are refreshed.
                if (!released && currentUrl != null && player.playbackState != Player.STATE_IDLE) {
                    // Source active : on la rouvre pour brancher le traitement.
                    if (vodMode && player.currentPosition > 0) lastKnownPos = player.currentPosition
                    openCurrent(if (vodMode) lastKnownPos else null)
                } else if (!released) {
                    player.setAudioAttributes(movieAudioAttributes(), AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus))
                }
                result.success(null)
            }

            "setBackgroundFlutterOnly" -> {
                AppForeground.flutterOnly = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "suspend" -> {
                // The view suspends only in flutterOnly mode or when reopening is not allowed. In
                // every other case the call is a no-op.
                if (!AppForeground.flutterOnly && AppForeground.allowsReopen()) {
                    result.success(null)
                    return
                }
                suspendForBackground()
                result.success(null)
            }

            "resume" -> {
                if (refuseReopen()) {
                    result.success(null)
                    return
                }
                resumeFromBackground()
                result.success(null)
            }

            "setAudioProbe" -> {
                val on = call.arguments as? Boolean ?: false
                // True only on a transition from off to on.
                val turnedOn = on && !AudioFixes.probe
                AudioFixes.probe = on
                setProbeEnabled(AudioFixes.probe)
                // Turning the probe off clears every probe field and pushes the cleaned snapshot.
                if (!AudioFixes.probe && !released) {
                    diag = diag.copy(
                        probeStatus = null,
                        probeLevels = emptyList(),
                        probeClipped = false,
                        probeMuted = false,
                        probeDrops = 0,
                        probeDetail = null,
                    )
                    sendAudioDiag()
                } else if (ProbeAttach.shouldReopen(turnedOn, probeIsPlaying())) {
                    emit("audioDiag", "Sonde : allumée. On rouvre la chaîne pour la brancher, sans changer les échantillons.")
                    if (vodMode && player.currentPosition > 0) lastKnownPos = player.currentPosition
                    openCurrent(if (vodMode) lastKnownPos else null)
                } else if (turnedOn && !released) {
                    emit("audioDiag", "Sonde : allumée. Branchée à la prochaine ouverture, sans changer les échantillons.")
                }
                result.success(null)
            }

            "silence" -> {
                silenceForHandoff()
                result.success(null)
            }
            "suspendForCast" -> {
                recordingTap?.end("source-changed")
                // Set before suspending, so a setUrl during the cast only stores the source.
                castSuspended = true
                cancelRetry()
                suspendForBackground()
                result.success(null)
            }
            "resumeAfterCast" -> {
                // Cleared before refuseReopen, so the cast no longer blocks the resume.
                castSuspended = false
                if (!refuseReopen()) resumeFromBackground()
                result.success(null)
            }
            "setFrameRateMatch" -> {
                frameRateMatchEnabled = call.arguments as? Boolean ?: false
                // Turning the feature off clears the mode. Turning it on applies a rate only when
                // contentFps is already known.
                if (!frameRateMatchEnabled) {
                    clearFrameRateMode()
                } else if (contentFps > 0f) {
                    applyFrameRate(contentFps)
                }
                result.success(null)
            }
            "setContrast" -> {
                contrastRequested = call.arguments as? Boolean ?: false
                // Availability is passed along, and the result reports whether contrast is
                // actually applied, which can differ from the request.
                contrastEffect.setEnabled(contrastRequested, contrastAvailable())
                // Le pipeline installé ne correspond plus au réglage : on rouvre.
                if (contrastPipelineInstalled != useContrastPipeline(installFfmpegVideo)) reopenForContrastPipeline()
                emitImageCaps()
                result.success(contrastApplied())
            }
            "setAndroidFocus" -> {
                AudioFixes.androidFocus = call.arguments as? Boolean ?: false
                result.success(null)
            }
            "dispose" -> beginDispose(result)
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Lazy, so FfmpegLibrary is queried once per process, on first access.
         */
        private val ffmpegAac: Boolean by lazy {
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)
        }
        private val ffmpegMp2: Boolean by lazy {
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)
        }
        /**
         * True when FFmpeg can decode either AAC or MPEG Layer II audio.
         */
        internal val ffmpegReady: Boolean by lazy { ffmpegAac || ffmpegMp2 }
        /**
         * Checks H.264 support only, and setEngine refuses FFMPEG when this is false.
         */
        val ffmpegVideoReady: Boolean by lazy {
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264)
        }

        // Instance qui détient la sortie audio, partagée entre toutes les vues.
        val owners: ExclusiveAudio = ExclusiveAudio()
    }

}
