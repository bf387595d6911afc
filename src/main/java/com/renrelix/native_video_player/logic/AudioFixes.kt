/*
 * The process-wide audio switches. Dart writes them through the view's channel setters and every
 * view reads them at its next open (or, for the codec choice, at the next decoder query): the
 * audio probe, who takes audio focus, which AAC decoder goes first, whether an FFmpeg failure may
 * move a source to the box decoder, whether an open waits for older audio tracks, and the 48 kHz
 * output trial.
 */
package com.renrelix.native_video_player.logic

object AudioFixes {
    /** Media3's SonicAudioProcessor.SAMPLE_RATE_NO_CHANGE: the output keeps the stream's rate. */
    const val STREAM_RATE = -1
    const val OUTPUT_48K_HZ = 48_000

    @Volatile var probe = false
    /** True hands audio focus to Media3 (Android's own handling); false lets the view take it. */
    @Volatile var androidFocus = false
    /** True tries the box's AAC decoder first and FFmpeg only after it fails. */
    @Volatile var preferPlatformAac = false
    /** True keeps FFmpeg for AAC even on a source whose FFmpeg audio failed before. */
    @Volatile var keepFfmpeg = false
    /** True opens at once, without waiting for the previous source's audio tracks to close. */
    @Volatile var immediateHandoff = false
    @Volatile var output48k = false

    fun outputSampleRate(output48k: Boolean): Int = if (output48k) OUTPUT_48K_HZ else STREAM_RATE

    /**
     * Whether AAC goes to FFmpeg rather than to a MediaCodec decoder. FFmpeg is the default
     * route; a forced box decoder, or FFmpeg unable to decode AAC, rules it out, and with
     * preferPlatformAac the box decoder goes first until it has given up.
     */
    fun ffmpegForAac(
        preferPlatformAac: Boolean,
        platformAacGaveUp: Boolean,
        forceBoxAacDecoder: Boolean,
        ffmpegReady: Boolean,
        ffmpegAac: Boolean,
    ): Boolean {
        if (forceBoxAacDecoder || !ffmpegReady || !ffmpegAac) return false
        return !preferPlatformAac || platformAacGaveUp
    }
}
