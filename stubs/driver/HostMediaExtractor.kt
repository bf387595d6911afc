// Stand-in for the device's media extractor (android.media.MediaExtractor) on MPEG-TS files, which
// Robolectric leaves without tracks unless a test registers canned ones. setDataSource(path) reads
// the file with jcodec's transport stream demuxer: the PAT and PMT give one track per H.264 (0x1B)
// and AAC ADTS (0x0F) elementary stream, in PMT order, and every PES of those streams is a sample:
// its payload as it comes (audio still in ADTS frames), at its PTS in microseconds counted from the
// earliest first PTS of the tracks, as the platform starts a stream at zero. Audio samples and video
// access units holding an IDR slice carry SAMPLE_FLAG_SYNC. A video format has the width and height
// of the first SPS and csd-0/csd-1 (that SPS and the first PPS, each behind a start code); an audio
// format the sample rate and channel count of the first ADTS header and csd-0 (AudioSpecificConfig);
// both the largest sample size. The selected tracks' samples come interleaved in time order. Only
// the members that MediaPlugin calls; the start-command driver registers it as a Robolectric shadow.
package driver

import android.media.MediaExtractor
import android.media.MediaFormat

import org.jcodec.codecs.aac.ADTSParser
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.containers.mps.MPSUtils
import org.jcodec.containers.mps.MTSDemuxer
import org.jcodec.containers.mps.MTSUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels

@Implements(MediaExtractor::class)
class HostMediaExtractor {
    private class Sample(val timeUs: Long, val flags: Int, val data: ByteArray)

    private val formats = ArrayList<MediaFormat>()
    private val samples = ArrayList<List<Sample>>()
    private var selected = BooleanArray(0)
    private var next = IntArray(0)

    @Implementation
    fun setDataSource(path: String) {
        val streams = MTSUtils.getProgramGuids(File(path)).filter { it.streamTypeTag == 0x1B || it.streamTypeTag == 0x0F }
        val pes = streams.associate { it.pid to ArrayList<ByteArrayOutputStream>() }
        FileInputStream(path).channel.use { channel ->
            while (true) {
                val packet = MTSDemuxer.readPacket(channel) ?: break
                val list = pes[packet.pid] ?: continue
                if (packet.payloadStart) list.add(ByteArrayOutputStream())
                list.lastOrNull()?.let { Channels.newChannel(it).write(packet.payload) }
            }
        }
        // Each PES as its PTS in 90 kHz ticks and its payload.
        val payloads = streams.map { stream ->
            pes.getValue(stream.pid).map { bytes ->
                val buffer = ByteBuffer.wrap(bytes.toByteArray())
                val pts = MPSUtils.readPESHeader(buffer, 0).pts
                pts to ByteArray(buffer.remaining()).also { buffer.get(it) }
            }
        }
        val firstPts = payloads.mapNotNull { it.firstOrNull()?.first }.minOrNull() ?: 0L
        streams.forEachIndexed { index, stream ->
            val list = payloads[index]
            val video = stream.streamTypeTag == 0x1B
            val format = if (video) videoFormat(list.map { it.second }) else audioFormat(list.firstOrNull()?.second)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, list.maxOfOrNull { it.second.size } ?: 0)
            formats += format
            samples += list.map { (pts, data) ->
                val sync = !video || H264Utils.splitFrame(ByteBuffer.wrap(data)).any { nalType(it) == 5 }
                Sample((pts - firstPts) * 100 / 9, if (sync) MediaExtractor.SAMPLE_FLAG_SYNC else 0, data)
            }
        }
        selected = BooleanArray(formats.size)
        next = IntArray(formats.size)
    }

    private fun nalType(nal: ByteBuffer) = nal.get(nal.position()).toInt() and 0x1F

    private fun videoFormat(units: List<ByteArray>): MediaFormat {
        val nals = units.asSequence().flatMap { H264Utils.splitFrame(ByteBuffer.wrap(it)) }
        val sps = nals.firstOrNull { nalType(it) == 7 }
        val pps = nals.firstOrNull { nalType(it) == 8 }
        // The SPS fields start after its one-byte NAL header.
        val size = sps?.let { H264Utils.getPicSize(H264Utils.readSPS(it.duplicate().apply { get() })) }
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size?.width ?: 0, size?.height ?: 0)
        listOfNotNull(sps, pps).forEachIndexed { index, nal ->
            val csd = ByteBuffer.allocate(4 + nal.remaining()).putInt(1).put(nal.duplicate())
            format.setByteBuffer("csd-$index", csd.flip() as ByteBuffer)
        }
        return format
    }

    private fun audioFormat(firstSample: ByteArray?): MediaFormat {
        val header = firstSample?.let { ADTSParser.read(ByteBuffer.wrap(it)) }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, header?.sampleRate ?: 0, header?.chanConfig ?: 0)
        if (header != null) format.setByteBuffer("csd-0", ADTSParser.adtsToStreamInfo(header))
        return format
    }

    /** The selected track whose next sample comes first, the lower index on a tie; null at the end. */
    private fun current(): Int? = formats.indices
        .filter { selected[it] && next[it] < samples[it].size }
        .minByOrNull { samples[it][next[it]].timeUs }

    private fun sample(): Sample? = current()?.let { samples[it][next[it]] }

    @Implementation
    fun getTrackCount(): Int = formats.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = formats[index]

    @Implementation
    fun selectTrack(index: Int) {
        selected[index] = true
    }

    /** Copies the sample to offset; on return position is offset and limit the sample's end. */
    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val data = sample()?.data ?: return -1
        buffer.limit(buffer.capacity()).position(offset)
        buffer.put(data).limit(offset + data.size).position(offset)
        return data.size
    }

    @Implementation
    fun getSampleTime(): Long = sample()?.timeUs ?: -1L

    @Implementation
    fun getSampleFlags(): Int = sample()?.flags ?: 0

    @Implementation
    fun getSampleTrackIndex(): Int = current() ?: -1

    @Implementation
    fun advance(): Boolean {
        val track = current() ?: return false
        next[track]++
        return current() != null
    }
}
