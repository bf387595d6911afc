/*
 * ClearVoiceProcessor: configure, smoothed peak gain on little-endian PCM, flush, pass-through,
 * odd bytes; NovaLiveReserve: the live bitrate cap and its release.
 */
package com.renrelix.native_video_player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import org.junit.Assert.*
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioCapRulesTest {
    private val pcm16 = AudioFormat(48000, 2, C.ENCODING_PCM_16BIT)

    private fun run(p: ClearVoiceProcessor, vararg samples: Int): List<Int> {
        val input = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { input.putShort(it.toShort()) }
        p.queueInput(input.flip())
        val out = p.output.order(ByteOrder.LITTLE_ENDIAN)
        return List(out.remaining() / 2) { out.short.toInt() }
    }

    @Test fun clearVoiceProcessor() {
        val p = ClearVoiceProcessor()
        assertEquals(AudioFormat.NOT_SET, p.configure(pcm16)) // disabled
        p.enabled = true
        assertFalse(p.isActive) // enabling waits for the next configure
        assertEquals(AudioFormat.NOT_SET, p.configure(AudioFormat(48000, 2, C.ENCODING_PCM_FLOAT)))
        assertEquals(pcm16, p.configure(pcm16))
        p.flush()
        // Peak 16384 is level 0.5: gain 0.9533 (truncating toward zero), then 0.923.
        assertEquals(listOf(15619, -7626), run(p, 16384, -8000))
        assertEquals(listOf(15122), run(p, 16384))
        p.flush() // restarts from unity
        assertEquals(listOf(15619), run(p, 16384))
        p.flush()
        assertEquals(listOf(-28180), run(p, -32768)) // full-scale negative peak is level 1.0
        p.enabled = false
        assertEquals(listOf(16384, -8000), run(p, 16384, -8000))
        // An odd trailing byte is copied verbatim.
        p.enabled = true
        p.flush()
        p.queueInput(ByteBuffer.wrap(byteArrayOf(0, 0x40, 0x7F)).order(ByteOrder.LITTLE_ENDIAN))
        val out = p.output
        assertEquals(3, out.remaining()); assertEquals(0x7F.toByte(), out.get(2))
    }

    @Test fun liveReserveCap() {
        val auto = NovaLiveReserve.AUTO
        val r = NovaLiveReserve()
        assertEquals(auto, r.sample(3000, 0, 2000, 1500, false))
        assertEquals(auto, r.sample(3000, 0, 2000, 2000, true)) // adviced not below target
        assertEquals(auto, r.sample(3000, 0, 2000, 0, true)) // adviced not positive
        assertEquals(1500, r.sample(3000, 0, 2000, 1500, true))
        assertEquals(1500, r.sample(3000, 0, 2000, 1800, true)) // only lowers
        // Three falling pings in a row with bytes under 1.15 x target lower the cap; a break restarts the count.
        val p = NovaLiveReserve()
        assertEquals(auto, p.sample(3000, 2000, 2000, 1000, false))
        assertEquals(auto, p.sample(2900, 2000, 2000, 1000, false))
        assertEquals(auto, p.sample(2800, 2000, 2000, 1000, false))
        assertEquals(auto, p.sample(2850, 2000, 2000, 1000, false))
        assertEquals(auto, p.sample(2800, 2000, 2000, 1000, false))
        assertEquals(auto, p.sample(2700, 2000, 2000, 1000, false))
        assertEquals(1000, p.sample(2600, 2000, 2000, 1000, false))
        // Pings at or above 4500 do not count.
        val q = NovaLiveReserve()
        for (ping in listOf(6000L, 5900, 5800, 5700)) assertEquals(auto, q.sample(ping, 2000, 2000, 1000, false))
        // 120 straight pings above 1200 lift the cap; a low ping restarts the count.
        repeat(60) { assertEquals(1500, r.sample(2000, 0, 2000, 0, false)) }
        assertEquals(1500, r.sample(1200, 0, 2000, 0, false))
        repeat(119) { assertEquals(1500, r.sample(2000, 0, 2000, 0, false)) }
        assertEquals(auto, r.sample(2000, 0, 2000, 0, false))
        // Early release after 60 pings of at least 6000 with bytes above 1.6 x the cap.
        assertEquals(1000, q.sample(6000, 0, 2000, 1000, true))
        repeat(59) { assertEquals(1000, q.sample(6000, 1600, 2000, 0, false)) }
        assertEquals(1000, q.sample(6000, 1600, 2000, 0, false)) // 1600 is not above 1.6 x 1000
        assertEquals(auto, q.sample(6000, 1700, 2000, 0, false))
    }
}
