/*
 * RecordingSession: key-frame anchor, early audio (older dropped, 2 MiB cap), format
 * acceptance, and the limits and failures that discard the file.
 */
package com.renrelix.native_video_player

import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.DecoderInputBuffer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer

/**
 * Drives a RecordingSession with hand-built H.264 and AAC buffers under Robolectric, then reads
 * the written file back by scanning its stsz boxes for per-track sample sizes. Each test builds a
 * session on a temporary file whose callbacks append to started and ended, feeds packets through
 * put, and seals it with stopAndWait, which idles the main looper until the stop callback reports
 * a size. The tests pin which packets are kept relative to the first key frame, how held audio is
 * trimmed, which formats are accepted, and when the file is deleted with a zero size.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingSessionTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Reasons given to the session's first callback, in order: "started" on success, otherwise a
     * failure reason such as "failed" or "no_data".
     */
    private val started = mutableListOf<String>()
    /**
     * Reasons given to the end callback; it stays empty unless a started session ends, as with
     * "error" after an oversized packet.
     */
    private val ended = mutableListOf<String>()
    /**
     * Track kinds passed as offer's first argument.
     */
    private val V = C.TRACK_TYPE_VIDEO
    private val A = C.TRACK_TYPE_AUDIO

    /**
     * Width and the last byte of the first initialization entry are parameters, so accepts can be
     * shown to reject a change in either one.
     */
    private fun video(width: Int = 64, sps: Byte = 0x42) = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
        .setWidth(width).setHeight(48).setInitializationData(listOf(byteArrayOf(0, 0, 1, 0x67, sps), byteArrayOf(0, 0, 1, 0x68))).build()
    /**
     * Only the sample rate varies, for the audio accepts check.
     */
    private fun audio(rate: Int = 48000) = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC)
        .setSampleRate(rate).setChannelCount(2).setInitializationData(listOf(byteArrayOf(0x11, 0x90.toByte()))).build()

    /**
     * Every session starts from the default video() and audio() formats and gets a main-looper
     * Handler, which is why waitFor must idle that looper before callbacks are seen.
     */
    private fun session(file: File) =
        RecordingSession(Any(), file, video(), audio(), Handler(Looper.getMainLooper()), { started += it }, { ended += it })

    /**
     * The buffer holds header prefix bytes plus size payload bytes, with its position left at the
     * end; header also goes to offer, and the first test shows those bytes are not stored. Audio
     * defaults to a key frame, while video must ask for one.
     */
    private fun RecordingSession.put(kind: Int, pts: Long, size: Int, key: Boolean = kind == A, header: Int = 0) =
        offer(kind, DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL).apply {
            data = ByteBuffer.allocate(header + size).apply { position(header + size) }
            timeUs = pts
            if (key) setFlags(C.BUFFER_FLAG_KEY_FRAME)
        }, header)

    /**
     * Polls for up to 10 seconds, sleeping 5 ms and running pending main-looper tasks each round;
     * on timeout it returns quietly and the following assertions fail instead.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * The !! throws if the stop callback gave no size within waitFor's 10 seconds.
     */
    private fun RecordingSession.stopAndWait(): Long {
        var size: Long? = null
        stop { size = it }
        waitFor { size != null }
        return size!!
    }

    /** Sample sizes per track (video first) from the stsz boxes. */
    private fun sampleSizes(file: File): List<List<Int>> {
        val bytes = file.readBytes(); val d = ByteBuffer.wrap(bytes)
        // Tries every offset for the ASCII text "stsz"; from a match, the sample count is read 12
        // bytes on and the sizes follow as big-endian 4-byte ints (ByteBuffer's default order),
        // one list per box in file order.
        return (0..bytes.size - 16).filter { String(bytes, it, 4, Charsets.ISO_8859_1) == "stsz" }
            .map { at -> List(d.getInt(at + 12)) { d.getInt(at + 16 + 4 * it) } }
    }

    /**
     * Traced: the audio at 4.98 s is older than the 5.0 s anchor, while 5.01 s and 5.03 s are
     * kept; video before the first non-empty key frame is dropped. That leaves video sizes 100 and
     * 50 and audio sizes 11 and 13.
     */
    @Test fun keyFrameAnchorAndEarlyAudio() {
        val file = tmp.newFile()
        val s = session(file)
        assertTrue(s.accepts(V, video()))
        assertFalse(s.accepts(V, video(width = 1280)))
        assertFalse(s.accepts(V, video(sps = 0x64)))
        assertFalse(s.accepts(A, audio(44100)))
        s.put(A, 4_980_000, 12) // held, older than the anchor: dropped
        s.put(A, 5_010_000, 11) // held, written after the anchor
        s.put(V, 4_990_000, 90, key = false) // before the first key frame: dropped
        s.put(V, 4_995_000, 0, key = true, header = 8) // nothing after the header: ignored
        s.put(V, 5_000_000, 100, key = true, header = 8) // anchor; the 8 header bytes are not kept
        s.put(V, 5_040_000, 50, key = false)
        s.put(A, 5_030_000, 13)
        val size = s.stopAndWait()
        assertTrue(size > 0); assertEquals(file.length(), size)
        assertEquals(listOf(listOf(100, 50), listOf(11, 13)), sampleSizes(file))
        // A completed recording reports "started" once and never calls the end callback.
        assertEquals(listOf("started"), started); assertTrue(ended.isEmpty())
        assertEquals(size, s.stopAndWait()) // already sealed: the stored size
    }

    /**
     * The three held packets total 3,097,152 bytes, over the 2,097,152-byte cap; dropping the
     * oldest 1,000,000 leaves 1,048,575 + 1,048,577 = 2,097,152, so a total equal to the cap is
     * kept. The key frame at pts 0 is older than every held audio packet, so age drops none of
     * them.
     */
    @Test fun earlyAudioKeepsTheNewestTwoMiB() {
        val file = tmp.newFile()
        val s = session(file)
        s.put(A, 100, 1_000_000)
        s.put(A, 200, 1_048_575)
        s.put(A, 300, 1_048_577) // the oldest goes; exactly 2 MiB stay
        s.put(V, 0, 10, key = true)
        assertTrue(s.stopAndWait() > 0)
        assertEquals(listOf(listOf(10), listOf(1_048_575, 1_048_577)), sampleSizes(file))
    }

    /**
     * Three cases share the callback lists: a started session that fails, one that never starts,
     * and one finished with a reason before any data.
     */
    @Test fun limitsAndFailuresDiscard() {
        // An oversized packet ends a started session as an error, deleting the file.
        val file = tmp.newFile()
        val s = session(file)
        s.put(V, 0, 10, key = true)
        s.put(A, 0, 10)
        // Started is reported only after both a key frame and audio arrive; waiting for it makes
        // the oversized packet hit a running session.
        waitFor { started.isNotEmpty() }
        // One byte over the limit.
        s.put(V, 40_000, RecordingSession.MAX_PACKET_BYTES + 1)
        s.put(V, 80_000, 10) // closing: ignored
        // A discarded recording's stop reports size 0.
        assertEquals(0L, s.stopAndWait())
        assertEquals(listOf("started"), started); assertEquals(listOf("error"), ended)
        assertFalse(file.exists())
        // Video only never starts: a stop reports "failed" through onStarted.
        started.clear(); ended.clear()
        val lone = tmp.newFile()
        val v = session(lone)
        v.put(V, 0, 10, key = true)
        assertEquals(0L, v.stopAndWait())
        assertEquals(listOf("failed"), started); assertFalse(lone.exists())
        // no_data keeps its reason.
        started.clear()
        val n = session(tmp.newFile())
        // Finishing before any packet sends that reason to the first callback instead of the end
        // callback.
        n.finish("no_data")
        assertEquals(0L, n.stopAndWait())
        assertEquals(listOf("no_data"), started); assertTrue(ended.isEmpty())
    }
}
