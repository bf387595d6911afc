/*
 * Stand-in for the device's decoder list: Robolectric's MediaCodecList is empty, so the start
 * command (and the tests) list an H.264 video decoder and an AAC audio decoder, as a TV box does,
 * for the Media3 stand-in's MediaCodecSelector to choose from.
 */
package driver

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

object HostCodecs {
    fun register() {
        for ((name, mime) in listOf("c2.android.avc.decoder" to MediaFormat.MIMETYPE_VIDEO_AVC,
                "c2.android.aac.decoder" to MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val format = MediaFormat()
            format.setString(MediaFormat.KEY_MIME, mime)
            val video = mime.startsWith("video")
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format)
                    .setColorFormats(if (video) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) else null)
                    .build())
                .build())
        }
    }
}
