/*
 * Writes already-encoded video and audio access units straight into an MP4 file. Callers pass
 * packets to offer, which copies each payload and queues a write on one worker thread, so the
 * muxer, the file and the early-audio buffer are only touched on that thread. Writing waits for
 * the first video key frame, holds earlier audio meanwhile, then opens the file and muxer and
 * measures every timestamp from that frame. finish and stop close the muxer on the same worker
 * after all queued writes and delete a failed file. Results are reported through callbacks posted
 * to the main handler.
 */
package com.renrelix.native_video_player

import android.media.MediaCodec
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.container.Mp4OrientationData
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.Muxer
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Persists decoded access units without transcoding or re-encoding them. */
@UnstableApi
internal class RecordingSession(
    val owner: Any,
    val file: File,
    val video: Format,
    val audio: Format,
    val main: Handler,
    val onStarted: (String) -> Unit,
    val onEnded: (String) -> Unit,
) {
    /**
     * kind is a C.TRACK_TYPE value, pts is buffer.timeUs in microseconds, and bytes holds the
     * payload with the header removed.
     */
    data class Frame(val kind: Int, val pts: Long, val key: Boolean, val bytes: ByteArray)

    private val worker = Executors.newSingleThreadExecutor(RecordingThreadFactory())
    /**
     * Raised in offer and lowered after each worker task, so these counters bound the memory held
     * by writes that have not run yet.
     */
    private val queuedBytes = AtomicInteger()
    private val queuedCount = AtomicInteger()
    val started = AtomicBoolean()
    private var closing = false
    /**
     * Stays null until the worker has sealed the file, then holds its size in bytes, or 0 if it
     * was deleted.
     */
    private var completed: Long? = null
    private val waiters = mutableListOf<(Long) -> Unit>()
    private var discard = false
    private var output: FileOutputStream? = null
    private var muxer: Mp4Muxer? = null
    private lateinit var videoTrack: Muxer.TrackToken
    private lateinit var audioTrack: Muxer.TrackToken
    private var wroteVideo = false
    private var wroteAudio = false
    /**
     * Set to the pts of the first video key frame; until then nothing is written.
     */
    private var anchor = C.TIME_UNSET
    private val earlyAudio = ArrayDeque<Frame>()
    private var earlyBytes = 0

    /**
     * True when the format is the same instance or matches in mime type, size, sample rate,
     * channel count and initialization data, which are the fields the tracks were created with.
     */
    fun accepts(kind: Int, format: Format): Boolean {
        val original = if (kind == C.TRACK_TYPE_VIDEO) video else audio
        return original === format || original.sampleMimeType == format.sampleMimeType &&
            original.width == format.width && original.height == format.height &&
            original.sampleRate == format.sampleRate && original.channelCount == format.channelCount &&
            original.initializationDataEquals(format)
    }

    @Synchronized
    fun offer(kind: Int, buffer: DecoderInputBuffer, headerSize: Int) {
        if (closing) return
        val data = buffer.data ?: return
        // position marks the end of the written data and the first headerSize bytes are skipped,
        // so position 1000 with headerSize 8 keeps 992 bytes.
        val size = data.position() - headerSize
        if (size <= 0 || headerSize < 0) return
        // An oversized packet or a full queue ends the session as an error, which discards the
        // file instead of leaving a gap in it.
        if (
            size > MAX_PACKET_BYTES ||
            queuedBytes.get() + size > MAX_QUEUE_BYTES ||
            queuedCount.get() >= MAX_QUEUE_PACKETS
        ) {
            finish("error")
            return
        }
        val bytes = ByteArray(size)
        // A duplicate is read so the caller's buffer keeps its own position and limit.
        data.duplicate().apply { limit(position()); position(headerSize) }.get(bytes)
        val kept = Frame(kind, buffer.timeUs, buffer.isKeyFrame, bytes)
        queuedCount.incrementAndGet(); queuedBytes.addAndGet(size)
        // discard is read when the task runs, so packets queued before an error are skipped.
        worker.execute(ActionRunnable(this, kept, size))
    }

    @Throws(Muxer.MuxerException::class, FileNotFoundException::class)
    private fun write(frame: Frame) {
        if (anchor == C.TIME_UNSET) {
            if (frame.kind == C.TRACK_TYPE_AUDIO) {
                earlyAudio.addLast(frame); earlyBytes += frame.bytes.size
                // The oldest audio is dropped first, keeping at most 384 packets and 2 MiB.
                while (earlyAudio.size > MAX_QUEUE_PACKETS || earlyBytes > EARLY_AUDIO_MAX_BYTES) {
                    earlyBytes -= earlyAudio.removeFirst().bytes.size
                }
                return
            }
            // Video before the first key frame is dropped because the recording must begin on a
            // key frame.
            if (!frame.key) return
            anchor = frame.pts
            val stream = FileOutputStream(file).also { output = it }
            val muxer = Mp4Muxer.Builder(stream)
                .setSampleCopyEnabled(false)
                .setSampleBatchingEnabled(false)
                .build()
            this.muxer = muxer
            videoTrack = muxer.addTrack(video)
            audioTrack = muxer.addTrack(audio)
            if (video.rotationDegrees in setOf(90, 180, 270)) muxer.addMetadataEntry(
                Mp4OrientationData(video.rotationDegrees),
            )
            append(frame)
            // Held audio is written after the anchor frame, and any of it older than the anchor is
            // dropped by append.
            while (earlyAudio.isNotEmpty()) append(earlyAudio.removeFirst())
            earlyBytes = 0
        } else append(frame)
        // onStarted fires at most once, and only after both tracks have received a sample.
        if (wroteVideo && wroteAudio && started.compareAndSet(false, true)) {
            main.post(SessionAction(this, "started", 1))
        }
    }

    @Synchronized
    private fun isDiscarded() = discard

    private fun append(frame: Frame) {
        val pts = frame.pts - anchor
        // With anchor 5,000,000 an audio pts of 4,980,000 gives -20,000, so that sample is
        // dropped.
        if (pts < 0) return
        val video = frame.kind == C.TRACK_TYPE_VIDEO
        // Every audio sample is flagged as a sync sample.
        val flags = if (!video || frame.key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        muxer!!.writeSampleData(
            if (video) videoTrack else audioTrack,
            ByteBuffer.wrap(frame.bytes),
            MediaCodec.BufferInfo().apply { set(0, frame.bytes.size, pts, flags) },
        )
        if (video) wroteVideo = true else wroteAudio = true
    }

    /** Stops new decoder packets, drains accepted packets, then seals the MP4. */
    @Synchronized
    fun finish(reason: String) {
        if (completed != null) return
        // discard can still be raised after closing has begun, so an error that arrives after stop
        // still deletes the file.
        if (reason == "protected" || reason == "error" || reason == "no_data") discard = true
        if (closing) return
        closing = true
        // This runs on the single worker, so it follows every write that offer accepted.
        worker.execute(SessionAction(this, reason, 0))
    }

    /** Resolves only after every accepted access unit has reached the MP4 muxer. */
    @Synchronized
    fun stop(callback: (Long) -> Unit) {
        // Once completed, the stored size is posted back straight away.
        completed?.let { main.post(SessionTask(callback, it, 1)); return }
        waiters += callback; finish("stop")
    }

    /** The static hooks run by the Java adapters that the session posts and executes. */
    companion object {
        const val MAX_QUEUE_PACKETS = 384
        /**
         * 8 MiB per packet, 16 MiB queued, 2 MiB of early audio.
         */
        const val MAX_PACKET_BYTES = 8 shl 20
        const val MAX_QUEUE_BYTES = 16 shl 20
        const val EARLY_AUDIO_MAX_BYTES = 2 shl 20

        /** One write queued by offer; size is the payload length it counted in. */
        @JvmStatic
        fun runOffer(session: RecordingSession, kept: Frame, size: Int) {
            with(session) {
                try { if (!isDiscarded()) write(kept) } catch (_: Exception) {
                    finish("error")
                } finally {
                    queuedCount.decrementAndGet(); queuedBytes.addAndGet(-size)
                }
            }
        }

        /** The closing task that finish queues behind every accepted write. */
        @JvmStatic
        fun runFinish(session: RecordingSession, reason: String) {
            with(session) {
                var valid = started.get() && !isDiscarded()
                try {
                    muxer?.close()
                } catch (_: Exception) {
                    valid = false
                } finally {
                    try {
                        output?.close()
                    } catch (_: Exception) {
                        valid = false
                    }
                }
                worker.shutdown()
                synchronized(this) {
                    val size = if (valid && !discard) file.length() else 0L
                    if (size == 0L) file.delete()
                    completed = size
                    // A session that never started reports through onStarted, and a plain stop sends
                    // no onEnded.
                    if (!started.get()) main.post(SessionAction(this, if (reason == "protected" || reason == "no_data") reason else "failed", 1))
                    else if (reason != "stop") main.post(SessionAction(this, reason, 2))
                    val callbacks = waiters.toList(); waiters.clear()
                    main.post(SessionTask(callbacks, size, 0))
                }
            }
        }

        @JvmStatic
        fun runStartedCallback(session: RecordingSession, status: String) = session.onStarted(status)

        @JvmStatic
        fun runEndedCallback(session: RecordingSession, reason: String) = session.onEnded(reason)

        @JvmStatic
        fun notifyWaiters(callbacks: List<(Long) -> Unit>, size: Long) = callbacks.forEach { callback -> callback(size) }

        @JvmStatic
        fun invokeStopCallback(callback: (Long) -> Unit, size: Long) = callback(size)

        @JvmStatic
        fun newWorkerThread(runnable: Runnable) = Thread(runnable, "NovatubeRecorder")
    }
}
