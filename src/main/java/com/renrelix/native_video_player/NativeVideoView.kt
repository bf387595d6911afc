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

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.AudioPlaybackCallback
import android.media.AudioPlaybackConfiguration
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.effect.GlEffect
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.ai.AiPictureStatus
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioDiagnosis
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.AudioSpectrum
import com.renrelix.native_video_player.logic.AudioStages
import com.renrelix.native_video_player.logic.CodecOrder
import com.renrelix.native_video_player.logic.DecoderFallback
import com.renrelix.native_video_player.logic.DisplayModeOption
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.FrameCopyGate
import com.renrelix.native_video_player.logic.FrameRateMatch
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.LowRamBuffer
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.NamedCodec
import com.renrelix.native_video_player.logic.PictureHealth
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PictureTune
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ProbeAttach
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.SpokenCandidate
import com.renrelix.native_video_player.logic.SpokenTrackChoice
import com.renrelix.native_video_player.logic.VideoCadenceWindow
import com.renrelix.native_video_player.logic.VideoCandidate
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoOutputMeasurement
import com.renrelix.native_video_player.logic.VideoRelease
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import com.renrelix.native_video_player.logic.VideoSurfaceSize
import com.renrelix.native_video_player.logic.VideoTrackChoice
import com.renrelix.native_video_player.logic.VolumeTrace
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Vue vidéo native (SurfaceView + ExoPlayer) exposée à Flutter comme Platform View.
 *
 * Native media player hosted as a Flutter platform view.
 *
 * Playback is delegated to the Media3 ExoPlayer engine.
 *
 * Acts as the platform view, the handler for calls from Dart and an ExoPlayer analytics listener
 * at once; qaViewId also names the channel, so each view has its own.
 *
 * Serves at once as the Flutter platform view, the method-call handler and the player's analytics
 * listener, so every override below reports on the same player and shares this object's state.
 *
 * Acts as its own Flutter method handler and analytics listener; rebuildPlayer detaches this from
 * the old player before releasing it.
 *
 * Media3 marks FfmpegLibrary and other APIs used here as unstable, so the class must opt in with
 * this annotation.
 */
@UnstableApi
class NativeVideoView(
    internal val appContext: Context,
    messenger: BinaryMessenger,
    private val qaViewId: Int,
    recording: Boolean,
    private val novaTubeAutoQuality: Boolean,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /** Session de mesure de la taille de sortie : génération, URL, lecteur mesuré et mode GL. */
    /** Ties output-size samples to the playback session that produced them. */
    /**
     * One immutable snapshot of what an output-size report belongs to, kept in outputSizeSession
     * so it can be read and replaced as a whole from any thread.
     *
     * Snapshot of the session a measured size belongs to; a size is emitted only while this same
     * instance is still current.
     *
     * A plain class, so two sessions are equal only when they are the same object, unlike the data
     * classes here.
     */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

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
     * Bail de lecture audio IA, fermé après une libération native confirmée.
     *
     * Taken in prepareCurrent only while null, so repeated opens reuse one lease instead of
     * acquiring again.
     */
    private var aiPlaybackLease: AutoCloseable? = null
    /**
     * The ai* fields and contentFps are read through the lambdas given to aiPicture.newEffect in
     * bindGlIfNeeded, so the effect sees the current value at every read rather than a copy taken
     * at bind time.
     *
     * Sent as sessionId in aiPicture events.
     *
     * Copies sessions.generation each time a session opens.
     *
     * Volatile, like the other marked fields, so a thread other than the main one always reads the
     * latest write.
     */
    @Volatile
    private var aiSessionId = 0
    @Volatile
    private var aiSourceKnown = false
    @Volatile
    private var aiTargetHeight = 0
    /**
     * Set by updateContrastSurfaceSize to the contrast buffer size, or to the view size when there
     * is no buffer.
     */
    @Volatile
    private var aiTargetWidth = 0
    // Set once an audio track is chosen for the session, either automatically or
    // because an audio override is already in place.
    private var audioChosenForSession = false
    private var audioDecodersHere = 0
    /*
     * Nos propres comptes audio, reportés sur [PlayerCensus] lors d'une fermeture forcée.
     */
    /**
     * Audio tracks and decoders this view holds open, mirrored into the global PlayerCensus and
     * never decremented below zero.
     */
    private var audioTracksHere = 0
    /**
     * elapsedRealtime stamp of bitrateEstimate; sampleReserve treats an estimate older than 8 s as
     * 0.
     */
    private var bandwidthAt = 0L
    /**
     * Counts live-edge recoveries since the last READY or first frame, and is bounded by
     * maxBehindLive.
     */
    private var behindLiveCount = 0
    /**
     * While bindingGl is set, onOutputSurfaceChanged ignores surface changes; glBound plus
     * boundWidth/boundHeight record the surface size at binding time.
     */
    private var bindingGl = false
    /** Estimation de débit utilisée pour le choix de piste vidéo. */
    private var bitrateEstimate = 0L
    private var boundHeight = 0
    private var boundWidth = 0
    // Dernier rejet du décodeur AAC de la box pour la source ouverte.
    /**
     * Records the AacRoute.markFailed result for the current URL when the box AAC fallback is
     * chosen.
     */
    private var boxFailure: AacRoute.Failure? = null
    /**
     * Counts consecutive reserve samples taken while buffering and drops back to 0 on any sample
     * that is not buffering.
     */
    private var bufferingSamples = 0
    /** Octets chargés, utilisés pour le choix de piste vidéo. */
    private var bytesLoaded = 0L
    private var castSuspended = false
    // mode Voix claire
    private var clearVoiceEnabled = false
    /**
     * 0 means the frame rate is unknown, and setFrameRateMatch applies a rate only when this value
     * is positive.
     */
    @Volatile
    private var contentFps = 0f
    /**
     * Non-null makes contrastAvailable false and takes precedence in contrastReason;
     * emitNativeAiStatus maps its values to reason codes.
     *
     * Holds the first bypass reason; while it is set and no reopen is pending,
     * requestContrastDirectFallback returns false.
     */
    private var contrastBypassReason: String? = null
    /**
     * True from posting the direct-path reopen until it runs, so duplicate requests return true
     * without posting twice.
     */
    private var contrastFallbackPosted = false
    /** Vrai tant que le chemin contraste est actif pour cette session. */
    /**
     * openCurrent compares this with useContrastPipeline(installFfmpegVideo), and a mismatch
     * rebuilds the player.
     *
     * Compared with useContrastPipeline(installFfmpegVideo) in setContrast. A mismatch forces a
     * reopen.
     */
    @Volatile
    private var contrastPipelineInstalled = false
    private var contrastRequested = false
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null
    /**
     * setUrl compares the incoming URL with this one to decide whether per-source state is wiped
     * or the call counts as a reopen of the same source.
     */
    private var currentUrl: String? = null
    /**
     * When set, openCurrent sends it back to Dart as "ack".
     *
     * Null when Dart sends no epoch. The value goes through Number so that both Int and Long
     * arguments convert.
     */
    private var dartEpoch: Int? = null
    private var decoderReadyAtMs = 0L
    private var deferredStartMs: Long? = null
    private var deferredToken = 0
    private var diagCapsSent = false
    /**
     * Time of the last underrun report, used to space reports at least 30 s apart.
     */
    private var diagLastUnderrunSentMs = 0L
    private var disposeResult: MethodChannel.Result? = null
    private var disposeStarted = false
    /**
     * Bumped on dispose so a token captured by an earlier dispose wait no longer matches.
     */
    private var disposeWaitToken = 0
    @Volatile
    private var ffmpegAudioActive = false
    private var ffmpegRendererInstalled = false
    /**
     * Bumped on every arm and in beginDispose; a pending FFmpeg watchdog acts only if this still
     * equals the value it captured when it was armed.
     */
    private var ffmpegWatchToken = 0
    private var focusHeld = false
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Mirrors boxFailure != null and is set before openCurrent, so the open sees the chosen route.
     *
     * When true, preferFfmpegFor rejects MPEG-L2, the value feeds the AAC decision, and
     * requestBoxAudioFallback will not run again.
     */
    @Volatile
    private var forceBoxAacDecoder = false
    private var frameRateMatchEnabled = false
    /**
     * When true, clearFrameRateMode writes previousPreferredDisplayModeId back to the window.
     */
    private var frameRateModeApplied = false
    private var framesWhenHeldShown = 0
    private var glBindBroken = false
    private var glBound = false
    /**
     * Start of the current run of invisible frames; zero means no such run is in progress.
     */
    private var glZeroSinceMs = 0L
    internal var heardReady = false
    /**
     * A failure shows this bitmap only if sawFrame is also true; otherwise it shows buffering.
     */
    private var heldBitmap: Bitmap? = null
    private var installFfmpegVideo = false
    private var lastCopyAt = 0L
    /**
     * Last redacted diagnostic text that was pushed, so an identical diagnostic is never emitted
     * twice in a row.
     */
    private var lastDiagText: String? = null
    /** Elapsed realtime (ms) of the most recently rendered frame, or 0 before the first. */
    /**
     * Written by the frame listener thread and read elsewhere, hence volatile.
     */
    @Volatile
    private var lastFrameAtMs = 0L
    /**
     * Position reused as the reopen point for VOD retries and for AudioHandoff on resume.
     *
     * Position in milliseconds used as the start point when a VOD source is reopened.
     *
     * VOD position floor used when reopening, so a player reset to 0 does not lose the viewer's
     * place.
     */
    private var lastKnownPos = 0L
    internal var lastPlaybackLine: String? = null
    private var lastReportedOutputOrigin: String? = null
    /**
     * Together with the origin below, lets emitMeasuredOutputSize skip repeat reports.
     */
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    /**
     * Time of the last cadence poll, used to space samples at least 2 s apart; 0 forces the next
     * poll to run.
     */
    private var lastVideoCadencePollMs = 0L
    /**
     * State of a deferred open: the generation it belongs to and the start position to prepare
     * from.
     */
    private var openDeferred = false
    private var outputReady = false
    /**
     * Example: owedTrackReleases 1 and audioTracksHere 2; the first close only drops the debt to
     * 0, and the second brings the count to 1 and updates the census.
     */
    private var owedDecoderReleases = 0
    /**
     * Counts moved here by forceCloseOurAudio once they have been reported as closed to
     * PlayerCensus.
     */
    // Fermetures à absorber avant de décompter les pistes et décodeurs de cette vue.
    private var owedTrackReleases = 0
    /**
     * Set when playback stopped for a focus loss; a successful focus grant clears it, and a retry
     * carries it into openCurrent.
     */
    private var pausedByFocus = false
    /**
     * Kept so cancelRetry can remove the runnable from handler before it runs.
     *
     * The retry currently posted on handler, if any; scheduleRetry cancels it before posting a new
     * one.
     */
    private var pendingRetry: Runnable? = null
    /**
     * Once set, requestFfmpegAfterPlatformFailure and requestBoxAudioFallback both return early,
     * so each fallback happens at most once per view.
     */
    @Volatile
    private var platformAacGaveUp = false
    private var playbackCallback: AudioPlaybackCallback? = null
    /**
     * Preferred audio language; null or blank leaves the language preference as it already is in
     * the track selection parameters.
     */
    private var prefAudio: String? = null
    /**
     * Read inside the codec selector on every decoder query, so a change affects later decoder
     * lookups.
     */
    @Volatile
    private var preferSoftwareVideo = false
    /**
     * Flushed by onOutputSurfaceChanged once no pending buffer size is applied.
     */
    private var prepareQueued = false
    /**
     * Holds the window's preferred display mode from before the first switch, captured only while
     * frameRateModeApplied is false so that later switches never overwrite it.
     */
    private var previousPreferredDisplayModeId = 0
    private var qaDecoderReadyAt = 0L
    private var qaFirstFrameSeen = false
    /**
     * Turns on the NovaTubeQA timing logs. qaDecoderReadyAt and qaFirstFrameSeen exist only to
     * feed them.
     */
    private var qaPhases = false
    private var queuedStartMs: Long? = null
    private var readyThisSession = false
    /**
     * Once true, emit sends nothing, considerPictureFallback returns early and canCopyCurrentFrame
     * is false.
     *
     * Set once by finishDispose; nearly every entry point returns early once it is true.
     */
    internal var released = false
        private set
    /**
     * Frame copying and the native AI status report both wait until this is true.
     *
     * openCurrent shows the held frame only when a frame was seen and a bitmap is stored.
     */
    private var sawFrame = false
    /**
     * Zero means no session is open, and fresh() then rejects every analytics event.
     */
    private var sessionOpenedAt = 0L
    /**
     * Same token scheme as ffmpegWatchToken, but for the 800 ms surface timeout.
     *
     * Bumped whenever a queued prepare is flushed, so an earlier surface timeout's token becomes
     * stale.
     */
    private var surfaceWaitToken = 0
    /**
     * True while the chain is torn down in the background; resumeFromBackground acts only while it
     * is set.
     */
    private var suspended = false
    private var tagRenderedFrame = false
    /**
     * True while Dart holds a cadence value, so that a single null is emitted to clear it.
     */
    private var videoCadencePublished = false
    /**
     * Latched per session so that the automatic video choice is made at most once.
     */
    private var videoChosenForSession = false
    private var videoDecoderReady = false
    private var videoDiagDecoder: String? = null
    /**
     * Only lines that differ from videoDiagLast are emitted.
     */
    private var videoDiagLast: String? = null
    private var videoDiagSource: String? = null
    /**
     * Either this or videoGaveUp makes considerPictureFallback return without checking the
     * picture.
     *
     * Set while a fallback reopen is posted, so repeated signals before it runs post nothing more.
     */
    private var videoFallbackPosted = false
    /**
     * Once set, takeVideoFallback answers true at once and asks DecoderFallback for nothing more.
     */
    private var videoGaveUp = false
    private var vodMode = false
    /**
     * Re-arming the volume trace bumps this, which silences all ten samples still pending from the
     * earlier round.
     *
     * Bumped by silenceForHandoff on every new session, like waitToken, surfaceWaitToken and
     * ffmpegWatchToken, so work tied to an older value can see it is out of date.
     */
    private var volumeTraceToken = 0
    /**
     * Each deferral takes a fresh waitToken for its timeout, and onGlobalTracks bumps it when it
     * prepares, so that timeout's token no longer matches.
     */
    private var waitToken = 0
    private val surfaceView = SurfaceView(appContext)
    // Dernière image gardée, affichée pendant les transitions entre deux sessions.
    /** Image figée affichée par-dessus la surface ; masquée par [hideHeldFrame]. */
    /**
     * While this is visible, canCopyCurrentFrame returns false, so no new frame is copied while
     * one is already held.
     *
     * Its visibility decides whether STATE_READY may clear the buffering state.
     *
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
     * Receives renderer diagnostics posted from the renderers factory and runs scheduled retries;
     * cancelRetry removes the pending one from it.
     *
     * Posting through this main-looper handler runs callbacks on the main thread before they touch
     * player and view state.
     *
     * Bound to the main looper, so every runnable posted here runs on the UI thread, in the order
     * it was posted.
     *
     * Main-looper handler; every posted reopen runs on the main thread.
     *
     * Every posted loop and callback here runs on the main thread through this handler.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * When non-null, buildConfiguredPlayer wraps the media source factory in a
     * RecordingMediaSourceFactory with it.
     *
     * When null, startRecording answers "failed" and stopRecording answers 0.
     *
     * Built only when recording is requested; each line it produces is forwarded to Dart as a
     * "recording" event.
     */
    private val recordingTap: PlaybackRecordingTap? =
        if (recording) {
            PlaybackRecordingTap(appContext, handler, ViewCallback(4, this) as (String) -> Unit)
        } else null
    private val aiPicture = AiPictureEngine.get(appContext.applicationContext)
    private val aiLeaseOwner = Any()
    /**
     * Set to true on each URL change and paired with aiSourceKnown = false, so a new source counts
     * as HDR or DRM until it is analysed.
     *
     * Starts true, so the AI picture path treats a source as HDR or DRM until told otherwise.
     */
    @Volatile
    private var aiHdrOrDrm = true
    /**
     * -1 means no duration has been reported yet for the current open.
     */
    private var lastSentDuration = -1L
    /**
     * Its holdMute flag stops a focus resume from restoring the volume.
     */
    private val reconnect = ReconnectGate()
    /**
     * Allows one PixelCopy at a time and judges on completion whether the copy still matches the
     * session.
     */
    private val frameCopies = FrameCopyGate()
    /**
     * A second Handler on the same main looper as handler.
     */
    private val frameCopyHandler = Handler(Looper.getMainLooper())
    /**
     * Capped at 3: a threshold of 5 gives 3 and a threshold of 1 gives 1. At zero or below,
     * behind-live errors go straight to the reconnect path.
     */
    private val maxBehindLive = minOf(BuildConfig.VOD_DEAD_SEEK_THRESHOLD, 3)
    /**
     * Safe cast; when the service is missing, plannedTypes returns an empty list.
     *
     * Null when the service is missing; abandonOwnFocus then stops before calling it.
     */
    private val audioManager: AudioManager? = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Defaults to true when openCurrent gets no playWhenReady; own focus is requested only while
     * it is true.
     *
     * Set to true by play and to false by pause.
     */
    private var preparePlayRequested = true
    /**
     * Focus changes can arrive on another thread, so they are posted onto handler before being
     * handled.
     */
    // Perte du focus : pause ; retour du focus : reprise si c'est nous qui avions mis en pause.
    private val focusListener: AudioManager.OnAudioFocusChangeListener = AudioFocusRelay(this)
    /**
     * FlagSupplier 4 reads AudioFixes.immediateHandoff at each call instead of capturing its value
     * now.
     */
    private val audioGate = AudioGate(FlagSupplier(4) as () -> Boolean)
    /**
     * Forwards the live audio track count to Dart; hooked up in init through
     * PlayerCensus.watchTracks.
     */
    private val trackWatcher: (Int) -> Unit = ViewCallback(0, this) as (Int) -> Unit
    /**
     * Its generation is compared against captured values to discard work from an older session.
     *
     * Its generation is compared by every posted callback and deferred step to spot a newer
     * session.
     *
     * Its generation is read before posting work so the posted lambda can tell whether the session
     * has changed in the meantime.
     */
    private val sessions = PlaybackSession()
    private val rendererWindow = Timeline.Window()
    /**
     * setClearVoice toggles it, and an active source is reopened so that the change takes effect.
     */
    private val clearVoiceProcessor = ClearVoiceProcessor()
    // Each probe reports to onProbe through its Probe*Callback, a function reference typed
    // (String, Judgement) -> Any? whose invoke returns Unit.
    private val probeDecoder =
        AudioProbeProcessor("decodeur", ProbeDecoderCallback(this) as (String, AudioSpectrum.Judgement) -> Unit)
    private val probeVoice =
        AudioProbeProcessor("voix_claire", ProbeVoiceCallback(this) as (String, AudioSpectrum.Judgement) -> Unit)
    private val probeSilence =
        AudioProbeProcessor("silence", ProbeSilenceCallback(this) as (String, AudioSpectrum.Judgement) -> Unit)
    private val probeSink =
        AudioProbeProcessor("audiotrack", ProbeSinkCallback(this) as (String, AudioSpectrum.Judgement) -> Unit)
    /**
     * The four probes are interleaved with clearVoiceProcessor, each tagged with its own label for
     * its onProbe reports.
     */
    internal val audioChain = ZunoAudioChain(probeDecoder, clearVoiceProcessor, probeVoice, probeSilence, probeSink)
    /**
     * Reset on every open and rebuilt by onProbe.
     *
     * Rebuilt on every setUrl open, keeping only the clear-voice flag from the previous snapshot.
     *
     * Replaced with copy rather than changed in place, so a snapshot already handed out keeps its
     * values.
     *
     * requestFfmpegAfterPlatformFailure copies it with a new note.
     */
    internal var diag = AudioSnapshot()
    internal var heard: List<Heard> = emptyList()
    // Formats que la sortie de la box accepte en passthrough (AC-3, E-AC-3, DTS).
    private val outputCaps: String = run {
        var caps = "Sortie de la box : inconnue"
        try {
            val capabilities = AudioCapabilities.getCapabilities(appContext)
            caps = "Sortie de la box : AC-3 " + outputCapsYn(capabilities, C.ENCODING_AC3) + ", E-AC-3 " +
                outputCapsYn(capabilities, C.ENCODING_E_AC3) + ", DTS " + outputCapsYn(capabilities, C.ENCODING_DTS) + ", " +
                capabilities.maxChannelCount + " voies max"
        } catch (e: Throwable) {
        }
        caps
    }
    /**
     * A value of -1 means not registered with owners; finishDispose sets it to -1 after
     * unregistering.
     *
     * Negative means no key; openCurrent only claims exclusive audio when it is 0 or more.
     *
     * Compared with owners.owner in resumeAfterForeground; a negative key skips that ownership
     * check.
     *
     * A value of -1 means the view has no key, and then unmuteIfThisSession skips the
     * exclusive-audio owner check.
     *
     * A negative key skips the exclusive-audio ownership check in play.
     *
     * Stays -1 until owners.register returns a key in init; foregroundId works the same way with
     * AppForeground.watch.
     */
    private var playerKey = -1
    /**
     * A value of -1 means no AppForeground watch is active.
     */
    private var foregroundId = -1
    /**
     * The engine the user chose; videoEngine below is the one in effect, and
     * restorePreferredEngine brings the two back together.
     */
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
    /**
     * Engines already tried in this view; each is added before a fallback reopen and passed to
     * DecoderFallback.next with every later picture signal.
     *
     * Cleared, together with videoGaveUp, on every new open and on every setEngine call.
     */
    private val triedEngines = HashSet<VideoEngine>()
    /** Frames rendered so far. */
    /**
     * Atomic because the frame metadata listener increments it off the main handler thread.
     *
     * Atomic frame counter, zeroed by resetPictureClock and copied into framesWhenHeldShown when
     * the held frame appears.
     *
     * Atomic because frameClock runs on the playback thread while positionPump reads the count on
     * the main thread.
     */
    private val renderedFrames = AtomicInteger(0)
    /**
     * Called on the playback thread for each video frame; only frames that GlSurfaceGate counts as
     * visible update the rendered count and the output size.
     */
    private val frameClock = VideoFrameMetadataListener { _: Long, _: Long, format: Format, _: MediaFormat? ->
        val now = SystemClock.elapsedRealtime()
        if (!GlSurfaceGate.countsAsVisibleFrame(contrastPipelineInstalled, format.sampleMimeType, format.width, format.height)) {
            // Marks the start of an invisible run; later invisible frames measure the elapsed time
            // from this point.
            if (glZeroSinceMs == 0L) {
                glZeroSinceMs = now
            }
            val anyRendered = renderedFrames.get() > 0
            // Trop longtemps sans frame visible : on bascule vers le rendu direct.
            if (GlSurfaceGate.abandonZeroOutput(now - glZeroSinceMs, anyRendered)) {
                // The fallback is posted to the handler and re-checks released and disposeStarted,
                // because disposal may begin before the post runs.
                handler.post(ViewAction(4, this))
            }
            return@VideoFrameMetadataListener
        }
        // A visible frame ends the invisible run.
        glZeroSinceMs = 0L
        renderedFrames.incrementAndGet()
        lastFrameAtMs = now
        observeGlOutputSize(format)
    }
    private val videoCadenceWindow = VideoCadenceWindow()
    /**
     * Atomic because observeGlOutputSize reads and swaps these outside the main-thread posts that
     * later check them.
     */
    // Session the output-size samples belong to; replaced on every new input format.
    private val outputSizeSession = AtomicReference<OutputSizeSession?>(null)
    private val postedOutputSize = AtomicReference<ObservedOutputSize?>(null)
    private var reserve = NovaLiveReserve()
    /**
     * The last maxVideoBitrate that sampleReserve wrote; when the live parameter differs,
     * sampleReserve leaves it alone.
     *
     * Int.MAX_VALUE means no reserve cap. silenceForHandoff lifts the player's bitrate limit only
     * while that limit still equals this value.
     *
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
     * considerPictureFallback checks ::player.isInitialized before reading it.
     *
     * setUrl and most branches dereference it with no check, so it must be assigned before the
     * first channel call arrives.
     *
     * Must be assigned before any callback uses it; reading it earlier throws
     * UninitializedPropertyAccessException.
     *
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
        playerKey = owners.register(ViewSupplier(0, this))
        // Both loops first run after their delay, so the constructor has finished and the player
        // exists.
        handler.postDelayed(positionPump, 500)
        handler.postDelayed(pictureWatch, 2000)
        // Posted so the caps are emitted on a later main-loop turn, after construction.
        handler.post(ViewAction(0, this))
        watchOtherPlaybacks()
        // The three callbacks report the background state to Dart, suspend on going to background
        // and resume on return.
        foregroundId = AppForeground.watch(
            ViewCallback(1, this) as (Boolean) -> Unit,
            ViewSupplier(1, this) as () -> Unit,
            ViewSupplier(5, this) as () -> Unit,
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

    // « oui » quand la sortie de la box accepte ce codage en passthrough, sinon « non ».
    private fun outputCapsYn(capabilities: AudioCapabilities, encoding: Int): String =
        if (capabilities.supportsEncoding(encoding)) "oui" else "non"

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
        val target = FrameRateMatch.INSTANCE.pick(true, fps, modes, current) ?: return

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
        handler.postDelayed(ViewIntPairAction(this, round, generationAtArm, 1), FFMPEG_READY_TIMEOUT_MS)
    }

    private fun armSurfaceTimeout() {
        val round = ++surfaceWaitToken
        val generationAtArm = sessions.generation
        // Fires after 800 ms, and only while a prepare is still queued for the same session.
        handler.postDelayed(ViewIntPairAction(this, round, generationAtArm, 0), 800L)
    }

    private fun armVolumeTrace() {
        val round = ++volumeTraceToken
        val generationAtArm = sessions.generation

        // One diagnostic sample per second for the first ten seconds.
        // Step n is posted at n × 1000 ms, so samples fall at 1 s through 10 s.
        (1..10).forEach { step ->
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
            // postAtFrontOfQueue runs disposal ahead of other queued work; a false return means
            // the looper is stopped, and the caller gets an error.
            val sent = Handler(looper).postAtFrontOfQueue(ViewResultAction(this, result, 1))
            if (!sent) {
                result?.error("dispose_looper_stopped", "Player application looper is stopped", null)
            }
            return
        }

        // The recording tap is ended on every call, repeats included, before the
        // released/in-progress checks.
        recordingTap?.end("disposed")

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
            ViewSupplier(2, this) as () -> Boolean,
            ViewSupplier(3, this) as () -> Double,
            ViewIntPairFunction(this) as (Int, Int) -> Boolean,
            ViewSupplier(4, this) as () -> Int,
            ViewSupplier(6, this) as () -> Boolean,
            ViewCallback(3, this) as (AiPictureStatus) -> Unit,
        )

        bindingGl = true
        try {
            player.setVideoEffects(listOf<GlEffect>(effect, contrastEffect))
        } catch (_: RuntimeException) {
            bindingGl = false
            glBindBroken = true
            handler.post(ViewAction(5, this))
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

    /*
     * A Flutter platform view that plays video with a Media3 ExoPlayer drawing into a SurfaceView,
     * with an ImageView able to show a copied frame on top. buildConfiguredPlayer assembles the
     * player: buffering, renderers, decoder order, HTTP sources and track selection. Rendered-frame
     * counts and timestamps feed considerPictureFallback. It offers the contrast pipeline a direct
     * fallback first, then the video fallback. Engine, contrast, size, AI status and audio route facts
     * go to Dart through emit. The released, disposeStarted, suspended and castSuspended flags gate
     * that work, and emit stays silent once released is set.
     */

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
        val renderersFactory = TunedRenderersFactory(
            appContext,
            installFfmpegVideo,
            this,
            deviceScope,
            "$manufacturer $model",
            ViewCallback(2, this) as (String) -> Unit,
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
                val ordered = CodecOrder.INSTANCE.order(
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
        val trackSelection = AdaptiveVideoPolicy.INSTANCE.factory(novaTubeAutoQuality)
        val trackSelector = DefaultTrackSelector(appContext, trackSelection)
        val selectorBuilder = trackSelector.buildUponParameters()
        // Allows exceeding constraints and renderer capabilities so some track still plays.
        // Permits non-seamless and mixed-MIME adaptation, prefers the main audio role and keeps
        // tunneling off.
        trackSelector.setParameters(
            AdaptiveVideoPolicy.INSTANCE.viewport(selectorBuilder, novaTubeAutoQuality)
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
                recordingTap?.let { RecordingMediaSourceFactory(mediaSourceFactory, it) }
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
    private fun contrastDirectReason(format: Format): String? =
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
            else -> heard.firstOrNull { it.usage == AudioAttributes.USAGE_MEDIA } ?: heard.firstOrNull()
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

    /*
     * Hosts an ExoPlayer inside a Flutter platform view, answering method-channel calls and receiving
     * analytics events. Each playback session has a generation number, and work that is deferred or
     * posted, such as opens and track overrides, checks that number so stale work is dropped. When the
     * contrast path is active, prepare waits until GL output is bound, and the frame listener falls
     * back to direct rendering if no visible frames arrive. Disposal must run on the player's
     * application looper: it removes registrations, releases the player, settles the audio counts, and
     * answers the pending dispose call at most once.
     */

    /**
     * Walks the ContextWrapper chain through baseContext and returns null if it ends without
     * reaching an Activity.
     */
    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    /**
     * openDeferred is cleared even when the token is stale. For example, with deferredToken 3 and
     * generation 4, the open is dropped and nothing is prepared.
     */
    private fun finishDeferredOpen() {
        if (released || !openDeferred) {
            return
        }
        val token = deferredToken
        val startMs = deferredStartMs
        openDeferred = false
        // Une ouverture différée ne vaut que pour la session qui l'a demandée.
        if (token == sessions.generation) {
            prepareCurrent(startMs)
        }
    }

    /**
     * The check throws IllegalStateException when called off the player's application looper.
     */
    private fun finishDispose() {
        check(Looper.myLooper() == player.applicationLooper) {
            "Player disposal must run on its application looper"
        }
        if (released) {
            return
        }
        // Invalidates any pending dispose wait before the rest of the teardown runs.
        disposeWaitToken++
        PlayerCensus.unwatchTracks(trackWatcher)
        // Set before teardown, so re-entrant calls and posted callbacks see the view as released.
        released = true
        resetOutputSizeMeasurement()
        // Drops every pending post on this handler, including track overrides and contrast
        // fallbacks.
        handler.removeCallbacksAndMessages(null)
        if (foregroundId >= 0) {
            AppForeground.unwatch(foregroundId)
            foregroundId = -1
        }
        if (playerKey >= 0) {
            owners.unregister(playerKey)
            playerKey = -1
        }
        val exoPlayer = player
        val applicationLooper: Looper = exoPlayer.applicationLooper
        val glWasBound = glBound
        // attempt is the confirmation result from VideoRelease.attempt; it decides whether audio
        // counts are settled, the lease is closed, and success or an error is returned.
        val attempt = VideoRelease.INSTANCE.attempt(ViewSupplier(7, exoPlayer)) {
            try {
                // Sur API 29 et moins, les effets GL sont retirés avant l'arrêt.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && glWasBound) {
                    try {
                        exoPlayer.setVideoEffects(emptyList())
                    } catch (e: RuntimeException) {
                    }
                }
                exoPlayer.stop()
            } finally {
                // In a finally block, so release runs even if stop throws.
                exoPlayer.release()
            }
        }
        PlayerCensus.playerReleased()
        // The counters are settled only after a confirmed release that still shows open audio.
        if (attempt && (audioDecodersHere > 0 || audioTracksHere > 0)) {
            forceCloseOurAudio("Libération native terminée : compteurs audio soldés après release.")
        }
        val lease = aiPlaybackLease
        aiPlaybackLease = null
        // Runs later on the application looper; the lease is closed only when the release was
        // confirmed.
        Handler(applicationLooper).post {
            surfaceView.holder.removeCallback(surfaceCallback)
            if (attempt) {
                lease?.close()
            }
        }
        // The channel is detached before replying, so no further calls reach this view.
        channel.setMethodCallHandler(null)
        val result = disposeResult
        disposeResult = null
        // A reply that fails to deliver is swallowed, leaving disposal complete either way.
        try {
            if (attempt) {
                result?.success(null)
            } else {
                result?.error("player_release_failed", "Native player release was not confirmed", null)
            }
        } catch (e: RuntimeException) {
            // Une réponse impossible à livrer est ignorée.
        }
    }

    /**
     * Requires the player to exist and disposal not to have begun.
     */
    private fun finishPrepare() {
        if (released || disposeStarted || !::player.isInitialized) {
            return
        }
        player.prepare()
        // Playback starts only if it was requested and audio focus did not pause it. For example,
        // requested=true with pausedByFocus=true leaves the player prepared but paused.
        player.playWhenReady = preparePlayRequested && !pausedByFocus
        armVolumeTrace()
    }

    /**
     * Runs a prepare that was held back, but only once the GL output on the contrast path can
     * accept frames.
     */
    private fun flushQueuedPrepare() {
        if (!prepareQueued || released || disposeStarted) {
            return
        }
        // Avec le chemin contraste, on attend que la sortie GL soit prête.
        if (contrastPipelineInstalled && !glBound && !refreshOutputReady()) {
            return
        }
        prepareQueued = false
        // Invalidates any surface timeout armed for the previous wait.
        surfaceWaitToken++
        if (bindGlIfNeeded()) {
            finishPrepare()
        } else if (!glBindBroken && contrastPipelineInstalled && !glBound) {
            prepareQueued = true
            armSurfaceTimeout()
        }
    }

    /**
     * Moves our own audio counts into the owed totals and reports each close to PlayerCensus
     * individually. For example, 2 tracks and 1 decoder add 2 and 1 to the owed counts, make three
     * census calls, and leave both counters at zero.
     */
    private fun forceCloseOurAudio(message: String) {
        val hadAudio = audioTracksHere > 0 || audioDecodersHere > 0
        owedTrackReleases += audioTracksHere
        owedDecoderReleases += audioDecodersHere
        while (audioTracksHere > 0) {
            audioTracksHere--
            PlayerCensus.audioTrackClosed()
        }
        while (audioDecodersHere > 0) {
            audioDecodersHere--
            PlayerCensus.audioDecoderClosed()
        }
        // The diagnostic is emitted only when something was actually closed.
        if (hadAudio) {
            emit("audioDiag", message)
        }
    }

    /**
     * Accepts an event only when a session is open and the event time is at or after its opening
     * time.
     */
    private fun fresh(time: AnalyticsListener.EventTime): Boolean {
        if (released) {
            return false
        }
        val openedAt = sessionOpenedAt
        return time.realtimeMs >= openedAt && openedAt > 0L
    }

    private fun freshRendererEvent(time: AnalyticsListener.EventTime, eventMs: Long): Boolean {
        if (!fresh(time)) {
            return false
        }
        val timeline = time.timeline
        val windowCount = timeline.windowCount
        val windowIndex = time.windowIndex
        // Rejects window indexes outside the event's timeline, which can be empty.
        if (windowIndex < 0 || windowIndex >= windowCount) {
            return false
        }
        val mediaItem = timeline.getWindow(windowIndex, rendererWindow).mediaItem
        val tag = mediaItem.localConfiguration?.tag
        // A media item tag that is not an Int is passed as null.
        return sessions.acceptsRendererEvent(tag as? Int, sessionOpenedAt, eventMs)
    }

    private fun hideHeldFrame() {
        holdView.visibility = View.GONE
        holdView.setImageDrawable(null)
    }

    /**
     * Matches only renderer-type errors whose renderer name contains "Ffmpeg", ignoring case.
     */
    private fun isFfmpegRendererError(error: PlaybackException): Boolean {
        val exoError = error as? ExoPlaybackException ?: return false
        if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
            val rendererName = exoError.rendererName
            if (rendererName != null && rendererName.contains("Ffmpeg", ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns null if anything throws; if the service is missing, totalMem stays at its default
     * and the device is treated as not low-RAM.
     */
    private fun lowRamTargetBufferBytes(): Int? {
        var bytes: Int? = null
        try {
            val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val info = ActivityManager.MemoryInfo()
            manager?.getMemoryInfo(info)
            bytes = LowRamBuffer.targetBytes(info.totalMem, manager != null && manager.isLowRamDevice)
        } catch (e: Throwable) {
        }
        return bytes
    }

    /**
     * Picks one fixed video track per session from the supported tracks, using estimated bandwidth
     * and screen height.
     */
    private fun maybeChooseVideo(tracks: Tracks) {
        if (videoChosenForSession) {
            return
        }
        // Une sélection vidéo déjà imposée clôt le choix pour cette session.
        val alreadyOverridden = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO &&
                player.trackSelectionParameters.overrides.containsKey(group.mediaTrackGroup)
        }
        // A video override already set by the caller is respected, and no automatic choice is
        // made.
        if (alreadyOverridden) {
            videoChosenForSession = true
            return
        }
        val list = ArrayList<VideoCandidate>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_VIDEO) {
                val adaptiveSupported = group.isAdaptiveSupported
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSupported(trackIndex)) {
                        val trackFormat = group.getTrackFormat(trackIndex)
                        val width = positive(trackFormat.width)
                        val height = positive(trackFormat.height)
                        val bitrate = positive(trackFormat.bitrate)
                        var frameRate = trackFormat.frameRate
                        // The negated comparison also maps a NaN frame rate to zero.
                        if (!(frameRate > 0.0f)) {
                            frameRate = 0.0f
                        }
                        list.add(
                            VideoCandidate(
                                groupIndex, trackIndex, width, height, bitrate, frameRate,
                                trackFormat.sampleMimeType, group.isTrackSelected(trackIndex), adaptiveSupported,
                            )
                        )
                    }
                }
            }
        }
        if (list.isEmpty()) {
            return
        }
        val candidate = VideoTrackChoice.pick(list, VideoTrackChoice.bandwidthForChoice(bitrateEstimate, bytesLoaded), screenHeightPx())
        // Counts the candidates from non-adaptive groups.
        val fixedCount = list.count { !it.adaptive }
        if (candidate != null) {
            videoChosenForSession = true
            // The generation is captured so a post that runs after a session change does nothing.
            val generation = sessions.generation
            handler.post(ActionRunnable(this, generation, candidate, 1))
            return
        }
        // When there is no candidate, the choice is closed once the player is ready or fewer than
        // two fixed tracks exist; otherwise a later track change can try again.
        if (player.playbackState == Player.STATE_READY || fixedCount < 2) {
            videoChosenForSession = true
        }
    }

    /*
     * Shows an ExoPlayer's video on a SurfaceView as a Flutter platform view, handles method-channel
     * calls and listens to player analytics events. openCurrent opens a source: it may rebuild the
     * player, claims the shared exclusive-audio owner, sets the audio attributes and focus, then
     * either prepares at once or waits until the shared audio gate reports that older audio tracks are
     * gone. When it waits, onGlobalTracks or a 1500 ms timeout finishes the open. Posted callbacks
     * re-check sessions.generation, currentUrl and the released, disposing and suspended flags, so
     * work left over from an earlier source is dropped. Per-view counts of audio tracks and decoders
     * feed PlayerCensus and let dispose finish when the last track closes, and PixelCopy snapshots
     * supply the image held on screen between sessions.
     */

    // Copie périodique (au plus toutes les 4 s, sauf si forcée) d'une image centrée de la surface.
    private fun maybeCopyFrame(force: Boolean = false) {
        // Example: a 1920x1080 surface gives a 1280x720 copy from rect (320, 180, 1600, 900); an
        // 800x600 surface is copied whole from (0, 0).
        if (!canCopyCurrentFrame() || frameCopies.inFlight) return
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastCopyAt < 4000L) return
        val width = surfaceView.width
        val height = surfaceView.height
        if (width < 16 || height < 16) return
        val copyWidth = minOf(width, 1280)
        val copyHeight = minOf(height, 720)
        val left = (width - copyWidth) / 2
        val top = (height - copyHeight) / 2
        val rect = Rect(left, top, left + copyWidth, top + copyHeight)
        val bitmap = Bitmap.createBitmap(copyWidth, copyHeight, Bitmap.Config.RGB_565)
        // A null ticket means the gate refused this copy, so the unused bitmap is recycled; the
        // throttle time advances only once a ticket is issued.
        val ticket = frameCopies.begin(sessions.generation, currentUrl)
        if (ticket == null) {
            bitmap.recycle()
            return
        }
        lastCopyAt = now
        try {
            PixelCopy.request(
                surfaceView,
                rect,
                bitmap,
                { copyResult ->
                    val completion = frameCopies.finish(ticket, sessions.generation, currentUrl, canCopyCurrentFrame())
                    // The bitmap is kept only if the gate says KEEP, the copy succeeded and it
                    // does not look blank; otherwise it is recycled.
                    if (completion == FrameCopyGate.Completion.KEEP &&
                        copyResult == PixelCopy.SUCCESS &&
                        !copyLooksBlank(bitmap)
                    ) {
                        stashFrame(bitmap)
                    } else if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    // REFRESH_CURRENT clears the throttle and posts a forced copy, so a fresh
                    // frame is taken for the current session.
                    if (completion == FrameCopyGate.Completion.REFRESH_CURRENT) {
                        lastCopyAt = 0L
                        handler.post(ViewAction(6, this))
                    }
                },
                frameCopyHandler,
            )
        } catch (e: RuntimeException) {
            // When the request throws, the ticket is finished as not copyable so the gate is no
            // longer in flight.
            frameCopies.finish(ticket, sessions.generation, currentUrl, false)
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    // Source du son de sortie.
    private fun movieAudioAttributes(): androidx.media3.common.AudioAttributes =
        androidx.media3.common.AudioAttributes
            .Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(
                if (clearVoiceEnabled) C.AUDIO_CONTENT_TYPE_SPEECH else C.AUDIO_CONTENT_TYPE_MOVIE,
            ).build()

    /**
     * Owed releases are paid off first, and only closes counted by this view are reported to the
     * census.
     */
    private fun noteDecoderClosed() {
        if (owedDecoderReleases > 0) {
            owedDecoderReleases--
            return
        }
        if (audioDecodersHere <= 0) return
        audioDecodersHere--
        PlayerCensus.audioDecoderClosed()
    }

    private fun noteDecoderOpened() {
        audioDecodersHere++
        PlayerCensus.audioDecoderOpened()
        // More than one open decoder in this view is reported to Dart as a diagnostic.
        if (audioDecodersHere > 1) {
            emit("audioDiag", "D\u00e9codeur audio : un de plus sans rendu du pr\u00e9c\u00e9dent.")
        }
    }

    /**
     * Same debt-first rule as noteDecoderClosed; when dispose is under way and the last track
     * closes, finishDispose is posted and its conditions are checked again on the main thread.
     */
    private fun noteTrackClosed() {
        if (owedTrackReleases > 0) {
            owedTrackReleases--
            return
        }
        if (audioTracksHere > 0) {
            audioTracksHere--
            PlayerCensus.audioTrackClosed()
            // La dernière piste fermée pendant la libération : on achève celle-ci.
            if (disposeStarted && audioTracksHere == 0 && !released) {
                handler.post(ViewAction(1, this))
            }
        }
    }

    private fun noteTrackOpened() {
        audioTracksHere++
        PlayerCensus.audioTrackOpened()
        if (audioTracksHere > 1) {
            emit("audioDiag", "AudioTrack : une piste de plus sans rendu de la pr\u00e9c\u00e9dente.")
        }
    }

    private fun noteVideoDiag() {
        // Nothing is emitted until both the source and the decoder are known.
        val source = videoDiagSource ?: return
        val decoder = videoDiagDecoder ?: return
        val line = "Vid\u00e9o : $source. D\u00e9codeur $decoder."
        if (line != videoDiagLast) {
            videoDiagLast = line
            emit("videoDiag", line)
        }
    }

    // Taille de sortie mesurée sur le pipeline GL, publiée une fois par valeur et par session.
    private fun observeGlOutputSize(format: Format) {
        // Does nothing without a current session or when VideoOutputMeasurement gives no size for
        // this format.
        val session = outputSizeSession.get() ?: return
        val size =
            VideoOutputMeasurement.fromGlFrame(session.glPipeline, format.sampleMimeType, format.width, format.height)
                ?: return
        val observed = ObservedOutputSize(session, size)
        // getAndSet returns the previous value, so a size equal to the last one is not posted
        // again.
        if (postedOutputSize.getAndSet(observed) != observed) {
            handler.post(ViewPairTask(this, session, size, 0))
        }
    }

    /**
     * L'issue du changement de focus audio, portée aux logs et à Dart.
     */
    private fun onAudioFocusChange(focusChange: Int) {
        if (released) return // Un rappel arrivé après la libération : on ne touche plus à rien.
        // The policy gets the focus change code, the current pausedByFocus flag and whether the
        // player is playing, and returns the new flag, a log line and an action.
        val decision = AudioFocusPolicy.decide(focusChange, this.pausedByFocus, player.isPlaying)
        this.pausedByFocus = decision.pausedByFocus
        emit("audioDiag", decision.line)
        when (decision.action) {
            AudioFocusPolicy.Action.PAUSE ->
                try {
                    player.pause()
                } catch (e: RuntimeException) {
                    // Échec ignoré.
                }
            AudioFocusPolicy.Action.RESUME ->
                try {
                    // Resume is skipped entirely when refuseReopen refuses.
                    if (!refuseReopen()) {
                        // Tant que la reconnexion tient le son coupé, on relance sans rétablir le volume.
                        if (!reconnect.holdMute) {
                            player.volume = AudioHandoff.outputVolume(false, false)
                        }
                        player.play()
                    }
                } catch (e: RuntimeException) {
                    // Échec ignoré.
                }
            AudioFocusPolicy.Action.IGNORE,
            AudioFocusPolicy.Action.NONE,
            -> Unit
        }
    }

    // Une valeur de format inconnue ou négative compte pour zéro.
    private fun knownOrZero(value: Int): Int =
        if (value != -1 && value >= 0) value else 0

    // Ouverture différée : on prépare dès que la porte audio l'autorise.
    private fun onGlobalTracks(tracksAlive: Int) {
        // Only acts while an open is deferred and the view is alive.
        if (released || disposeStarted || !openDeferred) return
        val tick = audioGate.onTracksAlive(tracksAlive)
        if (!tick.prepare) return
        // Bumped so that the pending timeout token becomes stale, and openDeferred is cleared
        // before posting so that later notifications cannot prepare twice.
        waitToken++
        tick.line?.let { emit("audioDiag", it) }
        val token = deferredToken
        val startMs = deferredStartMs
        openDeferred = false
        handler.post(ActionRunnable(this, token, startMs, 4))
    }

    private fun applyPreferredTracks(call: MethodCall) {
        // prefAudio is stored even when null; track parameters stay untouched when both
        // preferences are null.
        prefAudio = call.argument<String>("preferredAudio")
        val preferredText = call.argument<String>("preferredText")
        if (prefAudio == null && preferredText == null) return
        val builder = player.trackSelectionParameters.buildUpon()
        prefAudio?.let { builder.setPreferredAudioLanguage(it) }
        if (preferredText != null) {
            builder.setPreferredTextLanguage(preferredText)
        }
        player.trackSelectionParameters = builder.build()
    }

    private fun onOutputSurfaceChanged() {
        // Ignored during GL binding and before the player exists; the real check runs in a post
        // once refreshOutputReady succeeds.
        if (released || disposeStarted || bindingGl || !::player.isInitialized) return
        handler.post(ViewAction(3, this))
    }

    private fun reopenAfterError(generation: Int) {
        // Reopens from the default position, and only for the session that failed.
        if (!released && generation == sessions.generation) {
            openCurrent(null)
        }
    }

    // Range la lecture d'une étape audio dans l'ordre des étapes et met à jour le diagnostic.
    internal fun onProbe(stageId: String, judgement: AudioSpectrum.Judgement) {
        handler.post(ViewPairTask(this, stageId, judgement, 1))
    }

    private fun selectSpokenTrack(generation: Int, candidate: SpokenCandidate) {
        // Stale sessions and group or track indices out of range are ignored.
        if (released || generation != sessions.generation) return
        val groups = player.currentTracks.groups
        if (candidate.group < 0 || candidate.group >= groups.size) return
        val group = groups[candidate.group]
        if (group.type != C.TRACK_TYPE_AUDIO || candidate.index < 0 || candidate.index >= group.length) return
        // Audio is re-enabled and the chosen track is forced through an override for its group.
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, candidate.index))
                .build()
    }

    /**
     * Ouvre la source courante, ou diffère la préparation tant que la porte audio la refuse.
     */
    private fun openCurrent(
        startMs: Long? = null,
        playWhenReady: Boolean? = null,
        pausedByFocus: Boolean = false,
    ) {
        if (currentUrl == null || released || disposeStarted) return
        if (refuseReopen()) return

        // Le pipeline voulu a changé, ou le GL est encore branché : on remonte le lecteur.
        if (contrastPipelineInstalled != useContrastPipeline(installFfmpegVideo) || glBound) {
            rebuildPlayer()
            emitImageCaps()
        }
        if (sawFrame && heldBitmap != null) {
            showHeldFrame()
        }

        if (playerKey >= 0) {
            owners.claim(playerKey)
        }
        // Exclusive audio is claimed and the output silenced before the new session's audio
        // settings are applied.
        silenceForHandoff()

        preparePlayRequested = playWhenReady ?: true
        this.pausedByFocus = pausedByFocus
        // The generation captured here is checked again after the emits, and a change in between
        // ends this open.
        val generation = sessions.generation
        dartEpoch?.let { emit("ack", it) }
        if (holdView.visibility == View.VISIBLE) {
            emit("holdFrame", true)
        }
        if (released || generation != sessions.generation || disposeStarted) return
        val attributes = movieAudioAttributes()
        // When Media3 handles focus, this view abandons its own; otherwise it requests focus only
        // when playback is wanted and focus did not pause it.
        player.setAudioAttributes(attributes, AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus))
        if (AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)) {
            abandonOwnFocus()
        } else if (preparePlayRequested && !this.pausedByFocus) {
            requestOwnFocus()
        }
        if (pausedByFocus) {
            this.pausedByFocus = true
        }
        suspended = false

        clearVoiceProcessor.setEnabled(clearVoiceEnabled)
        setProbeEnabled(AudioFixes.probe)
        audioChain.setOutputSampleRateHz(AudioFixes.outputSampleRate(AudioFixes.output48k))
        emit("audioDiag", ProbeAttach.armingLine(AudioFixes.probe))
        diag = AudioSnapshot(clearVoiceEnabled = clearVoiceEnabled)

        // While the gate reports live audio tracks, preparation waits for onGlobalTracks or the
        // 1500 ms timeout.
        val tick = audioGate.onStopped(PlayerCensus.tracksAlive())
        tick.line?.let { emit("audioDiag", it) }
        if (!tick.prepare) {
            // Des pistes audio vivent encore : on attend avant de préparer.
            openDeferred = true
            deferredStartMs = startMs
            deferredToken = generation
            val token = ++waitToken
            handler.postDelayed(ViewIntAction(token, this), 1500L)
            return
        }
        prepareCurrent(startMs)
    }

    // Attente de la porte audio écoulée : on ouvre sans attendre les anciennes pistes.
    private fun onWaitTimeout(token: Int) {
        // onGlobalTracks, a new session or dispose bumps waitToken, which makes this timeout stale.
        if (token != waitToken) return
        audioGate.cancel()
        finishDeferredOpen()
    }

    /*
     * Keeps the native video view's playback chain in step with the system and with Dart. It takes
     * audio focus itself when Media3 does not, and it reopens the stream at a handed-off position when
     * the app returns from the background. It also reschedules openCurrent after a failure, guarded by
     * generation and URL. Periodic samplers cap the live video bitrate from the buffer and recent
     * bandwidth, and publish the rendered and dropped frame cadence. Resets clear the picture clock
     * between sessions, diagnostics go out through emit only when their redacted text changes, and a
     * held bitmap can cover the surface.
     */
    // Part of the class NativeVideoView: audio focus requests, restoring the preferred engine,
    // resuming after backgrounding, audio routing, live reserve and video cadence sampling,
    // retry scheduling, screen height, audio diagnostics and the held frame.

    /** Demande le focus audio nous-mêmes quand Media3 ne le gère pas. */
    private fun requestOwnFocus() {
        // When Media3 owns focus for the current androidFocus setting, nothing is requested here.
        if (AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)) return
        val am = audioManager ?: return
        // The first policy call, fed the current focusHeld, decides whether a request is needed at
        // all, so a held focus is not asked for again.
        if (!AudioFocusPolicy.onRequest(focusHeld, AudioManager.AUDIOFOCUS_GAIN).asked) return
        val repliquee = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(
                        if (clearVoiceEnabled) AudioAttributes.CONTENT_TYPE_SPEECH
                        else AudioAttributes.CONTENT_TYPE_MOVIE
                    )
                    .build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build()
                // Only the API 26+ path stores its request object in focusRequest; the older path
                // leaves it untouched.
                focusRequest = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        } catch (e: RuntimeException) {
            // A platform exception is treated as a refused request, so focusHeld ends up false
            // rather than the call crashing.
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        // The second policy call interprets the system's answer; a grant sets focusHeld and clears
        // pausedByFocus, and any line it returns goes to Dart as audioDiag.
        val reponse = AudioFocusPolicy.onRequest(false, repliquee)
        focusHeld = reponse.held
        if (reponse.held) pausedByFocus = false
        reponse.line?.let { emit("audioDiag", it) }
    }

    /**
     * Clears both atomic slots and the last reported size and origin, so the next measured output
     * size is reported as new, even if it equals the old one.
     */
    private fun resetOutputSizeMeasurement() {
        outputSizeSession.set(null)
        postedOutputSize.set(null)
        lastReportedOutputSize = null
        lastReportedOutputOrigin = null
    }

    /**
     * Zeroes frame counters, the frame timestamp and decoder readiness; the cadence reset can emit
     * a null videoCadence before videoQualityReset reaches Dart.
     */
    private fun resetPictureClock() {
        glZeroSinceMs = 0L
        resetOutputSizeMeasurement()
        resetVideoCadence()
        emit("videoQualityReset", null)
        renderedFrames.set(0)
        lastFrameAtMs = 0L
        videoDecoderReady = false
        decoderReadyAtMs = 0L
    }

    private fun resetVideoCadence() {
        videoCadenceWindow.reset()
        lastVideoCadencePollMs = 0L
        // A null is emitted only when a value had been published, so Dart sees one clear rather
        // than repeated ones.
        if (videoCadencePublished) emit("videoCadence", null)
        videoCadencePublished = false
    }

    private fun restorePreferredEngine() {
        // Nothing happens when the engine, the software flag, the FFmpeg renderer and the contrast
        // pipeline already match the preference; FFmpeg counts only once ffmpegVideoReady is true.
        if (videoEngine == preferredEngine && preferSoftwareVideo == (preferredEngine == VideoEngine.SOFTWARE) &&
            ffmpegRendererInstalled == (preferredEngine == VideoEngine.FFMPEG && ffmpegVideoReady) &&
            contrastPipelineInstalled == useContrastPipeline(preferredEngine == VideoEngine.FFMPEG && ffmpegVideoReady)
        ) return
        videoEngine = preferredEngine
        preferSoftwareVideo = videoEngine == VideoEngine.SOFTWARE
        val useFfmpeg = preferredEngine == VideoEngine.FFMPEG && ffmpegVideoReady
        // Only a change of FFmpeg renderer or contrast pipeline rebuilds the player; a switch
        // between the hardware and software engines just updates preferSoftwareVideo. For example,
        // with FFMPEG preferred but not yet ready, useFfmpeg is false, so no rebuild happens if no
        // renderer is installed.
        if (useFfmpeg != ffmpegRendererInstalled || contrastPipelineInstalled != useContrastPipeline(useFfmpeg)) {
            installFfmpegVideo = useFfmpeg
            rebuildPlayer()
        }
        emitEngine()
        emitImageCaps()
    }

    private fun resumeAfterForeground() {
        // VOD sessions never resume through this path.
        if (vodMode) return
        if (playerKey >= 0) {
            val proprietaire = owners.owner
            // Another view that owns playback blocks the resume; with no owner, this view
            // proceeds.
            if (proprietaire != null && proprietaire != playerKey) return
        }
        resumeFromBackground()
    }

    /** Retour au premier plan : rouvre la chaîne suspendue, à la position fournie par [AudioHandoff]. */
    private fun resumeFromBackground() {
        if (released || !suspended || castSuspended) return
        // Suspension is cleared before the URL check, so a view with no URL still leaves the
        // suspended state.
        suspended = false
        if (currentUrl == null) return
        emit(
            "audioDiag",
            "Retour : chaîne rouverte proprement (nouveau décodeur, nouvelle sortie son)."
        )
        val resume = AudioHandoff.resume(vodMode, lastKnownPos)
        emit("audioDiag", resume.line)
        // Cadre maintenu absent : on signale la mise en tampon pendant la réouverture.
        if (holdView.visibility != View.VISIBLE) emit("buffering", true)
        openCurrent(resume.startPositionMs)
        // The FFmpeg readiness watchdog is armed only after openCurrent has started the new chain.
        armFfmpegReadyWatchdog()
    }

    /** (type de sortie, libellé) de l'appareil audio d'une configuration — (-1, "") si indisponible. */
    internal fun routedOf(config: AudioPlaybackConfiguration): Pair<Int, String> {
        // audioDeviceInfo exists only from API 31; below that, or with no device or any exception,
        // the pair is (-1, "").
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return -1 to ""
        return runCatching {
            val device = config.audioDeviceInfo ?: return@runCatching -1 to ""
            device.type to AudioRouteState.safeName(device.productName?.toString())
        }.getOrDefault(-1 to "")
    }

    /**
     * Réserve live : plafonne `maxVideoBitrate` d'après le tampon, le débit estimé récent et le
     * palier inférieur à la piste lue.
     */
    private fun sampleReserve() {
        // The reserve acts only for auto-quality live playback that has reached ready in this
        // session and is neither suspended, cast away nor being disposed.
        if (!novaTubeAutoQuality || vodMode || suspended || castSuspended || disposeStarted || !readyThisSession) return
        // Sampling runs only while the player is meant to play and is either buffering or actually
        // playing.
        if (!player.playWhenReady || (player.playbackState != Player.STATE_BUFFERING && !player.isPlaying)) return
        val buffering = player.playbackState == Player.STATE_BUFFERING
        bufferingSamples = if (buffering) bufferingSamples + 1 else 0
        val params = player.trackSelectionParameters
        // Only a selected video group that supports adaptation can be capped; otherwise the sample
        // ends here.
        val video = player.currentTracks.groups.firstOrNull {
            it.type == C.TRACK_TYPE_VIDEO && it.isSelected && it.isAdaptiveSupported
        } ?: return
        // Une surcharge manuelle de la piste vidéo ou un plafond posé par un autre que la réserve : on n'y touche pas.
        if (params.overrides.containsKey(video.mediaTrackGroup)) return
        // Continues only when the current cap is the one this sampler last set.
        if (params.maxVideoBitrate != reserveCap) return
        val sourceBitrate = player.videoFormat?.bitrate ?: return
        if (sourceBitrate <= 0) return
        // Plus haut débit pris en charge strictement sous la piste lue, -1 s'il n'y en a pas.
        val next = (0 until video.length)
            .filter { video.isTrackSupported(it) }
            .map { video.getTrackFormat(it).bitrate }
            .filter { it in 1 until sourceBitrate }
            .maxOrNull() ?: -1
        // L'estimation de débit ne compte que si elle date de moins de 8 s.
        val estimate = if (SystemClock.elapsedRealtime() - bandwidthAt < 8_000L) bitrateEstimate else 0L
        // The last flag is true only on exactly the third consecutive buffering sample, not on the
        // fourth or later ones.
        val desired = reserve.sample(
            player.totalBufferedDuration, estimate, sourceBitrate, next,
            bufferingSamples == 3,
        )
        // Track selection parameters are rebuilt only when the desired cap changes, which avoids
        // needless reselection.
        if (desired != reserveCap) {
            player.trackSelectionParameters = params.buildUpon().setMaxVideoBitrate(desired).build()
            reserveCap = desired
        }
    }

    private fun sampleVideoCadence() {
        // Any pause, non-ready state or background state discards the window, so cadence never
        // spans an interruption.
        if (!player.isPlaying ||
            player.playbackState != Player.STATE_READY ||
            !AppForeground.allowsReopen()
        ) {
            resetVideoCadence()
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        // Polls are throttled to one per 2 s. For example, with the last poll at 10 000 ms, a poll
        // at 11 500 ms is skipped and one at 12 000 ms samples. A clock reading earlier than the
        // last poll fails the first test and samples.
        if (nowMs >= lastVideoCadencePollMs && nowMs - lastVideoCadencePollMs < 2_000L) return
        lastVideoCadencePollMs = nowMs
        val counters = player.videoDecoderCounters
        if (counters == null) {
            resetVideoCadence()
            return
        }
        // Counters are synced before they are read, so the rendered and dropped counts are
        // current.
        counters.ensureUpdated()
        val sample = videoCadenceWindow.sample(
            counters,
            nowMs,
            counters.renderedOutputBufferCount,
            counters.droppedBufferCount,
            true
        )
        // While the window cannot yet produce a sample, any value already published is cleared
        // once.
        if (sample == null) {
            if (videoCadencePublished) emit("videoCadence", null)
            videoCadencePublished = false
            return
        }
        videoCadencePublished = true
        emit(
            "videoCadence",
            mapOf(
                "renderedFrames" to sample.renderedFrames,
                "droppedFrames" to sample.droppedFrames,
                "windowMs" to sample.windowMs
            )
        )
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Reconnexion

    /** Programme un relancement automatique de [openCurrent]. */
    private fun scheduleRetry(delayMs: Long, gen: Int) {
        // Cancelling first keeps at most one retry pending; the URL is captured now so a later
        // stream change makes this retry stale.
        cancelRetry(false)
        val url = currentUrl
        pendingRetry = ViewIntStringAction(this, gen, url, 0).also {
            handler.postDelayed(it, delayMs)
        }
    }

    /** Relance [openCurrent] si la génération, le flux et la vie du lecteur sont encore ceux du retry. */
    private fun retryIfCurrent(view: NativeVideoView, gen: Int, url: String?) {
        // The retry is dropped if the view was released or disposed, a newer session generation
        // began, the URL changed or playback went to cast.
        if (view.released || view.disposeStarted || gen != view.sessions.generation ||
            url != view.currentUrl || view.castSuspended
        ) return
        // In the background the reopen is refused through refuseReopen instead of being attempted.
        if (!AppForeground.allowsReopen()) {
            view.refuseReopen()
            return
        }
        // The reconnect gate decides whether this firing reopens. VOD restarts at lastKnownPos and
        // live at the live default (null), keeping the play request and focus-pause state.
        if (view.reconnect.onRetryFired()) {
            view.emit("reconnecting", false)
            view.openCurrent(
                if (view.vodMode) view.lastKnownPos else null,
                view.preparePlayRequested,
                view.pausedByFocus
            )
        }
    }

    /**
     * Hauteur de l'écran en paysage : la surface d'abord, sinon les métriques d'affichage, corrigée
     * par le mode d'affichage courant quand il est lisible.
     */
    private fun screenHeightPx(): Int {
        // A surface height counts only once the view is laid out; until then display metrics
        // supply the fallback.
        val surfaceHeight = surfaceView.height.takeIf { it > 0 }
        val imageFallback = surfaceHeight ?: appContext.resources.displayMetrics.heightPixels
        // Each lookup that throws returns the fallback height instead of failing.
        val display = try {
            surfaceView.display
        } catch (e: RuntimeException) {
            return imageFallback
        }
        val modeSize = try {
            if (display != null) {
                // The surface's own display is used when attached, otherwise the default display's
                // mode size.
                Util.getCurrentDisplayModeSize(appContext, display)
            } else {
                Util.getCurrentDisplayModeSize(appContext)
            }
        } catch (e: RuntimeException) {
            return imageFallback
        }
        return try {
            VideoTrackChoice.landscapeDisplayHeight(
                modeSize.x,
                modeSize.y,
                imageFallback,
            )
        } catch (e: RuntimeException) {
            imageFallback
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Audio — diagnostic sonore

    internal fun sendAudioDiag() {
        // A failing player query counts as not playing, for displayHot.
        val playing = try {
            player.isPlaying
        } catch (e: RuntimeException) {
            false
        }
        // The census snapshot is taken only when a URL is set, keyed by its AAC route key; probe
        // rejects appear only while the probe is on.
        val snap = diag.copy(
            clearVoiceActive = clearVoiceEnabled,
            skipSilenceActive = player.skipSilenceEnabled,
            playbackSpeed = player.playbackParameters.speed,
            census = currentUrl?.let { PlayerCensus.snapshot(AacRoute.key(it), boxFailure) },
            probeActive = AudioFixes.probe,
            probeFrames = probeDecoder.lastAccepted,
            probeFramesUseful = probeDecoder.usefulFrames,
            probeReject = if (AudioFixes.probe) probeDecoder.lastReject else null,
            owner = ownerNow(),
            pathActual = AudioRouteState.pathLine(currentFacts()),
            displayHot = playing,
        )
        // diag is replaced before verdicts and report read it, so all three parts describe the
        // same snapshot.
        diag = snap
        // Description, verdicts et rapport, caviardés d'un seul coup.
        val text = AudioDiagnosis.redact(buildString {
            append(AudioDiagnosis.describe(snap))
            for (v in AudioDiagnosis.verdicts(diag)) append("\n→ ").append(v)
            append("\n").append(AudioDiagnosis.report(diag))
        })
        // On ne pousse que si le diagnostic a changé.
        if (text == lastDiagText) return
        lastDiagText = text
        // Les caps de sortie ne partent qu'avec le premier diagnostic.
        val line = if (diagCapsSent) text else {
            diagCapsSent = true
            text + "\n" + outputCaps
        }
        emit("audioDiag", line)
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Émission Dart

    private fun sendDurationIfChanged() {
        val dur = player.duration
        // Unset, zero or unchanged durations are not sent, so Dart receives each new positive
        // duration once.
        if (dur != C.TIME_UNSET && dur > 0 && dur != lastSentDuration) {
            lastSentDuration = dur
            emit("duration", dur)
        }
    }

    /** Allume ou éteint les quatre sondes audio ensemble. */
    private fun setProbeEnabled(enabled: Boolean) {
        probeDecoder.setEnabled(enabled)
        probeVoice.setEnabled(enabled)
        probeSilence.setEnabled(enabled)
        probeSink.setEnabled(enabled)
    }

    // ─────────────────────────────────────────────────────────────────────
    // Cadre maintenu

    private fun showHeldFrame() {
        // Without a bitmap, or with a recycled one, the held frame is not shown.
        val bmp = heldBitmap ?: return
        if (bmp.isRecycled) return
        holdView.setImageBitmap(bmp)
        holdView.visibility = View.VISIBLE
        // The image is brought in front of the surface so it hides the surface while playback
        // restarts.
        holdView.bringToFront()
        // Records the rendered frame count when the frame appears, as a baseline to compare new
        // frames against.
        framesWhenHeldShown = renderedFrames.get()
    }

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
        handler.post(ActionRunnable(this, generation, engine, 2))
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
                buffer = VideoSurfaceSize.INSTANCE.forContrast(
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioManager = audioManager ?: return
            val cb = PlaybackConfigCallback(this)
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

    /*
     * Hosts an ExoPlayer inside a Flutter platform view and drives it from method-channel calls, which
     * onMethodCall dispatches by name. setUrl resets per-source state, picks the AAC decoding route
     * and opens the source. Later calls such as play, seek and track choice act on that open player.
     * Many setters write process-wide flags in AudioFixes, HybridHdr, AacRoute, HeldFrame and
     * AppForeground, so they affect every view. Some of them also reopen the active source at the
     * saved VOD position. The companion holds lazily probed FFmpeg capabilities and the ExclusiveAudio
     * owner that every instance consults before playing.
     */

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
                val groups = player.currentTracks.groups
                // The defaults of -1 fall outside both ranges, so missing arguments end in a
                // bad_track error.
                if (group in 0..<groups.size) {
                    val trackGroup = groups[group]
                    if (index in 0..<trackGroup.length) {
                        // setOverrideForType replaces any existing override of the same track
                        // type, and the type is re-enabled in case disableText turned it off.
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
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
                // The second argument tells applyEngine whether a source is loaded.
                applyEngine(engine, currentUrl != null)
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
                        if (res == "ok") ResultCallback(result, 1).invoke(millis) else ResultCallback(result, 0).invoke(res)
                    }
                }
            }

            "stopRecording" -> {
                val tap = recordingTap
                if (tap != null) tap.stop { res, millis ->
                    if (res == "ok") ResultCallback(result, 1).invoke(millis) else ResultCallback(result, 0).invoke(res)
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

    /*
     * Connects a Media3 ExoPlayer to a Flutter platform view by handling its analytics callbacks and
     * forwarding playback, track, decoder and audio-focus state through emit. Most callbacks first
     * pass the event through fresh or freshRendererEvent and drop it if rejected. Work posted to the
     * handler captures sessions.generation and runs only if no newer session has started since. Player
     * errors are tried against recovery paths in a fixed order: contrast-pipeline bypass, video
     * decoder fallback, AAC box fallback, a return to the live edge, and then a reconnect delay from
     * ReconnectGate. sawFrame and heldBitmap together decide whether a failure shows the last frame or
     * the buffering state.
     */

    /**
     * Reacts only to a focus-loss reason; every other play-when-ready change is ignored.
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun onPlayWhenReadyChanged(
        time: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int,
    ) {
        if (fresh(time) && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            emit("audioDiag", "Focus audio (Media3) : PERDU \u2192 lecture mise en pause par Android.")
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onPlaybackStateChanged(time: AnalyticsListener.EventTime, state: Int) {
        if (!fresh(time)) return
        when (state) {
            Player.STATE_READY -> {
                cancelRetry()
                behindLiveCount = 0
                readyThisSession = true
                // While the held frame is showing, buffering stays on; onRenderedFirstFrame clears
                // it once a real frame arrives.
                if (holdView.visibility != View.VISIBLE) emit("buffering", false)
            }
            Player.STATE_BUFFERING -> emit("buffering", true)
            Player.STATE_ENDED -> {
                // The recording ends with the "source-changed" tag here, while onPlayerError uses
                // "error".
                recordingTap?.end("source-changed")
                emit("ended", null)
            }
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onPlaybackSuppressionReasonChanged(time: AnalyticsListener.EventTime, reason: Int) {
        if (fresh(time) && reason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) {
            emit("audioDiag", "Focus audio (Media3) : perte passag\u00e8re \u2192 lecture retenue par Android.")
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onPlayerError(time: AnalyticsListener.EventTime, error: PlaybackException) {
        // Events from a stale session are dropped before any recovery runs.
        if (!fresh(time)) return
        recordingTap?.end("error")
        if (refuseReopen()) return
        // Captured before any recovery step so the delayed live-edge seek and the retry both
        // target this session.
        val generation = sessions.generation
        val err = error as? ExoPlaybackException
        val rendererFormat = err?.rendererFormat
        val contrastBypassReason = rendererFormat?.let { contrastDirectReason(it) }
        // Video frame processor failures.
        val processingRendererError = error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED
        // Runs only while the contrast pipeline is installed. If the fallback request is refused,
        // handling continues to the decoder checks.
        if (contrastPipelineInstalled &&
            (contrastBypassReason != null || processingRendererError) &&
            requestContrastDirectFallback(contrastBypassReason ?: "processing_error")
        ) return
        // Only a DECODE signal tries the video fallback. If takeVideoFallback declines, the error
        // moves on to the checks below.
        val signal = DecoderFallback.classify(error.errorCode, err?.rendererName)
        if (signal == PictureSignal.DECODE && takeVideoFallback(signal)) return
        // Runs at most until the box AAC decoder is forced, and never for errors classified as
        // DECODE.
        if (!forceBoxAacDecoder &&
            isFfmpegRendererError(error) &&
            signal != PictureSignal.DECODE
        ) {
            requestBoxAudioFallback(AacRoute.Reason.RENDERER_ERROR)
            return
        }

        // Behind the live window → go back to the live edge before reconnecting.
        if (!vodMode && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // With maxBehindLive = 3, the first three behind-live errors seek to the live edge.
            // The fourth falls through to the reconnect gate.
            if (behindLiveCount < maxBehindLive) {
                behindLiveCount++
                try { player.volume = 0f } catch (_: RuntimeException) {}
                // Keep the held frame up through live-edge catch-up instead of
                // flashing black: only re-arm buffering if there is no frame.
                if (sawFrame && heldBitmap != null) {
                    showHeldFrame(); emit("holdFrame", true)
                } else emit("buffering", true)
                // Resume at the live edge, but only if this session is still current.
                handler.post(ViewIntAction(generation, this, 0))
                // Returning skips the reconnect gate entirely, so no reconnecting event is emitted
                // for a live-edge catch-up.
                return
            }
        }

        // A non-null value is the wait before the next attempt; null means the gate offers no
        // further retry.
        val delay = reconnect.onFailure()
        if (delay != null) {
            try { player.volume = 0f } catch (_: RuntimeException) {}
            // Records the position only in VOD mode and only when it is above zero, so a failure
            // at the start keeps the earlier value.
            if (vodMode && player.currentPosition > 0) lastKnownPos = player.currentPosition
            // While a frame is available show it instead of the buffering indicator.
            if (sawFrame && heldBitmap != null) {
                showHeldFrame(); emit("holdFrame", true)
            } else {
                emit("holdFrame", false); emit("buffering", true)
            }
            emit("reconnecting", true)
            scheduleRetry(delay, generation)
        } else if (!reconnect.retryPending) {
            emit("reconnecting", false)
            emit("holdFrame", false)
            emit("error", error.message)
        }
    }

    // Première image rendue : on en garde une copie.
    /**
     * Marks recovery. It resets the reconnect gate and behind-live count, hides the held frame,
     * clears the hold, reconnect and buffering states, and then unmutes.
     */
    override fun onRenderedFirstFrame(
        time: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long,
    ) {
        if (!freshRendererEvent(time, renderTimeMs)) return
        if (qaPhases && !qaFirstFrameSeen) {
            // The gap between now and the render time: rendering at 10 400 and reaching this line
            // at 10 450 gives 50 ms.
            val dispatched = SystemClock.elapsedRealtime() - renderTimeMs
            qaFirstFrameSeen = true
            Log.i("NovaTubeQA",
                "view=$qaViewId epoch=$dartEpoch phase=first_render " +
                "open_ms=${renderTimeMs - sessionOpenedAt} " +
                "codec_to_render_ms=${if (qaDecoderReadyAt > 0) renderTimeMs - qaDecoderReadyAt else null} " +
                "dispatch_ms=$dispatched")
        }
        reconnect.onRecovered()
        behindLiveCount = 0
        sawFrame = true
        hideHeldFrame()
        emit("holdFrame", false)
        emit("reconnecting", false)
        emit("buffering", false)
        unmuteIfThisSession() // reveal on the first real frame, not a black open
        // The payload carries view, epoch and time only when tagRenderedFrame is set; otherwise it
        // is null.
        emit("firstFrame", if (tagRenderedFrame) mapOf(
            "view" to qaViewId,
            "epoch" to dartEpoch,
            "timeMs" to renderTimeMs
        ) else null)
        emitNativeAiStatus()
        // Forced, so the first frame is copied even inside the 4 s throttle.
        handler.post(ViewAction(2, this))
    }

    override fun onTimelineChanged(time: AnalyticsListener.EventTime, reason: Int) {
        // Checks released and disposeStarted instead of fresh, so timeline updates from any
        // session reach the manifest check until disposal.
        if (released || disposeStarted) return
        recordingTap?.checkManifest(player)
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onTracksChanged(time: AnalyticsListener.EventTime, tracks: Tracks) {
        if (!fresh(time)) return

        // Only selected video tracks are checked. The first reason that is accepted ends the whole
        // callback, and no tracks event is emitted.
        if (contrastPipelineInstalled) {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                for (index in 0 until group.length) {
                    if (!group.isTrackSelected(index)) continue
                    val reason = contrastDirectReason(group.getTrackFormat(index))
                    // Set even when the fallback is refused, which records that the source is HDR
                    // or DRM.
                    if (reason != null) aiHdrOrDrm = true
                    if (reason != null && requestContrastDirectFallback(reason)) return
                }
            }
        }

        // Only audio and text tracks that the device supports are listed. group is the index into
        // all groups, so with a video group at 0 the first audio group reports 1.
        val payload = ArrayList<Map<String, Any?>>(); var audioTracks = 0
        var maxAudioChannels = 0
        val spoken = ArrayList<SpokenCandidate>()
        for ((groupIndex, group) in tracks.groups.withIndex()) {
            val type = when (group.type) {
                C.TRACK_TYPE_AUDIO -> "audio"
                C.TRACK_TYPE_TEXT -> "text"
                else -> continue
            }
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                val selected = group.isTrackSelected(trackIndex)
                payload += mapOf("type" to type, "group" to groupIndex,
                    "index" to trackIndex, "language" to format.language,
                    "label" to format.label, "channels" to format.channelCount,
                    "selected" to selected, "roleFlags" to format.roleFlags)
                if (type == "audio") spoken += SpokenCandidate(groupIndex, trackIndex,
                    format.language, format.label, format.channelCount, selected,
                    format.roleFlags)
            }
        }
        // Count audio tracks and the widest channel layout among the unselected ones.
        for (track in payload) {
            if (track["type"] != "audio") continue
            audioTracks++
            val channels = track["channels"] as? Int ?: 0
            // Only unselected tracks count. A selected stereo track beside an unselected 6-channel
            // track gives 6, and a single selected track gives 0.
            if (track["selected"] != true && channels > maxAudioChannels) {
                maxAudioChannels = channels
            }
        }
        diag = diag.copy(audioTracks = audioTracks, maxAudioChannels = maxAudioChannels)
        // Only once decoding has reported.
        if (diag.outSampleRate > 0 || diag.decoder != null) sendAudioDiag()

        emit("tracks", payload)
        // Runs on every track change, before the check that audio has already been chosen.
        maybeChooseVideo(tracks)
        // Audio is chosen at most once per session. Later track changes still refresh the payload
        // and diagnostics.
        if (audioChosenForSession) return
        // An audio override already in place counts as the session's choice.
        for (group in tracks.groups) {
            // An existing override on any audio group marks the choice as made, so the automatic
            // pick never replaces it.
            if (group.type == C.TRACK_TYPE_AUDIO &&
                player.trackSelectionParameters.overrides.containsKey(group.mediaTrackGroup)
            ) {
                audioChosenForSession = true
                return
            }
        }
        // When pick returns null, the flag stays false and the next track change tries again.
        val candidate = SpokenTrackChoice.pick(spoken, prefAudio) ?: return
        audioChosenForSession = true
        val generation = sessions.generation
        // Deferred to a later main-loop turn and dropped if a newer session has begun.
        handler.post(ActionRunnable(this, generation, candidate, 3))
    }

    override fun onVideoCodecError(time: AnalyticsListener.EventTime, error: Exception) {
    }

    @UnstableApi
    override fun onVideoInputFormatChanged(
        time: AnalyticsListener.EventTime, format: Format, reuse: DecoderReuseEvaluation?,
    ) {
        if (!fresh(time)) return

        val contrastBypassReason = contrastDirectReason(format)
        // Overwritten on every input format, so an SDR format clears a flag that the track scan
        // set earlier.
        aiHdrOrDrm = contrastBypassReason != null
        aiSourceKnown = true
        if (contrastBypassReason != null && requestContrastDirectFallback(contrastBypassReason))
            return

        resetVideoCadence()

        // Output-size samples from now on belong to this session only.
        outputSizeSession.set(currentUrl?.let {
            // With no current URL the reference becomes null, so no session owns later output-size
            // samples.
            val generation = sessions.generation
            OutputSizeSession(generation, it, player, contrastPipelineInstalled)
        })

        val dynamicRange = when {
            // Dolby Vision is checked by MIME type before the transfer function, so a Dolby Vision
            // stream with PQ transfer is reported as dolbyVision.
            format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION -> "dolbyVision"
            format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 -> "pq"
            format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG -> "hlg"
            format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_SDR -> "sdr"
            else -> null
        }
        // A frame rate of Format.NO_VALUE (-1) or NaN becomes null in the event.
        val frameRate = format.frameRate.takeIf { it.isFinite() && it > 0f }
        emit(
            "videoSource",
            mapOf(
                "width" to positive(format.width),
                "height" to positive(format.height),
                "mimeType" to format.sampleMimeType,
                "dynamicRange" to dynamicRange,
                "frameRate" to frameRate,
            ),
        )
        videoDiagSource = buildString {
            append(format.sampleMimeType ?: "type inconnu")
            format.codecs?.takeIf { it.isNotBlank() }?.let { append(" ($it)") }
            append(", ").append(positive(format.width)).append("\u00d7")
                .append(positive(format.height)).append(", ")
                .append(
                    when (dynamicRange) {
                        "dolbyVision" -> "Dolby Vision"
                        "pq" -> "HDR (PQ)"
                        "hlg" -> "HDR (HLG)"
                        "sdr" -> "SDR"
                        else -> "HDR/SDR non renseign\u00e9"
                    },
                )
        }
        noteVideoDiag()
        // Non-positive and NaN rates fail this test, so contentFps keeps its previous value.
        if (format.frameRate > 0f) {
            contentFps = format.frameRate
            applyFrameRate(format.frameRate)
        }
    }

    override fun onVideoDecoderInitialized(
        time: AnalyticsListener.EventTime, decoderName: String,
        initializedTimestampMs: Long, initializationDurationMs: Long,
    ) {
        // Renderer events are filtered with their own timestamp, the same way first-frame events
        // are.
        if (!freshRendererEvent(time, initializedTimestampMs)) return
        // A new decoder starts a new cadence.
        resetVideoCadence()
        if (qaPhases) {
            // Stored so the first_render log can report the time from codec readiness to first
            // frame. Until it is set, that field logs null.
            qaDecoderReadyAt = initializedTimestampMs
            Log.i("NovaTubeQA",
                "view=$qaViewId epoch=$dartEpoch phase=decoder_ready " +
                "open_ms=${initializedTimestampMs - sessionOpenedAt} " +
                "init_ms=$initializationDurationMs")
        }
        videoDecoderReady = true
        // Taken from elapsedRealtime when this callback runs, not from initializedTimestampMs, so
        // it includes any dispatch delay.
        decoderReadyAtMs = SystemClock.elapsedRealtime()
        emit("videoDecoder", decoderName)
        videoDiagDecoder = decoderName
        noteVideoDiag()
    }

    /*
     * Hosts native video playback as a Flutter platform view, receives channel method calls, and
     * listens to ExoPlayer analytics events. The companion probes FFmpeg decoder support lazily and
     * keeps one ExclusiveAudio instance that every view shares. Renderer video-size callbacks are
     * filtered by fresh, their width and height are passed through positive, and the result is handed
     * to emitMeasuredOutputSize.
     */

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

    /*
     * Hosts an ExoPlayer inside a Flutter platform view and reopens the current stream whenever the
     * audio decoder route or the contrast video pipeline has to change. Opening goes through
     * prepareCurrent, which sets track preferences, tags the media item with the session generation,
     * mutes, takes an AI picture lease and hands off to queueOrPrepare. queueOrPrepare may hold
     * preparation until the GL surface is usable. Each fallback request sets its flags first, then
     * posts a reopen to the main handler. That reopen runs only if the view is still alive and the
     * session generation is unchanged. released, disposeStarted, currentUrl, vodMode and lastKnownPos
     * gate every path.
     */

    // Attributes the heard playbacks to this app; the own count stays null until a heard entry carries a uid.
    internal fun ownerNow(): AudioRouteState.Owner {
        val tracksAlive = PlayerCensus.tracksAlive()
        if (!heardReady) {
            return AudioRouteState.Owner.unknown(tracksAlive)
        }
        // Example: heard uids [10123, 0, 10200] with myUid 10123 give ours = 1. If every uid is 0
        // or negative, ownership is unknowable, so ours stays null.
        val ours: Int? = if (heard.any { it.uid > 0 }) {
            heard.count { it.uid == Process.myUid() }
        } else {
            null
        }
        return AudioRouteState.attribute(heard.size, ours, tracksAlive)
    }

    // Device types the system would route media audio to (speech content when clear voice is on).
    private fun plannedTypes(): List<Int> {
        // getAudioDevicesForAttributes needs API 33; older devices or any thrown error yield an
        // empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val audioManager = audioManager
            if (audioManager != null) {
                try {
                    val contentType = if (clearVoiceEnabled) AudioAttributes.CONTENT_TYPE_SPEECH else AudioAttributes.CONTENT_TYPE_MOVIE
                    val attrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(contentType)
                        .build()

                    return audioManager.getAudioDevicesForAttributes(attrs).map { it.type }
                } catch (_: Throwable) {}
            }
        }
        return emptyList()
    }

    // getClientUid is hidden API, hence the reflective lookup; -1 when unavailable.
    internal fun playbackClientUid(configuration: AudioPlaybackConfiguration): Int {
        // Below API 28 the lookup is skipped; a missing method or a non-Int result also ends in
        // -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1
        }
        try {
            val clientUidMethod = AudioPlaybackConfiguration::class.java.getMethod("getClientUid")
            val uid = clientUidMethod.invoke(configuration) as? Int
            if (uid != null) return uid
        } catch (_: Exception) {}

        return -1
    }

    /**
     * Clamps to zero or above: -5 and 0 give 0, 7 gives 7.
     */
    private fun positive(value: Int): Int {
        if (value > 0) {
            return value
        }
        return 0
    }

    /**
     * The checks run in order. If FFmpeg is not ready, the answer is false. AAC LATM is decided by
     * AudioFixes, with the flags passed in. Any other mime is false while the box decoder is
     * forced. MPEG-L2 follows ffmpegMp2, and everything else stays on the platform.
     */
    private fun preferFfmpegFor(mime: String?): Boolean {
        if (!ffmpegReady) {
            return false
        }
        if (mime == MimeTypes.AUDIO_AAC) {
            return AudioFixes.ffmpegForAac(
                AudioFixes.preferPlatformAac, platformAacGaveUp, forceBoxAacDecoder, true,
                ffmpegAac
            )
        }
        if (forceBoxAacDecoder) {
            return false
        }
        if (mime == MimeTypes.AUDIO_MPEG_L2) {
            return ffmpegMp2
        }
        return false
    }

    private fun prepareCurrent(startMs: Long?) {
        val currentUrl = this.currentUrl
        // No-op without a URL or once disposal has begun.
        if (currentUrl == null || released || disposeStarted) {
            return
        }
        val generation = sessions.generation
        val builder = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN)
        val prefAudio = this.prefAudio
        if (!prefAudio.isNullOrBlank()) {
            builder.setPreferredAudioLanguage(prefAudio)
        }
        player.trackSelectionParameters = builder.build()
        // The tag carries the session generation so stale callbacks can be told apart.
        val item = MediaItem.Builder().setUri(currentUrl).setTag(generation).build()
        // The start position is used only when it is positive; null or 0 starts at the item's
        // default position.
        if (startMs != null && startMs > 0L) {
            player.setMediaItem(item, startMs)
        } else {
            player.setMediaItem(item)
        }
        // The reconnect mute is armed and volume zeroed before preparation, so the new item starts
        // silent.
        reconnect.armMute()
        player.volume = 0f
        if (aiPlaybackLease == null) {
            aiPlaybackLease = aiPicture.acquirePlayback(aiLeaseOwner)
        }
        queueOrPrepare(startMs)
    }

    /**
     * Any non-idle state, including buffering and ended, counts as playing; a runtime error from
     * the player counts as not playing.
     */
    private fun probeIsPlaying(): Boolean {
        if (!released && !suspended && currentUrl != null) {
            try {
                return player.playbackState != Player.STATE_IDLE
            } catch (_: RuntimeException) {}
        }
        return false
    }

    // With the contrast pipeline installed, preparing waits until the GL surface is bound.
    private fun queueOrPrepare(queuedStartMs: Long?) {
        if (released || disposeStarted) {
            return
        }
        // Stored even on the direct path, so a queued prepare can use the same start.
        this.queuedStartMs = queuedStartMs
        if (contrastPipelineInstalled && !glBound && !glBindBroken) {
            prepareQueued = true
            // If the surface already passes the effects check and there is no pending buffer size
            // to apply, the queued prepare is flushed at once; otherwise a timeout bounds the
            // wait.
            if (refreshOutputReady() && !applyPendingBufferSize()) {
                flushQueuedPrepare()
                return
            }
            armSurfaceTimeout()
            return
        }
        // The direct path clears the queue flag and bumps surfaceWaitToken before preparing.
        prepareQueued = false
        surfaceWaitToken++
        finishPrepare()
    }

    /**
     * Skipped before the first player exists or once disposal has started.
     */
    private fun rebuildPlayer() {
        if (!::player.isInitialized || released || disposeStarted) {
            return
        }
        val oldPlayer = player
        // Captured before buildConfiguredPlayer runs, so the surface renewal follows the value in
        // effect before the rebuild.
        val contrastPipelineInstalled = this.contrastPipelineInstalled
        val newPlayer = buildConfiguredPlayer()
        // The new player inherits track selection before it replaces the old one; the census
        // counts creation before release, so both are briefly counted.
        newPlayer.trackSelectionParameters = oldPlayer.trackSelectionParameters
        PlayerCensus.playerCreated()
        player = newPlayer
        forceCloseOurAudio("Moteur vid\u00e9o : AudioTrack de l'ancien lecteur compt\u00e9 rendu.")
        // Detaching and releasing sit in separate try blocks, so a failure in one still lets the
        // other run.
        try {
            oldPlayer.removeAnalyticsListener(this)
            oldPlayer.clearVideoFrameMetadataListener(frameClock)
        } catch (_: RuntimeException) {}
        try {
            oldPlayer.stop()
            oldPlayer.clearVideoSurface()
            oldPlayer.release()
        } catch (_: RuntimeException) {}
        PlayerCensus.playerReleased()
        if (contrastPipelineInstalled) {
            renewVideoSurface()
        }
        attachToSurface(newPlayer)
    }

    private fun refreshOutputReady(): Boolean {
        val holder = surfaceView.holder
        val surfaceFrame = holder.surfaceFrame
        val surface = holder.surface
        // A valid surface and its frame size both feed the check; the result is cached in
        // outputReady.
        outputReady = GlSurfaceGate.effectsReady(
            surface != null && surface.isValid,
            surfaceFrame.width(), surfaceFrame.height()
        )
        return outputReady
    }

    private fun refuseReopen(): Boolean {
        // Cast suspension refuses silently; a background refusal emits a diagnostic line only when
        // noteRefuse returns one.
        if (castSuspended) {
            return true
        }
        if (AppForeground.allowsReopen()) {
            return false
        }
        val line = AppForeground.noteRefuse()
        if (line != null) {
            emit("audioDiag", line)
        }
        return true
    }

    private fun releasePlayer() {
        // Release always goes through beginDispose with a null argument.
        beginDispose(null)
    }

    // Hiding and showing the view forces a fresh surface.
    private fun renewVideoSurface() {
        // Only a visible view is toggled, since going GONE and back to VISIBLE is what forces a
        // fresh surface.
        if (surfaceView.visibility != View.VISIBLE) {
            return
        }
        surfaceView.visibility = View.GONE
        surfaceView.visibility = View.VISIBLE
    }

    private fun reopenForContrastPipeline() {
        if (!::player.isInitialized || released || disposeStarted || currentUrl == null) {
            return
        }
        // Idle, background or cast-suspended players are not reopened.
        if (player.playbackState == Player.STATE_IDLE || !AppForeground.allowsReopen() || castSuspended) {
            return
        }
        cancelRetry()
        val pausedByFocus = this.pausedByFocus
        // Play intent survives the reopen: it counts as playing if the player wanted to play or
        // was paused by focus loss.
        val playWhenReady = player.playWhenReady || pausedByFocus
        // VOD resumes at the later of the current position and lastKnownPos, so current 0 with
        // lastKnown 42000 resumes at 42000; live streams reopen with no position.
        val position = if (vodMode) player.currentPosition.coerceAtLeast(lastKnownPos) else 0L
        emit("reopen", null)
        if (vodMode) {
            lastKnownPos = position
        }
        openCurrent(if (vodMode) position else null, playWhenReady, pausedByFocus)
    }

    private fun requestBoxAudioFallback(reason: AacRoute.Reason) {
        // In the background the fallback is refused, and the flags stay unset so it can be tried
        // again later.
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return
        }
        if (platformAacGaveUp || forceBoxAacDecoder || released) {
            return
        }
        val currentUrl = this.currentUrl
        if (currentUrl != null) {
            boxFailure = AacRoute.markFailed(currentUrl, reason, PlayerCensus.snapshot(AacRoute.key(currentUrl), null).zap)
        }
        // Forcing the box decoder also clears FFmpeg activity and bumps the watch token, so the
        // reopen picks the platform path.
        forceBoxAacDecoder = true
        ffmpegAudioActive = false
        ffmpegWatchToken++
        emit(
            "audioDiag",
            "Repli : " + reason.label +
                " \u2192 l'AAC de cette cha\u00eene passe au d\u00e9codeur de la box (cette cha\u00eene seulement" +
                (if (AacRoute.sessionWide) ", mode session enti\u00e8re" else "") + ")."
        )
        // Capturing the generation drops the posted reopen if another session began meanwhile.
        val generation = sessions.generation
        handler.post(ViewIntAction(generation, this, 4))
    }

    /**
     * Returns true when a direct-path reopen is pending or was just posted. Returns false when the
     * pipeline is not installed, the view is disposed, a reason is already set, there is no URL,
     * or reopening is not allowed.
     */
    private fun requestContrastDirectFallback(contrastBypassReason: String): Boolean {
        if (contrastPipelineInstalled) {
            if (!released && !disposeStarted) {
                if (contrastFallbackPosted) {
                    return true
                }
                if (this.contrastBypassReason == null && !released && this.currentUrl != null &&
                    AppForeground.allowsReopen() && !castSuspended
                ) {
                    this.contrastBypassReason = contrastBypassReason
                    // Marks the picture as HDR or DRM and publishes the new image caps before the
                    // reopen runs.
                    aiHdrOrDrm = true
                    contrastFallbackPosted = true
                    emitImageCaps()
                    val generation = sessions.generation
                    val postedUrl = this.currentUrl
                    handler.post(ViewIntStringAction(this, generation, postedUrl, 1))
                    return true
                }
            }
        }
        return false
    }

    private fun requestFfmpegAfterPlatformFailure() {
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return
        }
        // Runs only when the platform AAC decoder is preferred, has not already given up, and
        // FFmpeg is not already decoding.
        if (AudioFixes.preferPlatformAac && !platformAacGaveUp && !released && !ffmpegAudioActive) {
            platformAacGaveUp = true
            ffmpegWatchToken++
            diag = diag.copy(note = "Le d\u00e9codeur AAC de la box a \u00e9chou\u00e9. Repli FFmpeg pour cette ouverture.")
            val generation = sessions.generation
            handler.post(ViewIntAction(generation, this, 2))
        }
    }

    /**
     * Shared by every view in the process.
     */
    companion object {
        private const val FFMPEG_READY_TIMEOUT_MS = 8_000L

        // FFmpeg decoder support, probed once on first use
        /**
         * Lazy, so FfmpegLibrary is queried once per process, on first access.
         * Each delegate runs its probe hook below through FlagSupplier.
         */
        private val ffmpegAacDelegate = lazy(FlagSupplier(1) as () -> Boolean)
        private val ffmpegMp2Delegate = lazy(FlagSupplier(2) as () -> Boolean)
        private val ffmpegReadyDelegate = lazy(FlagSupplier(0) as () -> Boolean)
        private val ffmpegVideoReadyDelegate = lazy(FlagSupplier(3) as () -> Boolean)

        /**
         * Each lazy value is read once, on first access, then reused by all views; ffmpegAac and
         * ffmpegMp2 need both readiness and the codec flag.
         */
        /** Whether the FFmpeg extension can decode AAC. */
        private val ffmpegAac: Boolean get() = ffmpegAacDelegate.value

        private val ffmpegMp2: Boolean get() = ffmpegMp2Delegate.value

        /**
         * True when FFmpeg can decode either AAC or MPEG Layer II audio.
         */
        internal val ffmpegReady: Boolean get() = ffmpegReadyDelegate.value

        /**
         * Checks H.264 support only, and setEngine refuses FFMPEG when this is false.
         */
        val ffmpegVideoReady: Boolean get() = ffmpegVideoReadyDelegate.value

        // Un seul lecteur garde le son à la fois.
        // Instance qui détient la sortie audio, partagée entre toutes les vues.
        /**
         * Shared by every view through the companion object; each view registers under its
         * playerKey, and finishDispose unregisters it.
         *
         * Shared by every instance in the process, so at most one player key is seen as the owner
         * of exclusive audio.
         *
         * A single ExclusiveAudio shared by every view instance.
         *
         * Lives in the companion, so every view in the process uses the same instance.
         */
        val owners = ExclusiveAudio()

        /** FlagSupplier 1: the probe behind ffmpegAac. */
        @JvmStatic
        fun isFfmpegAacReady(): Boolean =
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)

        /** FlagSupplier 2: the probe behind ffmpegMp2. */
        @JvmStatic
        fun isFfmpegMp2Ready(): Boolean =
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)

        /**
         * FlagSupplier 0: the probe behind ffmpegReady.
         * Short-circuits, so the MP2 probe runs only when AAC is unsupported.
         */
        @JvmStatic
        fun isFfmpegReady(): Boolean = ffmpegAac || ffmpegMp2

        /**
         * FlagSupplier 3: the probe behind ffmpegVideoReady.
         * Probed apart from the audio flags, so ffmpegReady can be true while this is false.
         */
        @JvmStatic
        fun isFfmpegVideoReady(): Boolean =
            FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264)

        /**
         * FlagSupplier 4: what audioGate reads at each open; with immediate handoff on, the gate
         * stands open.
         */
        @JvmStatic
        fun isAudioGateOpen(): Boolean = AudioFixes.immediateHandoff

        // The static hooks the Java adapters call, each with the adapter's argument order. Those
        // that Java returns from an invoke() declare Unit? so that they return the Unit object.

        /** ViewAction 0: the image caps that init posts for a later main-loop turn. */
        @JvmStatic
        fun dispatchInit(view: NativeVideoView) {
            view.emitImageCaps()
        }

        /**
         * ViewAction 1: finishes a dispose that waited for the last audio track (noteTrackClosed).
         */
        @JvmStatic
        fun finishDisposeIfIdle(view: NativeVideoView) {
            with(view) {
                if (!released && disposeStarted) {
                    finishDispose()
                }
            }
        }

        /** ViewAction 2: the forced frame copy that onRenderedFirstFrame posts. */
        @JvmStatic
        fun renderedFirstFrameCallback(view: NativeVideoView) {
            with(view) {
                if (!released) {
                    maybeCopyFrame(true)
                }
            }
        }

        /** ViewAction 3: the surface check that onOutputSurfaceChanged posts. */
        @JvmStatic
        fun notifyOutputSurface(view: NativeVideoView) {
            with(view) {
                if (released || disposeStarted || !::player.isInitialized || !refreshOutputReady()) return
                if (glBound) {
                    // Une surface redimensionnée sous le pipeline GL : repli sur la sortie directe.
                    val surfaceFrame = surfaceView.holder.surfaceFrame
                    // A size different from the one at GL binding makes playback fall back to direct
                    // output.
                    if (surfaceFrame.width() != boundWidth || surfaceFrame.height() != boundHeight) {
                        requestContrastDirectFallback("surface")
                    }
                } else if (!applyPendingBufferSize() && prepareQueued) {
                    flushQueuedPrepare()
                }
            }
        }

        /**
         * ViewAction 4: the direct-output fallback that frameClock posts after too long without a
         * visible frame.
         */
        @JvmStatic
        fun fallBackWithoutVisibleFrames(view: NativeVideoView) {
            with(view) {
                if (!released && !disposeStarted) {
                    requestContrastDirectFallback("no_frames")
                }
            }
        }

        /**
         * ViewAction 5: the direct-output fallback that bindGlIfNeeded posts when the effects
         * cannot be set.
         */
        @JvmStatic
        fun fallBackAfterGlBindFailure(view: NativeVideoView) {
            with(view) {
                if (released || disposeStarted) return
                requestContrastDirectFallback("processing_error")
            }
        }

        /**
         * ViewAction 6: the forced copy that maybeCopyFrame posts when the gate asks for a fresh
         * frame.
         */
        @JvmStatic
        fun maybeCopyFrameFor(view: NativeVideoView) {
            view.maybeCopyFrame(true)
        }

        /** ViewCallback 0: trackWatcher, told of the live audio track count by PlayerCensus. */
        @JvmStatic
        fun runTrackWatcher(liveTracks: Int, view: NativeVideoView): Unit? {
            view.emit("audioTracks", liveTracks)
            view.onGlobalTracks(liveTracks)
            return Unit
        }

        /** ViewCallback 1: AppForeground reports the background state. */
        @JvmStatic
        fun emitAppBackground(view: NativeVideoView, background: Boolean): Unit? {
            view.emit("appBackground", background)
            return Unit
        }

        /**
         * ViewCallback 2: the renderers factory's report callback; each line is posted to handler.
         */
        @JvmStatic
        fun postRendererDiag(view: NativeVideoView, message: String): Unit? {
            view.handler.post(ViewStringAction(view, 0, message))
            return Unit
        }

        /** ViewCallback 3: the AI picture effect reports a status, which is posted to handler. */
        // Internal like AiPictureStatus; the JvmName keeps the name the Java adapter calls.
        @JvmStatic
        @JvmName("postAiPictureStatus")
        internal fun postAiPictureStatus(view: NativeVideoView, status: AiPictureStatus): Unit? {
            view.handler.post(ViewResultAction(view, status, 0))
            return Unit
        }

        /** ViewCallback 4: each line of the recording tap goes to Dart as a "recording" event. */
        @JvmStatic
        fun onRecordingTap(view: NativeVideoView, line: String): Unit? {
            view.emit("recording", line)
            return Unit
        }

        /** ViewIntAction 0: the live-edge catch-up that onPlayerError posts. */
        @JvmStatic
        fun catchUpLiveEdge(generation: Int, view: NativeVideoView) {
            with(view) {
                if (sessions.generation == generation) { player.seekToDefaultPosition(); player.play() }
            }
        }

        /** ViewIntAction 1: the audio gate timeout that openCurrent posts for a deferred open. */
        @JvmStatic
        fun onOpenWaitTimeout(token: Int, view: NativeVideoView) {
            view.onWaitTimeout(token)
        }

        /** ViewIntAction 2: the FFmpeg reopen that requestFfmpegAfterPlatformFailure posts. */
        @JvmStatic
        fun dispatchFfmpegFailure(generation: Int, view: NativeVideoView) {
            with(view) {
                if (!released && generation == sessions.generation) {
                    cancelRetry()
                    // Only a positive position overwrites lastKnownPos, so a player already reset
                    // to 0 keeps the earlier VOD position; the reopen starts from lastKnownPos.
                    if (vodMode && player.currentPosition > 0L) {
                        lastKnownPos = player.currentPosition
                    }
                    emit("buffering", true)
                    openCurrent(if (vodMode) lastKnownPos else null)
                }
            }
        }

        /** ViewIntAction 3: a focus change posted by postFocusChange. */
        @JvmStatic
        fun dispatchFocusChange(focusChange: Int, view: NativeVideoView) {
            view.onAudioFocusChange(focusChange)
        }

        /**
         * ViewIntAction 4: the box AAC reopen that requestBoxAudioFallback posts, the same reopen
         * as the FFmpeg one.
         */
        @JvmStatic
        fun dispatchBoxFallback(generation: Int, view: NativeVideoView) {
            dispatchFfmpegFailure(generation, view)
        }

        /**
         * ActionRunnable 1: applies the video track that maybeChooseVideo picked, unless a newer
         * session began.
         */
        @JvmStatic
        fun chooseVideoCandidate(view: NativeVideoView, generation: Int, candidate: VideoCandidate) {
            with(view) {
                if (released || generation != sessions.generation) {
                    return
                }
                val groups = player.currentTracks.groups
                // Une piste adaptative déjà sélectionnée garde la main.
                if (groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isAdaptiveSupported && it.isSelected }) {
                    return
                }
                // Indexes are checked again because the tracks may have changed before the post
                // runs.
                if (candidate.group >= 0 && candidate.group < groups.size) {
                    val group = groups[candidate.group]
                    // The override is applied only to a supported track in a non-adaptive video
                    // group, and video is re-enabled if it was disabled.
                    if (group.type == C.TRACK_TYPE_VIDEO && !group.isAdaptiveSupported && candidate.index >= 0 &&
                        candidate.index < group.length && group.isTrackSupported(candidate.index)
                    ) {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, candidate.index))
                            .build()
                    }
                }
            }
        }

        /** ActionRunnable 2: the engine fallback that takeVideoFallback posts. */
        @JvmStatic
        fun applyVideoFallback(view: NativeVideoView, generation: Int, engine: VideoEngine) {
            with(view) {
                videoFallbackPosted = false
                // A newer session opened meanwhile: its own engine choice wins.
                if (!released && generation == sessions.generation) {
                    cancelRetry()
                    applyEngine(engine, true)
                }
            }
        }

        /**
         * ActionRunnable 3: the audio track that onTracksChanged picked; selectSpokenTrack drops a
         * stale one.
         */
        @JvmStatic
        fun applySpokenTrack(view: NativeVideoView, generation: Int, candidate: SpokenCandidate) {
            view.selectSpokenTrack(generation, candidate)
        }

        /** ActionRunnable 4: the deferred prepare that onGlobalTracks posts. */
        @JvmStatic
        fun dispatchGlobalTracks(view: NativeVideoView, token: Int, startMs: Long?) {
            with(view) {
                // Prepares only if no newer session began since the open was deferred.
                if (!released && token == sessions.generation) {
                    prepareCurrent(startMs)
                }
            }
        }

        /**
         * AudioFocusRelay: focus changes can arrive on another thread, so they are posted onto
         * handler.
         */
        @JvmStatic
        fun postFocusChange(focusChange: Int, view: NativeVideoView) {
            view.handler.post(ViewIntAction(focusChange, view, 3))
        }

        /** ViewPairTask 0: the GL output size that observeGlOutputSize posts. */
        @JvmStatic
        fun observeGlOutputSizeCallback(view: NativeVideoView, session: OutputSizeSession, size: MeasuredVideoSize) {
            with(view) {
                // The post re-checks lifecycle flags, player identity, generation and URL, because
                // the session may have changed before it runs.
                if (!released && !disposeStarted && !suspended && !castSuspended && ::player.isInitialized &&
                    outputSizeSession.get() === session &&
                    player === session.owner &&
                    sessions.generation == session.generation &&
                    currentUrl == session.url
                ) {
                    emitMeasuredOutputSize(size, "gl_output")
                }
            }
        }

        /** ViewPairTask 1: a probe reading that onProbe posts. */
        @JvmStatic
        fun recordProbeReading(view: NativeVideoView, stageId: String, judgement: AudioSpectrum.Judgement) {
            with(view) {
                if (released) return
                // Readings are merged by id, with the new one replacing any older reading for the same
                // stage, then reordered by AudioStages.ORDER; ids missing from ORDER are dropped.
                val byId = LinkedHashMap<String, AudioStages.Reading>()
                for (reading in diag.stages) {
                    byId[reading.id] = reading
                }
                byId[stageId] = AudioStages.Reading(stageId, judgement)
                val ordered = ArrayList<AudioStages.Reading>(AudioStages.ORDER.size)
                for (id in AudioStages.ORDER) {
                    val reading = byId[id] ?: continue
                    ordered.add(reading)
                }
                // The headline prefers the "decodeur" stage and otherwise takes the last reading of
                // the ordered list.
                val headline =
                    ordered.firstOrNull { it.id == "decodeur" }?.judgement
                        ?: ordered.lastOrNull()?.judgement
                diag = diag.copy(judgement = headline, stages = ordered)
                sendAudioDiag()
            }
        }

        /** ViewResultAction 0: an AI picture status, on the main thread. */
        // Internal like AiPictureStatus; the JvmName keeps the name the Java adapter calls.
        @JvmStatic
        @JvmName("emitAiPictureStatus")
        internal fun emitAiPictureStatus(view: NativeVideoView, status: AiPictureStatus) {
            with(view) {
                // Drop status updates from a stale session or a torn-down pipeline.
                if (!released && !disposeStarted && contrastPipelineInstalled &&
                    status.sessionId == aiSessionId
                ) {
                    emit("aiPicture", status.toMap())
                }
            }
        }

        /** ViewResultAction 1: runs beginDispose again on the player's application looper. */
        @JvmStatic
        fun beginDisposeOnLooper(view: NativeVideoView, result: MethodChannel.Result?) {
            with(view) {
                beginDispose(result)
            }
        }

        /** ViewIntPairAction 0: the 800 ms surface timeout that armSurfaceTimeout posts. */
        @JvmStatic
        fun onSurfaceTimeout(round: Int, view: NativeVideoView, generationAtArm: Int) {
            with(view) {
                if (round != surfaceWaitToken ||
                    !prepareQueued ||
                    released ||
                    disposeStarted ||
                    generationAtArm != sessions.generation
                ) {
                    return
                }
                // A surface that turned up late still gets the normal queued prepare.
                if (refreshOutputReady()) {
                    flushQueuedPrepare()
                    return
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
            }
        }

        /** ViewIntPairAction 1: the FFmpeg audio watchdog that armFfmpegReadyWatchdog posts. */
        @JvmStatic
        fun onFfmpegReadyTimeout(round: Int, view: NativeVideoView, generationAtArm: Int) {
            with(view) {
                if (round != ffmpegWatchToken ||
                    released ||
                    generationAtArm != sessions.generation
                ) {
                    return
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
            }
        }

        /** ViewIntPairFunction: whether the AI picture effect may upscale a frame of this size. */
        @JvmStatic
        fun allowsUpscale(width: Int, view: NativeVideoView, height: Int): Boolean = view.aiTargetWidth > width && view.aiTargetHeight > height

        /** ViewIntStringAction 0: the retry that scheduleRetry posts. */
        @JvmStatic
        fun scheduleRetryFor(view: NativeVideoView, gen: Int, url: String?) {
            view.retryIfCurrent(view, gen, url)
        }

        /**
         * ViewIntStringAction 1: the direct-path reopen that requestContrastDirectFallback posts.
         */
        @JvmStatic
        fun requestContrastFallbackCallback(view: NativeVideoView, generation: Int, postedUrl: String?) {
            with(view) {
                // Besides liveness and generation, the URL must be unchanged, so a channel
                // switch in between cancels this reopen.
                if (!this.released && !disposeStarted && generation == sessions.generation &&
                    postedUrl == this.currentUrl
                ) {
                    contrastFallbackPosted = false
                    if (AppForeground.allowsReopen() && !castSuspended) {
                        cancelRetry()
                        val pausedByFocus = this.pausedByFocus
                        val playWhenReady = player.playWhenReady || pausedByFocus
                        val position = if (vodMode) player.currentPosition.coerceAtLeast(lastKnownPos) else 0L
                        emit("reopen", null)
                        if (vodMode) {
                            lastKnownPos = position
                        }
                        // Unlike reopenForContrastPipeline, the player is rebuilt first,
                        // so the reopen gets a fresh player and, when the pipeline was
                        // installed, a renewed surface.
                        rebuildPlayer()
                        openCurrent(if (vodMode) position else null, playWhenReady, pausedByFocus)
                    }
                }
            }
        }

        /** ViewStringAction 0: a renderer diagnostic line, on the main thread. */
        @JvmStatic
        fun emitVideoDiag(view: NativeVideoView, message: String?) {
            view.emit("videoDiag", message)
        }

        /**
         * ViewSupplier 0: the exclusive-audio registry silences this view when another one claims
         * sound.
         */
        @JvmStatic
        fun onHandoffSilence(view: NativeVideoView): Unit? {
            view.silenceForHandoff()
            return Unit
        }

        /** ViewSupplier 1: AppForeground reports that the app went to the background. */
        @JvmStatic
        fun suspendOnBackground(view: NativeVideoView): Unit? {
            view.suspendForBackground()
            return Unit
        }

        /** ViewSupplier 2: the AI picture effect reads whether the source is HDR or DRM. */
        @JvmStatic
        fun isHdrOrDrm(view: NativeVideoView): Boolean = view.aiHdrOrDrm

        /** ViewSupplier 3: the AI picture effect reads the content frame rate. */
        @JvmStatic
        fun contentFrameRate(view: NativeVideoView): Double = view.contentFps.toDouble()

        /** ViewSupplier 4: the AI picture effect reads the session id. */
        @JvmStatic
        fun aiSessionIdOf(view: NativeVideoView): Int = view.aiSessionId

        /** ViewSupplier 5: AppForeground reports that the app is back in the foreground. */
        @JvmStatic
        fun resumeOnForeground(view: NativeVideoView): Unit? {
            view.resumeAfterForeground()
            return Unit
        }

        /** ViewSupplier 6: the AI picture effect reads whether the source has been analysed. */
        @JvmStatic
        fun isSourceKnown(view: NativeVideoView): Boolean = view.aiSourceKnown

        /**
         * ViewSupplier 7: detaches the released player from its surface; VideoRelease.attempt runs
         * it first.
         */
        @JvmStatic
        fun clearPlayerSurface(player: ExoPlayer): Unit? {
            player.clearVideoSurface()
            return Unit
        }

        /** ResultCallback 0: answers a recording call with its status. */
        @JvmStatic
        fun replyWithString(result: MethodChannel.Result, value: String): Unit? {
            result.success(value)
            return Unit
        }

        /** ResultCallback 1: answers a recording call with its duration in milliseconds. */
        @JvmStatic
        fun replyWithLong(result: MethodChannel.Result, value: Long): Unit? {
            result.success(value)
            return Unit
        }
    }
}

/**
 * Whether the default display can show HDR; TvVideoRenderersFactory asks decoders for SDR output
 * when it cannot. Any failure to read the display counts as no HDR.
 */
fun panelSupportsHdr(context: Context): Boolean {
    val displays = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return false
    return try {
        val display = displays.getDisplay(Display.DEFAULT_DISPLAY) ?: return false
        display.hdrCapabilities?.supportedHdrTypes?.isNotEmpty() == true
    } catch (_: RuntimeException) {
        false
    }
}
