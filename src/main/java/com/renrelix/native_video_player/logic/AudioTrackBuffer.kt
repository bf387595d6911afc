/*
 * Sizes the AudioTrack buffer. On a TV box the audio thread shares its cores with FFmpeg decoding
 * and the GL picture path, and the stock PCM buffer runs dry (the view counts those underruns), so
 * a PCM buffer is doubled and kept to whole frames. Passthrough and other non-PCM outputs, for
 * which the sink gives no frame size, keep the stock size.
 */
package com.renrelix.native_video_player.logic

object AudioTrackBuffer {
    private const val PCM_FACTOR = 2

    fun sized(size: Int, pcmFrameSize: Int): Int {
        if (pcmFrameSize <= 0 || size <= 0) return size
        val wanted = size * PCM_FACTOR
        return (wanted + pcmFrameSize - 1) / pcmFrameSize * pcmFrameSize
    }
}
