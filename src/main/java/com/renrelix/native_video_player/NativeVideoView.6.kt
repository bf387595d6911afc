/*
 * Keeps the native video view's playback chain in step with the system and with Dart. It takes
 * audio focus itself when Media3 does not, and it reopens the stream at a handed-off position when
 * the app returns from the background. It also reschedules openCurrent after a failure, guarded by
 * generation and URL. Periodic samplers cap the live video bitrate from the buffer and recent
 * bandwidth, and publish the rendered and dropped frame cadence. Resets clear the picture clock
 * between sessions, diagnostics go out through emit only when their redacted text changes, and a
 * held bitmap can cover the surface.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioDiagnosis
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoCadenceWindow
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoTrackChoice
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

// Part of the class NativeVideoView: audio focus requests, restoring the preferred engine,
// resuming after backgrounding, audio routing, live reserve and video cadence sampling,
// retry scheduling, screen height, audio diagnostics and the held frame.
// Members of the class used here and declared in its other parts:
//   constructor (initializes the properties declared here without a value)
//   private fun armFfmpegReadyWatchdog()
//   private fun cancelRetry(Boolean)
//   private fun currentFacts(): AudioRouteState.Facts
//   internal fun emit(String, Any?)
//   fun emitEngine(String? = ...)
//   private fun emitImageCaps()
//   private fun openCurrent(deferredStartMs: Long?, Boolean? = ..., pausedByFocus: Boolean = ...)
//   internal fun ownerNow(): AudioRouteState.Owner
//   private fun rebuildPlayer()
//   private fun refuseReopen(): Boolean
//   private fun useContrastPipeline(Boolean): Boolean
//   companion object (ffmpegVideoReady, owners)
//   class ObservedOutputSize
//   class OutputSizeSession
@UnstableApi
class NativeVideoView :
    PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    internal val appContext: Context
    internal val handler: Handler

    private val surfaceView: SurfaceView
    private val holdView: ImageView
    private lateinit var player: ExoPlayer
    /**
     * The engine the user chose; videoEngine below is the one in effect, and
     * restorePreferredEngine brings the two back together.
     */
    private var preferredEngine: VideoEngine
    private var videoEngine: VideoEngine

    /**
     * Compared with owners.owner in resumeAfterForeground; a negative key skips that ownership
     * check.
     */
    private var playerKey = 0
    internal var diag: AudioSnapshot
    private val outputCaps: String
    private val probeDecoder: AudioProbeProcessor
    private val probeVoice: AudioProbeProcessor
    private val probeSilence: AudioProbeProcessor
    private val probeSink: AudioProbeProcessor
    private val reconnect: ReconnectGate
    private val sessions: PlaybackSession
    private var reserve: NovaLiveReserve

    /**
     * The last maxVideoBitrate that sampleReserve wrote; when the live parameter differs,
     * sampleReserve leaves it alone.
     */
    private var reserveCap = 0
    /**
     * elapsedRealtime stamp of bitrateEstimate; sampleReserve treats an estimate older than 8 s as
     * 0.
     */
    private var bandwidthAt = 0L
    private var bitrateEstimate = 0L
    /**
     * Counts consecutive reserve samples taken while buffering and drops back to 0 on any sample
     * that is not buffering.
     */
    private var bufferingSamples = 0
    private var disposeStarted = false
    private var diagCapsSent = false
    /**
     * Last redacted diagnostic text that was pushed, so an identical diagnostic is never emitted
     * twice in a row.
     */
    private var lastDiagText: String? = null
    /**
     * Atomic frame counter, zeroed by resetPictureClock and copied into framesWhenHeldShown when
     * the held frame appears.
     */
    private val renderedFrames = AtomicInteger(0)
    private val videoCadenceWindow: VideoCadenceWindow
    private val outputSizeSession = AtomicReference<OutputSizeSession?>()
    private val postedOutputSize = AtomicReference<ObservedOutputSize?>()

    private var currentUrl: String? = null
    private var vodMode = false
    private var ffmpegRendererInstalled = false

    @Volatile private var contrastPipelineInstalled = false
    @Volatile private var preferSoftwareVideo = false
    private var glZeroSinceMs = 0L

    private var installFfmpegVideo = false
    private var framesWhenHeldShown = 0
    private var decoderReadyAtMs = 0L
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    private var lastReportedOutputOrigin: String? = null
    private val novaTubeAutoQuality: Boolean
      /**
       * Time of the last cadence poll, used to space samples at least 2 s apart; 0 forces the next
       * poll to run.
       */
      private var lastVideoCadencePollMs: Long = 0
      /**
       * True while Dart holds a cadence value, so that a single null is emitted to clear it.
       */
      private var videoCadencePublished = false
    private var lastSentDuration = 0L

    @Volatile private var lastFrameAtMs = 0L
    private var videoDecoderReady = false
    /**
     * The retry currently posted on handler, if any; scheduleRetry cancels it before posting a new
     * one.
     */
    private var pendingRetry: Runnable? = null

    private val audioManager: AudioManager?
    private var focusRequest: AudioFocusRequest? = null
    private val focusListener: AudioManager.OnAudioFocusChangeListener
    private var focusHeld = false
    /**
     * Set when playback stopped for a focus loss; a successful focus grant clears it, and a retry
     * carries it into openCurrent.
     */
    private var pausedByFocus = false

    private var castSuspended = false
    /**
     * True while the chain is torn down in the background; resumeFromBackground acts only while it
     * is set.
     */
    private var suspended = false
    private var preparePlayRequested = false
    private var clearVoiceEnabled = false
    /**
     * Position reused as the reopen point for VOD retries and for AudioHandoff on resume.
     */
    private var lastKnownPos = 0L
    private var readyThisSession = false
    private var boxFailure: AacRoute.Failure? = null

    internal var released = false
    private var heldBitmap: Bitmap? = null

    /** Demande le focus audio nous-mêmes quand Media3 ne le gère pas. */
    private fun requestOwnFocus() {
        // When Media3 owns focus for the current androidFocus setting, nothing is requested here.
        if (AudioFocusPolicy.media3HandlesFocus(com.renrelix.native_video_player.logic.AudioFixes.androidFocus)) return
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
    internal fun routedOf(c: AudioPlaybackConfiguration): Pair<Int, String> {
        // audioDeviceInfo exists only from API 31; below that, or with no device or any exception,
        // the pair is (-1, "").
        if (Build.VERSION.SDK_INT < 31) return -1 to ""
        return runCatching {
            val d = c.audioDeviceInfo ?: return@runCatching -1 to ""
            d.type to AudioRouteState.safeName(d.productName?.toString())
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
        val p = player.trackSelectionParameters
        // Only a selected video group that supports adaptation can be capped; otherwise the sample
        // ends here.
        val video = player.currentTracks.groups.firstOrNull {
            it.type == C.TRACK_TYPE_VIDEO && it.isSelected && it.isAdaptiveSupported
        } ?: return
        // Une surcharge manuelle de la piste vidéo ou un plafond posé par un autre que la réserve : on n'y touche pas.
        if (p.overrides.containsKey(video.mediaTrackGroup)) return
        // Continues only when the current cap is the one this sampler last set.
        if (p.maxVideoBitrate != reserveCap) return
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
            player.trackSelectionParameters = p.buildUpon().setMaxVideoBitrate(desired).build()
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
        pendingRetry = Runnable { retryIfCurrent(this, gen, url) }.also {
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
            camembert = currentUrl?.let { PlayerCensus.snapshot(com.renrelix.native_video_player.logic.AacRoute.key(it), boxFailure) },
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

}
