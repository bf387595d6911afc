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
package com.renrelix.native_video_player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.DecoderFallback
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.SpokenCandidate
import com.renrelix.native_video_player.logic.SpokenTrackChoice
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicReference

/**
 * Serves at once as the Flutter platform view, the method-call handler and the player's analytics
 * listener, so every override below reports on the same player and shares this object's state.
 */
@UnstableApi
class NativeVideoView(
    private val context: Context,
    messenger: BinaryMessenger,
    private val entityId: Int,
    eventChannelName: String,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /** Ties output-size samples to the playback session that produced them. */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

    /**
     * Must be assigned before any callback uses it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var player: ExoPlayer
    /**
     * Exists only in debug builds; in release builds every recordingTap?. call is skipped.
     */
    private val recordingTap = if (BuildConfig.DEBUG) {
        PlaybackRecordingTap(context)
    } else {
        null
    }
    /**
     * Starts fully transparent on a black background and letterboxes the held bitmap. Its
     * visibility decides whether STATE_READY may clear the buffering state.
     */
    private val holdView = ImageView(context).apply {
        alpha = 0f
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.BLACK)
    }
    /**
     * A failure shows this bitmap only if sawFrame is also true; otherwise it shows buffering.
     */
    private var heldBitmap: Bitmap? = null
    private var currentUrl: String? = null
    /**
     * Counts live-edge recoveries since the last READY or first frame, and is bounded by
     * maxBehindLive.
     */
    private var behindLiveCount = 0


    @Volatile private var contentFps: Float = 0f
    internal val handler = Handler(Looper.getMainLooper())
    private val reconnect = ReconnectGate()
    /**
     * Capped at 3: a threshold of 5 gives 3 and a threshold of 1 gives 1. At zero or below,
     * behind-live errors go straight to the reconnect path.
     */
    private val maxBehindLive = minOf(BuildConfig.VOD_DEAD_SEEK_THRESHOLD, 3)
    private var lastKnownPos = 0L
    private var sawFrame = false  // as soon as the 1st frame is out
    private var disposeStarted = false
    internal var released = false

    /**
     * Its generation is read before posting work so the posted lambda can tell whether the session
     * has changed in the meantime.
     */
    private val sessions = PlaybackSession()
    private var vodMode = false
    private var readyThisSession = false  // player reached READY
    // Session the output-size samples belong to; replaced on every new input format.
    private val outputSizeSession = AtomicReference<OutputSizeSession?>(null)

    private var dartEpoch: Int? = null

    private var prefAudio: String? = null
    private var tagRenderedFrame = false
    @Volatile private var aiSourceKnown = false
    @Volatile private var aiHdrOrDrm = false
    @Volatile private var contrastPipelineInstalled = false
    @Volatile private var forceBoxAacDecoder = false

    /**
     * Replaced with copy rather than changed in place, so a snapshot already handed out keeps its
     * values.
     */
    internal var diag = AudioSnapshot()

    private var videoDecoderReady = false
    private var decoderReadyAtMs = 0L
    private var videoDiagDecoder: String? = null
    private var videoDiagSource: String? = null

    /**
     * Turns on the NovaTubeQA timing logs. qaDecoderReadyAt and qaFirstFrameSeen exist only to
     * feed them.
     */
    private var qaPhases = false
    private var qaDecoderReadyAt = 0L
    private var qaFirstFrameSeen = false
    private val qaViewId = entityId
    private var sessionOpenedAt = 0L

    // Set once an audio track is chosen for the session, either automatically or
    // because an audio override is already in place.
    private var audioChosenForSession = false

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
        val processingRendererError = error.errorCode == 7000 || error.errorCode == 7001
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
                handler.post { if (sessions.generation == generation) { player.seekToDefaultPosition(); player.play() } }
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
        handler.postDelayed({ player.seekToDefaultPosition() }, 400)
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
        handler.post { if (sessions.generation == generation) attemptSpokenTrack(candidate) }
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
}
