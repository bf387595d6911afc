// Stand-in for the device's MPEG-4 writer behind android.media.MediaMuxer, which under Robolectric
// only copies the raw sample bytes into the file. The tracks and samples go to the Media3 Mp4Muxer
// stand-in's box writer: each MediaFormat becomes a Format (MIME type, width and height or sample
// rate and channel count, the csd-* buffers as initialization data), and each sample is the
// bufferInfo's offset and size in the buffer. As the platform's writer does, an H.264 sample given
// as NAL units behind start codes is stored length-prefixed (jcodec's converter). Only the members
// that MediaPlugin calls; the start-command driver registers it as a Robolectric shadow.
package driver

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer

import androidx.media3.common.Format
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.Muxer

import org.jcodec.codecs.h264.H264Utils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.io.FileOutputStream
import java.nio.ByteBuffer

@Implements(MediaMuxer::class)
class HostMediaMuxer {
    private lateinit var output: FileOutputStream
    private lateinit var muxer: Mp4Muxer
    private val tracks = ArrayList<Pair<Muxer.TrackToken, Format>>()

    @Implementation
    fun __constructor__(path: String, format: Int) {
        output = FileOutputStream(path)
        muxer = Mp4Muxer.Builder(output).build()
    }

    @Implementation
    fun addTrack(mediaFormat: MediaFormat): Int {
        val mime = mediaFormat.getString(MediaFormat.KEY_MIME)!!
        val csd = generateSequence(0) { it + 1 }.map { "csd-$it" }.takeWhile { mediaFormat.containsKey(it) }
            .map { key -> mediaFormat.getByteBuffer(key)!!.duplicate().let { ByteArray(it.remaining()).also(it::get) } }
        val builder = Format.Builder().setSampleMimeType(mime).setInitializationData(csd.toList())
        if (mime.startsWith("video/")) {
            builder.setWidth(mediaFormat.getInteger(MediaFormat.KEY_WIDTH)).setHeight(mediaFormat.getInteger(MediaFormat.KEY_HEIGHT))
        } else {
            builder.setSampleRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                .setChannelCount(mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        }
        val format = builder.build()
        tracks += muxer.addTrack(format) to format
        return tracks.size - 1
    }

    @Implementation
    fun start() {}

    @Implementation
    fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        val (track, format) = tracks[trackIndex]
        var data = byteBuf.duplicate().limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset)
        val at = data.position()
        // 00 00 01 or 00 00 00 01 first.
        val startCode = data.remaining() > 3 && data.getShort(at).toInt() == 0 && (data.get(at + 2).toInt() == 1 || data.getShort(at + 2).toInt() == 1)
        if (format.sampleMimeType == MediaFormat.MIMETYPE_VIDEO_AVC && startCode) data = H264Utils.encodeMOVPacket(data)
        muxer.writeSampleData(track, data, bufferInfo)
    }

    @Implementation
    fun stop() {
        muxer.close()
    }

    @Implementation
    fun release() {
        output.close()
    }
}
