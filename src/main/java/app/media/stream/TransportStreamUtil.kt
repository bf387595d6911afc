/*
 * Checks raw media bytes. It splits an ADTS buffer into frames with computed timestamps, decides
 * whether an MPEG-TS stream carries audio, and detects an MP4-style ftyp box. For transport
 * streams, findSyncOffset finds the first packet. detectAudio then walks the 188-byte
 * packets of PID 0 and of the PMT PIDs learned so far, and passes payload bytes to parseSection.
 * parseSection rebuilds whole sections per PID and checks their CRC. It updates the caller's PMT
 * PID set, per-PID audio status, PAT section numbers and version, which detectAudio
 * reads at the end.
 */
package app.media.stream

import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

/**
 * ADTS / MPEG-TS の解析とフォーマット判定のユーティリティ
 */
object TransportStreamUtil {
    /**
     * ADTS フレーム列を全走査し、各フレームのペイロード位置・PTS・サイズを返す。不正な場合は null
     */
    fun parseAdtsFrames(buffer: ByteBuffer, length: Int): ArrayList<AdtsFrame>? {
        // The buffer is read only by absolute index from 0, so its position is neither used nor
        // changed; length must lie in 1..limit.
        if (length <= 0 || length > buffer.limit()) return null
        val frames = ArrayList<AdtsFrame>()
        var offset = 0
        var firstHeaderConfig = -1
        var frameIndex = 0

        while (offset < length) {
            // Every frame needs at least the 7-byte fixed header, so a short tail makes the whole
            // buffer invalid instead of being dropped.
            if (length - offset < 7) return null
            val b0 = buffer.get(offset).toInt() and 0xFF
            val b1 = buffer.get(offset + 1).toInt() and 0xFF
            if (b0 != 0xFF) return null
            if ((b1 and 0xF6) != 0xF0) return null

            // A cleared lowest bit means a 2-byte CRC follows the header, so the payload starts 9
            // bytes in instead of 7.
            val hasCrc = (b1 and 0x01) == 0
            val headerSize = if (hasCrc) 9 else 7

            val b2 = readUnsignedByte(buffer, offset, 2)
            val sampleRateIndex = (b2 ushr 2) and 0x0F
            // Indexes 13 to 15 have no rate in SAMPLE_RATES and are rejected.
            if (sampleRateIndex >= SAMPLE_RATES.size) return null

            val b3 = readUnsignedByte(buffer, offset, 3)
            // The 13-bit frame length spans three bytes: low 2 bits of byte 3, all of byte 4, top
            // 3 bits of byte 5; e.g. byte 4 = 0x20 and zeros elsewhere give 0x20 shl 3 = 256.
            val frameSize = ((b3 and 0x03) shl 11) or (readUnsignedByte(buffer, offset, 4) shl 3) or (readUnsignedByte(buffer, offset, 5) ushr 5)
            // The frame must hold more than its header and fit in the bytes left, so the loop
            // always advances and never reads past length.
            if (frameSize <= headerSize || frameSize > length - offset) return null

            val b6 = readUnsignedByte(buffer, offset, 6)
            val aacFrames = b6 and 0x03
            // Only frames with a single raw data block are accepted, which keeps one PTS step per
            // frame.
            if (aacFrames != 0) return null

            // 全フレームで一致すべきヘッダのビット
            val headerBits = (readUnsignedByte(buffer, offset, 2) and 0xFD) shl 2
            // Uses every bit of byte 2 except bit 1, shifted up two places, plus the top two bits
            // of byte 3; this includes the sample-rate index.
            val headerConfig = headerBits or (readUnsignedByte(buffer, offset, 3) ushr 6)
            // The first frame sets the reference value; any later frame with different bits
            // rejects the whole buffer.
            if (firstHeaderConfig < 0) firstHeaderConfig = headerConfig else if (headerConfig != firstHeaderConfig) return null

            // Each frame advances 1024 samples, in microseconds, computed from the index so
            // rounding does not build up; e.g. frame 3 at 48000 Hz gives 3 * 1024000000 / 48000 =
            // 64000.
            val pts = frameIndex * 1024_000_000L / SAMPLE_RATES[sampleRateIndex]
            frames += AdtsFrame(offset + headerSize, pts, frameSize - headerSize)
            offset += frameSize
            frameIndex++
        }

        return frames
    }

    private fun readUnsignedByte(buffer: ByteBuffer, offset: Int, relative: Int): Int =
        buffer.get(offset + relative).toInt() and 0xFF

    /**
     * MPEG-TS の PAT/PMT から音声ストリームの有無を判定する
     * @return true: 音声ストリームあり、false: なし、null: 判定不能
     */
    fun detectAudio(bytes: ByteArray): Boolean? {
        // Returns null when no three packets in a row are aligned within the first 188 bytes.
        var startIndex = findSyncOffset(bytes) ?: return null

        val pmtPidList = mutableSetOf<Int>()
        // PID ごとのセクション組み立てバッファ
        val sectionBuffers = mutableMapOf<Int, MutableList<Byte>>()
        // Per PMT PID: true if audio was found, false if only known non-audio streams, null if an
        // unrecognised stream type was seen.
        val pidStreamStatus = mutableMapOf<Int, Boolean?>()
        val sectionNumbers = mutableSetOf<Int>()

        // PAT の最終セクション番号
        val lastSectionNumber = Ref.IntRef()
        // IntRef lets parseSection update the value seen here; -1 means no PAT section has been
        // accepted yet.
        lastSectionNumber.element = -1
        // PAT のバージョン番号
        val patVersion = Ref.IntRef()
        patVersion.element = -1

        while (startIndex + 188 <= bytes.size) {
            val endIndex = startIndex + 188

            // 同期ワード検証
            if (bytes[startIndex].toInt() and 0xFF != 0x47) return null

            // The 13-bit PID is the low 5 bits of byte 1 and all of byte 2; e.g. 0x41 0x00 gives
            // 0x100.
            val pid = ((bytes[startIndex + 1].toInt() and 0x1F) shl 8) or (bytes[startIndex + 2].toInt() and 0xFF)
            // 適用PIDチェック
            if (pid == 0 || pmtPidList.contains(pid)) {
                // Bits 4-5 of byte 3 are the adaptation field control.
                val adaptationField = (bytes[startIndex + 3].toInt() and 0xFF) ushr 4 and 0x03
                // ペイロードを含むパケットのみ (1: ペイロードのみ、3: アダプテーション + ペイロード)
                if (1 <= adaptationField && adaptationField < 4 && adaptationField != 2) {
                    // transport_error_indicator が立っていないパケットのみ
                    if ((bytes[startIndex + 1].toInt() and 0x80) == 0) {
                        val hasPayloadStart = (bytes[startIndex + 1].toInt() and 0x40) != 0
                        // From here startIndex moves inside the packet; the loop sets it back to
                        // endIndex afterwards.
                        startIndex += 4
                        if (adaptationField == 0x03) {
                            // Skips the adaptation length byte plus the length it gives.
                            startIndex += (bytes[startIndex].toInt() and 0xFF) + 1
                        }

                        if (startIndex < endIndex) {
                            if (hasPayloadStart) {
                                // The pointer field counts the bytes that finish the previous
                                // section before the new one begins.
                                val pointerField = bytes[startIndex++].toInt() and 0xFF
                                val sectionEnd = pointerField + startIndex

                                if (sectionEnd > endIndex) return null
                                if (pointerField > 0) {
                                    // Those bytes go to the previous section's buffer; data for a
                                    // PID seen before its first payload start is ignored because
                                    // parseSection finds no buffer.
                                    parseSection(
                                        sectionBuffers,
                                        bytes,
                                        patVersion,
                                        pmtPidList,
                                        pidStreamStatus,
                                        sectionNumbers,
                                        lastSectionNumber,
                                        pid,
                                        startIndex,
                                        sectionEnd
                                    )
                                }
                                // A fresh buffer for this PID drops any part-built section before
                                // the new one.
                                sectionBuffers[pid] = mutableListOf()
                                startIndex = sectionEnd
                            }

                            // Passes the rest of the payload, which may begin a new section or
                            // continue one.
                            if (startIndex < endIndex) parseSection(sectionBuffers, bytes, patVersion, pmtPidList, pidStreamStatus, sectionNumbers, lastSectionNumber, pid, startIndex, endIndex)
                        }
                    }
                }
            }

            startIndex = endIndex
        }

        // Any PMT with audio answers true, even if other sections are missing.
        val anyAudio = pidStreamStatus.values.any { it == true }
        if (anyAudio) return true

        // A false answer needs every PAT section from 0 to the last announced number, and at least
        // one PMT PID.
        val transmittedSectionNumbers = lastSectionNumber.element >= 0 && (0..lastSectionNumber.element).all { it in sectionNumbers }

        if (!transmittedSectionNumbers) return null
        if (pmtPidList.isEmpty()) return null
        // False only if every listed PMT has been fully read and reported no audio; a missing or
        // unknown PMT gives null.
        return if (pmtPidList.all { it in pidStreamStatus && pidStreamStatus[it] == false }) false else null
    }

    /**
     * PID ごとにセクションを組み立て、PAT/PMT を構文解析する
     */
    private fun parseSection(
        sectionBuffers: MutableMap<Int, MutableList<Byte>>,
        byteArray: ByteArray,
        patVersion: Ref.IntRef,
        pmtPidList: MutableSet<Int>,
        pidStatus: MutableMap<Int, Boolean?>,
        sectionNumbers: MutableSet<Int>,
        lastSectionNumber: Ref.IntRef,
        pid: Int,
        sectionStart: Int,
        sectionEnd: Int
    ) {
        // No buffer exists until a packet with a payload start has been seen for this PID.
        val sectionData = sectionBuffers[pid] ?: return
        var offset = sectionStart
        // While no section is in progress, a 0xFF byte ends the payload as stuffing.
        while (offset < sectionEnd && (sectionData.isNotEmpty() || byteArray[offset].toInt() and 0xFF != 0xFF)) {
            sectionData.add(byteArray[offset++])

            if (sectionData.size < 3) continue
            // The 12-bit length counts bytes after the first three; e.g. bytes 0xB0 0x0D give 3 +
            // 13 = 16.
            val sectionLength = 3 + ((sectionData[1].toInt() and 0x0F shl 8) + (sectionData[2].toInt() and 0xFF))
            // An impossible length drops the partial section and the rest of this payload.
            if (sectionLength !in 12..1024) {
                sectionData.clear()
                return
            }
            if (sectionData.size != sectionLength) continue
            // section_syntax_indicator と current_next_indicator が立っているセクションのみ CRC を検証する
            if (sectionData.size >= 12 &&
                sectionData[1].toInt() and 0x80 != 0 &&
                sectionData[5].toInt() and 0x01 != 0) {
                // MPEG-2 CRC-32, starting at all ones, run over the section and its stored CRC
                // yields 0 when the data is intact.
                var crc = -1
                for (byte in sectionData) {
                    crc = crc xor (byte.toInt() and 0xFF shl 24)
                    for (j in 0 until 8) {
                        // The test uses crc before the shift, so the polynomial is applied when
                        // the outgoing top bit was 1.
                        crc = crc shl 1 xor (if (crc < 0) 0x04C11DB7 else 0)
                    }
                }
                if (crc == 0) {
                    // dataSize leaves out the 4 trailing CRC bytes.
                    val dataSize = sectionData.size - 4
                    // PAT
                    if (pid == 0 && (sectionData[0].toInt() and 0xFF) == 0x00) {
                        val entries = dataSize - 12
                        // The entry area after the 8-byte header must be whole 4-byte entries, and
                        // the section number may not exceed the last section number.
                        if (entries % 4 == 0 && (sectionData[6].toInt() and 0xFF) <= (sectionData[7].toInt() and 0xFF)) {
                            val versionNumber = (sectionData[5].toInt() and 0xFF) ushr 1 and 0x1F
                            // A new PAT version discards everything gathered under the old one, so
                            // stale PMTs never count.
                            if (patVersion.element != versionNumber) {
                                patVersion.element = versionNumber
                                pmtPidList.clear()
                                pidStatus.clear()
                                sectionNumbers.clear()
                            }
                            lastSectionNumber.element = sectionData[7].toInt() and 0xFF
                            sectionNumbers += sectionData[6].toInt() and 0xFF
                            // リストテーブル開始オフセット
                            var entryOffset = 8
                            while (entryOffset + 3 < dataSize) {
                                val programNumber = (sectionData[entryOffset].toInt() and 0xFF shl 8) or (sectionData[entryOffset + 1].toInt() and 0xFF)
                                // Entries with program number 0 are skipped, so their PID is never
                                // added as a PMT.
                                if (programNumber != 0x0000) {
                                    val pmtPid = (sectionData[entryOffset + 2].toInt() and 0x1F shl 8) or (sectionData[entryOffset + 3].toInt() and 0xFF)
                                    pmtPidList.add(pmtPid)
                                }
                                entryOffset += 4
                            }
                        }
                    } else if (pid in pmtPidList && sectionData[0].toInt() and 0xFF == 0x02 && sectionData.size >= 16
                        && sectionData[6].toInt() and 0xFF == 0x00 && sectionData[7].toInt() and 0xFF == 0x00) {
                        // Offset of the first stream entry: 12 header bytes plus
                        // program_info_length; e.g. 0xF0 0x06 gives 12 + 6 = 18.
                        val programInfoLength = 12 + (sectionData[10].toInt() and 0x0F shl 8) + (sectionData[11].toInt() and 0xFF)
                        if (programInfoLength <= dataSize) {
                            var hasAudio = false
                            var hasUnknownStream = false
                            var isComplete = true
                            var off = programInfoLength
                            while (off < dataSize) {
                                // Each stream entry has a 5-byte fixed part: type, PID (2 bytes),
                                // ES info length (2 bytes).
                                val streamTypeLength = 5
                                if (off + streamTypeLength <= dataSize) {
                                    val streamType = sectionData[off].toInt() and 0xFF
                                    val esInfoLength = (sectionData[off + 3].toInt() and 0x0F shl 8) + (sectionData[off + 4].toInt() and 0xFF)

                                    if (off + streamTypeLength + esInfoLength <= dataSize) {
                                        // 音声ストリームタイプ
                                        val isAudioType = streamType in setOf(0x03, 0x04, 0x0F, 0x11, 0x80, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x8A)
                                        if (isAudioType) {
                                            hasAudio = true
                                        }

                                        // For this type, descriptors decide: a tag from the first
                                        // set, or no tag from the second set, counts as audio, so
                                        // an entry without descriptors counts as audio.
                                        if (streamType == 0x06) {
                                            var esOff = off + streamTypeLength
                                            val esInfoEnd = off + streamTypeLength + esInfoLength
                                            var hasAudioDescriptor = false
                                            var hasSubtitleDescriptor = false
                                            while (esOff + 2 <= esInfoEnd) {
                                                val descTag = sectionData[esOff].toInt() and 0xFF
                                                val descLen = sectionData[esOff + 1].toInt() and 0xFF
                                                if (esOff + 2 + descLen > esInfoEnd) {
                                                    isComplete = false
                                                    break
                                                }

                                                if (setOf(0x6A, 0x7A, 0x7B, 0x7C).contains(descTag)) {
                                                    hasAudioDescriptor = true
                                                }
                                                if (setOf(0x56, 0x59).contains(descTag)) {
                                                    hasSubtitleDescriptor = true
                                                }
                                                esOff += 2 + descLen
                                            }
                                            // The descriptors must use up the ES info bytes
                                            // exactly; otherwise the table is marked incomplete.
                                            if (esOff != esInfoEnd) {
                                                isComplete = false
                                            }
                                            if (hasAudioDescriptor || !hasSubtitleDescriptor) {
                                                hasAudio = true
                                            }
                                        } else if (!isAudioType &&
                                            streamType !in setOf(0x01, 0x02, 0x05, 0x10, 0x1B, 0x24, 0x42)) {
                                            // Types in neither list make the PMT result null
                                            // unless audio is also present.
                                            hasUnknownStream = true
                                        }

                                        off += streamTypeLength + esInfoLength
                                    } else {
                                        isComplete = false
                                        break
                                    }
                                } else {
                                    isComplete = false
                                    break
                                }
                            }
                            // An incomplete table leaves the earlier status for this PID
                            // unchanged.
                            if (isComplete) {
                                pidStatus[pid] = when {
                                    hasAudio -> true
                                    hasUnknownStream -> null
                                    else -> false
                                }
                            }
                        }
                    }
                }
            }

            // After a full section, parsing goes on with the next bytes as the start of a new
            // section.
            sectionData.clear()
        }
    }

    /**
     * Needs at least 12 bytes and 'ftyp' as the box type at offsets 4-7; the size field is not
     * checked.
     */
    fun hasFtypBox(b: ByteArray): Boolean =
        b.size >= 12 &&
        b[4] == 'f'.code.toByte() &&
        b[5] == 't'.code.toByte() &&
        b[6] == 'y'.code.toByte() &&
        b[7] == 'p'.code.toByte()

    /**
     * MPEG-TS同期開始位置を検索する
     */
    fun findSyncOffset(data: ByteArray): Int? {
        // Tries each start in the first 188 bytes and needs 0x47 there and 188 and 376 bytes on;
        // e.g. 400 bytes allow starts 0 to 23.
        for (i in 0..minOf(188, data.size) - 1) {
            if (i + 188 * 2 < data.size &&
                data[i] == 0x47.toByte() &&
                data[i + 188] == 0x47.toByte() &&
                data[i + 188 * 2] == 0x47.toByte()) return i
        }
        return null
    }

    /**
     * Indexed by the 4-bit ADTS sample-rate index; larger indexes are rejected before use.
     */
    val SAMPLE_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
}
