/*
 * Hosts an ExoPlayer inside a Flutter platform view, answering method-channel calls and receiving
 * analytics events. Each playback session has a generation number, and work that is deferred or
 * posted, such as opens and track overrides, checks that number so stale work is dropped. When the
 * contrast path is active, prepare waits until GL output is bound, and the frame listener falls
 * back to direct rendering if no visible frames arrive. Disposal must run on the player's
 * application looper: it removes registrations, releases the player, settles the audio counts, and
 * answers the pending dispose call at most once.
 */
package com.renrelix.native_video_player

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.LowRamBuffer
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.VideoCandidate
import com.renrelix.native_video_player.logic.VideoRelease
import com.renrelix.native_video_player.logic.VideoTrackChoice
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

@UnstableApi
class NativeVideoView : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    companion object {
        /**
         * Shared by every view through the companion object; each view registers under its
         * playerKey, and finishDispose unregisters it.
         */
        private val owners = ExclusiveAudio()

        /** Vrai si la bibliothèque FFmpeg native est chargée. */
        val ffmpegReady: Boolean by lazy {
            try {
                FfmpegLibrary.isAvailable()
            } catch (e: Throwable) {
                false
            }
        }

        /**
         * No catch here, so the short-circuit on ffmpegReady is what keeps supportsFormat from
         * running when the library is unavailable.
         */
        val ffmpegMp2: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat("audio/mpeg-L2")
        }

        /**
         * True when FFmpeg supports at least one of AVC, HEVC or MPEG-2 video; a throw during the
         * probe counts as unsupported.
         */
        val ffmpegVideoReady: Boolean by lazy {
            if (!ffmpegReady) {
                return@lazy false
            }
            try {
                FfmpegLibrary.supportsFormat("video/avc") || FfmpegLibrary.supportsFormat("video/hevc") ||
                    FfmpegLibrary.supportsFormat("video/mpeg2")
            } catch (e: Throwable) {
                false
            }
        }
    }

    /** Session de mesure de la taille de sortie : génération, URL, lecteur mesuré et mode GL. */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

    internal val appContext: Context
    private val channel: MethodChannel
    private val surfaceView: SurfaceView

    /** Image figée affichée par-dessus la surface ; masquée par [hideHeldFrame]. */
    private val holdView: ImageView
    internal val handler: Handler
    private val surfaceCallback: SurfaceHolder.Callback
    /**
     * A value of -1 means not registered with owners; finishDispose sets it to -1 after
     * unregistering.
     */
    private var playerKey: Int
    /**
     * A value of -1 means no AppForeground watch is active.
     */
    private var foregroundId: Int

    /**
     * Its generation is compared against captured values to discard work from an older session.
     */
    private val sessions: PlaybackSession
    private val rendererWindow: Timeline.Window
    /**
     * Atomic because the frame metadata listener increments it off the main handler thread.
     */
    private val renderedFrames: AtomicInteger
    private val trackWatcher: () -> Unit

    private lateinit var player: ExoPlayer
    /**
     * Set once by finishDispose; nearly every entry point returns early once it is true.
     */
    internal var released = false
    private var pausedByFocus = false
    private var preparePlayRequested = false
    private var disposeResult: MethodChannel.Result? = null
    private var disposeStarted = false
    /**
     * Bumped on dispose so a token captured by an earlier dispose wait no longer matches.
     */
    private var disposeWaitToken = 0
    /**
     * Bumped whenever a queued prepare is flushed, so an earlier surface timeout's token becomes
     * stale.
     */
    private var surfaceWaitToken = 0
    /**
     * Zero means no session is open, and fresh() then rejects every analytics event.
     */
    private var sessionOpenedAt = 0L

    /** Vrai tant que le chemin contraste est actif pour cette session. */
    @Volatile
    private var contrastPipelineInstalled = false
    private var glBound = false
    private var glBindBroken = false
    /**
     * Start of the current run of invisible frames; zero means no such run is in progress.
     */
    private var glZeroSinceMs = 0L
    private var prepareQueued = false

    /**
     * Bail de lecture audio IA, fermé après une libération native confirmée.
     */
    private var aiPlaybackLease: AutoCloseable? = null

    /*
     * Nos propres comptes audio, reportés sur [PlayerCensus] lors d'une fermeture forcée.
     */
    private var audioTracksHere = 0
    private var audioDecodersHere = 0
    /**
     * Counts moved here by forceCloseOurAudio once they have been reported as closed to
     * PlayerCensus.
     */
    private var owedTrackReleases = 0
    private var owedDecoderReleases = 0

    /** Estimation de débit utilisée pour le choix de piste vidéo. */
    private var bitrateEstimate = 0L

    /** Octets chargés, utilisés pour le choix de piste vidéo. */
    private var bytesLoaded = 0L
    /**
     * Latched per session so that the automatic video choice is made at most once.
     */
    private var videoChosenForSession = false

    /**
     * Written by the frame listener thread and read elsewhere, hence volatile.
     */
    @Volatile
    private var lastFrameAtMs = 0L
    private var openDeferred = false
    private var deferredStartMs: Long? = null
    private var deferredToken = 0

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
        val attempt = VideoRelease.attempt({ exoPlayer.clearVideoSurface() }) {
            try {
                // Sur API 29 et moins, les effets GL sont retirés avant l'arrêt.
                if (Build.VERSION.SDK_INT <= 29 && glWasBound) {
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
     * Focus changes can arrive on another thread, so they are posted onto handler before being
     * handled.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        handler.post { onAudioFocusChange(focusChange) }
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
     * Called on the playback thread for each video frame; only frames that GlSurfaceGate counts as
     * visible update the rendered count and the output size.
     */
    private val frameClock = VideoFrameMetadataListener { _: Long, _: Long, format: Format, _: MediaFormat? ->
        val now = SystemClock.elapsedRealtime()
        val gate = GlSurfaceGate
        if (!gate.countsAsVisibleFrame(contrastPipelineInstalled, format.sampleMimeType, format.width, format.height)) {
            // Marks the start of an invisible run; later invisible frames measure the elapsed time
            // from this point.
            if (glZeroSinceMs == 0L) {
                glZeroSinceMs = now
            }
            val anyRendered = renderedFrames.get() > 0
            // Trop longtemps sans frame visible : on bascule vers le rendu direct.
            if (gate.abandonZeroOutput(now - glZeroSinceMs, anyRendered)) {
                // The fallback is posted to the handler and re-checks released and disposeStarted,
                // because disposal may begin before the post runs.
                handler.post {
                    if (!released && !disposeStarted) {
                        requestContrastDirectFallback("no_frames")
                    }
                }
            }
            return@VideoFrameMetadataListener
        }
        // A visible frame ends the invisible run.
        glZeroSinceMs = 0L
        renderedFrames.incrementAndGet()
        lastFrameAtMs = now
        observeGlOutputSize(format)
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
        val choice = VideoTrackChoice
        val candidate = choice.pick(list, choice.bandwidthForChoice(bitrateEstimate, bytesLoaded), screenHeightPx())
        // Counts the candidates from non-adaptive groups.
        val fixedCount = list.count { !it.adaptive }
        if (candidate != null) {
            videoChosenForSession = true
            // The generation is captured so a post that runs after a session change does nothing.
            val generation = sessions.generation
            handler.post {
                if (released || generation != sessions.generation) {
                    return@post
                }
                val groups = player.currentTracks.groups
                // Une piste adaptative déjà sélectionnée garde la main.
                if (groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isAdaptiveSupported && it.isSelected }) {
                    return@post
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
            return
        }
        // When there is no candidate, the choice is closed once the player is ready or fewer than
        // two fixed tracks exist; otherwise a later track change can try again.
        if (player.playbackState == Player.STATE_READY || fixedCount < 2) {
            videoChosenForSession = true
        }
    }
}
