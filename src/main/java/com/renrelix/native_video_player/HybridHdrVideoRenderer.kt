/*
 * The TV player's MediaCodec video renderer. Every HEVC or Dolby Vision sample passes through the
 * stream's HybridHdrFilter right before it is queued to the decoder; the filter's mode comes from
 * HybridHdr for this device's scope (no filter where the mode is null), and its path is the decoder
 * in use. Encrypted samples are left alone. Through report, in French, it tells what the stream
 * carries (once both Dolby Vision and HDR10+ were seen, or after CONTENT_AFTER_SAMPLES samples),
 * the first removal, and after each flush (a seek) how the first sample restarts decoding. On FIX
 * devices a flush during a hybrid stream that is being cleaned recreates the decoder instead, and
 * says so.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.os.Handler
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.HybridHdrFilter
import com.renrelix.native_video_player.logic.HybridHdrPath
import com.renrelix.native_video_player.logic.HybridHdrReport
import com.renrelix.native_video_player.logic.HybridHdrScope

@UnstableApi
class HybridHdrVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler?,
    eventListener: VideoRendererEventListener?,
    maxDroppedFramesToNotify: Int,
    private val scope: HybridHdrScope,
    private val device: String,
    private val report: (String) -> Unit,
) : MediaCodecVideoRenderer(
    context,
    codecAdapterFactory,
    mediaCodecSelector,
    allowedJoiningTimeMs,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    maxDroppedFramesToNotify,
) {
    private var streamKey: String? = null
    private var mimeType: String? = null
    private var filter: HybridHdrFilter? = null
    private var samples = 0
    private var contentReported = false
    private var flushed = false

    /** A new stream (MIME type or codecs string) starts with a fresh filter and fresh reports. */
    override fun onInputFormatChanged(formatHolder: FormatHolder): DecoderReuseEvaluation? {
        val format = formatHolder.format
        val key = format?.sampleMimeType + "|" + format?.codecs
        if (key != streamKey) {
            streamKey = key
            mimeType = format?.sampleMimeType
            filter = null
            samples = 0
            contentReported = false
        }
        return super.onInputFormatChanged(formatHolder)
    }

    override fun onQueueInputBuffer(buffer: DecoderInputBuffer) {
        super.onQueueInputBuffer(buffer)
        val data = buffer.data ?: return
        if (buffer.isEndOfStream || buffer.isEncrypted ||
            (mimeType != MimeTypes.VIDEO_H265 && mimeType != MimeTypes.VIDEO_DOLBY_VISION)
        ) {
            return
        }
        val filter = filter ?: newFilter() ?: return
        val removedBefore = filter.removedDolbyVision + filter.removedHdr10Plus
        filter.filter(data)
        samples++
        if (flushed) {
            flushed = false
            HybridHdrReport.INSTANCE.afterSeek(filter.firstSliceType)?.let(report)
        }
        if (!contentReported && (filter.hybrid || samples >= CONTENT_AFTER_SAMPLES)) {
            contentReported = true
            report(HybridHdrReport.INSTANCE.content(filter, decoderSupport(filter), diagnostic()))
        }
        if (removedBefore == 0 && filter.removedDolbyVision + filter.removedHdr10Plus > 0) {
            HybridHdrReport.INSTANCE.action(filter)?.let(report)
        }
    }

    private fun newFilter(): HybridHdrFilter? {
        val mode = HybridHdr.mode(scope) ?: return null
        val path = if (codecInfo?.mimeType == MimeTypes.VIDEO_DOLBY_VISION) {
            HybridHdrPath.DOLBY_DECODER
        } else {
            HybridHdrPath.HEVC_DECODER
        }
        return HybridHdrFilter(mode, path).also { filter = it }
    }

    override fun flushOrReleaseCodec(): Boolean {
        flushed = true
        val filter = filter
        if (codec != null && scope == HybridHdrScope.FIX && filter != null && filter.hybrid &&
            filter.removedDolbyVision + filter.removedHdr10Plus > 0
        ) {
            releaseCodec()
            report(HybridHdrReport.FRESH_DECODER)
            return true
        }
        return super.flushOrReleaseCodec()
    }

    /** For example "c2.vendor.hevc.decoder, HEVC sans Dolby Vision". */
    private fun decoderSupport(filter: HybridHdrFilter): String =
        (codecInfo?.name ?: "inconnu") + ", " +
            if (filter.path == HybridHdrPath.DOLBY_DECODER) "Dolby Vision" else "HEVC sans Dolby Vision"

    /** For example "Xiaomi MIBOX4, correctif automatique prévu". */
    private fun diagnostic(): String {
        val fix = when (scope) {
            HybridHdrScope.FIX -> if (HybridHdr.autoOff) "correctif automatique coupé" else "correctif automatique prévu"
            HybridHdrScope.WATCH -> "surveillé, sans correctif automatique"
            HybridHdrScope.NONE -> "sans correctif"
        }
        return "$device, $fix" + if (HybridHdr.manual) ", compatibilité HDR allumée" else ""
    }

    companion object {
        const val CONTENT_AFTER_SAMPLES = 60
    }
}
