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
package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.AudioSpectrum
import com.renrelix.native_video_player.logic.AudioStages
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.FrameCopyGate
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ProbeAttach
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.SpokenCandidate
import com.renrelix.native_video_player.logic.VideoOutputMeasurement
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.concurrent.atomic.AtomicReference

/**
 * Vue vidéo native (SurfaceView + ExoPlayer) exposée à Flutter comme Platform View.
 */
@UnstableApi
class NativeVideoView(
	context: Context,
	channel: MethodChannel,
) : PlatformView,
	MethodChannel.MethodCallHandler,
	AnalyticsListener {
	companion object {
		private val owners = ExclusiveAudio
	}

	private val surfaceView: SurfaceView = SurfaceView(context)

	// Dernière image gardée, affichée pendant les transitions entre deux sessions.
	private val holdView: ImageView = ImageView(context)
	/**
	 * Posting through this main-looper handler runs callbacks on the main thread before they touch
	 * player and view state.
	 */
	internal val handler = Handler(Looper.getMainLooper())

	/**
	 * Its holdMute flag stops a focus resume from restoring the volume.
	 */
	private val reconnect = ReconnectGate()

	internal val audioChain = ZunoAudioChain(channel)

	private var installFfmpegVideo: Boolean = false
	/**
	 * openCurrent compares this with useContrastPipeline(installFfmpegVideo), and a mismatch
	 * rebuilds the player.
	 */
	@Volatile private var contrastPipelineInstalled: Boolean = false
	/**
	 * While bindingGl is set, onOutputSurfaceChanged ignores surface changes; glBound plus
	 * boundWidth/boundHeight record the surface size at binding time.
	 */
	private var bindingGl: Boolean = false
	private var glBound: Boolean = false
	private var boundWidth: Int = 0
	private var boundHeight: Int = 0

	/**
	 * Negative means no key; openCurrent only claims exclusive audio when it is 0 or more.
	 */
	private var playerKey: Int = -1

	private lateinit var player: ExoPlayer
	/**
	 * Audio tracks and decoders this view holds open, mirrored into the global PlayerCensus and
	 * never decremented below zero.
	 */
	private var audioTracksHere: Int = 0
	private var audioDecodersHere: Int = 0

	// Fermetures à absorber avant de décompter les pistes et décodeurs de cette vue.
	private var owedTrackReleases: Int = 0
	/**
	 * Example: owedTrackReleases 1 and audioTracksHere 2; the first close only drops the debt to
	 * 0, and the second brings the count to 1 and updates the census.
	 */
	private var owedDecoderReleases: Int = 0

	/**
	 * State of a deferred open: the generation it belongs to and the start position to prepare
	 * from.
	 */
	private var openDeferred: Boolean = false
	private var deferredToken: Int = 0
	private var deferredStartMs: Long? = null
	/**
	 * Each deferral takes a fresh waitToken for its timeout, and onGlobalTracks bumps it when it
	 * prepares, so that timeout's token no longer matches.
	 */
	private var waitToken: Int = 0
	private var prefAudio: String? = null

	/**
	 * When set, openCurrent sends it back to Dart as "ack".
	 */
	private var dartEpoch: Int? = null
	/**
	 * Defaults to true when openCurrent gets no playWhenReady; own focus is requested only while
	 * it is true.
	 */
	private var preparePlayRequested: Boolean = true
	/**
	 * Flushed by onOutputSurfaceChanged once no pending buffer size is applied.
	 */
	private var prepareQueued: Boolean = false

	private var castSuspended: Boolean = false
	/**
	 * Allows one PixelCopy at a time and judges on completion whether the copy still matches the
	 * session.
	 */
	private val frameCopies = FrameCopyGate()
	private val frameCopyHandler = Handler(Looper.getMainLooper())
	private var lastCopyAt: Long = 0L
	private var heldBitmap: Bitmap? = null
	/**
	 * openCurrent shows the held frame only when a frame was seen and a bitmap is stored.
	 */
	private var sawFrame: Boolean = false

	/**
	 * Its generation is compared by every posted callback and deferred step to spot a newer
	 * session.
	 */
	private val sessions = PlaybackSession()

	private var suspended: Boolean = false
	internal var released: Boolean = false
	private var disposeStarted: Boolean = false

	// mode Voix claire
	private var clearVoiceEnabled: Boolean = false

	private val clearVoiceProcessor = ClearVoiceProcessor(context.applicationContext)

	private var currentUrl: String? = null
	private var pausedByFocus: Boolean = false

	private val audioGate = AudioGate

	/**
	 * Reset on every open and rebuilt by onProbe.
	 */
	internal var diag: AudioSnapshot = AudioSnapshot()

	private var videoDiagSource: String? = null
	private var videoDiagDecoder: String? = null
	/**
	 * Only lines that differ from videoDiagLast are emitted.
	 */
	private var videoDiagLast: String? = null

	/**
	 * Atomic because observeGlOutputSize reads and swaps these outside the main-thread posts that
	 * later check them.
	 */
	private val outputSizeSession = AtomicReference<OutputSizeSession?>(null)
	private val postedOutputSize = AtomicReference<ObservedOutputSize?>(null)

	/**
	 * Snapshot of the session a measured size belongs to; a size is emitted only while this same
	 * instance is still current.
	 */
	class OutputSizeSession(
		val generation: Int,
		val url: String,
		val owner: ExoPlayer,
		val glPipeline: Boolean,
	)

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
						handler.post { maybeCopyFrame(true) }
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
	private fun movieAudioAttributes(): AudioAttributes =
		AudioAttributes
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
				handler.post {
					if (!released && disposeStarted) {
						finishDispose()
					}
				}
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
			handler.post {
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
	}

	/**
	 * L'issue du changement de focus audio, portée aux logs et à Dart.
	 */
	private fun onAudioFocusChange(c: Int) {
		if (released) return // Un rappel arrivé après la libération : on ne touche plus à rien.
		// The policy gets the focus change code, the current pausedByFocus flag and whether the
		// player is playing, and returns the new flag, a log line and an action.
		val d = AudioFocusPolicy.decide(c, this.pausedByFocus, player.isPlaying)
		this.pausedByFocus = d.pausedByFocus
		emit("audioDiag", d.line)
		when (d.action) {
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
		handler.post {
			// Prepares only if no newer session began since the open was deferred.
			if (!released && token == sessions.generation) {
				prepareCurrent(startMs)
			}
		}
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

	private fun replyString(result: MethodChannel.Result, value: String) {
		result.success(value)
	}

	private fun replyLong(result: MethodChannel.Result, value: Long) {
		result.success(value)
	}

	private fun onOutputSurfaceChanged() {
		// Ignored during GL binding and before the player exists; the real check runs in a post
		// once refreshOutputReady succeeds.
		if (released || disposeStarted || bindingGl || !::player.isInitialized) return
		handler.post {
			if (released || disposeStarted || !::player.isInitialized || !refreshOutputReady()) return@post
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

	private fun reopenAfterError(generation: Int) {
		// Reopens from the default position, and only for the session that failed.
		if (!released && generation == sessions.generation) {
			openCurrent(null)
		}
	}

	// Range la lecture d'une étape audio dans l'ordre des étapes et met à jour le diagnostic.
	internal fun onProbe(stageId: String, judgement: AudioSpectrum.Judgement) {
		handler.post {
			if (released) return@post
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
			// The headline prefers the "decodeur" stage and otherwise takes the reading returned
			// by w3.h_2.e0 for the ordered list.
			val headline =
				ordered.firstOrNull { it.id == "decodeur" }?.judgement
					?: (w3.h_2.e0(ordered) as AudioStages.Reading?)?.judgement
			diag = diag.copy(judgement = headline, stages = ordered)
			sendAudioDiag()
		}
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
		val crd = audioGate.onStopped(PlayerCensus.tracksAlive())
		crd.line?.let { emit("audioDiag", it) }
		if (!crd.prepare) {
			// Des pistes audio vivent encore : on attend avant de préparer.
			openDeferred = true
			deferredStartMs = startMs
			deferredToken = generation
			val token = ++waitToken
			handler.postDelayed({ onWaitTimeout(token) }, 1500L)
			return
		}
		prepareCurrent(startMs)
	}

	// Première image rendue : on en garde une copie.
	override fun onRenderedFirstFrame(
		eventTime: AnalyticsListener.EventTime,
		output: Any,
		renderTimeMs: Long,
	) {
		// Forced, so the first frame is copied even inside the 4 s throttle.
		handler.post {
			if (!released) {
				maybeCopyFrame(true)
			}
		}
	}
}
