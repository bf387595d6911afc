/*
 * Decides what a picture problem leads to. classify sorts a player error code into a PictureSignal,
 * and next chooses the engine to reopen with after a decode error or a black or frozen picture:
 * the first of HARDWARE, SOFTWARE, FFMPEG that is neither the current engine nor already tried
 * (FFMPEG only while its video renderer is ready). With none left the view gives up.
 */
package com.renrelix.native_video_player.logic

object DecoderFallback {
    /**
     * reopen names engine as the one to reopen with; giveUp means no engine is left. Neither set
     * means the signal is not a picture problem, and engine is then the current one.
     */
    data class Decision(val reopen: Boolean, val giveUp: Boolean, val engine: VideoEngine)

    private val ORDER = listOf(VideoEngine.HARDWARE, VideoEngine.SOFTWARE, VideoEngine.FFMPEG)

    /**
     * Decoder errors (4000 to 4999) are DECODE unless an audio renderer raised them, audio track
     * errors (5000 to 5999) are AUDIO, and I/O errors (2000 to 2999) are NETWORK. Everything else,
     * parsing, DRM and frame processor errors included, is OTHER.
     */
    fun classify(errorCode: Int, rendererName: String?): PictureSignal = when (errorCode) {
        in 4000..4999 ->
            if (rendererName?.contains("audio", ignoreCase = true) == true) PictureSignal.AUDIO
            else PictureSignal.DECODE
        in 5000..5999 -> PictureSignal.AUDIO
        in 2000..2999 -> PictureSignal.NETWORK
        else -> PictureSignal.OTHER
    }

    /**
     * Only DECODE and BLACK_OR_FROZEN lead anywhere. For example, HARDWARE failing with nothing
     * tried gives SOFTWARE; SOFTWARE failing after HARDWARE was tried gives FFMPEG when it is
     * ready and otherwise a give-up.
     */
    fun next(
        current: VideoEngine,
        signal: PictureSignal,
        ffmpegVideoReady: Boolean,
        tried: Set<VideoEngine>,
    ): Decision {
        if (signal != PictureSignal.DECODE && signal != PictureSignal.BLACK_OR_FROZEN) {
            return Decision(reopen = false, giveUp = false, engine = current)
        }
        val engine = ORDER.firstOrNull {
            it != current && it !in tried && (it != VideoEngine.FFMPEG || ffmpegVideoReady)
        } ?: return Decision(reopen = false, giveUp = true, engine = current)
        return Decision(reopen = true, giveUp = false, engine = engine)
    }
}
