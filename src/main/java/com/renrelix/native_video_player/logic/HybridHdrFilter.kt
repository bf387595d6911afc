/*
 * Watches, and where its mode says so cleans, the HEVC samples of one stream before they reach the
 * decoder. Samples are Annex-B: NAL units behind 00 00 01 start codes. Dolby Vision shows up as
 * units of type 62 (RPU) and 63 (enhancement layer), HDR10+ as a prefix SEI (type 39) whose first
 * message is the ITU-T T.35 HDR10+ payload. WATCH only records what it sees, AUTO removes once the
 * stream is known to be hybrid (both present), STRICT removes whatever is present. Before the HEVC
 * decoder both kinds go, so the film plays as HDR10; before the Dolby Vision decoder only HDR10+
 * goes. HybridHdrReport turns these facts into text.
 */
package com.renrelix.native_video_player.logic

import java.nio.ByteBuffer

class HybridHdrFilter(val mode: HybridHdrMode, val path: HybridHdrPath) {
    var sawDolbyVision = false
        private set
    var sawHdr10Plus = false
        private set
    val hybrid: Boolean
        get() = sawDolbyVision && sawHdr10Plus
    var removedDolbyVision = 0
        private set
    var removedHdr10Plus = 0
        private set

    /** NAL type of the first slice of the last filtered sample, or -1 when it held none. */
    var firstSliceType = -1
        private set

    /**
     * Works on the bytes from data's position to its limit, in place: removed units are squeezed
     * out and the limit moves back by their size. Data without any start code is left alone.
     */
    fun filter(data: ByteBuffer) {
        val end = data.limit()
        val starts = ArrayList<Int>()
        var at = nextStartCode(data, data.position(), end)
        while (at >= 0) {
            starts += at
            at = nextStartCode(data, at + 3, end)
        }
        firstSliceType = -1
        if (starts.isEmpty()) return
        val kinds = IntArray(starts.size) { i ->
            kindOf(data, starts[i] + 3, if (i + 1 < starts.size) starts[i + 1] else end)
        }
        if (DOLBY_VISION in kinds) sawDolbyVision = true
        if (HDR10_PLUS in kinds) sawHdr10Plus = true
        val remove = when (mode) {
            HybridHdrMode.WATCH -> false
            HybridHdrMode.AUTO -> hybrid
            HybridHdrMode.STRICT -> true
        }
        val dropDolbyVision = remove && path == HybridHdrPath.HEVC_DECODER
        var write = starts[0]
        for (i in starts.indices) {
            val from = starts[i]
            val to = if (i + 1 < starts.size) starts[i + 1] else end
            val kind = kinds[i]
            if (kind >= 0 && firstSliceType < 0) firstSliceType = kind
            if (kind == DOLBY_VISION && dropDolbyVision) {
                removedDolbyVision++
                continue
            }
            if (kind == HDR10_PLUS && remove) {
                removedHdr10Plus++
                continue
            }
            if (write != from) {
                for (j in from until to) data.put(write + j - from, data.get(j))
            }
            write += to - from
        }
        data.limit(write)
    }

    companion object {
        /** Kinds of unit; slices are kept as their NAL type (0 to 31). */
        private const val DOLBY_VISION = -2
        private const val HDR10_PLUS = -3
        private const val OTHER = -1

        private fun nextStartCode(data: ByteBuffer, from: Int, end: Int): Int {
            var i = from
            while (i + 2 < end) {
                if ((data.get(i + 2).toInt() and 0xff) > 1) {
                    i += 3
                } else if (data.get(i).toInt() == 0 && data.get(i + 1).toInt() == 0 && data.get(i + 2).toInt() == 1) {
                    return i
                } else {
                    i++
                }
            }
            return -1
        }

        /** header is the offset of the unit's two-byte NAL header. */
        private fun kindOf(data: ByteBuffer, header: Int, end: Int): Int {
            if (header >= end) return OTHER
            val type = (data.get(header).toInt() shr 1) and 0x3f
            return when {
                type == 62 || type == 63 -> DOLBY_VISION
                type == 39 && startsWithHdr10Plus(data, header + 2, end) -> HDR10_PLUS
                type <= 31 -> type
                else -> OTHER
            }
        }

        /**
         * Reads the first SEI message without emulation prevention bytes: payload type 4 (T.35)
         * followed by country 0xB5, provider 0x003C, provider-oriented code 0x0001 and application
         * identifier 4 is HDR10+.
         */
        private fun startsWithHdr10Plus(data: ByteBuffer, from: Int, end: Int): Boolean {
            val bytes = IntArray(16)
            var count = 0
            var zeros = 0
            var i = from
            while (i < end && count < bytes.size) {
                val b = data.get(i++).toInt() and 0xff
                if (zeros >= 2 && b == 3) {
                    zeros = 0
                    continue
                }
                zeros = if (b == 0) zeros + 1 else 0
                bytes[count++] = b
            }
            var k = 0
            var payloadType = 0
            while (k < count && bytes[k] == 0xff) {
                payloadType += 255
                k++
            }
            if (k >= count) return false
            payloadType += bytes[k++]
            if (payloadType != 4) return false
            while (k < count && bytes[k] == 0xff) k++
            k++
            return k + 6 <= count && bytes[k] == 0xb5 && bytes[k + 1] == 0x00 && bytes[k + 2] == 0x3c &&
                bytes[k + 3] == 0x00 && bytes[k + 4] == 0x01 && bytes[k + 5] == 4
        }
    }
}
