/*
 * Joins the recording wrappers to one RecordingSession. Each source that
 * RecordingMediaSourceFactory builds gets an owner token from newSource, and its periods and
 * streams report formats, samples and discontinuities with that token; only the newest source is
 * followed. start opens a session for the file at path with that source's video and audio formats
 * and answers once the session has started, or with the status it reports; stop answers with the
 * recorded duration in milliseconds once the file is sealed. Streams call in on the playback
 * thread; start, stop, end and checkManifest run on the main thread, where the session's reports
 * arrive through handler and each one goes out through onLine.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/** Hands the playing source's access units to a recording session while one runs. */
@UnstableApi
internal class PlaybackRecordingTap(
    private val appContext: Context,
    private val handler: Handler,
    private val onLine: (String) -> Unit,
) {
    /** Token of the newest source; reports from any other source are ignored. */
    private var current: Any? = null
    /** The last format each track kind of the current source read, keyed by C.TRACK_TYPE value. */
    private val formats = HashMap<Int, Format>()
    /** Raised once the current source reads a format that comes with DRM. */
    private var protectedSource = false
    /** The running session; cleared as soon as it is told to finish or reports its end. */
    private var session: RecordingSession? = null
    /** The last status or end reason a session reported; stop answers with it when no file is left. */
    private var status = "failed"
    /** pts in microseconds of the first video key frame handed over and of the latest sample since. */
    private var firstUs = C.TIME_UNSET
    private var lastUs = C.TIME_UNSET
    /** Ends a session that has not started in time, for example while playback is paused. */
    private val startTimeout = Runnable {
        synchronized(this) { if (session?.started?.get() == false) end("no_data") }
    }

    /** A recording follows one source, so a new source ends the running one. */
    @Synchronized
    fun newSource(): Any {
        end("source-changed")
        formats.clear(); protectedSource = false
        return Any().also { current = it }
    }

    @Synchronized
    fun format(owner: Any, kind: Int, format: Format, drm: Boolean) {
        if (owner !== current) return
        formats[kind] = format
        if (drm || format.drmInitData != null) protectedSource = true
        // A track whose format no longer matches the one the file's track was made with ends the
        // recording, since nothing is re-encoded.
        if (protectedSource) end("protected")
        else if (session?.accepts(kind, format) == false) end("format_changed")
    }

    @Synchronized
    fun sample(owner: Any, kind: Int, format: Format?, buffer: DecoderInputBuffer, start: Int) {
        val s = session ?: return
        if (owner !== s.owner || format == null || !s.accepts(kind, format)) return
        if (buffer.isEncrypted) { end("protected"); return }
        // The session anchors its file on the first video key frame, and so does the duration.
        if (firstUs == C.TIME_UNSET && kind == C.TRACK_TYPE_VIDEO && buffer.isKeyFrame) firstUs = buffer.timeUs
        if (firstUs != C.TIME_UNSET) lastUs = maxOf(lastUs, buffer.timeUs)
        s.offer(kind, buffer, start)
    }

    /** Timestamps jump after a discontinuity, so the recording of that source ends there. */
    @Synchronized
    fun discontinuity(owner: Any) {
        if (session?.owner === owner) end("discontinuity")
    }

    /**
     * callback gets "ok" and the duration so far once both tracks are in the file, or the refusal
     * ("busy", "protected", "no_data") or the session's status, with 0. A relative path is taken
     * inside the app's external files folder.
     */
    fun start(player: ExoPlayer, path: String, callback: (String, Long) -> Unit) {
        val refusal = synchronized(this) {
            val owner = current
            val video = formats[C.TRACK_TYPE_VIDEO]
            val audio = formats[C.TRACK_TYPE_AUDIO]
            when {
                session != null -> "busy"
                protectedSource || declaresDrm(player) -> "protected"
                owner == null || video == null || audio == null -> "no_data"
                else -> {
                    val file = File(path).takeIf { it.isAbsolute }
                        ?: File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, path)
                    file.parentFile?.mkdirs()
                    lateinit var created: RecordingSession
                    created = RecordingSession(owner, file, video, audio, handler, { started ->
                        handler.removeCallbacks(startTimeout)
                        report(created, started)
                        if (started == "started") callback("ok", durationMs()) else callback(started, 0)
                    }, { reason -> report(created, reason) })
                    session = created; status = "failed"; firstUs = C.TIME_UNSET; lastUs = C.TIME_UNSET
                    null
                }
            }
        }
        if (refusal != null) callback(refusal, 0) else handler.postDelayed(startTimeout, START_TIMEOUT_MS)
    }

    /** callback gets "ok" and the recorded duration once the file is sealed, or the status with 0. */
    fun stop(callback: (String, Long) -> Unit) {
        val s = synchronized(this) { session.also { session = null } }
        // Without a running recording there is nothing to stop, as with no tap at all.
        if (s == null) callback("ok", 0)
        else s.stop { size -> if (size > 0) callback("ok", durationMs()) else callback(status, 0) }
    }

    /** Finishes the running session with reason; its reports still arrive through onLine. */
    @Synchronized
    fun end(reason: String) {
        val s = session ?: return
        session = null
        s.finish(reason)
    }

    /** The manifest's protection shows as DRM init data on the formats of the tracks it declares. */
    @Synchronized
    fun checkManifest(player: ExoPlayer) {
        if (session != null && declaresDrm(player)) end("protected")
    }

    private fun declaresDrm(player: ExoPlayer) = player.currentTracks.groups.any { group ->
        (0 until group.length).any { group.getTrackFormat(it).drmInitData != null }
    }

    /** Runs on the main thread for each status or end reason the session reports. */
    private fun report(s: RecordingSession, line: String) {
        synchronized(this) {
            if (line != "started") {
                status = line
                if (session === s) session = null
            }
        }
        onLine(line)
    }

    @Synchronized
    private fun durationMs() = if (firstUs == C.TIME_UNSET) 0L else (lastUs - firstUs) / 1000

    private companion object {
        const val START_TIMEOUT_MS = 10_000L
    }
}
