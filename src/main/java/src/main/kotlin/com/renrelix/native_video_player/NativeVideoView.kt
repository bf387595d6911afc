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
package com.renrelix.native_video_player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.SurfaceView
import android.view.View

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Acts as its own Flutter method handler and analytics listener; rebuildPlayer detaches this from
 * the old player before releasing it.
 */
@UnstableApi
class NativeVideoView(
    context: Context,
    viewId: Int,
    creationParams: Map<String, Any>?,
    messenger: BinaryMessenger,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * Taken in prepareCurrent only while null, so repeated opens reuse one lease instead of
     * acquiring again.
     */
    private var aiPlaybackLease: AutoCloseable? = null

    /**
     * Records the AacRoute.markFailed result for the current URL when the box AAC fallback is
     * chosen.
     */
    private var boxFailure: AacRoute.Failure? = null

    internal var released = false

    /**
     * Once set, requestFfmpegAfterPlatformFailure and requestBoxAudioFallback both return early,
     * so each fallback happens at most once per view.
     */
    @Volatile
    private var platformAacGaveUp = false

    /**
     * When true, preferFfmpegFor rejects MPEG-L2, the value feeds the AAC decision, and
     * requestBoxAudioFallback will not run again.
     */
    @Volatile
    private var forceBoxAacDecoder = false

    @Volatile
    private var ffmpegAudioActive = false

    private var ffmpegWatchToken = 0

    /**
     * Preferred audio language; null or blank leaves the language preference as it already is in
     * the track selection parameters.
     */
    private var prefAudio: String? = null
    /**
     * Main-looper handler; every posted reopen runs on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private var clearVoiceEnabled = false

    private val aiPicture = AiPictureEngine.shared(context.applicationContext)

    private val aiLeaseOwner = this

    @Volatile
    private var aiHdrOrDrm = false

    private var castSuspended = false

    /**
     * Holds the first bypass reason; while it is set and no reopen is pending,
     * requestContrastDirectFallback returns false.
     */
    private var contrastBypassReason: String? = null

    /**
     * True from posting the direct-path reopen until it runs, so duplicate requests return true
     * without posting twice.
     */
    private var contrastFallbackPosted = false

    @Volatile
    private var contrastPipelineInstalled = false

    private var currentUrl: String? = null

    private var disposeStarted = false

    private var glBindBroken = false

    private var glBound = false

    internal var heardReady = false

    internal var heard: List<Heard> = emptyList()

    /**
     * Assigned elsewhere before use; requestFfmpegAfterPlatformFailure copies it with a new note.
     */
    internal lateinit var diag: AudioSnapshot

    private var openDeferred = false

    private var outputReady = false

    private var prepareQueued = false

    private var queuedStartMs: Long? = null

    private var surfaceWaitToken = 0

    private var waitToken = 0

    private var vodMode = false

    /**
     * VOD position floor used when reopening, so a player reset to 0 does not lose the viewer's
     * place.
     */
    private var lastKnownPos: Long = 0L

    private var suspended = false

    private val surfaceView = SurfaceView(context)
    private lateinit var reconnect: ReconnectGate

    /**
     * Safe cast; when the service is missing, plannedTypes returns an empty list.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private lateinit var audioGate: AudioGate
    private lateinit var sessions: PlaybackSession
    private lateinit var frameClock: VideoFrameMetadataListener

    private lateinit var player: ExoPlayer

    private var pausedByFocus = false

    companion object {
        private val ffmpegAac: Boolean get() = ffmpegAacDelegate.value

        private val ffmpegMp2: Boolean get() = ffmpegMp2Delegate.value

        internal val ffmpegReady: Boolean get() = ffmpegReadyDelegate.value

        val ffmpegVideoReady: Boolean get() = ffmpegVideoReadyDelegate.value

        /**
         * A single ExclusiveAudio shared by every view instance.
         */
        val owners: ExclusiveAudio = ExclusiveAudio()
    }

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
        if (Build.VERSION.SDK_INT >= 33) {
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
        if (Build.VERSION.SDK_INT < 28) {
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
        if (mime == "audio/mp4a-latm") {
            return AudioFixes.ffmpegForAac(
                AudioFixes.preferPlatformAac, platformAacGaveUp, forceBoxAacDecoder, true,
                ffmpegAac
            )
        }
        if (forceBoxAacDecoder) {
            return false
        }
        if (mime == "audio/mpeg-L2") {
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
        val vodMode = this.vodMode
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
        handler.post {
            if (!released && generation == sessions.generation) {
                cancelRetry()
                // Only a positive position overwrites lastKnownPos, so a player already reset to 0
                // keeps the earlier VOD position.
                if (vodMode && player.currentPosition > 0L) {
                    lastKnownPos = player.currentPosition
                }
                emit("buffering", true)
                openCurrent(if (vodMode) lastKnownPos else null)
            }
        }
    }

    /**
     * Returns true when a direct-path reopen is pending or was just posted. Returns false when the
     * pipeline is not installed, the view is disposed, a reason is already set, there is no URL,
     * or reopening is not allowed.
     */
    private fun requestContrastDirectFallback(contrastBypassReason: String): Boolean {
        if (contrastPipelineInstalled) {
            val released = this.released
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
                    handler.post {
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
            handler.post {
                if (!released && generation == sessions.generation) {
                    cancelRetry()
                    // Same as the box fallback: a VOD position is refreshed only when positive,
                    // then the reopen starts from lastKnownPos.
                    if (vodMode && player.currentPosition > 0L) {
                        lastKnownPos = player.currentPosition
                    }
                    emit("buffering", true)
                    openCurrent(if (vodMode) lastKnownPos else null)
                }
            }
        }
    }
}
