/*
 * TransportStreamUtil's rules (the remux input checks): ADTS framing and each rejection,
 * PAT/PMT audio detection with CRC and PAT versions, sync search and the ftyp check. The PAT is
 * FFmpeg's usual one with its real CRC (2A B1 04 B2), so the CRC check meets real data.
 */
package app.media.stream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class TransportStreamUtilTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** One ADTS header: AAC LC, sample-rate index, channel config, frame length, CRC flag, extra blocks. */
    private fun adts(size: Int, rate: Int = 3, channels: Int = 2, crc: Boolean = false, blocks: Int = 0) =
        bytes(0xFF, if (crc) 0xF0 else 0xF1, 0x40 or (rate shl 2) or (channels shr 2), ((channels and 3) shl 6) or (size shr 11),
            (size shr 3) and 0xFF, ((size and 7) shl 5) or 0x1F, 0xFC or blocks) + ByteArray(size - 7)

    private fun frames(data: ByteArray, length: Int = data.size) =
        TransportStreamUtil.parseAdtsFrames(ByteBuffer.wrap(data), length)

    @Test fun adtsFramingAndRejections() {
        val buffer = ByteBuffer.wrap(adts(20) + adts(30, crc = true) + adts(16)).position(5)
        assertEquals(listOf(AdtsFrame(7, 0, 13), AdtsFrame(29, 21333, 21), AdtsFrame(57, 42666, 9)),
            TransportStreamUtil.parseAdtsFrames(buffer, 66))
        assertEquals(5, buffer.position())
        val two = adts(20) + adts(20)
        assertNull(frames(two, 0))
        assertNull(frames(two, 41))                                  // beyond the limit
        assertNull(frames(two, 25))                                  // 5-byte tail
        assertNull(frames(two, 30))                                  // second frame does not fit
        assertNull(frames(bytes(0xFE) + two.copyOfRange(1, 40)))     // no sync
        assertNull(frames(adts(20, rate = 13)))
        assertNull(frames(adts(20).also { it[4] = 0; it[5] = 0xFF.toByte() }))  // length 7 <= header
        assertNull(frames(adts(20, blocks = 1)))
        assertNull(frames(adts(20) + adts(20, channels = 1)))       // header bits differ
    }

    private val pat = bytes(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00, 0x2A, 0xB1, 0x04, 0xB2)

    /** A PSI section: table id, the body after the length field, and its MPEG-2 CRC. */
    private fun section(tableId: Int, vararg body: Int): ByteArray {
        val head = bytes(tableId, 0xB0, body.size + 4) + bytes(*body)
        var crc = -1
        for (b in head) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = (crc shl 1) xor (if (crc < 0) 0x04C11DB7 else 0) }
        }
        return head + bytes(crc ushr 24, crc ushr 16, crc ushr 8, crc)
    }

    /** A PMT of program 1 whose streams (type, descriptor bytes...) are given. */
    private fun pmt(vararg streams: IntArray) = section(2, 0x00, 0x01, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00,
        *streams.flatMap { listOf(it[0], 0xE1, 0x01, 0xF0, it.size - 1) + it.drop(1) }.toIntArray())

    private fun packet(pid: Int, payload: ByteArray, adaptation: Int = 0) = ByteArray(188) { 0xFF.toByte() }.also {
        bytes(0x47, 0x40 or (pid shr 8), pid and 0xFF, if (adaptation > 0) 0x30 else 0x10).copyInto(it)
        val at = if (adaptation > 0) 5 + adaptation else 4
        if (adaptation > 0) it[4] = adaptation.toByte()
        it[at] = 0
        payload.copyInto(it, at + 1)
    }

    /** Packets of the sections, then a null packet so that three packets align. */
    private fun ts(vararg sections: Pair<Int, ByteArray>) = TransportStreamUtil.detectAudio(
        sections.map { packet(it.first, it.second) }.reduce(ByteArray::plus) + packet(0x1FFF, ByteArray(0)))

    private val video = intArrayOf(0x1B)

    @Test fun patPmtAudioDetection() {
        assertEquals(true, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x0F))))
        assertEquals(false, ts(0 to pat, 0x1000 to pmt(video)))
        assertEquals(null, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x99))))       // unknown type
        assertEquals(false, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x06, 0x59, 0))))  // subtitles
        assertEquals(true, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x06))))       // no descriptor
        assertEquals(null, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x06, 0x59, 5)))) // descriptor overruns
        assertEquals(null, ts(0x1000 to pmt(video), 0 to pat))                         // PMT before PAT
        // A PMT seen through an adaptation field and after 5 junk bytes still counts.
        val shifted = ByteArray(5) + packet(0, pat, adaptation = 7) + packet(0x1000, pmt(video)) + packet(0x1000, pmt(video))
        assertEquals(false, TransportStreamUtil.detectAudio(shifted))
        // A changed CRC byte drops the section.
        assertEquals(null, ts(0 to pat.copyOf().also { it[15] = 0 }, 0x1000 to pmt(video)))
        assertEquals(null, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x0F)).also { it[it.size - 1] = 0 }))
        // PAT version 1 (pointing at PID 0x1001) discards the audio PMT read under version 0.
        val pat1 = section(0, 0x00, 0x01, 0xC3, 0, 0, 0x00, 0x01, 0xF0, 0x01)
        assertEquals(false, ts(0 to pat, 0x1000 to pmt(video, intArrayOf(0x0F)), 0 to pat1, 0x1001 to pmt(video)))
        // Section 0 of 1 announced: the PAT is incomplete, so no false answer.
        assertEquals(null, ts(0 to section(0, 0x00, 0x01, 0xC1, 0, 1, 0x00, 0x01, 0xF0, 0x00), 0x1000 to pmt(video)))
    }

    @Test fun syncSearchAndFtyp() {
        fun marks(size: Int, vararg at: Int) = ByteArray(size).also { d -> at.forEach { d[it] = 0x47 } }
        val last = marks(401, 24, 212, 400)
        assertEquals(24, TransportStreamUtil.findSyncOffset(last))
        assertNull(TransportStreamUtil.findSyncOffset(last.copyOf(400)))             // starts 0..23 only
        assertEquals(30, TransportStreamUtil.findSyncOffset(marks(500, 10, 198, 30, 218, 406)))
        assertNull(TransportStreamUtil.detectAudio(ByteArray(600)))
        val box = bytes(0, 0, 0, 0x18, 'f'.code, 't'.code, 'y'.code, 'p'.code, 0, 0, 0, 0)
        assertTrue(TransportStreamUtil.hasFtypBox(box))
        assertFalse(TransportStreamUtil.hasFtypBox(box.copyOf(11)))
        assertFalse(TransportStreamUtil.hasFtypBox(box.copyOf().also { it[7] = 'q'.code.toByte() }))
    }
}
